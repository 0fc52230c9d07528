/*
 * Stores one boolean flag, whether location updates are being requested, in the default shared
 * preferences, and reads it back as false if it was never stored.
 */
package com.ralsaria.flowerwalks;

import android.content.Context;

import android.preference.PreferenceManager;

abstract class PreferenceStore {

    static boolean isRequestingUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("requesting_locaction_updates", false);
    }

    static void setRequestingUpdates(Context context, boolean requestingUpdates) {
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // immediate read sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("requesting_locaction_updates", requestingUpdates).apply();
    }
}
