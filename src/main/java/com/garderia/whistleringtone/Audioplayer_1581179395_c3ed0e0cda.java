/*
 * Keeps the base audio player screen and its flow, and replaces only the four callback factories
 * with the Audioplayer_1581179395_c3ed0e0cda_ classes.
 */
package com.garderia.whistleringtone;

/**
 * The audio player screen with its own track info callbacks.
 */
public class Audioplayer_1581179395_c3ed0e0cda extends AudioplayerActivity
{
	/**
	 * showTrackInfo calls this for audio/mpeg tracks, and the DataRequest reports its result and
	 * errors to the listener returned here.
	 */
	@Override
	DataRequest.Listener createDataListener(AudioItem item)
	{
		return new Audioplayer_1581179395_c3ed0e0cda_DataListener(this, item);
	}

	@Override
	InfoCallback createInfoCallback(AudioItem item)
	{
		return new Audioplayer_1581179395_c3ed0e0cda_InfoCallback(this, item);
	}

	@Override
	Runnable createInfoFallback(AudioItem item)
	{
		return new Audioplayer_1581179395_c3ed0e0cda_InfoFallback(this, item);
	}

	@Override
	Runnable createInfoTimeout()
	{
		return new Audioplayer_1581179395_c3ed0e0cda_InfoTimeout(this);
	}
}
