/*
 * Inflates fragment_conversation_list and collects its RecyclerView, a MaterialCardView, a
 * FloatingActionButton and a toolbar into one holder with a FrameLayout root. Each inflate
 * overload goes through bind, which must find all four children before it constructs anything. A
 * missing child ends in a NullPointerException that names its ID.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ke.co.ulizianowai.lumiapp.R;

public final class FragmentConversationListBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final RecyclerView conversationList;
    /**
     * Typed as MaterialCardView. The lookup returns whatever view has this ID, so a view of
     * another type there fails with a ClassCastException when assigned in bind.
     */
    public final MaterialCardView lumiFab;
    public final FloatingActionButton newMessageFab;
    public final Toolbar toolbar;

    private FragmentConversationListBinding(FrameLayout rootView, RecyclerView conversationList, MaterialCardView lumiFab, FloatingActionButton newMessageFab, Toolbar toolbar) {
        this.rootView = rootView;
        this.conversationList = conversationList;
        this.lumiFab = lumiFab;
        this.newMessageFab = newMessageFab;
        this.toolbar = toolbar;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    /**
     * No parent and no attach, so the caller must add getRoot to a container itself.
     */
    public static FragmentConversationListBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent goes to the inflater only for layout params. addView attaches the root later when
     * attachToParent is true, which requires a non-null parent, and it stays attached even if bind
     * then throws.
     */
    public static FragmentConversationListBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_conversation_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentConversationListBinding bind(View rootView) {
        int id = R.id.conversationList;
        // The lookup order is conversationList, lumiFab, newMessageFab, toolbar. The first null
        // found breaks out with id still set to that view.
        missingId: {
            RecyclerView conversationList = ViewBindings.findChildViewById(rootView, id);
            if (conversationList == null) {
                break missingId;
            } else {
                id = R.id.lumiFab;
                MaterialCardView lumiFab = ViewBindings.findChildViewById(rootView, id);
                if (lumiFab == null) {
                    break missingId;
                } else {
                    id = R.id.newMessageFab;
                    FloatingActionButton newMessageFab = ViewBindings.findChildViewById(rootView, id);
                    if (newMessageFab == null) {
                        break missingId;
                    } else {
                        id = R.id.toolbar;
                        Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                        if (toolbar == null) {
                            break missingId;
                        } else {
                            return new FragmentConversationListBinding((FrameLayout) rootView, conversationList, lumiFab, newMessageFab, toolbar);
                        }
                    }
                }
            }
        }

        // Only reachable after a break, when id holds the missing view's ID.
        String missingId = rootView.getResources()
                .getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
