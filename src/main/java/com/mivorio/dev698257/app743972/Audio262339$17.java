package com.mivorio.dev698257.app743972;

final class Audio262339$17 implements MetadataCallback {
	final Audio262339 this$0;
	final AudioItem val$item;

	Audio262339$17(final Audio262339 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onMetadata(final MediaMetadata mediaMetadata) {
		this.this$0.removeDialog(3);
		this.this$0.cancelFetchShoutcastMetadata();
		this.this$0.trackInfoTitle = this.val$item.title;
		// A null metadata result still opens dialog 2, with artist, album and year blanked so no
		// earlier track's values remain.
		if (mediaMetadata != null) {
			this.this$0.trackInfoArtist = mediaMetadata.artist;
			this.this$0.trackInfoAlbum = mediaMetadata.album;
			this.this$0.trackInfoYear = mediaMetadata.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Shoutcast text is always cleared, since this path only carries media metadata.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.resetMetadataFields();
		this.this$0.showingTrackInfo = true;
		this.this$0.stopTimer();
		this.this$0.showDialog(2);
	}
}
