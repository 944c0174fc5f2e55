package com.zalratro.laguarmadaoffline;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of Android that Robolectric only records: a service that the app starts or
 * binds is created once, gets its start commands and binds on the main thread, and is destroyed
 * when it has stopped itself (or was stopped) and nothing is bound to it any more.
 */
@Implements(className = "android.app.ContextImpl")
public class HostServices extends ShadowContextImpl {
  private static final Map<String, Running> running = new LinkedHashMap<>();
  private static final Map<ServiceConnection, Running> connections = new HashMap<>();

  private static final class Running {
    final ServiceController<? extends Service> controller;
    final List<ServiceConnection> bound = new ArrayList<>();
    int lastStartId;
    boolean started;

    Running(ServiceController<? extends Service> controller) {
      this.controller = controller;
    }

    boolean stopped() {
      ShadowService shadow = shadowOf(controller.get());
      return !started || shadow.isStoppedBySelf() || shadow.getStopSelfId() == lastStartId
          || shadow.getStopSelfResultId() == lastStartId;
    }
  }

  /** @return the running instance of the service class, or null */
  public static <T extends Service> T get(Class<T> cls) {
    Running service = running.get(cls.getName());
    return service != null ? cls.cast(service.controller.get()) : null;
  }

  /** Destroys every service, for the next test to start afresh. */
  public static void reset() {
    for (Running service : new ArrayList<>(running.values())) {
      service.controller.destroy();
    }
    running.clear();
    connections.clear();
  }

  @SuppressWarnings("unchecked")
  private static synchronized Running obtain(Intent intent) {
    String name = intent.getComponent().getClassName();
    Running service = running.get(name);
    if (service != null && service.bound.isEmpty() && service.started && service.stopped()) {
      service.controller.destroy();
      service = null;
    }
    if (service == null) {
      try {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
        // Created as Android creates it: without running the main thread's other messages first,
        // which ServiceController.create() would do.
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent);
        controller.get().onCreate();
        service = new Running(controller);
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException(e);
      }
      running.put(name, service);
    }
    return service;
  }

  private static void post(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  @Implementation
  protected ComponentName startService(final Intent intent) {
    final Running service = obtain(intent);
    final int startId;
    synchronized (HostServices.class) {
      startId = ++service.lastStartId;
      service.started = true;
    }
    post(new Runnable() {
      @Override
      public void run() {
        service.controller.get().onStartCommand(intent, 0, startId);
      }
    });
    return intent.getComponent();
  }

  @Implementation
  protected ComponentName startForegroundService(Intent intent) {
    return startService(intent);
  }

  @Implementation
  protected boolean stopService(Intent intent) {
    Running service = running.get(intent.getComponent().getClassName());
    if (service == null) {
      return false;
    }
    service.started = false;
    if (service.bound.isEmpty()) {
      running.remove(intent.getComponent().getClassName());
      service.controller.destroy();
    }
    return true;
  }

  @Implementation
  protected boolean bindService(final Intent intent, final ServiceConnection connection, int flags) {
    final Running service = obtain(intent);
    service.bound.add(connection);
    connections.put(connection, service);
    final IBinder binder = service.controller.get().onBind(intent);
    post(new Runnable() {
      @Override
      public void run() {
        if (connections.get(connection) == service) {
          connection.onServiceConnected(intent.getComponent(), binder);
        }
      }
    });
    return true;
  }

  @Implementation
  protected void unbindService(ServiceConnection connection) {
    Running service = connections.remove(connection);
    if (service == null) {
      throw new IllegalArgumentException("Service not registered: " + connection);
    }
    service.bound.remove(connection);
    if (service.bound.isEmpty() && service.stopped()) {
      running.values().remove(service);
      service.controller.destroy();
    }
  }
}
