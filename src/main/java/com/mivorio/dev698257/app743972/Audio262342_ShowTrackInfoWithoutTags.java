/*
 * As a Runnable, fills the track-info fields of its Audio262342 activity from the item alone,
 * blanking artist, album, year and shoutcast text, then opens the DIALOG_TRACK_INFO dialog.
 */
package com.mivorio.dev698257.app743972;

final class Audio262342_ShowTrackInfoWithoutTags implements Runnable {
    final Audio262342 outer;
    final AudioItem item;

    Audio262342_ShowTrackInfoWithoutTags(final Audio262342 audio, final AudioItem audioItem)
    {
	    outer = audio;
	    item = audioItem;
	}

    @Override
    public final void run()
    {
        // Show the track info without any metadata
        outer.removeDialog(Audio262342.DIALOG_TASK_PROGRESS);
        outer.clearTrackInfoTask();

        outer.clearPendingItem();
        
        // The other fields are set to empty strings, not left as they were, so no values from an
        // earlier track remain.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog(Audio262342.DIALOG_TRACK_INFO);
    }
}
