package com.mivorio.dev698257.app743972;

final class Audio262338$18 implements Runnable {
	final Audio262338 this$0;
	final AudioItem val$item;

	Audio262338$18(final Audio262338 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// With no metadata, dialog 2 still opens, showing only the item's title and description
		// with every other field blank.
		this.this$0.removeDialog(3);
		this.this$0.cancelFetchShoutcastMetadata();
		this.this$0.stopTimer();
		this.this$0.infoTitle = this.val$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoYear = "";
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;
		this.this$0.resetMetadataFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
