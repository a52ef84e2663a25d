package com.lanbeza.urmetwebserver.data;

import android.content.Context;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.lanbeza.urmetwebserver.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Registers the device's push token with the web servers of the logged-in servers. */
public class MyElkronHomeHandler {

    private static final String TAG = "MyElkronHomeHandler";
    static final String PUSH_REGISTRATION_CGI = "/user/push.cgi";

    /**
     * Gets the push token and, in the background, sends it with each logged-in server's id to that
     * server: at its local address when it has an IP address, else at its remote one.
     */
    public static void RegisterForPushNotifications(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(result -> {
            final List<String[]> registrations = new ArrayList<>();
            for (Server server : DataManager.getInstance(app).getServers()) {
                if (server.getLoggedIn() != Server.ELoggedInStatus.LoggedIn) continue;
                String ip = server.getIpAddress();
                String url = ip != null && !ip.isEmpty()
                        ? app.getString(R.string.local_server_domain_protocol) + ip
                        : app.getString(R.string.remote_server_domain_protocol) + server.getDomain() + app.getString(R.string.server_domain);
                registrations.add(new String[] {url + PUSH_REGISTRATION_CGI, String.valueOf(server.getId())});
            }
            if (registrations.isEmpty()) return;
            new Thread(() -> {
                for (String[] registration : registrations) {
                    try {
                        int status = WebServerLoginCheck.post(registration[0], "token=" + WebServerLoginCheck.encode(result.getToken()) + "&id=" + registration[1]);
                        Log.d(TAG, "push registration at " + registration[0] + ": " + status);
                    } catch (IOException e) {
                        Log.w(TAG, "push registration at " + registration[0] + " failed: " + e);
                    }
                }
            }).start();
        });
    }
}
