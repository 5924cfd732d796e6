/*
 * Saves the audio cache map registered under the FILENAME extra to the app-private file of that
 * name, then answers with a local broadcast ending in SAVED or ERROR that carries the file name.
 * It runs as a foreground service while the save runs. It reads the map through
 * AudioCacheService.getCacheMap and does not change the map.
 */
package com.garderia.whistleringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Saves the cache map registered under FILENAME to that file, as a foreground service, and answers
 * with SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Uses the notification id R.id.audio_download_notification, the same one
        // AudioCacheUpdater uses, with the system download icon and the "audio_cache" channel.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        // Starting at ERROR means that both a missing map and an IOException from save report
        // ERROR.
        String result = "ERROR";
        try
        {
            if (cacheMap != null)
            {
                cacheMap.save(this, fileName);
                result = "SAVED";
            }
        }
        catch (IOException e)
        {
            // Reported as ERROR.
        }
        Intent broadcastIntent = new Intent("com.garderia.whistleringtone.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is passed on, while the loader and updater copy all of the request's
        // extras.
        broadcastIntent.putExtra("com.garderia.whistleringtone.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
