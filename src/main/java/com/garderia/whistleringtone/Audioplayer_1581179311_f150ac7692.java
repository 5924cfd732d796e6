/*
 * Keeps the base audio player screen and replaces its four callback factories with the
 * Audioplayer_1581179311_f150ac7692_ classes. These classes also fill infoFileName and empty
 * infoComment, while leaving infoDescription and infoGenre as they were.
 */
package com.garderia.whistleringtone;

/**
 * The audio player screen with its own track info callbacks.
 */
public class Audioplayer_1581179311_f150ac7692 extends AudioplayerActivity
{
	@Override
	DataRequest.Listener createDataListener(AudioItem item)
	{
		return new Audioplayer_1581179311_f150ac7692_DataListener(this, item);
	}

	@Override
	InfoCallback createInfoCallback(AudioItem item)
	{
		return new Audioplayer_1581179311_f150ac7692_InfoCallback(this, item);
	}

	@Override
	Runnable createInfoFallback(AudioItem item)
	{
		return new Audioplayer_1581179311_f150ac7692_InfoFallback(this, item);
	}

	@Override
	Runnable createInfoTimeout()
	{
		return new Audioplayer_1581179311_f150ac7692_InfoTimeout(this);
	}
}
