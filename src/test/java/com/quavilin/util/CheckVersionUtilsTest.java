package com.quavilin.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.quavilin.eshare.EshareTestBase;
import com.quavilin.stubs.VersionServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CheckVersionUtilsTest extends EshareTestBase {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private static final String URL = "http://downloads.appvendor.example/eshare-1.2.apk";
    private VersionServer server;
    private SharedPreferences prefs;

    /** Starts the stand-in and points the JVM's HTTPS proxy at it; the last check was daysAgo. */
    private void serve(String latest, String lowest, long daysAgo) throws Exception {
        server = new VersionServer("eshare", latest, URL, lowest);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", "" + server.start(0));
        prefs = app.getSharedPreferences("updateinfo", 0);
        // For example, daysAgo 6 stores now minus 518,400,000 ms as the time of the last check.
        prefs.edit().putLong("checkversiontime", System.currentTimeMillis() - daysAgo * DAY).commit();
    }

    @After
    public void stopServer() {
        // Clearing these keeps later tests off a port that is about to close.
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        server.stop();
    }

    @Test
    public void newerVersionShowsTheUpdateDialogThatOpensItsUrl() throws Exception {
        serve("1.2", "1.0", 6);
        launchMain();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The report shows the installed version 1.1, which is below 1.2, so the server answers.
        assertTrue(server.reports.get(0), server.reports.get(0).contains("&v=1.1&name=eshare&"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("有新版本1.2可以更新！", shadowOf(dialog).getMessage().toString());
        // Here must is 0 because 1.1 is not below the lowest version, 1.0, so the dialog can be
        // dismissed.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's follow-up work runs on the main looper before the started intent exists.
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(URL), view.getData());
    }

    @Test
    public void versionBelowTheLowestAllowedMustUpdate() throws Exception {
        serve("1.3", "1.2", 30);
        launchMain();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Here must is 1 because 1.1 is below 1.2, so the dismiss button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // the timer is reset, so the next start asks again
        assertEquals(1, prefs.getLong("checkversiontime", 0));
    }

    @Test
    public void upToDateAppGetsNoDialog() throws Exception {
        serve("1.1", null, 6);
        launchMain();
        await(() -> server.reports.size() == 1);
        // The sleep and idle let the empty answer reach the main thread, so the missing dialog is
        // not just a late one.
        Thread.sleep(300);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void checkWithinFiveDaysSendsNothing() throws Exception {
        serve("1.2", null, 1);
        launchMain();
        // An open count of 1 shows that start-up ran, so the empty reports list is not just early.
        await(() -> prefs.getInt("opencount", 0) == 1);
        assertTrue(server.reports.isEmpty());
    }
}
