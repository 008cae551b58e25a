/*
 * Wraps the test_keys_fragment layout in a typed object that holds its root LinearLayout and six
 * required child views: an ImageButton, a LinearLayout, three TextViews and an ImageView. An
 * instance is created by one of the two inflate methods, which build the tree and delegate to
 * bind, or by calling bind directly on an existing tree. bind checks the ids one at a time, stops
 * at the first absent view and throws NullPointerException naming it. Since the constructor is
 * private and only reached after every check passes, every field of an instance is non-null.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class TestKeysFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton accessibilityButton;

  @NonNull
  public final LinearLayout accessibilityLayout;

  @NonNull
  public final TextView accessibilityState;

  @NonNull
  public final TextView messageLog;

  @NonNull
  public final ImageView splitter;

  @NonNull
  public final TextView title;

  private TestKeysFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton accessibilityButton, @NonNull LinearLayout accessibilityLayout,
      @NonNull TextView accessibilityState, @NonNull TextView messageLog,
      @NonNull ImageView splitter, @NonNull TextView title) {
    this.rootView = rootView;
    this.accessibilityButton = accessibilityButton;
    this.accessibilityLayout = accessibilityLayout;
    this.accessibilityState = accessibilityState;
    this.messageLog = messageLog;
    this.splitter = splitter;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestKeysFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the result is detached, and its root has no layout
    // params from a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestKeysFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false returns the layout's own root rather than the parent,
    // which is what bind needs. When attaching is requested, the root is added by hand afterwards.
    View root = inflater.inflate(R.layout.test_keys_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestKeysFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The order follows the field names alphabetically. An absent accessibility_button hides any
      // later absent ids, which only show up after it is present and bind fails again.
      id = R.id.accessibility_button;
      ImageButton accessibilityButton = ViewBindings.findChildViewById(rootView, id);
      if (accessibilityButton == null) {
        break missingId;
      }

      id = R.id.accessibility_layout;
      LinearLayout accessibilityLayout = ViewBindings.findChildViewById(rootView, id);
      if (accessibilityLayout == null) {
        break missingId;
      }

      id = R.id.accessibility_state;
      TextView accessibilityState = ViewBindings.findChildViewById(rootView, id);
      if (accessibilityState == null) {
        break missingId;
      }

      id = R.id.message_log;
      TextView messageLog = ViewBindings.findChildViewById(rootView, id);
      if (messageLog == null) {
        break missingId;
      }

      id = R.id.splitter;
      ImageView splitter = ViewBindings.findChildViewById(rootView, id);
      if (splitter == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast is the last check: a root of any other type throws ClassCastException.
      return new TestKeysFragmentBinding((LinearLayout) rootView, accessibilityButton,
          accessibilityLayout, accessibilityState, messageLog, splitter, title);
    }
    // The id becomes its full resource name for the message, e.g. ru.ixsarix.xiphone:id/splitter.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception type is the same whichever view is absent, so only the message tells the cases
    // apart.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
