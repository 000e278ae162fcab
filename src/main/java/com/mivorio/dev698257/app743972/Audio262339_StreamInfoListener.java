package com.mivorio.dev698257.app743972;

final class Audio262339_StreamInfoListener implements MetadataFetchTask.ResultListener {
	final Audio262339 outer;
	final AudioItem item;

	Audio262339_StreamInfoListener(final Audio262339 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(final String html, final int n) {
		// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
		// dropped.
		switch (n) {
			default: {
				return;
			}
			case -3:
			case -1: {
				outer.lastBadHtml = html;
				return;
			}
		}
	}
}
