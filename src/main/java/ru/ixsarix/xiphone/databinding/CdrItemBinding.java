/*
 * Binds the cdr_item layout, a LinearLayout row, to typed references for one icon and seven
 * TextViews, all required. inflate creates the row from the layout resource, optionally adds it to
 * a parent, and hands it to bind. bind checks each ID in a fixed sequence and either returns a
 * complete instance or throws a NullPointerException naming the first ID it could not find.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class CdrItemBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView cdrIcon;

  @NonNull
  public final TextView cdrItemConnectDuration;

  @NonNull
  public final TextView cdrItemCost;

  @NonNull
  public final TextView cdrItemDuration;

  @NonNull
  public final TextView cdrItemReason;

  @NonNull
  public final TextView cdrItemRemoteName;

  @NonNull
  public final TextView cdrItemRemoteUri;

  @NonNull
  public final TextView cdrItemTime;

  /**
   * Private, so instances come only from bind with non-null views. Seven consecutive TextView
   * parameters mean a reordered argument list would still compile, so the call in bind must match
   * this order.
   */
  private CdrItemBinding(@NonNull LinearLayout rootView, @NonNull ImageView cdrIcon,
      @NonNull TextView cdrItemConnectDuration, @NonNull TextView cdrItemCost,
      @NonNull TextView cdrItemDuration, @NonNull TextView cdrItemReason,
      @NonNull TextView cdrItemRemoteName, @NonNull TextView cdrItemRemoteUri,
      @NonNull TextView cdrItemTime) {
    this.rootView = rootView;
    this.cdrIcon = cdrIcon;
    this.cdrItemConnectDuration = cdrItemConnectDuration;
    this.cdrItemCost = cdrItemCost;
    this.cdrItemDuration = cdrItemDuration;
    this.cdrItemReason = cdrItemReason;
    this.cdrItemRemoteName = cdrItemRemoteName;
    this.cdrItemRemoteUri = cdrItemRemoteUri;
    this.cdrItemTime = cdrItemTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CdrItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CdrItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The row is inflated unattached and added only when attachToParent is true; in that case
    // parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.cdr_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CdrItemBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its ID set.
    int id;
    // Every required lookup sets id before searching, so any break leaves id naming exactly the
    // view that was missing.
    missingId: {
      id = R.id.cdr_icon;
      // The result is typed as ImageView; a view of another class under cdr_icon makes the
      // assignment throw ClassCastException instead of yielding null.
      ImageView cdrIcon = ViewBindings.findChildViewById(rootView, id);
      if (cdrIcon == null) {
        break missingId;
      }

      // Checks follow the order icon, connect duration, cost, duration, reason, remote name,
      // remote URI, time, and only the first absent view is ever reported.
      id = R.id.cdr_item_connect_duration;
      TextView cdrItemConnectDuration = ViewBindings.findChildViewById(rootView, id);
      if (cdrItemConnectDuration == null) {
        break missingId;
      }

      id = R.id.cdr_item_cost;
      TextView cdrItemCost = ViewBindings.findChildViewById(rootView, id);
      if (cdrItemCost == null) {
        break missingId;
      }

      id = R.id.cdr_item_duration;
      TextView cdrItemDuration = ViewBindings.findChildViewById(rootView, id);
      if (cdrItemDuration == null) {
        break missingId;
      }

      id = R.id.cdr_item_reason;
      TextView cdrItemReason = ViewBindings.findChildViewById(rootView, id);
      if (cdrItemReason == null) {
        break missingId;
      }

      id = R.id.cdr_item_remote_name;
      TextView cdrItemRemoteName = ViewBindings.findChildViewById(rootView, id);
      if (cdrItemRemoteName == null) {
        break missingId;
      }

      id = R.id.cdr_item_remote_uri;
      TextView cdrItemRemoteUri = ViewBindings.findChildViewById(rootView, id);
      if (cdrItemRemoteUri == null) {
        break missingId;
      }

      id = R.id.cdr_item_time;
      TextView cdrItemTime = ViewBindings.findChildViewById(rootView, id);
      if (cdrItemTime == null) {
        break missingId;
      }

      return new CdrItemBinding((LinearLayout) rootView, cdrIcon, cdrItemConnectDuration,
          cdrItemCost, cdrItemDuration, cdrItemReason, cdrItemRemoteName, cdrItemRemoteUri,
          cdrItemTime);
    }
    // Reached only through a break. getResourceName converts the stored int id to package:id/entry
    // form so the message identifies the layout entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
