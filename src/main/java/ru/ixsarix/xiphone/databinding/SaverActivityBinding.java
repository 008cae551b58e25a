/*
 * Binds the saver_activity view tree to typed final fields: a FrameLayout root holding a
 * background image and a LinearLayout with a text view. inflate creates the tree, and bind checks
 * the three children in order before building the binding. If any of the three is missing, no
 * binding is returned.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class SaverActivityBinding implements ViewBinding {
  /**
   * Exposed through getRoot with its FrameLayout type.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView saverBgImage;

  @NonNull
  public final LinearLayout saverFlowLayout;

  @NonNull
  public final TextView saverFlowText;

  /**
   * Private, so instances exist only after bind has found all three children.
   */
  private SaverActivityBinding(@NonNull FrameLayout rootView, @NonNull ImageView saverBgImage,
      @NonNull LinearLayout saverFlowLayout, @NonNull TextView saverFlowText) {
    this.rootView = rootView;
    this.saverBgImage = saverBgImage;
    this.saverFlowLayout = saverFlowLayout;
    this.saverFlowText = saverFlowText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SaverActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SaverActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only supplies layout params. Attaching happens in addView,
    // which needs a non-null parent.
    View root = inflater.inflate(R.layout.saver_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SaverActivityBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in this order: image, flow layout, flow text. A tree lacking both
    // saver_flow_layout and saver_flow_text reports only saver_flow_layout, since id holds the
    // first failure.
    missingId: {
      id = R.id.saver_bg_image;
      ImageView saverBgImage = ViewBindings.findChildViewById(rootView, id);
      if (saverBgImage == null) {
        break missingId;
      }

      id = R.id.saver_flow_layout;
      LinearLayout saverFlowLayout = ViewBindings.findChildViewById(rootView, id);
      if (saverFlowLayout == null) {
        break missingId;
      }

      id = R.id.saver_flow_text;
      TextView saverFlowText = ViewBindings.findChildViewById(rootView, id);
      if (saverFlowText == null) {
        break missingId;
      }

      // The root is cast only after all lookups have passed, so a non-FrameLayout root throws
      // ClassCastException here.
      return new SaverActivityBinding((FrameLayout) rootView, saverBgImage, saverFlowLayout,
          saverFlowText);
    }
    // Reached only through a break; names the missing view in the exception.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
