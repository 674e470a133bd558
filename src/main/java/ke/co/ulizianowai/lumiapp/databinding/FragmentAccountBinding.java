/*
 * Binds the fragment_account layout: it inflates the layout, then puts its toolbar, ProgressBar,
 * details LinearLayout and five TextViews into final fields. Callers use inflate, or call bind on
 * a view they already inflated, and both paths end in bind, which checks every child before
 * constructing. If any child is absent, no object is created and a NullPointerException gives the
 * resource name of the first absent ID. getRoot returns the LinearLayout at the top of the tree.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

/**
 * The fields are public and final and are set only by the private constructor, which bind calls
 * after every lookup has returned non-null.
 */
public final class FragmentAccountBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final LinearLayout detailsCard;
    public final TextView editHintText;
    public final TextView emailText;
    public final ProgressBar loadingSpinner;
    public final TextView nameText;
    public final TextView phoneText;
    public final TextView statusText;
    public final Toolbar toolbar;

    private FragmentAccountBinding(LinearLayout rootView, LinearLayout detailsCard, TextView editHintText, TextView emailText, ProgressBar loadingSpinner, TextView nameText, TextView phoneText, TextView statusText, Toolbar toolbar) {
        this.rootView = rootView;
        this.detailsCard = detailsCard;
        this.editHintText = editHintText;
        this.emailText = emailText;
        this.loadingSpinner = loadingSpinner;
        this.nameText = nameText;
        this.phoneText = phoneText;
        this.statusText = statusText;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Same as the three-argument inflate with a null parent and false, so nothing is attached.
     */
    public static FragmentAccountBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach, and parent only supplies layout params. When
     * attachToParent is true, addView attaches the root, which requires a non-null parent, and
     * this happens before bind can throw.
     */
    public static FragmentAccountBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_account, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Also works on a root inflated elsewhere, as long as that root is a LinearLayout and contains
     * all eight IDs.
     */
    public static FragmentAccountBinding bind(View rootView) {
        int id = R.id.detailsCard;
        // Eight lookups run in a fixed order, and each sets id before searching, so a break
        // reports exactly the ID that failed. Example: if emailText and toolbar are both missing,
        // the search stops at the third lookup, the message names only emailText, and toolbar is
        // never searched.
        missingId: {
            LinearLayout detailsCard = ViewBindings.findChildViewById(rootView, id);
            if (detailsCard == null) {
                break missingId;
            } else {
                id = R.id.editHintText;
                TextView editHintText = ViewBindings.findChildViewById(rootView, id);
                if (editHintText == null) {
                    break missingId;
                } else {
                    id = R.id.emailText;
                    TextView emailText = ViewBindings.findChildViewById(rootView, id);
                    if (emailText == null) {
                        break missingId;
                    } else {
                        id = R.id.loadingSpinner;
                        ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
                        if (loadingSpinner == null) {
                            break missingId;
                        } else {
                            id = R.id.nameText;
                            TextView nameText = ViewBindings.findChildViewById(rootView, id);
                            if (nameText == null) {
                                break missingId;
                            } else {
                                id = R.id.phoneText;
                                TextView phoneText = ViewBindings.findChildViewById(rootView, id);
                                if (phoneText == null) {
                                    break missingId;
                                } else {
                                    id = R.id.statusText;
                                    TextView statusText = ViewBindings.findChildViewById(rootView, id);
                                    if (statusText == null) {
                                        break missingId;
                                    } else {
                                        id = R.id.toolbar;
                                        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                                        if (toolbar == null) {
                                            break missingId;
                                        } else {
                                            // The cast of rootView to LinearLayout throws
                                            // ClassCastException if the root is another view type,
                                            // even when every child was found.
                                            return new FragmentAccountBinding((LinearLayout) rootView, detailsCard, editHintText, emailText, loadingSpinner, nameText, phoneText, statusText, toolbar);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only through a break. getResourceName turns the numeric id into its resource
        // name so the message is readable.
        String missingId = rootView.getResources()
                .getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
