/*
 * Hands over one track's info; the shown implementation also accepts null.
 */
package com.garderia.whistleringtone;

interface InfoCallback
{
  void onTrackInfo(TrackInfo info);
}
