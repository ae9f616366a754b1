package com.zenmetor.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.zenmetor.core.R;

/**
 * Dialog fragment that shows the permission rationale with allow and deny buttons and forwards the
 * choice to the host activity through NoticeDialogListener.
 */
public class CustomDialog extends DialogFragment {

    private static final String TAG = "SURFER: " + CustomDialog.class.getSimpleName();

    /**
     * The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it.
     */
    public interface NoticeDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    NoticeDialogListener listener;

    // Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
    @Override
    public void onAttach(Context context) {
        // If the host does not implement NoticeDialogListener, the cast failure is only logged and
        // listener stays null, so a later button press would throw a NullPointerException.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            listener = (NoticeDialogListener) context;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, log the error
            Output.OutputToConsole(TAG, "[onAttach]", 2, e);
        }
    }

    /**
     * Builds the dialog fresh on every call, so the message and buttons are set here rather than
     * stored as fields.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons pass CustomDialog.this rather than the DialogInterface, so the host gets
        // the fragment and can query or dismiss it.
        builder.setMessage(R.string.permission_rationale)
                .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    // Runs on the main thread after the button is tapped; the dialog is dismissed
                    // by AlertDialog itself.
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the positive button event back to the host activity
                        listener.onDialogPositiveClick(CustomDialog.this);
                    }
                })
                .setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Send the negative button event back to the host activity
                        listener.onDialogNegativeClick(CustomDialog.this);
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
