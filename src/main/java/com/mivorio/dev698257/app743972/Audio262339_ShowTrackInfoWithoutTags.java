/*
 * Takes down the outer screen's track-info progress dialog, clears its pending track-info work,
 * fills the info fields from the item alone and then shows the track-info dialog.
 */
package com.mivorio.dev698257.app743972;

final class Audio262339_ShowTrackInfoWithoutTags implements Runnable {
	final Audio262339 outer;
	final AudioItem item;

	Audio262339_ShowTrackInfoWithoutTags(final Audio262339 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio262339.GET_TRACK_INFO_DIALOG_ID);
		outer.clearTrackInfoTask();
		outer.clearPendingItem();
		outer.trackInfoTitle = item.title;
		// The tag fields are overwritten with empty text so nothing from an earlier track is left
		// in the dialog.
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio262339.TRACK_INFO_DIALOG_ID);
	}
}
