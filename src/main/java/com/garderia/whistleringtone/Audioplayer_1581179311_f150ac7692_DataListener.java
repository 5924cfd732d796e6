/*
 * Passes a data request's outcome for one AudioItem to the outer player. Results go to
 * onTrackDataLoaded, and only error types -3 and -1 store their message.
 */
package com.garderia.whistleringtone;

final class Audioplayer_1581179311_f150ac7692_DataListener implements DataRequest.Listener
{
	final Audioplayer_1581179311_f150ac7692 outer;
	final AudioItem item;

	Audioplayer_1581179311_f150ac7692_DataListener(Audioplayer_1581179311_f150ac7692 outer, AudioItem item)
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ResultData result)
	{
		outer.onTrackDataLoaded(item, result);
	}

	@Override
	public final void onError(String message, int errorType)
	{
		if (errorType == -3 || errorType == -1)
		{
			outer.errorMessage = message;
		}
	}
}
