package com.lanbeza.urmetwebserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Map;

import panel.PanelWebServer;

public class ServerPageTest extends AppTestBase {

    private PanelWebServer panel;
    private Server home;

    @Before
    public void startPanel() throws Exception {
        // The map gives the user/password pairs the panel accepts, so a pair such as admin/wrong
        // is refused.
        panel = new PanelWebServer(80, Map.of("admin", "1234", "guest", "abcd"));
        home = saveServer("Home", "home", "127.0.0.1", "HomeNet");
        connectWifi("HomeNet");
    }

    @After
    public void stopPanel() {
        panel.stop();
    }

    private WebView webView() {
        return content().requireView().findViewById(R.id.web_view);
    }

    private String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private int connectionIcon() {
        // Compares the resource id the connection icon's drawable was created from, so ic_home and
        // ic_tree tell a local connection from a remote one.
        return shadowOf(((ImageView) activity.findViewById(R.id.connection_type)).getDrawable()).getCreatedFromResId();
    }

    /** Submits the page's login form, as the WebView does through the JSCallback object the fragment added. */
    private void submit(String user, String password) throws Exception {
        // The fragment registers a JavaScript interface named JSCallback; calling its doIt by
        // reflection does what the page script would, without running JavaScript.
        Object callback = shadowOf(webView()).getJavascriptInterface("JSCallback");
        Method doIt = callback.getClass().getMethod("doIt", String.class, String.class);
        // setAccessible lets the call go through even when the callback's class is not public.
        doIt.setAccessible(true);
        doIt.invoke(callback, user, password);
    }

    private AlertDialogFragment login(String user, String password) throws Exception {
        submit(user, password);
        // The login answer arrives asynchronously, so the helper polls for the popup instead of
        // checking at once.
        waitFor(() -> dialog(AlertDialogFragment.class) != null);
        return dialog(AlertDialogFragment.class);
    }

    private Server saved() {
        // Reads the stored server afresh each time, because the home field only holds the state
        // from setup.
        return DataManager.getInstance(context()).getServerById(home.getId());
    }

