/*
 * Binds the call_activity layout to a holder of typed references for the call screen: several
 * image buttons, text labels, two TextureViews, a GridLayout and twelve dial Buttons, all
 * required. The inflate overloads turn the layout resource into a view tree and always finish in
 * bind. bind searches for each ID in a fixed order and returns a fully populated instance only
 * when every lookup succeeds. Otherwise it throws, naming the first absent ID. callLayout is the
 * root FrameLayout itself rather than a looked-up child.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class CallActivityBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton answerButton;

  @NonNull
  public final ImageButton answerVideoButton;

  @NonNull
  public final LinearLayout buttonsLayout;

  @NonNull
  public final TextView callDuration;

  /**
   * Holds the root view itself rather than a child, so it is the same object that getRoot()
   * returns.
   */
  @NonNull
  public final FrameLayout callLayout;

  @NonNull
  public final TextView callNumber;

  @NonNull
  public final TextView callTitle;

  /**
   * The twelve dial fields, dial0 to dial9 plus dialPound and dialStar, are each required by bind,
   * so a layout lacking any one of them cannot be bound.
   */
  @NonNull
  public final Button dial0;

  @NonNull
  public final Button dial1;

  @NonNull
  public final Button dial2;

  @NonNull
  public final Button dial3;

  @NonNull
  public final Button dial4;

  @NonNull
  public final Button dial5;

  @NonNull
  public final Button dial6;

  @NonNull
  public final Button dial7;

  @NonNull
  public final Button dial8;

  @NonNull
  public final Button dial9;

  @NonNull
  public final Button dialPound;

  @NonNull
  public final Button dialStar;

  @NonNull
  public final ImageButton dialerButton;

  @NonNull
  public final GridLayout dialerLayout;

  @NonNull
  public final TextView exDial;

  @NonNull
  public final ImageButton hangupButton;

  @NonNull
  public final TextureView incomingTexture;

  @NonNull
  public final LinearLayout infoLayout;

  @NonNull
  public final TextureView previewTexture;

  @NonNull
  public final ImageButton speakerButton;

  /**
   * Only bind calls this private constructor, passing views it has already checked for null.
   * Argument order must match the field order exactly, because many parameters share a type and a
   * swap would still compile.
   */
  private CallActivityBinding(@NonNull FrameLayout rootView, @NonNull ImageButton answerButton,
      @NonNull ImageButton answerVideoButton, @NonNull LinearLayout buttonsLayout,
      @NonNull TextView callDuration, @NonNull FrameLayout callLayout,
      @NonNull TextView callNumber, @NonNull TextView callTitle, @NonNull Button dial0,
      @NonNull Button dial1, @NonNull Button dial2, @NonNull Button dial3, @NonNull Button dial4,
      @NonNull Button dial5, @NonNull Button dial6, @NonNull Button dial7, @NonNull Button dial8,
      @NonNull Button dial9, @NonNull Button dialPound, @NonNull Button dialStar,
      @NonNull ImageButton dialerButton, @NonNull GridLayout dialerLayout,
      @NonNull TextView exDial, @NonNull ImageButton hangupButton,
      @NonNull TextureView incomingTexture, @NonNull LinearLayout infoLayout,
      @NonNull TextureView previewTexture, @NonNull ImageButton speakerButton) {
    this.rootView = rootView;
    this.answerButton = answerButton;
    this.answerVideoButton = answerVideoButton;
    this.buttonsLayout = buttonsLayout;
    this.callDuration = callDuration;
    this.callLayout = callLayout;
    this.callNumber = callNumber;
    this.callTitle = callTitle;
    this.dial0 = dial0;
    this.dial1 = dial1;
    this.dial2 = dial2;
    this.dial3 = dial3;
    this.dial4 = dial4;
    this.dial5 = dial5;
    this.dial6 = dial6;
    this.dial7 = dial7;
    this.dial8 = dial8;
    this.dial9 = dial9;
    this.dialPound = dialPound;
    this.dialStar = dialStar;
    this.dialerButton = dialerButton;
    this.dialerLayout = dialerLayout;
    this.exDial = exDial;
    this.hangupButton = hangupButton;
    this.incomingTexture = incomingTexture;
    this.infoLayout = infoLayout;
    this.previewTexture = previewTexture;
    this.speakerButton = speakerButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout given to the constructor, which is the same instance bind received
    // and cast.
    return rootView;
  }

  @NonNull
  public static CallActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CallActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so parent only provides layout parameters. A true
    // attachToParent requires a non-null parent, since addView is called on it directly.
    View root = inflater.inflate(R.layout.call_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CallActivityBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its ID set.
    int id;
    // The labeled block gives a single exit for every failed lookup. After each break, id still
    // holds the ID that was not found, which the code after the block turns into the error
    // message.
    missingId: {
      id = R.id.answerButton;
      // findChildViewById searches the views beneath rootView and yields null when no view carries
      // the ID.
      ImageButton answerButton = ViewBindings.findChildViewById(rootView, id);
      if (answerButton == null) {
        break missingId;
      }

      id = R.id.answerVideoButton;
      ImageButton answerVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (answerVideoButton == null) {
        break missingId;
      }

      id = R.id.buttonsLayout;
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonsLayout == null) {
        break missingId;
      }

      id = R.id.callDuration;
      TextView callDuration = ViewBindings.findChildViewById(rootView, id);
      if (callDuration == null) {
        break missingId;
      }

      // callLayout is the root cast to FrameLayout, not a lookup. It never sets id, so a wrong
      // root type surfaces as ClassCastException rather than the missing-view error.
      FrameLayout callLayout = (FrameLayout) rootView;

      id = R.id.callNumber;
      TextView callNumber = ViewBindings.findChildViewById(rootView, id);
      if (callNumber == null) {
        break missingId;
      }

      id = R.id.callTitle;
      TextView callTitle = ViewBindings.findChildViewById(rootView, id);
      if (callTitle == null) {
        break missingId;
      }

      // The dial lookups run 0 through 9, then pound, then star. If dial3 and dial7 are both
      // absent, the exception names dial3 because it is checked first.
      id = R.id.dial0;
      Button dial0 = ViewBindings.findChildViewById(rootView, id);
      if (dial0 == null) {
        break missingId;
      }

      id = R.id.dial1;
      Button dial1 = ViewBindings.findChildViewById(rootView, id);
      if (dial1 == null) {
        break missingId;
      }

      id = R.id.dial2;
      Button dial2 = ViewBindings.findChildViewById(rootView, id);
      if (dial2 == null) {
        break missingId;
      }

      id = R.id.dial3;
      Button dial3 = ViewBindings.findChildViewById(rootView, id);
      if (dial3 == null) {
        break missingId;
      }

      id = R.id.dial4;
      Button dial4 = ViewBindings.findChildViewById(rootView, id);
      if (dial4 == null) {
        break missingId;
      }

      id = R.id.dial5;
      Button dial5 = ViewBindings.findChildViewById(rootView, id);
      if (dial5 == null) {
        break missingId;
      }

      id = R.id.dial6;
      Button dial6 = ViewBindings.findChildViewById(rootView, id);
      if (dial6 == null) {
        break missingId;
      }

      id = R.id.dial7;
      Button dial7 = ViewBindings.findChildViewById(rootView, id);
      if (dial7 == null) {
        break missingId;
      }

      id = R.id.dial8;
      Button dial8 = ViewBindings.findChildViewById(rootView, id);
      if (dial8 == null) {
        break missingId;
      }

      id = R.id.dial9;
      Button dial9 = ViewBindings.findChildViewById(rootView, id);
      if (dial9 == null) {
        break missingId;
      }

      id = R.id.dialPound;
      Button dialPound = ViewBindings.findChildViewById(rootView, id);
      if (dialPound == null) {
        break missingId;
      }

      id = R.id.dialStar;
      Button dialStar = ViewBindings.findChildViewById(rootView, id);
      if (dialStar == null) {
        break missingId;
      }

      id = R.id.dialerButton;
      ImageButton dialerButton = ViewBindings.findChildViewById(rootView, id);
      if (dialerButton == null) {
        break missingId;
      }

      id = R.id.dialerLayout;
      // The declared type is the androidx GridLayout. A view of another class under this ID makes
      // this assignment throw ClassCastException instead of returning null.
      GridLayout dialerLayout = ViewBindings.findChildViewById(rootView, id);
      if (dialerLayout == null) {
        break missingId;
      }

      id = R.id.exDial;
      TextView exDial = ViewBindings.findChildViewById(rootView, id);
      if (exDial == null) {
        break missingId;
      }

      id = R.id.hangupButton;
      ImageButton hangupButton = ViewBindings.findChildViewById(rootView, id);
      if (hangupButton == null) {
        break missingId;
      }

      id = R.id.incomingTexture;
      // Both TextureViews are required, so bind fails unless the layout supplies incomingTexture
      // and previewTexture alike.
      TextureView incomingTexture = ViewBindings.findChildViewById(rootView, id);
      if (incomingTexture == null) {
        break missingId;
      }

      id = R.id.infoLayout;
      LinearLayout infoLayout = ViewBindings.findChildViewById(rootView, id);
      if (infoLayout == null) {
        break missingId;
      }

      id = R.id.previewTexture;
      TextureView previewTexture = ViewBindings.findChildViewById(rootView, id);
      if (previewTexture == null) {
        break missingId;
      }

      id = R.id.speakerButton;
      ImageButton speakerButton = ViewBindings.findChildViewById(rootView, id);
      if (speakerButton == null) {
        break missingId;
      }

      // The root is cast again for rootView, so rootView and callLayout end up as the same
      // FrameLayout.
      return new CallActivityBinding((FrameLayout) rootView, answerButton, answerVideoButton,
          buttonsLayout, callDuration, callLayout, callNumber, callTitle, dial0, dial1, dial2, dial3,
          dial4, dial5, dial6, dial7, dial8, dial9, dialPound, dialStar, dialerButton, dialerLayout,
          exDial, hangupButton, incomingTexture, infoLayout, previewTexture, speakerButton);
    }
    // Runs only after a break. getResourceName expands the failed id into its package:id/entry
    // name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
