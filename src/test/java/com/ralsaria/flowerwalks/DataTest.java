package com.ralsaria.flowerwalks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dataserver.DataServer;

@RunWith(RobolectricTestRunner.class)
public class DataTest extends AppTest {
    private DataServer dataServer;
    private SharedPreferences prefs;
    private NotificationManager notificationManager;
    private ShadowNotificationManager notifications;

    @Before
    public void serveData() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        dataServer = new DataServer();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The app reads its server URL from this key, so every download goes to this test's
        // server; it is applied before any launch.
        prefs.edit().putString("com.example.flowerwalks.dataserver", dataServer.url()).apply();
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(notificationManager);
        // Registering hands the service's binder to Robolectric, so the app's bind gets a working
        // connection.
        AppHost.registerService(KillNotificationsService.class);
    }

    @After
    public void stopDataServer() {
        dataServer.close();
    }

    private static MainActivity start() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        AppHost.runTasks();
        return activity;
    }

    /**
     * The app's data files live under www in its files directory.
     */
    private static File www(String path) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "www/" + path);
    }

    @Test
    public void ladenDownloadsTheImagesAndMapsAndUnzipsThemWithAProgressNotification() throws Exception {
        MainActivity activity = start();
        // alldataloaded is false, so the first start shows a dialog. Its positive button is
        // expected to enqueue the download and close the dialog.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // completeDownload fetches the enqueued zip from the server and broadcasts that it is
        // complete. The unzip is then queued as a task, and the progress notification already
        // reads unzipping before runTasks lets the task run.
        AppHost.completeDownload(activity.imagesDownloadId);
        Notification progress = notifications.getNotification(KillNotificationsService.notificationId);
        assertEquals(activity.getString(R.string.unzipping), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // After the unzip, images and map tiles are in www, the data is marked loaded, the unzip
        // flag is cleared, a toast reports success, the notification is gone and the zip was the
        // only file fetched.
        AppHost.runTasks();
        assertTrue(www("images/big/enzian.jpg").exists());
        assertTrue(www("maps/a.tile.opentopomap.org/12/2145/1437.png").exists());
        assertTrue(prefs.getBoolean("com.example.flowerwalks.alldataloaded", false));
        assertFalse(prefs.getBoolean("com.example.flowerwalks.isunzipping", true));
        assertEquals("Download abgeschlossen", ShadowToast.getTextOfLatestToast());
        assertNull(notifications.getNotification(KillNotificationsService.notificationId));
        assertEquals(List.of("/ImagesMaps.zip"), dataServer.requests);
    }

    @Test
    public void spaeterCancelsTheProgressNotificationAndClosesTheDialog() throws Exception {
        MainActivity activity = start();
        // A notification posted by hand under the app's id, so the test can see that the negative
        // button cancels it.
        notificationManager.notify(KillNotificationsService.notificationId, new Notification());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(notifications.getNotification(KillNotificationsService.notificationId));
        // Declining fetches nothing and leaves the data marked as not loaded.
        assertTrue(dataServer.requests.isEmpty());
        assertFalse(prefs.getBoolean("com.example.flowerwalks.alldataloaded", false));
    }

    @Test
    public void aStartAfterAnInterruptedUnzipResumesIt() throws Exception {
        // The first start supplies an activity for finding the external files dir. A complete zip
        // is then copied to the place the download writes to, and the isunzipping flag marks an
        // unzip that was cut off.
        MainActivity first = start();
        File zip = new File(first.getExternalFilesDir(null), "ImagesMaps.zip");
        Files.copy(Paths.get("stubs/dataserver/data/ImagesMaps.zip"), zip.toPath());
        prefs.edit().putBoolean("com.example.flowerwalks.isunzipping", true).apply();

        // The next start is expected to finish the unzip, delete the zip and mark the data as
        // loaded.
        start();
        assertTrue(www("images/big/enzian.jpg").exists());
        assertFalse(zip.exists());
        assertTrue(prefs.getBoolean("com.example.flowerwalks.alldataloaded", false));
    }

    @Test
    public void anUnzipThatFailsLeavesTheDataNotLoadedAndFoldersOnlyNamedInPathsAreMade() throws Exception {
        MainActivity first = start();
        File zip = new File(first.getExternalFilesDir(null), "ImagesMaps.zip");
        // a download cut short
        Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(Paths.get("stubs/dataserver/data/ImagesMaps.zip")), 700));
        // A zip cut to 700 bytes fails to unzip: alldataloaded stays false and no success toast is
        // shown.
        prefs.edit().putBoolean("com.example.flowerwalks.isunzipping", true).apply();
        start();
        assertFalse(prefs.getBoolean("com.example.flowerwalks.alldataloaded", true));
        assertNull(ShadowToast.getTextOfLatestToast());
        // After the failure, the next start treats the data as not loaded and shows the
        // first-start dialog again.
        start();
        assertEquals(first.getString(R.string.firstStart), AppHost.dialogMessage());

        // One entry whose folders no other entry names, so the unzip has to create images/small on
        // its own.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("images/small/lilie.jpg"));
            out.write(1);
        }
        prefs.edit().putBoolean("com.example.flowerwalks.isunzipping", true).apply();
        start();
        assertTrue(www("images/small/lilie.jpg").exists());
        assertTrue(prefs.getBoolean("com.example.flowerwalks.alldataloaded", false));
    }

    @Test
    public void aDataFileThatFailsInAnUpdateKeepsTheOldVersion() throws Exception {
        prefs.edit().putBoolean("com.example.flowerwalks.alldataloaded", true).apply();
        // A directory at Partners.json's path makes writing it fail. The version preference is
        // then expected to stay at notexisting instead of taking the server's version.
        assertTrue(www("Partners.json").mkdirs()); // can't be written
        start();
        assertEquals("notexisting", prefs.getString("com.example.flowerwalks.version", null));
    }

    @Test
    public void aNewDataVersionUpdatesJsonTilesUpToZoom10FirstToursGalleryThenTheOtherTiles() throws Exception {
        // With alldataloaded set, a start runs the update instead of offering the first-start
        // download.
        prefs.edit().putBoolean("com.example.flowerwalks.alldataloaded", true).apply();
        // a tile that is there already is not fetched again
        assertTrue(www("maps/a.tile.opentopomap.org/10/536").mkdirs());
        assertTrue(www("maps/a.tile.opentopomap.org/10/536/359.png").createNewFile());
        start();

        // The expected order: version.txt, the tile list, every JSON file, then tiles up to zoom
        // 10, where 9/268/179 is fetched but 10/536/359 is not because it already exists, then the
        // GPX file and the gallery images, then the tiles above zoom 10.
        assertEquals(Arrays.asList("/version.txt", "/maps/maps.csv", "/Families.json", "/Tours.json", "/Waypoints.json", "/Gallery.json",
                "/Species.json", "/Habitats.json", "/Partners.json", "/Glossary.json", "/maps/a.tile.opentopomap.org/9/268/179.png",
                "/gpx/01.gpx", "/images/big/profil1.jpg", "/images/big/orchidee.jpg", "/maps/b.tile.opentopomap.org/11/1072/718.png"),
                dataServer.requests);
        assertTrue(www("maps/b.tile.opentopomap.org/11/1072/718.png").exists());
        assertTrue(www("images/big/orchidee.jpg").exists());
        // The server's version, 3 here, is stored once the update is done.
        assertEquals("3", prefs.getString("com.example.flowerwalks.version", null));
        assertNull(notifications.getNotification(KillNotificationsService.notificationId));
    }

    @Test
    public void theSameDataVersionFetchesNoJsonFilesAndSkipsFilesThatAreThere() throws Exception {
        prefs.edit().putBoolean("com.example.flowerwalks.alldataloaded", true).apply();
        start();
        // Drops the first start's requests, so only the second start's requests are compared.
        dataServer.requests.clear();

        start();
        // With the version unchanged, only version.txt and the GPX file are expected to be
        // fetched; files that are already there are skipped.
        assertEquals(Arrays.asList("/version.txt", "/gpx/01.gpx"), dataServer.requests);
    }

    @Test
    public void withoutVersionTxtTheUpdateEndsInErrorAndFetchesNothingElse() throws Exception {
        MainActivity activity = start();
        // A base path where the server has no version.txt.
        prefs.edit().putString("com.example.flowerwalks.dataserver", dataServer.url() + "offline/").apply();

        // Called directly on the test thread, checkVersionAndDownload returns error and stops
        // after that one request.
        assertEquals("error", activity.new DownloadDataTask().checkVersionAndDownload());
        assertEquals(List.of("/offline/version.txt"), dataServer.requests);
    }

    @Test
    public void killNotificationsServiceCancelsEveryNotificationOfTheAppWhenCreated() {
        // Two notifications with different ids; creating the service is expected to cancel both,
        // not only its own id.
        notificationManager.notify(1, new Notification());
        notificationManager.notify(KillNotificationsService.notificationId, new Notification());
        Robolectric.setupService(KillNotificationsService.class);
        assertEquals(0, notifications.size());
    }
}
