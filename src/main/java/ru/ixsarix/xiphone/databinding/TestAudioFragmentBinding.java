/*
 * Binds the test_audio_fragment view tree to typed final fields: a LinearLayout root holding three
 * buttons, a checkbox and two text views. inflate builds the tree and passes it to bind. bind
 * looks up all six children in a fixed order and throws on the first one that is missing. A
 * binding therefore exists only when all six views are present.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class TestAudioFragmentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button testAudioPlayback;

  @NonNull
  public final Button testAudioRecord;

  @NonNull
  public final Button testAudioRinging;

  /**
   * The only CheckBox here; the other controls are Buttons or TextViews.
   */
  @NonNull
  public final CheckBox testAudioSpeackerphone;

  @NonNull
  public final TextView testAudioStatus;

  /**
   * Looked up by the plain id R.id.title, and it is the last required view checked.
   */
  @NonNull
  public final TextView title;

  /**
   * Private, so only bind creates instances, once all six views have been found.
   */
  private TestAudioFragmentBinding(@NonNull LinearLayout rootView,
      @NonNull Button testAudioPlayback, @NonNull Button testAudioRecord,
      @NonNull Button testAudioRinging, @NonNull CheckBox testAudioSpeackerphone,
      @NonNull TextView testAudioStatus, @NonNull TextView title) {
    this.rootView = rootView;
    this.testAudioPlayback = testAudioPlayback;
    this.testAudioRecord = testAudioRecord;
    this.testAudioRinging = testAudioRinging;
    this.testAudioSpeackerphone = testAudioSpeackerphone;
    this.testAudioStatus = testAudioStatus;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TestAudioFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TestAudioFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so parent only supplies layout params. The addView call below
    // attaches only when asked and needs a non-null parent.
    View root = inflater.inflate(R.layout.test_audio_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TestAudioFragmentBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it on the first missing view. If
    // test_audio_record and title are both absent, test_audio_playback passes and the error names
    // test_audio_record.
    missingId: {
      id = R.id.test_audio_playback;
      Button testAudioPlayback = ViewBindings.findChildViewById(rootView, id);
      if (testAudioPlayback == null) {
        break missingId;
      }

      id = R.id.test_audio_record;
      Button testAudioRecord = ViewBindings.findChildViewById(rootView, id);
      if (testAudioRecord == null) {
        break missingId;
      }

      id = R.id.test_audio_ringing;
      Button testAudioRinging = ViewBindings.findChildViewById(rootView, id);
      if (testAudioRinging == null) {
        break missingId;
      }

      id = R.id.test_audio_speackerphone;
      CheckBox testAudioSpeackerphone = ViewBindings.findChildViewById(rootView, id);
      if (testAudioSpeackerphone == null) {
        break missingId;
      }

      id = R.id.test_audio_status;
      TextView testAudioStatus = ViewBindings.findChildViewById(rootView, id);
      if (testAudioStatus == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The root is cast only after every lookup, so a non-LinearLayout root throws
      // ClassCastException here.
      return new TestAudioFragmentBinding((LinearLayout) rootView, testAudioPlayback,
          testAudioRecord, testAudioRinging, testAudioSpeackerphone, testAudioStatus, title);
    }
    // Reached only through a break. getResourceName turns the failing id into a readable name for
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
