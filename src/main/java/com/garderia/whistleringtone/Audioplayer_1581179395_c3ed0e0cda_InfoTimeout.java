package com.garderia.whistleringtone;

import android.widget.Toast;

final class Audioplayer_1581179395_c3ed0e0cda_InfoTimeout implements Runnable {	
	
	final Audioplayer_1581179395_c3ed0e0cda this$0;

	Audioplayer_1581179395_c3ed0e0cda_InfoTimeout(Audioplayer_1581179395_c3ed0e0cda outerInstance) {
		this.this$0 = outerInstance;
	}
	
	@Override
	public final void run() {
	  // Closes dialog 3 and shows the error. 1 is Toast.LENGTH_LONG.
	  this$0.removeDialog(3);
	  Toast.makeText(
	      this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
