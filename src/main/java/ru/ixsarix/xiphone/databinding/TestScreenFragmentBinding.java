/*
 * Gives typed access to the test_screen_fragment layout: its LinearLayout root, a TextView with id
 * title and a FrameLayout with id touch. inflate builds the tree and passes the root to bind,
 * which fetches both children and throws NullPointerException naming the first one that is absent.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class TestScreenFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView title;

  @NonNull
  public final FrameLayout touch;

  private TestScreenFragmentBinding(@NonNull LinearLayout rootView, @NonNull TextView title,
      @NonNull FrameLayout touch) {
    this.rootView = rootView;
    this.title = title;
    this.touch = touch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestScreenFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestScreenFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.test_screen_fragment, parent, false);
    // When attachToParent is true, the parent must be non-null, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestScreenFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // title is checked before touch, so if both are absent the message names title.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.touch;
      FrameLayout touch = ViewBindings.findChildViewById(rootView, id);
      if (touch == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Any other type throws ClassCastException at this cast.
      return new TestScreenFragmentBinding((LinearLayout) rootView, title, touch);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
