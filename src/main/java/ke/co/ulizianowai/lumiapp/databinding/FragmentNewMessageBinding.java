/*
 * Binds fragment_new_message, rooted at a LinearLayout, to five views, among them a Material
 * FloatingActionButton and an AndroidX Toolbar. Both inflate overloads inflate the layout without
 * attaching it, add it to the parent when asked, then call bind. bind checks each ID in turn and
 * throws on the first one absent.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ke.co.ulizianowai.lumiapp.R;

public final class FragmentNewMessageBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind requires the given view to be a LinearLayout.
   */
  @NonNull private final LinearLayout rootView;

  @NonNull public final FloatingActionButton continueButton;

  @NonNull public final TextView errorText;

  @NonNull public final ImageButton pickContactButton;

  @NonNull public final EditText toInput;

  /**
   * Declared as the AndroidX Toolbar, so the view found under R.id.toolbar must be that class or
   * the assignment in bind fails with a ClassCastException.
   */
  @NonNull public final Toolbar toolbar;

  /**
   * Reached only from bind once all five views were found, so each field is non-null.
   */
  private FragmentNewMessageBinding(@NonNull LinearLayout rootView,
      @NonNull FloatingActionButton continueButton, @NonNull TextView errorText,
      @NonNull ImageButton pickContactButton, @NonNull EditText toInput,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.continueButton = continueButton;
    this.errorText = errorText;
    this.pickContactButton = pickContactButton;
    this.toInput = toInput;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNewMessageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNewMessageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps the inflater's return value as the layout root, while the parent still supplies
    // LayoutParams for it.
    View root = inflater.inflate(R.layout.fragment_new_message, parent, false);
    // A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNewMessageBinding bind(@NonNull View rootView) {
    int id;
    // The label lets any failed lookup skip the constructor and fall through to the exception.
    missingId: {
      // id is set before each lookup so that, after a break, it names the view that failed.
      id = R.id.continueButton;
      FloatingActionButton continueButton = ViewBindings.findChildViewById(rootView, id);
      if (continueButton == null) {
        break missingId;
      }
      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }
      id = R.id.pickContactButton;
      ImageButton pickContactButton = ViewBindings.findChildViewById(rootView, id);
      if (pickContactButton == null) {
        break missingId;
      }
      id = R.id.toInput;
      EditText toInput = ViewBindings.findChildViewById(rootView, id);
      if (toInput == null) {
        break missingId;
      }
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }
      // The cast throws ClassCastException if the given view is not a LinearLayout.
      return new FragmentNewMessageBinding((LinearLayout) rootView, continueButton, errorText,
          pickContactButton, toInput, toolbar);
    }
    // e.g. with toInput missing, the break happens at the fourth lookup, id holds R.id.toInput,
    // and toolbar is never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
