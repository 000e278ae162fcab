package com.mivorio.dev698257.app743972;

/**
 * The track info lookup a screen has running (MetadataFetchTask, MetadataLoader or FileInfoTask),
 * so that closing the progress dialog can stop it. AsyncTask's own cancel(boolean) implements it.
 */
public interface TrackInfoTask {

	boolean cancel(boolean mayInterruptIfRunning);
}
