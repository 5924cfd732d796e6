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
    // Dismisses dialog 3 before the toast; duration 1 is Toast.LENGTH_LONG.
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
