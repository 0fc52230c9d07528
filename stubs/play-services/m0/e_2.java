/*
 * Stand-in for Google Play services' API client (GoogleApiClient with its Builder and its
 * connection listeners). The real client connects to the Google Play services app, which is not on
 * this machine; this one connects at once, reporting it on the main thread as the real one does.
 */
package m0;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class e_2 {

    // ConnectionCallbacks: onConnectionSuspended, onConnected
    public interface b_2 {
        void d(int cause);

        void e(Bundle connectionHint);
    }

    // OnConnectionFailedListener: onConnectionFailed
    public interface c_2 {
        void a(ConnectionResult result);
    }

    // Builder
    public static class a_2 {
        private b_2 callbacks;

        public a_2(Context context) {
        }

        public a_2 b(b_2 callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public a_2 c(c_2 listener) {
            return this;
        }

        public a_2 a(Object api) {
            return this;
        }

        public e_2 d() {
            return new e_2(callbacks);
        }
    }

    private final b_2 callbacks;
    private boolean connected = false;

    private e_2(b_2 callbacks) {
        this.callbacks = callbacks;
    }

    // connect
    public void d() {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            callbacks.e(null);
        });
    }

    // isConnected
    public boolean i() {
        return connected;
    }
}
