package com.mivorio.dev698257.app743972;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The cache's items by key (a track's url) and the folder that the tracks are downloaded to. It
 * travels as a Parcelable between AudioCacheService and AudioCacheSaver/AudioCacheLoader, which
 * keep it in an app file through write and read. Its one listener is told of every item that
 * changes.
 */
public final class AudioCacheMap implements Parcelable, CacheStore {

	/** Shared and unchangeable: putting an item into it throws. */
	public static final AudioCacheMap EMPTY = new AudioCacheMap("", Collections.<String, CacheItem>emptyMap());

	private final String cacheFolder;
	private final Map<String, CacheItem> items;
	private CacheStore.Listener listener;

	public AudioCacheMap() {
		this(new File(Environment.getExternalStorageDirectory(),
				"Android/data/com.mivorio.dev698257.app743972/cache/audio").getPath() + File.separator,
				new HashMap<String, CacheItem>());
	}

	private AudioCacheMap(String cacheFolder, Map<String, CacheItem> items) {
		this.cacheFolder = cacheFolder;
		this.items = items;
	}

	@Override
	public synchronized CacheItem getItem(String key) {
		final CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	/** The folder that downloads go to, ending with a separator. */
	@Override
	public String getCacheFolder() {
		return cacheFolder;
	}

	/** Only one listener is kept: a new one replaces it, and null removes it. */
	@Override
	public synchronized void addListener(CacheStore.Listener listener) {
		this.listener = listener;
	}

	@Override
	public void putInt(String key, int value) {
		update(key, null, null, value, null);
	}

	@Override
	public void putIntWithType(String key, int value, CacheItem.CacheState type) {
		update(key, type, null, value, null);
	}

	@Override
	public void putType(String key, CacheItem.CacheState type) {
		update(key, type, null, null, null);
	}

	@Override
	public void putString(String key, String value) {
		update(key, null, null, null, value);
	}

	@Override
	public void putBoolean(String key, boolean value) {
		update(key, null, value, null, null);
	}

	/** Stores key's item with the given parts changed (null keeps a part), adding it if new. */
	private synchronized void update(String key, CacheItem.CacheState state, Boolean cached, Integer position, String value) {
		final CacheItem old = getItem(key);
		final CacheItem item = new CacheItem((state != null) ? state : old.state,
				(cached != null) ? cached : old.cached,
				(position != null) ? position : old.position,
				(value != null) ? value : old.value);
		items.put(key, item);
		if (listener != null) {
			listener.onItemChanged(key, item.state);
		}
	}

	@Override
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	@Override
	public synchronized boolean isCached(String key) {
		return getItem(key).cached;
	}

	/** The listener is told of a removed item as NONE. */
	@Override
	public synchronized boolean remove(String key) {
		final boolean removed = items.remove(key) != null;
		if (removed && listener != null) {
			listener.onItemChanged(key, CacheItem.CacheState.NONE);
		}
		return removed;
	}

	@Override
	public synchronized CacheItem.CacheState getType(String key) {
		return getItem(key).state;
	}

	/** The path that key's track is (being) downloaded to, "" before its first download. */
	@Override
	public synchronized String getValue(String key) {
		return getItem(key).value;
	}

	/** The local path of key's downloaded file, "" while it is not cached. */
	@Override
	public synchronized String getPath(String key) {
		final CacheItem item = getItem(key);
		return item.cached ? item.value : "";
	}

	/**
	 * Where a new download of key's url goes: a file in the cache folder named after the url, with
	 * a number added when that name is taken by an existing file other than key's own, or by
	 * another item.
	 */
	@Override
	public synchronized String getUrl(String key) {
		final String name = URLUtil.guessFileName(key, null, null);
		final int dot = name.lastIndexOf('.');
		String path = cacheFolder + name;
		for (int n = 1; (new File(path).exists() && !path.equals(getValue(key))) || isTaken(path, key); n++) {
			path = cacheFolder + ((dot > 0) ? name.substring(0, dot) + "_" + n + name.substring(dot) : name + "_" + n);
		}
		return path;
	}

	private boolean isTaken(String path, String key) {
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (path.equals(entry.getValue().value) && !entry.getKey().equals(key)) {
				return true;
			}
		}
		return false;
	}

	/** Writes the map for read; returns false, with the output left incomplete, once cancelled is set. */
	synchronized boolean write(DataOutputStream out, AtomicBoolean cancelled) throws IOException {
		out.writeUTF(cacheFolder);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			if (cancelled.get()) {
				return false;
			}
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.state.name());
			out.writeBoolean(item.cached);
			out.writeInt(item.position);
			out.writeUTF(item.value);
		}
		return true;
	}

	/** Reads what write wrote; null once cancelled is set. */
	static AudioCacheMap read(DataInputStream in, AtomicBoolean cancelled) throws IOException {
		final String folder = in.readUTF();
		final int count = in.readInt();
		final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
		try {
			for (int i = 0; i < count; i++) {
				if (cancelled.get()) {
					return null;
				}
				items.put(in.readUTF(), new CacheItem(CacheItem.CacheState.valueOf(in.readUTF()),
						in.readBoolean(), in.readInt(), in.readUTF()));
			}
		} catch (IllegalArgumentException e) {
			throw new IOException("Unknown cache state", e);
		}
		return new AudioCacheMap(folder, items);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public synchronized void writeToParcel(Parcel out, int flags) {
		out.writeString(cacheFolder);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeString(entry.getKey());
			out.writeString(item.state.name());
			out.writeInt(item.cached ? 1 : 0);
			out.writeInt(item.position);
			out.writeString(item.value);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			final String folder = in.readString();
			final int count = in.readInt();
			final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
			for (int i = 0; i < count; i++) {
				items.put(in.readString(), new CacheItem(CacheItem.CacheState.valueOf(in.readString()),
						in.readInt() != 0, in.readInt(), in.readString()));
			}
			return new AudioCacheMap(folder, items);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
