/*
 * Stands in for Android's service lifecycle in Robolectric tests, keeping one controller per
 * service class, each created the first time it is needed. run drains the application's queue of
 * started services into onStartCommand and then idles the main looper. until repeats run until a
 * condition holds or ten seconds pass. destroy and destroyAll tear the controllers down, so a
 * later lookup or start builds a fresh instance.
 */
package com.zalratro.laguarmadaoffline;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the tests: a service the app starts is created once and then handed each
 * start intent, and the main looper runs what was posted to it.
 */
final class ServiceHost
{
    /**
     * Keyed by fully qualified class name, so service() and run() find the same controller for a
     * class. LinkedHashMap keeps creation order, which destroyAll follows.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Shared by all services and incremented before each start, so the ids handed out are 1, 2, 3
     * and so on, never repeating within one host.
     */
    private int startId;

    /**
     * The running instance of the service, created first if there is none.
     */
    <T extends Service> T service(Class<T> serviceClass)
    {
        if (!services.containsKey(serviceClass.getName()))
            services.put(serviceClass.getName(), Robolectric.buildService(serviceClass).create());
        return serviceClass.cast(services.get(serviceClass.getName()).get());
    }

    void run() throws ClassNotFoundException
    {
        // Each started intent is taken off the shadow application's queue exactly once; the loop
        // ends when getNextStartedService returns null.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
        {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            if (controller == null)
            {
                // A service first met here is built with the intent that started it and created
                // once; later starts only reuse the stored controller.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        // Idling after the queue is empty runs what the services posted to the main looper;
        // services started by that work wait for the next run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void until(String what, BooleanSupplier done) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean())
        {
            // The deadline is checked before each run, so a condition that already holds returns
            // at once without running anything.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            run();
            // The short sleep gives background threads time to make progress between rounds.
            Thread.sleep(5);
        }
    }

    void destroy(Class<? extends Service> serviceClass) throws Exception
    {
        // The class must have a controller here. Removing it before destroying means the next
        // service() or start builds a new instance.
        services.remove(serviceClass.getName()).destroy();
        run();
    }

    void destroyAll()
    {
        // Destroys the controllers from a snapshot of the map, then forgets them all.
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values()))
            controller.destroy();
        services.clear();
    }
}
