/*
 * Handles request intents on IntentService's single worker thread, one at a time in arrival order.
 * A download connects to FROM_URI with the given Accept header, stops on an HTTP error status or a
 * MIME type listed in UNACCEPTABLE_MIME_TYPES, streams the body into TO_PATH and sends local
 * broadcasts: DOWNLOADING, a PROGRESS per block, then DOWNLOADED, CANCELLED or ERROR, each
 * carrying the request's extras. A CANCEL takes two steps: onStartCommand marks its URL at once,
 * and its own queued turn later clears the mark.
 */
package com.garderia.whistleringtone;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports with local broadcasts that
 * carry the request's extras.
 */
public class FileDownloader extends IntentService
{
    /** URLs whose CANCEL arrived; a running download checks this after each block it reads. */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
    private LocalBroadcastManager localBroadcast;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Set up here, before any intent is handled, because every broadcast goes through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // CANCEL is acted on here, on the main thread, so it reaches the download that is running.
        if (intent != null && "com.garderia.whistleringtone.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            cancelled.add(intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI"));
        }
        // The CANCEL intent is still passed on and queued, so its later turn on the worker thread
        // removes the mark.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        final String fromURI = intent.getStringExtra("com.garderia.whistleringtone.extra.FROM_URI");
        if ("com.garderia.whistleringtone.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // The download it cancels was queued before it, so it is over by now.
            cancelled.remove(fromURI);
            return;
        }

        // Created before the try so the catch can delete a partly written file.
        File file = new File(intent.getStringExtra("com.garderia.whistleringtone.extra.TO_PATH"));
        HttpURLConnection connection = null;
        try
        {
            // A download that was queued before a CANCEL for its URL, but had not started, ends
            // here without connecting.
            if (cancelled.contains(fromURI))
            {
                broadcast("CANCELLED", intent);
                return;
            }
            connection = (HttpURLConnection) new URL(fromURI).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.garderia.whistleringtone.extra.ACCEPT_HEADER"));
            // An error status ends with ERROR, e.g. "HTTP 404 Not Found", before TO_PATH is
            // opened, so no file is written.
            if (connection.getResponseCode() >= 400)
            {
                broadcastError(intent, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                return;
            }
            // Parameters are cut off, so "text/html; charset=UTF-8" is compared as "text/html"; a
            // missing header is compared as an empty string.
            String mimeType = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> badMimeTypes = intent.getStringArrayListExtra("com.garderia.whistleringtone.extra.UNACCEPTABLE_MIME_TYPES");
            if (badMimeTypes != null && badMimeTypes.contains(mimeType))
            {
                broadcastError(intent, "Unacceptable MIME type " + mimeType);
                return;
            }

            // Sent only once both checks have passed, just before the file is opened.
            broadcast("DOWNLOADING", intent);
            // Content-Length, or -1 when the server sends none; it goes unchanged into every
            // PROGRESS.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            byte[] buffer = new byte[8192];
            // Opening the output stream creates TO_PATH or truncates an existing file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
            {
                for (int count; (count = in.read(buffer)) >= 0; )
                {
                    // Checked before writing, so the block read after a cancel is dropped.
                    if (cancelled.contains(fromURI))
                    {
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One PROGRESS per block with the running total; a 20000-byte body read in
                    // full 8192-byte blocks reports 8192, 16384, then 20000.
                    localBroadcast.sendBroadcast(result("PROGRESS", intent)
                            .putExtra("com.garderia.whistleringtone.extra.PROGRESS_BYTES", progressBytes)
                            .putExtra("com.garderia.whistleringtone.extra.TOTAL_BYTES", totalBytes));
                }
            }
            // The loop also ends at end of data, so a cancel that arrives after the last block
            // still deletes the complete file and sends CANCELLED instead of DOWNLOADED.
            if (cancelled.contains(fromURI))
            {
                file.delete();
                broadcast("CANCELLED", intent);
                return;
            }
            broadcast("DOWNLOADED", intent);
        }
        catch (IOException e)
        {
            // Any I/O failure deletes whatever was written and reports ERROR with the exception
            // text.
            file.delete();
            broadcastError(intent, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private Intent result(String name, Intent request)
    {
        // The name becomes the last part of the action, e.g. "...FileDownloader.broadcast.ERROR".
        Intent intent = new Intent("com.garderia.whistleringtone.FileDownloader.broadcast." + name);
        // A filter matches only if it lists every category of the intent, so receivers must list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying every request extra puts FROM_URI, TO_PATH and any caller extras into each
        // result.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String name, Intent request)
    {
        localBroadcast.sendBroadcast(result(name, request));
    }

    private void broadcastError(Intent request, String errorMessage)
    {
        // ERROR_MESSAGE is added on top of the copied request extras.
        localBroadcast.sendBroadcast(result("ERROR", request)
                .putExtra("com.garderia.whistleringtone.extra.ERROR_MESSAGE", errorMessage));
    }
}
