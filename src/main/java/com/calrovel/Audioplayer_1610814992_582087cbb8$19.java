package com.calrovel;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1610814992_582087cbb8$19 implements Runnable {
    // reference to outer activity
    final Audioplayer_1610814992_582087cbb8 this$0;

	Audioplayer_1610814992_582087cbb8$19(Audioplayer_1610814992_582087cbb8 this$0) {
		super();
	    this.this$0 = this$0;
	}

	public void run() {
		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info
				, Toast.LENGTH_LONG).show();
	}
}
