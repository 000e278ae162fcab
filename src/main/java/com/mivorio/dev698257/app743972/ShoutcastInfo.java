package com.mivorio.dev698257.app743972;

/**
 * A Shoutcast server's status as its 7.html page gives it (see MetadataFetchTask). status is
 * non-zero while the source is on the air.
 */
public final class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	/** In kbit/s. */
	public final int bitrate;
	private final String songTitle;

	/** The arguments come in the order of the fields on the status page. */
	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
			int uniqueListeners, int bitrate, String songTitle) {
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one instance that stands for "no status": callers compare with it by identity. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** The song now on the air; "" when the server names none. Never null. */
	public String getSongTitle() {
		return songTitle;
	}
}
