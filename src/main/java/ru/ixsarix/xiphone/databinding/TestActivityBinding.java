/*
 * Binds the test_activity view tree to typed fields: a LinearLayout root with a FrameLayout and a
 * Toolbar. bind fails at once when either required child is missing.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class TestActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout testLayout;

  @NonNull
  public final Toolbar testToolbar;

  /**
   * Only bind calls this, after both children have been found.
   */
  private TestActivityBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout testLayout,
      @NonNull Toolbar testToolbar) {
    this.rootView = rootView;
    this.testLayout = testLayout;
    this.testToolbar = testToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only supplies layout params. Attaching is done by addView
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.test_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestActivityBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break leaves it on the missing view. With no
    // test_toolbar, testLayout passes and id stays R.id.test_toolbar.
    missingId: {
      id = R.id.test_layout;
      FrameLayout testLayout = ViewBindings.findChildViewById(rootView, id);
      if (testLayout == null) {
        break missingId;
      }

      id = R.id.test_toolbar;
      Toolbar testToolbar = ViewBindings.findChildViewById(rootView, id);
      if (testToolbar == null) {
        break missingId;
      }

      // The root is cast only here, after both lookups, so a wrong root type shows up as
      // ClassCastException.
      return new TestActivityBinding((LinearLayout) rootView, testLayout, testToolbar);
    }
    // Reached only through a break; reports the missing view by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
