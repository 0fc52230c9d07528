/*
 * Stand-in for Google Play services' LocationServices.getFusedLocationProviderClient: the fused
 * location client, which here is FusedLocationProviderClient on Android's own LocationManager.
 */
package playservices;

import android.content.Context;

public class LocationServices {

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
