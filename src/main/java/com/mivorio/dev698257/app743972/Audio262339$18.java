package com.mivorio.dev698257.app743972;

final class Audio262339$18 implements Runnable {
	final Audio262339 this$0;
	final AudioItem val$item;

	Audio262339$18(final Audio262339 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		// With no metadata, dialog 2 still opens, showing only the item's title and description
		// with every other field left blank.
		this.this$0.removeDialog(3);
		this.this$0.cancelFetchShoutcastMetadata();
		this.this$0.stopTimer();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.resetMetadataFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
