/*
 * Turns one inbox row's view tree into an object whose final fields point at nine child views plus
 * the LinearLayout root. Each inflate call builds a fresh tree and passes it to bind. bind checks
 * every id in order, throws naming the first one absent, and otherwise builds the binding through
 * the private constructor. The references stay fixed, so a binding belongs to exactly one row
 * view.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

/**
 * Binds R.layout.item_conversation: one conversation row with its avatar, badges and texts, found
 * under a LinearLayout root.
 */
public final class ItemConversationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * avatarImage and avatarLetter are both required by bind, so the layout must contain both views
   * even if only one is shown at a time.
   */
  @NonNull
  public final ImageView avatarImage;

  @NonNull
  public final TextView avatarLetter;

  @NonNull
  public final TextView lumiBadge;

  @NonNull
  public final TextView nameText;

  /**
   * R.id.selectionBadge is also looked up in the chat session row. Each bind searches only its own
   * root, so the two layouts do not interfere.
   */
  @NonNull
  public final ImageView selectionBadge;

  @NonNull
  public final TextView snippetText;

  @NonNull
  public final TextView timeText;

  @NonNull
  public final TextView unreadBadge;

  @NonNull
  public final ImageView verifiedBadge;

  /**
   * Private, so bind is the only way to build an instance, and it passes views that have already
   * been checked for null.
   */
  private ItemConversationBinding(@NonNull LinearLayout rootView, @NonNull ImageView avatarImage,
      @NonNull TextView avatarLetter, @NonNull TextView lumiBadge, @NonNull TextView nameText,
      @NonNull ImageView selectionBadge, @NonNull TextView snippetText, @NonNull TextView timeText,
      @NonNull TextView unreadBadge, @NonNull ImageView verifiedBadge) {
    this.rootView = rootView;
    this.avatarImage = avatarImage;
    this.avatarLetter = avatarLetter;
    this.lumiBadge = lumiBadge;
    this.nameText = nameText;
    this.selectionBadge = selectionBadge;
    this.snippetText = snippetText;
    this.timeText = timeText;
    this.unreadBadge = unreadBadge;
    this.verifiedBadge = verifiedBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A parent with attachToParent false gives the row the parent's layout params without adding it.
   * With true, the row is added to parent before bind runs.
   */
  @NonNull
  public static ItemConversationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. A null parent with attachToParent true throws when
    // addView is called.
    View root = inflater.inflate(R.layout.item_conversation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemConversationBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // id is set before each lookup, so after a break it holds the failed id. With several views
    // missing, only the earliest in this order is reported; for example, avatarImage is reported
    // before avatarLetter.
    missingId: {
      id = R.id.avatarImage;
      // The generic lookup casts at this assignment, so a view with this id but another type
      // throws ClassCastException, not the missing-view error.
      ImageView avatarImage = ViewBindings.findChildViewById(rootView, id);
      if (avatarImage == null) {
        break missingId;
      }

      id = R.id.avatarLetter;
      TextView avatarLetter = ViewBindings.findChildViewById(rootView, id);
      if (avatarLetter == null) {
        break missingId;
      }

      id = R.id.lumiBadge;
      TextView lumiBadge = ViewBindings.findChildViewById(rootView, id);
      if (lumiBadge == null) {
        break missingId;
      }

      id = R.id.nameText;
      TextView nameText = ViewBindings.findChildViewById(rootView, id);
      if (nameText == null) {
        break missingId;
      }

      id = R.id.selectionBadge;
      ImageView selectionBadge = ViewBindings.findChildViewById(rootView, id);
      if (selectionBadge == null) {
        break missingId;
      }

      id = R.id.snippetText;
      TextView snippetText = ViewBindings.findChildViewById(rootView, id);
      if (snippetText == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      id = R.id.unreadBadge;
      TextView unreadBadge = ViewBindings.findChildViewById(rootView, id);
      if (unreadBadge == null) {
        break missingId;
      }

      id = R.id.verifiedBadge;
      ImageView verifiedBadge = ViewBindings.findChildViewById(rootView, id);
      if (verifiedBadge == null) {
        break missingId;
      }

      // The root cast runs only after every lookup has passed, so a missing child is reported
      // before a wrong root type.
      return new ItemConversationBinding((LinearLayout) rootView, avatarImage, avatarLetter,
          lumiBadge, nameText, selectionBadge, snippetText, timeText, unreadBadge, verifiedBadge);
    }
    // The message carries the full package:type/entry name of the missing id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
