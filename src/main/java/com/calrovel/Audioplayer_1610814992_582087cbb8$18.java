package com.calrovel;

/**
 * Shows the info dialog using only the item's own title and description. Artist, album, genre and
 * comment are blank.
 */
final class Audioplayer_1610814992_582087cbb8$18 implements Runnable {
    // reference to outer activity
    final Audioplayer_1610814992_582087cbb8 this$0;
	final AudioItem item;

	Audioplayer_1610814992_582087cbb8$18(Audioplayer_1610814992_582087cbb8 this$0
	        , AudioItem item) {
		super();
	    this.this$0 = this$0;
		this.item = item;
	}

	public void run() {
		this$0.removeDialog(3);
		
		Audioplayer_1610814992_582087cbb8.access$5300(this$0);
		// Unlike the TrackInfoCallback path, access$5500 runs here before the info fields are
		// assigned.
		Audioplayer_1610814992_582087cbb8.access$5500(this$0);
        this$0.infoTitle = item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoDescription = item.description;
        Audioplayer_1610814992_582087cbb8.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
	}
}
