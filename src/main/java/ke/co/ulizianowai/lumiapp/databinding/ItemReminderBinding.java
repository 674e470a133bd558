/*
 * Gives typed access to the views of the item_reminder layout, whose root LinearLayout also serves
 * as the card view. inflate builds the tree and hands the root to bind. bind takes the root itself
 * as cardRoot, then looks up the delete button and four text views by id, throwing with the first
 * missing id's name. getRoot and cardRoot return the same object, so a change made through one is
 * seen through the other.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

public final class ItemReminderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same object as rootView, not a separate child; no id lookup is done for it.
   */
  @NonNull
  public final LinearLayout cardRoot;

  @NonNull
  public final ImageButton deleteButton;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView priorityPill;

  @NonNull
  public final TextView taskText;

  @NonNull
  public final TextView timeText;

  private ItemReminderBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout cardRoot,
      @NonNull ImageButton deleteButton, @NonNull TextView messageText,
      @NonNull TextView priorityPill, @NonNull TextView taskText, @NonNull TextView timeText) {
    this.rootView = rootView;
    this.cardRoot = cardRoot;
    this.deleteButton = deleteButton;
    this.messageText = messageText;
    this.priorityPill = priorityPill;
    this.taskText = taskText;
    this.timeText = timeText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemReminderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemReminderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only lends layout params; the returned view is the inflated root, and attaching
    // is done separately below.
    View root = inflater.inflate(R.layout.item_reminder, parent, false);
    // A null parent with attachToParent true makes addView throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemReminderBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      // This cast runs before any lookup and throws ClassCastException if the view is not a
      // LinearLayout.
      LinearLayout cardRoot = (LinearLayout) rootView;

      // The first lookup that can fail; id is set before each one so the error below names the
      // absent view.
      id = R.id.deleteButton;
      ImageButton deleteButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteButton == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.priorityPill;
      TextView priorityPill = ViewBindings.findChildViewById(rootView, id);
      if (priorityPill == null) {
        break missingId;
      }

      id = R.id.taskText;
      TextView taskText = ViewBindings.findChildViewById(rootView, id);
      if (taskText == null) {
        break missingId;
      }

      id = R.id.timeText;
      TextView timeText = ViewBindings.findChildViewById(rootView, id);
      if (timeText == null) {
        break missingId;
      }

      // The root is passed twice on purpose: once as the binding root and once as cardRoot.
      return new ItemReminderBinding(cardRoot, cardRoot, deleteButton, messageText,
          priorityPill, taskText, timeText);
    }
    // Reached only by break, with id naming the view whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
