/*
 * Turns the settings screen's view tree into one object whose final fields point at fifteen child
 * views plus the LinearLayout root. Either inflate method creates the tree and hands its root to
 * bind. bind looks up each child by id, stops at the first one absent and throws with its resource
 * name, and otherwise calls the private constructor once. Callers then read the fields directly.
 * Nothing here holds state beyond those references, which stay fixed for the binding's life.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

/**
 * Binds R.layout.fragment_settings: the toolbar, profile and location fields, balance texts, SIM
 * picker and footer, all found under a LinearLayout root.
 */
public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. It is the same view object that was passed to bind,
   * or the one inflate created.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bundleBalanceText;

  @NonNull
  public final EditText emailInput;

  @NonNull
  public final TextView footerCopyrightText;

  @NonNull
  public final EditText locationInput;

  /**
   * Typed as the AppCompat SwitchCompat, so the layout element must be that class or a subclass. A
   * platform Switch with this id fails the assignment in bind with ClassCastException.
   */
  @NonNull
  public final SwitchCompat locationSwitch;

  @NonNull
  public final EditText nameInput;

  @NonNull
  public final TextView nextPurchaseText;

  @NonNull
  public final TextView planText;

  @NonNull
  public final TextView profileStatusText;

  /**
   * Typed as TextView, like the other text buttons in this package, so a Button or MaterialButton
   * in the layout fits as well.
   */
  @NonNull
  public final TextView saveProfileButton;

  @NonNull
  public final TextView simEmptyText;

  @NonNull
  public final RadioGroup simRadioGroup;

  @NonNull
  public final TextView simSectionHeader;

  /**
   * This is the AppCompat Toolbar, which is unrelated to android.widget.Toolbar, so the layout
   * must declare the AppCompat class for this id.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView webBalanceText;

  /**
   * Private, so bind is the only way to build an instance, and bind has already checked every
   * argument for null before calling it.
   */
  private FragmentSettingsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView bundleBalanceText, @NonNull EditText emailInput,
      @NonNull TextView footerCopyrightText, @NonNull EditText locationInput,
      @NonNull SwitchCompat locationSwitch, @NonNull EditText nameInput,
      @NonNull TextView nextPurchaseText, @NonNull TextView planText,
      @NonNull TextView profileStatusText, @NonNull TextView saveProfileButton,
      @NonNull TextView simEmptyText, @NonNull RadioGroup simRadioGroup,
      @NonNull TextView simSectionHeader, @NonNull Toolbar toolbar,
      @NonNull TextView webBalanceText) {
    this.rootView = rootView;
    this.bundleBalanceText = bundleBalanceText;
    this.emailInput = emailInput;
    this.footerCopyrightText = footerCopyrightText;
    this.locationInput = locationInput;
    this.locationSwitch = locationSwitch;
    this.nameInput = nameInput;
    this.nextPurchaseText = nextPurchaseText;
    this.planText = planText;
    this.profileStatusText = profileStatusText;
    this.saveProfileButton = saveProfileButton;
    this.simEmptyText = simEmptyText;
    this.simRadioGroup = simRadioGroup;
    this.simSectionHeader = simSectionHeader;
    this.toolbar = toolbar;
    this.webBalanceText = webBalanceText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, LayoutInflater has nothing to resolve the root element's layout_*
   * attributes against, so they are dropped from the returned root.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. A null parent with attachToParent true throws when
    // addView is called.
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    // Attaching here rather than through inflate's own flag keeps root as the inflated view
    // itself. With that flag set, LayoutInflater.inflate would return the parent instead.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any tree that is already inflated. The lookups search only the descendants of
   * rootView, so rootView's own id is never matched.
   */
  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // id is set before each lookup, so after a break it holds the id that failed. The lookups run
    // in the order shown, so when several views are missing only the first is reported; for
    // example, bundleBalanceText is reported before emailInput.
    missingId: {
      id = R.id.bundleBalanceText;
      // findChildViewById is generic, so the cast to TextView happens at this assignment. A view
      // that has this id but another type throws ClassCastException rather than the missing-view
      // error.
      TextView bundleBalanceText = ViewBindings.findChildViewById(rootView, id);
      if (bundleBalanceText == null) {
        break missingId;
      }

      id = R.id.emailInput;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }

      id = R.id.footerCopyrightText;
      TextView footerCopyrightText = ViewBindings.findChildViewById(rootView, id);
      if (footerCopyrightText == null) {
        break missingId;
      }

      id = R.id.locationInput;
      EditText locationInput = ViewBindings.findChildViewById(rootView, id);
      if (locationInput == null) {
        break missingId;
      }

      id = R.id.locationSwitch;
      SwitchCompat locationSwitch = ViewBindings.findChildViewById(rootView, id);
      if (locationSwitch == null) {
        break missingId;
      }

      id = R.id.nameInput;
      EditText nameInput = ViewBindings.findChildViewById(rootView, id);
      if (nameInput == null) {
        break missingId;
      }

      id = R.id.nextPurchaseText;
      TextView nextPurchaseText = ViewBindings.findChildViewById(rootView, id);
      if (nextPurchaseText == null) {
        break missingId;
      }

      id = R.id.planText;
      TextView planText = ViewBindings.findChildViewById(rootView, id);
      if (planText == null) {
        break missingId;
      }

      id = R.id.profileStatusText;
      TextView profileStatusText = ViewBindings.findChildViewById(rootView, id);
      if (profileStatusText == null) {
        break missingId;
      }

      id = R.id.saveProfileButton;
      TextView saveProfileButton = ViewBindings.findChildViewById(rootView, id);
      if (saveProfileButton == null) {
        break missingId;
      }

      id = R.id.simEmptyText;
      TextView simEmptyText = ViewBindings.findChildViewById(rootView, id);
      if (simEmptyText == null) {
        break missingId;
      }

      id = R.id.simRadioGroup;
      RadioGroup simRadioGroup = ViewBindings.findChildViewById(rootView, id);
      if (simRadioGroup == null) {
        break missingId;
      }

      id = R.id.simSectionHeader;
      TextView simSectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (simSectionHeader == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.webBalanceText;
      TextView webBalanceText = ViewBindings.findChildViewById(rootView, id);
      if (webBalanceText == null) {
        break missingId;
      }

      // The root cast runs only after every lookup has passed, so a missing child is reported
      // before a wrong root type.
      return new FragmentSettingsBinding((LinearLayout) rootView, bundleBalanceText, emailInput,
          footerCopyrightText, locationInput, locationSwitch, nameInput, nextPurchaseText, planText,
          profileStatusText, saveProfileButton, simEmptyText, simRadioGroup, simSectionHeader,
          toolbar, webBalanceText);
    }
    // getResourceName returns the full package:type/entry form, so the message names the exact id,
    // for example one ending in id/planText.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception surfaces at the bind or inflate call, and no partly filled binding is ever
    // returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
