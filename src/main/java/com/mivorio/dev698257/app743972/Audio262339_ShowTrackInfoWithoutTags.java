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
		// With no metadata, dialog 2 still opens, showing only the item's title and description
		// with every other field left blank.
		outer.removeDialog(3);
		outer.cancelFetchShoutcastMetadata();
		outer.stopTimer();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.resetMetadataFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
