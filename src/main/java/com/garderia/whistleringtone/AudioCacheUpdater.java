/*
 * Records one finished download in a cache file and then writes the whole map back to that file.
 * It uses the map registered under AUDIO_CACHE_FILENAME, or else a new map of the default size
 * filled from the file. The KEY item gets the PATH extra, its flag set and the DOWNLOADED status.
 * A local broadcast ending in SAVED or ERROR then returns all of the request's extras.
 */
package com.garderia.whistleringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, as a foreground
 * service, and answers with SAVED or ERROR carrying the request's extras.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.garderia.whistleringtone.extra.KEY");
        String result = "ERROR";
        try
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
            if (cacheMap == null)
            {
                // This new map is used only for this request and is not passed to putCacheMap.
                cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try
                {
                    // A missing file leaves the map empty. Any other IOException from load falls
                    // through to the outer catch and is reported as ERROR.
                    cacheMap.load(this, fileName);
                }
                catch (FileNotFoundException e)
                {
                    // The file is written for the first time.
                }
            }
            // setPath adds the item when the map has none, which can evict the eldest item and
            // delete its file when the map is already at maxItems.
            cacheMap.setPath(key, intent.getStringExtra("com.garderia.whistleringtone.extra.PATH"));
            cacheMap.setFlag(key, true);
            // statusCallback is told only if the status was not already DOWNLOADED.
            cacheMap.setStatus(key, CacheItem.Status.DOWNLOADED);
            cacheMap.save(this, fileName);
            result = "SAVED";
        }
        catch (IOException e)
        {
            // Reported as ERROR.
        }
        Intent broadcastIntent = new Intent("com.garderia.whistleringtone.AudioCacheUpdater.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
