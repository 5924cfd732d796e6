package com.garderia.whistleringtone;

import android.widget.Toast;

final class Audioplayer_1581179311_f150ac7692_InfoTimeout implements Runnable
{
	final Audioplayer_1581179311_f150ac7692 outer;

	Audioplayer_1581179311_f150ac7692_InfoTimeout(Audioplayer_1581179311_f150ac7692 outer)
	{
		super();
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		// Sets no info fields, so infoDialogShown and the previous values stay as they were.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
