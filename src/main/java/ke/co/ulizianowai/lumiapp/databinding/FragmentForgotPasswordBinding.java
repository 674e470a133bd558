/*
 * Wraps the fragment_forgot_password layout so callers reach its thirteen child views through
 * typed final fields instead of repeated findViewById calls. Both inflate overloads inflate the
 * layout and pass its root to bind. bind looks up every required child by ID in a fixed order,
 * then either builds the binding or throws, naming the first ID it could not find. Callers keep
 * the instance and show getRoot; no field changes after construction.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class FragmentForgotPasswordBinding implements ViewBinding {
  /**
   * Top-level view of the layout, reachable only through getRoot; its ScrollView type depends on
   * the cast in bind succeeding.
   */
  @NonNull private final ScrollView rootView;

  /**
   * Every public view field is non-null for the life of the binding, because bind calls the
   * private constructor only after all lookups returned a view.
   */
  @NonNull public final TextView backToSignInLink;

  @NonNull public final EditText codeInput;

  @NonNull public final EditText emailInput;

  @NonNull public final EditText identifierInput;

  @NonNull public final EditText newPasswordInput;

  @NonNull public final LinearLayout requestGroup;

  @NonNull public final TextView requestStatusText;

  @NonNull public final TextView resendCodeLink;

  @NonNull public final LinearLayout resetGroup;

  @NonNull public final TextView resetPasswordButton;

  @NonNull public final TextView resetStatusText;

  @NonNull public final TextView sendCodeButton;

  @NonNull public final ImageButton togglePasswordVisibility;

  /**
   * Private, so bind is the only way to create an instance, which keeps the all-present guarantee
   * on the fields.
   */
  private FragmentForgotPasswordBinding(@NonNull ScrollView rootView,
      @NonNull TextView backToSignInLink, @NonNull EditText codeInput,
      @NonNull EditText emailInput, @NonNull EditText identifierInput,
      @NonNull EditText newPasswordInput, @NonNull LinearLayout requestGroup,
      @NonNull TextView requestStatusText, @NonNull TextView resendCodeLink,
      @NonNull LinearLayout resetGroup, @NonNull TextView resetPasswordButton,
      @NonNull TextView resetStatusText, @NonNull TextView sendCodeButton,
      @NonNull ImageButton togglePasswordVisibility) {
    this.rootView = rootView;
    this.backToSignInLink = backToSignInLink;
    this.codeInput = codeInput;
    this.emailInput = emailInput;
    this.identifierInput = identifierInput;
    this.newPasswordInput = newPasswordInput;
    this.requestGroup = requestGroup;
    this.requestStatusText = requestStatusText;
    this.resendCodeLink = resendCodeLink;
    this.resetGroup = resetGroup;
    this.resetPasswordButton = resetPasswordButton;
    this.resetStatusText = resetStatusText;
    this.sendCodeButton = sendCodeButton;
    this.togglePasswordVisibility = togglePasswordVisibility;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentForgotPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentForgotPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachToRoot so inflate returns the layout's own root rather than the
    // parent, which is the view bind needs; passing parent still lets the inflater build matching
    // LayoutParams for that root.
    View root = inflater.inflate(R.layout.fragment_forgot_password, parent, false);
    // Attachment is done by hand after inflating, so a true attachToParent requires a non-null
    // parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentForgotPasswordBinding bind(@NonNull View rootView) {
    // Declared outside the labeled block so that, after a break, it still holds the ID whose
    // lookup failed.
    int id;
    // Labeled block used as an early exit: a failed lookup breaks out, skips the constructor call
    // and falls through to the exception below.
    missingId: {
      // id is assigned before each lookup, so its value always matches the view that was just
      // searched for.
      id = R.id.backToSignInLink;
      TextView backToSignInLink = ViewBindings.findChildViewById(rootView, id);
      if (backToSignInLink == null) {
        break missingId;
      }
      id = R.id.codeInput;
      EditText codeInput = ViewBindings.findChildViewById(rootView, id);
      if (codeInput == null) {
        break missingId;
      }
      id = R.id.emailInput;
      EditText emailInput = ViewBindings.findChildViewById(rootView, id);
      if (emailInput == null) {
        break missingId;
      }
      id = R.id.identifierInput;
      EditText identifierInput = ViewBindings.findChildViewById(rootView, id);
      if (identifierInput == null) {
        break missingId;
      }
      id = R.id.newPasswordInput;
      EditText newPasswordInput = ViewBindings.findChildViewById(rootView, id);
      if (newPasswordInput == null) {
        break missingId;
      }
      id = R.id.requestGroup;
      LinearLayout requestGroup = ViewBindings.findChildViewById(rootView, id);
      if (requestGroup == null) {
        break missingId;
      }
      id = R.id.requestStatusText;
      TextView requestStatusText = ViewBindings.findChildViewById(rootView, id);
      if (requestStatusText == null) {
        break missingId;
      }
      id = R.id.resendCodeLink;
      TextView resendCodeLink = ViewBindings.findChildViewById(rootView, id);
      if (resendCodeLink == null) {
        break missingId;
      }
      id = R.id.resetGroup;
      LinearLayout resetGroup = ViewBindings.findChildViewById(rootView, id);
      if (resetGroup == null) {
        break missingId;
      }
      id = R.id.resetPasswordButton;
      TextView resetPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordButton == null) {
        break missingId;
      }
      id = R.id.resetStatusText;
      TextView resetStatusText = ViewBindings.findChildViewById(rootView, id);
      if (resetStatusText == null) {
        break missingId;
      }
      id = R.id.sendCodeButton;
      TextView sendCodeButton = ViewBindings.findChildViewById(rootView, id);
      if (sendCodeButton == null) {
        break missingId;
      }
      id = R.id.togglePasswordVisibility;
      ImageButton togglePasswordVisibility = ViewBindings.findChildViewById(rootView, id);
      if (togglePasswordVisibility == null) {
        break missingId;
      }
      // Reached only when all thirteen lookups succeeded; the cast throws ClassCastException if
      // the given view is not a ScrollView.
      return new FragmentForgotPasswordBinding((ScrollView) rootView, backToSignInLink, codeInput,
          emailInput, identifierInput, newPasswordInput, requestGroup, requestStatusText,
          resendCodeLink, resetGroup, resetPasswordButton, resetStatusText, sendCodeButton,
          togglePasswordVisibility);
    }
    // Turns the numeric ID into its package:type/entry resource name for a readable message; e.g.
    // if backToSignInLink is found but codeInput is not, id was last set to R.id.codeInput and the
    // message names codeInput.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported, even when several are absent.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
