package com.mivorio.dev698257.app743972;

/** A lookup that reads a track's tags from its media (MetadataLoader: an asset). */
public interface MediaSource extends TrackInfoTask {
}
