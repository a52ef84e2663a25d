/*
 * Covers adding, editing, deleting and forgetting the credentials of servers through the menu, the
 * start wizard and the ConfigServerDialogFragment form, plus the welcome and exit dialogs. The
 * form is shown as the content fragment; its fields are filled by view id and saved with the
 * config_save button, followed by idle so the fragment change completes. Each check reads servers
 * back from DataManager, so assertions reflect what was stored rather than what the form holds.
 */
package com.lanbeza.urmetwebserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.lanbeza.urmetwebserver.MainMenu.MenuOptions;
import com.lanbeza.urmetwebserver.data.DataManager;
import com.lanbeza.urmetwebserver.data.Server;

import org.junit.Test;

import java.util.List;

public class ServersTest extends AppTestBase {

    private ConfigServerDialogFragment form() {
        // The form is placed as the main content, not as a floating dialog, so content() returns
        // it.
        return (ConfigServerDialogFragment) content();
    }

    private EditText field(int id) {
        return form().requireView().findViewById(id);
    }

    private void save() {
        form().requireView().findViewById(R.id.config_save).performClick();
        // idle runs the work queued by the save click before the next assertion reads the result.
        idle();
    }

    private List<Server> servers() {
        return DataManager.getInstance(context()).getServers();
    }

    private ListView homeList() {
        return ((HomeFragment) content()).requireView().findViewById(R.id.server_list);
    }

    private String homeRow(int position) {
        // The home list's adapter items are the server names as strings, in storage order.
        return (String) homeList().getAdapter().getItem(position);
    }

    @Test
    public void wizardStartOpensTheFormAndTheFirstServerOpensAtOnce() {
        startApp();
        clickOk(dialog(StartWizardDialogFragment.class));
        field(R.id.config_name).setText("Home");
        field(R.id.config_domain).setText("home");
        save();

        assertEquals(1, servers().size());
        // Once the first server is saved the app opens it at once, and editing becomes available
        // in the menu.
        assertEquals(servers().get(0).getId(), ((ServerViewFragment) content()).getServer().getId());
        assertTrue(menuEnabled(MenuOptions.EditServer));
    }

    @Test
    public void emptyNameOrDomainIsRefused() {
        startApp();
        clickOk(dialog(StartWizardDialogFragment.class));
        // With both required fields empty each gets an error; with the name filled in, the domain
        // alone is still flagged, the form stays and nothing is saved.
        save();
        assertNotNull(field(R.id.config_name).getError());
        assertNotNull(field(R.id.config_domain).getError());

        field(R.id.config_name).setText("Home");
        save();
        assertNotNull(field(R.id.config_domain).getError());
        assertTrue(content() instanceof ConfigServerDialogFragment);
        assertEquals(0, servers().size());
    }

    @Test
    public void secondServerFromMenuIsListedAndOpensOnTap() {
        saveServer("Home", "home", null, null);
        startApp();
        menu(MenuOptions.NewServer);
        field(R.id.config_name).setText("Office");
        field(R.id.config_domain).setText("office");
        save();

        assertEquals("Home", homeRow(0));
        assertEquals("Office", homeRow(1));
        assertTrue(menuEnabled(MenuOptions.ServerList));
        tap(homeList(), 1);
        assertEquals(servers().get(1).getId(), ((ServerViewFragment) content()).getServer().getId());
    }

    @Test
    public void editedServerIsSavedAndListed() {
        saveServer("Home", "home", null, null);
        saveServer("Office", "office", "10.0.0.2", "OfficeNet");
        startApp();
        menu(MenuOptions.EditServer);
        // choose(1) picks the second stored server, Office, whose values must appear in the form.
        choose(1);
        assertEquals("Office", field(R.id.config_name).getText().toString());
        assertEquals("OfficeNet", field(R.id.config_preferred_network).getText().toString());
        field(R.id.config_name).setText("Shop");
        save();

        assertEquals("Shop", homeRow(1));
        assertEquals(2, servers().size());
        // The edit updates the same record, so the count stays at two.
        assertEquals("Shop", servers().get(1).getName());
    }

