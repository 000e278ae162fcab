/*
 * Holds a track's tags as immutable strings; they are filled through the nested Builder's chained
 * setters and copied once by build(), and one shared instance with every tag null stands for a
 * track whose tags are missing or unreadable.
 */
package com.mivorio.dev698257.app743972;

/** A track's tags as MediaMetadataRetriever gives them; a tag the track lacks is null. */
public final class MediaMetadata {

	/**
	 * Built from a fresh Builder with no setter called, so every tag is null.
	 */
	private static final MediaMetadata EMPTY = new Builder().build();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	/** In milliseconds, as text. */
	public final String duration;
	public final String genre;

	private MediaMetadata(Builder builder) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
	}

	/** The one instance with no tags at all. */
	public static MediaMetadata empty() {
		return EMPTY;
	}

	/**
	 * Each setter returns the builder for chaining; a tag never set stays null.
	 */
	public static final class Builder {
		String title;
		String artist;
		String album;
		String year;
		String duration;
		String genre;

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setArtist(String artist) {
			this.artist = artist;
			return this;
		}

		public Builder setAlbum(String album) {
			this.album = album;
			return this;
		}

		public Builder setYear(String year) {
			this.year = year;
			return this;
		}

		public Builder setDuration(String duration) {
			this.duration = duration;
			return this;
		}

		public Builder setGenre(String genre) {
			this.genre = genre;
			return this;
		}

		/**
		 * Each call copies the builder's current values into a new instance, so later setter calls
		 * leave instances already built unchanged.
		 */
		public MediaMetadata build() {
			return new MediaMetadata(this);
		}
	}
}
