/*
 * Handles a track-info reply for one AudioItem. It closes dialog 3 and its timeout, then fills the
 * info fields from the item's title and file name and the reply's artist, album and year (all
 * blank when info is null), and shows dialog 2.
 */
package com.garderia.whistleringtone;

final class Audioplayer_1581179311_f150ac7692_InfoCallback implements InfoCallback
{
	final Audioplayer_1581179311_f150ac7692 outer;
	final AudioItem item;

	Audioplayer_1581179311_f150ac7692_InfoCallback(Audioplayer_1581179311_f150ac7692 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.cancelTrackInfoTimeout();
		outer.infoTitle = item.title;
		if (info == null)
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
		} else
		{
			outer.infoArtist = info.artist;
			outer.infoAlbum = info.album;
			outer.infoYear = info.year;
			outer.infoComment = "";
		}
		outer.infoFileName = item.fileName;
		// The info fields are filled before updateTrackInfo and before infoDialogShown is set and
		// dialog 2 is shown.
		outer.updateTrackInfo();
		outer.infoDialogShown = true;
		outer.stopProgressUpdates();
		outer.showDialog(2);
	}
}
