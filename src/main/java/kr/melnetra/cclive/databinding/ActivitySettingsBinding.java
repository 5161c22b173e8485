/*
 * Binds the activity_settings layout, a LinearLayout root holding a toolbar, the alwaysLive
 * switch, the battery, saveServer and unpair buttons, the server text field and the info text.
 * Both inflate overloads end in bind. bind resolves seven child ids one after another and only
 * then builds the instance through the private constructor. The first absent id stops binding with
 * a NullPointerException naming it, so a returned binding never holds a null view.
 */
package kr.melnetra.cclive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import kr.melnetra.cclive.R;

public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The checked state lives in the MaterialSwitch itself; the binding is only a handle for reading
   * it or attaching listeners.
   */
  @NonNull
  public final MaterialSwitch alwaysLive;

  @NonNull
  public final MaterialButton battery;

  @NonNull
  public final TextView info;

  /**
   * Same object as rootView: bind casts the view it was given instead of looking it up.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final MaterialButton saveServer;

  @NonNull
  public final EditText server;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton unpair;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialSwitch alwaysLive, @NonNull MaterialButton battery, @NonNull TextView info,
      @NonNull LinearLayout root, @NonNull MaterialButton saveServer, @NonNull EditText server,
      @NonNull MaterialToolbar toolbar, @NonNull MaterialButton unpair) {
    this.rootView = rootView;
    this.alwaysLive = alwaysLive;
    this.battery = battery;
    this.info = info;
    this.root = root;
    this.saveServer = saveServer;
    this.server = server;
    this.toolbar = toolbar;
    this.unpair = unpair;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is not attached and has no parent to
    // resolve layout params against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that the LinearLayout root, not the parent, is returned and passed
    // to bind.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      // A true attachToParent requires a non-null parent, since addView is called on it directly.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.alwaysLive;
      MaterialSwitch alwaysLive = ViewBindings.findChildViewById(rootView, id);
      if (alwaysLive == null) {
        break missingId;
      }

      id = R.id.battery;
      MaterialButton battery = ViewBindings.findChildViewById(rootView, id);
      if (battery == null) {
        break missingId;
      }

      id = R.id.info;
      TextView info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      // A cast rather than a lookup, so it never takes the missing-view path; a root of another
      // type throws ClassCastException.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.saveServer;
      MaterialButton saveServer = ViewBindings.findChildViewById(rootView, id);
      if (saveServer == null) {
        break missingId;
      }

      // R.id.server is resolved only under this binding's own root, so the same id name in another
      // layout does not interfere.
      id = R.id.server;
      EditText server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.unpair;
      MaterialButton unpair = ViewBindings.findChildViewById(rootView, id);
      if (unpair == null) {
        break missingId;
      }

      return new ActivitySettingsBinding((LinearLayout) rootView, alwaysLive, battery, info, root,
          saveServer, server, toolbar, unpair);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // If saveServer and unpair are both missing, binding stops at saveServer and only that id is
    // reported.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
