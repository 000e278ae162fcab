/*
 * Receives the tags read for a track and shows them in the outer screen's track-info dialog, after
 * taking down the progress dialog; the title and description always come from the item, not from
 * the tags.
 */
package com.mivorio.dev698257.app743972;

final class Audio262339_TrackTagsCallback implements MetadataCallback {
	final Audio262339 outer;
	final AudioItem item;

	Audio262339_TrackTagsCallback(final Audio262339 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadata(final MediaMetadata mediaMetadata) {
		outer.removeDialog(Audio262339.GET_TRACK_INFO_DIALOG_ID);
		outer.clearTrackInfoTask();
		outer.trackInfoTitle = item.title;
		if (mediaMetadata != null) {
			outer.trackInfoArtist = mediaMetadata.artist;
			outer.trackInfoAlbum = mediaMetadata.album;
			outer.trackInfoYear = mediaMetadata.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.clearPendingItem();
		outer.showDialog(Audio262339.TRACK_INFO_DIALOG_ID);
	}
}
