package com.mivorio.dev698257.app743972;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index (-1 for none), a play order for shuffle, a repeat
 * mode and the playback state the screens keep with it.
 * <p>
 * The list's id is its Builder key, e.g. "Audio262338/playlist_743972_698257_262338": the part
 * before the slash is {@link #folder}, the assets folder of its ASSET tracks (an item's file is
 * folder + "/" + url), the part after it is the default {@link #name}.
 * <p>
 * The screens' track arrays (files, titles, descriptions, types) have the types "asset", "file" (a
 * downloadable URL), "stream" (a live stream URL) and "playlist": an .m3u, an asset of the folder
 * or a URL, whose entries the Builder reads into tracks ({@link #isExpandable}).
 */
public class Playlist {

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** AUTOMATIC: "playlist" entries are read into their tracks while the list is built. */
	public enum ExpandMode { AUTOMATIC }

	/**
	 * Why the list moves on: MANUAL (the next button) always moves to the next track; COMPLETED (the
	 * current track ended) follows the repeat mode, and ONE_TRACK keeps the same track.
	 */
	public enum AdvanceReason { MANUAL, COMPLETED }

	private static final String TAG = "Playlist";

	/**
	 * The application context, kept from the last Context any part of this class was given, so that
	 * a Builder(id, name) in a manager's worker thread can read the .m3u assets of its folder.
	 */
	private static volatile Context appContext;

	public final String id;
	public final String name;
	public final String folder;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** The service's state when this list was handed to it; Stopped unless a screen sets it. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	// Details of the list as a whole, which the managers carry over when they expand it again.
	public String title;
	public String description;
	public String author;
	public String artwork;
	public String category;
	public String subtitle;
	public String publishDate;
	public String assetsBaseUri;
	public String assetsFileNamePrefix;
	public String assetsFileNamePostfix;
	public boolean streaming;
	/** When false, a track that ends is not followed by the next one (repeat ONE_TRACK still repeats). */
	public boolean autoAdvance = true;

	private final List<AudioItem> items;
	/** The shuffle order: order[k] is the index of the k-th track played while shuffling. */
	private int[] order;
	/** False until a shuffle order was made, here or before the list was saved (see shuffleIfUnordered). */
	private boolean shuffled;
	private int currentIndex = -1;

	private Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		final int slash = id != null ? id.indexOf('/') : -1;
		this.folder = slash >= 0 ? id.substring(0, slash) : "";
		this.name = name != null ? name : (id != null ? id.substring(slash + 1) : null);
		this.items = items;
		this.order = new int[items.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
	}

	private static void remember(Context context) {
		if (context != null) {
			final Context app = context.getApplicationContext();
			appContext = app != null ? app : context;
		}
	}

	/** Debug aid, called by the screens; it checks nothing. */
	public static void checkConsistency() {
	}

	/**
	 * True when the arrays list a "playlist" entry, i.e. the list is only complete after a
	 * PlaylistManager expanded it. Note the order: types first, then files.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		remember(context);
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesRes);
		final String[] files = resources.getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if ("playlist".equalsIgnoreCase(types[i].trim()) && files[i].trim().length() > 0) {
				return true;
			}
		}
		return false;
	}

	public synchronized int size() {
		return items.size();
	}

	public synchronized boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public synchronized AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public synchronized String urlAt(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.url : null;
	}

	public synchronized int getCurrentIndex() {
		return currentIndex;
	}

	/** Selects a track; -1 selects none, any other index out of range is ignored. */
	public synchronized void setCurrentIndex(int index) {
		if (index == -1 || isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public synchronized boolean isCurrentIndex(int index) {
		return index == currentIndex && isValidIndex(index);
	}

	public synchronized AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** The index of the first track that matches the item, or -1. */
	public synchronized int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).matches(item)) {
				return i;
			}
		}
		return -1;
	}

	public synchronized int indexOfUrl(String url) {
		if (url != null) {
			for (int i = 0; i < items.size(); i++) {
				if (url.equals(items.get(i).url)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The index of the track played at position k of the play order. */
	private int played(int k) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order[k] : k;
	}

	/** The position of a track in the play order. */
	private int positionOf(int index) {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			for (int k = 0; k < order.length; k++) {
				if (order[k] == index) {
					return k;
				}
			}
		}
		return index;
	}

	/** A list set to SHUFFLE that has no shuffle order yet makes one before it moves. */
	private void shuffleIfUnordered() {
		if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
			shuffle();
		}
	}

	/**
	 * Moves to the next track of the play order and returns it, or returns null (the current index
	 * unchanged) where there is none: at the end unless repeat is ALL_TRACKS, which wraps. A
	 * COMPLETED advance keeps the same track when repeat is ONE_TRACK, and stops when autoAdvance
	 * is off. With no current track the first one of the play order is selected.
	 */
	public synchronized AudioItem advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			return null;
		}
		shuffleIfUnordered();
		if (currentIndex < 0) {
			currentIndex = played(0);
			return getCurrentItem();
		}
		if (reason != AdvanceReason.MANUAL) {
			if (repeatMode == RepeatMode.ONE_TRACK) {
				return getCurrentItem();
			}
			if (!autoAdvance) {
				return null;
			}
		}
		int k = positionOf(currentIndex) + 1;
		if (k >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return null;
			}
			k = 0;
		}
		currentIndex = played(k);
		return getCurrentItem();
	}

	/**
	 * Moves to the previous track of the play order and returns it; at the start it wraps to the
	 * last one when repeat is ALL_TRACKS, else returns null and stays.
	 */
	public synchronized AudioItem previous() {
		if (items.isEmpty()) {
			return null;
		}
		shuffleIfUnordered();
		if (currentIndex < 0) {
			currentIndex = played(0);
			return getCurrentItem();
		}
		int k = positionOf(currentIndex) - 1;
		if (k < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				return null;
			}
			k = items.size() - 1;
		}
		currentIndex = played(k);
		return getCurrentItem();
	}

	/**
	 * Makes a new random play order for shuffle mode. The current track stays current and comes
	 * first, so the order goes on from it through all the others.
	 */
	public synchronized void shuffle() {
		final Random random = new Random();
		final int n = items.size();
		final int[] newOrder = new int[n];
		for (int i = 0; i < n; i++) {
			newOrder[i] = i;
		}
		int start = 0;
		if (isValidIndex(currentIndex)) {
			newOrder[currentIndex] = 0;
			newOrder[0] = currentIndex;
			start = 1;
		}
		for (int i = n - 1; i > start; i--) {
			final int j = start + random.nextInt(i - start + 1);
			final int t = newOrder[i];
			newOrder[i] = newOrder[j];
			newOrder[j] = t;
		}
		order = newOrder;
		shuffled = true;
	}

	/** True when the other list plays the same tracks in the same shuffle order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		final List<String> mine = orderedUrls();
		return mine.equals(other.orderedUrls());
	}

	private synchronized List<String> orderedUrls() {
		final List<String> urls = new ArrayList<String>(order.length);
		for (int index : order) {
			urls.add(items.get(index).url);
		}
		return urls;
	}

	/** The same list source: the other list has this list's id (its Builder key). */
	public boolean isSameAs(Playlist other) {
		return other != null && (other == this || (id != null && id.equals(other.id)));
	}

	/**
	 * The very list: this one, or one with the same id, the same tracks in the same order and
	 * shuffle order, and the same current index.
	 */
	public boolean matches(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof Playlist) || !isSameAs((Playlist) other)) {
			return false;
		}
		final Playlist list = (Playlist) other;
		// Each list is read under its own lock only, so two lists matching each other can't deadlock.
		final List<AudioItem> mine = tracks();
		final List<AudioItem> theirs = list.tracks();
		if (mine.size() != theirs.size() || getCurrentIndex() != list.getCurrentIndex()) {
			return false;
		}
		for (int i = 0; i < mine.size(); i++) {
			if (!mine.get(i).matches(theirs.get(i))) {
				return false;
			}
		}
		return hasSameOrder(list);
	}

	private synchronized List<AudioItem> tracks() {
		return new ArrayList<AudioItem>(items);
	}

	/**
	 * Builds a Playlist. Builder(Context) with withResources builds a screen's list from its four
	 * resource arrays; Builder(id, name) with addTracks builds the same from arrays given, which a
	 * PlaylistManager does on its worker thread: cancel() from another thread stops it between
	 * tracks, and build() then gives null, as it does when a "playlist" entry could not be read.
	 */
	public static class Builder {
		public String key;
		public String name;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String className;

		public String title;
		public String description;
		public String author;
		public String artwork;
		public String category;
		public String subtitle;
		public String publishDate;
		public String assetsBaseUri;
		public String assetsFileNamePrefix;
		public String assetsFileNamePostfix;
		public boolean streaming;
		public boolean autoAdvance = true;

		private final List<AudioItem> items = new ArrayList<AudioItem>();
		private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;
		private volatile boolean cancelled;

		public Builder(Context context) {
			remember(context);
		}

		public Builder(String id, String name) {
			this.key = id;
			this.name = name;
		}

		public Builder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			remember(context);
			final Resources resources = context.getResources();
			return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
					resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
		}

		/**
		 * Adds a track for each file; types[i] tells its source, and a "playlist" file adds the
		 * tracks it lists (each with the entry's description). Missing titles, descriptions or
		 * types count as empty, empty files are skipped.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (cancelled) {
				return this;
			}
			state = PlaylistStore.StoreState.RUNNING;
			try {
				for (int i = 0; i < files.length && !cancelled; i++) {
					final String file = files[i] != null ? files[i].trim() : "";
					final String title = i < titles.length ? titles[i] : null;
					final String description = i < descriptions.length ? descriptions[i] : null;
					final String type = i < types.length && types[i] != null ? types[i].trim().toLowerCase() : "";
					if (file.length() == 0) {
						continue;
					}
					if ("playlist".equals(type)) {
						expand(file, description);
					}
					else {
						items.add(new AudioItem(sourceOf(type), file, title, description));
					}
				}
				if (!cancelled) {
					state = PlaylistStore.StoreState.DONE;
				}
			}
			catch (IOException e) {
				Log.w(TAG, "could not expand " + key, e);
				state = PlaylistStore.StoreState.FAILED;
			}
			return this;
		}

		private static AudioItem.Source sourceOf(String type) {
			if ("file".equals(type)) {
				return AudioItem.Source.FILE;
			}
			if ("stream".equals(type)) {
				return AudioItem.Source.STREAM;
			}
			return AudioItem.Source.ASSET;
		}

		private String folder() {
			final int slash = key != null ? key.indexOf('/') : -1;
			return slash >= 0 ? key.substring(0, slash) : "";
		}

		/**
		 * Reads an .m3u: a URL, or an asset of the folder. #EXTINF lines give the next entry's
		 * title ("artist - title" sets both) and length; -1 marks a live stream. Relative entries
		 * are assets beside the asset .m3u, or URLs beside the remote one. A URL entry is a live
		 * stream when its length is -1, or, with no length, when its name has no audio extension;
		 * else a downloadable file.
		 */
		private void expand(String file, String description) throws IOException {
			final boolean remote = isUrl(file);
			final InputStream in;
			String assetDir = "";
			if (remote) {
				final URLConnection connection = new URL(file).openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(15000);
				in = connection.getInputStream();
			}
			else {
				final Context context = appContext;
				if (context == null) {
					throw new IOException("no context to read the asset " + file);
				}
				final String folder = folder();
				in = context.getAssets().open(folder.length() > 0 ? folder + "/" + file : file);
				final int slash = file.lastIndexOf('/');
				assetDir = slash >= 0 ? file.substring(0, slash + 1) : "";
			}
			final BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			try {
				String info = null;
				int length = 0;
				boolean hasInfo = false;
				String line;
				while (!cancelled && (line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("\uFEFF")) {
						line = line.substring(1);
					}
					if (line.startsWith("#EXTINF:")) {
						final int comma = line.indexOf(',');
						final String seconds = (comma >= 0 ? line.substring(8, comma) : line.substring(8)).trim();
						try {
							length = Integer.parseInt(seconds.split("\\s")[0]);
						}
						catch (NumberFormatException e) {
							length = 0;
						}
						info = comma >= 0 ? line.substring(comma + 1).trim() : null;
						hasInfo = true;
						continue;
					}
					if (line.length() == 0 || line.startsWith("#")) {
						continue;
					}
					final AudioItem item;
					if (remote || isUrl(line)) {
						final String url = remote ? new URL(new URL(file), line).toString() : line;
						final boolean live = hasInfo ? length < 0 : !hasAudioExtension(url);
						item = new AudioItem(live ? AudioItem.Source.STREAM : AudioItem.Source.FILE, url, null, description);
					}
					else {
						item = new AudioItem(AudioItem.Source.ASSET, assetDir + line, null, description);
					}
					item.title = info;
					if (info != null) {
						final int dash = info.indexOf(" - ");
						if (dash > 0) {
							item.artist = info.substring(0, dash).trim();
							item.title = info.substring(dash + 3).trim();
						}
					}
					if (item.title == null || item.title.length() == 0) {
						item.title = baseName(line);
					}
					items.add(item);
					info = null;
					hasInfo = false;
				}
			}
			finally {
				reader.close();
			}
		}

		/** An entry with a URL scheme ("http:", "file:"...) rather than an asset name. */
		private static boolean isUrl(String entry) {
			return entry.matches("[A-Za-z][A-Za-z0-9+.-]+:.*");
		}

		private static boolean hasAudioExtension(String url) {
			String path = url;
			final int query = path.indexOf('?');
			if (query >= 0) {
				path = path.substring(0, query);
			}
			return path.matches("(?i).*\\.(mp3|ogg|oga|opus|wav|m4a|aac|flac|wma|mid)$");
		}

		private static String baseName(String entry) {
			String name = entry;
			final int slash = name.lastIndexOf('/');
			if (slash >= 0) {
				name = name.substring(slash + 1);
			}
			final int dot = name.lastIndexOf('.');
			return dot > 0 ? name.substring(0, dot) : name;
		}

		/** The list built so far, or null when it was cancelled or a "playlist" entry failed. */
		public Playlist build() {
			if (cancelled || state == PlaylistStore.StoreState.FAILED) {
				return null;
			}
			final Playlist playlist = new Playlist(key, name, new ArrayList<AudioItem>(items));
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.title = title;
			playlist.description = description;
			playlist.author = author;
			playlist.artwork = artwork;
			playlist.category = category;
			playlist.subtitle = subtitle;
			playlist.publishDate = publishDate;
			playlist.assetsBaseUri = assetsBaseUri;
			playlist.assetsFileNamePrefix = assetsFileNamePrefix;
			playlist.assetsFileNamePostfix = assetsFileNamePostfix;
			playlist.streaming = streaming;
			playlist.autoAdvance = autoAdvance;
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isPending() {
			return state == PlaylistStore.StoreState.PENDING && !cancelled;
		}

		public boolean isRunning() {
			return state == PlaylistStore.StoreState.RUNNING && !cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Saves a list with its save time ({@link #timestamp}, ms since the epoch) as a JSON file in the
	 * app's files dir, and loads it back. {@link #state} may be set to CANCELLED from another thread:
	 * a load then stops and gives no list, a save that has not begun throws InterruptedIOException.
	 */
	public static class PlaylistStore {
		public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		public volatile StoreState state = StoreState.PENDING;
		public long timestamp;
		private Playlist playlist;

		public PlaylistStore() {
		}

		public PlaylistStore(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == StoreState.PENDING;
		}

		public boolean isRunning() {
			return state == StoreState.RUNNING;
		}

		public boolean isCancelled() {
			return state == StoreState.CANCELLED;
		}

		public boolean isFailed() {
			return state == StoreState.FAILED;
		}

		/** Moves to a new state unless cancelled meanwhile; false when cancelled. */
		private synchronized boolean moveTo(StoreState next) {
			if (state == StoreState.CANCELLED) {
				return false;
			}
			state = next;
			return true;
		}

		/** Reads the file; a missing file throws FileNotFoundException, a malformed one IOException. */
		public void load(Context context, String filename) throws IOException {
			remember(context);
			if (!moveTo(StoreState.RUNNING)) {
				return;
			}
			try {
				final InputStream in = context.openFileInput(filename);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) > 0 && !isCancelled()) {
						bytes.write(buffer, 0, n);
					}
				}
				finally {
					in.close();
				}
				if (isCancelled()) {
					return;
				}
				final JSONObject root = new JSONObject(bytes.toString("UTF-8"));
				final Playlist loaded = fromJson(root.getJSONObject("playlist"));
				if (moveTo(StoreState.DONE)) {
					timestamp = root.getLong("timestamp");
					playlist = loaded;
				}
			}
			catch (JSONException | IllegalArgumentException e) {
				moveTo(StoreState.FAILED);
				throw new IOException("malformed playlist file " + filename, e);
			}
			catch (IOException e) {
				moveTo(StoreState.FAILED);
				throw e;
			}
		}

		/** The list loaded (or given to the constructor); null when none was loaded. */
		public Playlist createPlaylist(Context context) {
			remember(context);
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			remember(context);
			if (!moveTo(StoreState.RUNNING)) {
				throw new InterruptedIOException("saving " + filename + " was cancelled");
			}
			if (playlist == null) {
				moveTo(StoreState.FAILED);
				throw new IOException("no playlist to save to " + filename);
			}
			try {
				final long now = System.currentTimeMillis();
				final JSONObject root = new JSONObject();
				root.put("timestamp", now);
				root.put("playlist", toJson(playlist));
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(root.toString().getBytes("UTF-8"));
				}
				finally {
					out.close();
				}
				timestamp = now;
				moveTo(StoreState.DONE);
			}
			catch (JSONException e) {
				moveTo(StoreState.FAILED);
				throw new IOException("could not save " + filename, e);
			}
			catch (IOException e) {
				moveTo(StoreState.FAILED);
				throw e;
			}
		}

		private static final String[] TEXT_FIELDS = { "title", "artist", "description", "url" };

		private static JSONObject toJson(Playlist list) throws JSONException {
			final JSONObject json = new JSONObject();
			synchronized (list) {
				json.put("id", list.id);
				json.put("name", list.name);
				json.put("shuffleMode", list.shuffleMode.name());
				json.put("repeatMode", list.repeatMode.name());
				json.put("currentIndex", list.currentIndex);
				final JSONArray order = new JSONArray();
				for (int index : list.order) {
					order.put(index);
				}
				json.put("order", order);
				json.put("shuffled", list.shuffled);
				final JSONArray items = new JSONArray();
				for (AudioItem item : list.items) {
					final JSONObject o = new JSONObject();
					o.put("source", item.source.name());
					final String[] values = { item.title, item.artist, item.description, item.url };
					for (int i = 0; i < TEXT_FIELDS.length; i++) {
						o.put(TEXT_FIELDS[i], values[i]);
					}
					items.put(o);
				}
				json.put("items", items);
			}
			return json;
		}

		private static String text(JSONObject json, String key) {
			return json.isNull(key) ? null : json.optString(key);
		}

		/** The list in the JSON, or null when cancelled while reading its tracks. */
		private Playlist fromJson(JSONObject json) throws JSONException {
			final JSONArray array = json.getJSONArray("items");
			final List<AudioItem> items = new ArrayList<AudioItem>(array.length());
			for (int i = 0; i < array.length(); i++) {
				if (isCancelled()) {
					return null;
				}
				final JSONObject o = array.getJSONObject(i);
				final AudioItem item = new AudioItem(AudioItem.Source.valueOf(o.getString("source")), text(o, "url"), text(o, "title"), text(o, "description"));
				item.artist = text(o, "artist");
				items.add(item);
			}
			final Playlist list = new Playlist(text(json, "id"), text(json, "name"), items);
			list.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			list.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			final JSONArray order = json.getJSONArray("order");
			for (int k = 0; k < list.order.length; k++) {
				list.order[k] = order.getInt(k);
			}
			list.shuffled = json.optBoolean("shuffled");
			list.setCurrentIndex(json.optInt("currentIndex", -1));
			return list;
		}
	}
}
