package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

/**
 * Binds R.layout.item_bundle. cardRoot and rootView are the same LinearLayout object.
 */
public final class ItemBundleBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView bundleDescription;

  @NonNull
  public final TextView bundleName;

  @NonNull
  public final TextView bundlePrice;

  @NonNull
  public final LinearLayout cardRoot;

  private ItemBundleBinding(@NonNull LinearLayout rootView, @NonNull TextView bundleDescription,
      @NonNull TextView bundleName, @NonNull TextView bundlePrice, @NonNull LinearLayout cardRoot) {
    this.rootView = rootView;
    this.bundleDescription = bundleDescription;
    this.bundleName = bundleName;
    this.bundlePrice = bundlePrice;
    this.cardRoot = cardRoot;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBundleBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBundleBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. A null parent with attachToParent true throws when
    // addView is called.
    View root = inflater.inflate(R.layout.item_bundle, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBundleBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    missingId: {
      // cardRoot is the root itself, so it is cast rather than looked up, because
      // findChildViewById searches only below the root. A root of another type throws
      // ClassCastException here, before any child lookup.
      LinearLayout cardRoot = (LinearLayout) rootView;

      id = R.id.bundleDescription;
      TextView bundleDescription = ViewBindings.findChildViewById(rootView, id);
      if (bundleDescription == null) {
        break missingId;
      }

      id = R.id.bundleName;
      TextView bundleName = ViewBindings.findChildViewById(rootView, id);
      if (bundleName == null) {
        break missingId;
      }

      id = R.id.bundlePrice;
      TextView bundlePrice = ViewBindings.findChildViewById(rootView, id);
      if (bundlePrice == null) {
        break missingId;
      }

      // The root is passed twice on purpose: once as the binding root and once as cardRoot.
      return new ItemBundleBinding(cardRoot, bundleDescription, bundleName,
          bundlePrice, cardRoot);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
