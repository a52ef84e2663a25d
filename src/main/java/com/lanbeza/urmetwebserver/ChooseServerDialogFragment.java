/*
 * Shows the saved servers as a single-choice list inside an AlertDialog. It reports the outcome
 * through one listener: onEdit with the checked server, or onCancel. The positive label is a
 * constructor argument, so other flows such as deleting reuse the same chooser.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

/** Lets the user pick one of the saved servers; the positive button reads "Edit" unless told. */
public class ChooseServerDialogFragment extends DialogFragment {

    public interface ChooseServerToEditDialogListener {
        void onEdit(Server server);
        void onCancel();
    }

    /**
     * String resource id for the positive button; the no-argument constructor passes
     * R.string.edit_button.
     */
    private final int mPositiveTextId;
    private ChooseServerToEditDialogListener mListener;

    public ChooseServerDialogFragment() {
        this(R.string.edit_button);
    }

    public ChooseServerDialogFragment(int positiveTextId) {
        mPositiveTextId = positiveTextId;
    }

    public void setChooseServerToEditDialogListener(ChooseServerToEditDialogListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ServerChooser chooser = new ServerChooser(requireActivity());
        chooser.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The list is read once, when the dialog is built, so servers saved while it is open do
        // not appear.
        chooser.setServers(DataManager.getInstance(requireActivity()).getServers());
        return new AlertDialog.Builder(requireActivity())
                .setView(chooser)
                .setPositiveButton(mPositiveTextId, (dialog, which) -> {
                    if (mListener == null) return;
                    // Pressing the positive button with no row checked counts as cancel, so each
                    // button press with a listener set ends in exactly one callback.
                    Server server = chooser.getSelectedServer();
                    if (server != null) mListener.onEdit(server);
                    else mListener.onCancel();
                })
                .setNegativeButton(R.string.alert_cancel_button, (dialog, which) -> {
                    if (mListener != null) mListener.onCancel();
                })
                .create();
    }
}
