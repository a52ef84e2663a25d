/*
 * Shows the welcome message with a tickable box and one OK button, and reads the box only when the
 * dialog closes. If the dialog closes with the box ticked, onDismiss records true under
 * pref_key_do_not_ask in the default shared preferences.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/** The welcome text; closed with "do not show again" ticked, it is not shown at start any more. */
public class WelcomeDialogFragment extends DialogFragment {

    private CheckBox mDoNotShowAgain;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mDoNotShowAgain = new CheckBox(requireActivity());
        mDoNotShowAgain.setText(R.string.do_not_show_again);
        return new AlertDialog.Builder(requireActivity())
                .setMessage(R.string.welcome_message)
                .setView(mDoNotShowAgain)
                .setPositiveButton(R.string.alert_button_ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Preferences are written only while an activity is attached. An unticked close leaves an
        // earlier true value as it is.
        if (mDoNotShowAgain.isChecked() && getActivity() != null) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("pref_key_do_not_ask", true).apply();
        }
    }
}
