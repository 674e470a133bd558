/*
 * Binds fragment_payment_modal, a LinearLayout-rooted layout, to eleven views: a RecyclerView, two
 * ProgressBars, an EditText and seven TextViews. inflate builds the view tree and optionally adds
 * it to a parent. bind then resolves every required ID in a fixed order. Either all eleven fields
 * are filled and the binding is returned, or the first missing ID is named in a thrown exception.
 * Nothing here configures the views; the binding only locates them.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

public final class FragmentPaymentModalBinding implements ViewBinding {
  /**
   * Returned by getRoot; it must be a LinearLayout for the cast in bind to succeed.
   */
  @NonNull private final LinearLayout rootView;

  /**
   * Only located here; no adapter or layout manager is set by this class.
   */
  @NonNull public final RecyclerView bundleList;

  @NonNull public final TextView bundlesErrorText;

  @NonNull public final ProgressBar bundlesLoading;

  @NonNull public final TextView payButton;

  /**
   * A separate view from payButton, so each is looked up and checked on its own.
   */
  @NonNull public final ProgressBar payButtonLoading;

  @NonNull public final EditText phoneInput;

  @NonNull public final TextView statusText;

  @NonNull public final TextView subtitleText;

  @NonNull public final TextView tabSms;

  @NonNull public final TextView tabWeb;

  @NonNull public final TextView titleText;

  /**
   * Private and reached only from bind, so an instance always holds eleven non-null views.
   */
  private FragmentPaymentModalBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView bundleList, @NonNull TextView bundlesErrorText,
      @NonNull ProgressBar bundlesLoading, @NonNull TextView payButton,
      @NonNull ProgressBar payButtonLoading, @NonNull EditText phoneInput,
      @NonNull TextView statusText, @NonNull TextView subtitleText, @NonNull TextView tabSms,
      @NonNull TextView tabWeb, @NonNull TextView titleText) {
    this.rootView = rootView;
    this.bundleList = bundleList;
    this.bundlesErrorText = bundlesErrorText;
    this.bundlesLoading = bundlesLoading;
    this.payButton = payButton;
    this.payButtonLoading = payButtonLoading;
    this.phoneInput = phoneInput;
    this.statusText = statusText;
    this.subtitleText = subtitleText;
    this.tabSms = tabSms;
    this.tabWeb = tabWeb;
    this.titleText = titleText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPaymentModalBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as inflate(inflater, null, false): nothing is attached, and the root's layout_
    // attributes are not applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPaymentModalBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the layout root that bind needs, not the
    // parent.
    View root = inflater.inflate(R.layout.fragment_payment_modal, parent, false);
    // A true attachToParent requires a non-null parent, since the root is added to it by hand.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPaymentModalBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: a null lookup breaks out, so the constructor runs only when all views were
    // found.
    missingId: {
      // The order of these lookups fixes which ID is reported when more than one is missing.
      id = R.id.bundleList;
      RecyclerView bundleList = ViewBindings.findChildViewById(rootView, id);
      if (bundleList == null) {
        break missingId;
      }
      id = R.id.bundlesErrorText;
      TextView bundlesErrorText = ViewBindings.findChildViewById(rootView, id);
      if (bundlesErrorText == null) {
        break missingId;
      }
      id = R.id.bundlesLoading;
      ProgressBar bundlesLoading = ViewBindings.findChildViewById(rootView, id);
      if (bundlesLoading == null) {
        break missingId;
      }
      id = R.id.payButton;
      TextView payButton = ViewBindings.findChildViewById(rootView, id);
      if (payButton == null) {
        break missingId;
      }
      id = R.id.payButtonLoading;
      ProgressBar payButtonLoading = ViewBindings.findChildViewById(rootView, id);
      if (payButtonLoading == null) {
        break missingId;
      }
      id = R.id.phoneInput;
      EditText phoneInput = ViewBindings.findChildViewById(rootView, id);
      if (phoneInput == null) {
        break missingId;
      }
      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }
      id = R.id.subtitleText;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }
      id = R.id.tabSms;
      TextView tabSms = ViewBindings.findChildViewById(rootView, id);
      if (tabSms == null) {
        break missingId;
      }
      id = R.id.tabWeb;
      TextView tabWeb = ViewBindings.findChildViewById(rootView, id);
      if (tabWeb == null) {
        break missingId;
      }
      id = R.id.titleText;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }
      // Reached only when all eleven lookups succeeded; the cast throws ClassCastException for a
      // root that is not a LinearLayout.
      return new FragmentPaymentModalBinding((LinearLayout) rootView, bundleList, bundlesErrorText,
          bundlesLoading, payButton, payButtonLoading, phoneInput, statusText, subtitleText, tabSms,
          tabWeb, titleText);
    }
    // e.g. if tabSms and tabWeb are both missing, the break happens at tabSms, id holds
    // R.id.tabSms, and only that name is reported.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown rather than returning a binding with null fields, so callers never have to null-check
    // these views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
