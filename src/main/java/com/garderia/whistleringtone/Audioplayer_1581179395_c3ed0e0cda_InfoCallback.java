/*
 * Handles track info for one audio item. It closes dialog 3, cancels the info timeout, fills the
 * player's info fields, stops progress updates and then shows dialog 2.
 */
package com.garderia.whistleringtone;

final class Audioplayer_1581179395_c3ed0e0cda_InfoCallback implements InfoCallback {	
	
	final Audioplayer_1581179395_c3ed0e0cda outer;
	final AudioItem audioItem;

	Audioplayer_1581179395_c3ed0e0cda_InfoCallback(Audioplayer_1581179395_c3ed0e0cda outerInstance, AudioItem audioItem) {
		this.outer = outerInstance;
		this.audioItem = audioItem;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	  outer.removeDialog(3);
	  outer.cancelTrackInfoTimeout();
	  outer.infoTitle = audioItem.title;
	  
	  // Null info gives empty artist, album and genre, the same as the fallback path. The title
	  // and file name always come from the audio item.
	  if (trackInfo != null) {
	    outer.infoArtist = trackInfo.artist;
	    outer.infoAlbum = trackInfo.album;
	    outer.infoGenre = trackInfo.genre;
	  } else {
	    outer.infoArtist = "";
	    outer.infoAlbum = "";
	    outer.infoGenre = "";
	  }
	  
	  outer.infoComment = "";
	  outer.infoFileName = audioItem.fileName;
	  outer.updateTrackInfo();
	  outer.infoDialogShown = true;
	  outer.stopProgressUpdates();
	  outer.showDialog(2);
	}
}
