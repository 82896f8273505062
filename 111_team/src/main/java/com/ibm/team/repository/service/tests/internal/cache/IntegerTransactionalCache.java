/*
 * Test cache whose values are looked up in a Map<Integer, Integer> passed as the compute context,
 * with each key used unchanged as its internal key. The policy's notification hooks do nothing and
 * its extra info is always null, so only the lookups affect results. One constructor supplies a
 * distributed operation service, a cache name and serializers for keys and values; the other
 * passes only the policy. Keys serialize as decimal strings, and values as the UTF-8 bytes of that
 * same string.
 */
package com.ibm.team.repository.service.tests.internal.cache;

import com.ibm.team.jfs.app.distributed.DistributedOperationException;
import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Map;

/**
 * A test cache of Integer values, computed from a map context
 */
class IntegerTransactionalCache extends TransactionalCache<Integer, Integer, Integer, Map<Integer, Integer>, Object> {

    static class IntegerCachePolicy implements Policy<Integer, Integer, Integer, Map<Integer, Integer>, Object> {

        public void cacheAdded(Integer key) {
            // nothing to do
        }

        public void cacheAutoUpdated(Integer key) {
            // nothing to do
        }

        public void cacheHit(Integer key) {
            // nothing to do
        }

        public void cacheInvalidated(Integer key) {
            // nothing to do
        }

        public void cacheMiss(Integer key) {
            // nothing to do
        }

        public Object computeExtraInfo(Integer key, Integer value) {
            // nothing to do
            return null;
        }

        public Integer computeValue(Integer key, Map<Integer, Integer> context) throws TeamRepositoryException {
            // Synchronizes on the map so that a test thread writing to it while holding the same
            // monitor cannot change it mid-read; a key missing from the map yields null.
            synchronized (context) {
                return context.get(key);
            }
        }

        public void computeValues(Collection<Integer> keys, Map<Integer, Integer> context,
                ComputeCallback<Integer, Integer> callback) throws TeamRepositoryException {
            // The monitor is held across the whole batch, so every key in one call is read against
            // the same map state; the nested computeValue call re-enters the same monitor, which
            // Java allows because intrinsic locks are reentrant.
            synchronized (context) {
                for (Integer key : keys) {
                    Integer value = computeValue(key, context);
                    callback.put(key, value);
                }
            }
        }

        public void extraInfoChanged(Integer key, Object oldExtraInfo, Object newExtraInfo) {
            // nothing to do
        }

        public Integer toInternalKey(Integer key) {
            return key;
        }

    }

    public IntegerTransactionalCache(IDistributedOperationService distributedOperationService, String cacheName)
            throws TeamRepositoryException {
        super(new IntegerCachePolicy(), distributedOperationService, cacheName, new IntegerKeySerializer(),
                new IntegerCacheSerializer());
    }

    public IntegerTransactionalCache() throws TeamRepositoryException {
        super(new IntegerCachePolicy());
    }

    static class IntegerKeySerializer implements IDistributedMap.Serializer<Integer, String> {

        public Integer deserialize(String string) throws DistributedOperationException {
            // Text that is not a decimal integer makes parseInt throw NumberFormatException, which
            // is not wrapped in DistributedOperationException.
            return Integer.parseInt(string);
        }

        public String serialize(Integer key) throws DistributedOperationException {
            return key.toString();
        }

    }

    static class IntegerCacheSerializer implements IDistributedMap.Serializer<Integer, byte[]> {

        /**
         * Reuses the key encoding, so the value 42 becomes the string "42" and then the two UTF-8
         * bytes for '4' and '2'.
         */
        private final IntegerKeySerializer helper;

        public IntegerCacheSerializer() {
            this.helper = new IntegerKeySerializer();
        }

        public Integer deserialize(byte[] bytes) throws DistributedOperationException {
            try {
                String valueString = new String(bytes, "UTF-8");
                return this.helper.deserialize(valueString);
            } catch (UnsupportedEncodingException e) {
                // Every JVM supports UTF-8, so this branch exists only to satisfy the checked
                // exception.
                throw new DistributedOperationException(e);
            }
        }

        public byte[] serialize(Integer value) throws DistributedOperationException {
            try {
                return this.helper.serialize(value).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new DistributedOperationException(e);
            }
        }

    }

}
