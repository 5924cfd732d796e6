package com.garderia.whistleringtone;

import java.io.Serializable;

/**
 * One entry of the audio cache: a URL and the file it is downloaded to.
 */
public class CacheItem implements Serializable
{
    public enum Status
    {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String url;
    public String path = "";
    /** Whether the file at path holds the downloaded URL. */
    public boolean flag;
    public Status status = Status.READY;
    public int progress;

    public CacheItem(String url)
    {
        this.url = url;
    }

    public static CacheItem empty()
    {
        return new CacheItem("");
    }
}
