/*
 * Inflates the fragment_bills_utilities layout and exposes its RecyclerView and Toolbar. bind
 * stops early and names the first child ID it cannot find.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

/**
 * Both child references are non-null in every instance, because the constructor is private and
 * only bind calls it.
 */
public final class FragmentBillsUtilitiesBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final RecyclerView serviceList;
    public final Toolbar toolbar;

    private FragmentBillsUtilitiesBinding(LinearLayout rootView, RecyclerView serviceList, Toolbar toolbar) {
        this.rootView = rootView;
        this.serviceList = serviceList;
        this.toolbar = toolbar;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static FragmentBillsUtilitiesBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * parent supplies layout params only. The root is attached later by addView when
     * attachToParent is true, so parent must be non-null in that case.
     */
    public static FragmentBillsUtilitiesBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_bills_utilities, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static FragmentBillsUtilitiesBinding bind(View rootView) {
        int id = R.id.serviceList;
        // serviceList is checked before toolbar, so if both are missing the error names
        // serviceList.
        missingId: {
            RecyclerView serviceList = ViewBindings.findChildViewById(rootView, id);
            if (serviceList == null) {
                break missingId;
            } else {
                id = R.id.toolbar;
                Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
                if (toolbar == null) {
                    break missingId;
                } else {
                    return new FragmentBillsUtilitiesBinding((LinearLayout) rootView, serviceList, toolbar);
                }
            }
        }

        // Converts the failing id to its resource name, so the exception text shows a name instead
        // of a number.
        String missingId = rootView.getResources()
                .getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
