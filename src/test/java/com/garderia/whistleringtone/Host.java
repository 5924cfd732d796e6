package com.garderia.whistleringtone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the app under Robolectric, used by the start command and the tests: it
 * creates each service that the app starts or binds and hands it its start intents, waits for
 * IntentService workers and AsyncTasks, destroys services that stopped themselves, and runs the main
 * looper (local broadcasts, service connections) until nothing is left to do. The device's media
 * player plays every file for a second.
 */
public class Host
{
  final Application app = RuntimeEnvironment.getApplication();
  final Map<String, Service> services = new HashMap<>();
  final List<Intent> bindIntents = new ArrayList<>();
  final ExecutorService background = Executors.newSingleThreadExecutor();
  int startId;
  
  public Host()
  {
    reset();
    ShadowPausedAsyncTask.overrideExecutor(background);
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
  }
  
  /**
   * Creates the service so that bindService hands clients its binder, as Android does on a bind.
   */
  public IBinder bind(Class<? extends Service> serviceClass)
  {
    Intent intent = new Intent(app, serviceClass);
    IBinder binder = service(intent).onBind(intent);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    bindIntents.add(intent);
    return binder;
  }
  
  public <T extends Activity> T launch(Class<T> activityClass)
  {
    bind(AudioCacheService.class);
    T activity = Robolectric.buildActivity(activityClass, new Intent(app, activityClass)).setup().get();
    idle();
    return activity;
  }
  
  Service service(Intent intent)
  {
    String name = intent.getComponent().getClassName();
    if (!services.containsKey(name)) {
      try {
        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get());
      } catch (ClassNotFoundException e) {
        throw new IllegalStateException(e);
      }
    }
    return services.get(name);
  }
  
  /**
   * The app's static state lives as long as its process; each run starts a new one.
   */
  static void reset()
  {
    ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
    AudioplayerPlaylistManager.setCurrentPlaylist(null);
    ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
  }
  
  /**
   * Stops the app as Android does when its components end: the services are destroyed and the
   * app's static state goes with its process. Its files stay.
   */
  public void restart()
  {
    services.values().forEach(Service::onDestroy);
    services.clear();
    idle();
    reset();
  }
  
  /**
   * Delivers what is due on the main looper and the services' start intents, without waiting for
   * the app's other threads.
   */
  boolean deliver()
  {
    boolean delivered = false;
    shadowOf(Looper.getMainLooper()).idle();
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
      if (!isBind(intent)) {
        service(intent).onStartCommand(intent, 0, ++startId);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
    return delivered;
  }
  
  boolean isBind(Intent intent)
  {
    for (Intent bindIntent : bindIntents) {
      if (bindIntent.filterEquals(intent)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Runs until the app is idle.
   */
  public void idle()
  {
    boolean busy = true;
    while (busy || !shadowOf(Looper.getMainLooper()).isIdle()) {
      busy = deliver();
      try {
        background.submit(() -> { }).get();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
      for (Service service : new ArrayList<>(services.values())) {
        if (service instanceof IntentService) {
          shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
        }
        if (shadowOf(service).isStoppedBySelf()) {
          service.onDestroy();
          services.values().remove(service);
          busy = true;
        }
      }
    }
  }
  
  /**
   * Delivers until the condition holds, for work on threads that the app runs itself.
   */
  public void idleUntil(BooleanSupplier condition) throws InterruptedException
  {
    long end = System.currentTimeMillis() + 10000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(10);
      deliver();
    }
  }
  
  /**
   * @return the texts shown in the view and its children, in order.
   */
  public static List<String> texts(View view)
  {
    List<String> texts = new ArrayList<>();
    if (view instanceof TextView && view.isShown()) {
      texts.add(((TextView) view).getText().toString());
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }
  
  /**
   * @return the local broadcasts of these actions, in the order they are delivered.
   */
  public List<Intent> record(String... actions)
  {
    List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        received.add(intent);
      }
    }, filter);
    return received;
  }
}
