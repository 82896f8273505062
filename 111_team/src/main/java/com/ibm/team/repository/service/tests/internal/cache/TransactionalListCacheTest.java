/*
 * Tests a transactional collection cache keyed by Integer, using a counting test policy as its
 * value source. Each test reads and replaces values inside FakeTransactionStatus transactions,
 * then checks what a fresh transaction sees before and after each one completes. The assertions
 * expect a value replaced in a transaction to stay hidden from other transactions until
 * txnDone(true), and txnDone(false) to leave the last committed contents in place. Where a context
 * map is passed, tests add to its collection before completing a transaction, so a value computed
 * later from the context reflects the committed change.
 */
package com.ibm.team.repository.service.tests.internal.cache;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollection;
import com.ibm.team.repository.service.internal.rdb.TransactionalCollectionCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

public class TransactionalListCacheTest extends TestCase {

    /**
     * Value source for the cache under test: it builds each key's collection from the context map,
     * while its notification hooks do nothing and it attaches no extra info.
     */
    class TestPolicy implements TransactionalCache.Policy<Integer, Integer, TransactionalCollection<String>, Map<Integer, Collection<String>>, Object> {
        /**
         * When true, a key missing from the context, or a null context, yields an empty
         * collection; when false, such a key yields null.
         */
        private boolean defaultToEmptyLists;
        /**
         * Number of computeValue calls per key; a key absent from the map has never been computed,
         * and getComputeCount reads this map.
         */
        private Map<Integer, Integer> computeCountsForKey = new HashMap<>();

        /**
         * Defaults to empty lists, so reads with a null context give a non-null empty collection
         * that tests can add to.
         */
        public TestPolicy() {
            this(true);
        }

        public TestPolicy(boolean defaultToEmptyLists) {
            this.defaultToEmptyLists = defaultToEmptyLists;
        }

        public void cacheAdded(Integer key) {
        }

        public void cacheAutoUpdated(Integer key) {
        }

        public void cacheHit(Integer key) {
        }

        public void cacheInvalidated(Integer key) {
        }

        public void cacheMiss(Integer key) {
        }

        public Object computeExtraInfo(Integer key, TransactionalCollection<String> value) {
            return null;
        }

        /**
         * Counts the call first, so a computation that returns null still counts: the first call
         * for key 3 stores 1 and the second stores 2.
         */
        public TransactionalCollection<String> computeValue(Integer key, Map<Integer, Collection<String>> context) throws TeamRepositoryException {
            Integer computeCount = computeCountsForKey.get(key);
            if (computeCount == null)
                computeCount = 1;
            else
                computeCount++;
            computeCountsForKey.put(key, computeCount);
            // A null context is treated like a context with no entry for the key.
            Collection<String> collection = context == null ? null : context.get(key);
            if (collection == null && defaultToEmptyLists)
                collection = Collections.emptyList();
            // Reached only when defaultToEmptyLists is false and no entry exists; testParallelAdd2
            // relies on this null result.
            if (collection == null) {
                return null;
            }
            return TransactionalCollection.newCollection(collection);
        }

        /**
         * Calls computeValue once per key in the iteration order of keys, so batch computation
         * raises each key's count by one and makes one callback put per key.
         */
        public void computeValues(Collection<Integer> keys, Map<Integer, Collection<String>> context, TransactionalCache.ComputeCallback<Integer, TransactionalCollection<String>> callback)
                throws TeamRepositoryException {
            for (Integer key : keys) {
                callback.put(key, computeValue(key, context));
            }
        }

        public void extraInfoChanged(Integer key, Object oldExtraInfo, Object newExtraInfo) {
        }

        /**
         * Identity mapping, so internal keys equal the caller's keys.
         */
        public Integer toInternalKey(Integer key) {
            return key;
        }

        /**
         * Returns null, not zero, for a key that was never computed; testParallelAdd2 asserts
         * exactly that.
         */
        public Integer getComputeCount(Integer key) {
            return computeCountsForKey.get(key);
        }
    }

