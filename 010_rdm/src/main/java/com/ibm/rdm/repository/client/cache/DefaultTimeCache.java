package com.ibm.rdm.repository.client.cache;

/**
 * A cache whose entries expire a fixed time after they were put.
 */
public class DefaultTimeCache<KeyType, ValueType> extends AbstractCache<KeyType, DefaultTimeCache.TimeCacheEntry<ValueType>, ValueType> {

	static class TimeCacheEntry<ValueType> {
		final ValueType value;
		/**
		 * Set when the entry is built, that is when the value is put; reads do not renew it.
		 */
		final long created = System.currentTimeMillis();

		TimeCacheEntry(ValueType value) {
			this.value = value;
		}
	}

	private final long timeToLive;

	/**
	 * @param maxSize most entries kept
	 * @param timeToLive milliseconds an entry stays valid
	 */
	public DefaultTimeCache(int maxSize, long timeToLive) {
		super(maxSize);
		this.timeToLive = timeToLive;
	}

	protected boolean isExpired(TimeCacheEntry<ValueType> cacheEntry) {
		// With timeToLive 3000, an entry put at t is valid through t+3000 and expired from t+3001.
		return System.currentTimeMillis() - cacheEntry.created > timeToLive;
	}

	protected TimeCacheEntry<ValueType> createEntry(ValueType value) {
		return new TimeCacheEntry<ValueType>(value);
	}

	protected ValueType getValue(TimeCacheEntry<ValueType> cacheEntry) {
		return cacheEntry.value;
	}
}
