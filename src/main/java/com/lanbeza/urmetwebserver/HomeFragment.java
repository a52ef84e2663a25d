/*
 * Lists the saved servers by name and reports a tap to a listener with the tapped server's id.
 * reloadServerList rebuilds the list from DataManager and then signals onServersLoaded. It runs
 * when the view is created and can be called again after the servers change.
 */
package com.lanbeza.urmetwebserver;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import java.util.List;

/** The list of the saved servers' names; a tap opens that server. */
public class HomeFragment extends Fragment {

    public interface ServerSelectedListener {
        void onServerSelected(long serverId, String eventId);
        void onServersLoaded();
    }

    private ServerSelectedListener mListener;
    private ListView mServerList;
    /**
     * Kept in the same order as the adapter's rows, so a row's position indexes this list
     * directly.
     */
    private List<Server> mServers;

    public void setServerSelectedListener(ServerSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        mServerList = v.findViewById(R.id.server_list);
        mServerList.setOnItemClickListener((parent, view, position, id) -> {
            // A tap on the list never carries an event id, so null is passed.
            if (mListener != null) mListener.onServerSelected(mServers.get(position).getId(), null);
        });
        reloadServerList();
        return v;
    }

    public void reloadServerList() {
        // Does nothing before onCreateView or after the fragment has left its activity, since then
        // there is no list or context to load into.
        if (mServerList == null || getActivity() == null) return;
        mServers = DataManager.getInstance(getActivity()).getServers();
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item);
        for (Server server : mServers) adapter.add(server.getName());
        mServerList.setAdapter(adapter);
        if (mListener != null) mListener.onServersLoaded();
    }
}
