/*
 * Callback that receives a cached URL with its new status.
 */
package com.garderia.whistleringtone;

public interface StatusListener
{
    void onStatusChanged(String url, CacheItem.Status status);
}
