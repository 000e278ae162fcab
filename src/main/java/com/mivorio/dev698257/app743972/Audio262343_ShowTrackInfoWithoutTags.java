/*
 * Fills the activity's track-info fields from the item's title and description alone, blanking
 * artist, album, year and shoutcast text. Before that it removes dialog 3 and clears the task and
 * the pending item, and it ends by showing dialog 2.
 */
package com.mivorio.dev698257.app743972;

final class Audio262343_ShowTrackInfoWithoutTags implements Runnable {
	final Audio262343 outer;
	final AudioItem item;
	
	Audio262343_ShowTrackInfoWithoutTags(Audio262343 activity, AudioItem audioItem) {
		outer = activity; item = audioItem;
	}
	
	public final void run() {
		outer.removeDialog(3);
		Audio262343.clearTrackInfoTask(outer);
		Audio262343.clearPendingItem(outer);		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio262343.resetTrackInfoScroll(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
