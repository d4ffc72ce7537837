package com.calrovel;

/**
 * Fills the activity's info fields for the item, replacing dialog 3 with dialog 2.
 */
final class Audioplayer_1610814992_582087cbb8$17 implements TrackInfoCallback {
    // reference to outer activity
    final Audioplayer_1610814992_582087cbb8 this$0;
	final AudioItem item;

	Audioplayer_1610814992_582087cbb8$17(Audioplayer_1610814992_582087cbb8 this$0
	        , AudioItem item) {
		super();
	    this.this$0 = this$0;
		this.item = item;
	}

	public void onTrackInfo(TrackInfo info) {
		this$0.removeDialog(3);
		Audioplayer_1610814992_582087cbb8.access$5300(this$0);
		this$0.infoTitle = item.title;
		// When info is null, dialog 2 still opens, with artist, album and genre blank.
		if (info != null) {
		    this$0.infoArtist = info.artist;
		    this$0.infoAlbum = info.album;
		    this$0.infoGenre = info.genre;
		}
		else {
		    this$0.infoArtist = "";
		    this$0.infoAlbum = "";
		    this$0.infoGenre = "";
		}
		// The comment is always cleared, whatever the lookup returned.
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		Audioplayer_1610814992_582087cbb8.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audioplayer_1610814992_582087cbb8.access$5500(this$0);
		this$0.showDialog(2);
	}
}
