package com.ralsaria.flowerwalks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The host's part that Robolectric leaves out, for the start and the tests: binding the app's own
 * services hands over their real binder, and the app's AsyncTasks run to their end.
 */
public final class AppHost {

    private static final Queue<Runnable> pending = new ConcurrentLinkedQueue<>();

    private AppHost() {
    }

    public static <T extends Service> T registerService(Class<T> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        T service = Robolectric.setupService(serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), service.onBind(null));
        return service;
    }

    // Android's download manager: fetches what the app enqueued, writes it where the request says
    // and tells the app that it is complete.
    public static void completeDownload(long id) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(app.getSystemService(DownloadManager.class)).getRequest(id));
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, Paths.get(request.getDestination().getPath()), StandardCopyOption.REPLACE_EXISTING);
        }
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The text of the dialog on screen, or null.
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // The app's AsyncTasks wait for runTasks, so a caller sees what the app shows meanwhile; and
    // download ids start at 1, as Android's do (Robolectric's start at 0).
    public static void prepare() {
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        ReflectionHelpers.setStaticField(ShadowDownloadManager.class, "queueCounter", 0L);
    }

    // Runs each waiting task's background work on a thread of its own, then its result on the main looper.
    public static void runTasks() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Runnable task; (task = pending.poll()) != null; ) {
            Thread thread = new Thread(task);
            thread.start();
            // the main thread goes on meanwhile, as on a phone
            while (thread.isAlive()) {
                shadowOf(Looper.getMainLooper()).idle();
                thread.join(5);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
