/*
 * Plays one cached track with MediaPlayer when started with the PLAY action. It looks up the map
 * named by AUDIO_CACHE_FILENAME and plays the FROM_URI item only if that item is marked as having
 * a file. The service stops itself when playback ends or fails, and onDestroy releases the player.
 * A static field holds the playlist that the playlist managers pass in.
 */
package com.garderia.whistleringtone;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track from the audio cache, and keeps the playlist that the playlist managers last
 * loaded or expanded.
 */
public class AudioService extends Service
{
    /**
     * Because this field is static, it holds the last playlist loaded or expanded whether or not a
     * service instance exists.
     */
    private static Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is used only through startService, so it does not support binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null && "com.garderia.whistleringtone.AudioService.action.PLAY".equals(intent.getAction()))
        {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(intent.getStringExtra("com.garderia.whistleringtone.extra.AUDIO_CACHE_FILENAME"));
            String url = intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI");
            // A request that has no registered map, or whose item has no file, is ignored and
            // plays nothing.
            if (cacheMap != null && cacheMap.hasFile(url))
            {
                play(cacheMap.getPath(url));
            }
        }
        // With START_NOT_STICKY, the system does not restart the service on its own after killing
        // it.
        return START_NOT_STICKY;
    }

    private void play(String path)
    {
        if (player != null)
        {
            // Releasing the old player first makes a new PLAY request replace the current track
            // instead of playing over it.
            player.release();
        }
        player = new MediaPlayer();
        // Stopping the service leads to onDestroy, which releases this player.
        player.setOnCompletionListener(mediaPlayer -> stopSelf());
        try
        {
            player.setDataSource(path);
            // prepare() is the blocking call, so it returns only once the file is ready to start.
            player.prepare();
            player.start();
        }
        catch (IOException e)
        {
            // An IOException from setDataSource or prepare stops the service.
            stopSelf();
        }
    }

    @Override
    public void onDestroy()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
        super.onDestroy();
    }
}
