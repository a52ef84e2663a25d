/*
 * Lets Robolectric tests drive the real MainActivity. Setup grants the runtime permissions,
 * startApp launches the activity and waits for its first screen, and teardown stops the activity
 * and closes the database helper. The helpers in between seed servers, fake a connected Wi-Fi
 * network, find dialogs by their class-name tag, tap buttons and list rows, and step the drawer's
 * animation. Background threads do real work while the main looper is paused, so waitFor
 * alternates between running queued main-thread tasks and short sleeps until a condition holds.
 */
package com.lanbeza.urmetwebserver;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Runs MainActivity as a user does: permissions granted at the prompt, the splash let pass. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Set by startApp and null in tests that never start the app, which closeApp allows for.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity starts, so its permission checks succeed.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void closeApp() {
        if (controller != null) controller.pause().stop().destroy();
        // Closes the database helper of this test's application once the activity is gone.
        DataManager.getInstance(context()).close();
    }

    /** Starts MainActivity and waits until the splash has given way to the first screen. */
    protected MainActivity startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The first screen is either a fragment in main_content or, when no server is saved, the
        // start-wizard dialog.
        waitFor(() -> content() != null || dialog(StartWizardDialogFragment.class) != null);
        return activity;
    }

    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 15 seconds of wall-clock time; going past it fails the test with "timed
        // out".
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Draining the main looper first lets callbacks posted from background threads run
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // Idling only runs what is already queued, so the sleep gives background threads
                // real time to post more.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static Server saveServer(String name, String domain, String ip, String network) {
        Server server = new Server();
        server.setName(name);
        server.setDomain(domain);
        server.setIpAddress(ip);
        server.setPreferredNetwork(network);
        // saveServer assigns the id, so the returned object is ready for lookups by id.
        DataManager.getInstance(context()).saveServer(server);
        return server;
    }

    protected static void connectWifi(String ssid) {
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is wrapped in double quotes, which is how WifiInfo reports a named network.
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(wifi).setConnectionInfo(info);
    }

    protected FragmentManager fragments() {
        return activity.getSupportFragmentManager();
    }

    protected Fragment content() {
        return fragments().findFragmentById(R.id.main_content);
    }

    /** The newest dialog of that class that is on screen, or null. */
    protected <T extends DialogFragment> T dialog(Class<T> type) {
        // Dialogs are found by the tag they were shown with, their class name; findFragmentByTag
        // gives the latest one added with that tag.
        T dialog = type.cast(fragments().findFragmentByTag(type.getName()));
        // A fragment that is still added but whose dialog is gone or hidden counts as absent.
        return dialog != null && dialog.getDialog() != null && dialog.getDialog().isShowing() ? dialog : null;
    }

    /** Taps a button (DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE) of a dialog. */
    protected static void click(DialogFragment dialog, int which) {
        ((AlertDialog) dialog.getDialog()).getButton(which).performClick();
        // Idling runs what follows the click, such as the dismissal and the listener callbacks.
        idle();
    }

    protected static void clickOk(DialogFragment dialog) {
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /** The first view of that class under a dialog's window. */
    protected static <T extends View> T find(DialogFragment dialog, Class<T> type) {
        // Searching from the window's decor view finds views added with setView as well as the
        // dialog's own.
        return find(dialog.requireDialog().getWindow().getDecorView(), type);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The search is depth-first: the view itself is checked first, then its children in order,
        // and the first match wins.
        if (type.isInstance(view)) return type.cast(view);
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    protected static void tap(ListView list, int position) {
        // The position is passed as the row id too, matching ArrayAdapter's ids, and the clicked
        // view is a row built by the adapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    /** Checks a server in the chooser dialog and taps its positive button. */
    protected void choose(int position) {
        ChooseServerDialogFragment chooser = dialog(ChooseServerDialogFragment.class);
        // The row must be checked first, because the positive button reads the chooser's
        // selection.
        tap(find(chooser, ServerChooser.class), position);
        clickOk(chooser);
    }

    protected ListView menuRows() {
        return activity.findViewById(R.id.menu_entries);
    }

    /** Taps a row of the drawer menu; a disabled row does nothing, as on screen. */
    protected void menu(MainMenu.MenuOptions option) {
        // Rows are addressed by the option's ordinal, so the menu's rows must follow the enum's
        // order.
        tap(menuRows(), option.ordinal());
    }

    /** Plays the drawer's slide, frame by frame, as drawing would, and tells whether it ended open. */
    protected boolean menuOpened() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // 60 frames of 16 ms cover about one second of animation, and computeScroll advances the
        // drawer's scroller on each frame.
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        return activity.isMenuOpen();
    }

    protected boolean menuEnabled(MainMenu.MenuOptions option) {
        ListView rows = menuRows();
        // Builds a fresh row view from the adapter and reads the enabled state a user would see.
        return rows.getAdapter().getView(option.ordinal(), null, rows).isEnabled();
    }
}
