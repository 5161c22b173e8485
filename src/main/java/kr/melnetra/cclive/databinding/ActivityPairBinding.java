/*
 * Binds the activity_pair layout: a ScrollView root holding the btnPair button, the code and
 * server text fields, and the status text. inflate builds the tree and passes it to bind. bind
 * looks up each child id in turn, wraps the root cast as a ScrollView, and throws a
 * NullPointerException naming the first id it cannot find.
 */
package kr.melnetra.cclive.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import kr.melnetra.cclive.R;

public final class ActivityPairBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnPair;

  /**
   * code and server hold the EditText views, not their contents, so reading their text each time
   * gives the current input.
   */
  @NonNull
  public final EditText code;

  /**
   * The root view itself, cast rather than looked up, so it is the same object as rootView.
   */
  @NonNull
  public final ScrollView root;

  @NonNull
  public final EditText server;

  @NonNull
  public final TextView status;

  private ActivityPairBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnPair,
      @NonNull EditText code, @NonNull ScrollView root, @NonNull EditText server,
      @NonNull TextView status) {
    this.rootView = rootView;
    this.btnPair = btnPair;
    this.code = code;
    this.root = root;
    this.server = server;
    this.status = status;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPairBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPairBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but with attachToRoot false resolves layout params while still
    // returning the ScrollView root, which bind casts.
    View root = inflater.inflate(R.layout.activity_pair, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPairBinding bind(@NonNull View rootView) {
    // The id of the last lookup is kept so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.btnPair;
      MaterialButton btnPair = ViewBindings.findChildViewById(rootView, id);
      if (btnPair == null) {
        break missingId;
      }

      id = R.id.code;
      EditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      // This cast sits between the code and server lookups; a root that is not a ScrollView fails
      // here with ClassCastException.
      ScrollView root = (ScrollView) rootView;

      id = R.id.server;
      EditText server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.status;
      TextView status = ViewBindings.findChildViewById(rootView, id);
      if (status == null) {
        break missingId;
      }

      return new ActivityPairBinding((ScrollView) rootView, btnPair, code, root, server, status);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups stop at the first miss: if code and status are both absent, only code is named.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
