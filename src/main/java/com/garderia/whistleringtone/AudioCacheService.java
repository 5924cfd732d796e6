/*
 * Runs an Android service that keeps an in-memory map from audio URLs to cached files. It starts
 * downloads and deletes, saves and loads that map through helper services, and reports results as
 * local broadcasts. Requests arrive as start intents in onStartCommand or as CacheApi calls made
 * through the binder. Work goes to FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater, whose result broadcasts return to the four inner receivers registered in
 * onCreate; those receivers update item status, clear pending names and drop the foreground
 * notification once the active download count reaches zero. The active map sits in the cache
 * field, while the static cacheMaps registry holds maps by cache file name so switching files can
 * reuse one already in memory.
 */
package com.garderia.whistleringtone;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that maintains the audio download cache.
 */
public class AudioCacheService extends Service
    implements CacheApi
{
    /**
     * Registry of maps keyed by cache file name, created on first registration. Being static, it
     * outlives a single service instance, which lets a map suspended by selectFile or saved during
     * onDestroy be found again by name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Installed on each map the service creates or adopts. A true result becomes a DELETED
     * broadcast; a false one becomes an ERROR broadcast whose message is the unable_to_delete_file
     * string formatted with the file path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback()
    {
        @Override
        public void onDeleted(String url, String file, boolean result)
        {
            if (result)
            {
                broadcastDeleted(url, file);
            }
            else
            {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, file));
            }
        }
    };

    /**
     * The active map, built at construction with defaultCacheSize(). switchToFile and the loader
     * receiver replace it, and onDestroy sets it to null, which is why each CacheApi accessor
     * below checks for null first.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Assigned in onCreate; each broadcast helper reads it, so they assume onCreate has already
     * run.
     */
    LocalBroadcastManager localBroadcast;
    private NotificationManager notificationManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose save is in flight, or "" when none; repeat requests for this name are
     * dropped and saver results for other names are ignored.
     */
    private String pendingSaveName;
    /**
     * Name of the file whose load is in flight, or "" when none; loadFile skips a repeat request
     * for this name and loader results are matched against it.
     */
    private String pendingLoadName;
    /**
     * Name of the cache file that the active map belongs to. It stays "" until the first
     * selectFile, and saveIfChanged and download use it as the target file.
     */
    private String currentFileName = "";
    /**
     * A file name waiting to load after the pending save ends; the saver receiver loads it on any
     * save outcome and loadFile clears it when it starts that same file.
     */
    private String queuedFileName = "";
    /**
     * URLs handed to FileDownloader whose final result has not arrived. The set is reset to null
     * rather than left empty once it drains, so readers check for null before using it.
     */
    private Set<String> pendingDownloads;
    /**
     * Incremented once per foreground notification shown and decremented by final download
     * results; when it falls to zero or below it is reset to 0, unsaved changes are saved and the
     * service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Wall-clock stamp of the latest change to the active map, set by statusCallback and after
     * loads; compared with lastSaveTime by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Start time of the save in flight; it becomes lastSaveTime only when that save succeeds.
     * Example: a save starts at 1000 and a status change lands at 1005; after SAVED, lastSaveTime
     * is 1000, so 1005 > 1000 still counts as unsaved.
     */
    private long pendingSaveTime;
    /**
     * Created once and reused, so progress updates change the same builder that produced the
     * foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Optional outside listener; statusCallback forwards each status change to it when it is not
     * null.
     */
    private StatusListener statusListener;

    /**
     * Hooked onto the active map so that each item status change marks the map as unsaved and is
     * rebroadcast locally.
     */
    private StatusListener statusCallback = new StatusListener()
    {
        @Override
        public void onStatusChanged(String url, CacheItem.Status status)
        {
            // Stamping the time here makes hasUnsavedChanges true until a save that started after
            // this moment succeeds.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status travels as the enum constant's name string, so receivers compare names
            // rather than enum values.
            intent.putExtra("com.garderia.whistleringtone.extra.STATUS", status.name());
            intent.putExtra("com.garderia.whistleringtone.extra.FILE", url);
            localBroadcast.sendBroadcast(intent);

            if (statusListener != null)
            {
                // Forward event to listener.
                statusListener.onStatusChanged(url, status);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent)
    {
        // Bound clients get a ServiceBinder built on this service and call the CacheApi methods on
        // it directly, bypassing onStartCommand.
        return new ServiceBinder<>(this);
    }

    /**
     * Each call is meant to pair with exactly one later decrement in a result receiver. Progress
     * updates reuse the same notification id, so they replace this notification instead of adding
     * a new one.
     */
    private void showForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Register AudioCacheMap instance associated with a file path.
     * @param fileName the path to the cache file associated with this cache map.
     * @param cacheMap the AudioCacheMap instance representing the cache map data. Set to null to unregister.
     */
    public static void putCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        // Null or empty names are ignored, so no map is ever stored under "". Passing a null map
        // removes the entry.
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(fileName, cacheMap);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Get the registered AudioCacheMap instance associated with a file path.
     * @param fileName the path to the cache file associated with this cache map.
     */
    public static AudioCacheMap getCacheMap(String fileName)
    {
        // Returns null for a null or empty name, when nothing has been registered yet, or when no
        // map is stored under that name.
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps != null)
            {
                return cacheMaps.get(fileName);
            }
        }

        return null;
    }

    /**
     * Add a cache file path to a "do not search" list. This prevents repeated searches for a file that is known to
     * not exist.
     * @param context the Android context.
     * @param fileName the path to the cache file.
     */
    private static void markNotFound(Context context, String fileName)
    {
        // Records the name under the key "notfound_" plus the name in the private preferences file
        // "AudioCacheService", which is the same file and prefix loadAndMerge reads to skip the
        // name; apply() writes asynchronously.
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Start saving the cache to a file.
     * @param fileName the cache file.
     */
    private void startSaving(String fileName, AudioCacheMap cacheMap)
    {
        // Registers the map under the name before starting the saver, so the map can be found
        // through getCacheMap by the file name the intent carries.
        if (fileName != null && fileName.length() > 0 && cacheMap != null)
        {
            // A second request for the name already being saved is dropped until a saver result
            // clears pendingSaveName. A request for a different name overwrites pendingSaveName,
            // after which the receiver ignores the earlier save's result.
            if (!fileName.equals(pendingSaveName))
            {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(fileName, cacheMap);
                intent.putExtra("com.garderia.whistleringtone.extra.FILENAME", fileName);
                pendingSaveName = fileName;
                // The time is taken before the saver starts, so any change stamped later stays
                // unsaved after this save completes.
                pendingSaveTime = System.currentTimeMillis();
                // Started as a foreground service through ContextCompat, which uses
                // startForegroundService on Android O and later and startService before that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Prepare to switch the in-memory cache to the specified file by initiating asynchronous load of the cache file
     * from disk or registering a cache map without starting the loader if one has already been created for that file.
     * The service will switch to this file after loading completes.
     * @param fileName the cache file that will be active after loading completes.
     * @param overwrite whether to merge the current in-memory cache into the already registered cache map.
     */
    private void switchToFile(String fileName, boolean overwrite)
    {
        // The registry decides the path: a map already registered under the name is adopted
        // without any disk load, while a missing one leads to a fresh or kept map plus an
        // asynchronous load.
        AudioCacheMap newCache = getCacheMap(fileName);
        if (newCache == null)
        {
            // With overwrite the in-memory cache is adopted, else an empty map replaces it.
            if (!overwrite)
                cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            // Both branches install statusCallback on the map that becomes active, so its changes
            // keep stamping lastChangeTime and broadcasting.
            cache.statusCallback = statusCallback;
            // The map is registered under the name before the load starts, which adds the file's
            // items to it. When LOADED arrives, switchToFile finds this same instance, so no merge
            // happens and no second map is created.
            putCacheMap(fileName, cache);
            loadFile(fileName);
        }
        else
        {
            newCache.deleteCallback = deleteCallback;
            newCache.statusCallback = statusCallback;
            // Merging happens only on request and only between two distinct instances; merging a
            // map into itself is skipped.
            if (overwrite && cache != null && newCache != cache)
            {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }

        // currentFileName changes at once, even while the load is still running. The loader
        // receiver applies a LOADED result only when the name equals currentFileName, so a file
        // switched away from mid-load is not swapped back in.
        currentFileName = fileName;
    }

    /**
     * Save the current file if there are any unsaved changes.
     */
    private void saveIfChanged()
    {
        // Saves to currentFileName; when that is still "", startSaving ignores the request.
        if (hasUnsavedChanges())
        {
            startSaving(currentFileName, cache);
        }
    }

    /**
     * Broadcast to all listeners that a file download got skipped because it was already downloaded.
     * @param fromURL the URL of the downloaded file.
     * @param toPath the path to the downloaded file.
     */
    private void broadcastAlreadyInCache(String fromURL, String toPath)
    {
        // Sent instead of starting a download when the map already has the URL and its file exists
        // on disk.
        Intent intent = new Intent();
        intent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garderia.whistleringtone.extra.FROM_URI", fromURL);
        intent.putExtra("com.garderia.whistleringtone.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Return whether the service's in-memory cache has been changed but not saved.
     * @return whether there are unsaved changes.
     */
    private boolean hasUnsavedChanges()
    {
        // Both stamps start at 0, so a fresh service reports no unsaved changes until the first
        // status change; the comparison is strict, so equal stamps count as saved.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Uses channel id "audio_cache", which onCreate creates on Android O and later; the builder is
     * ongoing and alerts only once, so repeated progress updates do not re-alert.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * ArraySet keeps one entry per URL, so the DOWNLOADING handler re-adding a URL does not grow
     * the set.
     */
    private void addPendingDownload(String url)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * The value passed as the first constructor argument of each AudioCacheMap this service
     * creates.
     */
    static int defaultCacheSize()
    {
        return 1024;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The broadcast manager must exist before the receivers below are registered with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; this one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create notification channel.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Covers a map cleared by an earlier onDestroy and the shared EMPTY map, which this
        // service must not modify.
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
            // Recreate the cache if it was released or is the shared empty instance.
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }

        // Runs on both paths, so a map that existed before onCreate also reports status changes.
        cache.statusCallback = statusCallback;

        // Register a receiver for getting callbacks from the FileDownloader.
        if (downloaderReceiver == null)
        {
            // The five FileDownloader result actions; the category is required because the
            // downloader's intents carry CATEGORY_DEFAULT, and a filter matches only if it lists
            // each category of the intent.
            IntentFilter filter = new IntentFilter("com.garderia.whistleringtone.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garderia.whistleringtone.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garderia.whistleringtone.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garderia.whistleringtone.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garderia.whistleringtone.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register a receiver for getting callbacks from the AudioCacheSaver.
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garderia.whistleringtone.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garderia.whistleringtone.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garderia.whistleringtone.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                localBroadcast.registerReceiver(saverReceiver, filter);
                // Starting from "" rather than null keeps the name comparisons in the receivers
                // and startSaving simple.
                pendingSaveName = "";
            }
        }

        // Register a receiver for getting callbacks from the AudioCacheLoader.
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.garderia.whistleringtone.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garderia.whistleringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garderia.whistleringtone.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garderia.whistleringtone.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                pendingLoadName = "";
            }
        }

        // Register a receiver for getting callbacks from the AudioCacheUpdater.
        if (updaterReceiver == null)
        {
            // Results from AudioCacheUpdater, which updates maps for files other than the current
            // one after a download.
            IntentFilter filter = new IntentFilter("com.garderia.whistleringtone.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garderia.whistleringtone.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garderia.whistleringtone.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Unregister all broadcast receivers.
        if (downloaderReceiver != null)
        {
            // Receivers are unregistered first, so the results of the save started below no longer
            // reach this instance.
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveName = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadName = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save cache data to file before stopping the service.
        saveIfChanged();

        if (cache != null)
        {
            // Detaching the callbacks keeps the map held in cacheMaps from calling back into this
            // destroyed service.
            cache.statusCallback = null;
            cache.deleteCallback = null;
        }

        cache = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string. START and SET_ITEM only ensure the service is running,
        // and an unrecognised action does nothing.
        final String action = intent.getAction();
        if (action.equals("com.garderia.whistleringtone.AudioCache.action.START"))
        {
            // Start the service.
        }
        else if (action.equals("com.garderia.whistleringtone.AudioCache.action.SAVE_CACHE"))
        {
            // Save current in-memory cache to a file.
            String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file when one is selected.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // Without ONLY_IF_CHANGED, or with it false, the save always starts; with it true, the
            // save starts only when hasUnsavedChanges reports changes.
            if (!intent.getBooleanExtra("com.garderia.whistleringtone.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
            {
                saveCacheFile(fileName);
            }
        }
        else if (action.equals("com.garderia.whistleringtone.AudioCache.action.LOAD_CACHE"))
        {
            // Load cache data from a file into the service's in-memory cache.
            String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
                fileName = currentFileName;

            // Starts the loader without changing currentFileName, so the LOADED result is applied
            // only if this name is, or becomes, the current file.
            loadFile(fileName);
        }
        else if (action.equals("com.garderia.whistleringtone.AudioCache.action.SET_ITEM"))
        {
            // Nothing to do.
        }
        else if (action.equals("com.garderia.whistleringtone.AudioCache.action.DOWNLOAD"))
        {
            // Request download of an audio file.
            String uri = intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI");
            // The extras map one to one onto download's parameters; a missing AUTOPLAY_INTENT
            // arrives as null.
            boolean overwrite = intent.getBooleanExtra("com.garderia.whistleringtone.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.garderia.whistleringtone.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.garderia.whistleringtone.extra.AUTOPLAY_INTENT");
            download(uri, overwrite, autoplay, pendingIntent);
        }
        else if (action.equals("com.garderia.whistleringtone.AudioCache.action.DELETE"))
        {
            // Request deletion of a downloaded audio file.
            String uri = intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // Don't restart the service after it has been killed.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Request save of current in-memory cache to a file
     * @param fileName the cache file to which to save the cache data.
     */
    private void saveCacheFile(String fileName)
    {
        startSaving(fileName, cache);
    }

    /**
     * Request loading of cache data from a file into the service's in-memory cache.
     * @param fileName the cache file to load.
     */
    final void loadFile(String fileName)
    {
        // Null or empty names are ignored. Only one load is tracked at a time, and a repeat for
        // the name already loading is dropped.
        if (fileName != null && fileName.length() > 0)
        {
            // Skip if the requested file is already in process of loading.
            if (!fileName.equals(pendingLoadName))
            {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.garderia.whistleringtone.extra.FILENAME", fileName);
                pendingLoadName = fileName;
                // Started with startService, unlike saves, which are started as foreground
                // services.
                startService(intent);

                // Remove from the queue if it was queued.
                if (fileName.equals(queuedFileName))
                    queuedFileName = "";
            }
        }
    }

    /**
     * Tells local listeners that the named cache file has been loaded or merged into memory.
     */
    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garderia.whistleringtone.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Reports that a save or load of the named file was cancelled.
     */
    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garderia.whistleringtone.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries both the source URL and the local path of the finished file.
     */
    final void broadcastDownloaded(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garderia.whistleringtone.extra.FROM_URI", fromURI);
        intent.putExtra("com.garderia.whistleringtone.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent when a cached file has been removed from disk.
     */
    final void broadcastDeleted(String fromURI, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garderia.whistleringtone.extra.FROM_URI", fromURI);
        intent.putExtra("com.garderia.whistleringtone.extra.TO_PATH", toPath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no detail is known.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garderia.whistleringtone.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Error carrying a readable message plus the URL or file it concerns.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.garderia.whistleringtone.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.garderia.whistleringtone.extra.FILE", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Return whether a URL has been requested for download, but the download hasn't started yet or hasn't completed yet.
     * @param fromURI the URL requested.
     */
    final boolean isPending(String fromURI)
    {
        // False for a null URL or when nothing is pending, since the set is null whenever it would
        // be empty.
        return pendingDownloads != null && fromURI != null && pendingDownloads.contains(fromURI);
    }

    @Override
    public final boolean download(String fromURI, boolean overwrite, boolean autoplayIfCached, PendingIntent autoplayIntentIfCached)
    {
        // A repeat request while the URL is pending returns true without showing a second
        // notification or bumping activeDownloads, so each URL has one count to release.
        if (isPending(fromURI))
        {
            // Already requested.
            return true;
        }

        // A null cache or an empty URL returns false.
        if (cache != null && fromURI != null && fromURI.length() > 0)
        {
            String filePath;
            // With overwrite the cache check is skipped. An entry whose file has vanished from
            // disk falls through and is downloaded again.
            if (!overwrite && cache.hasFile(fromURI))
            {
                filePath = cache.getPath(fromURI);
                if (new File(filePath).exists())
                {
                    cache.setStatus(fromURI, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromURI, filePath);
                    return true;
                }
            }

            // When no network is reported, the method returns false without touching the item's
            // status or showing a notification.
            if (NetworkChecker.isAvailable())
            {
                // Run as a foreground service with a notification shown to the user while downloading.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());

                // Initiate download.
                cache.setStatus(fromURI, CacheItem.Status.QUEUED);

                // The cache directory is created if missing, so the downloader can write into it.
                File path = new File(cache.getCacheDir());
                path.mkdirs();

                // The path chosen for the download is stored in the map first, then read back for
                // TO_PATH, so the map and the downloader agree on the location.
                filePath = cache.getDownloadPath(fromURI);
                cache.setPath(fromURI, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.garderia.whistleringtone.extra.FROM_URI", fromURI);
                intent.putExtra("com.garderia.whistleringtone.extra.TO_PATH", cache.getPath(fromURI));
                intent.putExtra("com.garderia.whistleringtone.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.garderia.whistleringtone.extra.AUTOPLAY", autoplayIfCached);
                // The downloader echoes this name in its results; FileDownloaderReceiver compares
                // it with currentFileName to learn whether the active map is still the one that
                // asked.
                intent.putExtra("com.garderia.whistleringtone.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.garderia.whistleringtone.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntentIfCached != null)
                    intent.putExtra("com.garderia.whistleringtone.extra.AUTOPLAY_INTENT", autoplayIntentIfCached);
                // The downloader always receives OVERWRITE false; the overwrite argument only
                // decides whether the cache check above is skipped.
                intent.putExtra("com.garderia.whistleringtone.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable, so an HTML page served
                // in place of audio is rejected.
                ArrayList<String> badMimeTypes = new ArrayList<>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garderia.whistleringtone.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                // The URL is marked pending only after the downloader is started; until a final
                // result removes it, isPending short-circuits repeat calls.
                addPendingDownload(fromURI);
                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean downloadFile(String fromURI)
    {
        // Shorthand for a download that uses the cached copy when present and has no autoplay.
        return download(fromURI, false, false, null);
    }

    @Override
    public final void cancelDownload(String urlOrFilePath)
    {
        // Cancelling is requested only when the active map shows the item QUEUED or DOWNLOADING;
        // the outcome arrives later as a FileDownloader CANCELLED broadcast.
        if (cache != null && urlOrFilePath != null && urlOrFilePath.length() > 0)
        {
            CacheItem.Status status = cache.getStatus(urlOrFilePath);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.garderia.whistleringtone.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.garderia.whistleringtone.extra.FROM_URI", urlOrFilePath);
                intent.putExtra("com.garderia.whistleringtone.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.garderia.whistleringtone.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCachedFile(final String uri)
    {
        // Returns false when there is no map, the URI is null or empty, or the map has no file for
        // it. Otherwise it returns true, even before the asynchronous delete has finished or
        // failed.
        if (cache != null && uri != null && uri.length() > 0)
        {
            if (cache.hasFile(uri))
            {
                final String path = cache.getPath(uri);
                // An entry with no recorded path is left untouched, but the method still returns
                // true.
                if (path != null && path.length() > 0)
                {
                    File file = new File(path);
                    if (file.exists())
                    {
                        // Delete the file on a background thread. The listener keeps to the map that
                        // holds the file, which stays when the service is destroyed or selects
                        // another file meanwhile.
                        final AudioCacheMap cacheMap = cache;
                        FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                new FileDeleteTask.DeleteListener()
                                {
                                    @Override
                                    public void onDeleted(boolean success)
                                    {
                                        if (success)
                                        {
                                            // On success the downloaded flag is cleared and the
                                            // status goes back to READY, so isDownloaded reports
                                            // false afterwards.
                                            cacheMap.setFlag(uri, false);
                                            cacheMap.setStatus(uri, CacheItem.Status.READY);
                                            broadcastDeleted(uri, path);
                                        }
                                        else
                                        {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                        fileDeleteTask.execute(path);
                        return true;
                    }
                    else
                    {
                        // File already deleted. Don't try again.
                        cache.setFlag(uri, false);
                        cache.setStatus(uri, CacheItem.Status.READY);
                    }
                }

                return true;
            }
        }

        return false;
    }

    @Override
    public final boolean hasItem(String uri)
    {
        if (cache != null)
        {
            // hasItem asks whether the map knows the URI at all, while isDownloaded below asks
            // whether it has a file for it.
            return cache.contains(uri);
        }

        return false;
    }

    @Override
    public final boolean isDownloaded(String uri)
    {
        if (cache != null)
        {
            return cache.hasFile(uri);
        }

        return false;
    }

    @Override
    public final String getFilePath(String uri)
    {
        if (cache != null)
        {
            // With no active map these getters return "" rather than null.
            return cache.getPath(uri);
        }

        return "";
    }

    @Override
    public final String getCachePath()
    {
        if (cache != null)
        {
            return cache.getCacheDir();
        }

        return "";
    }

    @Override
    public final String getItemName(String uri)
    {
        if (cache != null)
        {
            return cache.getItemName(uri);
        }

        return "";
    }

    @Override
    public final void setItemFlag(String uri, boolean flag)
    {
        if (cache != null)
        {
            // With no active map the item setters do nothing.
            cache.setFlag(uri, flag);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheItem.Status status)
    {
        if (cache != null)
        {
            cache.setStatus(uri, status);
        }
    }

    @Override
    public final void setItemProgressStatus(String uri, int progress, CacheItem.Status status)
    {
        if (cache != null)
        {
            // Sets progress and status in one call on the map.
            cache.setProgressStatus(uri, progress, status);
        }
    }

    @Override
    public final void setItemProgress(String uri, int progress)
    {
        if (cache != null)
        {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final CacheItem getCacheItem(String uri)
    {
        if (cache != null)
        {
            return cache.getItem(uri);
        }

        // Returns CacheItem.empty() instead of null when the service has no map.
        return CacheItem.empty();
    }

    @Override
    public final void selectFile(String fileName)
    {
        // fileName must not be null, since length() is called on it; an empty name is ignored and
        // the current name returns at once.
        if (fileName.length() > 0)
        {
            if (cache != null)
            {
                if (fileName.equals(currentFileName))
                    return;

                // On the first selection the map built so far is adopted as the new file's map, so
                // items added before any file was chosen are kept.
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    switchToFile(fileName, true);
                    return;
                }

                // Suspend the currently-loaded cache and store it for later loading and swap-in to reduce memory pressure.
                putCacheMap(currentFileName, cache);
                saveCacheFile(currentFileName);
            }

            // Also reached when the service has no map; overwrite false means an unregistered file
            // starts from a fresh empty map before its load.
            switchToFile(fileName, false);
        }
    }

    @Override
    public final void loadAndMerge(String fileName)
    {
        // fileName must not be null, since length() is called before the inner null check.
        if (fileName.length() > 0)
        {
            // Load cache data from a file into the service's in-memory cache.
            if (fileName != null && fileName.length() > 0)
            {
                SharedPreferences sharedPrefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                // Names recorded by markNotFound are skipped, which prevents retrying a file
                // already merged away or reported missing.
                boolean notfound = sharedPrefs != null && fileName.length() > 0 && sharedPrefs.getBoolean("notfound_" + fileName, false);

                // If loading a new file.
                if (!notfound && !fileName.equals(currentFileName))
                {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.garderia.whistleringtone.extra.FILENAME", fileName);
                    intent.putExtra("com.garderia.whistleringtone.extra.MERGE_AND_DELETE", true);
                    // MERGE_AND_DELETE makes the loader's result take the merge branch of
                    // AudioCacheLoaderReceiver. pendingLoadName is not set here, so merge loads
                    // are not tracked as the pending load.
                    startService(intent);
                }
            }
        }
    }

    /**
     * Matches saver results against pendingSaveName. Each of SAVED, CANCELLED and ERROR clears the
     * pending name and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.garderia.whistleringtone.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                // Cache saved.
                String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
                // A result for a name other than the pending one is ignored, for example from a
                // save superseded by a later startSaving.
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    // The save time is taken when the save started. Any change stamped at or
                    // before that moment then counts as saved.
                    lastSaveTime = pendingSaveTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.garderia.whistleringtone.extra.FILENAME", fileName);
                    // Relayed as the service's own SAVED broadcast, so listeners need not know
                    // about AudioCacheSaver.
                    localBroadcast.sendBroadcast(broadcastIntent);

                    pendingSaveName = "";

                    // If there is a request to load another file waiting.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // Load the queued file.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.garderia.whistleringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // Cache couldn't be saved.
                String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    // Cancellation is relayed with the file name; lastSaveTime is left alone, so
                    // the changes still count as unsaved.
                    broadcastCancelled(fileName);
                    pendingSaveName = "";

                    // If there is a request to load another file waiting.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // Load the queued file.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ("com.garderia.whistleringtone.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // Error in saving cache.
                String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName))
                {
                    // A save error is relayed as a generic error without detail, and the changes
                    // still count as unsaved.
                    broadcastError();
                    pendingSaveName = "";

                    // If there is a request to load another file waiting.
                    if (queuedFileName != null && queuedFileName.length() > 0)
                    {
                        // Load the queued file.
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes chosen by MERGE_AND_DELETE: a plain load of the current
     * file, or a merge of another file into the active map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.garderia.whistleringtone.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                // Cache loaded.
                String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
                // Absent on loads started by loadFile, so those take the plain branch.
                boolean merge = intent.getBooleanExtra("com.garderia.whistleringtone.extra.MERGE_AND_DELETE", false);
                if (fileName != null && fileName.length() > 0)
                {
                    if (merge)
                    {
                        // Merge the loaded file into the currently-active cache, and delete the loaded file when done.
                        boolean deleteFile = false;
                        if (fileName.length() > 0)
                        {
                            // Merging a file into itself is skipped, and a LOADED result for the
                            // current name in merge mode sends no broadcast.
                            if (!fileName.equals(currentFileName))
                            {
                                // Merge a loaded cache into current.
                                AudioCacheMap newCache = getCacheMap(fileName);
                                if (newCache != null)
                                {
                                    if (newCache != null)
                                    {
                                        newCache.deleteCallback = deleteCallback;
                                        newCache.statusCallback = statusCallback;
                                        // mergeFrom is called on the loaded map with the current
                                        // map as argument. The loaded map then becomes active and
                                        // is registered under currentFileName, so the merged data
                                        // keeps the current file's name.
                                        if (newCache != cache)
                                        {
                                            if (cache != null)
                                                newCache.mergeFrom(cache);
                                        }
                                        cache = newCache;
                                        putCacheMap(currentFileName, cache);
                                    }

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory; the loaded file is deleted there and the
                                    // delete result is ignored.
                                    File file = getFileStreamPath(fileName);
                                    final String path = file.getAbsolutePath();
                                    if (file.exists())
                                    {
                                        // Delete the file on a background thread.
                                        FileDeleteTask fileDeleteTask = new FileDeleteTask(
                                                new FileDeleteTask.DeleteListener()
                                                {
                                                    @Override
                                                    public void onDeleted(boolean success)
                                                    {
                                                    }
                                                });
                                        fileDeleteTask.execute(path);
                                    }

                                    // The source name is marked not found and removed from the
                                    // registry, so loadAndMerge will not merge it again and
                                    // getCacheMap no longer returns it.
                                    markNotFound(AudioCacheService.this, fileName);
                                    if (cacheMaps != null)
                                    {
                                        cacheMaps.remove(fileName);
                                    }

                                    deleteFile = true;
                                }
                            }
                        }

                        if (deleteFile)
                        {
                            // Stamping the change time marks the merged map as unsaved, so the
                            // next saveIfChanged writes it under the current name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // A plain LOADED result for a file that is no longer current is ignored.
                        if (fileName.equals(currentFileName))
                        {
                            switchToFile(fileName, true);
                            if (fileName.equals(queuedFileName))
                                queuedFileName = "";
                            // The loaded data counts as a change, so the next saveIfChanged writes
                            // it back.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            pendingLoadName = "";
                        }
                    }
                }
            }
            else if ("com.garderia.whistleringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Cache couldn't be loaded.
                String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
                // Cancellation is relayed only for the tracked load, and the pending name is
                // cleared so the same file can be requested again.
                if (fileName != null && fileName.equals(pendingLoadName))
                {
                    broadcastCancelled(fileName);
                    pendingLoadName = "";
                }
            }
            else if ("com.garderia.whistleringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // File not found.
                String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garderia.whistleringtone.extra.MERGE_AND_DELETE", false);
                // For a merge, a missing file is recorded so later loadAndMerge calls skip it; for
                // a tracked plain load, it is reported as a generic error.
                if (merge)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(pendingLoadName))
                {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
            else if ("com.garderia.whistleringtone.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Error in loading cache into memory.
                String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.garderia.whistleringtone.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not broadcast; plain load errors are relayed only
                // for the tracked load.
                if (!merge &&
                    fileName != null && fileName.equals(pendingLoadName))
                {
                    broadcastError();
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Applies FileDownloader results to the active map, keeps pendingDownloads and activeDownloads
     * in step, and relays downloads made for other cache files to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started while the same cache file was current, meaning
            // the active map is the one that asked for it.
            final boolean isCurrentFileName = fileName != null && fileName.equals(currentFileName);

            if ("com.garderia.whistleringtone.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                // File is being downloaded.
                final String fromURI = intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0)
                {
                    // Results are applied when the download belongs to the current file or the
                    // active map already holds the URL.
                    if (isCurrentFileName || cache.contains(fromURI))
                    {
                        final String toPath = intent.getStringExtra("com.garderia.whistleringtone.extra.TO_PATH");
                        cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);

                        // Re-adding marks downloads started elsewhere as pending too, so later
                        // CANCELLED or ERROR results for them decrement activeDownloads.
                        addPendingDownload(fromURI);

                        // Re-emit download started event.
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.garderia.whistleringtone.extra.FROM_URI", fromURI);
                        localIntent.putExtra("com.garderia.whistleringtone.extra.TO_PATH", toPath);
                        localBroadcast.sendBroadcast(localIntent);
                    }
                }
            }
            if ("com.garderia.whistleringtone.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // File is successfully downloaded.
                final String fromURI = intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI");

                if (fromURI != null && fromURI.length() > 0)
                {
                    if (isCurrentFileName || cache.contains(fromURI))
                    {
                        final String toPath = intent.getStringExtra("com.garderia.whistleringtone.extra.TO_PATH");
                        // The flag is set before the status change, because the status callback
                        // stamps lastChangeTime and broadcasts, and listeners may read the flag.
                        cache.setFlag(fromURI, true);
                        cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);

                        // The autoplay intent travels through the downloader; if it was cancelled,
                        // it is skipped silently.
                        if (intent.getBooleanExtra("com.garderia.whistleringtone.extra.AUTOPLAY", false))
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.garderia.whistleringtone.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e)
                                {
                                    // Pending intent not sent.
                                }
                            }
                        }

                        // Computed before the URL is removed below, since removal would make
                        // isPending false and the count would not be released.
                        boolean reduceActiveCount = isCurrentFileName || isPending(fromURI);

                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);

                        // Example: one download in flight with activeDownloads at 1; its
                        // DOWNLOADED result drops the count to 0, saves any changes and removes
                        // the notification through stopForeground(true).
                        if (reduceActiveCount)
                        {
                            // Stop foreground service if there are no pending downloads.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // For a download begun under another cache file, the result must reach that
                    // file's stored map, so AudioCacheUpdater is asked to record it; this runs
                    // even when the active map also took the result above.
                    if (!isCurrentFileName)
                    {
                        // Start a request to add this file to the file cache.
                        String toPath = intent.getStringExtra("com.garderia.whistleringtone.extra.TO_PATH");
                        if (fileName != null && !fileName.isEmpty() &&
                            fromURI != null && !fromURI.isEmpty() &&
                            toPath != null && !toPath.isEmpty())
                        {
                            // Relay parameters of original intent to the updater service.
                            Intent intentUpdater = new Intent("com.garderia.whistleringtone.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // Copies each extra of the downloader's broadcast, including
                                // AUTOPLAY and its intent; the puts below then add the file name,
                                // KEY and PATH that the updater reads.
                                intentUpdater.putExtras(intent.getExtras());
                            }
                            intentUpdater.putExtra("com.garderia.whistleringtone.extra.AUDIO_CACHE_FILENAME", fileName);
                            intentUpdater.putExtra("com.garderia.whistleringtone.extra.KEY", fromURI);
                            intentUpdater.putExtra("com.garderia.whistleringtone.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdater);
                        }
                    }
                }
            }
            else if ("com.garderia.whistleringtone.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Download in progress.
                final String fromURI = intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (isCurrentFileName || cache.contains(fromURI))
                    {
                        // Byte counts default to 0 and are cast to int for setProgress. Example:
                        // toPath "/music/song.mp3" gives shortName "song.mp3"; '\\' is searched
                        // only when the path contains no '/'.
                        long progressBytes = intent.getLongExtra("com.garderia.whistleringtone.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.garderia.whistleringtone.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.garderia.whistleringtone.extra.TO_PATH");

                        String shortName = "";
                        if (toPath != null)
                        {
                            int lastSlash = toPath.lastIndexOf('/');
                            if (lastSlash < 0)
                                lastSlash = toPath.lastIndexOf('\\');
                            if (lastSlash >= 0)
                                shortName = toPath.substring(lastSlash + 1);
                            else
                                shortName = toPath;
                        }

                        // Show progress in the notification for user awareness.
                        Notification n = getNotificationBuilder()
                                .setContentText(shortName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Uses the foreground notification's id, so the progress bar replaces that
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, n);
                    }
                }
            }
            else if ("com.garderia.whistleringtone.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                // Download canceled.
                final String fromURI = intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (isCurrentFileName || cache.contains(fromURI))
                    {
                        // The status becomes CANCELLED, but the count is released only for
                        // downloads this service tracks, as with DOWNLOADED.
                        cache.setStatus(fromURI, CacheItem.Status.CANCELLED);

                        if (isCurrentFileName || isPending(fromURI))
                        {
                            // Remove from pending download list.
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            // Stop foreground service if there are no pending downloads.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.garderia.whistleringtone.FileDownloader.broadcast.ERROR".equals(action))
            {
                // Download failed.
                final String fromURI = intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0)
                {
                    if (isCurrentFileName || cache.contains(fromURI))
                    {
                        // A detailed message is relayed with the URL as FILE; without one, a
                        // generic error is sent.
                        cache.setStatus(fromURI, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.garderia.whistleringtone.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.garderia.whistleringtone.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.garderia.whistleringtone.extra.ERROR_MESSAGE", errorMessage);
                            broadcastIntent.putExtra("com.garderia.whistleringtone.extra.FILE", fromURI);
                            localBroadcast.sendBroadcast(broadcastIntent);
                        }
                        else
                            broadcastError();

                        // As in the CANCELLED branch, only a tracked download removes its URL and
                        // lowers the count, which can end the foreground state.
                        if (isCurrentFileName || isPending(fromURI))
                        {
                            // Remove from pending download list.
                            if (pendingDownloads != null)
                            {
                                pendingDownloads.remove(fromURI);
                                if (pendingDownloads.isEmpty())
                                {
                                    pendingDownloads = null;
                                }
                            }

                            // Stop foreground service if there are no pending downloads.
                            activeDownloads--;
                            if (activeDownloads <= 0)
                            {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results, which identify the download by KEY and PATH rather than
     * FROM_URI and TO_PATH.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.garderia.whistleringtone.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Cache file is updated.
                final String fromURI = intent.getStringExtra("com.garderia.whistleringtone.extra.KEY");
                if (fromURI != null && fromURI.length() > 0)
                {
                    // Notify of finished download.
                    final String toPath = intent.getStringExtra("com.garderia.whistleringtone.extra.PATH");

                    // Send the autoplay intent if one was requested.
                    if (intent.getBooleanExtra("com.garderia.whistleringtone.extra.AUTOPLAY", false))
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.garderia.whistleringtone.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e)
                            {
                                // Pending intent not sent.
                            }
                        }
                    }

                    // Make sure this was one of our download requests.
                    if (isPending(fromURI))
                    {
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromURI, toPath);

                        // Stop foreground service if there are no pending downloads.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(fromURI, toPath);
                    }
                }
            }
            else if ("com.garderia.whistleringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                // Cache update cancelled.
                final String fromURI = intent.getStringExtra("com.garderia.whistleringtone.extra.KEY");
                if (fromURI != null && fromURI.length() > 0)
                {
                    // A cancelled update releases the pending URL and its count without any
                    // broadcast.
                    if (isPending(fromURI))
                    {
                        // Remove from pending download list.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Stop foreground service if there are no pending downloads.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.garderia.whistleringtone.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                // Cache update failed.
                final String fromURI = intent.getStringExtra("com.garderia.whistleringtone.extra.KEY");
                if (fromURI != null && fromURI.length() > 0)
                {
                    // A failed update likewise releases the pending URL and its count, and sends
                    // no broadcast.
                    if (isPending(fromURI))
                    {
                        // Remove from pending download list.
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromURI);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Stop foreground service if there are no pending downloads.
                        activeDownloads--;
                        if (activeDownloads <= 0)
                        {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
