/*
 * Starts the app once and prints its state: whether the first dialog shown was the splash and
 * whether it is still up, which fragment fills the content area, each showing dialog fragment with
 * its message, and each menu row, marking disabled ones.
 */
package com.lanbeza.urmetwebserver;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here, not a test: runs MainActivity under Robolectric, its host, lets the splash
 * pass and prints what the screen then shows. Run: mvn -B -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        startApp();
        // get(0) throws if no dialog was shown during start; the first one shown is expected to be
        // the splash.
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        System.out.println("splash: " + (splash instanceof SplashScreenDialog ? "shown, now " + (splash.isShowing() ? "showing" : "gone") : "none"));
        System.out.println("screen: " + (content() == null ? "empty" : content().getClass().getSimpleName()));
        for (Fragment fragment : fragments().getFragments()) {
            Dialog dialog = fragment instanceof DialogFragment ? ((DialogFragment) fragment).getDialog() : null;
            if (dialog == null || !dialog.isShowing()) continue;
            // android.R.id.message is only present in dialogs with a plain message, so other
            // dialogs print their class name alone.
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + fragment.getClass().getSimpleName() + (message == null ? "" : ": " + message.getText()));
        }
        ListView rows = menuRows();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            // Each row view is built fresh from the adapter, with no view to reuse, to read its
            // label and enabled state.
            View row = rows.getAdapter().getView(i, null, rows);
            System.out.println("menu: " + ((TextView) row).getText() + (row.isEnabled() ? "" : " (disabled)"));
        }
    }
}
