/*
 * Dialog fragment whose title, message and exit flag are stored in its arguments bundle, so the
 * framework can recreate it with the same content. onCreateDialog builds the alert from those
 * arguments. The OK button and onCancel both go through exitIfRequested, which finishes the host
 * activity only when the flag was set.
 */
package com.galtelix.roar.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Error pop-up with a title, a message and an OK button. With exitOnDismiss, the host activity
 * finishes when the user closes the pop-up (OK or back); a dismiss from code leaves it open.
 */
public class ErrorDialogFragment extends DialogFragment {
    public static final String TAG = "ErrorDialogFragment";
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_EXIT_ON_DISMISS = "ARG_EXIT_ON_DISMISS";

    /**
     * Use this factory instead of the constructor: arguments set here survive recreation of the
     * fragment, while plain fields would not.
     */
    public static ErrorDialogFragment newInstance(String title, String message, boolean exitOnDismiss) {
        ErrorDialogFragment fragment = new ErrorDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_EXIT_ON_DISMISS, exitOnDismiss);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(ARG_TITLE))
                .setMessage(getArguments().getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitIfRequested();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel covers the back press and outside taps; the OK path is handled separately in the
        // button's click listener.
        super.onCancel(dialog);
        exitIfRequested();
    }

    /**
     * True while the dialog window is on screen.
     */
    public boolean isShowing() {
        // getDialog can be null, for example before the dialog has been created, hence the null
        // check before isShowing.
        return getDialog() != null && getDialog().isShowing();
    }

    private void exitIfRequested() {
        // getActivity is null once the fragment is detached, so a late callback then finishes
        // nothing.
        if (getArguments().getBoolean(ARG_EXIT_ON_DISMISS) && getActivity() != null) {
            getActivity().finish();
        }
    }
}
