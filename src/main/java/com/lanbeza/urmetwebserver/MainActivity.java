/*
 * Hosts the app's single screen: a full-width navigation drawer holding MainMenu and a
 * main_content container that switches between the home server list, a server view, a server
 * configuration wizard and an info page. Startup first requests any missing Wi-Fi, location and
 * notification permissions. It then opens the server stored in default SharedPreferences under
 * extra_server_id (also checked in onResume), or shows a splash and, three seconds later, routes
 * by server count: none opens the start wizard, one opens that server, several open the home list.
 * Fragments are found again by their class-name tags, so each show method and each getter must use
 * the same tag. Menu rows, home selections and server-view callbacks all lead into the show and
 * dismiss methods here, which pick what to display from DataManager's server list and hide or show
 * the toolbar connection icon to match.
 */
package com.lanbeza.urmetwebserver;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.MyElkronHomeHandler;
import com.lanbeza.urmetwebserver.data.Server;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as listener for MainMenu, for each HomeFragment it creates and for each ServerViewFragment,
 * so navigation requests from those fragments come back to this activity.
 */
public class MainActivity extends AppCompatActivity implements MainMenu.MainMenuListener, HomeFragment.ServerSelectedListener, ServerViewFragment.ServerViewListener {

    private static final String TAG = "MainActivity";

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Only one stop-splash timer is kept: starting a new one cancels the previous one, and
     * onDestroy cancels it.
     */
    private Timer mStopSplashScreenTimer;
    /**
     * Toolbar icon that marks whether the current server view uses the local or the remote
     * connection; showServer sets its image, and the drawer and fragment changes set its
     * visibility.
     */
    private ImageView mServerTypeImage;


    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        Log.d(TAG, "onCreate called");
        setContentView(R.layout.activity_main);

