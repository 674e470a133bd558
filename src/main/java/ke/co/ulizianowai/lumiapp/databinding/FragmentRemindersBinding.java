/*
 * Binds the fragment_reminders layout, whose root must be a FrameLayout, to eight typed fields: a
 * Material floating action button, a RecyclerView, a progress bar, an appcompat Toolbar and four
 * TextViews. inflate builds the tree and passes it to bind, which finds each view by id and builds
 * the binding only if all eight exist. This class does not set up the list, the toolbar or the
 * text, so that work falls to whoever holds the binding.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ke.co.ulizianowai.lumiapp.R;

@SuppressWarnings("all")
public final class FragmentRemindersBinding implements ViewBinding {
  /**
   * Exposed through getRoot as a FrameLayout, narrowing the View type of the ViewBinding
   * interface.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FloatingActionButton addReminderFab;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final ProgressBar loadingSpinner;

  /**
   * Only the view reference is held: no adapter or layout manager is attached here.
   */
  @NonNull
  public final RecyclerView reminderList;

  @NonNull
  public final TextView tabCurrent;

  @NonNull
  public final TextView tabPast;

  @NonNull
  public final TextView tabPending;

  /**
   * Typed as the appcompat Toolbar, so the view under this id must be that class or a subclass, or
   * bind fails with ClassCastException.
   */
  @NonNull
  public final Toolbar toolbar;

  private FragmentRemindersBinding(@NonNull FrameLayout rootView,
      @NonNull FloatingActionButton addReminderFab, @NonNull TextView emptyText,
      @NonNull ProgressBar loadingSpinner, @NonNull RecyclerView reminderList,
      @NonNull TextView tabCurrent, @NonNull TextView tabPast, @NonNull TextView tabPending,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.addReminderFab = addReminderFab;
    this.emptyText = emptyText;
    this.loadingSpinner = loadingSpinner;
    this.reminderList = reminderList;
    this.tabCurrent = tabCurrent;
    this.tabPast = tabPast;
    this.tabPending = tabPending;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentRemindersBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means nothing is attached and the root's XML layout parameters are not
    // applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentRemindersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so that the root's layout parameters are resolved, and the attach
    // below happens by hand. A null parent with attachToParent true fails in addView with
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_reminders, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentRemindersBinding bind(@NonNull View rootView) {
    // Any missing required view breaks out to the error below with its id.
    int id;
    // id is set before each lookup, so a break carries the first missing view's id to the error
    // below. Only that one view is reported, even when several are absent.
    missingId: {
      id = R.id.addReminderFab;
      FloatingActionButton addReminderFab = ViewBindings.findChildViewById(rootView, id);
      if (addReminderFab == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.loadingSpinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.reminderList;
      RecyclerView reminderList = ViewBindings.findChildViewById(rootView, id);
      if (reminderList == null) {
        break missingId;
      }

      id = R.id.tabCurrent;
      TextView tabCurrent = ViewBindings.findChildViewById(rootView, id);
      if (tabCurrent == null) {
        break missingId;
      }

      id = R.id.tabPast;
      TextView tabPast = ViewBindings.findChildViewById(rootView, id);
      if (tabPast == null) {
        break missingId;
      }

      id = R.id.tabPending;
      TextView tabPending = ViewBindings.findChildViewById(rootView, id);
      if (tabPending == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all eight views were found. The cast throws ClassCastException if the
      // root is not a FrameLayout.
      return new FragmentRemindersBinding((FrameLayout) rootView, addReminderFab, emptyText,
          loadingSpinner, reminderList, tabCurrent, tabPast, tabPending, toolbar);
    }
    // Turns the numeric id into its resource name so that the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
