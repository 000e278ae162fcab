package com.mivorio.dev698257.app743972;

/**
 * Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is dropped.
 */
final class Audio262338$16 implements MetadataFetchTask.ResultListener {
	final Audio262338 this$0;
	final AudioItem val$item;

	Audio262338$16(final Audio262338 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onResult(ShoutcastInfo info) {
		this.this$0.showTrackInfo(this.val$item, info);
	}

	@Override
	public final void onError(final String html, final int n) {
		switch (n) {
			default: {
				return;
			}
			case -3:
			case -1: {
				this.this$0.lastBadHtml = html;
				return;
			}
		}
	}
}