    @Test
    public void localAddressOnThePreferredNetworkElseRemote() {
        startApp();
        assertEquals("http://127.0.0.1", loadedUrl());
        assertEquals(R.drawable.ic_home, connectionIcon());
        closeApp();

        connectWifi("CoffeeShop");
        startApp();
        assertEquals("https://home.panel.example", loadedUrl());
        assertEquals(R.drawable.ic_tree, connectionIcon());
        closeApp();

        connectWifi("HomeNet");
        ((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        startApp();
        assertEquals("https://home.panel.example", loadedUrl());
    }

    @Test
    public void goodLoginOffersToSaveTheCredentialsThenToUpdateThem() throws Exception {
        startApp();
        // The first good login, with nothing saved yet, offers to save; a later good login with
        // other credentials offers to update them instead.
        AlertDialogFragment popup = login("admin", "1234");
        assertEquals(context().getString(R.string.alert_save_credentials_title), popup.requireArguments().getString("title_key"));
        clickOk(popup);
        assertEquals("admin", saved().getUsername());
        assertEquals("1234", saved().getPassword());
        assertEquals(Server.ELoggedInStatus.LoggedIn, saved().getLoggedIn());
        // After the save, the page is told to run its firstLogin function through a javascript:
        // URL.
        assertEquals("javascript:(function(){firstLogin();})()", loadedUrl());

        popup = login("guest", "abcd");
        assertEquals(context().getString(R.string.alert_update_credentials_title), popup.requireArguments().getString("title_key"));
        clickOk(popup);
        assertEquals("guest", saved().getUsername());
    }

    @Test
    public void wrongOrUnreachableLoginFailsAndSavesNothing() throws Exception {
        startApp();
        AlertDialogFragment popup = login("admin", "wrong");
        // The failure text is passed under message_key, unlike the save and update popups, which
        // are checked by title_key.
        assertEquals(context().getString(R.string.alert_login_failed_title), popup.requireArguments().getString("message_key"));
        clickOk(popup);

        // With the panel stopped, even correct credentials fail, so an unreachable server is
        // handled like a wrong password and nothing is stored.
        panel.stop();
        popup = login("admin", "1234");
        assertEquals(context().getString(R.string.alert_login_failed_title), popup.requireArguments().getString("message_key"));
        assertEquals("", saved().getUsername());
        assertEquals(Server.ELoggedInStatus.NotLoggedIn, saved().getLoggedIn());
    }

    @Test
    public void doNotAskAgainStopsTheCredentialsPopup() throws Exception {
        startApp();
        AlertDialogFragment popup = login("admin", "1234");
        // Ticking the popup's checkbox and answering No stores doNotAskAgain; after a restart a
        // good login must go straight to firstLogin with no popup and no saved user name.
        find(popup, CheckBox.class).setChecked(true);
        click(popup, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(saved().getDoNotAskAgain());
        closeApp();

        startApp();
        submit("guest", "abcd");
        waitFor(() -> "javascript:(function(){firstLogin();})()".equals(loadedUrl()));
        assertNull(dialog(AlertDialogFragment.class));
        assertEquals("", saved().getUsername());
    }

    @Test
    public void savedCredentialsFillOnlyTheServersOwnPages() {
        home.setUsername("admin");
        home.setPassword("1234");
        DataManager.getInstance(context()).saveServer(home);
        startApp();
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // A page from another host gets no credentials, so the last loaded URL stays the start
        // address.
        client.onPageFinished(webView(), "http://other.example/login");
        assertEquals("http://127.0.0.1", loadedUrl());
        client.onPageFinished(webView(), "http://127.0.0.1/");
        // Only the server's own address gets a loaded URL that carries the saved password as a
        // value attribute.
        assertTrue(loadedUrl().contains("value=\"1234\""));
    }

    @Test
    public void selfSignedCertificateOfTheHostIsTakenUnlessItHasAnotherFault() {
        // Records whether the client calls proceed or cancel, without needing a real handler.
        class Answer extends SslErrorHandler {
            String given;
            @Override public void proceed() { given = "proceed"; }
            @Override public void cancel() { given = "cancel"; }
        }
        startApp();
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // The certificate is issued to and by the server's own host, so it is self-signed for
        // 127.0.0.1.
        SslCertificate certificate = new SslCertificate("CN=127.0.0.1", "CN=127.0.0.1", new Date(0), new Date(0));
        Answer answer = new Answer();
        client.onReceivedSslError(webView(), answer, new SslError(SslError.SSL_UNTRUSTED, certificate, "https://127.0.0.1"));
        // An untrusted certificate alone is accepted; adding an expiry fault must cancel the load
        // and reveal the error view.
        assertEquals("proceed", answer.given);

        SslError expired = new SslError(SslError.SSL_EXPIRED, certificate, "https://127.0.0.1");
        expired.addError(SslError.SSL_UNTRUSTED);
        client.onReceivedSslError(webView(), answer, expired);
        assertEquals("cancel", answer.given);
        assertEquals(View.VISIBLE, content().requireView().findViewById(R.id.web_view_error).getVisibility());
    }

    @Test
    public void unreachableServerShowsTheErrorView() {
        startApp();
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        View error = content().requireView().findViewById(R.id.web_view_error);
        client.onReceivedError(webView(), WebViewClient.ERROR_AUTHENTICATION, "auth", "http://127.0.0.1");
        // An authentication error leaves the error view hidden, while a failed host lookup shows
        // it.
        assertEquals(View.GONE, error.getVisibility());
        client.onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1");
        assertEquals(View.VISIBLE, error.getVisibility());
    }

    @Test
    public void serverListAndExitLogOut() {
        saveServer("Office", "office", "127.0.0.1", "HomeNet");
        startApp();
        // Tapping a row opens that server's page; its WebView is kept because leaving the page
        // replaces the fragment.
        tap(content().requireView().findViewById(R.id.server_list), 0);
        WebView page = webView();
        menu(MainMenu.MenuOptions.ServerList);
        // Returning to the list loads logout.cgi on the old page and then shows HomeFragment.
        assertEquals("http://127.0.0.1/user/logout.cgi", shadowOf(page).getLastLoadedUrl());
        assertTrue(content() instanceof HomeFragment);

        tap(content().requireView().findViewById(R.id.server_list), 1);
        page = webView();
        menu(MainMenu.MenuOptions.Close);
        clickOk(dialog(ExitDialogFragment.class));
        assertEquals("http://127.0.0.1/user/logout.cgi", shadowOf(page).getLastLoadedUrl());
        // Exit only finishes the activity after the logout page has finished loading, so here
        // onPageFinished for logout.cgi is delivered by hand before finishing is expected.
        assertTrue(!activity.isFinishing());
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://127.0.0.1/user/logout.cgi");
        idle();
        assertTrue(activity.isFinishing());
    }
}
