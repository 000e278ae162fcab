package com.mivorio.dev698257.app743972;

final class Audio262342_StreamInfoListener implements MetadataFetchTask.ResultListener {
	
	Audio262342_StreamInfoListener(final Audio262342 audio, final AudioItem audioItem)
	{
		outer = audio;
		item = audioItem;
	}
	
	final Audio262342 outer;
	final AudioItem item;

	@Override
	public final void onResult(final ShoutcastInfo shoutcastInfo)
	{
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(final String badPage, final int code)
	{
		// Only codes -3 and -1 keep the returned page in lastBad7Html. All other codes are
		// ignored.
		switch (code)
		{
			case -3:
			case -1:
			{
				// Remember the page returned with these error codes
                final Audio262342 audio = outer;
				audio.lastBad7Html = badPage;
				break;
			}
			default:
				break;
		}
	}
}
