/*
 * Holds typed references to the test_sdukt_fragment layout: a LinearLayout root plus nine required
 * children. Four are Buttons, three are TextViews, one is a LinearLayout with id
 * test_sdukt_buttons and one is a plain View with id divider. Both inflate overloads create the
 * tree from that layout and end in bind, which is also the entry point for a tree inflated
 * elsewhere. bind resolves the ids in a fixed order and either returns a binding with all nine
 * fields set or throws, so no partially filled object is ever built.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class TestSduktFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Typed only as View, so callers get no widget-specific methods, and bind accepts any kind of
   * view under the divider id.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView testSduktAnswer;

  @NonNull
  public final LinearLayout testSduktButtons;

  @NonNull
  public final Button testSduktConfig;

  @NonNull
  public final Button testSduktId;

  @NonNull
  public final Button testSduktInfo;

  @NonNull
  public final TextView testSduktStatus;

  @NonNull
  public final TextView testSduktTitle;

  @NonNull
  public final Button testSduktTouch;

  private TestSduktFragmentBinding(@NonNull LinearLayout rootView, @NonNull View divider,
      @NonNull TextView testSduktAnswer, @NonNull LinearLayout testSduktButtons,
      @NonNull Button testSduktConfig, @NonNull Button testSduktId, @NonNull Button testSduktInfo,
      @NonNull TextView testSduktStatus, @NonNull TextView testSduktTitle,
      @NonNull Button testSduktTouch) {
    this.rootView = rootView;
    this.divider = divider;
    this.testSduktAnswer = testSduktAnswer;
    this.testSduktButtons = testSduktButtons;
    this.testSduktConfig = testSduktConfig;
    this.testSduktId = testSduktId;
    this.testSduktInfo = testSduktInfo;
    this.testSduktStatus = testSduktStatus;
    this.testSduktTitle = testSduktTitle;
    this.testSduktTouch = testSduktTouch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestSduktFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestSduktFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Here the parent only shapes the root's layout params; attaching happens in the addView
    // below. A true attachToParent with a null parent therefore throws NullPointerException.
    View root = inflater.inflate(R.layout.test_sdukt_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestSduktFragmentBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view.
    int id;
    missingId: {
      // The nine lookups run in alphabetical order of field name. For example, with
      // test_sdukt_config and test_sdukt_touch both absent, bind stops at config and the message
      // names it.
      id = R.id.divider;
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.test_sdukt_answer;
      TextView testSduktAnswer = ViewBindings.findChildViewById(rootView, id);
      if (testSduktAnswer == null) {
        break missingId;
      }

      id = R.id.test_sdukt_buttons;
      LinearLayout testSduktButtons = ViewBindings.findChildViewById(rootView, id);
      if (testSduktButtons == null) {
        break missingId;
      }

      id = R.id.test_sdukt_config;
      // The result is assigned to a Button variable, so a view with this id that is not a Button
      // throws ClassCastException here instead of being reported as missing. The same holds for
      // each typed lookup in this method.
      Button testSduktConfig = ViewBindings.findChildViewById(rootView, id);
      if (testSduktConfig == null) {
        break missingId;
      }

      id = R.id.test_sdukt_id;
      Button testSduktId = ViewBindings.findChildViewById(rootView, id);
      if (testSduktId == null) {
        break missingId;
      }

      id = R.id.test_sdukt_info;
      Button testSduktInfo = ViewBindings.findChildViewById(rootView, id);
      if (testSduktInfo == null) {
        break missingId;
      }

      id = R.id.test_sdukt_status;
      TextView testSduktStatus = ViewBindings.findChildViewById(rootView, id);
      if (testSduktStatus == null) {
        break missingId;
      }

      id = R.id.test_sdukt_title;
      TextView testSduktTitle = ViewBindings.findChildViewById(rootView, id);
      if (testSduktTitle == null) {
        break missingId;
      }

      id = R.id.test_sdukt_touch;
      Button testSduktTouch = ViewBindings.findChildViewById(rootView, id);
      if (testSduktTouch == null) {
        break missingId;
      }

      // This line is only reached when all nine lookups are non-null. The root cast throws
      // ClassCastException if the layout's root is not a LinearLayout.
      return new TestSduktFragmentBinding((LinearLayout) rootView, divider, testSduktAnswer,
          testSduktButtons, testSduktConfig, testSduktId, testSduktInfo, testSduktStatus,
          testSduktTitle, testSduktTouch);
    }
    // The message carries the full resource name, e.g. ru.ixsarix.xiphone:id/test_sdukt_touch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
