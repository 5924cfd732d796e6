/*
 * Shows dialog 2 for one AudioItem with only its title and file name, blanking the other info
 * fields. Before that it closes dialog 3 and stops the timeout and progress updates.
 */
package com.garderia.whistleringtone;

final class Audioplayer_1581179311_f150ac7692_InfoFallback implements Runnable
{
	final Audioplayer_1581179311_f150ac7692 outer;
	final AudioItem item;

	Audioplayer_1581179311_f150ac7692_InfoFallback(Audioplayer_1581179311_f150ac7692 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.cancelTrackInfoTimeout();
		outer.stopProgressUpdates();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoComment = "";
		outer.infoFileName = item.fileName;
		outer.updateTrackInfo();
		outer.infoDialogShown = true;
		outer.showDialog(2);
	}
}
