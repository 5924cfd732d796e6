/*
 * A Runnable that gives up on track info: it drops dialog 3 and shows a long toast from the
 * unable_to_get_track_info string, using the outer object as the Toast's Context.
 */
package com.garderia.whistleringtone;

import android.widget.Toast;

final class Audioplayer_1581179395_c3ed0e0cda_InfoTimeout implements Runnable {	
	
	final Audioplayer_1581179395_c3ed0e0cda outer;

	Audioplayer_1581179395_c3ed0e0cda_InfoTimeout(Audioplayer_1581179395_c3ed0e0cda outerInstance) {
		this.outer = outerInstance;
	}
	
	@Override
	public final void run() {
	  // Closes dialog 3 and shows the error.
	  outer.removeDialog(3);
	  Toast.makeText(
	      outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
