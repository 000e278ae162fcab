/*
 * Contract for a key-based cache whose entries carry a CacheItem.CacheState alongside their data.
 * Callers store ints, strings and booleans, set or read an entry's state, and look up its value,
 * local path or URL. Registered Listeners receive the key and new state whenever an item changes.
 */
package com.mivorio.dev698257.app743972;

public interface CacheStore {

    public interface Listener {

        public void onItemChanged(String key, CacheItem.CacheState status);
    }

    public CacheItem getItem(String key);

    public String getCacheFolder();

    public void addListener(Listener listener);

    public void putInt(String key, int value);

    public void putIntWithType(String key, int value, CacheItem.CacheState type);

    public void putType(String key, CacheItem.CacheState type);

    public void putString(String key, String value);

    public void putBoolean(String key, boolean value);

    public boolean contains(String key);

    public boolean isCached(String key);

    public boolean remove(String key);

    public CacheItem.CacheState getType(String key);

    public String getValue(String key);

    public String getPath(String key);

    public String getUrl(String key);
}
