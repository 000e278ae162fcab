/*
 * Receives the tags read for a track and shows them in the outer screen's track-info dialog, after
 * taking down the progress dialog; the title and description always come from the item, not from
 * the tags.
 */
package com.mivorio.dev698257.app743972;

final class Audio262338_TrackTagsCallback implements MetadataCallback {
	final Audio262338 outer;
	final AudioItem item;

	Audio262338_TrackTagsCallback(final Audio262338 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final MediaMetadata metadata) {
		outer.removeDialog(Audio262338.DIALOG_TRACK_INFO_PROGRESS);
		outer.clearTrackInfoTask();
		outer.infoTitle = item.title;
		if (metadata != null) {
			outer.infoArtist = metadata.artist;
			outer.infoAlbum = metadata.album;
			outer.infoYear = metadata.year;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoYear = "";
		}
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingItem();
		outer.showDialog(Audio262338.DIALOG_TRACK_INFO);
	}
}
