/*
 * Binds the test_sensor_fragment layout to a LinearLayout root, a SwitchCompat and three
 * TextViews. inflate produces the tree and passes it to bind; bind can also be called on a tree
 * built elsewhere. Every child is required: the first absent id makes bind throw
 * NullPointerException with that id's resource name.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class TestSensorFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed as the AndroidX AppCompat SwitchCompat, so the view under sensor_hangup must be a
   * SwitchCompat or a subclass of it. Otherwise the typed assignment in bind throws
   * ClassCastException.
   */
  @NonNull
  public final SwitchCompat sensorHangup;

  @NonNull
  public final TextView sensorNfc;

  @NonNull
  public final TextView sensorTemp;

  @NonNull
  public final TextView title;

  private TestSensorFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull SwitchCompat sensorHangup, @NonNull TextView sensorNfc, @NonNull TextView sensorTemp,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.sensorHangup = sensorHangup;
    this.sensorNfc = sensorNfc;
    this.sensorTemp = sensorTemp;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestSensorFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is returned detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestSensorFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.test_sensor_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestSensorFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // Checked in alphabetical order of field name, so an absent sensor_hangup is reported ahead
      // of any other absent id.
      id = R.id.sensor_hangup;
      SwitchCompat sensorHangup = ViewBindings.findChildViewById(rootView, id);
      if (sensorHangup == null) {
        break missingId;
      }

      id = R.id.sensor_nfc;
      TextView sensorNfc = ViewBindings.findChildViewById(rootView, id);
      if (sensorNfc == null) {
        break missingId;
      }

      id = R.id.sensor_temp;
      TextView sensorTemp = ViewBindings.findChildViewById(rootView, id);
      if (sensorTemp == null) {
        break missingId;
      }

      // R.id.title is a single resource id within the package, so this lookup uses the same value
      // as the title lookups in the other bindings.
      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, this cast throws ClassCastException even though all
      // four children were found.
      return new TestSensorFragmentBinding((LinearLayout) rootView, sensorHangup, sensorNfc,
          sensorTemp, title);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
