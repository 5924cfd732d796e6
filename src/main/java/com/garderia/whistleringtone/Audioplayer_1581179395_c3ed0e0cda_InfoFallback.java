package com.garderia.whistleringtone;

final class Audioplayer_1581179395_c3ed0e0cda_InfoFallback implements Runnable {
	
	final Audioplayer_1581179395_c3ed0e0cda this$0;
	final AudioItem audioItem;

	Audioplayer_1581179395_c3ed0e0cda_InfoFallback(Audioplayer_1581179395_c3ed0e0cda outerInstance, AudioItem audioItem) {
		this.this$0 = outerInstance;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
	  // Fallback with the same steps as the track-info callback. Only the title and path come from
	  // the item. The other fields are blanked.
	  this$0.removeDialog(3);
	  this$0.cancelTrackInfoTimeout();
	  this$0.stopProgressUpdates();
	  this$0.infoTitle = audioItem.title;
	  this$0.infoArtist = "";
	  this$0.infoAlbum = "";
	  this$0.infoGenre = "";
	  this$0.infoComment = "";
	  this$0.infoFileName = audioItem.fileName;
	  this$0.updateTrackInfo();
	  this$0.infoDialogShown = true;
	  this$0.showDialog(2);
	}
}
