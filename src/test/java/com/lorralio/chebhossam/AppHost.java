package com.lorralio.chebhossam;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the system's part for the app under Robolectric, which only records what the app asks of
 * the system: it creates each service the app starts or binds (one instance per class, as the
 * system keeps it), delivers the started intents to it, hands bound services their real binders,
 * and runs the main looper, the IntentService workers and the AsyncTasks until all is quiet.
 */
public final class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    /** The bind intents of the app: its services answer binds with these actions. */
    public AppHost() {
        // LocalBroadcastManager is a process-wide singleton: start without other tests' receivers
        try {
            final Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // the cache service first: the audio service binds it when it is created
        bindable(AudioCacheService.class, "com.lorralio.chebhossam.AudioCache.action.START");
        bindable(AudioService.class, "com.lorralio.chebhossam.audio.action.START", "com.lorralio.chebhossam.audio.action.PLAY");
    }

    /** Hands binds of cls with these actions the real service's binder. */
    public void bindable(final Class<? extends Service> cls, final String... actions) {
        final Service service = service(cls);
        final ComponentName name = new ComponentName(app, cls);
        for (final String action : actions) {
            final Intent intent = new Intent(action, null, app, cls);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** The one instance of cls, created on first use. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(final Class<T> cls) {
        Service service = services.get(cls);
        if (service == null) {
            service = Robolectric.buildService(cls).create().get();
            services.put(cls, service);
        }
        return (T) service;
    }

    /** Runs until no service is started, no task is running and the main looper is idle. */
    public void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            final Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                deliver(intent);
            } else if (!busy()) {
                shadowOf(Looper.getMainLooper()).idle();
                if (shadowOf(app).peekNextStartedService() == null && !busy()) {
                    return;
                }
            } else {
                sleep();
            }
        }
        throw new AssertionError("the app did not settle");
    }

    private void deliver(final Intent intent) {
        try {
            final Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            final Service service = service(cls);
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                // The IntentService hands the intent to its worker thread; wait for it there
                final Field looperField = IntentService.class.getDeclaredField("mServiceLooper");
                looperField.setAccessible(true);
                shadowOf((Looper) looperField.get(service)).idle();
                services.remove(cls);
                service.onDestroy();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static boolean busy() {
        final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // a task handed to the pool counts until it has completed
        return pool.getTaskCount() != pool.getCompletedTaskCount();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
