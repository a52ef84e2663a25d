/*
 * Builds the navigation drawer menu from the menu_entries string array and greys out entries that
 * need saved servers, based on the server count from DataManager. MenuOptions ordinals are used as
 * row positions, so the enum order must match the array order. A tap on an enabled row reaches the
 * MainMenuListener as its position; checkMenuItemsStatus can be called again when the server list
 * changes, but only after onCreateView has created the adapter.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.lanbeza.urmetwebserver.data.DataManager;

public class MainMenu extends Fragment {

    public enum MenuOptions {
        ServerList,
        NewServer,
        EditServer,
        DeleteServer,
        ForgetCredentials,
        About,
        Close,
    }

    private MainMenuListener mMainMenuListener = null;

    private CustomAdapter mAdapter = null;

    public void setMainMenuListener(MainMenuListener l) {
        mMainMenuListener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        ListView menuListView = v.findViewById(R.id.menu_entries);
        menuListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        if (menuListView != null) {
            String[] menuEntries = getResources().getStringArray(R.array.menu_entries);
            mAdapter = new CustomAdapter(getActivity(), R.layout.simple_list_item, menuEntries);
            menuListView.setAdapter(mAdapter);
            menuListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // ListView still delivers clicks for rows drawn as disabled, so the row view's
                    // enabled state filters them here.
                    if (mMainMenuListener != null && view != null && view.isEnabled()) mMainMenuListener.onMenuRowSelected(i);
                }
            });
            checkMenuItemsStatus();
        }

        return v;
    }

    /**
     * Example: with 0 servers all four entries are disabled; with 1 only ServerList is disabled;
     * with 2 or more all four are enabled. Entries not listed keep their current state.
     */
    public void checkMenuItemsStatus() {
        DataManager dm = DataManager.getInstance(getActivity());
        if (dm != null) {
            int serversCount = dm.getServers().size();
            setItemEnabled(MenuOptions.ServerList.ordinal(), serversCount > 1);
            setItemEnabled(MenuOptions.EditServer.ordinal(), serversCount > 0);
            setItemEnabled(MenuOptions.DeleteServer.ordinal(), serversCount > 0);
            setItemEnabled(MenuOptions.ForgetCredentials.ordinal(), serversCount > 0);
        }
    }

    private void setItemEnabled(int entry, boolean enabled) {
        mAdapter.setItemEnabled(entry, enabled);
    }

    public interface MainMenuListener {
        void onMenuRowSelected(int row);
    }

    private static class CustomAdapter extends ArrayAdapter<String> {

        /**
         * One flag per menu entry, all true after construction, read by getView.
         */
        boolean[] mEnabledStatus;

        CustomAdapter(Context ctx, int resource, String[] entries) {
            super(ctx, resource, entries);
            mEnabledStatus = new boolean[entries.length];
            for (int c=0; c<mEnabledStatus.length; ++c) mEnabledStatus[c] = true;
        }

        void setItemEnabled(int position, boolean enabled) {
            // Positions outside the array are ignored.
            if (mEnabledStatus != null && position >= 0 && position < mEnabledStatus.length) {
                mEnabledStatus[position] = enabled;
                // Triggers a redraw so getView applies the new flag.
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (v != null && position >=0 && position < mEnabledStatus.length) {
                // The flag is applied both ways on every call because ListView recycles row views,
                // which may still carry another row's state.
                v.setEnabled(mEnabledStatus[position]);
            }
            return v;
        }
    }
}
