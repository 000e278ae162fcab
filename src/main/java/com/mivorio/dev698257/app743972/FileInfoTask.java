package com.mivorio.dev698257.app743972;

import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track that is neither an asset nor a live stream, as MetadataLoader does
 * for an asset. execute takes its URL: a file: URL, a plain path, or an http(s) URL.
 */
public final class FileInfoTask extends AsyncTask<String, Object, MediaMetadata> implements TrackInfoTask {

	private MetadataCallback listener;

	public FileInfoTask(MetadataCallback listener) {
		this.listener = listener;
	}

	@Override
	protected final MediaMetadata doInBackground(String... urls) {
		final String url = urls[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else if (url.startsWith("file:")) {
				retriever.setDataSource(Uri.parse(url).getPath());
			} else {
				retriever.setDataSource(url);
			}
			final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String albumArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
			final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
			// Falls back to the album artist when no artist is set
			return new MediaMetadata.Builder()
					.setTitle(title)
					.setArtist(artist != null ? artist : albumArtist)
					.setAlbum(album)
					.setYear(year)
					.setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
					.setGenre(genre)
					.build();
		} catch (RuntimeException e) {
			// A missing or unreadable file: setDataSource throws IllegalArgumentException.
			e.printStackTrace();
			return MediaMetadata.empty();
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected final void onCancelled() {
		listener = null;
	}

	@Override
	protected final void onPostExecute(MediaMetadata metadata) {
		// A cancelled task never delivers its result.
		if (!isCancelled() && listener != null) {
			listener.onMetadata(metadata);
		}
	}
}
