package com.lanbeza.urmetwebserver.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Checks a user name and password against a panel's web server: in the background it posts them
 * to the server's login CGI, then tells the listener on the main thread whether they were taken.
 */
public class WebServerLoginCheck {

    public interface WebServerLoginListener {
        void onLoginSucceeded(String username, String password);
        void onLoginFailed();
    }

    private static final String TAG = "WebServerLoginCheck";

    private final String mUser;
    private final String mPassword;
    private final String mUrl;
    private final WebServerLoginListener mListener;

    public WebServerLoginCheck(Context context, String user, String pwd, String url, WebServerLoginListener listener) {
        mUser = user;
        mPassword = pwd;
        mUrl = url;
        mListener = listener;
    }

    public void execute() {
        new Thread(() -> {
            boolean accepted = check();
            new Handler(Looper.getMainLooper()).post(() -> {
                if (accepted) mListener.onLoginSucceeded(mUser, mPassword);
                else mListener.onLoginFailed();
            });
        }).start();
    }

    private boolean check() {
        // the page's address may carry an alarm's query string: the CGI hangs under its path
        int query = mUrl.indexOf('?');
        String base = query < 0 ? mUrl : mUrl.substring(0, query);
        try {
            return post(base + "/user/login.cgi", "user=" + encode(mUser) + "&pwd=" + encode(mPassword)) == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.w(TAG, "login check failed: " + e);
            return false;
        }
    }

    static String encode(String value) throws IOException {
        return URLEncoder.encode(value == null ? "" : value, "UTF-8");
    }

    /** Posts a url-encoded form and gives the HTTP status. */
    static int post(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
