/*
 * Checks the main activity's first launch: it shows the bundled spinner page, and once the startup
 * tasks run, it has the copied web app, the stored files version, the index URL and the
 * first-start dialog. A second test blocks the copy with a plain file named www and expects a
 * storage dialog whose positive button finishes the activity.
 */
package com.ralsaria.flowerwalks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void firstStartCopiesTheWebAppThenLoadsIndexAndAsksForTheBigDownload() throws Exception {
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Until the tasks run, the page comes from the app's assets.
        assertEquals("file:///android_asset/www/spinner.html", lastUrl(activity));
        // the pages read the app's files but no other origin; waypoint notices have their channel
        assertFalse(activity.webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("Flower Walks"));

        AppHost.runTasks();
        File www = new File(activity.getFilesDir(), "www");
        assertTrue(new File(www, "spinner.html").exists());
        assertTrue(new File(www, "map.html").exists());
        // No Web.zip is left in the files dir after the copy.
        assertFalse(new File(activity.getFilesDir(), "Web.zip").exists());
        assertEquals(9, PreferenceManager.getDefaultSharedPreferences(activity).getInt("com.example.flowerwalks.localfilesversion", -1));
        // The query carries the platform, sbb=0, the default locale's language and the version.
        assertEquals("file:///" + www + "/index.html?platform=android&sbb=0&lang=" + Locale.getDefault().getLanguage() + "&version=2.3.4",
                lastUrl(activity));
        assertEquals(activity.getString(R.string.firstStart), AppHost.dialogMessage());
    }

    @Test
    public void aWebZipThatCannotBeUnzippedShowsTheStorageProblemAndFinishes() throws Exception {
        // files/www is a plain file, so nothing can be unzipped into it
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "www").createNewFile());
        MainActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        AppHost.runTasks();

        assertTrue(AppHost.dialogMessage().startsWith("Daten können nicht gesichert werden"));
        // Confirming the storage dialog finishes the activity.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
