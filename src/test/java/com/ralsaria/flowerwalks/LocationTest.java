/*
 * Tests location tracking on the map page. The cases are GPS fixes passed to the page as
 * JavaScript, the permission flow, the snackbar shown when GPS is off, loading a tour's waypoints,
 * the foreground service of a tracked tour with its arrival notification and cancel action, the
 * update interval that follows the distance, and ending a tour that is far out of range. openMap
 * builds MainActivity on the map page for tour 1 of the stub waypoints and binds
 * LocationUpdatesService. Taps on the page's starttracking, startgps and stopgps links drive the
 * LocationController, and fix feeds positions through Robolectric's location manager.
 */
package com.ralsaria.flowerwalks;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends AppTest {
    private Application app;
    private ActivityController<MainActivity> map;
    private MainActivity activity;
    private LocationController tracker;
    private LocationUpdatesService service;
    private ShadowLocationManager gps;
    /**
     * Fix time in milliseconds; each fix adds ten minutes, so every fix is newer than the one
     * before.
     */
    private long time;

    // The map page, opened from the app's index page, with tour 1 of the stub data.
    @Before
    public void openMap() throws Exception {
        app = RuntimeEnvironment.getApplication();
        MainActivity.indexLoaded = false;
        File www = new File(app.getFilesDir(), "www");
        assertTrue(www.mkdirs());
        // The tour's waypoints come from the stub data's Waypoints.json, copied to where the app
        // reads its data.
        Files.copy(Paths.get("stubs/dataserver/data/Waypoints.json"), new File(www, "Waypoints.json").toPath());
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // Only create, so the controller and the service exist before start binds the service.
        map = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).setData(Uri.parse("push://map.html?tour=1"))).create();
        activity = map.get();
        // the host creates the service when onStart binds it, after the controller exists
        tracker = LocationController.getOrCreate(activity);
        // Must run before start, or the bind would find no service.
        service = AppHost.registerService(LocationUpdatesService.class);
        map.start().resume().visible();
        // Runs the main-looper work posted while the activity started and became visible.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(String url) {
        tap(activity, url, true);
        idle();
    }

    // A GPS fix, so many metres south of the tour's start (47.35, 8.5), ten minutes after the last.
    private void fix(double metresSouth, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // About 111180 metres per degree of latitude, so 1000 m south lowers the latitude by about
        // 0.009.
        location.setLatitude(47.35 - metresSouth / 111180);
        location.setLongitude(8.5);
        location.setAccuracy(accuracy);
        time += 600_000;
        location.setTime(time);
        // The elapsed-realtime stamp is the same time in nanoseconds.
        location.setElapsedRealtimeNanos(time * 1_000_000);
        gps.simulateLocation(location);
        idle();
    }

    private String javascript() {
        return shadowOf(activity.webView).getLastEvaluatedJavascript();
    }

    private long interval() {
        // The interval of the first GPS request that is currently registered.
        return gps.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis();
    }

    private boolean updating() {
        // Any registered listener means that location updates are running.
        return !gps.getLocationUpdateListeners().isEmpty();
    }

    private void startTour() {
        // Both permissions are granted first, so the tap starts the tour without a prompt.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        tap("starttracking://1_0");
    }

    @Test
    public void startgpsSendsEachFixToThePageAndStopgpsStopsTheUpdates() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        tap(activity, "startgps://1_0", false); // the URL form of the link
        // A fix at the start with accuracy 8 reaches the page as setLocation. The next fix, 100 m
        // away with accuracy 700, leaves the last script unchanged, so the test expects it not to
        // be sent.
        fix(0, 8);
        assertEquals("setLocation(47.35,8.5,8.0,47.35,8.5);", javascript());
        fix(100, 700);
        assertEquals("setLocation(47.35,8.5,8.0,47.35,8.5);", javascript());

        tap("stopgps://");
        assertFalse(updating());
    }

    private void answer(String permission, int result) {
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(permission);
        }
        // Calls the activity's callback as Android would after its prompt; a grant is also
        // recorded with the shadow so that later permission checks pass.
        activity.onRequestPermissionsResult(0, new String[] {permission}, new int[] {result});
        idle();
    }

    private String asked() {
        // The first permission of the last request.
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
    }

    @Test
    public void permissionsAreAskedForAndTheAnswerStartsTheUpdatesOrStopsTheTour() {
        // The location permission is flagged as needing a reason, so the app is expected to show
        // its explanation before asking.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        tap("startgps://1_0");
        // The notification permission is asked for first.
        assertEquals(POST_NOTIFICATIONS, asked());
        answer(POST_NOTIFICATIONS, PackageManager.PERMISSION_GRANTED);
        // Android wants the reason first
        assertEquals(activity.getString(R.string.requestdescription), AppHost.dialogMessage());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ACCESS_FINE_LOCATION, asked());
        answer(ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED);
        assertTrue(updating());

        // A second startgps whose location prompt is denied is expected to stop the updates, even
        // though the permission was granted earlier.
        tap("startgps://1_0");
        answer(ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertFalse(updating());
    }

    @Test
    public void withGpsOffASnackbarLeadsToTheLocationSettings() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        // GPS is switched off while both permissions are granted.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        tap("startgps://1_0");
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.requestdescription), text.getText().toString());
        // The snackbar's action opens the location settings, and no updates are started.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(updating());
    }

    private String titles() {
        StringBuilder titles = new StringBuilder();
        // pointsOfInterest is private, so it is read by reflection.
        for (Object poi : (List<?>) ReflectionHelpers.getField(tracker, "pointsOfInterest")) {
            titles.append(((LocationController.PointOfInterest) poi).title).append(';');
        }
        return titles.toString();
    }

    @Test
    public void loadTourTakesTheHighlightsOnlyTheTitlesOfTheLanguageAndTheStart() {
        // With true, only the tour's highlights are kept and no start location is set.
        tracker.loadTour("1", true);
        assertEquals("Orchideenwiese;", titles());
        assertNull(ReflectionHelpers.getField(tracker, "startLocation"));

        Locale before = Locale.getDefault();
        // The French default locale selects the French titles, and the old default is restored so
        // later code sees the usual locale. With false every waypoint is kept and the start
        // location is set.
        Locale.setDefault(Locale.FRENCH);
        tracker.loadTour("1", false);
        Locale.setDefault(before);
        assertEquals("Gare;Prairie aux orchidées;Lisière;", titles());
        assertEquals(8.5, ((Location) ReflectionHelpers.getField(tracker, "startLocation")).getLongitude(), 0);
    }

    @Test
    public void aTrackedTourRunsInTheForegroundAndAnnouncesANearWaypointOnce() throws Exception {
        shadowOf(app).clearStartedServices(); // Robolectric records the binding as a start
        startTour();
        // Starting a tour starts the service; its foreground notification carries a cancel action.
        assertEquals(LocationUpdatesService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Notification foreground = shadowOf(service).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.cancel), foreground.actions[0].title.toString());

        // at the tour's start, twice, in the background
        map.pause();
        // Two fixes at the tour's start while paused; the test expects exactly one arrived-at
        // notification, which opens that waypoint's detail page.
        fix(0, 5);
        fix(0, 5);
        int announced = 0;
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (activity.getString(R.string.arrivedat).equals(n.extras.getString(Notification.EXTRA_TITLE))) {
                announced++;
                assertEquals("Bahnhof", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
                assertTrue(shadowOf(n.contentIntent).isActivityIntent());
                assertEquals(Uri.parse("push://waypointdetail.html?waypointid=1-1&notification=1"),
                        shadowOf(n.contentIntent).getSavedIntent().getData());
            }
        }
        assertEquals(1, announced);

        // the notification's cancel action ends the tour
        foreground.actions[0].actionIntent.send();
        Intent cancel = null;
        // Drains the started services; the last one is the intent sent by the cancel action.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            cancel = started;
        }
        // The recorded intent is handed to onStartCommand by hand.
        service.onStartCommand(cancel, 0, 2);
        assertFalse(tracker.isTracking());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(updating());
    }

    @Test
    public void theIntervalFollowsTheDistanceToTheNextWaypoint() {
        startTour();
        map.pause();
        // The expected intervals grow with the distance south of the start: 2 s at 30 m, 50 s at
        // 152 m and 400 s at 1202 m. The fix that follows each change is the first one after a
        // restart.
        fix(30, 10);
        assertEquals(2000, interval());
        fix(30, 10); // the first fix after a restart adjusts nothing
        fix(152, 10);
        assertEquals(50000, interval());
        fix(152, 10);
        fix(157, 10); // 52 s is within 3 s of 50 s
        assertEquals(50000, interval());
        fix(1202, 10);
        assertEquals(400000, interval());
        fix(1202, 10);

        // Resuming the map sets the interval back to 2 s, whatever the distance.
        map.resume();
        assertEquals(2000, interval());
    }

    @Test
    public void moreThan10KmAwayEndsTheTourOnce() {
        startTour();
        // A fix 15 km south, beyond 10 km, gives one out-of-range toast, zeros sent to the page,
        // and an end to tracking, updates and the foreground.
        fix(15000, 10);
        assertEquals(activity.getString(R.string.outsideRange), ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("setLocation(0.0,0.0,0.0,0.0,0.0);", javascript());
        assertFalse(tracker.isTracking());
        assertFalse(updating());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void leavingTheMapWithoutATourStopsGpsAndStopgpsEndsTheForeground() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS);
        // startgps without a tour: pausing the map stops the updates.
        tap("startgps://1_0");
        map.pause();
        assertFalse(updating());

        map.resume();
        // With a tracked tour, pausing keeps both the updates and the foreground service, and
        // stopgps ends both.
        startTour();
        assertFalse(shadowOf(service).isForegroundStopped());
        map.pause();
        assertTrue(updating());
        tap("stopgps://");
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(updating());
    }
}
