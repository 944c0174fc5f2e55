package com.zalratro.laguarmadaoffline;

final class Audio531325$17 implements MetadataListener {
	final Audio531325 this$0;
	final AudioItem val$item;

	Audio531325$17(Audio531325 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audio531325.clearTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}

		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio531325.refreshTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio531325.prepareTrackInfoDialog(this.this$0);
		this.this$0.showDialog(2);
	}
}
