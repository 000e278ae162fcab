/*
 * Takes down the outer screen's track-info progress dialog, clears its pending track-info work,
 * fills the info fields from the item alone and shows the track-info dialog.
 */
package com.mivorio.dev698257.app743972;

final class Audio262338_ShowTrackInfoWithoutTags implements Runnable {
	final Audio262338 outer;
	final AudioItem item;

	Audio262338_ShowTrackInfoWithoutTags(final Audio262338 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio262338.DIALOG_TRACK_INFO_PROGRESS);
		outer.clearTrackInfoTask();
		outer.clearPendingItem();
		outer.infoTitle = item.title;
		// The tag fields are overwritten with empty text so nothing from an earlier track is left
		// in the dialog.
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.resetTrackInfoScroll();
		outer.showingTrackInfo = true;
		outer.showDialog(Audio262338.DIALOG_TRACK_INFO);
	}
}
