/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the in-process cache store,
 * holding at most maxItems items (the least recently used go first) each until its expiration.
 */
package com.ibm.team.jfs.app.cache.provider.local;

import com.ibm.team.jfs.app.cache.ICacheProvider;

import java.sql.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LocalMemcacheProvider implements ICacheProvider {

	private final int maxItems;
	private final long defaultTimeoutMillis;
	private final LinkedHashMap<String, Object[]> items;

	public LocalMemcacheProvider(int maxItems, long defaultTimeoutMillis) {
		this.maxItems = maxItems;
		this.defaultTimeoutMillis = defaultTimeoutMillis;
		this.items = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
				return LocalMemcacheProvider.this.maxItems > 0 && size() > LocalMemcacheProvider.this.maxItems;
			}
		};
	}

	private long expiry(Date expiration) {
		return expiration != null ? expiration.getTime() : System.currentTimeMillis() + defaultTimeoutMillis;
	}

	public synchronized Object get(String key) {
		Object[] item = items.get(key);
		if (item == null) {
			return null;
		}
		if ((Long) item[1] <= System.currentTimeMillis()) {
			items.remove(key);
			return null;
		}
		return item[0];
	}

	public byte[] getBytes(String key) {
		return (byte[]) get(key);
	}

	public long getDefaultTimeoutMillis() {
		return defaultTimeoutMillis;
	}

	public synchronized void purgeAllItems() {
		items.clear();
	}

	public synchronized void purgeExpiredItems() {
		long now = System.currentTimeMillis();
		for (Iterator<Object[]> it = items.values().iterator(); it.hasNext();) {
			if ((Long) it.next()[1] <= now) {
				it.remove();
			}
		}
	}

	public synchronized Object remove(String key) {
		Object value = get(key);
		items.remove(key);
		return value;
	}

	public byte[] removeBytes(String key) {
		return (byte[]) remove(key);
	}

	public synchronized void set(String key, Object item, Date expiration) {
		items.put(key, new Object[] { item, expiry(expiration) });
	}

	public void setBytes(String key, byte[] item, Date expiration) {
		set(key, item, expiration);
	}

	public synchronized int size() {
		purgeExpiredItems();
		return items.size();
	}

	public synchronized void update(String key, Object item, Date expiration) {
		if (get(key) != null) {
			set(key, item, expiration);
		}
	}

	public void updateBytes(String key, byte[] item, Date expiration) {
		update(key, item, expiration);
	}
}
