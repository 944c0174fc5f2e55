package com.zalratro.laguarmadaoffline;

/**
 * Fills in the track info fields for one item and shows dialog 2 in place of the waiting dialog.
 */
final class Audio531365$17 implements MetadataListener
{
	final Audio531365 outer;
	private final AudioItem audioItem;

	Audio531365$17(Audio531365 audio,AudioItem item){
		outer = audio;
		audioItem = item;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.makeMusicInfoFlagsUnknown();
		// The title and description always come from the audio item, even when metadata is found.
		outer.trackTitle = audioItem.title;
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			// Empty strings rather than null, so dialog 2 can show the fields without null checks.
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = audioItem.description;
		outer.setAllOtherMusicInfoFlagsFalse();
		outer.trackInfoDialogShown = true;
		outer.removeProgressDialogs();
		outer.showDialog(2);
	}
}
