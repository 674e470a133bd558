/*
 * Binds the item_typing_indicator layout: a LinearLayout root holding a bubble and three dot
 * views, all found by id. inflate builds the tree and passes the root to bind. bind checks the
 * bubble and then dots one to three, throwing with the name of the first id it cannot find.
 * Callers reach the three dots as separate fields, so each can be handled on its own.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

public final class ItemTypingIndicatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout typingBubble;

  /**
   * The dots are plain View because the lookup needs no widget type; any view class at these ids
   * fits.
   */
  @NonNull
  public final View typingDot1;

  @NonNull
  public final View typingDot2;

  @NonNull
  public final View typingDot3;

  private ItemTypingIndicatorBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout typingBubble, @NonNull View typingDot1, @NonNull View typingDot2,
      @NonNull View typingDot3) {
    this.rootView = rootView;
    this.typingBubble = typingBubble;
    this.typingDot1 = typingDot1;
    this.typingDot2 = typingDot2;
    this.typingDot3 = typingDot3;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTypingIndicatorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTypingIndicatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the inflated root is returned and is attached
    // separately below if asked.
    View root = inflater.inflate(R.layout.item_typing_indicator, parent, false);
    // attachToParent true requires a non-null parent, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTypingIndicatorBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      // The bubble is checked first, then the dots in number order; with dots 2 and 3 both
      // missing, the message names typingDot2.
      id = R.id.typingBubble;
      LinearLayout typingBubble = ViewBindings.findChildViewById(rootView, id);
      if (typingBubble == null) {
        break missingId;
      }

      id = R.id.typingDot1;
      View typingDot1 = ViewBindings.findChildViewById(rootView, id);
      if (typingDot1 == null) {
        break missingId;
      }

      id = R.id.typingDot2;
      View typingDot2 = ViewBindings.findChildViewById(rootView, id);
      if (typingDot2 == null) {
        break missingId;
      }

      id = R.id.typingDot3;
      View typingDot3 = ViewBindings.findChildViewById(rootView, id);
      if (typingDot3 == null) {
        break missingId;
      }

      // Throws ClassCastException if rootView is not a LinearLayout.
      return new ItemTypingIndicatorBinding((LinearLayout) rootView, typingBubble, typingDot1,
          typingDot2, typingDot3);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
