/*
 * Binds the fragment_login layout, whose root is a FrameLayout, to eleven typed view fields. One
 * of them, formGroup, is a ScrollView that sits below the root and is found by lookup like any
 * other child. inflate creates the view tree and bind checks each required ID in turn. bind then
 * returns a fully populated binding or throws for the first ID that is absent, so no field is ever
 * null.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

public final class FragmentLoginBinding implements ViewBinding {
  /**
   * The FrameLayout that getRoot returns; bind casts the given view to this type.
   */
  @NonNull private final FrameLayout rootView;

  @NonNull public final ProgressBar checkingProgress;

  @NonNull public final TextView createAccountLink;

  @NonNull public final TextView errorText;

  @NonNull public final TextView forgotPasswordLink;

  /**
   * A descendant of the root, not the root itself, so a missing formGroup is reported like any
   * other missing ID.
   */
  @NonNull public final ScrollView formGroup;

  @NonNull public final TextView googleSignInButton;

  @NonNull public final EditText identifierInput;

  @NonNull public final TextView loginButton;

  @NonNull public final EditText passwordInput;

  @NonNull public final TextView phoneOtpLink;

  @NonNull public final ImageButton togglePasswordVisibility;

  /**
   * Called only from bind, after all eleven views were found.
   */
  private FragmentLoginBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar checkingProgress, @NonNull TextView createAccountLink,
      @NonNull TextView errorText, @NonNull TextView forgotPasswordLink,
      @NonNull ScrollView formGroup, @NonNull TextView googleSignInButton,
      @NonNull EditText identifierInput, @NonNull TextView loginButton,
      @NonNull EditText passwordInput, @NonNull TextView phoneOtpLink,
      @NonNull ImageButton togglePasswordVisibility) {
    this.rootView = rootView;
    this.checkingProgress = checkingProgress;
    this.createAccountLink = createAccountLink;
    this.errorText = errorText;
    this.forgotPasswordLink = forgotPasswordLink;
    this.formGroup = formGroup;
    this.googleSignInButton = googleSignInButton;
    this.identifierInput = identifierInput;
    this.loginButton = loginButton;
    this.passwordInput = passwordInput;
    this.phoneOtpLink = phoneOtpLink;
    this.togglePasswordVisibility = togglePasswordVisibility;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): the view is not attached, and the root gets no
    // parent-derived LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the returned view is the layout root that bind expects, even
    // when a parent is given.
    View root = inflater.inflate(R.layout.fragment_login, parent, false);
    // Attaching here instead of in inflate keeps the return value the layout root; a true
    // attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLoginBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this block, so the constructor line is reached only when
    // every view exists.
    missingId: {
      // The order of these lookups decides which ID is reported when several are missing.
      id = R.id.checkingProgress;
      ProgressBar checkingProgress = ViewBindings.findChildViewById(rootView, id);
      if (checkingProgress == null) {
        break missingId;
      }
      id = R.id.createAccountLink;
      TextView createAccountLink = ViewBindings.findChildViewById(rootView, id);
      if (createAccountLink == null) {
        break missingId;
      }
      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }
      id = R.id.forgotPasswordLink;
      TextView forgotPasswordLink = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordLink == null) {
        break missingId;
      }
      id = R.id.formGroup;
      ScrollView formGroup = ViewBindings.findChildViewById(rootView, id);
      if (formGroup == null) {
        break missingId;
      }
      id = R.id.googleSignInButton;
      TextView googleSignInButton = ViewBindings.findChildViewById(rootView, id);
      if (googleSignInButton == null) {
        break missingId;
      }
      id = R.id.identifierInput;
      EditText identifierInput = ViewBindings.findChildViewById(rootView, id);
      if (identifierInput == null) {
        break missingId;
      }
      id = R.id.loginButton;
      TextView loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }
      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }
      id = R.id.phoneOtpLink;
      TextView phoneOtpLink = ViewBindings.findChildViewById(rootView, id);
      if (phoneOtpLink == null) {
        break missingId;
      }
      id = R.id.togglePasswordVisibility;
      ImageButton togglePasswordVisibility = ViewBindings.findChildViewById(rootView, id);
      if (togglePasswordVisibility == null) {
        break missingId;
      }
      // The cast throws ClassCastException if bind was given a view other than a FrameLayout.
      return new FragmentLoginBinding((FrameLayout) rootView, checkingProgress, createAccountLink,
          errorText, forgotPasswordLink, formGroup, googleSignInButton, identifierInput, loginButton,
          passwordInput, phoneOtpLink, togglePasswordVisibility);
    }
    // e.g. if only passwordInput and phoneOtpLink are missing, the break happens at passwordInput,
    // id holds R.id.passwordInput, and phoneOtpLink is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown in place of returning a binding with null fields, with the resource name added so the
    // missing view can be located.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
