/*
 * Holds typed references to the views of an inflated item_message_sent layout. inflate produces
 * the view tree and passes its root to bind. bind looks up each required child by id and wraps the
 * link preview subtree in a ViewLinkPreviewBinding. If any lookup returns null, it throws with
 * that id's resource name. getRoot gives the LinearLayout root that a caller attaches to a
 * container.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

public final class ItemMessageSentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView failedLabel;

  /**
   * Nested binding for the preview block, whose own fields give its title, domain and thumbnail
   * views.
   */
  @NonNull
  public final ViewLinkPreviewBinding linkPreview;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final FrameLayout messageTextContainer;

  /**
   * Typed as plain View because the lookup asks for nothing more specific, so any view class at
   * that id fits.
   */
  @NonNull
  public final View messageTextFade;

  @NonNull
  public final TextView messageTime;

  @NonNull
  public final TextView showMoreLink;

  private ItemMessageSentBinding(@NonNull LinearLayout rootView, @NonNull TextView failedLabel,
      @NonNull ViewLinkPreviewBinding linkPreview, @NonNull TextView messageText,
      @NonNull FrameLayout messageTextContainer, @NonNull View messageTextFade,
      @NonNull TextView messageTime, @NonNull TextView showMoreLink) {
    this.rootView = rootView;
    this.failedLabel = failedLabel;
    this.linkPreview = linkPreview;
    this.messageText = messageText;
    this.messageTextContainer = messageTextContainer;
    this.messageTextFade = messageTextFade;
    this.messageTime = messageTime;
    this.showMoreLink = showMoreLink;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageSentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageSentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching happens below, so the returned root
    // is always the inflated layout.
    View root = inflater.inflate(R.layout.item_message_sent, parent, false);
    // attachToParent true with a null parent throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageSentBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // Checks go in field order and stop at the first null, so the error names only the earliest
    // missing view.
    missingId: {
      id = R.id.failedLabel;
      TextView failedLabel = ViewBindings.findChildViewById(rootView, id);
      if (failedLabel == null) {
        break missingId;
      }

      id = R.id.linkPreview;
      View linkPreview = ViewBindings.findChildViewById(rootView, id);
      if (linkPreview == null) {
        break missingId;
      }
      // A missing view inside the preview layout surfaces here as that binding's own error, before
      // messageText and the rest are looked up.
      ViewLinkPreviewBinding binding_linkPreview = ViewLinkPreviewBinding.bind(linkPreview);

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.messageTextContainer;
      FrameLayout messageTextContainer = ViewBindings.findChildViewById(rootView, id);
      if (messageTextContainer == null) {
        break missingId;
      }

      id = R.id.messageTextFade;
      View messageTextFade = ViewBindings.findChildViewById(rootView, id);
      if (messageTextFade == null) {
        break missingId;
      }

      id = R.id.messageTime;
      TextView messageTime = ViewBindings.findChildViewById(rootView, id);
      if (messageTime == null) {
        break missingId;
      }

      id = R.id.showMoreLink;
      TextView showMoreLink = ViewBindings.findChildViewById(rootView, id);
      if (showMoreLink == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ItemMessageSentBinding((LinearLayout) rootView, failedLabel, binding_linkPreview,
          messageText, messageTextContainer, messageTextFade, messageTime, showMoreLink);
    }
    // Reached only by break; id still holds the id whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
