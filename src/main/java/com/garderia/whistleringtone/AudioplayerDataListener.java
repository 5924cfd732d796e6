/*
 * Passes a finished track data request to AudioplayerActivity.onTrackDataLoaded together with the
 * item it was made for; on failure it stores the message on the activity only for error types -3
 * and -1 and otherwise does nothing.
 */
package com.garderia.whistleringtone;

final class AudioplayerDataListener
  implements DataRequest.Listener
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  AudioplayerDataListener(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onResult(ResultData result)
  {
    this.outer.onTrackDataLoaded(this.item, result);
  }
  
  @Override
  public final void onError(String errorMsg, int errorType) {
    // Only these error types keep their message
    if ((errorType == -3) || (errorType == -1)) {
      this.outer.errorMessage = errorMsg;
    }
  }
}
