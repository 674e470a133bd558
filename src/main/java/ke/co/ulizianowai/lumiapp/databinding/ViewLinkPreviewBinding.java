/*
 * Binds the view_link_preview layout: a LinearLayout with a domain label, a thumbnail and a title.
 * The message item bindings call bind on the subtree they find under R.id.linkPreview, and the
 * layout can also be inflated alone through inflate. bind looks up each child by id and throws
 * naming the first one that is missing.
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

public final class ViewLinkPreviewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView linkPreviewDomain;

  @NonNull
  public final ImageView linkPreviewThumb;

  @NonNull
  public final TextView linkPreviewTitle;

  private ViewLinkPreviewBinding(@NonNull LinearLayout rootView,
      @NonNull TextView linkPreviewDomain, @NonNull ImageView linkPreviewThumb,
      @NonNull TextView linkPreviewTitle) {
    this.rootView = rootView;
    this.linkPreviewDomain = linkPreviewDomain;
    this.linkPreviewThumb = linkPreviewThumb;
    this.linkPreviewTitle = linkPreviewTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewLinkPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewLinkPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params; the inflated root is what bind receives.
    View root = inflater.inflate(R.layout.view_link_preview, parent, false);
    // attachToParent true with a null parent throws NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewLinkPreviewBinding bind(@NonNull View rootView) {
    // Any missing child view breaks out to the error below with its id.
    int id;
    // Checks run in the order domain, thumbnail, title, so a message item whose preview lacks both
    // the thumbnail and the title reports only linkPreviewThumb.
    missingId: {
      id = R.id.linkPreviewDomain;
      TextView linkPreviewDomain = ViewBindings.findChildViewById(rootView, id);
      if (linkPreviewDomain == null) {
        break missingId;
      }

      id = R.id.linkPreviewThumb;
      ImageView linkPreviewThumb = ViewBindings.findChildViewById(rootView, id);
      if (linkPreviewThumb == null) {
        break missingId;
      }

      id = R.id.linkPreviewTitle;
      TextView linkPreviewTitle = ViewBindings.findChildViewById(rootView, id);
      if (linkPreviewTitle == null) {
        break missingId;
      }

      // When nested, rootView is the view found under R.id.linkPreview, so that view must itself
      // be a LinearLayout or this cast throws ClassCastException.
      return new ViewLinkPreviewBinding((LinearLayout) rootView, linkPreviewDomain, linkPreviewThumb,
          linkPreviewTitle);
    }
    // Reached only by break; the resource name of the failing id goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
