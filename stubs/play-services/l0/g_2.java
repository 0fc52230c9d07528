/*
 * Stand-in for Google Play services' availability check (GoogleApiAvailability). The Google Play
 * services app that the real check asks is not on this machine; this one always answers
 * "available" (0, ConnectionResult.SUCCESS) and has a plain error dialog for other codes.
 */
package l0;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class g_2 {
    private static final g_2 instance = new g_2();

    public static g_2 o() {
        return instance;
    }

    public int g(android.content.Context context) {
        return 0;
    }

    public Dialog l(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage("Google Play services: error " + errorCode).create();
    }
}
