/*
 * Runs the delete flow as a chain of dialogs on the given FragmentManager, with each step's
 * callback starting the next. startProcedure skips the chooser when exactly one server is saved,
 * and confirm then asks with a Delete/Cancel dialog. A confirmed delete removes the row, calls
 * onServerDeleted and shows an OK-only notice whose closing calls onDoneDialogClosed.
 * startProcedure must run first because it stores the DataManager that confirm and the delete use.
 */
package com.lanbeza.urmetwebserver;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import java.util.List;

/**
 * Deletes a server: the user picks it when there are several, confirms, and is told it was
 * deleted. Cancelling at any step calls onCancel.
 */
public class DeleteServerProcedure {

    public interface DeleteServerProcedureListener {
        void onServerDeleted(Server server);
        void onDoneDialogClosed(Server server);
        void onCancel();
    }

    private final FragmentManager mFragmentManager;
    private final DeleteServerProcedureListener mListener;
    /**
     * Set by startProcedure and null until then.
     */
    private DataManager mDataManager;

    public DeleteServerProcedure(FragmentManager fragmentManager, DeleteServerProcedureListener listener) {
        mFragmentManager = fragmentManager;
        mListener = listener;
    }

    public void startProcedure(DataManager dataManager) {
        mDataManager = dataManager;
        List<Server> servers = dataManager.getServers();
        // With any other count, including none, the chooser is shown, and choosing nothing there
        // ends in onCancel.
        if (servers.size() == 1) {
            confirm(servers.get(0));
            return;
        }
        // The chooser's positive button reads Delete, and its onEdit callback here means "confirm
        // this one", not edit.
        ChooseServerDialogFragment chooser = new ChooseServerDialogFragment(R.string.delete_button);
        chooser.setChooseServerToEditDialogListener(new ChooseServerDialogFragment.ChooseServerToEditDialogListener() {
            @Override
            public void onEdit(Server server) {
                confirm(server);
            }

            @Override
            public void onCancel() {
                mListener.onCancel();
            }
        });
        chooser.show(mFragmentManager, ChooseServerDialogFragment.class.getName());
    }

    private void confirm(final Server server) {
        // The DataManager holds the application context, so these strings resolve without an
        // activity.
        Context context = mDataManager.getContext();
        String message = context.getString(R.string.alert_delete_server_message, server.getName());
        show(message, context.getString(R.string.delete_button), context.getString(R.string.alert_cancel_button), new AlertDialogFragment.AlertDialogListener() {
            // AlertDialogFragment calls onClosed after every dismissal, including the one that
            // follows the Delete tap; without this flag, a completed delete would also report
            // onCancel.
            private boolean deleted;

            @Override
            public void onOkClicked() {
                deleted = true;
                // The row is gone before the listener hears of it, so reloading the list inside
                // onServerDeleted no longer shows the server.
                mDataManager.deleteServer(server);
                mListener.onServerDeleted(server);
                // A null negative label leaves the notice with only its OK button.
                show(context.getString(R.string.alert_server_deleted_message, server.getName()), context.getString(R.string.alert_button_ok), null, new AlertDialogFragment.AlertDialogListener() {
                    @Override
                    public void onOkClicked() {
                    }

                    @Override
                    public void onChecked() {
                    }

                    @Override
                    public void onClosed() {
                        mListener.onDoneDialogClosed(server);
                    }
                });
            }

            @Override
            public void onChecked() {
            }

            @Override
            public void onClosed() {
                if (!deleted) mListener.onCancel();
            }
        });
    }

    /**
     * No title_key is put, so these dialogs have no title. Both dialogs share one tag, so a lookup
     * by that tag finds the most recently added one.
     */
    private void show(String message, String positive, String negative, AlertDialogFragment.AlertDialogListener listener) {
        AlertDialogFragment dialog = new AlertDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("message_key", message);
        arguments.putString("positive_key", positive);
        arguments.putString("negative_key", negative);
        dialog.setArguments(arguments);
        dialog.setListener(listener);
        dialog.show(mFragmentManager, AlertDialogFragment.class.getName());
    }
}
