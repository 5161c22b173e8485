/*
 * Binds widget_item_session, a LinearLayout row with name, project, state, activity, age, clock
 * and instruction text views, an iBar image and an iLine3 layout. Both inflate overloads funnel
 * into bind. bind looks up nine child ids in a fixed order, takes the root itself as iRoot, and
 * only then builds the instance through the private constructor. The first id it cannot find ends
 * binding with a NullPointerException naming that id, so a returned binding never holds a null
 * view.
 */
package kr.melnetra.cclive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.melnetra.cclive.R;

public final class WidgetItemSessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView iActivity;

  @NonNull
  public final TextView iAge;

  @NonNull
  public final ImageView iBar;

  @NonNull
  public final TextView iClock;

  @NonNull
  public final TextView iInstr;

  @NonNull
  public final LinearLayout iLine3;

  @NonNull
  public final TextView iName;

  @NonNull
  public final TextView iProject;

  /**
   * Same object as rootView and as the value of getRoot(): bind casts the root rather than looking
   * it up.
   */
  @NonNull
  public final LinearLayout iRoot;

  @NonNull
  public final TextView iState;

  private WidgetItemSessionBinding(@NonNull LinearLayout rootView, @NonNull TextView iActivity,
      @NonNull TextView iAge, @NonNull ImageView iBar, @NonNull TextView iClock,
      @NonNull TextView iInstr, @NonNull LinearLayout iLine3, @NonNull TextView iName,
      @NonNull TextView iProject, @NonNull LinearLayout iRoot, @NonNull TextView iState) {
    this.rootView = rootView;
    this.iActivity = iActivity;
    this.iAge = iAge;
    this.iBar = iBar;
    this.iClock = iClock;
    this.iInstr = iInstr;
    this.iLine3 = iLine3;
    this.iName = iName;
    this.iProject = iProject;
    this.iRoot = iRoot;
    this.iState = iState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetItemSessionBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent, the root is returned detached and its layout params are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetItemSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that bind always receives the row root; a true flag here would hand
    // bind the parent instead.
    View root = inflater.inflate(R.layout.widget_item_session, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetItemSessionBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    // Each failed lookup breaks to the throw below with id still set to that lookup, so the
    // earliest missing id in this order wins: with iAge and iState both absent, iAge is reported.
    missingId: {
      id = R.id.iActivity;
      TextView iActivity = ViewBindings.findChildViewById(rootView, id);
      if (iActivity == null) {
        break missingId;
      }

      id = R.id.iAge;
      TextView iAge = ViewBindings.findChildViewById(rootView, id);
      if (iAge == null) {
        break missingId;
      }

      id = R.id.iBar;
      // findChildViewById returns the type of the variable it is assigned to, so a view with this
      // id of another class fails with ClassCastException here rather than with the missing-view
      // error.
      ImageView iBar = ViewBindings.findChildViewById(rootView, id);
      if (iBar == null) {
        break missingId;
      }

      id = R.id.iClock;
      TextView iClock = ViewBindings.findChildViewById(rootView, id);
      if (iClock == null) {
        break missingId;
      }

      id = R.id.iInstr;
      TextView iInstr = ViewBindings.findChildViewById(rootView, id);
      if (iInstr == null) {
        break missingId;
      }

      id = R.id.iLine3;
      LinearLayout iLine3 = ViewBindings.findChildViewById(rootView, id);
      if (iLine3 == null) {
        break missingId;
      }

      id = R.id.iName;
      TextView iName = ViewBindings.findChildViewById(rootView, id);
      if (iName == null) {
        break missingId;
      }

      id = R.id.iProject;
      TextView iProject = ViewBindings.findChildViewById(rootView, id);
      if (iProject == null) {
        break missingId;
      }

      // The root is cast, not looked up, so it never reaches the break; this cast sits between the
      // iProject and iState lookups.
      LinearLayout iRoot = (LinearLayout) rootView;

      id = R.id.iState;
      TextView iState = ViewBindings.findChildViewById(rootView, id);
      if (iState == null) {
        break missingId;
      }

      // Reached only once all nine lookups have succeeded.
      return new WidgetItemSessionBinding((LinearLayout) rootView, iActivity, iAge, iBar, iClock,
          iInstr, iLine3, iName, iProject, iRoot, iState);
    }
    // Reached only through a break. The message names the failed id, e.g.
    // "kr.melnetra.cclive:id/iState".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
