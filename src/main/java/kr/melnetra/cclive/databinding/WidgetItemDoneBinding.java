/*
 * Binds widget_item_done, a LinearLayout holding the dName, dText and dAge text views. bind looks
 * up those three ids in order and takes the root itself as dRoot. It throws a NullPointerException
 * naming the first id that is absent, and inflate routes every new tree through bind.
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

public final class WidgetItemDoneBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView dAge;

  @NonNull
  public final TextView dName;

  /**
   * dRoot is the root view itself, the same object getRoot returns, so a change made through
   * either affects the one view.
   */
  @NonNull
  public final LinearLayout dRoot;

  @NonNull
  public final TextView dText;

  private WidgetItemDoneBinding(@NonNull LinearLayout rootView, @NonNull TextView dAge,
      @NonNull TextView dName, @NonNull LinearLayout dRoot, @NonNull TextView dText) {
    this.rootView = rootView;
    this.dAge = dAge;
    this.dName = dName;
    this.dRoot = dRoot;
    this.dText = dText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetItemDoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetItemDoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the inflated root, not the parent, reaches bind; attaching
    // happens afterwards, if asked for.
    View root = inflater.inflate(R.layout.widget_item_done, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetItemDoneBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.dAge;
      TextView dAge = ViewBindings.findChildViewById(rootView, id);
      if (dAge == null) {
        break missingId;
      }

      id = R.id.dName;
      TextView dName = ViewBindings.findChildViewById(rootView, id);
      if (dName == null) {
        break missingId;
      }

      // Cast between the dName and dText lookups; it cannot fail as a missing view, only as a
      // ClassCastException for a root that is not a LinearLayout.
      LinearLayout dRoot = (LinearLayout) rootView;

      id = R.id.dText;
      TextView dText = ViewBindings.findChildViewById(rootView, id);
      if (dText == null) {
        break missingId;
      }

      return new WidgetItemDoneBinding((LinearLayout) rootView, dAge, dName, dRoot, dText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // With dName and dText both missing, only dName is named, since lookups stop at the first
    // miss.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
