/*
 * Cancels every notification this app has posted each time the service is created, and gives bound
 * clients a binder that exposes the service.
 */
package com.ralsaria.flowerwalks;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

//-----------------------------------------------------------------------------------------------------------------------------------------------
public class KillNotificationsService extends Service {

	public static int notificationId = 666;
	
	private NotificationManager notificationManager;
	private final IBinder binder = new LocalBinder(this);  // Binder given to clients

	/**
	 * Keeps the service passed at construction, so a client bound in the same process can reach
	 * it.
	 */
	public class LocalBinder extends Binder {
		public final Service service;
		public LocalBinder(Service s) {
			service = s;
		}
	}

	public IBinder onBind(Intent intent) {
		return binder;
	}

	public void onCreate() {
		// remove every notification this app has posted
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky: if the process is killed, the system recreates the service, and onCreate clears
		// the notifications again.
		return START_STICKY;
	}
}
//-----------------------------------------------------------------------------------------------------------------------------------------------
