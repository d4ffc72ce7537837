/*
 * Stands in for the Android framework in Robolectric tests. It records local broadcasts of the
 * chosen actions, turns services that the app starts into ServiceControllers reused per class, and
 * runs the main looper while it polls a condition. A test builds one, starts services with start,
 * and then blocks in until or await while background threads finish. The constructor resets
 * LocalBroadcastManager's singleton so receivers from earlier tests do not linger.
 */
package com.calrovel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: starts each service the app starts (one instance per class,
 * as Android keeps), delivers local broadcasts, and records those of the given actions.
 */
final class AppHost extends BroadcastReceiver {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * CopyOnWriteArrayList iterates over a snapshot, so await can remove an intent while it loops
     * without a ConcurrentModificationException.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Increased for every start, so each startCommand gets a distinct startId, beginning at 1.
     */
    private int startId;

    AppHost(String... actions) {
        // Clears the LocalBroadcastManager singleton by reflection, so getInstance builds a new
        // one bound to this test's application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries a category matches only a filter that lists it, so
        // CATEGORY_DEFAULT is added.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) throws ClassNotFoundException {
        // The service class is taken from the intent's explicit component, so only explicit
        // intents can be started here.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        ServiceController<T> controller = (ServiceController<T>) services.get(type);
        if (controller == null) {
            // The first start builds and creates the service, and later intents to the same class
            // reuse that instance.
            controller = Robolectric.buildService(type, intent).create();
            services.put(type, controller);
        }
        // withIntent sets the controller's intent before each startCommand.
        controller.withIntent(intent).startCommand(0, ++startId);
        return controller.get();
    }

    /** Runs what the app started, and its broadcasts, until done holds or ten seconds pass. */
    void until(BooleanSupplier done) throws Exception {
        // The deadline is ten seconds from now.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            Intent next;
            // Drains every service start the app has requested since the last pass, including
            // starts made by handlers that just ran.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                start(next);
            }
            // Runs the pending main-looper work, which is where LocalBroadcastManager delivers
            // broadcasts to onReceive.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The short sleep gives the app's background threads time between polls.
            Thread.sleep(5);
        }
        fail("timed out");
    }

    /** Waits for, and takes, the first recorded broadcast of one of the actions. */
    Intent await(String... actions) throws Exception {
        // A single-element array lets the lambda pass the match back out.
        Intent[] found = new Intent[1];
        until(() -> {
            for (Intent intent : received) {
                for (String action : actions) {
                    // Removing the intent means a later await for the same action finds the next
                    // broadcast, not this one.
                    if (action.equals(intent.getAction()) && received.remove(intent)) {
                        found[0] = intent;
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }
}
