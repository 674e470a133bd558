/*
 * Wraps the fragment_chats layout, whose FrameLayout root holds a RecyclerView, a TextView, a
 * ProgressBar, a second FrameLayout and a toolbar. inflate creates the tree, and bind resolves the
 * five children in order. The first child not found stops bind with a NullPointerException that
 * names it. The holder stores only these references and has no other state.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

/**
 * Constructed only through bind, after all five lookups succeed.
 */
public final class FragmentChatsBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final TextView emptyText;
    public final ProgressBar loadingSpinner;
    public final RecyclerView sessionList;
    /**
     * A FrameLayout child separate from rootView, which bind requires to exist under the root.
     */
    public final FrameLayout switchingOverlay;
    public final Toolbar toolbar;

    private FragmentChatsBinding(FrameLayout rootView, TextView emptyText, ProgressBar loadingSpinner, RecyclerView sessionList, FrameLayout switchingOverlay, Toolbar toolbar) {
        this.rootView = rootView;
        this.emptyText = emptyText;
        this.loadingSpinner = loadingSpinner;
        this.sessionList = sessionList;
        this.switchingOverlay = switchingOverlay;
        this.toolbar = toolbar;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static FragmentChatsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater always gets attachToRoot false. A true attachToParent adds the root with
     * addView, which needs a non-null parent and runs before bind checks the children.
     */
    public static FragmentChatsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_chats, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentChatsBinding bind(View rootView) {
        int id = R.id.emptyText;
        // id is set before each lookup, so when a break leaves the block, id names the missing
        // view, and the views after it are never searched.
        missingId: {
            TextView emptyText = ViewBindings.findChildViewById(rootView, id);
            if (emptyText == null) {
                break missingId;
            } else {
                id = R.id.loadingSpinner;
                ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
                if (loadingSpinner == null) {
                    break missingId;
                } else {
                    id = R.id.sessionList;
                    RecyclerView sessionList = ViewBindings.findChildViewById(rootView, id);
                    if (sessionList == null) {
                        break missingId;
                    } else {
                        id = R.id.switchingOverlay;
                        FrameLayout switchingOverlay = ViewBindings.findChildViewById(rootView, id);
                        if (switchingOverlay == null) {
                            break missingId;
                        } else {
                            id = R.id.toolbar;
                            Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                            if (toolbar == null) {
                                break missingId;
                            } else {
                                // rootView must be a FrameLayout for this cast. Otherwise a
                                // ClassCastException is thrown, and only after all children were
                                // found.
                                return new FragmentChatsBinding((FrameLayout) rootView, emptyText, loadingSpinner, sessionList, switchingOverlay, toolbar);
                            }
                        }
                    }
                }
            }
        }

        // getResourceName gives the full resource name of the failing id for the error text.
        String missingId = rootView.getResources()
                .getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
