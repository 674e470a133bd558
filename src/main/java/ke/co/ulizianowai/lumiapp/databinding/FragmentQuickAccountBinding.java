/*
 * Binds one inflated copy of the fragment_quick_account layout, whose root must be a ScrollView,
 * and holds twenty of its descendants as typed final fields. It follows the same inflate-then-bind
 * path as the phone sign-in binding and uses the same R.id constants for the views the two layouts
 * share. Its field set differs: it adds continueButton, signInLink and subtitleText and has no
 * sendCodeButton. bind succeeds only when every listed view is present, so a live instance has no
 * null fields and never changes the views it holds.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

/**
 * Each field is set once in the private constructor, so the references stay fixed for the life of
 * the binding even if views are later removed from the tree.
 */
@SuppressWarnings("all")
public final class FragmentQuickAccountBinding implements ViewBinding {
  /**
   * Returned by getRoot with its ScrollView type, which narrows the View return type of the
   * ViewBinding interface.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView changeNumberLink;

  @NonNull
  public final EditText codeInput;

  @NonNull
  public final LinearLayout codeStepGroup;

  @NonNull
  public final TextView continueButton;

  @NonNull
  public final TextView createFullAccountLink;

  @NonNull
  public final EditText credentialsEmailInput;

  @NonNull
  public final EditText credentialsPasswordInput;

  @NonNull
  public final LinearLayout credentialsStepGroup;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final TextView finishButton;

  @NonNull
  public final TextView infoText;

  @NonNull
  public final EditText phoneInput;

  @NonNull
  public final LinearLayout phoneStepGroup;

  @NonNull
  public final TextView signInLink;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final CheckBox termsCheckbox;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final ImageButton toggleCredentialsPasswordVisibility;

  @NonNull
  public final TextView verifyButton;

  @NonNull
  public final TextView viewTermsLink;

  /**
   * Only bind calls this, after it has checked every view for null, so the constructor itself does
   * no checks.
   */
  private FragmentQuickAccountBinding(@NonNull ScrollView rootView,
      @NonNull TextView changeNumberLink, @NonNull EditText codeInput,
      @NonNull LinearLayout codeStepGroup, @NonNull TextView continueButton,
      @NonNull TextView createFullAccountLink, @NonNull EditText credentialsEmailInput,
      @NonNull EditText credentialsPasswordInput, @NonNull LinearLayout credentialsStepGroup,
      @NonNull TextView errorText, @NonNull TextView finishButton, @NonNull TextView infoText,
      @NonNull EditText phoneInput, @NonNull LinearLayout phoneStepGroup,
      @NonNull TextView signInLink, @NonNull TextView subtitleText, @NonNull CheckBox termsCheckbox,
      @NonNull TextView titleText, @NonNull ImageButton toggleCredentialsPasswordVisibility,
      @NonNull TextView verifyButton, @NonNull TextView viewTermsLink) {
    this.rootView = rootView;
    this.changeNumberLink = changeNumberLink;
    this.codeInput = codeInput;
    this.codeStepGroup = codeStepGroup;
    this.continueButton = continueButton;
    this.createFullAccountLink = createFullAccountLink;
    this.credentialsEmailInput = credentialsEmailInput;
    this.credentialsPasswordInput = credentialsPasswordInput;
    this.credentialsStepGroup = credentialsStepGroup;
    this.errorText = errorText;
    this.finishButton = finishButton;
    this.infoText = infoText;
    this.phoneInput = phoneInput;
    this.phoneStepGroup = phoneStepGroup;
    this.signInLink = signInLink;
    this.subtitleText = subtitleText;
    this.termsCheckbox = termsCheckbox;
    this.titleText = titleText;
    this.toggleCredentialsPasswordVisibility = toggleCredentialsPasswordVisibility;
    this.verifyButton = verifyButton;
    this.viewTermsLink = viewTermsLink;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Uses a null parent, so the layout's root-level XML layout parameters are not applied and
   * nothing is attached. The caller must add getRoot() to a container.
   */
  @NonNull
  public static FragmentQuickAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentQuickAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always passed to the inflater as false, while parent is still passed so
    // that the root's layout parameters match that container. The actual attach is done by hand
    // just below.
    View root = inflater.inflate(R.layout.fragment_quick_account, parent, false);
    // When this is true, parent must be non-null, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is already attached at this point, so a missing view throws only after the tree has
    // been added to parent.
    return bind(root);
  }

