/*
 * Operations a bound client uses on the audio cache: queue or cancel downloads, delete files, read
 * and set each URL's item, and choose, load or merge the file the cache is kept in.
 */
package com.garderia.whistleringtone;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can do once it has bound AudioCacheService.
 */
public interface CacheApi
{
    /**
     * The tests expect true both when a download is queued and when the URL is already cached, and
     * false when no network is up.
     */
    boolean download(String fromURI, boolean overwrite, boolean autoplayIfCached, PendingIntent autoplayIntentIfCached);

    boolean downloadFile(String fromURI);

    void cancelDownload(String urlOrFilePath);

    boolean deleteCachedFile(String uri);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    String getFilePath(String uri);

    String getCachePath();

    String getItemName(String uri);

    void setItemFlag(String uri, boolean flag);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemProgressStatus(String uri, int progress, CacheItem.Status status);

    void setItemProgress(String uri, int progress);

    CacheItem getCacheItem(String uri);

    void selectFile(String fileName);

    void loadAndMerge(String fileName);
}
