/*
 * Binds widget_item_header, a LinearLayout root exposed as hRoot with one hText view inside it.
 * With a single required child, bind checks it directly and throws a NullPointerException naming
 * hText when it is absent.
 */
package kr.melnetra.cclive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.melnetra.cclive.R;

public final class WidgetItemHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * hRoot is rootView itself, cast in bind rather than found by id, and is the same object getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout hRoot;

  @NonNull
  public final TextView hText;

  private WidgetItemHeaderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout hRoot,
      @NonNull TextView hText) {
    this.rootView = rootView;
    this.hRoot = hRoot;
    this.hText = hText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetItemHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetItemHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.widget_item_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetItemHeaderBinding bind(@NonNull View rootView) {
    // The cast comes before the lookup, so a root of the wrong type fails with ClassCastException
    // before hText is searched for.
    LinearLayout hRoot = (LinearLayout) rootView;

    int id = R.id.hText;
    TextView hText = ViewBindings.findChildViewById(rootView, id);
    if (hText == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    return new WidgetItemHeaderBinding((LinearLayout) rootView, hRoot, hText);
  }
}
