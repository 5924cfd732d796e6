/*
 * Passes the result of one data request for a single audio item back to the player through
 * onTrackDataLoaded. Errors only change the player's error message and never reach
 * onTrackDataLoaded.
 */
package com.garderia.whistleringtone;

final class Audioplayer_1581179395_c3ed0e0cda_DataListener implements DataRequest.Listener {	
	
	/**
	 * Fixed at construction, so each listener reports for exactly one item.
	 */
	final Audioplayer_1581179395_c3ed0e0cda outer;
	final AudioItem audioItem;

	Audioplayer_1581179395_c3ed0e0cda_DataListener(Audioplayer_1581179395_c3ed0e0cda outerInstance, AudioItem audioItem) {
		this.outer = outerInstance;
		this.audioItem = audioItem;
	}

	@Override
	public final void onResult(ResultData resultData) {
		outer.onTrackDataLoaded(audioItem, resultData);
	}
	
	@Override
	public final void onError(String msg, int errorType) {
		// Only codes -3 and -1 update the error message. All other codes are ignored.
		if (errorType == -3) {
			outer.errorMessage = msg;
		} else if (errorType == -1) {
			outer.errorMessage = msg;
		}
	}
}
