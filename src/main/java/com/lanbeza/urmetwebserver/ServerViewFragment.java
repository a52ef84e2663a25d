/*
 * Logs into a server's web interface inside a WebView. onCreateView builds the start URL from the
 * server and connection type, loads it, and after each finished page fills the login form with the
 * stored credentials and redirects its submission to a JavaScript bridge; the bridge runs
 * WebServerLoginCheck, whose callbacks either offer to save or update credentials, mark the server
 * logged in and register for push notifications, or show a failure popup. logout loads the logout
 * page, and onPageFinished reacts to it by destroying the WebView and, when exiting, finishing the
 * activity. The server, connection type, event id and listener are read in onCreateView, so they
 * must be set before it runs.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.MyElkronHomeHandler;
import com.lanbeza.urmetwebserver.data.Server;
import com.lanbeza.urmetwebserver.data.WebServerLoginCheck;

import org.json.JSONObject;

import java.util.Locale;

public class ServerViewFragment extends Fragment implements WebServerLoginCheck.WebServerLoginListener {

    public interface ServerViewListener {
        void onPageLoading();
        void onPageLoaded();
        void showPopup(int titleId, int messageId, int positiveTextId, int negativeTextId, boolean showDoNotAskAgain, AlertDialogFragment.AlertDialogListener dialogEventsListener);
    }

    public enum CONNECTION_TYPE
    {LOCAL, REMOTE}

    private ServerViewListener listener = null;

    private WebView mWebView;
    private String mUrl;
    private String eventId;
    private Server mServer;

    /**
     * Set by logout(boolean) and read when the logout page finishes loading.
     */
    private boolean appIsExiting;

    private CONNECTION_TYPE mServerType;
    private TextView mErrorView;
    /**
     * URL of the last finished page with one trailing slash removed; isLogged compares it to mUrl.
     */
    private String mCurrentUrl;
    /**
     * Credentials from a successful login, held until the user confirms the save popup.
     */
    private String newUsername;
    private String newPassword;

    public ServerViewFragment() {
    }

    /**
     * Example: event id 42 turns mUrl into mUrl + "?mode=rec&data=42".
     */
    private static final String QUERY_STRING_KEY = "?mode=rec&data=";

    public void setEventId(String id) {
        eventId = id;
    }

    public void setServerViewListener(ServerViewListener l) {
        Log.d("ServerViewFragment","setServerViewListener with value " + "null " + (l == null));
        listener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.server_view_fragment, container, false);
        Log.d("ServerViewFragment","onCreateView");

        if (listener != null) listener.onPageLoading();

        mErrorView = v.findViewById(R.id.web_view_error);
        mWebView = v.findViewById(R.id.web_view);
        // Without a WebView the error view is shown and no URL is loaded.
        if (mWebView == null) {
            if (mErrorView != null) mErrorView.setVisibility(View.VISIBLE);
            return v;
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setAllowFileAccess (true);
        mWebView.getSettings().setAllowContentAccess (true);
        mWebView.getSettings().setDomStorageEnabled (true);
        mWebView.getSettings().setSaveFormData(false);
        mWebView.clearCache(true);

        // The client below keeps this reference, so a later setServer call does not change which
        // credentials it fills in.
        final Server server = getServer();
        // One-element array so the anonymous client can update it; it counts form-fill passes so
        // that firstLogin() is requested at most once.
        final int pageLoadCount[] = {0};
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                mCurrentUrl = url;
                if (mCurrentUrl.charAt(mCurrentUrl.length() - 1) == '/')
                    mCurrentUrl = url.substring(0, url.length() - 1);

                if (url.endsWith("/user/logout.cgi")) {
                    //check logout success
                    if (appIsExiting && getActivity() != null) {
                        // The WebView is hidden at once; posting, even with no delay, defers
                        // destroying it and finishing the activity until this callback has
                        // returned.
                        mWebView.setVisibility(View.INVISIBLE);

                        //close activity
                        new Handler(Looper.getMainLooper()).postDelayed(
                                () -> {
                                    mWebView.destroy();
                                    getActivity().finish();
                                },
                                0
                        );
                    }
                    else {
                        mWebView.destroy();
                    }
                } else {
                    // fill in the login form and route its submission to JSCallback
                    String username = server.getUsername();
                    String password = server.getPassword();
                    // JSONObject.quote turns each credential into an escaped JavaScript string
                    // literal, so quotes inside it cannot end the script. The form's action
                    // becomes a javascript: URL that calls JSCallback.doIt with the typed values.
                    // The counter is compared before it is incremented: the first page sees 0 and
                    // may call firstLogin(), later pages see 1 or more and never do; firstLogin()
                    // also needs both credentials non-empty.
                    String js = "javascript:(function(){"
                            + "document.getElementsByName(\"user\")[0].value=" + JSONObject.quote(username) + ";"
                            + "document.getElementsByName(\"pwd\")[0].value=" + JSONObject.quote(password) + ";"
                            + "document.getElementsByName(\"login\")[0].action=\"javascript:window.JSCallback.doIt(document.getElementsByName(\\\"user\\\")[0].value,document.getElementsByName(\\\"pwd\\\")[0].value);\";"
                            + (pageLoadCount[0]++ < 1 && username != null && !username.isEmpty() && password != null && !password.isEmpty() ? "firstLogin();" : "")
                            + "})()";
                    if (ServerViewFragment.this.listener != null) ServerViewFragment.this.listener.onPageLoaded();
                    // only the server's own pages get the credentials
                    if (hostMatches(Uri.parse(url).getHost(), Uri.parse(mUrl).getHost())) view.loadUrl(js);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The load is cancelled and reported as a failed handshake unless the
                // untrusted-issuer flag is set and none of the date or invalid flags are; a name
                // mismatch flag alongside it does not cancel here.
                if (!error.hasError(SslError.SSL_UNTRUSTED) || error.hasError(SslError.SSL_NOTYETVALID) || error.hasError(SslError.SSL_EXPIRED) || error.hasError(SslError.SSL_DATE_INVALID) || error.hasError(SslError.SSL_INVALID)) {
                    handler.cancel();
                    // Routing through onReceivedError reuses its logging and error-view handling;
                    // ERROR_FAILED_SSL_HANDSHAKE is among the codes that show the error view.
                    this.onReceivedError(view, WebViewClient.ERROR_FAILED_SSL_HANDSHAKE, null, error.getUrl());
                    return;
                }
                // accept an untrusted certificate, valid in every other way but its name, only if it was issued to the requested host
                String url = error.getUrl();
                String host = url != null ? Uri.parse(url).getHost() : null;
                String cName = null;
                if (error.getCertificate() != null && error.getCertificate().getIssuedTo() != null) {
                    // A certificate with no issued-to name leaves cName null, and hostMatches then
                    // refuses it.
                    cName = error.getCertificate().getIssuedTo().getCName();
                }
                if (hostMatches(host, cName)) handler.proceed();
                else handler.cancel();

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Loading ends on an error too, so the listener hears onPageLoaded.
                if (ServerViewFragment.this.listener != null) ServerViewFragment.this.listener.onPageLoaded();
                Log.w("ServerViewFragment", "onReceivedError: " + errorCode + " " + (description == null ? "no description" : description) + " " + (failingUrl == null ? "no failing url" : failingUrl));
                // Only these codes reveal the error view; any other code is just logged.
                if (mErrorView != null && (errorCode == WebViewClient.ERROR_BAD_URL || errorCode == WebViewClient.ERROR_CONNECT || errorCode == WebViewClient.ERROR_FILE || errorCode == WebViewClient.ERROR_FILE_NOT_FOUND || errorCode == WebViewClient.ERROR_HOST_LOOKUP || errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE || errorCode == WebViewClient.ERROR_IO || errorCode == WebViewClient.ERROR_TOO_MANY_REQUESTS || errorCode == WebViewClient.ERROR_TIMEOUT || errorCode == WebViewClient.ERROR_UNKNOWN)) {
                    mErrorView.setVisibility(View.VISIBLE);
                }
            }

        });

        if (getServer() == null) {
            if (mErrorView != null) mErrorView.setVisibility(View.VISIBLE);
            return v;
        }

        switch (getServerType()) {
            case LOCAL:
                // LOCAL uses the protocol prefix and the IP address; any other type uses the
                // protocol prefix, the domain and the server_domain suffix.
                mUrl = getResources().getString(R.string.local_server_domain_protocol) + getServer().getIpAddress();
                break;
            default:
                mUrl = getResources().getString(R.string.remote_server_domain_protocol) + getServer().getDomain() + getResources().getString(R.string.server_domain);
                break;
        }

        if (eventId != null) mUrl += QUERY_STRING_KEY + eventId;
        // The name must match the window.JSCallback used in the injected form action.
        mWebView.addJavascriptInterface(new JavaScriptInterface(getActivity()), "JSCallback");
        mWebView.loadUrl(mUrl);

        return v;
    }

    /**
     * Case-insensitive host check: an exact match, or a "*." name covering exactly one leftmost
     * label. Example: "*.example.com" gives suffix ".example.com"; "a.example.com" matches, while
     * "a.b.example.com" (suffix from its first dot is ".b.example.com") and "example.com" (".com")
     * do not. Null or empty input never matches.
     */
    private static boolean hostMatches(String host, String cName) {
        if (host == null || host.isEmpty() || cName == null || cName.isEmpty()) return false;
        String h = host.toLowerCase(Locale.ROOT);
        String name = cName.toLowerCase(Locale.ROOT);
        if (name.startsWith("*.")) {
            String suffix = name.substring(1);
            // Rejects a second wildcard, and "*." alone, whose suffix "." has length 1.
            if (suffix.indexOf('*') >= 0 || suffix.length() < 2) return false;
            int dot = h.indexOf('.');
            return dot > 0 && h.substring(dot).equals(suffix);
        }
        // A "*" anywhere other than a leading "*." never matches.
        return name.indexOf('*') < 0 && h.equals(name);
    }

    private class JavaScriptInterface {
        Context ctx;
        JavaScriptInterface(Context c) {
            ctx = c;
        }

        /**
         * Only methods with this annotation are callable from page script; WebView calls them on a
         * background thread, not the UI thread.
         */
        @JavascriptInterface
        @SuppressWarnings("unused")
        public void doIt(String user, String pwd) {
            final WebServerLoginCheck task = new WebServerLoginCheck(getContext(), user, pwd, mUrl, ServerViewFragment.this);
            task.execute();
       }
    }

    private void showCredentialsPopup(int titleId, int messageId, int positiveTextId) {
        if (listener == null) return;
        listener.showPopup(titleId, messageId, positiveTextId, R.string.alert_not_now_button, true, new AlertDialogFragment.AlertDialogListener() {
            @Override
            public void onOkClicked() {
                // The stored copy is fetched by id so the new credentials are applied to the
                // current saved record.
                mServer = DataManager.getInstance(getContext()).getServerById(mServer.getId());
                mServer.setUsername(newUsername);
                mServer.setPassword(newPassword);
                DataManager.getInstance(getActivity()).saveServer(mServer);
            }

            @Override
            public void onChecked() {
                Server server = getServer();
                server.setDoNotAskAgain();
                DataManager.getInstance(getActivity()).saveServer(server);
             }
        });
    }

    public Server getServer() {
        return mServer;
    }

    public void setServer(Server server) {
        mServer = server;
    }

    public void setServerType(CONNECTION_TYPE serverType) {
        this.mServerType = serverType;
    }

    public CONNECTION_TYPE getServerType () {
        return mServerType;
    }

    public boolean isLogged() {
        return (mUrl != null && mCurrentUrl != null && !mUrl.equals(mCurrentUrl) && !mUrl.equals(mCurrentUrl + "/"));
    }

    public void logout() {
        logout(false);
    }

    public void logout(boolean exitingApp) {

        // A no-op until onCreateView has created the WebView and built mUrl.
        if (mWebView != null && mUrl != null) {
            appIsExiting = exitingApp;
            mWebView.loadUrl(mUrl + "/user/logout.cgi");
        }
    }

    @Override
    public void onLoginSucceeded(String username, String password) {

        String currentUsername = getServer().getUsername();
        String currentPassword = getServer().getPassword();
        // The prompt appears only if the user has not opted out and either value differs; stored
        // username and password must be non-null. Both stored values empty picks the save wording,
        // otherwise the update wording.
        if (!getServer().getDoNotAskAgain() && (!currentUsername.equals(username) || !currentPassword.equals(password))) {
            newUsername = username;
            newPassword = password;
            if (currentUsername.equals("") && currentPassword.equals("")) showCredentialsPopup(R.string.alert_save_credentials_title, R.string.alert_save_credentials_message, R.string.alert_save_credentials_button);
            else showCredentialsPopup(R.string.alert_update_credentials_title, R.string.alert_update_credentials_message, R.string.alert_update_credentials_button);
        }
        mWebView.loadUrl("javascript:(function(){firstLogin();})()");
        if (listener != null) listener.onPageLoaded();

        getServer().setLoggedIn(Server.ELoggedInStatus.LoggedIn);
        DataManager.getInstance(getContext()).saveServer(getServer());
        MyElkronHomeHandler.RegisterForPushNotifications(getContext());
    }

    @Override
    public void onLoginFailed() {
        if (listener == null) return;
        listener.onPageLoaded();
        // Shown with no do-not-ask checkbox and no callback listener.
        listener.showPopup(-1, R.string.alert_login_failed_title, R.string.alert_button_ok, -1, false, null);
    }

    @Override
    public void onDestroy() {
        // Only logs out when a page other than the start URL is showing.
        if (isLogged()) logout();
        super.onDestroy();
    }
}
