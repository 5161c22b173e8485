/*
 * Holds typed references to the views of the activity_main layout, so callers can skip repeated id
 * lookups. Either inflate overload builds the view tree and hands it to bind, which resolves each
 * required child id in a fixed order and only then calls the private constructor. bind also
 * accepts a tree that was inflated elsewhere. The first id it cannot find stops binding with a
 * NullPointerException naming that id, so a returned binding never holds a null view.
 */
package kr.melnetra.cclive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;

import kr.melnetra.cclive.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cDone;

  @NonNull
  public final TextView cWaiting;

  @NonNull
  public final TextView cWorking;

  @NonNull
  public final TextView empty;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final TextView pcAge;

  /**
   * Typed as a plain View, so only View methods are available on pcDot without a cast.
   */
  @NonNull
  public final View pcDot;

  @NonNull
  public final TextView phoneBanner;

  /**
   * Not looked up by id: bind casts the root view itself, so this is the same object as rootView
   * and as the value of getRoot().
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final SwipeRefreshLayout swipe;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView updateBanner;

  /**
   * Private, so instances come only from bind, which has already checked each view for null.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull TextView cDone,
      @NonNull TextView cWaiting, @NonNull TextView cWorking, @NonNull TextView empty,
      @NonNull RecyclerView list, @NonNull TextView pcAge, @NonNull View pcDot,
      @NonNull TextView phoneBanner, @NonNull LinearLayout root,
      @NonNull SwipeRefreshLayout swipe, @NonNull MaterialToolbar toolbar,
      @NonNull TextView updateBanner) {
    this.rootView = rootView;
    this.cDone = cDone;
    this.cWaiting = cWaiting;
    this.cWorking = cWorking;
    this.empty = empty;
    this.list = list;
    this.pcAge = pcAge;
    this.pcDot = pcDot;
    this.phoneBanner = phoneBanner;
    this.root = root;
    this.swipe = swipe;
    this.toolbar = toolbar;
    this.updateBanner = updateBanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_* attributes are not resolved against any container and
    // the root stays detached; the caller must add it or set it as content.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are resolved against it. attachToRoot
    // stays false because inflate would otherwise return the parent rather than the LinearLayout
    // root that bind expects.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    // Each lookup either succeeds or breaks out of this labeled block, so the lookup order decides
    // which id is reported: with cWorking and swipe both missing, binding stops at cWorking and
    // names only it.
    missingId: {
      id = R.id.cDone;
      TextView cDone = ViewBindings.findChildViewById(rootView, id);
      if (cDone == null) {
        break missingId;
      }

      id = R.id.cWaiting;
      TextView cWaiting = ViewBindings.findChildViewById(rootView, id);
      if (cWaiting == null) {
        break missingId;
      }

      id = R.id.cWorking;
      TextView cWorking = ViewBindings.findChildViewById(rootView, id);
      if (cWorking == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      RecyclerView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.pcAge;
      TextView pcAge = ViewBindings.findChildViewById(rootView, id);
      if (pcAge == null) {
        break missingId;
      }

      id = R.id.pcDot;
      View pcDot = ViewBindings.findChildViewById(rootView, id);
      if (pcDot == null) {
        break missingId;
      }

      id = R.id.phoneBanner;
      TextView phoneBanner = ViewBindings.findChildViewById(rootView, id);
      if (phoneBanner == null) {
        break missingId;
      }

      // A cast, not a lookup, so it can never break out; a root that is not a LinearLayout throws
      // ClassCastException instead of the missing-view error.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.swipe;
      SwipeRefreshLayout swipe = ViewBindings.findChildViewById(rootView, id);
      if (swipe == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.updateBanner;
      TextView updateBanner = ViewBindings.findChildViewById(rootView, id);
      if (updateBanner == null) {
        break missingId;
      }

      // Reached only when all eleven lookups have succeeded.
      return new ActivityMainBinding((LinearLayout) rootView, cDone, cWaiting, cWorking, empty,
          list, pcAge, pcDot, phoneBanner, root, swipe, toolbar, updateBanner);
    }
    // Reached only through a break, with id naming the failed lookup. getResourceName returns
    // "package:type/entry", e.g. "kr.melnetra.cclive:id/swipe".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
