package com.ralsaria.flowerwalks;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dataserver.DataServer;

/**
 * Starts the app as Android's launcher does, with Robolectric as its host, and prints what it
 * shows, serving the app's data from the stub data server. Not a test: run it with
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        try (DataServer dataServer = new DataServer()) {
            // the app's data downloads go to the stub data server on this machine
            SharedPreferences.Editor settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("com.example.flowerwalks.dataserver", dataServer.url());
            // -Dalldataloaded=true: a phone that has loaded all data before, so the app updates it
            if (Boolean.getBoolean("alldataloaded")) {
                settings.putBoolean("com.example.flowerwalks.alldataloaded", true);
            }
            settings.apply();
            AppHost.prepare();
            AppHost.registerService(KillNotificationsService.class);
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            AppHost.runTasks();
            System.out.println("WebView shows: " + shadowOf(activity.webView).getLastLoadedUrl());
            if (AppHost.dialogMessage() != null) {
                System.out.println("Dialog: " + AppHost.dialogMessage());
            }
            for (String path : dataServer.requests) {
                System.out.println("Fetched from the data server: " + path);
            }
        }
    }
}
