/*
 * Checks the first start with no stored servers, and MainActivity's alert helper. The activity is
 * built directly so the splash can be seen while it shows; the wizard must appear only after the
 * splash has gone, together with the welcome dialog and an empty content area. With no servers the
 * menu must enable only adding a server, About and Close.
 */
package com.lanbeza.urmetwebserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTestBase {

    @Test
    public void firstStartShowsSplashThenWizardWelcomeAndMenu() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash instanceof SplashScreenDialog);
        assertTrue(splash.isShowing());
        assertNull(dialog(StartWizardDialogFragment.class));

        waitFor(() -> dialog(StartWizardDialogFragment.class) != null);
        assertFalse(splash.isShowing());
        assertNotNull(dialog(WelcomeDialogFragment.class));
        assertNull(content());

        // Seven rows are expected, and the loop checks the enabled state of each MenuOptions
        // value.
        assertEquals(7, menuRows().getAdapter().getCount());
        for (MainMenu.MenuOptions option : MainMenu.MenuOptions.values()) {
            boolean enabled = option == MainMenu.MenuOptions.NewServer || option == MainMenu.MenuOptions.About
                    || option == MainMenu.MenuOptions.Close;
            // option.name() labels a failed assertion with the option it concerns.
            assertEquals(option.name(), enabled, menuEnabled(option));
        }
    }

    @Test
    public void alertByResourceIdsShowsTitleMessageAndOk() {
        startApp();
        // showAlertDialog takes string resource ids; the fragment's arguments must hold the
        // resolved title and message, plus the OK label under positive_key.
        activity.showAlertDialog(R.string.alert_save_credentials_title, R.string.alert_save_credentials_message);
        idle();
        Bundle alert = dialog(AlertDialogFragment.class).requireArguments();
        assertEquals(activity.getString(R.string.alert_save_credentials_title), alert.getString("title_key"));
        assertEquals(activity.getString(R.string.alert_save_credentials_message), alert.getString("message_key"));
        assertEquals(activity.getString(R.string.alert_button_ok), alert.getString("positive_key"));
    }
}
