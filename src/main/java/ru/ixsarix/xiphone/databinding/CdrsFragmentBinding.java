/*
 * Binds the cdrs_fragment layout, a FrameLayout root holding one required ListView under the
 * cdrList ID, to a typed holder. inflate builds the views and calls bind, which either wraps them
 * or throws, naming the missing ID.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class CdrsFragmentBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ListView cdrList;

  private CdrsFragmentBinding(@NonNull FrameLayout rootView, @NonNull ListView cdrList) {
    this.rootView = rootView;
    this.cdrList = cdrList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CdrsFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CdrsFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies only layout parameters here. Attaching happens afterwards via addView,
    // which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.cdrs_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CdrsFragmentBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its ID set.
    int id;
    missingId: {
      id = R.id.cdrList;
      ListView cdrList = ViewBindings.findChildViewById(rootView, id);
      if (cdrList == null) {
        break missingId;
      }

      // Casting the root to FrameLayout fails with ClassCastException, not the missing-view error,
      // if the layout root has a different type.
      return new CdrsFragmentBinding((FrameLayout) rootView, cdrList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
