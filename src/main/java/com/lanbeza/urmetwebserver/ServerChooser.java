/*
 * A ListView that shows servers as rows with a radio button and reports which server is checked.
 * setServers wraps the list in an adapter whose rows are RowView instances; because RowView
 * implements Checkable by delegating to its radio button, the list's choice mode decides which
 * button appears checked. getSelectedServer maps the checked position back to its Server and
 * returns null when nothing is checked or no choice mode is in effect.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanbeza.urmetwebserver.data.Server;

import java.util.List;

public class ServerChooser extends ListView {
    private static final String TAG = "ServerChooser";

    public ServerChooser(Context context) {
        super(context);
    }

    public ServerChooser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ServerChooser(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setServers(List<Server> servers) {
        // The resource id -1 is never used for inflation, since getView is overridden and does not
        // call super.
        ServerChooserAdapter adapter = new ServerChooserAdapter(getContext(), -1, servers);
        setAdapter(adapter);
    }

    public Server getSelectedServer() {
        Server server = null;

        // INVALID_POSITION (-1) when nothing is checked, which the range check turns into null.
        int pos = getCheckedItemPosition();
        if (pos >= 0 && pos < getAdapter().getCount()) {
            Object o = getAdapter().getItem(pos);
            if (o instanceof Server) server = (Server) o;
        }
        return server;
    }

    private class ServerChooserAdapter extends ArrayAdapter<Server> {
        private Context mContext;

        public ServerChooserAdapter(Context context, int resource, List<Server> servers) {
            super(context, resource, servers);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused; every call inflates a new RowView for the item.
            RowView row = null;

            Server server = getItem(position);
            if (server != null) {
                String name = server.getName();
                row = new RowView(mContext, name);
            }
            return row;
        }

        private class RowView extends LinearLayout implements Checkable {
            private RadioButton mRadioButton = null;

            public RowView(Context context, String name) {
                super(context);

                LayoutInflater inflater = LayoutInflater.from(context);

                // attachToRoot is true, so the row layout becomes this view's children and
                // rootView is the RowView itself.
                View rootView = inflater.inflate(R.layout.server_chooser_row, this, true);

                mRadioButton = rootView.findViewById(R.id.server_chooser_radio_button);
                TextView tv = rootView.findViewById(R.id.server_chooser_name);
                if (tv != null) tv.setText(name);
            }

            @Override
            public void setChecked(boolean b) {
                // Without the radio button, check calls are ignored and isChecked reports false.
                if (mRadioButton != null) mRadioButton.setChecked(b);
            }

            @Override
            public boolean isChecked() {
                boolean checked = false;
                if (mRadioButton != null) checked = mRadioButton.isChecked();
                return checked;
            }

            @Override
            public void toggle() {
                if (mRadioButton != null) mRadioButton.toggle();
            }
        }
    }
}
