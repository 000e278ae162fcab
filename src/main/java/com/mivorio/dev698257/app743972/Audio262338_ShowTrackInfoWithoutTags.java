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
		// With no metadata, dialog 2 still opens, showing only the item's title and description
		// with every other field blank.
		outer.removeDialog(3);
		outer.cancelFetchShoutcastMetadata();
		outer.stopTimer();
		outer.infoTitle = item.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoYear = "";
		outer.infoShoutcast = "";
		outer.infoDescription = item.description;
		outer.resetMetadataFields();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
