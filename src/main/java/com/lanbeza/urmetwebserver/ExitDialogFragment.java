/*
 * Shows a two-button confirmation and hands the choice to a listener: the positive button calls
 * onExit and the negative one calls onCancel. Closing it another way, such as with the back key,
 * calls neither method. Without a listener, both buttons just close the dialog.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** Asks whether to close the app. */
public class ExitDialogFragment extends DialogFragment {

    public interface ExitDialogListener {
        void onExit();
        void onCancel();
    }

    private ExitDialogListener mListener;

    public void setExitDialogListener(ExitDialogListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit_button, (dialog, which) -> {
                    if (mListener != null) mListener.onExit();
                })
                .setNegativeButton(R.string.alert_cancel_button, (dialog, which) -> {
                    if (mListener != null) mListener.onCancel();
                })
                .create();
    }
}
