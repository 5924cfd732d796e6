package com.garderia.whistleringtone;

final class Audioplayer_1581179311_f150ac7692_InfoCallback implements InfoCallback
{
	final Audioplayer_1581179311_f150ac7692 outer;
	final AudioItem item;

	Audioplayer_1581179311_f150ac7692_InfoCallback(Audioplayer_1581179311_f150ac7692 whistleringtone, AudioItem audioitem)
	{
		super();
		outer = whistleringtone;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Cancelling the timeout keeps it from firing after the info has arrived. A null TrackInfo
		// gives empty strings, and the comment is always empty.
		outer.removeDialog(3);
		outer.cancelTrackInfoTimeout();
		outer.infoTitle = item.title;
		if (trackinfo == null)
		{
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
			outer.infoComment = "";
		} else
		{
			outer.infoArtist = trackinfo.artist;
			outer.infoAlbum = trackinfo.album;
			outer.infoYear = trackinfo.year;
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
