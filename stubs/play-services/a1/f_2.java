/*
 * Stand-in for Google Play services' LocationServices: the API token and the fused location
 * client, which here is a1.b_2 on Android's own LocationManager.
 */
package a1;

import android.content.Context;

import com.google.android.gms.location.LocationServices;

public class f_2 {
    public static final Object a = LocationServices.API;

    public static b_2 a(Context context) {
        return new b_2(context);
    }
}
