package com.calrovel;

/**
 * Keeps the activity and the item being looked up for the callbacks.
 */
final class Audioplayer_1610814992_582087cbb8$16 implements TrackLookup.Listener {
    // reference to outer activity
    final Audioplayer_1610814992_582087cbb8 this$0;
	final AudioItem item;

	Audioplayer_1610814992_582087cbb8$16(Audioplayer_1610814992_582087cbb8 this$0
	        , AudioItem item) {
		super();
	    this.this$0 = this$0;
		this.item = item;
	}

	/**
	 * Hands the item and its results to the activity through access$3300.
	 */
	public void onResult(TrackLookupResult results) {
		Audioplayer_1610814992_582087cbb8.access$3300(this$0
				, item, results);
	}

	public void onError(String msg, int errorCode) {
		// Only codes -3 and -1 store the message in lookupError. Other codes are ignored.
		if (errorCode == -3
		        || errorCode == -1)
		    this$0.lookupError = msg;
	}
}
