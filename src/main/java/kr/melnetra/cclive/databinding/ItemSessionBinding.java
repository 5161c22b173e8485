/*
 * Binds item_session, a LinearLayout row with name, project, clock, line2, chips and expand text
 * views and a plain dot view. Passing a container as parent to inflate lets the row's layout
 * params be resolved against it. Every path ends in bind, which checks seven child ids in order
 * and throws a NullPointerException naming the first one missing.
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

public final class ItemSessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView chips;

  @NonNull
  public final TextView clock;

  /**
   * Typed as a plain View, so only View methods are available on dot without a cast.
   */
  @NonNull
  public final View dot;

  @NonNull
  public final TextView expand;

  @NonNull
  public final TextView line2;

  @NonNull
  public final TextView name;

  @NonNull
  public final TextView project;

  /**
   * Private: instances come only from bind, after each view has been found.
   */
  private ItemSessionBinding(@NonNull LinearLayout rootView, @NonNull TextView chips,
      @NonNull TextView clock, @NonNull View dot, @NonNull TextView expand, @NonNull TextView line2,
      @NonNull TextView name, @NonNull TextView project) {
    this.rootView = rootView;
    this.chips = chips;
    this.clock = clock;
    this.dot = dot;
    this.expand = expand;
    this.line2 = line2;
    this.name = name;
    this.project = project;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so that the row root is returned. With attachToParent left
    // false, the caller is responsible for attaching the root.
    View root = inflater.inflate(R.layout.item_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    // The lookups run in the order chips, clock, dot, expand, line2, name, project; if both dot
    // and name are missing, the exception names dot.
    missingId: {
      id = R.id.chips;
      TextView chips = ViewBindings.findChildViewById(rootView, id);
      if (chips == null) {
        break missingId;
      }

      id = R.id.clock;
      TextView clock = ViewBindings.findChildViewById(rootView, id);
      if (clock == null) {
        break missingId;
      }

      id = R.id.dot;
      View dot = ViewBindings.findChildViewById(rootView, id);
      if (dot == null) {
        break missingId;
      }

      id = R.id.expand;
      TextView expand = ViewBindings.findChildViewById(rootView, id);
      if (expand == null) {
        break missingId;
      }

      id = R.id.line2;
      TextView line2 = ViewBindings.findChildViewById(rootView, id);
      if (line2 == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.project;
      TextView project = ViewBindings.findChildViewById(rootView, id);
      if (project == null) {
        break missingId;
      }

      // The root is passed only as rootView. This binding has no extra field for it, so getRoot is
      // the way to reach it, and a root that is not a LinearLayout fails this cast with
      // ClassCastException.
      return new ItemSessionBinding((LinearLayout) rootView, chips, clock, dot, expand, line2, name,
          project);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
