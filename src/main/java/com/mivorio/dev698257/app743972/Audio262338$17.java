package com.mivorio.dev698257.app743972;

final class Audio262338$17 implements MetadataCallback {
	final Audio262338 this$0;
	final AudioItem val$item;

	Audio262338$17(final Audio262338 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onMetadata(final MediaMetadata mediaMetadata) {
		this.this$0.removeDialog(3);
		this.this$0.cancelFetchShoutcastMetadata();
		this.this$0.infoTitle = this.val$item.title;
		// A null metadata result still opens dialog 2, with artist, album and year blanked so no
		// earlier track's values remain.
		if (mediaMetadata != null) {
			this.this$0.infoArtist = mediaMetadata.artist;
			this.this$0.infoAlbum = mediaMetadata.album;
			this.this$0.infoYear = mediaMetadata.year;
		}
		else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoYear = "";
		}
		// Shoutcast text is always cleared, since this path only carries media metadata.
		this.this$0.infoShoutcast = "";
		this.this$0.infoDescription = this.val$item.description;
		this.this$0.resetMetadataFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.stopTimer();
		this.this$0.showDialog(2);
	}
}