    /**
     * Cache under test, built around a new TestPolicy, with a getter that exposes the policy's
     * compute counts.
     */
    class TestCache extends TransactionalCollectionCache<Integer, Integer, String, Map<Integer, Collection<String>>, Object> {
        public TestCache(boolean defaultToEmptyLists) throws TeamRepositoryException {
            super(new TestPolicy(defaultToEmptyLists));
        }

        public TestCache() throws TeamRepositoryException {
            this(true);
        }

        /**
         * The cast holds because both constructors pass a TestPolicy to the superclass.
         */
        public TestPolicy getPolicy() {
            return (TestPolicy) policy.getPolicy();
        }
    }

    /**
     * Two reads of key 3 in the same transaction with a null context are expected to give equal
     * collections, both empty under the default policy.
     */
    public void testSimple() throws Exception {
        final FakeTransactionStatus txn = new FakeTransactionStatus();
        TestCache cache = new TestCache();
        IFutureValue<TransactionalCollection<String>> fv = cache.get(3, null, txn);
        TransactionalCollection<String> list1 = fv.get();
        fv = cache.get(3, null, txn);
        TransactionalCollection<String> list2 = fv.get();
        assertEquals(list1, list2);
    }

    /**
     * A replacement is expected to be hidden from other transactions until its transaction
     * commits; the context stays null throughout, so no context entry exists for key 3.
     */
    public void testAdd() throws Exception {
        final String appended = "Test";
        Integer key = 3;
        TestCache cache = new TestCache();
        FakeTransactionStatus txn = new FakeTransactionStatus();
        TransactionalCollection<String> list = cache.get(key, null, txn).get();
        list = list.add(appended);
        cache.replaceInTxn(key, list, txn);
        // A new FakeTransactionStatus plays the part of another transaction reading while txn is
        // still open.
        list = cache.get(key, null, new FakeTransactionStatus()).get();
        assertEquals("appended before done", false, list.contains(appended));

        txn.txnDone(true);
        list = cache.get(key, null, new FakeTransactionStatus()).get();
        assertEquals("appended after done", true, list.contains(appended));
    }

    /**
     * Two transactions each add one entry to the same key while both are open; the context's
     * collection stands in for the committed store that fresh computations read.
     */
    public void testParallelAdd() throws Exception {
        final String appended = "Test";
        final String appended2 = "Test2";
        Integer key = 3;
        TestCache cache = new TestCache();
        Map<Integer, Collection<String>> context = new HashMap<>();
        Collection<String> collection = new ArrayList<>();
        context.put(key, collection);
        FakeTransactionStatus txn = new FakeTransactionStatus();
        IFutureValue<TransactionalCollection<String>> fv = cache.get(key, null, txn);
        TransactionalCollection<String> list = fv.get();

        list = list.add(appended);
        cache.replaceInTxn(key, list, txn);

        FakeTransactionStatus txn2 = new FakeTransactionStatus();

        // txn2 reads with the context while txn's replacement is still pending, then adds only
        // appended2.
        list = cache.get(key, context, txn2).get();
        list = list.add(appended2);
        cache.replaceInTxn(key, list, txn2);

        list = cache.get(key, context, new FakeTransactionStatus()).get();
        assertEquals("append 1 before done", false, list.contains(appended));
        assertEquals("append 2 before done", false, list.contains(appended2));

        // The store collection is updated before each commit, so any value computed from the
        // context after that commit includes the entry.
        collection.add(appended);
        txn.txnDone(true);

        collection.add(appended2);
        txn2.txnDone(true);

        // After both commits, a fresh read with the context is expected to contain both entries.
        list = cache.get(key, context, new FakeTransactionStatus()).get();
        assertEquals("append 1 after done", true, list.contains(appended));
        assertEquals("append 2 after done", true, list.contains(appended2));
    }

