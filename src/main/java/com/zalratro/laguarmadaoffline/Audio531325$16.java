package com.zalratro.laguarmadaoffline;

/**
 * Track info callback bound to one audio item; metadata is passed on to be shown for that item.
 */
final class Audio531325$16 implements ShoutcastInfoTask.TrackInfoCallback {
	final Audio531325 this$0;
	final AudioItem val$item;

	Audio531325$16(Audio531325 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onMetadataReceived(StreamMetadata trackInfo) {
		Audio531325.showTrackInfo(this.this$0, this.val$item, trackInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Only error codes -3 and -1 keep the message as the last bad HTML; other errors are
		// dropped silently.
		if (errorCode == -3 || errorCode == -1)
			this.this$0.lastBadHtml = errorMessage;
	}
}
