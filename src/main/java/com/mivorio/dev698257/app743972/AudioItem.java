package com.mivorio.dev698257.app743972;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a Playlist. {@link #url} is read by {@link #source}:
 * <ul>
 * <li>ASSET: a file name inside the playlist's assets folder (open it as folder + "/" + url);</li>
 * <li>FILE: the URL of a file that can be downloaded (and cached) before or while it plays;</li>
 * <li>STREAM: the URL of a live stream, which has no end and cannot be downloaded;</li>
 * <li>NONE: no track at all, as {@link #empty()} gives.</li>
 * </ul>
 * The "playlist" entries of the track arrays never become items: Playlist.Builder expands them into
 * the tracks they list. Parcelable only (not also Serializable, which would make
 * Intent.putExtra(String, AudioItem) ambiguous).
 */
public class AudioItem implements Parcelable {

	/** What the url of an item points at. */
	public enum Source {
		NONE, ASSET, FILE, STREAM;

		public boolean isLiveStream() {
			return this == STREAM;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String composer;
	public String description;
	public String url;
	public Source source;

	public AudioItem(Source source, String url, String title, String description) {
		this.source = source;
		this.url = url;
		this.title = title;
		this.description = description;
	}

	/** An item that stands for no track: it matches only another empty item. */
	public static AudioItem empty() {
		return new AudioItem(Source.NONE, "", "", "");
	}

	/** True when the track is played from a URL (a file or a live stream), so the URL can be shared. */
	public boolean isStream() {
		return source == Source.FILE || source == Source.STREAM;
	}

	public boolean isDownloadable() {
		return source == Source.FILE;
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	/** The same track: same source and same url (titles and tags may differ). */
	public boolean matches(AudioItem other) {
		return other != null && source == other.source && TextUtils.equals(url, other.url);
	}

	/** Like matches, for two items either of which may be null (two nulls are the same). */
	public static boolean areSame(AudioItem first, AudioItem second) {
		return first == second || (first != null && first.matches(second));
	}

	protected AudioItem(Parcel in) {
		title = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		composer = in.readString();
		description = in.readString();
		url = in.readString();
		source = Source.valueOf(in.readString());
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(title);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(composer);
		out.writeString(description);
		out.writeString(url);
		out.writeString(source.name());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
