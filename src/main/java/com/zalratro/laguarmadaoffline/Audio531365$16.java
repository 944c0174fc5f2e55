package com.zalratro.laguarmadaoffline;

/**
 * Receives the HTML fetch result for one audio item and passes it back to the outer activity.
 */
final class Audio531365$16 implements HtmlFetchTask.ResultListener
{
	final Audio531365 outer;
	private final AudioItem audioItem;

	Audio531365$16(Audio531365 audio,AudioItem item)
	{
		outer = audio;
		audioItem = item;
	}

	@Override
	public void onResult(TrackMetadata trackMetadata)
	{
		outer.parseFetchedHtmlSheet(audioItem,trackMetadata);
	}
	@Override
	public void onError(final String badHtml, int status)
	{
		// only these two statuses keep the returned HTML
		switch (status) 
		{
		// Other error statuses leave the stored bad HTML unchanged.
		case -3 :
		case -1 :
			outer.lastBadHtml = badHtml;
			break;
		default:
		}
	}
}
