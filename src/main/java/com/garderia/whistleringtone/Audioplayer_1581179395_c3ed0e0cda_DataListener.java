package com.garderia.whistleringtone;

/**
 * Forwards request results for one audio item to the outer class.
 */
final class Audioplayer_1581179395_c3ed0e0cda_DataListener implements DataRequest.Listener {	
	
	final Audioplayer_1581179395_c3ed0e0cda this$0;
	final AudioItem audioItem;

	Audioplayer_1581179395_c3ed0e0cda_DataListener(Audioplayer_1581179395_c3ed0e0cda outerInstance, AudioItem audioItem) {
		this.this$0 = outerInstance;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ResultData resultData) {
		this$0.onTrackDataLoaded(audioItem, resultData);
	}
	
	@Override
	public final void onError(String msg, int statusCode) {
		// Only codes -3 and -1 update the error message. All other codes are ignored.
		if (statusCode == -3) {
			this$0.errorMessage = msg;
		} else if (statusCode == -1) {
			this$0.errorMessage = msg;
		}
	}
}
