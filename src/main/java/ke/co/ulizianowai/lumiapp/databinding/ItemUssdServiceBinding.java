/*
 * Binds the item_ussd_service layout: a LinearLayout root with three text views for a badge, a
 * code and a name. inflate creates the tree and passes its root to bind. bind finds each text view
 * by id and throws naming the first missing one; otherwise it returns the holder. The public root
 * field and getRoot point at the same LinearLayout.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

public final class ItemUssdServiceBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView badgeText;

  @NonNull
  public final TextView codeText;

  @NonNull
  public final TextView nameText;

  /**
   * The same object as rootView, exposed as a public field so callers can reach the row layout
   * without calling getRoot.
   */
  @NonNull
  public final LinearLayout root;

  private ItemUssdServiceBinding(@NonNull LinearLayout rootView, @NonNull TextView badgeText,
      @NonNull TextView codeText, @NonNull TextView nameText, @NonNull LinearLayout root) {
    this.rootView = rootView;
    this.badgeText = badgeText;
    this.codeText = codeText;
    this.nameText = nameText;
    this.root = root;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUssdServiceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUssdServiceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params; if attachToParent is true it must be non-null, or
    // addView throws.
    View root = inflater.inflate(R.layout.item_ussd_service, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUssdServiceBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      // Lookups run in the order badge, code, name, and the first null ends the block with id
      // naming that view.
      id = R.id.badgeText;
      TextView badgeText = ViewBindings.findChildViewById(rootView, id);
      if (badgeText == null) {
        break missingId;
      }

      id = R.id.codeText;
      TextView codeText = ViewBindings.findChildViewById(rootView, id);
      if (codeText == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      // The cast comes after the lookups, so a root of the wrong type raises ClassCastException
      // only once all three children are found.
      LinearLayout root = (LinearLayout) rootView;

      return new ItemUssdServiceBinding(root, badgeText, codeText, nameText,
          root);
    }
    // Reached only by break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
