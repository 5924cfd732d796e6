package com.garderia.whistleringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads a cache file into the map registered under its name, registering a new map when there is
 * none, and answers with LOADED, FILE_NOT_FOUND or ERROR carrying the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra("com.garderia.whistleringtone.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(fileName);
        if (cacheMap == null)
        {
            cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        }
        String result;
        try
        {
            cacheMap.load(this, fileName);
            AudioCacheService.putCacheMap(fileName, cacheMap);
            result = "LOADED";
        }
        catch (FileNotFoundException e)
        {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e)
        {
            result = "ERROR";
        }
        Intent broadcastIntent = new Intent("com.garderia.whistleringtone.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
