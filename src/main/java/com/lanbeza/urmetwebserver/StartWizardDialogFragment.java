/*
 * Offers two choices in an AlertDialog and reports them to a listener: the positive button calls
 * onStart and the negative one calls onExit. The buttons act only through the listener, so without
 * one they merely close the dialog. Other ways of closing it, such as the back key, call neither
 * method.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** Shown while no server is saved: start adding one, or exit. */
public class StartWizardDialogFragment extends DialogFragment {

    public interface StartWizardDialogListener {
        void onExit();
        void onStart();
    }

    private StartWizardDialogListener mListener;

    public void setStartWizardDialogListener(StartWizardDialogListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.start_wizard_message)
                .setPositiveButton(R.string.start_button, (dialog, which) -> {
                    if (mListener != null) mListener.onStart();
                })
                .setNegativeButton(R.string.exit_button, (dialog, which) -> {
                    if (mListener != null) mListener.onExit();
                })
                .create();
    }
}
