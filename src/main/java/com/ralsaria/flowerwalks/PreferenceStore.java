package com.ralsaria.flowerwalks;

import android.content.Context;

import b0.b_2;

abstract class PreferenceStore {

    static boolean isRequestingUpdates(Context context) {
        // The key must stay spelled exactly this way to read previously stored values. Default is
        // false.
        return b_2.a(context).getBoolean("requesting_locaction_updates", false);
    }

    static void setRequestingUpdates(Context context, boolean requestingUpdates) {
        b_2.a(context).edit().putBoolean("requesting_locaction_updates", requestingUpdates).apply();
    }
}
