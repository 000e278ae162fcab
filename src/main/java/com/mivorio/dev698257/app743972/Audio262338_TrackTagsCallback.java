package com.mivorio.dev698257.app743972;

final class Audio262338_TrackTagsCallback implements MetadataCallback {
	final Audio262338 outer;
	final AudioItem item;

	Audio262338_TrackTagsCallback(final Audio262338 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final MediaMetadata mediaMetadata) {
		outer.removeDialog(3);
		outer.cancelFetchShoutcastMetadata();
		outer.infoTitle = item.title;
		// A null metadata result still opens dialog 2, with artist, album and year blanked so no
		// earlier track's values remain.
		if (mediaMetadata != null) {
			outer.infoArtist = mediaMetadata.artist;
			outer.infoAlbum = mediaMetadata.album;
			outer.infoYear = mediaMetadata.year;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		// Shoutcast text is always cleared, since this path only carries media metadata.
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.resetMetadataFields();
		outer.showingTrackInfo = true;
		outer.stopTimer();
		outer.showDialog(2);
	}
}
