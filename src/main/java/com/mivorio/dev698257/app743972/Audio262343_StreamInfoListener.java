/*
 * Receives the outcome of a MetadataFetchTask for one item of an Audio262343 activity. A result
 * goes to Audio262343.showTrackInfo, and two error codes record the failing URL.
 */
package com.mivorio.dev698257.app743972;

final class Audio262343_StreamInfoListener implements MetadataFetchTask.ResultListener {
	final Audio262343 outer;
	final AudioItem item;
	
	Audio262343_StreamInfoListener(Audio262343 activity, AudioItem audioItem) {
		outer = activity; item = audioItem;
	}
	@Override
	public final void onResult(ShoutcastInfo result) {
		Audio262343.showTrackInfo(outer, item, result);
	}

	@Override
	public final void onError(String url, int code) {
		// Only ERROR_NOT_A_NUMBER and ERROR_NO_STATUS_LINE keep url in lastBadHtml. All others are
		// dropped without effect.
		switch (code) {
		case MetadataFetchTask.ERROR_NOT_A_NUMBER:
		case MetadataFetchTask.ERROR_NO_STATUS_LINE:
			// Only the latest such URL is kept: each new one overwrites the last.
			outer.lastBadHtml = url;
			break;
		default:
			break;
		}
	}

}
