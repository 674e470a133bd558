/*
 * Wraps an inflated item_message_received layout so callers get typed references to its views
 * without repeated lookups. inflate builds the view tree from the layout and hands its root to
 * bind. bind finds each required child by id, wraps the link preview subtree in a
 * ViewLinkPreviewBinding, and then builds the holder. getRoot returns the top LinearLayout, which
 * is the view a caller places in a list or screen. Every field is final and set once in the
 * constructor, so one instance always describes exactly one view tree.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;

import ke.co.ulizianowai.lumiapp.R;

public final class ItemMessageReceivedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton actionCopy;

  @NonNull
  public final ImageButton actionDislike;

  @NonNull
  public final ImageButton actionForward;

  @NonNull
  public final ImageButton actionLike;

  /**
   * This is not a raw view but the binding of the preview subtree, so its title, domain and
   * thumbnail are reached as linkPreview.linkPreviewTitle and so on.
   */
  @NonNull
  public final ViewLinkPreviewBinding linkPreview;

  @NonNull
  public final LinearLayout messageActions;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView messageTime;

  @NonNull
  public final ChipGroup sourcesChipGroup;

  @NonNull
  public final HorizontalScrollView sourcesScrollView;

  /**
   * Private, so instances come only from bind, which has already checked that every view argument
   * is non-null.
   */
  private ItemMessageReceivedBinding(@NonNull LinearLayout rootView, @NonNull ImageButton actionCopy,
      @NonNull ImageButton actionDislike, @NonNull ImageButton actionForward,
      @NonNull ImageButton actionLike, @NonNull ViewLinkPreviewBinding linkPreview,
      @NonNull LinearLayout messageActions, @NonNull TextView messageText,
      @NonNull TextView messageTime, @NonNull ChipGroup sourcesChipGroup,
      @NonNull HorizontalScrollView sourcesScrollView) {
    this.rootView = rootView;
    this.actionCopy = actionCopy;
    this.actionDislike = actionDislike;
    this.actionForward = actionForward;
    this.actionLike = actionLike;
    this.linkPreview = linkPreview;
    this.messageActions = messageActions;
    this.messageText = messageText;
    this.messageTime = messageTime;
    this.sourcesChipGroup = sourcesChipGroup;
    this.sourcesScrollView = sourcesScrollView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageReceivedBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and is not attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageReceivedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attach set to false lets it supply layout params while the returned
    // view stays the layout root; attaching is done separately below.
    View root = inflater.inflate(R.layout.item_message_received, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageReceivedBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // Lookups run in this fixed order and the first absent id ends the block; if actionLike and
    // messageText were both missing, only actionLike would be named. id is set before each lookup
    // so the code after the block knows which one failed.
    missingId: {
      id = R.id.actionCopy;
      ImageButton actionCopy = ViewBindings.findChildViewById(rootView, id);
      if (actionCopy == null) {
        break missingId;
      }

      id = R.id.actionDislike;
      ImageButton actionDislike = ViewBindings.findChildViewById(rootView, id);
      if (actionDislike == null) {
        break missingId;
      }

      id = R.id.actionForward;
      ImageButton actionForward = ViewBindings.findChildViewById(rootView, id);
      if (actionForward == null) {
        break missingId;
      }

      id = R.id.actionLike;
      ImageButton actionLike = ViewBindings.findChildViewById(rootView, id);
      if (actionLike == null) {
        break missingId;
      }

      id = R.id.linkPreview;
      View linkPreview = ViewBindings.findChildViewById(rootView, id);
      if (linkPreview == null) {
        break missingId;
      }
      // Binding the preview here means a missing child inside the preview layout throws from
      // ViewLinkPreviewBinding.bind before the remaining ids of this layout are checked.
      ViewLinkPreviewBinding binding_linkPreview = ViewLinkPreviewBinding.bind(linkPreview);

      id = R.id.messageActions;
      LinearLayout messageActions = ViewBindings.findChildViewById(rootView, id);
      if (messageActions == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.messageTime;
      TextView messageTime = ViewBindings.findChildViewById(rootView, id);
      if (messageTime == null) {
        break missingId;
      }

      id = R.id.sourcesChipGroup;
      ChipGroup sourcesChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (sourcesChipGroup == null) {
        break missingId;
      }

      id = R.id.sourcesScrollView;
      HorizontalScrollView sourcesScrollView = ViewBindings.findChildViewById(rootView, id);
      if (sourcesScrollView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, so bind must be
      // given the root of this layout.
      return new ItemMessageReceivedBinding((LinearLayout) rootView, actionCopy, actionDislike,
          actionForward, actionLike, binding_linkPreview, messageActions, messageText, messageTime,
          sourcesChipGroup, sourcesScrollView);
    }
    // Reached only through a break; getResourceName turns the numeric id into its
    // package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