        // Asks Firebase for the instance ID; the result is only logged, and nothing from it is
        // stored here.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        Log.e("newToken", "token received");
                    }
                });

        // The same registration call is repeated in the delete-server flow after a server is
        // removed.
        MyElkronHomeHandler.RegisterForPushNotifications(this);


        mDrawerLayout = findViewById(R.id.drawer_layout);
        if (mDrawerLayout == null) Log.e(TAG, "cannot found DrawerLayout");

        mServerTypeImage = findViewById(R.id.connection_type);

        MainMenu menu = new MainMenu();
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The menu fragment is tagged with its class name so getMenuFragment can find it;
        // commitAllowingStateLoss avoids an exception if state was already saved, at the cost of
        // losing this transaction on restore.
        transaction.replace(R.id.navigation_drawer, menu, MainMenu.class.getName()).commitAllowingStateLoss();
        // The listener is set on the kept instance after commit; the commit is only queued, so the
        // fragment has not started yet.
        menu.setMainMenuListener(this);

        // Widens the drawer to the screen width before the toggle is built; onConfigurationChanged
        // repeats this when the width changes.
        setMenuToFullScreen();

        // The toggle subclass hides the connection icon when the drawer opens and shows it when it
        // closes. It also reacts as soon as a settle (the animated finish after a fling or tap)
        // starts moving in one direction, so the icon changes at the start of that animation
        // rather than at its end.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.access_opened_drawer_text, R.string.access_closed_drawer_text) {

            // Slide offset from the previous onDrawerSlide call, compared with the next one to
            // tell which way the drawer is moving.
            private float lastOffset = 0;
            // isSettling is true while the drawer is in STATE_SETTLING; handleSettlingBegin marks
            // that the next slide event is the first of a settle; isOpened records the last fully
            // opened or closed state.
            private boolean isSettling, isOpened, handleSettlingBegin;

            /** Called when a drawer has settled in a completely closed state. */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                isOpened = false;
                // The icon is restored here only when no settle is in progress; during a settle
                // the change is made in onDrawerSlide instead.
                if(!isSettling)
                    checkAndShowConnectionIcon();
            }

            /** Called when a drawer has settled in a completely open state. */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
                isOpened = true;
                // Mirror of onDrawerClosed: hides the icon here only when no settle is in
                // progress.
                if(!isSettling)
                    hideConnectionIcon();
            }

            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);

                // Acts once per settle, on its first slide event. Example: the drawer is open and
                // the offset moves from 1.0 to 0.9, so lastOffset > slideOffset and the icon
                // returns because the drawer is closing; if the offset were rising back toward
                // open, nothing would change.
                if (handleSettlingBegin) {
                    handleSettlingBegin = false;
                    if (isOpened) {
                        if (lastOffset > slideOffset) {
                            checkAndShowConnectionIcon();
                        }
                    } else {
                        if (lastOffset < slideOffset) {
                            hideConnectionIcon();
                        }
                    }
                }

                // Stored after the check, so the comparison above always uses the offset from the
                // previous event.
                lastOffset = slideOffset;
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                super.onDrawerStateChanged(newState);

                // Any other state, idle or dragging, clears isSettling; handleSettlingBegin stays
                // set until the next slide event consumes it.
                if (newState == DrawerLayout.STATE_SETTLING) {
                    isSettling = true;
                    handleSettlingBegin = true;
                } else {
                    isSettling = false;
                }
            }
        };

        // Registering the toggle as the drawer listener is what makes the overridden callbacks
        // above run.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        // The toolbar must be set as the support action bar before getSupportActionBar returns it
        // below.
        setSupportActionBar(myToolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Shows the home/up button with no title; ActionBarDrawerToggle draws its drawer icon
            // there and handles its taps in onOptionsItemSelected.
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }


        // If any permission was missing, a request is already on screen and the splash waits for
        // onRequestPermissionsResult; otherwise the splash starts now.
        if(checkPermission())
        {
            showSplashScreen();
        }

    }

    /**
     * Collects the permissions not yet granted. If there are any, it requests all of them in one
     * system dialog with request code 1 and returns false; it returns true only when nothing is
     * missing. Example: on API 32 with only fine location missing, the list holds one entry, so
     * one request is made and the result is false.
     */
    private boolean checkPermission() {
        List<String> permissionsNeeded = new ArrayList<String>();

        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_WIFI_STATE)  != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.ACCESS_WIFI_STATE) ;

        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CHANGE_WIFI_STATE)  != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.CHANGE_WIFI_STATE) ;

        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)  != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION) ;

        if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)  != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION) ;

        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip it.
        if(Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.POST_NOTIFICATIONS)  != PackageManager.PERMISSION_GRANTED)
            permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS) ;



        if(permissionsNeeded.size() > 0)
        {
            ActivityCompat.requestPermissions(MainActivity.this,
                    permissionsNeeded.toArray(new String[permissionsNeeded.size()]),
                    1);

            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The splash starts whatever the request code or grant results are, so a user who denies
        // permissions still reaches the app.
        showSplashScreen();
    }

    /**
     * Startup step that first handles a pending notification. A positive extra_server_id (the
     * default 0 means none) opens that server with its optional event ID; otherwise the splash and
     * its three-second routing start.
     */
    void showSplashScreen()
    {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long serverId = sharedPreferences.getLong("extra_server_id",0);
        String eventId = sharedPreferences.getString("extra_event_id",null);
        if (serverId > 0)
        {
            // Both keys are removed with a synchronous commit before the server opens, so onResume
            // and the stop-splash task, which read the same key, see 0 and do not open it again.
            sharedPreferences.edit().remove("extra_server_id").remove("extra_event_id").commit();
            Log.d(TAG,"calling show server");
            showServer(serverId,eventId); //if there is a notification alarm open view server
        }
        else
        {
            startSplashScreenDelayed();
        }
    }

    /**
     * Posts the start to this thread's message queue with no delay, so it runs after the current
     * callback returns; the three-second wait comes from the timer started inside.
     */
    private void startSplashScreenDelayed() {
        //make an hide splash after 3 seconds
        new Handler().postDelayed(() -> {
            startSplashScreen();
            startStopSplashScreenTimer();
        }, 0);
    }

    /**
     * Cancels and purges any earlier timer before scheduling, so only one routing task is ever
     * pending; the task fires 3000 ms later on the Timer's own thread.
     */
    private void startStopSplashScreenTimer() {
        if(mStopSplashScreenTimer != null)
        {
            mStopSplashScreenTimer.cancel();
            mStopSplashScreenTimer.purge();
        }

        mStopSplashScreenTimer = new Timer();
        mStopSplashScreenTimer.schedule(createStopSplashScreenTimerTask(), 3000);
    }

    /**
     * The task body runs on the Timer thread, so the UI work is handed to UIThreadDispatcher.
     * Routing goes by server count: one server opens it and leaves the splash up for the page
     * load, none shows the start wizard, two or more show home. Every case except the
     * single-server one hides the splash.
     */
    private TimerTask createStopSplashScreenTimerTask() {
        return new TimerTask() {
            @Override
            public void run() {
                UIThreadDispatcher.dispatch(new Runnable() {
                    @Override
                    public void run() {

                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                        DataManager dataManager = DataManager.getInstance(getApplicationContext());
                        int serversNumber = dataManager.getServers().size();
                        long serverId = sharedPreferences.getLong("extra_server_id",0);
                        // A pending notification server is handled by showSplashScreen or
                        // onResume, which read the same key, so routing and the welcome dialog are
                        // both skipped here.
                        if (serverId > 0) return;

                        if (serversNumber ==1)
                        {
                            // No stopSplashScreen here: the splash stays until the server view
                            // reports onPageLoaded.
                            showServer(dataManager.getServers().get(0).getId());
                        }
                        else if (serversNumber == 0)
                        {
                            showStartWizardDialog();
                            stopSplashScreen();
                        }
                        else
                        {
                            showHome();
                            stopSplashScreen();
                        }

                        // The welcome dialog follows the routing unless pref_key_do_not_ask is
                        // true; the default false means it is shown.
                        if(!sharedPreferences.getBoolean("pref_key_do_not_ask",false)) {
                            showWelcomeDialog();
                        }

                    }
                });
            }
        };
    }

    @Override
    protected void onResume()
    {
        Log.d(TAG, "onResume called");
        super.onResume();

        // Same notification check as showSplashScreen, so a server stored while the activity was
        // in the background opens when it returns; the keys are removed first, so the next resume
        // does not open it again.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        long serverId = sharedPreferences.getLong("extra_server_id",0);
        String eventId = sharedPreferences.getString("extra_event_id",null);
         if (serverId > 0)
        {
            sharedPreferences.edit().remove("extra_server_id").remove("extra_event_id").commit();
            showServer(serverId,eventId); //if there is a notification alarm open view server
        }
    }

    @Override
    protected void onDestroy() {
        // Stops a pending routing task so it cannot run against a destroyed activity.
        if (mStopSplashScreenTimer != null) mStopSplashScreenTimer.cancel();
        super.onDestroy();
    }

    //region Activity overrides
    @Override
    public void onBackPressed() {
        if (isMenuOpen()) { //il menù è aperto, chiudilo
            closeMenu();
            return;
        }

        // Back behaviour depends on the fragment on top of main_content, because the wizard and
        // the info page are added over the previous fragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);

        if (fragment instanceof ConfigServerDialogFragment)
        {
            dismissServerConfig(false);
            if (getServerViewFragment() != null)
            {
                // The pop above is queued, so the wizard is still found by tag when
                // checkAndShowConnectionIcon runs at the end; the icon is therefore shown here
                // directly.
                showConnectionIcon(0);
            }
            else
            {
                DataManager dataManager = DataManager.getInstance(this);
                if(dataManager == null)
                    return;

                // With no servers left the user gets home plus the start wizard; with one, that
                // server opens; with more, only the pop happens and the fragment underneath
                // returns.
                if (dataManager.getServers().size() == 0) {
                    showHome();
                    showStartWizardDialog();
                }
                else if (dataManager.getServers().size() == 1)
                {
                    showServer(dataManager.getServers().get(0).getId());
                }
            }

        }
        else if (fragment instanceof HomeFragment) {
            // Home is the root screen, so back asks whether to exit.
            showExitDialog(false);
        }
        else if (fragment instanceof ServerViewFragment) {
            // With several servers the server view goes back to the list; with one or none the
            // server view is the root, so back asks whether to exit.
            if (DataManager.getInstance(this).getServers().size() > 1) showHome();
            else showExitDialog(false);
        }
        else if (fragment instanceof InfoFragment)
        {
            dismissInfo();
        }
        // Reached by every branch except the open-menu return and the null DataManager return; it
        // restores the icon only when a server view is present and no wizard or info page is.
        checkAndShowConnectionIcon();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
        // The drawer width follows the screen width, so it is recomputed after a rotation or
        // resize.
        setMenuToFullScreen();
    }

    @Override
    public void onServerSelected(long serverId, String eventId) {
        showServer(serverId, eventId);
    }


    /**
     * Refreshes the enabled state of the menu items once the server list is available; does
     * nothing if the menu fragment is absent.
     */
    public void onServersLoaded() {
        MainMenu mainMenu = getMenuFragment();
        if (mainMenu != null) {
            mainMenu.checkMenuItemsStatus();
        }
    }


    //endregion

    @Override
    public void onMenuRowSelected(int pos) {
        closeMenu();

        // The row position indexes MenuOptions in declaration order, so the rows and enum
        // constants must stay in the same order; a position past the end throws
        // ArrayIndexOutOfBoundsException.
        MainMenu.MenuOptions option = MainMenu.MenuOptions.values()[pos];
        switch (option) {
            case ServerList:
                // ServerList closes any info page or wizard, logs out of an open server view and
                // returns to the list.
                dismissInfo();
                dismissServerConfig(true);
                logoutFromServer();
                showHome();
                break;

            case NewServer: {
                dismissInfo();
                dismissServerConfig(true);
                // A null server is passed for a new entry, the same as from the start wizard.
                showServerConfig(null);
                break;
            }

            case EditServer: {
                dismissInfo();
                final List<Server> servers = DataManager.getInstance(this).getServers();

                // Exactly one server is edited directly; any other count, including zero, goes
                // through the chooser dialog.
                if (servers.size() == 1) {
                    final Server server = servers.get(0);
                    dismissServerConfig(true);
                    showServerConfig(server);
                } else {
                    ChooseServerDialogFragment dialog = new ChooseServerDialogFragment();
                    dialog.setChooseServerToEditDialogListener(new ChooseServerDialogFragment.ChooseServerToEditDialogListener() {
                        @Override
                        public void onEdit(Server server) {
                            // Any open wizard is popped immediately, before the chooser closes, so
                            // the new wizard is the only one in main_content.
                            dismissServerConfig(true);
                            dialog.dismiss();
                            showServerConfig(server);
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                            // Cancelling the chooser returns to the drawer the user came from.
                            openMenu();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), ChooseServerDialogFragment.class.getName());
                }
            }
            break;
            case DeleteServer: {
                dismissInfo();
                // DeleteServerProcedure runs the deletion dialogs against DataManager.
                // onServerDeleted runs when the data changes; onDoneDialogClosed runs when the
                // user closes the final dialog, and the next screen is chosen there.
                new DeleteServerProcedure(getSupportFragmentManager(), new DeleteServerProcedure.DeleteServerProcedureListener() {
                    @Override
                    public void onServerDeleted(Server server) {
                        onServersChanged();
                        ServerViewFragment serverViewFragment = getServerViewFragment();
                        // If the deleted server is the one on screen, its session is logged out
                        // now; the view itself is replaced later in onDoneDialogClosed.
                        if (serverViewFragment != null && serverViewFragment.getServer().getId() == server.getId()){
                            logoutFromServer();
                        }
                        MyElkronHomeHandler.RegisterForPushNotifications(MainActivity.this);
                    }

                    @Override
                    public void onDoneDialogClosed(Server server) {

                        DataManager dataManager = DataManager.getInstance(MainActivity.this);
                        if(dataManager == null || server == null)
                            return;

                        ConfigServerDialogFragment configServer = getConfigServerDialogFragment();
                        // A wizard open for the deleted server is closed at once; a wizard for
                        // another server or a new one is left open.
                        if(configServer != null && configServer.getServer() != null && configServer.getServer().getId() == server.getId())
                        {
                            dismissServerConfig(true);
                        }


                        ServerViewFragment serverViewFragment = getServerViewFragment();
						//se la server view è aperta diventa quella attualmente attiva
                        if (serverViewFragment != null)
                        {
                        	//se quio che devo eliminare non è quello visualizzato apri il menu
                            if (serverViewFragment.getServer().getId() != server.getId())
                            {
                                openMenu();
                            }
                            else //dovevo elimianre la serverView aperta
                            {
                                // Queued pop of any wizard still on top, before home replaces the
                                // deleted server's view.
                                dismissServerConfig(false);

                                // torna alla home e se non ha alcun server apri il wizard di configurazione, altrimenti torna al menu
                                showHome();

                                if (dataManager.getServers().size() == 0)
                                {
                                    showStartWizardDialog();
                                }
                                else
                                {
                                    openMenu();
                                }
                            }
                        }
                        //se la server view non è aperta
                        else
                        {
                            //c'era un wizard aperto su un altro device
                            if(configServer != null && (configServer.getServer() == null || configServer.getServer().getId() != server.getId()))
                            {
                                // A wizard for another server or a new server stays in place, and
                                // the drawer opens over it.
                                openMenu();
                            }
                            else
                            {
                                dismissServerConfig(false);
                                // Otherwise the server count decides: one remaining server opens
                                // directly, zero brings home plus the start wizard, more brings
                                // home with the drawer open.
                                if (dataManager.getServers().size() == 1)
                                {
                                    showServer(dataManager.getServers().get(0).getId());
                                }
                                else
                                {
                                    //questa porta il drawer a 0 che serve quando premi il menu dopo aver cancellato l'ultimo server
                                    showHome();
                                    if (dataManager.getServers().size() == 0)
                                    {
                                        showStartWizardDialog();
                                    }
                                    else
                                    {
                                        openMenu();
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling the deletion returns to the drawer.
                        openMenu();
                    }

                }).startProcedure(DataManager.getInstance(this));
            }
            break;
            case ForgetCredentials: {
                dismissInfo();
                final List<Server> servers = DataManager.getInstance(this).getServers();

                if (servers.size() == 1) {

                    // The confirmation text is the format string filled with the server's domain
                    // followed by the server_domain string resource.
                    String message = String.format(getString(R.string.alert_confirm_forget_message), servers.get(0).getDomain() + getResources().getString(R.string.server_domain));
                    showAlertDialog(null, message, getString(R.string.forget_button_ok), getString(R.string.alert_cancel_button), new AlertDialogFragment.AlertDialogListener() {
                        @Override
                        public void onOkClicked() {
                            DataManager.getInstance(getApplication()).forgetCredentialsForServer(servers.get(0));
                        }

                        // Left empty because this dialog is shown without the do-not-ask box.
                        @Override
                        public void onChecked() {

                        }
                    });
                } else {
                    // Built with the alert OK label, unlike the edit flow, which uses the
                    // no-argument constructor.
                    ChooseServerDialogFragment dialog = new ChooseServerDialogFragment(R.string.alert_button_ok);
                    dialog.setChooseServerToEditDialogListener(new ChooseServerDialogFragment.ChooseServerToEditDialogListener() {
                        @Override
                        public void onEdit(Server server) {
                            // Picking a server closes any wizard and the chooser, then asks for
                            // confirmation before forgetting that server's credentials.
                            dismissServerConfig(true);
                            dialog.dismiss();
                            String message = String.format(getString(R.string.alert_confirm_forget_message), server.getDomain() + getResources().getString(R.string.server_domain));

                            showAlertDialog(null, message, getString(R.string.forget_button_ok), getString(R.string.alert_cancel_button), new AlertDialogFragment.AlertDialogListener() {
                                @Override
                                public void onOkClicked() {
                                    DataManager.getInstance(getApplication()).forgetCredentialsForServer(server);
                                }

                                @Override
                                public void onChecked() {

                                }
                            });
                        }

                        @Override
                        public void onCancel() {
                            dialog.dismiss();
                            openMenu();
                        }
                    });
                    dialog.show(getSupportFragmentManager(), ChooseServerDialogFragment.class.getName());
                }
            }
            break;

            case About:
                // showInfo returns early if the info page is already shown.
                showInfo();
                break;

            case Close:
                // fromMenu true makes cancelling the exit dialog reopen the drawer.
                showExitDialog(true);
                break;
        }
    }

    //region Menu
    public boolean isMenuOpen() {

        // All three drawer helpers look up the drawer view on each call and do nothing when it or
        // the DrawerLayout is missing.
        View drawerView = findViewById(R.id.navigation_drawer);
        return drawerView != null && mDrawerLayout != null && mDrawerLayout.isDrawerOpen(drawerView);
    }

    public void closeMenu() {

        View drawerView = findViewById(R.id.navigation_drawer);
        if (drawerView != null && mDrawerLayout != null)
            mDrawerLayout.closeDrawer(drawerView);
    }

    public void openMenu() {
        View drawerView = findViewById(R.id.navigation_drawer);
        if (drawerView != null && mDrawerLayout != null)
        {
            mDrawerLayout.openDrawer(drawerView);
            // The icon is hidden at once for opens made from code; opens by dragging are handled
            // by the toggle callbacks.
            hideConnectionIcon();
        }
    }

    public void toggleMenu() {
        if (isMenuOpen()) closeMenu();
        else openMenu();
    }
    //endregion

    //region Home Page
    public void showHome() {
        // Closes the drawer and hides the icon, since the home list shows no server connection.
        closeMenu();
        hideConnectionIcon();

        // An existing HomeFragment is reused with its listener already set; only a newly made one
        // needs the listener.
        HomeFragment fragment = getHomeFragment();
        if (fragment == null) {
            fragment = new HomeFragment();
            fragment.setServerSelectedListener(this);
        }

        stopSplashScreen();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_content, fragment, HomeFragment.class.getName())
                .commitAllowingStateLoss();
        // Runs the replace now, so callers that open the wizard or the drawer right after already
        // find home in main_content.
        getSupportFragmentManager().executePendingTransactions();
    }
    //endregion

    public void showServer(long serverId) {
        showServer(serverId, null);
    }

    public void showServer(long serverId, String eventId)
    {
        // Returns without doing anything when DataManager or the server is missing. The connection
        // is LOCAL only when all of these hold: the stored address is a dotted IPv4 literal, a
        // preferred network is set, Wi-Fi is on, and the current SSID equals that network. Every
        // other case is REMOTE.
        DataManager dataManager = DataManager.getInstance(this);
        if(dataManager == null)
            return;

        Server server = dataManager.getServerById(serverId);
        if(server == null)
            return;

        ServerViewFragment.CONNECTION_TYPE type = ServerViewFragment.CONNECTION_TYPE.REMOTE;

        // Four dot-separated groups, each 0 to 255: a group such as 256, or a host name, fails the
        // match and keeps the connection REMOTE.
        final String regexMatchIP = "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

        if (server.getIpAddress() != null && server.getIpAddress().matches(regexMatchIP)) {
            if (server.getPreferredNetwork() != null && !server.getPreferredNetwork().equals("")) {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager.isWifiEnabled()) {
                    WifiInfo info = wifiManager.getConnectionInfo();
                    // WifiInfo returns a readable SSID wrapped in double quotes, so the quotes are
                    // stripped before comparing it with the stored name.
                    String ssid = info.getSSID().replaceAll("\"", "");
                    String networkSSID = server.getPreferredNetwork();
                    if (networkSSID != null && networkSSID.equals(ssid))
                    {
                        type = ServerViewFragment.CONNECTION_TYPE.LOCAL;
                    }
                }
            }
        } else {
            type = ServerViewFragment.CONNECTION_TYPE.REMOTE;
        }

        // ic_home marks LOCAL and ic_tree marks REMOTE; the icon's visibility is left to
        // showConnectionIcon below.
        if(type == ServerViewFragment.CONNECTION_TYPE.LOCAL)
        {
            mServerTypeImage.setImageResource(R.drawable.ic_home);
        }
        else
        {
            mServerTypeImage.setImageResource(R.drawable.ic_tree);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();

        // Each call makes a new ServerViewFragment that replaces any previous one and carries the
        // server, the connection type and the optional event ID (null from showServer(long)).
        ServerViewFragment serverViewFragment = new ServerViewFragment();
        serverViewFragment.setServerViewListener(this);
        serverViewFragment.setServer(server);
        serverViewFragment.setServerType(type);
        serverViewFragment.setEventId(eventId);

        transaction.replace(R.id.main_content, serverViewFragment, ServerViewFragment.class.getName()).commitAllowingStateLoss();

        // The icon becomes visible 1000 ms later through showConnectionIcon's CountDownTimer.
        showConnectionIcon(1000);
    }

    //region Show server configuration
    public void showServerConfig(Server s) {
        // s is the server to edit, or null as passed by the new-server menu row and the start
        // wizard; the icon stays hidden while the wizard covers the screen.
        hideConnectionIcon();

        final ConfigServerDialogFragment dialog = new ConfigServerDialogFragment();
        dialog.setConfigServerDialogListener(new ConfigServerDialogFragment.ConfigServerDialogListener() {
            // After a save the home list and menu are refreshed and any open server view is logged
            // out.
            public void onServerSaved() {
                onServersChanged();
                logoutFromServer();
            }

            // When the wizard finishes, a single server opens behind a fresh splash that
            // onPageLoaded later hides, several servers lead to home, and with zero nothing more
            // is shown after the pop.
            public void onConfigurationDone() {
                dismissServerConfig(false);

                DataManager dataManager = DataManager.getInstance(MainActivity.this);
                if (dataManager == null)
                    return;

                if (dataManager.getServers().size() == 1)
                {
                    startSplashScreen();
                    showServer(dataManager.getServers().get(0).getId());
                }
                else if (dataManager.getServers().size() > 1)
                {
                    showHome();
                }
            }

            @Override
            public void onConfigurationAborted() {
                // Abort reuses the back-button logic, which pops the wizard and routes by server
                // count.
                onBackPressed();
            }
        });
        dialog.setServer(s);

        // The bool resource picks the form: false shows a floating dialog; true adds the wizard
        // over main_content on the back stack, the only form that dismissServerConfig and
        // onBackPressed find in main_content.
        boolean fullScreen = getResources().getBoolean(R.bool.show_edit_server_wizard_full_screen);
        if (!fullScreen) {
            dialog.show(getSupportFragmentManager(), ConfigServerDialogFragment.class.getName());
        } else {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.addToBackStack(null);

            // Added rather than replaced, so popping the back stack brings back the fragment
            // underneath unchanged.
            transaction.add(R.id.main_content, dialog, ConfigServerDialogFragment.class.getName());
            transaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Pops the back stack only when the wizard is on top of main_content. imm true pops
     * synchronously, so the next transaction finds it gone; false only queues the pop.
     */
    public void dismissServerConfig(boolean imm) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (fragment instanceof ConfigServerDialogFragment) {
            if (imm)
                getSupportFragmentManager().popBackStackImmediate();
            else
                getSupportFragmentManager().popBackStack();
        }
    }

    //endregion

    //region Show informations
    public void showInfo() {
        // Only one info page at a time: a second call while it is shown does nothing.
        InfoFragment frag = getInfoFragment();
        if (frag != null) return;
        hideConnectionIcon();
        frag = new InfoFragment();
        frag.setInfoListener(new InfoFragment.InfoListener() {
            @Override
            public void onDone() {
                onBackPressed();
            }
        });

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        Fragment actual = getSupportFragmentManager().findFragmentById(R.id.main_content);
        transaction.addToBackStack(null);
        // The current fragment is hidden, not removed, and the step is on the back stack, so the
        // pop in dismissInfo shows it again in its previous state.
        transaction.hide(actual);

        transaction.add(R.id.main_content, frag, InfoFragment.class.getName());
        transaction.commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
    }

    public void dismissInfo() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
        if (fragment instanceof InfoFragment) {
            // Pops immediately, so menu handlers can change main_content right after.
            getSupportFragmentManager().popBackStackImmediate();
        }
    }
    //endregion

    //region Show exit dialog
    public void showExitDialog(final boolean fromMenu) {

        final ExitDialogFragment exitDialogFragment = new ExitDialogFragment();
        exitDialogFragment.setExitDialogListener(new ExitDialogFragment.ExitDialogListener() {
            @Override
            public void onExit() {
                // With no server view the activity finishes here; with one, exit=true is passed to
                // its logout instead.
                ServerViewFragment serverViewFragment = getServerViewFragment();
                if (serverViewFragment == null)
                    finish();
                else
                    logoutFromServer(true);
            }

            @Override
            public void onCancel() {
                exitDialogFragment.dismiss();
                if (fromMenu) openMenu();
            }
        });
        exitDialogFragment.show(getSupportFragmentManager(), ExitDialogFragment.class.getName());
    }
    //endregion

    //region Alerts
    public void showAlertDialog(int title, int message) {
        // Hides the splash, then shows a single-button alert built from string resources with no
        // listener.
        stopSplashScreen();
        showAlertDialog(getString(title), getString(message), getString(R.string.alert_button_ok), null, null);
    }

    public void showAlertDialog(String message, String positiveText, String negativeText) {
        // This variant sets no title, no do-not-ask flag and no listener, so button taps reach
        // only the dialog itself.
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("message_key", message);
        arguments.putString("positive_key", positiveText);
        arguments.putString("negative_key", negativeText);
        frag.setArguments(arguments);
        frag.show(getSupportFragmentManager(), AlertDialogFragment.class.getName());
    }

    public void showAlertDialog(String title, String message, String positiveText, String negativeText, AlertDialogFragment.AlertDialogListener listener) {
        showAlertDialog(title, message, positiveText, negativeText, false, listener);
    }

    /**
     * Values travel in the fragment's argument Bundle under fixed keys; the listener is set on the
     * instance after show has queued it.
     */
    public void showAlertDialog(String title, String message, String positiveText, String negativeText, boolean doNotAskAgain, AlertDialogFragment.AlertDialogListener listener) {
        AlertDialogFragment frag = new AlertDialogFragment();
        Bundle arguments = new Bundle();
        arguments.putString("title_key", title);
        arguments.putString("message_key", message);
        arguments.putString("positive_key", positiveText);
        arguments.putString("negative_key", negativeText);
        arguments.putBoolean("do_not_ask_again", doNotAskAgain);
        frag.setArguments(arguments);
        frag.show(getSupportFragmentManager(), AlertDialogFragment.class.getName());
        frag.setListener(listener);
    }

    public void showWelcomeDialog() {
        WelcomeDialogFragment frag = new WelcomeDialogFragment();
        // Showing can throw, for example IllegalStateException once the activity state is saved,
        // and this is called from the delayed routing task; the exception is only printed.
        try {
            frag.show(getSupportFragmentManager(), WelcomeDialogFragment.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    private void setMenuToFullScreen() {
        // Sets the drawer's layout width to the full display width in pixels, so the menu covers
        // the whole screen when open.
        View drawerView = findViewById(R.id.navigation_drawer);
        if (drawerView != null) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int width = displayMetrics.widthPixels;
            DrawerLayout.LayoutParams params = (DrawerLayout.LayoutParams)
                    drawerView.getLayoutParams();
            params.width = width;
            drawerView.setLayoutParams(params);
        }
    }

    /**
     * The icon comes back only when a server view exists and neither the wizard nor the info page
     * is present.
     */
    private void checkAndShowConnectionIcon()
    {
        Fragment serverViewFragment = getServerViewFragment();
        Fragment configFragment = getConfigServerDialogFragment();
        Fragment infoFragment = getInfoFragment();

        if (serverViewFragment != null && configFragment == null && infoFragment == null)
        {
            showConnectionIcon(0);
        }
    }

    /**
     * A positive imageDuration delays the showing by that many milliseconds: a CountDownTimer
     * whose interval equals its duration finishes once and calls this method with 0, which makes
     * the icon visible. Example: 1000 shows it one second later.
     */
    private void showConnectionIcon(int imageDuration)
    {
        if (imageDuration > 0)
        {
            new CountDownTimer(imageDuration, imageDuration) {
                public void onTick(long millisUntilFinished) {}
                public void onFinish() {
                    showConnectionIcon(0);
                }
            }.start();
        }
        else
        {
            mServerTypeImage.setVisibility(View.VISIBLE);
        }
    }

    private void hideConnectionIcon()
    {
        // INVISIBLE keeps the icon's space in the toolbar, so the layout does not shift.
        mServerTypeImage.setVisibility(View.INVISIBLE);
    }

    private void logoutFromServer() {
        logoutFromServer(false);
    }

    private void logoutFromServer(boolean exit)
    {
        ServerViewFragment serverViewFragment = getServerViewFragment();
        // With no server view there is nothing to log out of.
        if (serverViewFragment == null) return;
        serverViewFragment.logout(exit);
    }

    /**
     * These lookups use the class-name tags given when each fragment was added; each returns null
     * when that fragment is absent.
     */
    private MainMenu getMenuFragment() {
        return (MainMenu) getSupportFragmentManager().findFragmentByTag(MainMenu.class.getName());
    }

    private HomeFragment getHomeFragment() {
        return (HomeFragment) getSupportFragmentManager().findFragmentByTag(HomeFragment.class.getName());
    }

    private ServerViewFragment getServerViewFragment() {
        return (ServerViewFragment) getSupportFragmentManager().findFragmentByTag(ServerViewFragment.class.getName());
    }

    private ConfigServerDialogFragment getConfigServerDialogFragment() {
        return (ConfigServerDialogFragment) getSupportFragmentManager().findFragmentByTag(ConfigServerDialogFragment.class.getName());
    }

    private InfoFragment getInfoFragment() {
        return (InfoFragment) getSupportFragmentManager().findFragmentByTag(InfoFragment.class.getName());
    }

    public void startSplashScreen() {
        // Splash control goes through static calls on SplashScreenDialog, with this activity
        // passed in.
        SplashScreenDialog.showSplash(this);
    }

    public void stopSplashScreen() {
        SplashScreenDialog.hideSplash(this);
    }

    /**
     * Called after a save or a delete, so the home list and the menu's item state match the
     * current servers.
     */
    private void onServersChanged() {
        HomeFragment homeFragment = getHomeFragment();
        if (homeFragment != null) {
            homeFragment.reloadServerList();
        }
        MainMenu menu = getMenuFragment();
        if (menu != null) {
            menu.checkMenuItemsStatus();
        }
    }

    private void showStartWizardDialog() {

        StartWizardDialogFragment dialog = new StartWizardDialogFragment();
        // Not cancelable, so back and outside taps cannot dismiss it; the user must either start
        // the wizard or go to the exit dialog.
        dialog.setCancelable(false);
        dialog.setStartWizardDialogListener(new StartWizardDialogFragment.StartWizardDialogListener() {
            @Override
            public void onExit() {
                showExitDialog(false);
            }

            @Override
            public void onStart() {
                dialog.dismiss();
                showServerConfig(null);
            }
        });

        // Shown from the routing timer and from back handling; an exception from show is caught
        // and printed.
        try {
            dialog.show(getSupportFragmentManager(), StartWizardDialogFragment.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returns true with no items added here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.menu_home:
                // menu_home toggles the drawer and then reaches the superclass call below.
                toggleMenu();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onPageLoaded() {
        // The server view calls these around page loads, so the splash covers each load; this
        // callback also hides the splash left up by the single-server routing.
        stopSplashScreen();
    }

    @Override
    public void onPageLoading() {
        startSplashScreen();
    }

    @Override
    public void showPopup(int title, int message, int okButton, int cancelButton, boolean showDoNotAskAgain, final AlertDialogFragment.AlertDialogListener listener) {
        // Resource IDs below 1 count as absent and become null, so callers pass 0 for an unused
        // title, message or button.
        String titleS = title < 1 ? null : getString(title);
        String messageS = message < 1 ? null : getString(message);
        String okButtonS = okButton < 1 ? null : getString(okButton);
        String cancelButtonS = cancelButton < 1 ? null : getString(cancelButton);
        showAlertDialog(titleS, messageS, okButtonS, cancelButtonS, showDoNotAskAgain, listener);
    }

    @Override
    protected void onPause() {
        try {
            // Destroys the splash on every pause; any exception from that is caught so the pause
            // still reaches super.
            SplashScreenDialog.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

}
