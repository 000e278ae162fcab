package com.mivorio.dev698257.app743972;

/**
 * Only ERROR_NOT_A_NUMBER and ERROR_NO_STATUS_LINE keep the stream URL in lastBadHtml; every other
 * code is dropped.
 */
final class Audio262338_StreamInfoListener implements MetadataFetchTask.ResultListener {
	final Audio262338 outer;
	final AudioItem item;

	Audio262338_StreamInfoListener(final Audio262338 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String url, final int code) {
		switch (code) {
			default: {
				return;
			}
			case MetadataFetchTask.ERROR_NOT_A_NUMBER:
			case MetadataFetchTask.ERROR_NO_STATUS_LINE: {
				outer.lastBadHtml = url;
				return;
			}
		}
	}
}
