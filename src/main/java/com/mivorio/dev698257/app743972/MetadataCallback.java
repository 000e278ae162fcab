package com.mivorio.dev698257.app743972;

/** Gets the tags that MetadataLoader or FileInfoTask read, on the main thread. */
public interface MetadataCallback {

	/** MediaMetadata.empty() when the track has no tags or could not be read. */
	void onMetadata(MediaMetadata metadata);
}
