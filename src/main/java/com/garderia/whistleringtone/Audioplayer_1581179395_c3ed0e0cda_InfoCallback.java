package com.garderia.whistleringtone;

final class Audioplayer_1581179395_c3ed0e0cda_InfoCallback implements InfoCallback {	
	
	final Audioplayer_1581179395_c3ed0e0cda this$0;
	final AudioItem audioItem;

	Audioplayer_1581179395_c3ed0e0cda_InfoCallback(Audioplayer_1581179395_c3ed0e0cda outerInstance, AudioItem audioItem) {
		this.this$0 = outerInstance;
		this.audioItem = audioItem;
	}
		
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
	  // Dismisses dialog 3 before filling the info fields and showing dialog 2.
	  this$0.removeDialog(3);
	  this$0.cancelTrackInfoTimeout();
	  this$0.infoTitle = audioItem.title;
	  
	  // When track info is null, the fields are set to empty strings, so no values from a previous
	  // item remain.
	  if (trackInfo != null) {
	    this$0.infoArtist = trackInfo.artist;
	    this$0.infoAlbum = trackInfo.album;
	    this$0.infoGenre = trackInfo.genre;
	  } else {
	    this$0.infoArtist = "";
	    this$0.infoAlbum = "";
	    this$0.infoGenre = "";
	  }
	  
	  // The comment is always cleared, because TrackInfo provides none here.
	  this$0.infoComment = "";
	  this$0.infoFileName = audioItem.fileName;
	  this$0.updateTrackInfo();
	  this$0.infoDialogShown = true;
	  this$0.stopProgressUpdates();
	  this$0.showDialog(2);
	}
}
