/*
 * Binds the views of the test_camera_fragment layout to typed fields. inflate builds the view tree
 * from that layout and hands its root to bind, which looks up six child views by id and stores
 * them, along with the root, in one object with final fields. Callers either inflate a new tree or
 * bind one already inflated, then read the public fields or call getRoot. bind needs all six ids
 * to be present under the root, and the root itself must be a LinearLayout; otherwise it throws
 * instead of returning a partial binding.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class TestCameraFragmentBinding implements ViewBinding {
  /**
   * Private and exposed only through getRoot. It is typed as LinearLayout because bind casts the
   * root to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner cameraList;

  @NonNull
  public final Spinner cameraRotation;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final FrameLayout previewHolder;

  @NonNull
  public final TextureView previewTexture;

  @NonNull
  public final TextView title;

  private TestCameraFragmentBinding(@NonNull LinearLayout rootView, @NonNull Spinner cameraList,
      @NonNull Spinner cameraRotation, @NonNull LinearLayout controls,
      @NonNull FrameLayout previewHolder, @NonNull TextureView previewTexture,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.cameraList = cameraList;
    this.cameraRotation = cameraRotation;
    this.controls = controls;
    this.previewHolder = previewHolder;
    this.previewTexture = previewTexture;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestCameraFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is not attached
    // to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestCameraFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are built for it. Attaching always
    // happens in the addView below, so passing attachToParent true with a null parent throws
    // NullPointerException there.
    View root = inflater.inflate(R.layout.test_camera_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestCameraFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in alphabetical order of field name. If both controls and title are absent,
      // the message names controls, because it is checked first.
      id = R.id.camera_list;
      Spinner cameraList = ViewBindings.findChildViewById(rootView, id);
      if (cameraList == null) {
        break missingId;
      }

      id = R.id.camera_rotation;
      Spinner cameraRotation = ViewBindings.findChildViewById(rootView, id);
      if (cameraRotation == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.preview_holder;
      FrameLayout previewHolder = ViewBindings.findChildViewById(rootView, id);
      if (previewHolder == null) {
        break missingId;
      }

      id = R.id.preview_texture;
      TextureView previewTexture = ViewBindings.findChildViewById(rootView, id);
      if (previewTexture == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // This cast throws ClassCastException if the root is not a LinearLayout, even when all six
      // children were found.
      return new TestCameraFragmentBinding((LinearLayout) rootView, cameraList, cameraRotation,
          controls, previewHolder, previewTexture, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
