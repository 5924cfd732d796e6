package com.garderia.whistleringtone;

final class Audioplayer_1581179311_f150ac7692_DataListener implements DataRequest.Listener
{
	final Audioplayer_1581179311_f150ac7692 outer;
	final AudioItem item;

	Audioplayer_1581179311_f150ac7692_DataListener(Audioplayer_1581179311_f150ac7692 whistleringtone, AudioItem audioitem)
	{
		super();
		outer = whistleringtone;
		item = audioitem;
	}

	@Override
	public final void onResult(ResultData resultdata)
	{
		outer.onTrackDataLoaded(item, resultdata);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the message; other errors are ignored and leave errorMessage
		// unchanged.
		if (i == -3 || i == -1)
		{
			outer.errorMessage = s;
		}
	}
}
