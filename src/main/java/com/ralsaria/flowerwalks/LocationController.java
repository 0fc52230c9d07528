package com.ralsaria.flowerwalks;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import playservices.GoogleApiAvailability;
import playservices.GoogleApiClient;

/**
 * A LocationController sets up a Google API client and provides a domain layer for locations
 */
public class LocationController implements ConnectionCallbacks, OnConnectionFailedListener {

    // Activity, owning this locationController
    private MainActivity activity;
    /**
     * Single shared controller; getOrCreate creates it and rebinds it to the current activity, and
     * clone refuses copies.
     */
    private static LocationController instance = null;

    // The current location of this device
    private Location currentLocation;
    //The start location of the current tour (only used in Tours, not in Highlights)
    private Location startLocation;
    // The Google API client
    protected GoogleApiClient apiClient;
    // A request for location updates
    protected LocationRequest locationRequest;
    // True if location updates have been started
    private boolean updatesRequested = false;
    // True if only the highlights of the tour are loaded
    public boolean highlightsOnly;
    /**
     * Null until onServiceConnected runs, so every call through it needs bindLocationService to
     * have completed first.
     */
    private LocationUpdatesService locationService = null;
    private boolean serviceBound = false;
    /**
     * When true, startLocationUpdates requests updates even if the activity is not resumed, and
     * the foreground state is switched off in stopTour instead of switched on in startTour.
     */
    public static Boolean sKeepTracking = false;

