/*
 * Runs when no track info has arrived in time: it removes the progress dialog and shows a long
 * toast, and leaves the info fields unchanged.
 */
package com.garderia.whistleringtone;

import android.widget.Toast;

final class AudioplayerInfoTimeout
  implements Runnable
{
  final AudioplayerActivity outer;
  
  AudioplayerInfoTimeout(AudioplayerActivity outer) {
    this.outer = outer;
  }
  
  @Override
  public final void run()
  {
    // Dismisses dialog 3 before the toast.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