    /**
     * With defaultToEmptyLists false, computeValue returns null for key 3 because no context is
     * given; the test checks that replacing does not compute a value and how many computations the
     * reads cause.
     */
    public void testParallelAdd2() throws Exception {
        final String appended = "Test";
        final String appended2 = "Test2";
        Integer key = 3;
        TestCache cache = new TestCache(false);
        FakeTransactionStatus txn = new FakeTransactionStatus();
        TransactionalCollection<String> list = TransactionalCollection.newCollection(Collections.singleton(appended));
        cache.replaceInTxn(key, list, txn);

        FakeTransactionStatus txn2 = new FakeTransactionStatus();
        list = TransactionalCollection.newCollection(Collections.singleton(appended2));
        cache.replaceInTxn(key, list, txn2);

        // Both replacements were made without a prior read, so the policy has not yet been asked
        // for key 3.
        assertEquals("no value computations", null, cache.getPolicy().getComputeCount(key));
        // The read with a fresh transaction computes once and gets null, ignoring both pending
        // replacements.
        list = cache.get(key, null, new FakeTransactionStatus()).get();
        assertNull("before done", list);
        assertEquals("no value computations", new Integer(1), cache.getPolicy().getComputeCount(key));

        txn.txnDone(true);
        txn2.txnDone(true);

        // After both transactions commit, the cache is expected to compute again (count 2) rather
        // than serve either replacement, and the result is still null.
        list = cache.get(key, null, new FakeTransactionStatus()).get();
        assertNull("after done", list);
        assertEquals("no value computations", new Integer(2), cache.getPolicy().getComputeCount(key));
    }

    /**
     * Unlike testParallelAdd, both transactions obtain their futures before either replaces, and
     * fv2 is resolved only after txn1 has replaced the value.
     */
    public void testParallelInsert() throws Exception {
        final String appended = "Test";
        final String appended2 = "Test2";
        Integer key = 3;
        TestCache cache = new TestCache();
        Map<Integer, Collection<String>> context = new HashMap<>();
        Collection<String> collection = new ArrayList<>();
        context.put(key, collection);
        FakeTransactionStatus txn1 = new FakeTransactionStatus();
        FakeTransactionStatus txn2 = new FakeTransactionStatus();
        // Both reads pass a null context, so both transactions start from an empty collection.
        IFutureValue<TransactionalCollection<String>> fv1 = cache.get(key, null, txn1);
        IFutureValue<TransactionalCollection<String>> fv2 = cache.get(key, null, txn2);
        TransactionalCollection<String> list = fv1.get();

        list = list.add(appended);
        cache.replaceInTxn(key, list, txn1);

        list = fv2.get();
        list = list.add(appended2);
        cache.replaceInTxn(key, list, txn2);

        list = cache.get(key, null, new FakeTransactionStatus()).get();
        assertEquals("append 1 before done", false, list.contains(appended));
        assertEquals("append 2 before done", false, list.contains(appended2));

        collection.add(appended);
        txn1.txnDone(true);

        collection.add(appended2);
        txn2.txnDone(true);

        // Only the final read passes the context, whose store collection by then holds both
        // entries.
        list = cache.get(key, context, new FakeTransactionStatus()).get();
        assertEquals("append 1 after done", true, list.contains(appended));
        assertEquals("append 2 after done", true, list.contains(appended2));
    }

    /**
     * Two entries are committed first; a later transaction's pending removal is expected to stay
     * hidden until it commits, after which only appended2 remains.
     */
    public void testDelete() throws Exception {
        final String appended = "Test";
        final String appended2 = "Test2";
        Integer key = 3;
        TestCache cache = new TestCache();
        FakeTransactionStatus txn = new FakeTransactionStatus();
        TransactionalCollection<String> list = cache.get(key, null, txn).get();

        list = list.add(appended);
        list = list.add(appended2);
        cache.replaceInTxn(key, list, txn);
        txn.txnDone(true);

        txn = new FakeTransactionStatus();
        list = cache.get(key, null, txn).get();

        list = list.remove(appended);
        cache.replaceInTxn(key, list, txn);

        list = cache.get(key, null, new FakeTransactionStatus()).get();
        assertEquals("before remove done 1", true, list.contains(appended));
        assertEquals("before remove done 2", true, list.contains(appended2));

        txn.txnDone(true);

        list = cache.get(key, null, new FakeTransactionStatus()).get();
        assertEquals("appended after done 1", false, list.contains(appended));
        assertEquals("appended after done 2", true, list.contains(appended2));
    }

