package com.zalratro.laguarmadaoffline;

/**
 * Fallback for when no metadata is available: dialog 2 shows only the item's own title and
 * description.
 */
final class Audio531365$18 implements Runnable{
	final Audio531365 outer;
	private final AudioItem audioItem;

	Audio531365$18(Audio531365 audio,AudioItem item){
		outer = audio;
		audioItem = item;
	}
	@Override
	public final void run(){
		outer.removeDialog(3);
		outer.makeMusicInfoFlagsUnknown();
		outer.removeProgressDialogs();
		outer.trackTitle = audioItem.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = audioItem.description;
		outer.setAllOtherMusicInfoFlagsFalse();
		outer.trackInfoDialogShown = true;
		outer.showDialog(2);
	}
}
