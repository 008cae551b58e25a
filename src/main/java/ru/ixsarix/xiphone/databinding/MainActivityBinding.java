/*
 * Binds the main_activity view tree to typed final fields: a ConstraintLayout root holding a
 * toolbar, a tab layout, a pager, an input line and a keypad grid. inflate builds the tree and
 * passes it to bind. bind looks up each view by id in a fixed order and stops at the first
 * required one that is missing. Two views, callLayout and linearLayout2, may be absent and are
 * then left null, so callers must check them before use. Every other field is non-null once a
 * binding exists.
 */
package ru.ixsarix.xiphone.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.gridlayout.widget.GridLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabItem;
import com.google.android.material.tabs.TabLayout;

import ru.ixsarix.xiphone.R;

public final class MainActivityBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Null when the inflated layout has no view with this id; bind accepts that case rather than
   * failing.
   */
  @Nullable
  public final LinearLayout callLayout;

  @NonNull
  public final LinearLayout inputLayout;

  @NonNull
  public final TextView inputText;

  /**
   * key0 to key9, keyStar and keyBackspace are MaterialButtons, while keyCall, keyClean and
   * keyVideoCall are ImageButtons. If a widget's type in the layout no longer matches the type
   * declared here, the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialButton key0;

  @NonNull
  public final MaterialButton key1;

  @NonNull
  public final MaterialButton key2;

  @NonNull
  public final MaterialButton key3;

  @NonNull
  public final MaterialButton key4;

  @NonNull
  public final MaterialButton key5;

  @NonNull
  public final MaterialButton key6;

  @NonNull
  public final MaterialButton key7;

  @NonNull
  public final MaterialButton key8;

  @NonNull
  public final MaterialButton key9;

  @NonNull
  public final MaterialButton keyBackspace;

  @NonNull
  public final ImageButton keyCall;

  @NonNull
  public final ImageButton keyClean;

  @NonNull
  public final MaterialButton keyStar;

  @NonNull
  public final ImageButton keyVideoCall;

  @NonNull
  public final GridLayout keypadLayout;

  /**
   * Optional like callLayout, so it is null when the layout lacks it.
   */
  @Nullable
  public final LinearLayout linearLayout2;

  @NonNull
  public final ViewPager mainPager;

  @NonNull
  public final Toolbar mainToolbar;

  @NonNull
  public final TabItem tabAddr;

  @NonNull
  public final TabItem tabCdrs;

  @NonNull
  public final TabItem tabDial;

  @NonNull
  public final TabLayout tabLayout;

  /**
   * Private, so only bind creates instances. Every view arrives already found, though the two
   * optional ones may be null.
   */
  private MainActivityBinding(@NonNull ConstraintLayout rootView, @Nullable LinearLayout callLayout,
      @NonNull LinearLayout inputLayout, @NonNull TextView inputText, @NonNull MaterialButton key0,
      @NonNull MaterialButton key1, @NonNull MaterialButton key2, @NonNull MaterialButton key3,
      @NonNull MaterialButton key4, @NonNull MaterialButton key5, @NonNull MaterialButton key6,
      @NonNull MaterialButton key7, @NonNull MaterialButton key8, @NonNull MaterialButton key9,
      @NonNull MaterialButton keyBackspace, @NonNull ImageButton keyCall,
      @NonNull ImageButton keyClean, @NonNull MaterialButton keyStar,
      @NonNull ImageButton keyVideoCall, @NonNull GridLayout keypadLayout,
      @Nullable LinearLayout linearLayout2, @NonNull ViewPager mainPager,
      @NonNull Toolbar mainToolbar, @NonNull TabItem tabAddr, @NonNull TabItem tabCdrs,
      @NonNull TabItem tabDial, @NonNull TabLayout tabLayout) {
    this.rootView = rootView;
    this.callLayout = callLayout;
    this.inputLayout = inputLayout;
    this.inputText = inputText;
    this.key0 = key0;
    this.key1 = key1;
    this.key2 = key2;
    this.key3 = key3;
    this.key4 = key4;
    this.key5 = key5;
    this.key6 = key6;
    this.key7 = key7;
    this.key8 = key8;
    this.key9 = key9;
    this.keyBackspace = keyBackspace;
    this.keyCall = keyCall;
    this.keyClean = keyClean;
    this.keyStar = keyStar;
    this.keyVideoCall = keyVideoCall;
    this.keypadLayout = keypadLayout;
    this.linearLayout2 = linearLayout2;
    this.mainPager = mainPager;
    this.mainToolbar = mainToolbar;
    this.tabAddr = tabAddr;
    this.tabCdrs = tabCdrs;
    this.tabDial = tabDial;
    this.tabLayout = tabLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MainActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false stops LayoutInflater from attaching the view, but a given parent still
    // supplies layout params. The addView call below attaches only when asked, which needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.main_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MainActivityBinding bind(@NonNull View rootView) {
    int id;
    // id always names the view being looked up, so a break leaves it on the first missing required
    // view and the error below can report that view by name.
    missingId: {
      // callLayout is optional
      id = R.id.callLayout;
      // No null check follows, so a missing callLayout is passed on as null instead of breaking
      // out.
      LinearLayout callLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.inputLayout;
      LinearLayout inputLayout = ViewBindings.findChildViewById(rootView, id);
      if (inputLayout == null) {
        break missingId;
      }

      id = R.id.inputText;
      TextView inputText = ViewBindings.findChildViewById(rootView, id);
      if (inputText == null) {
        break missingId;
      }

      // Keys are checked in this order: key0 through key9, then backspace, call, clean, star and
      // video call. If both key3 and key7 are absent, the message names key3, because the search
      // stops at the first failure.
      id = R.id.key0;
      MaterialButton key0 = ViewBindings.findChildViewById(rootView, id);
      if (key0 == null) {
        break missingId;
      }

      id = R.id.key1;
      MaterialButton key1 = ViewBindings.findChildViewById(rootView, id);
      if (key1 == null) {
        break missingId;
      }

      id = R.id.key2;
      MaterialButton key2 = ViewBindings.findChildViewById(rootView, id);
      if (key2 == null) {
        break missingId;
      }

      id = R.id.key3;
      MaterialButton key3 = ViewBindings.findChildViewById(rootView, id);
      if (key3 == null) {
        break missingId;
      }

      id = R.id.key4;
      MaterialButton key4 = ViewBindings.findChildViewById(rootView, id);
      if (key4 == null) {
        break missingId;
      }

      id = R.id.key5;
      MaterialButton key5 = ViewBindings.findChildViewById(rootView, id);
      if (key5 == null) {
        break missingId;
      }

      id = R.id.key6;
      MaterialButton key6 = ViewBindings.findChildViewById(rootView, id);
      if (key6 == null) {
        break missingId;
      }

      id = R.id.key7;
      MaterialButton key7 = ViewBindings.findChildViewById(rootView, id);
      if (key7 == null) {
        break missingId;
      }

      id = R.id.key8;
      MaterialButton key8 = ViewBindings.findChildViewById(rootView, id);
      if (key8 == null) {
        break missingId;
      }

      id = R.id.key9;
      MaterialButton key9 = ViewBindings.findChildViewById(rootView, id);
      if (key9 == null) {
        break missingId;
      }

      id = R.id.keyBackspace;
      MaterialButton keyBackspace = ViewBindings.findChildViewById(rootView, id);
      if (keyBackspace == null) {
        break missingId;
      }

      id = R.id.keyCall;
      ImageButton keyCall = ViewBindings.findChildViewById(rootView, id);
      if (keyCall == null) {
        break missingId;
      }

      id = R.id.keyClean;
      ImageButton keyClean = ViewBindings.findChildViewById(rootView, id);
      if (keyClean == null) {
        break missingId;
      }

      id = R.id.keyStar;
      MaterialButton keyStar = ViewBindings.findChildViewById(rootView, id);
      if (keyStar == null) {
        break missingId;
      }

      id = R.id.keyVideoCall;
      ImageButton keyVideoCall = ViewBindings.findChildViewById(rootView, id);
      if (keyVideoCall == null) {
        break missingId;
      }

      id = R.id.keypadLayout;
      GridLayout keypadLayout = ViewBindings.findChildViewById(rootView, id);
      if (keypadLayout == null) {
        break missingId;
      }

      // linearLayout2 is optional
      id = R.id.linearLayout2;
      // Also left unchecked, so it reaches the constructor as null when the layout lacks it.
      LinearLayout linearLayout2 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.mainPager;
      ViewPager mainPager = ViewBindings.findChildViewById(rootView, id);
      if (mainPager == null) {
        break missingId;
      }

      id = R.id.mainToolbar;
      Toolbar mainToolbar = ViewBindings.findChildViewById(rootView, id);
      if (mainToolbar == null) {
        break missingId;
      }

      // The three TabItems are looked up like any other view, and each one is required.
      id = R.id.tabAddr;
      TabItem tabAddr = ViewBindings.findChildViewById(rootView, id);
      if (tabAddr == null) {
        break missingId;
      }

      id = R.id.tabCdrs;
      TabItem tabCdrs = ViewBindings.findChildViewById(rootView, id);
      if (tabCdrs == null) {
        break missingId;
      }

      id = R.id.tabDial;
      TabItem tabDial = ViewBindings.findChildViewById(rootView, id);
      if (tabDial == null) {
        break missingId;
      }

      id = R.id.tabLayout;
      TabLayout tabLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLayout == null) {
        break missingId;
      }

      // Reached only when every required lookup has succeeded. The root cast throws
      // ClassCastException if the layout's root is not a ConstraintLayout.
      return new MainActivityBinding((ConstraintLayout) rootView, callLayout, inputLayout,
          inputText, key0, key1, key2, key3, key4, key5, key6, key7, key8, key9, keyBackspace,
          keyCall, keyClean, keyStar, keyVideoCall, keypadLayout, linearLayout2, mainPager,
          mainToolbar, tabAddr, tabCdrs, tabDial, tabLayout);
    }
    // Reached only through a break. getResourceName turns the failing numeric id into a readable
    // name for the NullPointerException message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
