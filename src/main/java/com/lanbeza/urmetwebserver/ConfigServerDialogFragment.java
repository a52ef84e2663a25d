/*
 * Edits a Server through a form. onCreateView fills the fields from the current server, if any.
 * save() validates the fields, copies the trimmed text back, stores the server through DataManager
 * and then notifies the listener. setServer must be called before the view is created for the
 * fields to be prefilled, and after a save getServer returns the stored object, which for a new
 * server now has its database id. When shown as a dialog it dismisses itself on save or cancel;
 * when embedded, it stays and only the listener is told.
 */
package com.lanbeza.urmetwebserver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

/**
 * The server form, for a new server (setServer(null)) or a saved one. It works full screen in a
 * container or shown as a dialog.
 */
public class ConfigServerDialogFragment extends DialogFragment {

    public interface ConfigServerDialogListener {
        void onServerSaved();
        void onConfigurationDone();
        void onConfigurationAborted();
    }

    private ConfigServerDialogListener mListener;
    /**
     * Null means save() creates a new Server; otherwise this object is updated in place.
     */
    private Server mServer;
    private EditText mName, mDomain, mIpAddress, mPreferredNetwork, mUsername, mPassword;

    public void setConfigServerDialogListener(ConfigServerDialogListener listener) {
        mListener = listener;
    }

    public void setServer(Server server) {
        mServer = server;
    }

    public Server getServer() {
        return mServer;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_config_server, container, false);
        mName = v.findViewById(R.id.config_name);
        mDomain = v.findViewById(R.id.config_domain);
        mIpAddress = v.findViewById(R.id.config_ip_address);
        mPreferredNetwork = v.findViewById(R.id.config_preferred_network);
        mUsername = v.findViewById(R.id.config_username);
        mPassword = v.findViewById(R.id.config_password);
        // A null field from the server leaves its EditText empty, since setText(null) shows an
        // empty string.
        if (mServer != null) {
            mName.setText(mServer.getName());
            mDomain.setText(mServer.getDomain());
            mIpAddress.setText(mServer.getIpAddress());
            mPreferredNetwork.setText(mServer.getPreferredNetwork());
            mUsername.setText(mServer.getUsername());
            mPassword.setText(mServer.getPassword());
        }
        v.findViewById(R.id.config_save).setOnClickListener(view -> save());
        v.findViewById(R.id.config_cancel).setOnClickListener(view -> {
            if (getShowsDialog()) dismiss();
            if (mListener != null) mListener.onConfigurationAborted();
        });
        return v;
    }

    /** Refuses an empty name or domain with a message on the field; otherwise saves the server. */
    private void save() {
        // The single & runs both checks, so an empty name and an empty domain get their error
        // messages together; with && the domain would go unchecked once the name failed.
        boolean complete = required(mName) & required(mDomain);
        if (!complete) return;
        // Reusing mServer keeps its id, so DataManager updates that row rather than inserting a
        // new one.
        Server server = mServer != null ? mServer : new Server();
        server.setName(text(mName));
        server.setDomain(text(mDomain));
        server.setIpAddress(text(mIpAddress));
        server.setPreferredNetwork(text(mPreferredNetwork));
        server.setUsername(text(mUsername));
        server.setPassword(text(mPassword));
        DataManager.getInstance(getActivity()).saveServer(server);
        // Keeping the saved object lets getServer report the id that an insert has just assigned.
        mServer = server;
        if (getShowsDialog()) dismiss();
        if (mListener != null) {
            // onServerSaved always comes before onConfigurationDone.
            mListener.onServerSaved();
            mListener.onConfigurationDone();
        }
    }

    private boolean required(EditText field) {
        // Whitespace-only text counts as empty because text() trims it.
        if (!text(field).isEmpty()) return true;
        field.setError(getString(R.string.error_field_required));
        return false;
    }

    private static String text(EditText field) {
        return field.getText().toString().trim();
    }
}
