/*
 * Holds typed references to the views of the widget_status layout so callers can reach them
 * without repeated id lookups. Callers either inflate that layout, which then hands the new view
 * to bind, or call bind directly on a view they already have. bind looks up every required child
 * by id and builds an instance only if all of them are found. The root view must be a
 * LinearLayout, and it is exposed both through getRoot and as wRoot.
 */
package kr.melnetra.cclive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import kr.melnetra.cclive.R;

/**
 * Every field is final and set only by the private constructor, so a binding never changes after
 * bind returns it.
 */
public final class WidgetStatusBinding implements ViewBinding {
  /**
   * Top view of the layout, returned by getRoot and always the same object as wRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView wEmpty;

  @NonNull
  public final ImageView wLinkDot;

  @NonNull
  public final ListView wList;

  @NonNull
  public final TextView wMeta;

  @NonNull
  public final ImageView wRefresh;

  /**
   * Not looked up by id: bind assigns it the root view itself.
   */
  @NonNull
  public final LinearLayout wRoot;

  @NonNull
  public final TextView wU1;

  @NonNull
  public final ProgressBar wU1Bar;

  @NonNull
  public final TextView wU2;

  @NonNull
  public final ProgressBar wU2Bar;

  @NonNull
  public final TextView wU3;

  @NonNull
  public final ProgressBar wU3Bar;

  @NonNull
  public final TextView wU3Lbl;

  @NonNull
  public final LinearLayout wUsage;

  /**
   * Private, so the only way in is through bind, which has already checked every argument for
   * null.
   */
  private WidgetStatusBinding(@NonNull LinearLayout rootView, @NonNull TextView wEmpty,
      @NonNull ImageView wLinkDot, @NonNull ListView wList, @NonNull TextView wMeta,
      @NonNull ImageView wRefresh, @NonNull LinearLayout wRoot, @NonNull TextView wU1,
      @NonNull ProgressBar wU1Bar, @NonNull TextView wU2, @NonNull ProgressBar wU2Bar,
      @NonNull TextView wU3, @NonNull ProgressBar wU3Bar, @NonNull TextView wU3Lbl,
      @NonNull LinearLayout wUsage) {
    this.rootView = rootView;
    this.wEmpty = wEmpty;
    this.wLinkDot = wLinkDot;
    this.wList = wList;
    this.wMeta = wMeta;
    this.wRefresh = wRefresh;
    this.wRoot = wRoot;
    this.wU1 = wU1;
    this.wU1Bar = wU1Bar;
    this.wU2 = wU2;
    this.wU2Bar = wU2Bar;
    this.wU3 = wU3;
    this.wU3Bar = wU3Bar;
    this.wU3Lbl = wU3Lbl;
    this.wUsage = wUsage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WidgetStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WidgetStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, which bind
    // needs; attaching is then done by hand below.
    View root = inflater.inflate(R.layout.widget_status, parent, false);
    // A true attachToParent requires a non-null parent, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WidgetStatusBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each failed lookup breaks out of this block past the return, leaving id set to the view that
    // was not found.
    missingId: {
      // id is assigned before each lookup so that, on failure, the error names that exact view;
      // the first missing view in this order is the one reported.
      id = R.id.wEmpty;
      TextView wEmpty = ViewBindings.findChildViewById(rootView, id);
      if (wEmpty == null) {
        break missingId;
      }

      id = R.id.wLinkDot;
      ImageView wLinkDot = ViewBindings.findChildViewById(rootView, id);
      if (wLinkDot == null) {
        break missingId;
      }

      id = R.id.wList;
      ListView wList = ViewBindings.findChildViewById(rootView, id);
      if (wList == null) {
        break missingId;
      }

      id = R.id.wMeta;
      TextView wMeta = ViewBindings.findChildViewById(rootView, id);
      if (wMeta == null) {
        break missingId;
      }

      id = R.id.wRefresh;
      ImageView wRefresh = ViewBindings.findChildViewById(rootView, id);
      if (wRefresh == null) {
        break missingId;
      }

      // Throws ClassCastException if the view passed to bind is not a LinearLayout.
      LinearLayout wRoot = (LinearLayout) rootView;

      id = R.id.wU1;
      TextView wU1 = ViewBindings.findChildViewById(rootView, id);
      if (wU1 == null) {
        break missingId;
      }

      id = R.id.wU1Bar;
      ProgressBar wU1Bar = ViewBindings.findChildViewById(rootView, id);
      if (wU1Bar == null) {
        break missingId;
      }

      id = R.id.wU2;
      TextView wU2 = ViewBindings.findChildViewById(rootView, id);
      if (wU2 == null) {
        break missingId;
      }

      id = R.id.wU2Bar;
      ProgressBar wU2Bar = ViewBindings.findChildViewById(rootView, id);
      if (wU2Bar == null) {
        break missingId;
      }

      id = R.id.wU3;
      TextView wU3 = ViewBindings.findChildViewById(rootView, id);
      if (wU3 == null) {
        break missingId;
      }

      id = R.id.wU3Bar;
      ProgressBar wU3Bar = ViewBindings.findChildViewById(rootView, id);
      if (wU3Bar == null) {
        break missingId;
      }

      id = R.id.wU3Lbl;
      TextView wU3Lbl = ViewBindings.findChildViewById(rootView, id);
      if (wU3Lbl == null) {
        break missingId;
      }

      id = R.id.wUsage;
      LinearLayout wUsage = ViewBindings.findChildViewById(rootView, id);
      if (wUsage == null) {
        break missingId;
      }

      // Reached only when all 13 lookups returned a view.
      return new WidgetStatusBinding((LinearLayout) rootView, wEmpty, wLinkDot, wList, wMeta,
          wRefresh, wRoot, wU1, wU1Bar, wU2, wU2Bar, wU3, wU3Bar, wU3Lbl, wUsage);
    }
    // getResourceName yields a name of the form package:id/entry, so a missing wList is reported
    // with its id name rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
