/*
 * Stores Server objects in one SQLite table and maps rows to and from them. getInstance hands out
 * one helper per application context. saveServer inserts or updates depending on whether the
 * server already has an id, and getServers and getServerById share one query routine ordered by
 * id. forgetCredentialsForServer clears a server's login data by changing the object and saving it
 * again. Booleans and the login status are stored as integers: 0 or 1 for do_not_ask_again, and
 * the enum's ordinal for logged_in.
 */
package com.lanbeza.urmetwebserver.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/** Keeps the saved servers in an SQLite database, one instance for the application. */
public class DataManager extends SQLiteOpenHelper {

    private static final String TABLE = "servers";
    /**
     * The shared helper; it is replaced when a different application context asks for it.
     */
    private static DataManager instance;

    private final Context mContext;

    private DataManager(Context context) {
        super(context, "servers.db", null, 1);
        mContext = context;
    }

    /** The instance of the context's application; with no context, the last one made, if any. */
    public static synchronized DataManager getInstance(Context context) {
        if (context == null) return instance;
        Context app = context.getApplicationContext();
        // Comparing application contexts lets every activity of the same app share one helper; a
        // different application context gets a new helper, and the old one is not closed here.
        if (instance == null || instance.mContext != app) instance = new DataManager(app);
        return instance;
    }

    /** The application context that the database belongs to. */
    public Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT starts ids at 1 and never reuses them after a delete, so an id of 0 never
        // names a saved row and can mark an unsaved server.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, domain TEXT,"
                + " ip_address TEXT, preferred_network TEXT, username TEXT, password TEXT,"
                + " do_not_ask_again INTEGER, logged_in INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The saved servers, in the order they were added. */
    public List<Server> getServers() {
        // A null selection reads every row, and ordering by id returns them in the order they were
        // inserted.
        return query(null, null);
    }

    public Server getServerById(long id) {
        List<Server> servers = query("id = ?", new String[] {String.valueOf(id)});
        // Null when no row has that id.
        return servers.isEmpty() ? null : servers.get(0);
    }

    /** Inserts a new server and gives it its id, or updates a saved one. */
    public void saveServer(Server server) {
        ContentValues values = new ContentValues();
        values.put("name", server.getName());
        values.put("domain", server.getDomain());
        values.put("ip_address", server.getIpAddress());
        values.put("preferred_network", server.getPreferredNetwork());
        values.put("username", server.getUsername());
        values.put("password", server.getPassword());
        values.put("do_not_ask_again", server.getDoNotAskAgain() ? 1 : 0);
        // The ordinal is stored, so NotLoggedIn is 0 and LoggedIn is 1; reordering the enum would
        // change what saved rows mean.
        values.put("logged_in", server.getLoggedIn().ordinal());
        SQLiteDatabase db = getWritableDatabase();
        // Id 0 means unsaved: insert returns the new row id, which is written back into the
        // object. Example: a fresh Server saved into an empty table gets id 1, and saving it again
        // updates row 1.
        if (server.getId() == 0) server.setId(db.insert(TABLE, null, values));
        else db.update(TABLE, values, "id = ?", new String[] {String.valueOf(server.getId())});
    }

    public void deleteServer(Server server) {
        // Only the id is used, so a server that was never saved (id 0) matches no row.
        getWritableDatabase().delete(TABLE, "id = ?", new String[] {String.valueOf(server.getId())});
    }

    /** Empties the saved user name and password; the server stays, no longer logged in. */
    public void forgetCredentialsForServer(Server server) {
        // The passed object itself is changed, so a caller holding it sees the cleared fields too.
        server.setUsername("");
        server.setPassword("");
        server.setLoggedIn(Server.ELoggedInStatus.NotLoggedIn);
        saveServer(server);
    }

    private List<Server> query(String selection, String[] args) {
        List<Server> servers = new ArrayList<>();
        // try-with-resources closes the cursor even when getColumnIndexOrThrow throws for a
        // missing column.
        try (Cursor c = getReadableDatabase().query(TABLE, null, selection, args, null, null, "id")) {
            while (c.moveToNext()) {
                Server s = new Server();
                s.setId(c.getLong(c.getColumnIndexOrThrow("id")));
                s.setName(c.getString(c.getColumnIndexOrThrow("name")));
                s.setDomain(c.getString(c.getColumnIndexOrThrow("domain")));
                s.setIpAddress(c.getString(c.getColumnIndexOrThrow("ip_address")));
                s.setPreferredNetwork(c.getString(c.getColumnIndexOrThrow("preferred_network")));
                s.setUsername(c.getString(c.getColumnIndexOrThrow("username")));
                s.setPassword(c.getString(c.getColumnIndexOrThrow("password")));
                // The flag can only be switched on, so a stored 0 leaves the new Server's default
                // of false.
                if (c.getInt(c.getColumnIndexOrThrow("do_not_ask_again")) != 0) s.setDoNotAskAgain();
                // The stored integer indexes the enum's values: 0 becomes NotLoggedIn and 1
                // becomes LoggedIn.
                s.setLoggedIn(Server.ELoggedInStatus.values()[c.getInt(c.getColumnIndexOrThrow("logged_in"))]);
                servers.add(s);
            }
        }
        return servers;
    }
}
