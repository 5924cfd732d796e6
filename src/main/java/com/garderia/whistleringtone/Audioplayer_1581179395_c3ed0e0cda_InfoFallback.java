/*
 * Shows dialog 2 with only the item's title and file name: it closes dialog 3, cancels the info
 * timeout and stops progress updates first. It fills the same fields as the info callback, leaving
 * every detail field blank.
 */
package com.garderia.whistleringtone;

final class Audioplayer_1581179395_c3ed0e0cda_InfoFallback implements Runnable {
	
	final Audioplayer_1581179395_c3ed0e0cda outer;
	final AudioItem audioItem;

	Audioplayer_1581179395_c3ed0e0cda_InfoFallback(Audioplayer_1581179395_c3ed0e0cda outerInstance, AudioItem audioItem) {
		this.outer = outerInstance;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run() {
	  outer.removeDialog(3);
	  outer.cancelTrackInfoTimeout();
	  outer.stopProgressUpdates();
	  outer.infoTitle = audioItem.title;
	  outer.infoArtist = "";
	  outer.infoAlbum = "";
	  outer.infoGenre = "";
	  outer.infoComment = "";
	  outer.infoFileName = audioItem.fileName;
	  outer.updateTrackInfo();
	  outer.infoDialogShown = true;
	  outer.showDialog(2);
	}
}
