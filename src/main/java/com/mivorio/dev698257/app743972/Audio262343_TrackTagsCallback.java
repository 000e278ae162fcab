/*
 * Receives metadata for an item and shows dialog 2 with the item's title and description, plus
 * artist, album and year from the metadata. Dialog 3 and the task are cleared first, and the
 * pending item is cleared only after the fields are filled.
 */
package com.mivorio.dev698257.app743972;

final class Audio262343_TrackTagsCallback implements MetadataCallback {
	final Audio262343 outer;
	final AudioItem item;

	Audio262343_TrackTagsCallback(Audio262343 activity, AudioItem audioItem) {
		outer = activity; item = audioItem;
	}
	 
	@Override
	public final void onMetadata(MediaMetadata metadata) {
		outer.removeDialog(3);
		Audio262343.clearTrackInfoTask(outer);
		outer.trackInfoTitle = item.title;
		// A null result is shown like a track without tags, with those three fields empty.
		if (metadata != null) {
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio262343.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		Audio262343.clearPendingItem(outer);
		outer.showDialog(2);
	}

}
