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
	public final void onError(final String url, final int code)
	{
		// Only ERROR_NOT_A_NUMBER and ERROR_NO_STATUS_LINE keep the stream URL in lastBad7Html. All
		// other codes are ignored.
		switch (code)
		{
			case MetadataFetchTask.ERROR_NOT_A_NUMBER:
			case MetadataFetchTask.ERROR_NO_STATUS_LINE:
			{
				// Remember the stream whose status page failed with these error codes
				outer.lastBad7Html = url;
				break;
			}
			default:
				break;
		}
	}
}
