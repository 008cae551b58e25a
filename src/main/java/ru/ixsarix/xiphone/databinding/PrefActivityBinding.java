/*
 * Binds the pref_activity view tree to typed fields: a LinearLayout root with a FrameLayout and a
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

public final class PrefActivityBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout prefLayout;

  @NonNull
  public final Toolbar prefToolbar;

  /**
   * Only bind calls this, after both children have been found.
   */
  private PrefActivityBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout prefLayout,
      @NonNull Toolbar prefToolbar) {
    this.rootView = rootView;
    this.prefLayout = prefLayout;
    this.prefToolbar = prefToolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrefActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrefActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only supplies layout params. Attaching is done by addView
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.pref_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrefActivityBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the lookup in progress, so a break leaves it on the missing view. With no
    // pref_toolbar, prefLayout passes and id stays R.id.pref_toolbar.
    missingId: {
      id = R.id.pref_layout;
      FrameLayout prefLayout = ViewBindings.findChildViewById(rootView, id);
      if (prefLayout == null) {
        break missingId;
      }

      id = R.id.pref_toolbar;
      Toolbar prefToolbar = ViewBindings.findChildViewById(rootView, id);
      if (prefToolbar == null) {
        break missingId;
      }

      // The root is cast only here, after both lookups, so a wrong root type shows up as
      // ClassCastException.
      return new PrefActivityBinding((LinearLayout) rootView, prefLayout, prefToolbar);
    }
    // Reached only through a break; reports the missing view by its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
