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
		// Closes dialog 3 and cancels the track-info timeout before the fields are filled.
		outer.removeDialog(3);
        outer.cancelTrackInfoTimeout();
		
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
		
		outer.prepareTrackInfo();
		
		// The fields are set and prepareTrackInfo runs before dialog 2 is shown.
		outer.showingTrackInfo = true;
		outer.resetTrackInfoDialog();
		outer.showDialog(2);

	}
}
