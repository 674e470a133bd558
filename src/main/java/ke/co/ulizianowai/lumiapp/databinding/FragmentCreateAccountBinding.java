/*
 * Binds the fragment_create_account layout: a ScrollView root holding five EditText inputs, a
 * CheckBox, two ImageButtons and four TextViews. inflate creates the tree, and bind walks the
 * twelve child IDs in a fixed order, stopping at the first one that is absent. On success, the
 * private constructor sets every field once. On failure, a NullPointerException names the missing
 * ID and no holder is created. getRoot returns the ScrollView, so callers can place the whole form
 * as one view.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

/**
 * All twelve child fields are final and non-null in any instance, because bind is the only caller
 * of the constructor.
 */
public final class FragmentCreateAccountBinding implements ViewBinding {
    private final ScrollView rootView;
    public final TextView backToSignInLink;
    public final EditText confirmPasswordInput;
    /**
     * Declared as TextView, so bind accepts any TextView subclass with this ID, and callers get
     * only TextView methods without a cast.
     */
    public final TextView createAccountButton;
    public final EditText emailInput;
    public final TextView errorText;
    public final EditText nameInput;
    public final EditText passwordInput;
    public final EditText phoneInput;
    public final CheckBox termsCheckbox;
    public final ImageButton toggleConfirmPasswordVisibility;
    public final ImageButton togglePasswordVisibility;
    public final TextView viewTermsLink;

    private FragmentCreateAccountBinding(ScrollView rootView, TextView backToSignInLink, EditText confirmPasswordInput, TextView createAccountButton, EditText emailInput, TextView errorText, EditText nameInput, EditText passwordInput, EditText phoneInput, CheckBox termsCheckbox, ImageButton toggleConfirmPasswordVisibility, ImageButton togglePasswordVisibility, TextView viewTermsLink) {
        this.rootView = rootView;
        this.backToSignInLink = backToSignInLink;
        this.confirmPasswordInput = confirmPasswordInput;
        this.createAccountButton = createAccountButton;
        this.emailInput = emailInput;
        this.errorText = errorText;
        this.nameInput = nameInput;
        this.passwordInput = passwordInput;
        this.phoneInput = phoneInput;
        this.termsCheckbox = termsCheckbox;
        this.toggleConfirmPasswordVisibility = toggleConfirmPasswordVisibility;
        this.togglePasswordVisibility = togglePasswordVisibility;
        this.viewTermsLink = viewTermsLink;
    }

    @Override
    public ScrollView getRoot() {
        return this.rootView;
    }

    /**
     * Same as inflate(inflater, null, false): the root gets no layout params from a parent and is
     * not attached.
     */
    public static FragmentCreateAccountBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches the root. With a non-null parent, it still gives the root layout
     * params made by that parent. addView attaches the root afterwards only when attachToParent is
     * true, so parent must then be non-null. Because attaching comes before bind, a bind failure
     * leaves the root already inside parent.
     */
    public static FragmentCreateAccountBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_create_account, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Works on any view whose root is a ScrollView containing these twelve IDs. It only looks
     * views up and does not change them.
     */
    public static FragmentCreateAccountBinding bind(View rootView) {
        int id = R.id.backToSignInLink;
        // Twelve nested checks share one exit. Each sets id first, so a break leaves this block
        // with id on the first missing view. Example: if termsCheckbox and viewTermsLink are both
        // absent, eight lookups succeed, the ninth fails, and the message names termsCheckbox,
        // while viewTermsLink is never searched.
        missingId: {
            TextView backToSignInLink = ViewBindings.findChildViewById(rootView, id);
            if (backToSignInLink == null) {
                break missingId;
            } else {
                id = R.id.confirmPasswordInput;
                EditText confirmPasswordInput = ViewBindings.findChildViewById(rootView, id);
                if (confirmPasswordInput == null) {
                    break missingId;
                } else {
                    id = R.id.createAccountButton;
                    TextView createAccountButton = ViewBindings.findChildViewById(rootView, id);
                    if (createAccountButton == null) {
                        break missingId;
                    } else {
                        id = R.id.emailInput;
                        EditText emailInput = ViewBindings.findChildViewById(rootView, id);
                        if (emailInput == null) {
                            break missingId;
                        } else {
                            id = R.id.errorText;
                            TextView errorText = ViewBindings.findChildViewById(rootView, id);
                            if (errorText == null) {
                                break missingId;
                            } else {
                                id = R.id.nameInput;
                                EditText nameInput = ViewBindings.findChildViewById(rootView, id);
                                if (nameInput == null) {
                                    break missingId;
                                } else {
                                    id = R.id.passwordInput;
                                    EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
                                    if (passwordInput == null) {
                                        break missingId;
                                    } else {
                                        id = R.id.phoneInput;
                                        EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
                                        if (phoneInput == null) {
                                            break missingId;
                                        } else {
                                            id = R.id.termsCheckbox;
                                            CheckBox termsCheckbox = ViewBindings.findChildViewById(rootView, id);
                                            if (termsCheckbox == null) {
                                                break missingId;
                                            } else {
                                                id = R.id.toggleConfirmPasswordVisibility;
                                                ImageButton toggleConfirmPasswordVisibility = ViewBindings.findChildViewById(rootView, id);
                                                if (toggleConfirmPasswordVisibility == null) {
                                                    break missingId;
                                                } else {
                                                    id = R.id.togglePasswordVisibility;
                                                    ImageButton togglePasswordVisibility = ViewBindings.findChildViewById(rootView, id);
                                                    if (togglePasswordVisibility == null) {
                                                        break missingId;
                                                    } else {
                                                        id = R.id.viewTermsLink;
                                                        TextView viewTermsLink = ViewBindings.findChildViewById(rootView, id);
                                                        if (viewTermsLink == null) {
                                                            break missingId;
                                                        } else {
                                                            // The ScrollView cast is the last check. A root of
                                                            // another type throws ClassCastException here even
                                                            // though every child was found. The arguments follow
                                                            // the constructor's parameter order, which matches
                                                            // the lookup order above.
                                                            return new FragmentCreateAccountBinding(
                                                                    (ScrollView) rootView,
                                                                    backToSignInLink,
                                                                    confirmPasswordInput,
                                                                    createAccountButton,
                                                                    emailInput,
                                                                    errorText,
                                                                    nameInput,
                                                                    passwordInput,
                                                                    phoneInput,
                                                                    termsCheckbox,
                                                                    toggleConfirmPasswordVisibility,
                                                                    togglePasswordVisibility,
                                                                    viewTermsLink);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only from a break. The resource name of id makes the failure readable instead of
        // showing a bare integer.
        String missingId = rootView.getResources()
                .getResourceName(id);
        // Thrown before any holder exists, so a failed bind never produces a partly filled object.
        // The inflated views still exist, and with attachToParent true they are already attached.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
