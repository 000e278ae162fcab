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
	public final void onError(String rootCause, int status) {
		// Only statuses -3 and -1 keep rootCause in lastBadHtml. All others are dropped without
		// effect.
		switch (status) {
		case -3:
		case -1:
			outer.lastBadHtml = rootCause;
			break;
		default:
			break;
		}
	}

}
