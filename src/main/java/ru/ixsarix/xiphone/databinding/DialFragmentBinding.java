/*
 * Wraps the dial_fragment view tree in one object with typed references to its views. inflate
 * builds the tree and passes it to bind. bind checks that each required TextView is present and
 * then stores the references in final fields. The root must be a LinearLayout, and that same
 * object is exposed both through getRoot and as dialFragmentLayout.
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

public final class DialFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout dialFragmentLayout;

  @NonNull
  public final TextView dialNumber;

  @NonNull
  public final TextView dialPlatformStatus;

  @NonNull
  public final TextView dialTariff;

  @NonNull
  public final TextView dialUserHint;

  @NonNull
  public final TextView pinInfo;

  /**
   * Private, so instances come only from bind, after every required view has been found.
   */
  private DialFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout dialFragmentLayout, @NonNull TextView dialNumber,
      @NonNull TextView dialPlatformStatus, @NonNull TextView dialTariff,
      @NonNull TextView dialUserHint, @NonNull TextView pinInfo) {
    this.rootView = rootView;
    this.dialFragmentLayout = dialFragmentLayout;
    this.dialNumber = dialNumber;
    this.dialPlatformStatus = dialPlatformStatus;
    this.dialTariff = dialTariff;
    this.dialUserHint = dialUserHint;
    this.pinInfo = pinInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until it is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is passed even when attaching, so parent only supplies layout params here. The addView
    // call below does the attaching, and parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.dial_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialFragmentBinding bind(@NonNull View rootView) {
    // The cast happens before any lookup, so a root that is not a LinearLayout fails with
    // ClassCastException rather than with the missing-view error.
    LinearLayout dialFragmentLayout = (LinearLayout) rootView;
    int id;
    // id is set before each lookup, so after a break it holds the first id that was not found. For
    // example, a layout lacking dialTariff passes dialNumber and dialPlatformStatus and leaves id
    // at R.id.dialTariff.
    missingId: {
      id = R.id.dialNumber;
      TextView dialNumber = ViewBindings.findChildViewById(rootView, id);
      if (dialNumber == null) {
        break missingId;
      }

      id = R.id.dialPlatformStatus;
      TextView dialPlatformStatus = ViewBindings.findChildViewById(rootView, id);
      if (dialPlatformStatus == null) {
        break missingId;
      }

      id = R.id.dialTariff;
      TextView dialTariff = ViewBindings.findChildViewById(rootView, id);
      if (dialTariff == null) {
        break missingId;
      }

      id = R.id.dialUserHint;
      TextView dialUserHint = ViewBindings.findChildViewById(rootView, id);
      if (dialUserHint == null) {
        break missingId;
      }

      id = R.id.pinInfo;
      TextView pinInfo = ViewBindings.findChildViewById(rootView, id);
      if (pinInfo == null) {
        break missingId;
      }

      return new DialFragmentBinding((LinearLayout) rootView, dialFragmentLayout, dialNumber,
          dialPlatformStatus, dialTariff, dialUserHint, pinInfo);
    }
    // Reached only through a break. The failing numeric id is turned into its resource name for
    // the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
