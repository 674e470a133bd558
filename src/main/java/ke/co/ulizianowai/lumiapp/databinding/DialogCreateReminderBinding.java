/*
 * Inflates the dialog_create_reminder layout and holds typed references to its Spinner and two
 * EditText inputs. Both inflate overloads end in bind, which looks up each required child and
 * either builds the holder or throws with the name of the first ID it could not find.
 */
package ke.co.ulizianowai.lumiapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import ke.co.ulizianowai.lumiapp.R;

/**
 * Only bind creates instances, through the private constructor, so any instance has all three
 * child references non-null.
 */
public final class DialogCreateReminderBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final Spinner prioritySpinner;
    public final EditText taskInput;
    public final EditText timeInput;

    private DialogCreateReminderBinding(LinearLayout rootView, Spinner prioritySpinner, EditText taskInput, EditText timeInput) {
        this.rootView = rootView;
        this.prioritySpinner = prioritySpinner;
        this.taskInput = taskInput;
        this.timeInput = timeInput;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Uses no parent and does not attach, so the root gets no layout params from a container and
     * the caller must place it.
     */
    public static DialogCreateReminderBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater never attaches the root. When attachToParent is true, addView attaches it
     * afterwards, so parent must then be non-null. Attaching happens before bind, so a failed bind
     * still leaves the root inside parent.
     */
    public static DialogCreateReminderBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.dialog_create_reminder, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static DialogCreateReminderBinding bind(View rootView) {
        int id = R.id.prioritySpinner;
        // The lookups run in the order prioritySpinner, taskInput, timeInput. id is set before
        // each search, so a break leaves this block with id holding the view that failed.
        missingId: {
            Spinner prioritySpinner = ViewBindings.findChildViewById(rootView, id);
            if (prioritySpinner == null) {
                break missingId;
            } else {
                id = R.id.taskInput;
                EditText taskInput = ViewBindings.findChildViewById(rootView, id);
                if (taskInput == null) {
                    break missingId;
                } else {
                    id = R.id.timeInput;
                    EditText timeInput = ViewBindings.findChildViewById(rootView, id);
                    if (timeInput == null) {
                        break missingId;
                    } else {
                        // The cast needs the layout's root to be a LinearLayout. It is reached
                        // only after all three children are found.
                        return new DialogCreateReminderBinding((LinearLayout) rootView, prioritySpinner, taskInput, timeInput);
                    }
                }
            }
        }

        String missingId = rootView.getResources()
                .getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
