/*
 * Binds the about_activity layout, rooted in a ConstraintLayout, to typed fields for its title,
 * version, icon, toolbar and two buttons, plus several LinearLayouts. inflate turns the layout
 * resource into views and passes the root to bind. bind enforces most lookups and throws on the
 * first missing required ID. Four LinearLayout lookups are not checked, so those fields are
 * nullable. coordinatorLayout is not a child at all but the root itself.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ru.ixsarix.xiphone.R;

public final class AboutActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView aboutAppTitle;

  @NonNull
  public final TextView aboutCopyright;

  @NonNull
  public final ImageView aboutIcon;

  @NonNull
  public final TextView aboutSduktId;

  @NonNull
  public final Toolbar aboutToolbar;

  @NonNull
  public final TextView aboutVersion;

  /**
   * Nullable because bind stores whatever the lookup returns for this ID without checking it, so
   * callers must test for null before use.
   */
  @Nullable
  public final LinearLayout buttonsLayout;

  /**
   * bind assigns the root view itself here rather than a child, so this field and getRoot() refer
   * to the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout coordinatorLayout;

  @NonNull
  public final Button crashButton;

  @Nullable
  public final LinearLayout infoLayout;

  @Nullable
  public final LinearLayout linearLayout;

  @Nullable
  public final LinearLayout linearLayout3;

  @NonNull
  public final Button logButton;

  private AboutActivityBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView aboutAppTitle, @NonNull TextView aboutCopyright,
      @NonNull ImageView aboutIcon, @NonNull TextView aboutSduktId,
      @NonNull Toolbar aboutToolbar, @NonNull TextView aboutVersion,
      @Nullable LinearLayout buttonsLayout, @NonNull ConstraintLayout coordinatorLayout,
      @NonNull Button crashButton, @Nullable LinearLayout infoLayout,
      @Nullable LinearLayout linearLayout, @Nullable LinearLayout linearLayout3,
      @NonNull Button logButton) {
    this.rootView = rootView;
    this.aboutAppTitle = aboutAppTitle;
    this.aboutCopyright = aboutCopyright;
    this.aboutIcon = aboutIcon;
    this.aboutSduktId = aboutSduktId;
    this.aboutToolbar = aboutToolbar;
    this.aboutVersion = aboutVersion;
    this.buttonsLayout = buttonsLayout;
    this.coordinatorLayout = coordinatorLayout;
    this.crashButton = crashButton;
    this.infoLayout = infoLayout;
    this.linearLayout = linearLayout;
    this.linearLayout3 = linearLayout3;
    this.logButton = logButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AboutActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AboutActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is never attached during inflation; a true attachToParent requires a non-null
    // parent, because addView is then called on it.
    View root = inflater.inflate(R.layout.about_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AboutActivityBinding bind(@NonNull View rootView) {
    // A missing required view breaks out of the block with its ID set;
    // optional views may stay null.
    int id;
    // Each failed check exits this labeled block with id still naming that view. Reaching the
    // return means every required view was found.
    missingId: {
      id = R.id.about_app_title;
      TextView aboutAppTitle = ViewBindings.findChildViewById(rootView, id);
      if (aboutAppTitle == null) {
        break missingId;
      }

      id = R.id.about_copyright;
      TextView aboutCopyright = ViewBindings.findChildViewById(rootView, id);
      if (aboutCopyright == null) {
        break missingId;
      }

      id = R.id.about_icon;
      ImageView aboutIcon = ViewBindings.findChildViewById(rootView, id);
      if (aboutIcon == null) {
        break missingId;
      }

      id = R.id.about_sdukt_id;
      TextView aboutSduktId = ViewBindings.findChildViewById(rootView, id);
      if (aboutSduktId == null) {
        break missingId;
      }

      id = R.id.about_toolbar;
      Toolbar aboutToolbar = ViewBindings.findChildViewById(rootView, id);
      if (aboutToolbar == null) {
        break missingId;
      }

      id = R.id.about_version;
      TextView aboutVersion = ViewBindings.findChildViewById(rootView, id);
      if (aboutVersion == null) {
        break missingId;
      }

      // Optional view: it is looked up by its constant directly, without touching id, so a miss
      // leaves it null instead of ending the block.
      LinearLayout buttonsLayout = ViewBindings.findChildViewById(rootView, R.id.buttons_layout);

      // The root is cast rather than searched for, and a root of another type throws
      // ClassCastException before the later lookups run.
      ConstraintLayout coordinatorLayout = (ConstraintLayout) rootView;

      id = R.id.crash_button;
      Button crashButton = ViewBindings.findChildViewById(rootView, id);
      if (crashButton == null) {
        break missingId;
      }

      // Follows the same optional pattern as buttons_layout, so infoLayout, linearLayout and
      // linearLayout3 may all be null in the result.
      LinearLayout infoLayout = ViewBindings.findChildViewById(rootView, R.id.info_layout);

      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, R.id.linearLayout);

      LinearLayout linearLayout3 = ViewBindings.findChildViewById(rootView, R.id.linearLayout3);

      id = R.id.log_button;
      Button logButton = ViewBindings.findChildViewById(rootView, id);
      if (logButton == null) {
        break missingId;
      }

      // rootView is cast a second time for the private root field, so both root references hold
      // one object.
      return new AboutActivityBinding((ConstraintLayout) rootView, aboutAppTitle, aboutCopyright,
          aboutIcon, aboutSduktId, aboutToolbar, aboutVersion, buttonsLayout, coordinatorLayout,
          crashButton, infoLayout, linearLayout, linearLayout3, logButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
