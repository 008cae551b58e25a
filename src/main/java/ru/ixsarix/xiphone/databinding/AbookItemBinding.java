/*
 * Binds the abook_item layout to a holder for its LinearLayout root and two required TextViews,
 * reused from the cdr_item ID names. inflate creates the view tree, optionally adds it to a
 * parent, then delegates to bind. bind checks each ID in turn and fails on the first view it
 * cannot find.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class AbookItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cdrItemRemoteName;

  @NonNull
  public final TextView cdrItemTime;

  private AbookItemBinding(@NonNull LinearLayout rootView, @NonNull TextView cdrItemRemoteName,
      @NonNull TextView cdrItemTime) {
    this.rootView = rootView;
    this.cdrItemRemoteName = cdrItemRemoteName;
    this.cdrItemTime = cdrItemTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AbookItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AbookItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The parent is passed only for layout parameters; when attachToParent is true it must be
    // non-null, since addView is then called on it.
    View root = inflater.inflate(R.layout.abook_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AbookItemBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its ID set.
    int id;
    missingId: {
      // Lookups run in a fixed order, so when both views are absent the error names
      // cdr_item_remote_name, the first one checked.
      id = R.id.cdr_item_remote_name;
      TextView cdrItemRemoteName = ViewBindings.findChildViewById(rootView, id);
      if (cdrItemRemoteName == null) {
        break missingId;
      }

      id = R.id.cdr_item_time;
      TextView cdrItemTime = ViewBindings.findChildViewById(rootView, id);
      if (cdrItemTime == null) {
        break missingId;
      }

      return new AbookItemBinding((LinearLayout) rootView, cdrItemRemoteName, cdrItemTime);
    }
    // getResourceName turns the int ID into its full package:id/entry name, which makes the
    // exception message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
