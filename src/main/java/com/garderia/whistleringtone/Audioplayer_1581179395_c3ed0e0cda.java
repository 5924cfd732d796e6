package com.garderia.whistleringtone;

/**
 * The audio player screen with its own track info callbacks.
 */
public class Audioplayer_1581179395_c3ed0e0cda extends AudioplayerActivity
{
	@Override
	DataRequest.Listener createDataListener(AudioItem item)
	{
		return new Audioplayer_1581179395_c3ed0e0cda$16(this, item);
	}

	@Override
	InfoCallback createInfoCallback(AudioItem item)
	{
		return new Audioplayer_1581179395_c3ed0e0cda$17(this, item);
	}

	@Override
	Runnable createInfoFallback(AudioItem item)
	{
		return new Audioplayer_1581179395_c3ed0e0cda$18(this, item);
	}

	@Override
	Runnable createInfoTimeout()
	{
		return new Audioplayer_1581179395_c3ed0e0cda$19(this);
	}
}
