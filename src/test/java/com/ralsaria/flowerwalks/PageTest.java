/*
 * Checks how the main activity handles link taps, swipes and its menu item in a Robolectric-run
 * app. Most links are tapped twice, through tap and then tapOld, which differ only in the flag
 * they pass to the shared helper. Each test then reads one of three results: the activities
 * started in the meantime from Robolectric's queue, the dialog text, or the last JavaScript run in
 * the web view. startApp runs before every test, so the startup tasks have already finished.
 */
package com.ralsaria.flowerwalks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PageTest extends AppTest {
    private MainActivity activity;

    /**
     * Runs the queued startup tasks first, so the www folder exists before a test creates files in
     * it.
     */
    @Before
    public void startApp() throws Exception {
        activity = launch(new Intent(Intent.ACTION_MAIN));
        AppHost.runTasks();
    }

    private boolean tap(String url) {
        return tap(activity, url, true);
    }

    private boolean tapOld(String url) {
        return tap(activity, url, false);
    }

    /**
     * Removes and returns the next started activity, or null when none is left, so the loops below
     * read the intents in the order the links were tapped.
     */
    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void pushOpensANewMainActivityOnThePageOfTheLink() {
        String link = "push://waypointdetail.html?waypointid=1-2&notification=1";
        assertTrue(tapOld(link));
        // tapOld puts the push URI itself into the started intent, while tap aims the intent at
        // MainActivity explicitly.
        assertEquals(Uri.parse(link), started().getData());
        assertTrue(tap(link));
        Intent push = started();
        assertEquals(MainActivity.class.getName(), push.getComponent().getClassName());

        MainActivity page = launch(push);
        assertEquals(page.baseUrl + "waypointdetail.html?waypointid=1-2&notification=1", lastUrl(page));
        assertNotNull(((NotificationManager) page.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("Flower Walks"));
    }

    @Test
    public void messageShowsItsTextInADialog() {
        assertTrue(tap("message://Willkommen!"));
        assertEquals("Willkommen!", AppHost.dialogMessage());
        assertTrue(tapOld("message://Bis bald"));
        assertEquals("Bis bald", AppHost.dialogMessage());
    }

    @Test
    public void mailtoSendsToTheAddressWithSubjectAndDecodedBody() {
        String link = "mailto:info@data.example?subject=Flower%20Walks&body=Gr%C3%BCsse%20vom%20Weg";
        assertTrue(tap(link));
        assertTrue(tapOld(link));
        // Both intents, from tap and then from tapOld, must carry the same address, the subject
        // and the percent-decoded body.
        for (Intent mail : new Intent[] {started(), started()}) {
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertArrayEquals(new String[] {"info@data.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
            assertEquals("Flower Walks", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("Grüsse vom Weg", mail.getStringExtra(Intent.EXTRA_TEXT));
        }
        // a link without a body
        assertTrue(tap("mailto:info@data.example?subject=Tour"));
        assertTrue(tapOld("mailto:info@data.example?subject=Tour"));
        for (Intent mail : new Intent[] {started(), started()}) {
            assertEquals("Tour", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void shareOffersTheShareTextWithTheHttpAddress() {
        assertTrue(tap("share://data.example/tour/1"));
        assertTrue(tapOld("share://data.example/tour/1"));
        for (Intent chooser : new Intent[] {started(), started()}) {
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("Schau dir das an: http://data.example/tour/1", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void webAndTimetableLinksOpenTheirApps() {
        assertTrue(tap("https://data.example/"));
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("https://data.example/"), web.getData());
        assertTrue(tapOld("http://data.example/"));
        assertEquals(Uri.parse("http://data.example/"), started().getData());

        assertTrue(tap("sbb:to=Bern"));
        assertTrue(tapOld("sbb:to=Bern"));
        // Both variants turn the sbb: link into a timetable URI that keeps to=Bern and appends
        // appid.
        for (Intent sbb : new Intent[] {started(), started()}) {
            assertEquals(Intent.ACTION_VIEW, sbb.getAction());
            assertEquals(Uri.parse("sbbmobile://timetable?to=Bern&appid=com.example.flowerwalks"), sbb.getData());
        }
    }

    @Test
    public void aPdfOpensThroughTheFileProviderAndWithoutAPdfAppNothingBreaks() throws Exception {
        File pdf = new File(activity.getFilesDir(), "www/tour1.pdf");
        assertTrue(pdf.createNewFile());
        assertTrue(tap("file://" + pdf));
        // The started intent wraps the view intent in EXTRA_INTENT. The file's path under the
        // files dir becomes the provider's content URI, and read permission is granted on it.
        Intent view = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse("content://com.example.flowerwalks.provider/www/tour1.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // no app on the phone shows PDFs
        shadowOf(activity.getApplication()).checkActivities(true);
        // With checkActivities on, an intent that no app can handle is not started, yet both taps
        // must still count as handled, and the queue stays empty.
        assertTrue(tap("file://" + pdf));
        assertTrue(tapOld("file://" + pdf));
        assertNull(started());
    }

    @Test
    public void fileLinksLoadInTheWebView() {
        // A file link that is not a PDF returns false and starts nothing, so the web view loads
        // it.
        assertFalse(tap("file:///" + activity.wwwDirPath + "map.html"));
        assertFalse(tapOld("file:///" + activity.wwwDirPath + "map.html"));
        assertNull(started());
    }

    /**
     * Sends a down event, five evenly spaced moves 10 ms apart, and an up event at 50 ms. For
     * swipe(700, 500, 100, 520) the first move lands at (580, 504).
     */
    private void swipe(float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 5; i++) {
            activity.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 5, fromY + (toY - fromY) * i / 5, 0));
        }
        activity.webView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private String javascript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    @Test
    public void swipesTurnThePagesAndTheMenuItemTogglesTheMenu() {
        // A leftward swipe of 600 px across and 20 px down runs goNext, and the mirror swipe runs
        // goPrevious.
        swipe(700, 500, 100, 520);
        assertEquals("goNext();", javascript());
        swipe(100, 500, 700, 480);
        assertEquals("goPrevious();", javascript());

        shadowOf(activity).clickMenuItem(R.id.action_toggle);
        assertEquals("toggleMenu();", javascript());
        // too short, or more down than across: no page turns
        swipe(400, 500, 250, 500);
        swipe(400, 100, 100, 900);
        // toggleMenu is still the last script, so neither swipe ran anything: one moved only 150
        // px across, the other 300 across against 800 down.
        assertEquals("toggleMenu();", javascript());
    }
}
