package com.lanbeza.urmetwebserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

import panel.PanelWebServer;

public class PushTest extends AppTestBase {

    private PanelWebServer panel;
    private Server home;
    private Server office;

    @Before
    public void startPanel() throws Exception {
        panel = new PanelWebServer(80, Map.of());
        home = saveServer("Home", "home", "127.0.0.1", null);
        office = saveServer("Office", "office", "127.0.0.1", null);
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    private void logIn(Server server) {
        // The change only matters once it is saved back through DataManager, so the helper writes
        // the server after setting the status.
        server.setLoggedIn(Server.ELoggedInStatus.LoggedIn);
        DataManager.getInstance(context()).saveServer(server);
    }

    private static String registration(Server server) {
        // Registrations are expected as "<server id>: <token>", so a server with id 3 gives "3: "
        // followed by the token; the Task is already complete, so getResult returns at once.
        return server.getId() + ": " + FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
    }

    /** The registrations once count have arrived and a moment has passed for any more. */
    private List<String> registrations(int count) throws InterruptedException {
        waitFor(() -> panel.registrations().size() >= count);
        // The 300 ms pause gives a stray extra registration time to arrive, so the equality checks
        // on the whole list can catch it.
        Thread.sleep(300);
        return panel.registrations();
    }

    private String openedUrl() {
        return shadowOf((WebView) content().requireView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void startRegistersTheTokenWithTheLoggedInServersOnly() throws Exception {
        logIn(office);
        startApp();
        // Home is saved but not logged in, so the list must hold exactly one registration, the one
        // for office.
        assertEquals(List.of(registration(office)), registrations(1));
    }

    @Test
    public void deleteRegistersTheRemainingServersAgain() throws Exception {
        logIn(home);
        logIn(office);
        startApp();
        // Both start-up registrations are awaited first, so a third entry can only come from the
        // delete; choose(0) removes Home, and office alone must register again, making three in
        // total.
        registrations(2);
        menu(MainMenu.MenuOptions.DeleteServer);
        choose(0);
        clickOk(dialog(AlertDialogFragment.class));
        assertEquals(registration(office), registrations(3).get(2));
        assertEquals(3, panel.registrations().size());
    }

    @Test
    public void alarmInTheBackgroundNotifiesAndOpensItsServerOnReturn() {
        startApp();
        // Pausing and stopping the activity puts the app in the background, where the alarm must
        // become a notification instead of opening a page.
        controller.pause().stop();
        AlarmMessagingService service = Robolectric.setupService(AlarmMessagingService.class);
        // server_id is passed as a string because RemoteMessage data is a map of strings.
        service.onMessageReceived(new RemoteMessage(Map.of("server_id", String.valueOf(office.getId()), "event_id", "E7")));

        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        // The notification's content intent must target MainActivity, so tapping it leads back
        // into the app.
        assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        // On return to the foreground the office page must open with E7 as the data parameter.
        controller.restart().resume();
        idle();
        assertEquals(office.getId(), ((ServerViewFragment) content()).getServer().getId());
        assertEquals("https://office.panel.example?mode=rec&data=E7", openedUrl());
    }

    @Test
    public void alarmStoredBeforeStartOpensItsServer() {
        // commit writes synchronously, so extra_server_id and extra_event_id are stored before the
        // activity is built and reads them at start.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putLong("extra_server_id", office.getId()).putString("extra_event_id", "E9").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        assertEquals(office.getId(), ((ServerViewFragment) content()).getServer().getId());
        assertEquals("https://office.panel.example?mode=rec&data=E9", openedUrl());
        // The stored id must be consumed, so a later start does not open the same alarm again.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(context()).contains("extra_server_id"));
    }
}
