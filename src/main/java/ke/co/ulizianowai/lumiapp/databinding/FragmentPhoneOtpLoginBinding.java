/*
 * Wraps one inflated copy of the fragment_phone_otp_login layout, whose root must be a ScrollView,
 * and exposes eighteen of its descendant views as typed final fields. A caller either passes an
 * inflater to inflate, which builds the tree and hands it to bind, or passes an existing root
 * straight to bind. bind looks up every view by its R.id constant and calls the private
 * constructor only when all of them are found, so an instance never holds a null field. This class
 * never changes the views, and all the state it refers to lives in the view tree.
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
 * View Binding class for [fragment_phone_otp_login.xml].
 */
@SuppressWarnings("all")
public final class FragmentPhoneOtpLoginBinding implements ViewBinding {
  /**
   * Kept private and returned through getRoot, which narrows the ViewBinding return type from View
   * to ScrollView so callers need no cast.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView changeNumberLink;

  @NonNull
  public final EditText codeInput;

  /**
   * The three LinearLayout groups are only held here: this class never reads or changes their
   * visibility or children.
   */
  @NonNull
  public final LinearLayout codeStepGroup;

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
  public final TextView sendCodeButton;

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
   * Private, so the only way to get an instance is through bind, which has already checked every
   * argument for null.
   */
  private FragmentPhoneOtpLoginBinding(@NonNull ScrollView rootView,
      @NonNull TextView changeNumberLink, @NonNull EditText codeInput,
      @NonNull LinearLayout codeStepGroup, @NonNull TextView createFullAccountLink,
      @NonNull EditText credentialsEmailInput, @NonNull EditText credentialsPasswordInput,
      @NonNull LinearLayout credentialsStepGroup, @NonNull TextView errorText,
      @NonNull TextView finishButton, @NonNull TextView infoText, @NonNull EditText phoneInput,
      @NonNull LinearLayout phoneStepGroup, @NonNull TextView sendCodeButton,
      @NonNull CheckBox termsCheckbox, @NonNull TextView titleText,
      @NonNull ImageButton toggleCredentialsPasswordVisibility, @NonNull TextView verifyButton,
      @NonNull TextView viewTermsLink) {
    this.rootView = rootView;
    this.changeNumberLink = changeNumberLink;
    this.codeInput = codeInput;
    this.codeStepGroup = codeStepGroup;
    this.createFullAccountLink = createFullAccountLink;
    this.credentialsEmailInput = credentialsEmailInput;
    this.credentialsPasswordInput = credentialsPasswordInput;
    this.credentialsStepGroup = credentialsStepGroup;
    this.errorText = errorText;
    this.finishButton = finishButton;
    this.infoText = infoText;
    this.phoneInput = phoneInput;
    this.phoneStepGroup = phoneStepGroup;
    this.sendCodeButton = sendCodeButton;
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
   * Inflates with no parent, so the root-level layout parameters in the XML have nothing to
   * resolve against, and the caller must attach getRoot() itself.
   */
  @NonNull
  public static FragmentPhoneOtpLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPhoneOtpLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, but it still receives parent so that the root's
    // XML layout parameters are built for that container. Attaching is done by hand below, so
    // inflate(inflater, container, false) yields a root sized for container but not yet added to
    // it.
    View root = inflater.inflate(R.layout.fragment_phone_otp_login, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent, this call throws NullPointerException.
      parent.addView(root);
    }
    // bind runs after the attach, so if a view is missing, the root has already been added to
    // parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds the required ids. The root itself is cast to ScrollView
   * only at the end, so a root of another type fails with ClassCastException after every lookup
   * has succeeded.
   */
  @NonNull
  public static FragmentPhoneOtpLoginBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // Each step stores the id before its lookup, so when a break leaves the block, id still names
    // the view that was not found. Lookups run in alphabetical field order, and only the first
    // missing view is reported: if codeInput and errorText are both absent, the message names
    // codeInput.
    missingId: {
      id = R.id.changeNumberLink;
      // findChildViewById returns a generic View subtype, so a view that exists under this id but
      // has another class fails here with ClassCastException instead of reaching the missing-view
      // error.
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

      id = R.id.sendCodeButton;
      TextView sendCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (sendCodeButton == null) {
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

      // Reached only after all eighteen lookups returned non-null. The arguments must keep the
      // constructor's parameter order: the root first, then the fields alphabetically.
      return new FragmentPhoneOtpLoginBinding((ScrollView) rootView, changeNumberLink, codeInput,
          codeStepGroup, createFullAccountLink, credentialsEmailInput, credentialsPasswordInput,
          credentialsStepGroup, errorText, finishButton, infoText, phoneInput, phoneStepGroup,
          sendCodeButton, termsCheckbox, titleText, toggleCredentialsPasswordVisibility,
          verifyButton, viewTermsLink);
    }
    // getResourceName turns the numeric id into its full resource name, so the message shows the
    // layout's id name rather than a number.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers need no try block, and a broken layout fails
    // at bind time rather than leaving a null field to be hit later.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
