/*
 * Drives the About screen from the activity menu and checks what it shows and does. Each test
 * first stores one server and starts the app, so About replaces that server's page, and closing
 * About must bring the page back visible. The second test counts taps on the logo: after nine taps
 * no activity has started, and after the tenth a share chooser carries a zip of the app log.
 */
package com.lanbeza.urmetwebserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class InfoTest extends AppTestBase {

    @Test
    public void aboutShowsVersionAndTextAndCloseReturnsToTheServerPage() {
        saveServer("Home", "home", null, null);
        startApp();
        menu(MainMenu.MenuOptions.About);
        InfoFragment info = (InfoFragment) content();
        assertEquals("V1.0", ((TextView) info.requireView().findViewById(R.id.app_version)).getText().toString());
        assertTrue(((TextView) info.requireView().findViewById(R.id.info_message)).getText().toString().contains("www.example.com/help"));

        info.requireView().findViewById(R.id.info_close_button).performClick();
        idle();
        assertTrue(content() instanceof ServerViewFragment);
        assertTrue(content().isVisible());
    }

    @Test
    public void tenthLogoTapMailsTheLogs() throws Exception {
        saveServer("Home", "home", null, null);
        startApp();
        menu(MainMenu.MenuOptions.About);
        // After nine taps getNextStartedActivity must still be null, so the tenth tap alone must
        // start the share.
        for (int tap = 0; tap < 9; tap++) content().requireView().findViewById(R.id.info_logo).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());

        content().requireView().findViewById(R.id.info_logo).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT, and the attachment URI sits in
        // that inner intent's EXTRA_STREAM, so it is read in two steps.
        Uri zip = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(zip.getPath().endsWith("/logs.zip"));
        // The URI path is opened as a local file, so the zip must exist on disk; its first entry
        // must be logs.txt and contain the MainActivity onCreate line logged during startApp.
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip.getPath()))) {
            ZipEntry entry = in.getNextEntry();
            assertEquals("logs.txt", entry.getName());
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            assertTrue(text.toString().contains("D/MainActivity: onCreate called"));
        }
    }
}