    // Monitors the state of the connection to the service.
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocationUpdatesService.LocalBinder binder = (LocationUpdatesService.LocalBinder) service;
            locationService = binder.getService();
            serviceBound = true;
            // From here on the service forwards its fixes to this controller.
            locationService.listener = LocationController.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only runs when the connection is lost unexpectedly; unbindService does not trigger
            // it.
            locationService = null;
            serviceBound = false;
        }
    };

    // When the GPS reach a Place of the current Tour, the user has to be notified, and this POI removed from the list
    class PointOfInterest {
        Location location;
        String title;
        String waypointId; // a unique identifier for this POI

    }

    /**
     * Stays null until loadTour loads a tour other than "0"; adjustUpdateInterval iterates it
     * without a null check.
     */
    private ArrayList<PointOfInterest> pointsOfInterest;
    public String tourId = "";
    private boolean trackingEnabled = false;

    /**
     * Returns null when no instance exists or it has no activity, so callers must handle null.
     */
    public static LocationController getInstance() {
        if (instance != null && instance.activity != null) return instance;
        else {
            Log.e("Flowerwalk", "Careful ... No Activity assigned to LocationController");
            return null;
        }
    }

    public static LocationController getOrCreate(MainActivity act) {
        if (instance == null) {
            instance = new LocationController(act);
        }
        // Reassigned on every call so a recreated activity replaces the old one.
        instance.activity = act;
        return instance;
    }

    // Constructor
    private LocationController(MainActivity act) {
        activity = act;
        initClient();
    }

    /**
     * Show a snackbar asking the user to enable location in the settings
     */
    private void showLocationSettingsPrompt() {
        View container = activity.findViewById(android.R.id.content);
        String location = activity.getApplicationContext().getString(R.string.requestdescription);
        Snackbar snackbar = Snackbar.make(container, location, Snackbar.LENGTH_INDEFINITE);
        // Style the snackbar text so the longer description fits on up to four lines.
        TextView snackbarText = snackbar.getView().findViewById(R.id.snackbar_text);
        snackbarText.setTextSize(14);
        snackbarText.setMaxLines(4);
        snackbar.setAction("Settings", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Needed because the settings screen is started from the application context, not
                // from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.getApplicationContext().startActivity(intent);
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    /**
     * This callback is received when Google Play services connection suspended
     */
    @Override
    public void onConnectionSuspended(int cause) {
        Log.i("Flowerwalk", "Connection suspended");
        // Calls the same client method that initClient calls right after building the client.
        apiClient.connect();
    }

    /**
     * Connects the apiClient to the Google Play Services for location services
     */
    protected synchronized void initClient() {
        int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        // SUCCESS is the result treated as available here; any other code shows the error dialog
        // instead of building a client.
        if (resultCode == ConnectionResult.SUCCESS) {
            Log.v("Flowerwalk", "Google play is available");
            // Create an instance of GoogleAPIClient.
            apiClient = new GoogleApiClient.Builder(activity)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            apiClient.connect();

            Log.v("Flowerwalk", "Play client is initiated");
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(activity, resultCode, 0).show();
        }

        // Runs in both branches, so locationRequest is never null after construction.
        createLocationRequest();
    }

    /**
     * Called when the API client has been connected. This callback should be used to start
     * location updates.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i("Flowerwalk", "Connected to GoogleApiClient");
        // Updates start here only if startTracking already set updatesRequested.
        if (updatesRequested) {
            startLocationUpdates();
        }
    }

    /**
     * Callback when connection to google play services failed
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i("Flowerwalk",
                "Connection failed: ConnectionResult.getErrorCode() = "
                        + result.getErrorCode());
    }

    /**
     * This throws a CloneNotSupportedException type exception
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Keeps the singleton from being duplicated.
        throw new CloneNotSupportedException();
    }

    /**
     * Skips the next interval adjustment after the location updates were restarted
     */
    boolean skipNextUpdate = false;

    /**
     * This callback is called when this device reaches another location
     **/
    public void onLocationChanged(Location location) {
        currentLocation = location;
        PreferenceManager.getDefaultSharedPreferences(activity);
        Log.v("Flowerwalk", "Location update: " + currentLocation.getLatitude() + " " + currentLocation.getLongitude());

        // Fixes with an accuracy radius above 600 m are dropped before they reach the page or the
        // interval logic.
        if (currentLocation.getAccuracy() > 600.0f) return;

        activity.sendLocation(location, startLocation);

        if (trackingEnabled) {
            // The first fix after restartUpdates was requested with the new interval, so it is not
            // used to adjust it again.
            if (skipNextUpdate) {
                skipNextUpdate = false;
            } else {
                adjustUpdateInterval();
            }

        }

    }

    public void adjustUpdateInterval() {
        // Requires loadTour to have filled pointsOfInterest.
        if (currentLocation == null) return;

        // Check if the device is close to a POI
        double minDistance = 99999.9;
        PointOfInterest minPOI = null;
        for (int ii = 0; ii < pointsOfInterest.size(); ii++) {
            Location l = pointsOfInterest.get(ii).location;
            double distance = currentLocation.distanceTo(l);
            if (distance < minDistance) {
                minDistance = distance;
                minPOI = pointsOfInterest.get(ii);
            }
        }

        if (minPOI != null)
            Log.v("Flowerwalk", "Closest POI is " + minPOI.waypointId + " " + minPOI.title + " Distance: " + minDistance + " Accuracy: " + currentLocation.getAccuracy());

        // More than 10 km from every POI stops the tour and unbinds the service, and ends here.
        if (minDistance > 10000.0) {
            // Far away - end tour - That could also happen if there is an issue with the GPS ...
            stopUpdatesTooFar();
            Context context = activity.getApplicationContext();
            Toast toast = Toast.makeText(context, context.getString(R.string.outsideRange), Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // A waypoint is reported only once it is within 15.1 m, the fix is more accurate than 100
        // m and a tour is being tracked.
        if (minPOI != null && minDistance < 15.1f && currentLocation.getAccuracy() < 100.0f && trackingEnabled) {
            // Close enough. Notify the user of something to see here and remove this POI from the list
            trackingEnabled = true;
            activity.notifyWaypoint(minPOI.waypointId, minPOI.title);
            // Removed so the same waypoint is never reported twice.
            pointsOfInterest.remove(minPOI);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                        .setMinUpdateIntervalMillis(2000)
                        .build();
            else {
                locationRequest.setInterval(5000);
                locationRequest.setFastestInterval(2000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            }
            // Handed to the service without a restart, so it takes effect the next time updates
            // are requested.
            locationService.locationRequest = locationRequest;

            return;
        }

        // Below 50 m, or while the map page is shown in a resumed activity, updates run every 2 s.
        if (minDistance < 50 || (activity != null && activity.isResumed && activity.currentPage != null && activity.currentPage.startsWith("map.html"))) {
            // Verry close, check with maximum accuracy every 2 seconds for updates
            Log.v("Flowerwalk", "Verry Close or map is visible ... check alot, Distance is:" + minDistance);
            // The request already reports 2000, so updates are not restarted again on every fix.
            if (locationRequest.getInterval() == 2000) return;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                locationRequest.setInterval(2000);
                locationRequest.setFastestInterval(2000);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            } else locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 2000)
                    .setMinUpdateIntervalMillis(2000)
                    .build();
            Log.v("Flowerwalk", " New interval in seconds: " + 2);
            locationService.locationRequest = locationRequest;

            // Set before restarting so the first fix at the new rate does not trigger another
            // adjustment.
            skipNextUpdate = true;
            restartUpdates();
            return;
        } else if (minDistance < 300 && currentLocation.getAccuracy() < 100.0f) {
            // Close - check more frequently
            Log.v("Flowerwalk", "Closer ... check more frequently, Distance is:" + minDistance);
            long currentInterval = locationRequest.getInterval();
            // Interval is one second per 3 m, truncated before scaling. For example, 250 m gives
            // 83 s, which is 83000 ms.
            long newInterval = (long) (minDistance / 3);
            newInterval = newInterval * 1000;
            // Restart only when the interval changes by more than 3 s. For example, at 120 m the
            // new value is 40000 ms; if the current value is 41000 ms, the difference is 1000 and
            // nothing happens.
            if (Math.abs(currentInterval - newInterval) > 3000) {
                Log.v("Flowerwalk", " New interval in seconds: " + (long) (minDistance / 3));
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    locationRequest.setInterval(newInterval);
                    locationRequest.setFastestInterval(2000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                } else
                    locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, newInterval)
                            .setMinUpdateIntervalMillis(2000)
                            .build();
                locationService.locationRequest = locationRequest;
                skipNextUpdate = true;
                restartUpdates();
                return;
            }
        } else if (minDistance < 2000 && currentLocation.getAccuracy() < 100.0f) {
            // Far away - check less often to save power
            Log.v("Flowerwalk", "Verry far away - safe power, Distance is: " + minDistance);


            long currentInterval = locationRequest.getInterval();
            // Same one-second-per-3-m rule. For example, 1500 m gives 500000 ms.
            long newInterval = (long) (minDistance / 3);
            newInterval = newInterval * 1000;
            if (Math.abs(currentInterval - newInterval) > 3000) {
                Log.v("Flowerwalk", " New interval in seconds: " + (long) (minDistance / 3));

                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    locationRequest.setInterval(newInterval);
                    locationRequest.setFastestInterval(5000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                } else
                    locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, newInterval)
                            .setMinUpdateIntervalMillis(2000)
                            .build();
                locationService.locationRequest = locationRequest;
                skipNextUpdate = true;
                restartUpdates();
                return;
            }


        } else if (currentLocation.getAccuracy() < 100.0f) {

            // Beyond 2 km with good accuracy, updates stop. With accuracy of 100 m or worse and a
            // distance of 50 m or more, nothing changes.
            stopUpdatesTooFar();
        }
    }

    private void stopUpdatesTooFar() {
        Log.v("Flowerwalk", "Too far away, stopping Locationupdates");
        // stopTour uses locationService, so it must run before the service is unbound below.
        stopTour();
        // Notify the page that we have no more positions (close bubbles)
        Location l = new Location("");
        // A position of 0/0 is the marker for no position and is sent as both current and start
        // location.
        l.setLatitude(0.0f);
        l.setLongitude(0.0f);
        activity.sendLocation(l, l);
        this.getOrCreate(activity).unbindLocationService(activity);
    }

    protected void createLocationRequest() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 5000)
                    .setMinUpdateIntervalMillis(2000)
                    .build();
        else {
            // Before Android S the request is built with the setter calls. From S on it is built
            // with the Builder, whose second argument is the interval in ms.
            locationRequest = new LocationRequest();
            locationRequest.setInterval(2000);
            locationRequest.setFastestInterval(2000);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

    }

    public boolean isTracking() {
        return trackingEnabled;
    }

    /**
     * Load the pointOfInterests for the current tour, so we know when to notify the user
     */
    public void loadTour(final String tour, final boolean onlyHighlights) {
        // '0' stands for not working on a tour
        if (tour.equals("0")) {
            // The loaded POIs and startLocation are kept unchanged for "0".
            tourId = "0";
            return;
        }
        // A reload is skipped only when both the tour and the highlights flag are unchanged.
        if (tour.equals(tourId) && onlyHighlights == highlightsOnly) return;

        Log.v("Flowerwalk", "Loading waypoints for tour " + tour + " only Highlights: " + highlightsOnly);
        startLocation = null;
        pointsOfInterest = new ArrayList<>();
        // Set before parsing. If parsing throws, the POIs read so far stay, and the next call
        // loads the tour again.
        tourId = tour;
        highlightsOnly = onlyHighlights;

        File rootFile = activity.getFilesDir();
        String dir = rootFile.getAbsolutePath() + "/www/";
        File wayPointFile = new File(dir + "Waypoints.json");
        Locale locale = Locale.getDefault();
        String strLang = locale.getLanguage();
        try {
            String deLang = "de";
            // Titles are read in French for a French locale and in German otherwise.
            if (strLang.equals("fr")) {
                deLang = "fr";
            }
            String waypointsJson = MainActivity.readFileText(wayPointFile);
            JSONArray everySights = new JSONArray(waypointsJson);
            for (int jj = 0; jj < everySights.length(); jj++) {
                JSONObject sightObj = everySights.getJSONObject(jj);
                String sightId = sightObj.getString("Tour-Nr");
                if (sightId.equals(tour)) {
                    // Only waypoints with a "Highlight" entry are used for highlights
                    if (onlyHighlights) {
                        try {
                            // A missing or non-integer "Highlight" entry excludes the waypoint
                            // from highlights.
                            sightObj.getInt("Highlight");
                        } catch (JSONException e) {
                            continue;
                        }
                    }

                    double sightLatAlt = sightObj.getDouble("Breite");
                    double sightLongAlt = sightObj.getDouble("Laenge");
                    Location sightLocation = new Location("");
                    sightLocation.setLatitude(sightLatAlt);
                    sightLocation.setLongitude(sightLongAlt);
                    String waypointId = sightObj.getString("Wegpunkt-ID");
                    String title = sightObj.getString("Titel-Wegpunkt-" + deLang);

                    PointOfInterest poi = new PointOfInterest();
                    poi.location = sightLocation;
                    poi.waypointId = waypointId;
                    poi.title = title;
                    pointsOfInterest.add(poi);
                    // The starting point for this tour
                    try {
                        if (sightObj.getBoolean("isStart")) {
                            startLocation = sightLocation;
                        }
                    } catch (JSONException e) {
                        // The POI is already added, so a missing "isStart" only means this
                        // waypoint is not the start.
                        continue;
                    }

                }
            }

        } catch (Exception e) {
            Log.e("Flowerwalk", "Can not initialize Tour: " + tour + " - " + e.getMessage());
            tourId = "";
        }
    }

    public void bindLocationService(Context appContext) {
        Intent intent = new Intent(appContext, LocationUpdatesService.class);
        // BIND_AUTO_CREATE creates the service if needed. The connection result arrives later in
        // serviceConnection.
        appContext.bindService(intent, serviceConnection, appContext.BIND_AUTO_CREATE);
    }

    public void unbindLocationService(Context appContext) {
        // Skipped when not bound, so repeated calls do nothing.
        if (serviceBound) {
            // Unbind from the service. This signals to the service that this activity is no longer
            // in the foreground, and the service can respond by promoting itself to a foreground
            // service.
            appContext.unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    /**
     * Requests the location permission, showing a rationale first if needed
     **/
    public void requestLocationPermission() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);

        if (shouldProvideRationale) {
            activity.requestLocationPermission();
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                    0);
        }
    }


    /**
     * Asks the user to allow notifications, showing a rationale first if needed
     */
    public void requestNotificationPermission() {
        boolean shouldProvideRationale =
                ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.POST_NOTIFICATIONS);

        if (shouldProvideRationale) {
            activity.requestNotificationPermission();
        } else {
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the permission
            // previously and checked "Never ask again".
            ActivityCompat.requestPermissions(activity,
                    new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    0);
        }
    }


    public void startTracking() {
        // Recorded whether or not the client is connected: the connect callback starts the updates
        // then. A later call (the permission result) starts them after a permission or settings
        // prompt.
        updatesRequested = true;
        if (apiClient.isConnected()) {
            startLocationUpdates();
        } else {
            Log.v("Flowerwalk", "Not starting location updates; Google Api Client is not connected");
        }
    }

    /**
     * Requests location updates from the location service
     */
    protected void startLocationUpdates() {

        Log.v("Flowerwalk", "Location updates started");
        // Make sure notifications are enabled (needed since SDK 33)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int permNotifications = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS);
            if (permNotifications != PackageManager.PERMISSION_GRANTED) {
                requestNotificationPermission();
                return;
            }
        }

        // ACCESS_FINE_LOCATION is the only permission needed
        int permission = ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_FINE_LOCATION);

        // Make sure that Location is allowed in the settings
        if (permission != PackageManager.PERMISSION_GRANTED) {
            requestLocationPermission();
            return;

        }
        // Check if location service is running - if not show a snackbar to the user asking him
        // to switch it on
        LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showLocationSettingsPrompt();
            return;
        }

        try {
            // Updates are requested only while the activity is resumed or sKeepTracking is set.
            if (MainActivity.isResumed || sKeepTracking)
                locationService.requestLocationUpdates(true);
        } catch (SecurityException se) {
            Log.v("Flowerwalk", "Security Exception: " + se.getMessage());
            requestLocationPermission();
        }
    }


    private void restartUpdates() {
        Log.v("Flowerwalk", "Location updates restarted without killing service");
        try {
            final boolean removeService = false;
            // false keeps the service running; removing and then requesting again applies the new
            // locationRequest.
            locationService.removeLocationUpdates(removeService);
            locationService.requestLocationUpdates(false);
        } catch (SecurityException se) {
            Log.v("Flowerwalk", "Security Exception: " + se.getMessage());
            requestLocationPermission();
        }

    }

    /**
     * Stops receiving location updates
     */
    protected void stopUpdates() {
        // Cleared on every stop, before updates are removed.
        LocationUpdatesService.offsetApplied = false;

        // Make sure the service plays nice (stops receiving location updates)
        locationService.removeLocationUpdates(true);


        Log.v("Flowerwalk", "Location updates stopped");
    }

    /**
     * Tells the map to load the tour and track it; Called from javascript interface
     */
    public void startTour() {
        // Set before startTracking so the first fixes already adjust the interval.
        trackingEnabled = true;
        startTracking();
        if (!sKeepTracking) {
            // Tell the service to update its foreground state
            locationService.updateForegroundState(true);
        }
    }

    /**
     * Ends the tour and stop location updates; Called from javascript interface
     */
    public void stopTour() {

        // Does nothing when updates were never requested, so trackingEnabled is left unchanged.
        if (!updatesRequested) return;
        stopUpdates();
        trackingEnabled = false;
        updatesRequested = false;
        if (sKeepTracking) {
            // Tell the service to update its foreground state
            locationService.updateForegroundState(false);
        }
    }
}