    @Test
    public void deleteAsksConfirmsAndShowsWhatIsLeft() {
        saveServer("Home", "home", null, null);
        Server office = saveServer("Office", "office", null, null);
        startApp();
        menu(MenuOptions.DeleteServer);
        choose(0);
        AlertDialogFragment confirmation = dialog(AlertDialogFragment.class);
        // The delete prompt names the server; after OK a second alert must be acknowledged before
        // the remaining server opens.
        assertEquals("Delete Home?", confirmation.requireArguments().getString("message_key"));
        clickOk(confirmation);
        assertEquals(1, servers().size());
        clickOk(dialog(AlertDialogFragment.class));
        assertEquals(office.getId(), ((ServerViewFragment) content()).getServer().getId());

        // the last server, on screen: no chooser, then home and the start wizard
        menu(MenuOptions.DeleteServer);
        // With one server left no chooser appears: the first OK confirms the delete, the second
        // acknowledges it, and with nothing left the home screen and start wizard follow.
        assertNull(dialog(ChooseServerDialogFragment.class));
        clickOk(dialog(AlertDialogFragment.class));
        clickOk(dialog(AlertDialogFragment.class));
        assertEquals(0, servers().size());
        assertTrue(content() instanceof HomeFragment);
        assertNotNull(dialog(StartWizardDialogFragment.class));
    }

    @Test
    public void cancelledDeleteKeepsTheServer() {
        saveServer("Home", "home", null, null);
        startApp();
        menu(MenuOptions.DeleteServer);
        click(dialog(AlertDialogFragment.class), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, servers().size());
        // After a cancel the menu is opened again, not closed.
        assertTrue(menuOpened());
    }

    @Test
    public void forgetCredentialsEmptiesThoseOfTheChosenServer() {
        Server home = saveServer("Home", "home", null, null);
        Server office = saveServer("Office", "office", null, null);
        for (Server server : new Server[] {home, office}) {
            server.setUsername("admin");
            server.setPassword("1234");
            DataManager.getInstance(context()).saveServer(server);
        }
        startApp();
        menu(MenuOptions.ForgetCredentials);
        choose(1);
        AlertDialogFragment confirmation = dialog(AlertDialogFragment.class);
        // The forget prompt names the server by its full remote host, built from the domain
        // office.
        assertEquals("Forget the saved user name and password of office.panel.example?", confirmation.requireArguments().getString("message_key"));
        clickOk(confirmation);

        Server forgotten = DataManager.getInstance(context()).getServerById(office.getId());
        assertEquals("", forgotten.getUsername());
        assertEquals("", forgotten.getPassword());
        // Only the chosen server loses its credentials; Home keeps admin.
        assertEquals("admin", DataManager.getInstance(context()).getServerById(home.getId()).getUsername());
    }

    @Test
    public void welcomeNoLongerShowsOnceDoNotShowAgainWasTicked() {
        startApp();
        WelcomeDialogFragment welcome = dialog(WelcomeDialogFragment.class);
        find(welcome, CheckBox.class).setChecked(true);
        // The ticked box is stored when OK is pressed, so the next start skips the welcome.
        clickOk(welcome);
        closeApp();

        startApp();
        assertNull(dialog(WelcomeDialogFragment.class));
    }

    @Test
    public void exitFromMenuAsksFirst() {
        startApp();
        menu(MenuOptions.Close);
        // Answering No keeps the app running and reopens the menu; only OK finishes the activity.
        click(dialog(ExitDialogFragment.class), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(menuOpened());
        assertTrue(!activity.isFinishing());

        menu(MenuOptions.Close);
        clickOk(dialog(ExitDialogFragment.class));
        assertTrue(activity.isFinishing());
    }
}
