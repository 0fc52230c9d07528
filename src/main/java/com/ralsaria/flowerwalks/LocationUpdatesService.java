/*
 * Tracks location as an Android service that clients bind to through LocalBinder and that can also
 * be started, so updates continue while it runs in the foreground. onCreate builds the
 * fused-provider client and its callback, takes the shared LocationRequest from
 * LocationController, starts a worker thread and registers a quiet notification channel.
 * requestLocationUpdates and removeLocationUpdates start and stop delivery and mirror that state
 * in PreferenceStore, which updateForegroundState checks before posting the ongoing notification.
 * Each fix passes through updateLocation, which may shift it by a debug offset, stores it as
 * lastLocation and forwards it to the listener.
 */
package com.ralsaria.flowerwalks;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PointF;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import playservices.FusedLocationProviderClient;
import playservices.LocationServices;

//-----------------------------------------------------------------------------------------------------------------------------------------------
public class LocationUpdatesService extends Service {
	/**
	 * Log tag, also used as the name of the worker thread in onCreate.
	 */
	private static final String  TAG = "LocationUpdatesService";
	/**
	 * Intent extra that marks a start coming from the notification's cancel action;
	 * buildNotification sets it and onStartCommand checks it.
	 */
	private static final String  EXTRA_STARTED_FROM_NOTIFICATION = "com.google.android.gms.location.sample.locationupdatesforegroundservice.started_from_notification";
	private NotificationManager notificationManager;

	/**
	 * createLocationRequest assigns LocationController's request instead of building one, so this
	 * stays null until onCreate runs.
	 */
	public LocationRequest locationRequest;
	private FusedLocationProviderClient fusedClient;  // fused location provider
	private LocationCallback locationCallback;       // callback which gets updated location

	/**
	 * Filled asynchronously by fetchLastLocation and then by updateLocation, so it stays null
	 * until one of them succeeds.
	 */
	private Location lastLocation;  // most recently received location
	private Handler handler;        // handler of the worker thread

	private final IBinder binder = new LocalBinder();  // Binder given to clients
	/**
	 * Returned from onBind so clients in the same process can call this service directly;
	 * getService returns the enclosing instance.
	 */
	public class LocalBinder extends Binder {

		LocationUpdatesService getService() {
			return LocationUpdatesService.this;
		}
	}

	// debugging with geo-offset
	private         Location debugLocation  =   new Location("debugGPS");
	/**
	 * Difference in degrees between the first fix and debugLocation, computed once by applyOffset;
	 * x holds longitude and y holds latitude.
	 */
	private         PointF   offset         =   new PointF(0,0);
	long            startTime               =   System.currentTimeMillis();
	/**
	 * Static, so once the offset is computed, every later instance in the same process reuses it
	 * instead of computing it again.
	 */
	public static   boolean  offsetApplied  =   false;
	/**
	 * Starts false; while it stays false, updateLocation stores each fix unchanged.
	 */
	private         Boolean  offsetEnabled  =   false;