  /**
   * Works on any root view, including one inflated elsewhere. The final cast to ScrollView throws
   * ClassCastException if the root is some other view type, even when every child id is found.
   */
  @NonNull
  public static FragmentQuickAccountBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // id is updated before every lookup, so a break leaves the id of the first missing view in it.
    // Lookups follow alphabetical field order, so if continueButton and signInLink are both
    // missing, only continueButton is named.
    missingId: {
      id = R.id.changeNumberLink;
      // The lookup searches only below rootView, so the same id constant used in another layout
      // resolves to this layout's own view. A view found under the id but of another class throws
      // ClassCastException here.
      TextView changeNumberLink = ViewBindings.findChildViewById(rootView, id);
      if (changeNumberLink == null) {
        break missingId;
      }

      id = R.id.codeInput;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }

      id = R.id.codeStepGroup;
      LinearLayout codeStepGroup = ViewBindings.findChildViewById(rootView, id);
      if (codeStepGroup == null) {
        break missingId;
      }

      id = R.id.continueButton;
      TextView continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.createFullAccountLink;
      TextView createFullAccountLink = ViewBindings.findChildViewById(rootView, id);
      if (createFullAccountLink == null) {
        break missingId;
      }

      id = R.id.credentialsEmailInput;
      EditText credentialsEmailInput = ViewBindings.findChildViewById(rootView, id);
      if (credentialsEmailInput == null) {
        break missingId;
      }

      id = R.id.credentialsPasswordInput;
      EditText credentialsPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (credentialsPasswordInput == null) {
        break missingId;
      }

      id = R.id.credentialsStepGroup;
      LinearLayout credentialsStepGroup = ViewBindings.findChildViewById(rootView, id);
      if (credentialsStepGroup == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.finishButton;
      TextView finishButton = ViewBindings.findChildViewById(rootView, id);
      if (finishButton == null) {
        break missingId;
      }

      id = R.id.infoText;
      TextView infoText = ViewBindings.findChildViewById(rootView, id);
      if (infoText == null) {
        break missingId;
      }

      id = R.id.phoneInput;
      EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }

      id = R.id.phoneStepGroup;
      LinearLayout phoneStepGroup = ViewBindings.findChildViewById(rootView, id);
      if (phoneStepGroup == null) {
        break missingId;
      }

      // signInLink and subtitleText are checked like the rest, so a fragment_quick_account layout
      // without them cannot be bound at all.
      id = R.id.signInLink;
      TextView signInLink = ViewBindings.findChildViewById(rootView, id);
      if (signInLink == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.termsCheckbox;
      CheckBox termsCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (termsCheckbox == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.toggleCredentialsPasswordVisibility;
      ImageButton toggleCredentialsPasswordVisibility = ViewBindings.findChildViewById(rootView, id);
      if (toggleCredentialsPasswordVisibility == null) {
        break missingId;
      }

      id = R.id.verifyButton;
      TextView verifyButton = ViewBindings.findChildViewById(rootView, id);
      if (verifyButton == null) {
        break missingId;
      }

      id = R.id.viewTermsLink;
      TextView viewTermsLink = ViewBindings.findChildViewById(rootView, id);
      if (viewTermsLink == null) {
        break missingId;
      }

      // Runs only when all twenty lookups returned non-null. The argument list must follow the
      // constructor's order: the root, then the fields alphabetically.
      return new FragmentQuickAccountBinding((ScrollView) rootView, changeNumberLink, codeInput,
          codeStepGroup, continueButton, createFullAccountLink, credentialsEmailInput,
          credentialsPasswordInput, credentialsStepGroup, errorText, finishButton, infoText,
          phoneInput, phoneStepGroup, signInLink, subtitleText, termsCheckbox, titleText,
          toggleCredentialsPasswordVisibility, verifyButton, viewTermsLink);
    }
    // Converts the stored numeric id into its resource name for the message, so the failure names
    // the layout entry rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as an unchecked NullPointerException, so a layout missing a required view fails at
    // bind time instead of exposing a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
