/*
 * Fills the activity's info fields from the item alone, with artist, album, year and genre blank,
 * then swaps dialog 3 for dialog 2, reaching the same state AudioplayerInfoCallback reaches for
 * null info.
 */
package com.garderia.whistleringtone;

final class AudioplayerInfoFallback
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  AudioplayerInfoFallback(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    
    this.outer.cancelTrackInfoTimeout();
    this.outer.stopProgressUpdates();
    this.outer.infoTitle = this.item.title;
    this.outer.infoArtist = "";
    this.outer.infoAlbum = "";
    this.outer.infoYear = "";
    this.outer.infoGenre = "";
    
    this.outer.infoDescription = this.item.description;
    
    this.outer.updateTrackInfo();
    
    this.outer.infoDialogShown = true;
    this.outer.showDialog(2);
  }
}
