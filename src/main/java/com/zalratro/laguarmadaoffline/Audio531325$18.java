package com.zalratro.laguarmadaoffline;

/**
 * Fallback that shows only the item's own title and description, with every other track field
 * emptied.
 */
final class Audio531325$18 implements Runnable {
	final Audio531325 this$0;
	final AudioItem val$item;

	Audio531325$18(Audio531325 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio531325.clearTrackInfo(this.this$0);
		// Here the dialog is prepared before the fields are filled, the reverse of the order used
		// in Audio531325$17.
		Audio531325.prepareTrackInfoDialog(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio531325.refreshTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