	/**
	 * Receives each fix through onLocationChanged; while it is null, fixes are only stored in
	 * lastLocation.
	 */
	public LocationController listener      =   null;  // this will inform the main thread
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	private void createLocationRequest() {

		locationRequest = LocationController.getInstance().locationRequest;
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {

		// first lets setup some debugging values.
		debugLocation.setLatitude( 47.311377);
		// Debug anchor point in degrees; applyOffset shifts incoming fixes so that the first one
		// lands here.
		debugLocation.setLongitude(8.374558);
		fusedClient = LocationServices.getFusedLocationProviderClient(this);

		// define callback. This is called from updater thread when there's a new location.
		locationCallback = new LocationCallback() {
			@Override
			public void onLocationResult(LocationResult locationResult) {
				super.onLocationResult(locationResult);
				// Only the newest fix of a batched result is used; earlier fixes in the same
				// result are dropped.
				updateLocation(locationResult.getLastLocation());
			}
		};
		// The request must be assigned before requestLocationUpdates runs, because that call
		// passes it to the provider.
		createLocationRequest();
		// Asynchronous: lastLocation is set later by the completion listener, not when this call
		// returns.
		fetchLastLocation();

		// setup worker thread
		HandlerThread handlerThread = new HandlerThread(TAG);
		// The thread must be started before getLooper, which returns null for a thread that was
		// never started.
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Android 8.0+ channel
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id must match NOTIFICATION_CHANNEL_ID in buildNotification; low importance with
			// no lights, vibration or sound keeps the ongoing notification silent.
			NotificationChannel mChannel = new NotificationChannel("channel_01", "Flowerwalks Background", NotificationManager.IMPORTANCE_LOW);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			mChannel.setSound(null, null);
			notificationManager.createNotificationChannel(mChannel);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Service started");
		// The notification's cancel action ends the tour.
		if (intent != null && intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false) && LocationController.getInstance() != null) {
			LocationController.getInstance().stopTour();
		}
		// Not sticky: if the system kills the process, the service is not recreated until
		// something starts or binds it again.
		return START_NOT_STICKY;
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	public void onDestroy () {
		// handler is set in onCreate, so this check guards worker-thread shutdown, update removal
		// and the foreground-state change together.
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
			handler.getLooper().quitSafely();  // ends the worker thread of this service
			// Removes the callback from the provider and records in PreferenceStore that updates
			// are off.
			removeLocationUpdates(true);
			// Clears LocationController.sKeepTracking and removes the foreground notification.
			updateForegroundState(false);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public boolean onUnbind(Intent intent) {
		Log.i(TAG, "Last client unbound from service");
		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// later.
		return true;
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	public void removeLocationUpdates(boolean alsoStopService) {
		Log.i(TAG, "Removing location updates");
		try {
			fusedClient.removeLocationUpdates(locationCallback);
			// Cleared only when the provider call returns without a SecurityException; the catch
			// branch records updates as still requested.
			PreferenceStore.setRequestingUpdates(this, false);
			if (alsoStopService) stopSelf();  // have Android (schedule to) destroy this service.
		} catch (SecurityException unlikely) {
			PreferenceStore.setRequestingUpdates(this, true);
			Log.e(TAG, "Lost location permission. Could not remove updates. " + unlikely);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	public void requestLocationUpdates(boolean alsoStartService) {
		Log.i(TAG, "Requesting location updates");
		// Set before the attempt and reset to false in each catch branch, so the stored flag stays
		// true only when the request call did not throw.
		PreferenceStore.setRequestingUpdates(this, true);

		try {
			// Callbacks are delivered on the looper of the calling thread, not on the worker
			// handler created in onCreate.
			fusedClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
			// Started as well as bound, so the updates outlive the activity.
			if (alsoStartService) startService(new Intent(this, LocationUpdatesService.class));
		} catch (SecurityException unlikely) {
			PreferenceStore.setRequestingUpdates(this, false);
			Log.e(TAG, "Lost location permission. Could not request updates. " + unlikely);
		} catch (Exception e) {
			// Any other failure is handled like a lost permission and leaves updates recorded as
			// off.
			PreferenceStore.setRequestingUpdates(this, false);
			Log.e(TAG, "Exception while starting Location updates service");
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	private void fetchLastLocation() {
		try {
			fusedClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
				@Override
				public void onComplete(Task<Location> task) {
					// A successful task can still yield null when the provider has no cached fix,
					// so both conditions are checked before lastLocation is overwritten.
					if (task.isSuccessful() && task.getResult() != null) {
						lastLocation = task.getResult();
					} else {
						Log.w(TAG, "Failed to get location.");
              		}
				}
			});

		} catch (SecurityException unlikely) {
			Log.e(TAG, "Lost location permission." + unlikely);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	private Notification buildNotification() {
		int PENDING_INTENT_FLAG;
		final String NOTIFICATION_CHANNEL_ID = "channel_01";

		// From Android 11 the pending intent is also made immutable; FLAG_UPDATE_CURRENT replaces
		// the extras of an existing matching pending intent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			PENDING_INTENT_FLAG = PendingIntent.FLAG_IMMUTABLE |
								PendingIntent.FLAG_UPDATE_CURRENT;
		} else {
			PENDING_INTENT_FLAG = PendingIntent.FLAG_UPDATE_CURRENT;
		}

		Intent killIntent = new Intent(this, LocationUpdatesService.class);
		String killPendingIntentText = getString(R.string.backgroundgps);
		// This extra makes onStartCommand call stopTour when the cancel action fires.
		killIntent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
		Intent notificationIntent = new Intent(this, MainActivity.class);

		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// pending intent for stopping background service
		PendingIntent servicePendingIntent;

		// The cancel action starts this service with the extra above; request code 0.
		servicePendingIntent = PendingIntent.getService(this, 0,
				killIntent, PENDING_INTENT_FLAG);

		// Ongoing, so the user cannot swipe it away; setDefaults(0) and a null sound keep it
		// silent on versions without channels.
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
				.addAction(R.drawable.ic_fadenkreuz, getString(R.string.cancel), servicePendingIntent)
				.setDefaults(0)
				.setSound(null)
				.setContentTitle(killPendingIntentText)
				.setOngoing(true)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setSmallIcon(R.drawable.ic_fadenkreuz)
				.setTicker(killPendingIntentText)
				.setWhen(System.currentTimeMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID); // set channel for Android 8+
		}
		return notificationBuilder.build();
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	public void updateForegroundState(boolean foreground) {

		if (foreground) {
			// The notification is posted only when PreferenceStore records updates as requested;
			// otherwise a true argument does nothing.
			if (PreferenceStore.isRequestingUpdates(this)) {
				// Tells LocationController that tracking should continue; the false branch clears
				// this flag again.
				LocationController.sKeepTracking = true;
				Log.i(TAG, "Starting foreground service for Android 12+");
				if  ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// From Android 10 the location foreground-service type is also passed;
					// 12345678 is the id the ongoing notification is posted under in both
					// branches.
					startForeground(12345678, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
				} else {
					startForeground(12345678, buildNotification());
				}
			}
		} else {
			LocationController.sKeepTracking = false;
			if  ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ) {
				// STOP_FOREGROUND_REMOVE also removes the notification; older versions use the
				// boolean form.
				stopForeground(STOP_FOREGROUND_REMOVE);
			} else {
				stopForeground(true);
			}
			  Log.i(TAG, "Killing foreground service Android 12+");
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	public Location applyOffset(Location location){
		// (debug only) apply debug offset
		if (!offsetApplied) {
			// The first call computes the shift that maps this fix onto debugLocation: a first
			// longitude of 8.400000 gives offset.x = 0.025442, so a later 8.401000 becomes
			// 8.375558.
			offset.x = (float) (location.getLongitude() - debugLocation.getLongitude());
			// Stored as float, so the shift keeps about seven significant digits and shifted
			// coordinates can differ from the exact values in their last decimals.
			offset.y = (float) (location.getLatitude() - debugLocation.getLatitude());
			offsetApplied = true;
		}
		// The location is changed in place and returned, so any caller holding the original object
		// also sees the shifted coordinates.
		if (offsetApplied) {
			location.setLongitude(location.getLongitude() - offset.x);
			location.setLatitude(location.getLatitude() - offset.y);
		}
		return location;
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	private void updateLocation(Location location) {
		if (offsetEnabled) {
			lastLocation = applyOffset(location);
			Log.i(TAG, "New location: " + location);  // print only the offset debug coordinates
		} else {
			// apply new location
			lastLocation = location;
		}

		// The object passed on is the same one stored in lastLocation, already shifted when the
		// offset is enabled.
		if (listener != null) {
			// inform the listener that a new location has arrived
			listener.onLocationChanged(location);
		}
	}
	//-----------------------------------------------------------------------------------------------------------------------------------------------
}
//-----------------------------------------------------------------------------------------------------------------------------------------------
