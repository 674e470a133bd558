/*
 * Turns the thread screen's view tree into one object whose final fields point at eleven child
 * views plus the LinearLayout root. inflate creates the tree and passes its root to bind. bind
 * checks each id in turn, throws naming the first one missing, and otherwise calls the private
 * constructor. The fields are fixed for the binding's life, so if the layout is inflated again, it
 * needs a new binding.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import ke.co.ulizianowai.lumiapp.R;

/**
 * Binds R.layout.fragment_thread: the thread toolbar with its avatar, title and verified badge,
 * the message list, the edit banner and the composer, all found under a LinearLayout root.
 */
public final class FragmentThreadBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView disclaimerText;

  /**
   * Typed as LinearLayout, so the element with this id must be a LinearLayout or a subclass of it,
   * or bind fails its assignment.
   */
  @NonNull
  public final LinearLayout editBanner;

  @NonNull
  public final ImageButton editBannerCancel;

  @NonNull
  public final EditText messageInput;

  /**
   * The androidx RecyclerView. bind only finds it; no adapter or layout manager is set here.
   */
  @NonNull
  public final RecyclerView messageList;

  @NonNull
  public final ImageButton sendButton;

  /**
   * Typed as TextView: the code sets its text, content description and compound drawables and
   * listens for clicks, so a Button or any other TextView subclass in the layout fits as well.
   */
  @NonNull
  public final TextView simSelectorButton;

  @NonNull
  public final Toolbar toolbar;

  /**
   * MaterialCardView comes from the Material Components library, so the layout must use that class
   * or a subclass for this id.
   */
  @NonNull
  public final MaterialCardView toolbarAvatarCard;

  @NonNull
  public final TextView toolbarTitleText;

  @NonNull
  public final ImageView toolbarVerifiedBadge;

  /**
   * Private, so bind is the only way to build an instance, and every argument has passed its null
   * check there first.
   */
  private FragmentThreadBinding(@NonNull LinearLayout rootView, @NonNull TextView disclaimerText,
      @NonNull LinearLayout editBanner, @NonNull ImageButton editBannerCancel,
      @NonNull EditText messageInput, @NonNull RecyclerView messageList,
      @NonNull ImageButton sendButton, @NonNull TextView simSelectorButton,
      @NonNull Toolbar toolbar, @NonNull MaterialCardView toolbarAvatarCard,
      @NonNull TextView toolbarTitleText, @NonNull ImageView toolbarVerifiedBadge) {
    this.rootView = rootView;
    this.disclaimerText = disclaimerText;
    this.editBanner = editBanner;
    this.editBannerCancel = editBannerCancel;
    this.messageInput = messageInput;
    this.messageList = messageList;
    this.sendButton = sendButton;
    this.simSelectorButton = simSelectorButton;
    this.toolbar = toolbar;
    this.toolbarAvatarCard = toolbarAvatarCard;
    this.toolbarTitleText = toolbarTitleText;
    this.toolbarVerifiedBadge = toolbarVerifiedBadge;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent, the root element's layout_* attributes have no parent to be resolved
   * against and are dropped.
   */
  @NonNull
  public static FragmentThreadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentThreadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. A null parent with attachToParent true throws when
    // addView is called.
    View root = inflater.inflate(R.layout.fragment_thread, parent, false);
    // Adding the view here keeps root as the inflated view. Letting LayoutInflater attach it would
    // make inflate return the parent instead.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any tree that is already inflated. Only descendants of rootView are searched, never
   * rootView itself.
   */
  @NonNull
  public static FragmentThreadBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // id is updated before each lookup, so after a break it names the failed one. With several
    // views missing, the earliest in this order is reported; for example, disclaimerText is
    // reported before editBanner.
    missingId: {
      id = R.id.disclaimerText;
      // The generic lookup casts at this assignment. A view with this id but of another type
      // throws ClassCastException instead of the missing-view error.
      TextView disclaimerText = ViewBindings.findChildViewById(rootView, id);
      if (disclaimerText == null) {
        break missingId;
      }

      id = R.id.editBanner;
      LinearLayout editBanner = ViewBindings.findChildViewById(rootView, id);
      if (editBanner == null) {
        break missingId;
      }

      id = R.id.editBannerCancel;
      ImageButton editBannerCancel = ViewBindings.findChildViewById(rootView, id);
      if (editBannerCancel == null) {
        break missingId;
      }

      id = R.id.messageInput;
      EditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messageList;
      RecyclerView messageList = ViewBindings.findChildViewById(rootView, id);
      if (messageList == null) {
        break missingId;
      }

      id = R.id.sendButton;
      ImageButton sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.simSelectorButton;
      TextView simSelectorButton = ViewBindings.findChildViewById(rootView, id);
      if (simSelectorButton == null) {
        break missingId;
      }

      // R.id.toolbar is also looked up in the settings layout. Each bind searches only its own
      // rootView, so the two never clash.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.toolbarAvatarCard;
      MaterialCardView toolbarAvatarCard = ViewBindings.findChildViewById(rootView, id);
      if (toolbarAvatarCard == null) {
        break missingId;
      }

      id = R.id.toolbarTitleText;
      TextView toolbarTitleText = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitleText == null) {
        break missingId;
      }

      id = R.id.toolbarVerifiedBadge;
      ImageView toolbarVerifiedBadge = ViewBindings.findChildViewById(rootView, id);
      if (toolbarVerifiedBadge == null) {
        break missingId;
      }

      // The root cast runs only after every lookup has passed, so a missing child is reported
      // before a wrong root type.
      return new FragmentThreadBinding((LinearLayout) rootView, disclaimerText, editBanner,
          editBannerCancel, messageInput, messageList, sendButton, simSelectorButton, toolbar,
          toolbarAvatarCard, toolbarTitleText, toolbarVerifiedBadge);
    }
    // getResourceName gives the package:type/entry form, so the message shows the full id name.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked and surfaces at the bind or inflate call, and no partial binding
    // is returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
