/*
 * Gives typed access to the four child views of one chat session row. The inflate overloads expand
 * R.layout.item_chat_session and pass the root to bind, which looks up each child by id beneath
 * that root and builds the binding from them. Lookups run in the order activePill, selectionBadge,
 * subtitleText, titleText, and the first one that fails stops bind and throws with that id's
 * resource name. All fields are final and set once in the private constructor.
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
 * Binds R.layout.item_chat_session: one chat session row, found under a LinearLayout root.
 */
public final class ItemChatSessionBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView activePill;

  @NonNull
  public final ImageView selectionBadge;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final TextView titleText;

  private ItemChatSessionBinding(@NonNull LinearLayout rootView, @NonNull TextView activePill,
      @NonNull ImageView selectionBadge, @NonNull TextView subtitleText,
      @NonNull TextView titleText) {
    this.rootView = rootView;
    this.activePill = activePill;
    this.selectionBadge = selectionBadge;
    this.subtitleText = subtitleText;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemChatSessionBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemChatSessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is inflated unattached and then added by hand. When LayoutInflater is told to
    // attach, it returns the parent instead of the new view, and bind needs the layout's own root.
    // A true attachToParent therefore needs a non-null parent.
    View root = inflater.inflate(R.layout.item_chat_session, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemChatSessionBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      id = R.id.activePill;
      TextView activePill = ViewBindings.findChildViewById(rootView, id);
      if (activePill == null) {
        break missingId;
      }

      id = R.id.selectionBadge;
      ImageView selectionBadge = ViewBindings.findChildViewById(rootView, id);
      if (selectionBadge == null) {
        break missingId;
      }

      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      // The root cast runs only after every lookup has passed, so a missing child is reported
      // before a wrong root type.
      return new ItemChatSessionBinding((LinearLayout) rootView, activePill, selectionBadge,
          subtitleText, titleText);
    }
    // id still holds the last id tried, so the message names the view whose lookup failed. For
    // example, it names R.id.subtitleText when activePill and selectionBadge were both found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
