package com.ralsaria.flowerwalks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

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

    // The app's AsyncTasks wait for runTasks, so a caller sees what the app shows meanwhile.
    public static void holdTasks() {
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
    }

    // Runs each waiting task's background work on a thread of its own, then its result on the main looper.
    public static void runTasks() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (Runnable task; (task = pending.poll()) != null; ) {
            Thread thread = new Thread(task);
            thread.start();
            thread.join();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
