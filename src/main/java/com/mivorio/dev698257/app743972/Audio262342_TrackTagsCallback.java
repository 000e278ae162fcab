package com.mivorio.dev698257.app743972;

final class Audio262342_TrackTagsCallback implements MetadataCallback {
	final Audio262342 outer;
	final AudioItem item;

	Audio262342_TrackTagsCallback(Audio262342 audio, final AudioItem audioItem)
	{
	    super();
	    outer = audio;
	    item = audioItem;
	}
	
	@Override
	public final void onMetadata(final MediaMetadata metadata)
	{
		// Closes dialog 3 and clears the track-info task before the fields are filled.
		outer.removeDialog(Audio262342.DIALOG_TASK_PROGRESS);
        outer.clearTrackInfoTask();
		
		outer.trackInfoTitle = item.title;
		
		// With no metadata, the fields are set to empty strings so nothing is left over from a
		// previously shown track.
		if (metadata != null)
		{
			outer.trackInfoArtist = metadata.artist;
			outer.trackInfoAlbum = metadata.album;
			outer.trackInfoYear = metadata.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.resetTrackInfoScroll();
		
		// The fields are set and resetTrackInfoScroll runs before dialog 2 is shown.
		outer.showingTrackInfo = true;
		outer.clearPendingItem();
		outer.showDialog(Audio262342.DIALOG_TRACK_INFO);

	}
}