    /**
     * A removal in a transaction that completes with txnDone(false) is expected to be dropped,
     * leaving the committed entry visible.
     */
    public void testAddThenFailedDelete() throws Exception {
        final String appended = "Test";
        Integer key = 3;
        TestCache cache = new TestCache();
        FakeTransactionStatus txn = new FakeTransactionStatus();
        TransactionalCollection<String> list = cache.get(key, null, txn).get();

        list = list.add(appended);
        cache.replaceInTxn(key, list, txn);
        txn.txnDone(true);

        txn = new FakeTransactionStatus();
        list = cache.get(key, null, txn).get();

        list = list.remove(appended);
        cache.replaceInTxn(key, list, txn);

        txn.txnDone(false);

        list = cache.get(key, null, new FakeTransactionStatus()).get();
        assertEquals("appended after done 1", true, list.contains(appended));
    }
    
    /**
     * As in testAddThenFailedDelete, but with two separately committed additions; after the failed
     * removal both entries are expected to remain.
     */
    public void testTwoAddsThenFailedDelete() throws Exception {
        final String appended = "Test";
        final String appended2 = "Test2";
        Integer key = 3;
        TestCache cache = new TestCache();
        FakeTransactionStatus txn = new FakeTransactionStatus();
        TransactionalCollection<String> list = cache.get(key, null, txn).get();

        list = list.add(appended);
        cache.replaceInTxn(key, list, txn);
        txn.txnDone(true);

        txn = new FakeTransactionStatus();
        list = cache.get(key, null, txn).get();

        list = list.add(appended2);
        cache.replaceInTxn(key, list, txn);
        txn.txnDone(true);

        txn = new FakeTransactionStatus();
        list = cache.get(key, null, txn).get();

        list = list.remove(appended);
        cache.replaceInTxn(key, list, txn);

        txn.txnDone(false);

        list = cache.get(key, null, new FakeTransactionStatus()).get();
        assertEquals("appended after done 1", true, list.contains(appended));
        assertEquals("appended after done 2", true, list.contains(appended2));
    }

    /**
     * txn1 and txn2 overlap, and txn31 starts after txn1 commits but before txn2 does; each commit
     * is preceded by adding its entry to the store, and the final read expects all three.
     */
    public void testLappedTransaction() throws Exception {
        final String appended = "Test";
        final String appended2 = "Test2";
        final String appended3 = "Test3";

        Integer key = 3;
        TestCache cache = new TestCache();

        Map<Integer, Collection<String>> context = new HashMap<>();
        Collection<String> collection = new ArrayList<>();
        context.put(key, collection);

        FakeTransactionStatus txn = new FakeTransactionStatus();

        // The first read and commit put a value for key 3 in place before the overlapping
        // transactions begin; it is non-null because the default policy yields an empty list.
        TransactionalCollection<String> list = cache.get(key, null, txn).get();
        assertNotNull(list);
        txn.txnDone(true);

        txn = new FakeTransactionStatus();
        FakeTransactionStatus txn1 = txn;
        list = cache.get(key, null, txn).get();
        list = list.add(appended);
        cache.replaceInTxn(key, list, txn);

        FakeTransactionStatus txn2 = new FakeTransactionStatus();

        list = cache.get(key, context, txn2).get();
        list = list.add(appended2);
        cache.replaceInTxn(key, list, txn2);

        // Store update comes before txn1's commit, so a later read with the context can see
        // appended.
        collection.add(appended);
        txn1.txnDone(true);

        // txn31 opens while txn2 still holds an uncommitted replacement.
        FakeTransactionStatus txn31 = new FakeTransactionStatus();

        list = cache.get(key, context, txn31).get();
        list = list.add(appended3);
        cache.replaceInTxn(key, list, txn31);

        collection.add(appended2);
        txn2.txnDone(true);

        collection.add(appended3);
        txn31.txnDone(true);

        // Read with the context after all three commits, when the store collection holds all three
        // entries.
        list = cache.get(key, context, new FakeTransactionStatus()).get();
        assertEquals("appended after done 1", true, list.contains(appended));
        assertEquals("appended after done 2", true, list.contains(appended2));
        assertEquals("appended after done 3", true, list.contains(appended3));
    }
}
