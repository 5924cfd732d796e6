package com.garderia.whistleringtone;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

/**
 * The audio cache's items by URL, in the order they were added. Past maxItems the eldest item is
 * dropped and its file deleted. It is read from and written to an app-private file.
 */
public class AudioCacheMap
{
    public interface DeleteCallback
    {
        void onDeleted(String url, String file, boolean result);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public StatusListener statusCallback;
    public DeleteCallback deleteCallback;
    private final int maxItems;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxItems, DeleteCallback deleteCallback)
    {
        this.maxItems = maxItems;
        this.deleteCallback = deleteCallback;
    }

    private synchronized void put(CacheItem item)
    {
        items.put(item.url, item);
        Iterator<CacheItem> eldest = items.values().iterator();
        while (items.size() > maxItems)
        {
            CacheItem evicted = eldest.next();
            eldest.remove();
            if (evicted.path.length() > 0)
            {
                File file = new File(evicted.path);
                boolean result = !file.exists() || file.delete();
                if (deleteCallback != null)
                {
                    deleteCallback.onDeleted(evicted.url, evicted.path, result);
                }
            }
        }
    }

    /**
     * @return the item of the URL, added first when there is none.
     */
    private synchronized CacheItem item(String url)
    {
        CacheItem item = items.get(url);
        if (item == null)
        {
            item = new CacheItem(url);
            put(item);
        }
        return item;
    }

    public synchronized boolean contains(String url)
    {
        return items.containsKey(url);
    }

    public synchronized CacheItem getItem(String url)
    {
        return items.get(url);
    }

    public synchronized boolean hasFile(String url)
    {
        return contains(url) && items.get(url).flag;
    }

    public synchronized String getPath(String url)
    {
        return contains(url) ? items.get(url).path : "";
    }

    public synchronized String getItemName(String url)
    {
        return new File(getPath(url)).getName();
    }

    public synchronized CacheItem.Status getStatus(String url)
    {
        return contains(url) ? items.get(url).status : null;
    }

    public synchronized void setPath(String url, String path)
    {
        item(url).path = path;
    }

    public synchronized void setFlag(String url, boolean flag)
    {
        item(url).flag = flag;
    }

    public synchronized void setProgress(String url, int progress)
    {
        item(url).progress = progress;
    }

    public synchronized void setProgressStatus(String url, int progress, CacheItem.Status status)
    {
        setProgress(url, progress);
        setStatus(url, status);
    }

    /**
     * Tells statusCallback when the status changes.
     */
    public synchronized void setStatus(String url, CacheItem.Status status)
    {
        CacheItem item = item(url);
        if (item.status != status)
        {
            item.status = status;
            if (statusCallback != null)
            {
                statusCallback.onStatusChanged(url, status);
            }
        }
    }

    /**
     * The folder the audio files are downloaded to: the app's cache folder, which is java.io.tmpdir
     * on Android.
     */
    public String getCacheDir()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * @return a new file path in the cache folder, with the extension of the URL's file.
     */
    public String getDownloadPath(String url)
    {
        String name = url.substring(url.lastIndexOf('/') + 1);
        String extension = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
        return new File(getCacheDir(), UUID.randomUUID() + extension).getPath();
    }

    /**
     * Adds the other map's items, replacing those of the same URL.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        for (CacheItem item : other.snapshot())
        {
            put(item);
        }
    }

    private synchronized List<CacheItem> snapshot()
    {
        return new ArrayList<>(items.values());
    }

    public void save(Context context, String fileName) throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)))
        {
            out.writeObject(snapshot());
        }
    }

    /**
     * Adds the items saved in the file.
     * @throws java.io.FileNotFoundException when the file does not exist.
     */
    @SuppressWarnings("unchecked")
    public void load(Context context, String fileName) throws IOException
    {
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName)))
        {
            for (CacheItem item : (List<CacheItem>) in.readObject())
            {
                put(item);
            }
        }
        catch (ClassNotFoundException | ClassCastException e)
        {
            throw new IOException(e);
        }
    }
}
