/*
 * Fills the activity's info fields when track info arrives, then clears dialog 3 and the info
 * timeout and shows dialog 2 with progress updates stopped.
 */
package com.garderia.whistleringtone;

final class AudioplayerInfoCallback
  implements InfoCallback
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  AudioplayerInfoCallback(AudioplayerActivity outer, AudioItem item) {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.outer.removeDialog(3);
    
    this.outer.cancelTrackInfoTimeout();
    this.outer.infoTitle = this.item.title;
    // Title and description always come from the item; a null info only blanks artist, album and
    // year.
    if (info != null) {
      this.outer.infoArtist = info.artist;
      this.outer.infoAlbum = info.album;
      this.outer.infoYear = info.year;
    }
    else {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    // Genre is never taken from info, so it is always blank.
    this.outer.infoGenre = "";
    
    this.outer.infoDescription = this.item.description;
    
    this.outer.updateTrackInfo();
    
    this.outer.infoDialogShown = true;
    this.outer.stopProgressUpdates();
    this.outer.showDialog(2);
  }
}
