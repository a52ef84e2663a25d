/*
 * Builds a generic AlertDialog from string arguments and reports what the user did to a listener
 * that is set before showing. A positive tap calls onOkClicked, while the negative button only
 * closes the dialog. Every dismissal goes through onDismiss, which reports a ticked box through
 * onChecked and then calls onClosed. So onOkClicked, when it happens, always comes before both.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message dialog filled from its arguments: title_key, message_key, positive_key and
 * negative_key (a null one is left out), and do_not_ask_again for a "do not ask again" box.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * onChecked fires only at dismissal, and only when the box was requested and is ticked.
     */
    public interface AlertDialogListener {
        void onOkClicked();
        void onChecked();

        /** Called when the dialog has closed, whichever way. */
        default void onClosed() {
        }
    }

    private AlertDialogListener mListener;
    /**
     * Null unless do_not_ask_again was true; onDismiss relies on that to skip the box check.
     */
    private CheckBox mDoNotAskAgain;

    public void setListener(AlertDialogListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle arguments = requireArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity())
                .setTitle(arguments.getString("title_key"))
                .setMessage(arguments.getString("message_key"));
        String positive = arguments.getString("positive_key");
        if (positive != null) builder.setPositiveButton(positive, (dialog, which) -> {
            if (mListener != null) mListener.onOkClicked();
        });
        String negative = arguments.getString("negative_key");
        // With a null click listener the button just dismisses, and that dismissal still reaches
        // onDismiss.
        if (negative != null) builder.setNegativeButton(negative, null);
        if (arguments.getBoolean("do_not_ask_again")) {
            mDoNotAskAgain = new CheckBox(requireActivity());
            mDoNotAskAgain.setText(R.string.do_not_ask_again);
            builder.setView(mDoNotAskAgain);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Without a listener, dismissal is silent.
        if (mListener == null) return;
        if (mDoNotAskAgain != null && mDoNotAskAgain.isChecked()) mListener.onChecked();
        mListener.onClosed();
    }
}
