/*
 * Stores each value as its own cache entry, so nothing ever expires. Entries leave only through
 * eviction in put or through explicit removal.
 */
package com.ibm.rdm.repository.client.cache;

public class DefaultCache<KeyType, ValueType> extends AbstractCache<KeyType, ValueType, ValueType> {

	public DefaultCache(int maxSize) {
		super(maxSize);
	}
	
	@Override
	protected boolean isExpired(ValueType cacheEntry) {
		// Always false, so get never drops an entry as stale.
		return false;
	}

	@Override
	protected ValueType createEntry(ValueType value) {
		return value;
	}

	@Override
	protected ValueType getValue(ValueType cacheEntry) {
		return cacheEntry;
	}
}
