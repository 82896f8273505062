package com.ibm.team.repository.service.tests.internal.cache;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.IFutureValue;
import com.ibm.team.repository.service.internal.ITransactionStatus;
import com.ibm.team.repository.service.internal.rdb.ITransactionalCache;
import com.ibm.team.repository.service.internal.rdb.TransactionalCache;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.TestCase;

public class BasicTransactionalCacheTests extends TestCase {

    public BasicTransactionalCacheTests() {}

    public BasicTransactionalCacheTests(String name) {
        super(name);
    }

    private static class Context {
        // Dummy context for testing.
    }

    @Override
    protected void setUp() throws Exception {
        super.setUp();
        cache = TestCache.create();
        context = new Context();
        txn1 = new FakeTransactionStatus();
    }

    @Override
    protected void tearDown() throws Exception {
        cache = null;
        context = null;
        txn1 = null;
        super.tearDown();
    }

    private TestCache cache;
    private Context context;
    private FakeTransactionStatus txn1;

    public void testGet1() throws Exception {

        Future<String> fV1, fV2;

        // key can't be null
        get1AndCatch(cache, null, context, txn1, IllegalArgumentException.class);
        // Key 72 is made unmappable only for this call. Resetting to -100 restores it so later
        // tests are unaffected.
        cache.helper.noInternalKey = 72;
        get1AndCatch(cache, 72, context, txn1, IllegalArgumentException.class);
        cache.helper.noInternalKey = -100;

        // txn must be null or active
        get1AndCatch(cache, 1, context, new FakeTransactionStatus().cancel(), IllegalArgumentException.class);
        // Both commit and rollback leave the status finished, and either one must be rejected like
        // a cancelled transaction.
        get1AndCatch(cache, 1, context, new FakeTransactionStatus().txnDone(false), IllegalArgumentException.class);
        get1AndCatch(cache, 1, context, new FakeTransactionStatus().txnDone(true), IllegalArgumentException.class);

        cache.helper.assertZero();
        get1AndValidate(cache, 20, context, null, null, "120");

        List<CacheEvent> events = cache.helper.removeEvents(null, EXTRA_INFO_CHANGED);
        assertEquals(1, events.size());
        ExtraInfoEvent eie = (ExtraInfoEvent) events.get(0);
        assertEquals(20, eie.key.intValue());
        assertNull(eie.oldExtraInfo);
        assertNotNull(eie.newExtraInfo);
        // The extra info is the string's length, so value "120" gives 3.
        assertEquals(3, eie.newExtraInfo.intValue());

        // compute failure - before committed to cache
        cache.helper.resetToZero();
        cache.helper.failComputeValueKey = 1;
        get1AndCatch(cache, 1, context, txn1, TeamRepositoryException.class);
        cache.helper.failComputeValueKey = -100;
        assertEquals(1, cache.helper.missCount.get());
        cache.helper.missCount.set(0);
        assertEquals(1, cache.helper.computeValueCount);
        cache.helper.computeValueCount = 0;
        cache.helper.assertZero();
        // no further processing should be pending

        fV1 = get1AndValidate(cache, 1, context, txn1, null, "101");
        // the entry left by the failed compute is invalidated once
        assertEquals(1, cache.helper.invalidatedCount.get());
        cache.helper.invalidatedCount.set(0);

        assertEquals(1, cache.helper.computeValueCount);
        cache.helper.computeValueCount = 0;
        cache.helper.assertZero();
        // no further processing should be pending

        // Validate caching behavior
        fV2 = get1AndValidate(cache, 1, context, txn1, fV1, "101");
        assertEquals(1, cache.helper.hitCount.get());
        cache.helper.hitCount.set(0);
        cache.helper.assertZero();

        // Verify global caching behavior
        get1AndValidate(cache, 1, context, new FakeTransactionStatus(), fV2, "101");
        assertEquals(1, cache.helper.hitCount.get());
        cache.helper.hitCount.set(0);
        cache.helper.assertZero();
    }

    public void testGetMany() throws Exception {
        List<Integer> keys = null;

        // key list must not be null
        getNAndCatch(cache, keys, context, txn1, IllegalArgumentException.class);

        // no exceptions for empty list of keys
        keys = new ArrayList<Integer>();
        getNAndValidate(cache, keys, context, txn1, null, null);
        cache.helper.assertZero();

        // txn must be null or active
        getNAndCatch(cache, keys, context, new FakeTransactionStatus().cancel(), IllegalArgumentException.class);
        getNAndCatch(cache, keys, context, new FakeTransactionStatus().txnDone(false), IllegalArgumentException.class);
        getNAndCatch(cache, keys, context, new FakeTransactionStatus().txnDone(true), IllegalArgumentException.class);

        cache.helper.assertZero();
        // An empty key list with no transaction also returns an empty result and causes no events.
        getNAndValidate(cache, keys, context, null, null, null);

        // Mixed hits & misses

        // can't prepare n values without first validating the list of keys
        keys = new ArrayList<Integer>();
        keys.add(1);
        keys.add(2);
        keys.add(3);
        cache.helper.noInternalKey = 2;
        getNAndCatch(cache, keys, context, txn1, IllegalArgumentException.class);
        cache.helper.noInternalKey = -100;
        // Key validation has to fail before any compute happens. Some keys may already have been
        // looked up, which is why the miss and add counts are only bounded, not fixed.
        assertEquals(0, cache.helper.computeValueCount);
        assertEquals(0, cache.helper.computeValuesCount);
        int origMissCount = cache.helper.missCount.get();
        assertTrue(origMissCount >= 0);
        // The first key may have been dropped by soft-reference clearing, so it may or may not be
        // counted as a miss before key 2 is rejected.
        assertTrue(origMissCount <= 2); // Can't be sure how many soft refs have been bumped
        int origAddedCount = cache.helper.addedCount.get();
        assertTrue(origAddedCount >= 0);
        assertTrue(origAddedCount <= origMissCount); // Didn't actually try adding these values

        List<String> expectedStrings = new ArrayList<String>();
        expectedStrings.add("101");
        expectedStrings.add("102");
        expectedStrings.add("103");
        List<Future<String>> values = getNAndValidate(cache, keys, context, txn1, null, expectedStrings);
        assertEquals(3, (cache.helper.missCount.get() + origMissCount));
        assertEquals(3, (cache.helper.addedCount.get() + origAddedCount));
        assertEquals(1, cache.helper.computeValuesCount);
        // Entries added during the rejected call are invalidated when the later call replaces
        // them, so the invalidation count equals the earlier add count.
        assertEquals(origAddedCount, cache.helper.invalidatedCount.get()); // Only things added were invalidated
        cache.helper.resetToZero();

        // partial compute result
        keys = new ArrayList<Integer>();
        keys.add(3);
        keys.add(4);
        keys.add(5);
        keys.add(6);
        // Key 6 makes the batch throw before any value is delivered.
        cache.helper.failComputeValuesEarlyKey = 6;
        getNAndCatch(cache, keys, context, txn1, TeamRepositoryException.class);
        cache.helper.failComputeValuesEarlyKey = -100;
        // Key 3 is already cached from the previous batch, which gives one hit. The three other
        // keys are misses, and they are added before computeValues fails.
        assertEquals(1, cache.helper.hitCount.getAndSet(0));
        assertEquals(3, cache.helper.missCount.getAndSet(0));
        assertEquals(3, cache.helper.addedCount.getAndSet(0));
        assertEquals(1, cache.helper.computeValuesCount);
        cache.helper.computeValuesCount = 0;
        cache.helper.assertZero();

        // try again - should compute the computed values now, since earlier
        // failure
        // shouldn't have had any impact
        expectedStrings.clear();
        expectedStrings.add("103");
        expectedStrings.add("104");
        expectedStrings.add("105");
        expectedStrings.add("106");
        values = getNAndValidate(cache, keys, context, txn1, null, expectedStrings);
        assertEquals(1, cache.helper.hitCount.getAndSet(0));
        // The three placeholder entries left by the failed batch are invalidated once each before
        // their values are computed. Key 3 stays a hit.
        assertEquals(3, cache.helper.invalidatedCount.getAndSet(0));
        assertEquals(1, cache.helper.computeValuesCount);
        cache.helper.computeValuesCount = 0;
        cache.helper.assertZero();

        // compute values failing
        keys = new ArrayList<Integer>();
        keys.add(7);
        keys.add(8);
        keys.add(9);
        // Key 9 comes last in the batch, so keys 7 and 8 are reported through the callback before
        // the failure.
        cache.helper.failComputeValuesKey = 9;
        getNAndCatch(cache, keys, context, txn1, TeamRepositoryException.class);
        cache.helper.failComputeValuesKey = -100;
        assertEquals(3, cache.helper.missCount.getAndSet(0));
        assertEquals(3, cache.helper.addedCount.getAndSet(0));
        assertEquals(1, cache.helper.computeValuesCount);
        cache.helper.computeValuesCount = 0;
        cache.helper.assertZero();

        // try again - should compute the computed values now, since earlier
        // failure
        // shouldn't have had any impact
        expectedStrings.clear();
        expectedStrings.add("107");
        expectedStrings.add("108");
        expectedStrings.add("109");
        values = getNAndValidate(cache, keys, context, txn1, null, expectedStrings);
        // Depending on soft-reference clearing, each leftover entry either produces a hit or is
        // invalidated. Only the combined total of three is fixed.
        assertEquals(3, (cache.helper.hitCount.getAndSet(0) + cache.helper.invalidatedCount.getAndSet(0)));
        assertEquals(1, cache.helper.computeValuesCount);
        cache.helper.computeValuesCount = 0;
        cache.helper.assertZero();

        // Make sure newly created replacements are preserved
        encourageSoftReferenceGC();
        keys = new ArrayList<Integer>();
        keys.add(1);
        keys.add(2);
        keys.add(3);
        keys.add(4);
        keys.add(5);
        keys.add(6);
        keys.add(7);
        keys.add(8);
        keys.add(9);
        // With the counter preset to 1, this batch computes "201".."206" for the six keys whose
        // earlier entries were dropped. Keys 7..9 must keep the futures computed earlier
        // ("107".."109"), and the assertSame checks below verify that.
        cache.helper.computeValuesCount = 1;
        expectedStrings.clear();
        expectedStrings.add("201");
        expectedStrings.add("202");
        expectedStrings.add("203");
        expectedStrings.add("204");
        expectedStrings.add("205");
        expectedStrings.add("206");
        expectedStrings.add("107");
        expectedStrings.add("108");
        expectedStrings.add("109");
        List<Future<String>> values2 = getNAndValidate(cache, keys, context, txn1, null, expectedStrings);
        // The counts must balance: six missing keys are each invalidated, missed and added once,
        // the three retained keys are hits, and exactly one more computeValues call brings the
        // counter from 1 to 2.
        assertEquals(6, cache.helper.invalidatedCount.getAndSet(0));
        assertEquals(3, cache.helper.hitCount.getAndSet(0));
        assertEquals(6, cache.helper.missCount.getAndSet(0));
        assertEquals(6, cache.helper.addedCount.getAndSet(0));
        assertEquals(2, cache.helper.computeValuesCount);
        assertSame(values.get(0), values2.get(6));
        assertSame(values.get(1), values2.get(7));
        assertSame(values.get(2), values2.get(8));
    }

    public void testInvalidateInTxn() 
    throws TeamRepositoryException, InterruptedException, ExecutionException {
        List<Integer> keys = null;
        Future<String> fV1, fV2, fV6;

        // key can't be null
        invalidateInTxnAndCatch(cache, null, txn1, IllegalArgumentException.class);
        cache.helper.noInternalKey = 72;
        invalidateInTxnAndCatch(cache, 72, txn1, IllegalArgumentException.class);
        cache.helper.noInternalKey = -100;

        // transaction status can't be null
        invalidateInTxnAndCatch(cache, 1, null, IllegalArgumentException.class);
        // transaction must be active
        invalidateInTxnAndCatch(cache, 1, new FakeTransactionStatus().cancel(), IllegalArgumentException.class);
        invalidateInTxnAndCatch(cache, 1, new FakeTransactionStatus().txnDone(false), IllegalArgumentException.class);
        invalidateInTxnAndCatch(cache, 1, new FakeTransactionStatus().txnDone(true), IllegalArgumentException.class);
        cache.helper.assertZero();

        // Start with a known value
        fV1 = get1AndValidate(cache, 1, context, txn1, null, "101");
        // Invalidate the cache in the transaction
        cache.invalidateInTxn(1, txn1);
        // We should now get a different value. Note that I don't have to get the
        // value from the future
        // returned by the earlier get(), because get() is opportunistic.
        fV2 = get1AndValidate(cache, 1, context, txn1, null, "201");
        // we'll assume (but cannot verify, without access to implementation
        // internals), that we get a new future.
        assertNotSame(fV1, fV2);

        // Make sure that we verify the transaction pin by using local cache
        // values when necessary, even for globally pinned, shared futures.
        encourageSoftReferenceGC();
        FakeTransactionStatus txn2status = new FakeTransactionStatus();
        // why do we need to use an extra txnStatus, here? The cache may choose
        // to invalidate all
        // transactionally pinned values in the cache entry when a local txn
        // pinned value is replaced
        // with a global value, so we want txn2 to see its own local snapshot.
        get1AndValidate(cache, 1, context, txn2status, fV1, "101");
        // Dropping the last strong reference lets the global entry be collected, so the next get
        // recomputes and returns "301".
        fV1 = null; // Discard any hard reference
        encourageSoftReferenceGC(); // Invalidate any soft references

        // Get without passing in future again
        Future<String> fC1 = get1AndValidate(cache, 1, context, txn2status, null, "301");

        // Set in txn - t2 should still see old value
        get1AndValidate(cache, 1, context, txn1, null, "401");
        get1AndValidate(cache, 1, context, new FakeTransactionStatus(), fC1, "301");

        // No invalidation, so T1 should still see the most recently pinned
        // value, and t2 should see its own snapshot
        get1AndValidate(cache, 1, context, txn1, null, "501");

        // Commit the transaction again. Future version of t1 should not
        // invalidate t2's pinned
        // version.
        txn1.txnDone(true);
        // Committing txn1 should make its invalidation global. The explicit GC encourages the old
        // soft value to be dropped before the next read.
        System.gc();
        txn1 = new FakeTransactionStatus();

        // This will be the first model access since the invalidation. We expect
        // an invalidation of the
        // old, globally pinned value, and then the creation and global pinning
        // of a value version.
        // Note that we don't need any txn2 version, because we can share one
        // from before the
        // invalidation.
        Future<String> fV5txn1 = get1AndValidate(cache, 1, context, txn1, null, "601");
        // txn2status now shares the recomputed global future, because no local copy needs to be
        // kept for it.
        get1AndValidate(cache, 1, context, txn2status, fV5txn1, "601");

        // Now invalidate again in txn1 only. We'd better keep the global cache
        // version as it is.
        cache.invalidateInTxn(1, txn1);
        // Commit the transaction again. Future version of t1 should not
        // invalidate t2's pinned
        // version.
        txn1.txnDone(true);
        txn1 = new FakeTransactionStatus();
        // This will be the first model access since the invalidation. We expect
        // an invalidation of the
        // old, globally pinned value, and then the creation and global pinning
        // of a value version.
        // Note that we don't need any txn2 version, because we can share one
        // from before the
        // invalidation.
        fV6 = get1AndValidate(cache, 1, context, txn1, null, "701");
        // An invalidation committed in txn1 must force a new global future, not reuse the previous
        // one.
        assertNotSame(fV5txn1, fV6);
        get1AndValidate(cache, 1, context, txn2status, fV6, "701");

        // Now invalidate again in txn1 only. We'd better keep the global cache
        // version as it is.
        // But we'd better keep the fact that T1 invalidated the value from T2.
        cache.invalidateInTxn(1, txn1);
        // Rollback transaction
        txn1.txnDone(false);
        txn1 = new FakeTransactionStatus();
        // we should still be able to see the last pinned value
        get1AndValidate(cache, 1, context, txn1, fV6, "701");
        get1AndValidate(cache, 1, context, txn2status, fV6, "701");

        // Handle n invalidations properly

        keys = Arrays.asList(new Integer[] { 1, 2, 3 });
        List<String> expectedStrings = Arrays.asList(new String[] { "701", "102", "103" });
        getNAndValidate(cache, keys, context, txn1, null, expectedStrings);

        cache.invalidateInTxn(2, txn1);
        cache.invalidateInTxn(3, txn2status);
        keys = Arrays.asList(new Integer[] { 1, 2, 3, 4 });
        // txn1's own invalidation of key 2 recomputes it ("202"). txn2status's invalidation of key
        // 3 does not affect txn1, which still sees "103".
        getNAndValidate(cache, keys, context, txn1, null, Arrays.asList(new String[] { "701", "202", "103", "204" }));
        // A key invalidated in this transaction is recomputed on every read ("302"). Its value is
        // not pinned until commit.
        getNAndValidate(cache, keys, context, txn1, null, Arrays.asList(new String[] { "701", "302", "103", "204" }));
        keys = Arrays.asList(new Integer[] { 1, 2, 3, 4, 5 });
        // txn2status sees the global key 2 ("102") despite txn1's change, but gets fresh values
        // for the key 3 it invalidated.
        getNAndValidate(cache, keys, context, txn2status, null, Arrays.asList(new String[] { "701", "102", "403", "204", "405" }));
        getNAndValidate(cache, keys, context, txn2status, null, Arrays.asList(new String[] { "701", "102", "503", "204", "405" }));
    }

    public void testReplaceInTxn() 
    throws TeamRepositoryException, InterruptedException, ExecutionException {
        Future<String> fV2;
        FakeTransactionStatus txn2;
        Future<String> fV2txn1;

        FakeTransactionStatus transaction1 = new FakeTransactionStatus();

        // key can't be null
        replaceInTxnAndCatch(cache, null, "v", transaction1, IllegalArgumentException.class);
        cache.helper.noInternalKey = 72;
        replaceInTxnAndCatch(cache, 72, "v", transaction1, IllegalArgumentException.class);
        cache.helper.noInternalKey = -100;

        // transaction status can't be null
        replaceInTxnAndCatch(cache, 1, "v", null, IllegalArgumentException.class);
        // transaction must be active
        replaceInTxnAndCatch(cache, 1, "v", new FakeTransactionStatus().cancel(), IllegalArgumentException.class);
        replaceInTxnAndCatch(cache, 1, "v", new FakeTransactionStatus().txnDone(false), IllegalArgumentException.class);
        replaceInTxnAndCatch(cache, 1, "v", new FakeTransactionStatus().txnDone(true), IllegalArgumentException.class);
        cache.helper.assertZero();

        // Set value for 1st time in txn
        replaceInTxnAndValidate(cache, 1, null, transaction1, context, null, "101");

        // Set value for 1st time in txn after apparently pinning the global
        // instance
        fV2 = get1AndValidate(cache, 2, context, transaction1, null, "202");

        // Since no concurrent gets, we don't really need to pass in last global
        // cache value (though
        // in reality it requires some bad luck for someone else to call get
        // after our get, but before our put
        fV2txn1 = replaceInTxnAndValidate(cache, 2, null, transaction1, context, fV2, null);

        // Inserting the value may cause the global value to be invalidated
        txn2 = new FakeTransactionStatus();
        replaceInTxnAndValidate(cache, 2, null, txn2, context, fV2, null);

        // The first transaction still sees its own replacement.
        get1AndValidate(cache, 2, context, transaction1, fV2txn1, null);

        // Same, with non-null last global values
        replaceInTxnAndValidate(cache, 1, "ABCDEF", transaction1, context, null, "101");
        replaceInTxnAndValidate(cache, 2, "DEFGH", transaction1, context, null, "202");

        // Insert value in 2nd transaction. We should still see the first
        // version in the transaction that pinned it.
        txn2 = new FakeTransactionStatus();
        replaceInTxnAndValidate(cache, 2, "GHIJ", txn2, context, null, "202");
        // txn2's replace must not affect transaction1, which keeps its own "DEFGH".
        get1AndValidate(cache, 2, context, transaction1, null, "DEFGH");
    }

	/**
	 * test getIfPresent functionality
	 */
	public void testGetIfPresent() throws Exception {
		assertNull(cache.getIfPresent(234, txn1));
		assertNull(cache.getIfPresent(234, txn1));
		IFutureValue<String> futureValue = cache.get(234, context, txn1);
		assertNotNull(futureValue);
		IFutureValue<String> cachedValue = cache.getIfPresent(234, txn1);
		assertNotNull(cachedValue);
		assertEquals(futureValue, cachedValue);
		// After invalidation in the same transaction, getIfPresent must report no value and must
		// not compute one.
		cache.invalidateInTxn(234, txn1);
		cachedValue = cache.getIfPresent(234, txn1);
		assertNull(cachedValue);
	}

    
    public void testExtraInfo() throws Exception {
        Integer key = 20;
        String expected = "120";
        Future<String> fV1;
        String value2;
        Future<String> fV2;

        fV1 = get1AndValidate(cache, key, context, null, null, expected);
        cache.helper.validateExtraInfo(key, expected.length());

        List<CacheEvent> events = cache.helper.removeEvents(null, EXTRA_INFO_CHANGED);
        assertEquals(1, events.size());

        // Replacing a value should *not* immediately invalidate the older one.
        value2 = "Another value";
        // A replace inside the transaction leaves the global value and its extra info unchanged
        // until commit.
        fV2 = replaceInTxnAndValidate(cache, key, value2, txn1, context, fV1, expected);
        cache.helper.validateExtraInfo(key, expected.length());

        // replacing in a transaction should not change the extra info
        events = cache.helper.removeEvents(null, EXTRA_INFO_CHANGED);
        assertEquals(0, events.size());

        // And the value in the transaction pin should be updated as well
        txn1.txnDone(true);
        txn1 = new FakeTransactionStatus();
        // After commit, the replaced value becomes global, its future is shared, and the extra
        // info becomes the new string's length.
        fV2 = get1AndValidate(cache, key, context, null, fV2, value2);
        cache.helper.validateExtraInfo(key, value2.length());

        // invalidate outstanding global instances when value changed

        events = cache.helper.removeEvents(null, EXTRA_INFO_CHANGED);
        assertEquals(1, events.size());

        // Drop the last reference and invalidate a different key; the
        // extra info of the collected value goes away.
        fV2 = null;
        encourageSoftReferenceGC();
        Integer key2 = key + 1;
        // Any cache operation gives the cache a chance to notice collected entries. This one
        // invalidates another key and should report that key 20's extra info has been removed.
        cache.invalidateInTxn(key2, txn1);
        cache.helper.validateExtraInfo(key, null);
        events = cache.helper.removeEvents(null, EXTRA_INFO_CHANGED);
        assertEquals(1, events.size());

    }

    private void get1AndCatch(TestCache testCache, Integer key, Context ctxt, FakeTransactionStatus txnStatus, Class<? extends Throwable> expectedException) 
    throws TeamRepositoryException, InterruptedException, ExecutionException {
        try {
            Future<String> fV = testCache.get(key, ctxt, txnStatus);
            // A non-null future is read so that failures carried inside the future also reach the
            // catch blocks. If it holds a value, the test fails.
            if (fV != null) {
                String s = fV.get();
                fail("Expected to catch " + expectedException + ", not get '" + s + "'");
            }
            fail("Expected to catch " + expectedException + ", not get null");
        } catch (RuntimeException ex) {
            // Only an exact class match counts as expected. Subclasses and any other exception are
            // rethrown, so the test fails on them.
            if (ex.getClass() == expectedException) return;
            throw ex;
        } catch (TeamRepositoryException ex) {
            if (ex.getClass() == expectedException) return;
            throw ex;
        } catch (Error ex) {
            if (ex.getClass() == expectedException) return;
            throw ex;
        }
    }
    
    private void getNAndCatch(TestCache testCache, List<Integer> keys, Context ctxt, FakeTransactionStatus txnStatus, Class<? extends Throwable> expectedException) 
    throws TeamRepositoryException {
        try {
            List<? extends Future<String>> fVs = testCache.get(keys, ctxt, txnStatus);
            fail("Expected to catch " + expectedException + ", not get " + fVs);
        } catch (RuntimeException ex) {
            if (ex.getClass() == expectedException) return;
            throw ex;
        } catch (TeamRepositoryException ex) {
            if (ex.getClass() == expectedException) return;
            throw ex;
        } catch (Error ex) {
            if (ex.getClass() == expectedException) return;
            throw ex;
        }
    }

    private void invalidateInTxnAndCatch(TestCache testCache, Integer key, FakeTransactionStatus txnStatus, Class<? extends Throwable> expectedException) 
    throws TeamRepositoryException {
        try {
            testCache.invalidateInTxn(key, txnStatus);
            fail("Expected to catch " + expectedException);
        } catch (RuntimeException ex) {
            if (ex.getClass() == expectedException) return;
            throw ex;
        } catch (Error ex) {
            if (ex.getClass() == expectedException) return;
            throw ex;
        }
    }
    
    private void replaceInTxnAndCatch(TestCache testCache, Integer key, String value, FakeTransactionStatus txnStatus, Class<? extends Throwable> expectedException) 
    throws TeamRepositoryException {
        try {
            testCache.replaceInTxn(key, value, txnStatus);
            fail("Expected to catch " + expectedException);
        } catch (RuntimeException ex) {
            if (ex.getClass() == expectedException) return;
            throw ex;
        } catch (Error ex) {
            if (ex.getClass() == expectedException) return;
            throw ex;
        }
    }
    
    private Future<String> get1AndValidate(TestCache testCache, Integer key, Context ctxt, FakeTransactionStatus txnStatus,
                            Future<String> expectedFuture, String expectedString) 
    throws TeamRepositoryException, InterruptedException, ExecutionException {
        Future<String> fV = testCache.get(key, ctxt, txnStatus);

        assertNotNull(fV);
        assertTrue(fV.isDone());
        assertFalse(fV.isCancelled());
        if (expectedFuture != null) {
            assertSame(expectedFuture, fV);
            // Don't use given expected string by calling future.get(), which
            // could cause an exception. But don't duplicate any code that
            // may throw an exception, either. Otherwise we cannot validate
            // that failed get() calls are generating and caching the
            // exceptions properly.
            expectedString = expectedFuture.get();
        } else {
            String s = fV.get();
            assertEquals(expectedString, s);
        }
        // Extra info follows only the globally shared value. Values replaced or invalidated inside
        // a transaction must not change it, so the check is skipped when this transaction has its
        // own copy.
        if (testCache.txnUsesGlobalValue(txnStatus, key)) {
            Integer expectedExtraInfo = expectedString.length() ;
            testCache.helper.validateExtraInfo(key, expectedExtraInfo);
        }
        return fV;
    }

    private List<Future<String>> getNAndValidate(TestCache testCache, List<Integer> keys, Context ctxt, FakeTransactionStatus txnStatus,
                            List<Future<String>> expectedFutures, List<String> expectedStrings) 
    throws TeamRepositoryException, InterruptedException, ExecutionException {
        if (expectedFutures != null) assertEquals(keys.size(), expectedFutures.size());
        if (expectedStrings != null) assertEquals(keys.size(), expectedStrings.size());

        List<? extends Future<String>> fVs = testCache.get(keys, ctxt, txnStatus);
        assertNotNull(fVs);
        assertEquals(keys.size(), fVs.size());
        int limit = keys.size();
        for (int ndx = 0; ndx < limit; ++ndx) {
            Future<String> expectedFuture = expectedFutures == null ? null : expectedFutures.get(ndx);
            String expectedString = expectedStrings == null ? null : expectedStrings.get(ndx);
            Future<String> fV = fVs.get(ndx);
            assertTrue(fV.isDone());
            assertFalse(fV.isCancelled());
            if (expectedFuture != null) {
                assertSame(expectedFuture, fV);
            }
            String s = fV.get();
            assertNotNull(s);
            if (expectedString != null) {
                assertEquals(expectedString, s);
            }
        }
        // The result is copied into a plain list so callers may index it or keep it.
        return new ArrayList<Future<String>>(fVs);
    }


    private Future<String> replaceInTxnAndValidate(TestCache testCache, Integer key, String value, FakeTransactionStatus txnStatus, 
                        Context ctxt, Future<String> expectedFuture, String expectedString) 
        throws TeamRepositoryException, InterruptedException, ExecutionException {
        testCache.replaceInTxn(key, value, txnStatus);
        // Replacing a value should not trigger a compute
        int before = testCache.helper.computeValueCount;
        Future<String> result = get1AndValidate(testCache, key, ctxt, txnStatus, null, value);
        int after = testCache.helper.computeValueCount;
        assertEquals(before, after);

        // Ensure expectations about last global value instance are valid
        if (ctxt != null || expectedFuture != null || expectedString != null) {
            FakeTransactionStatus txn2 = new FakeTransactionStatus();
            Future<String> fV1 = testCache.get(key, ctxt, txn2);
            if (expectedFuture != null) {
                assertSame(expectedFuture, fV1);
            } else {
                String s = fV1.get();
                assertEquals(expectedString, s);
            }
            // Verify that subsequent gets return the same value.
            Future<String> fV2 = testCache.get(key, ctxt, txn2);
            assertSame(fV1, fV2);
        }

        return result;
    }

    
    /**
     * Soft references are cleared only under memory pressure. This routine allocates 1MB blocks
     * until the collector clears one of them, up to 10000 blocks, so that cache entries held
     * softly are likely cleared as well.
     */
    private void encourageSoftReferenceGC() {
        boolean verbose = false;

        if (verbose) {
            System.out.println("encourageSoftReferenceGC ============== ENTRY ================");
        }

        // Allocate 1MB blocks held only by soft references until the
        // collector clears one of them, which suggests that other softly
        // reachable objects have been cleared as well.
        // Give up after at most 10000 steps.
        int step = 0;
        int limit = 10000;
        int elemsAllocated = 0;
        Runtime rt = Runtime.getRuntime();
        List<SoftReference<Object>> softRefs = new ArrayList<SoftReference<Object>>(limit);
        int blocksFreed = 0;
        while (step++ < limit) {
            long totalMemory = rt.totalMemory();
            long freeMemory = rt.freeMemory();
            if (verbose) {
                System.out.println("encourageSoftReferenceGC");
                System.out.printf("\t%d steps\n", step);
                System.out.printf("\t%d bytes allocated so far\n", elemsAllocated);
                System.out.printf("\t%d total memory\n", totalMemory);
                System.out.printf("\t%d free memory\n", freeMemory);
            }
            // The scan counts every cleared block. Any count above zero ends the loop before
            // another allocation is made.
            for (SoftReference<Object> softReference : softRefs) {
                Object o = softReference.get();
                if (o == null) ++blocksFreed;
            }
            if (blocksFreed > 0) {
                break; // At least one soft reference has been cleared.
                // Stop here, so we don't create more allocations.
            }
            softRefs.add(new SoftReference<Object>(new byte[1024 * 1024]));
            elemsAllocated += 1024 * 1024;
        }
        System.runFinalization();

        try {
            // The pause gives reference queues time to process, so the cache can see cleared
            // entries before the next call.
            Thread.sleep(40); // Give queues a chance to process
        } catch (InterruptedException ignored) {}
        if (verbose) {
            long totalMemory = rt.totalMemory();
            long freeMemory = rt.freeMemory();
            System.out.println("encourageSoftReferenceGC");
            System.out.printf("\tdone after %d steps\n", step);
            System.out.printf("\tallocated %d bytes\n", elemsAllocated);
            System.out.printf("\t%d blocks freed\n", blocksFreed);
            System.out.printf("\t%d total memory\n", totalMemory);
            System.out.printf("\t%d free memory\n", freeMemory);
        }
    }
    protected static final String CACHE_INVALIDATED = "cacheInvalidated";
    protected static final String CACHE_MISS = "cacheMiss";
    protected static final String CACHE_AUTO_UPDATED = "cacheAutoUpdated";
    protected static final String CACHE_ADDED = "cacheAdded";
    protected static final String CACHE_HIT = "cacheHit";
    protected static final String EXTRA_INFO_CHANGED = "extraInfoChanged";


    /**
     * This subclass resets the event counters before each operation. It also records
     * per-transaction replace and invalidate calls so the validators know whether the global value
     * applies.
     */
    private static class TestCache extends TransactionalCache<Integer, Long, String, Context, Integer> {
        private TestCache(TestCacheHelper helper) throws TeamRepositoryException {
            super(helper);
            this.helper = helper;
        }
        
        public static TestCache create() throws TeamRepositoryException {
            TestCacheHelper helper = new TestCacheHelper();
            return new TestCache(helper);
        }

        @Override
        public List<Future<String>> get(Collection<? extends Integer> keys, Context context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
            // Event counters are cleared at the start of every cache operation. Assertions
            // therefore see only the events from the most recent call, while the compute counters
            // keep accumulating until they are reset explicitly.
            helper.resetEventCounters();
            return super.get(keys, context, curTxnStatus);
        }

        @Override
        public IFutureValue<String> get(Integer key, Context context, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
            helper.resetEventCounters();
            return super.get(key, context, curTxnStatus);
        }

        @Override
        public void invalidateInTxn(Integer key, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
            helper.resetEventCounters();
            super.invalidateInTxn(key, curTxnStatus);
            // The key is marked only after the superclass call succeeds. An invalidation that
            // throws therefore leaves the global-value bookkeeping unchanged.
            setNonGlobal(curTxnStatus, key, Boolean.TRUE);
        }

        @Override
        public void invalidateInTxnIfMatching(ITransactionalCache.KeyMatcher<Integer> matcher, final Integer invalidateKey, ITransactionStatus curTxnStatus)
                throws TeamRepositoryException {
            helper.resetEventCounters();
            super.invalidateInTxnIfMatching(matcher, invalidateKey, curTxnStatus);
        }

        @Override
        public void replaceInTxn(Integer key, String value, ITransactionStatus curTxnStatus) throws TeamRepositoryException {
            helper.resetEventCounters();
            super.replaceInTxn(key, value, curTxnStatus);
            setNonGlobal(curTxnStatus, key, Boolean.TRUE);
        }

        final TestCacheHelper helper;

        /**
         * Keys are remembered per transaction, recording where that transaction has its own value
         * after invalidateInTxn or replaceInTxn. The weak keys let entries for discarded
         * transaction objects be collected.
         */
        private final Map<ITransactionStatus, Map<Integer, Boolean>> nonGlobals = new WeakHashMap<ITransactionStatus, Map<Integer, Boolean>>();

        private void setNonGlobal(ITransactionStatus curTxnStatus, Integer key, Boolean v) {
            Map<Integer, Boolean> map = nonGlobals.get(curTxnStatus);
            if (map == null) {
                map = new HashMap<Integer, Boolean>();
                nonGlobals.put(curTxnStatus, map);
            }
            map.put(key, v);
        }
        /**
         * With no transaction, or with no local change recorded for the key, reads use the global
         * value. Only a key marked TRUE for this transaction counts as local.
         */
        public boolean txnUsesGlobalValue(ITransactionStatus curTxnStatus, Integer key) {
            assertNotNull(key);
            if (curTxnStatus == null) {
                return true;
            }

            // Callers must replace a finished transaction before reading again. A done status here
            // means a test reused a stale object.
            assertFalse(curTxnStatus.isDone());
            Map<Integer, Boolean> map = nonGlobals.get(curTxnStatus);
            if (map == null) return true;
            Boolean v = map.get(key);
            if (v == Boolean.TRUE) return false;
            return true;
        }
    }

    
    /**
     * This policy derives values from the key plus a call counter, can fail on selected keys, and
     * records every cache callback as both a counter and an event.
     */
    private static class TestCacheHelper implements TransactionalCache.Policy<Integer, Long, String, Context, Integer> {
        private TestCacheHelper() {
            extraInfo = new HashMap<Integer, Integer>();

            evens = new SimpleRangeCounter();
            odds = new SimpleRangeCounter();
        }
        
        private static class SimpleRangeCounter implements Cloneable {
            
            public void addValue(int length) {
            }

            public void removeValue(int length) {
            }

        }

        private int failComputeValueKey = -100;
        private int computeValueCount = 0;

        @Override
        public String computeValue(Integer key, Context context) 
        throws TeamRepositoryException {
            computeValueCount++;
            // Each call to computeValue bumps the counter before deriving the value, so the
            // hundreds digit records which call produced it: the first call for key 1 yields
            // "101", the second "201", and so on. Tests depend on this to tell fresh computes from
            // cached futures.
            int offset = computeValueCount * 100;
            if (key == failComputeValueKey) {
                throw new TeamRepositoryException("COMPUTE_FAILS");
            }
            int v = key + offset;
            return Integer.toString(v);
        }


        private int failComputeValuesEarlyKey = -100;
        private int failComputeValuesKey = -100;
        private int computeValuesCount = 0;

        @Override
        public void computeValues(Collection<Integer> keys, Context context, TransactionalCache.ComputeCallback<Integer, String> callback)
        throws TeamRepositoryException {
            computeValuesCount++;
            // computeValues uses its own counter, separate from computeValue. Its first batch for
            // keys 1..3 yields "101","102","103", and presetting the counter to 1 makes the next
            // batch yield "2xx".
            int offset = computeValuesCount * 100;
            // This first pass throws before any callback.put, so no key in the batch receives a
            // value. It models a failure that happens before partial results exist.
            for (Integer key : keys) {
                if (key == failComputeValuesEarlyKey) {
                    throw new TeamRepositoryException("COMPUTE_COLLECTION_FAILS_EARLY");
                }
            }

            // This second pass reports values one by one and can throw midway. Keys that come
            // before the failing key have already been handed to the callback.
            for (Integer key : keys) {
                if (key == failComputeValuesKey) {
                    throw new TeamRepositoryException("COMPUTE_COLLECTION_FAILS");
                }
                int v = key + offset;
                String s = Integer.toString(v);
                callback.put(key, s);
            }
        }


        private int noInternalKey = -100;

        @Override
        public Long toInternalKey(Integer key) {
            assertNotNull(key);
            // Returning null for one chosen key simulates a key with no internal form. The cache
            // is expected to reject it with IllegalArgumentException, and for a key list it must
            // do so before computing anything.
            if (key == noInternalKey) return null;
            return key.longValue();
        }


        final List<CacheEvent> cacheEvents = new Vector<CacheEvent>();

       
        @Override
        public void cacheAdded(Integer key) {
            addedCount.incrementAndGet();
            cacheEvents.add(new CacheEvent(key, CACHE_ADDED));
        }


        @Override
        public void cacheAutoUpdated(Integer key) {
            autoUpdatedCount.incrementAndGet();
            cacheEvents.add(new CacheEvent(key, CACHE_AUTO_UPDATED));
        }


        @Override
        public void cacheHit(Integer key) {
            hitCount.incrementAndGet();
            cacheEvents.add(new CacheEvent(key, CACHE_HIT));
        }


        @Override
        public void cacheInvalidated(Integer key) {
            invalidatedCount.incrementAndGet();
            cacheEvents.add(new CacheEvent(key, CACHE_INVALIDATED));
        }


        @Override
        public void cacheMiss(Integer key) {
            missCount.incrementAndGet();
            cacheEvents.add(new CacheEvent(key, CACHE_MISS));
        }


        final AtomicInteger addedCount = new AtomicInteger(0);
        final AtomicInteger autoUpdatedCount = new AtomicInteger(0);
        final AtomicInteger hitCount = new AtomicInteger(0);
        final AtomicInteger invalidatedCount = new AtomicInteger(0);
        final AtomicInteger missCount = new AtomicInteger(0);

        public void assertZero() {
            assertEquals("computeValueCount", 0, computeValueCount);
            assertEquals("computeValuesCount", 0, computeValuesCount);
            assertEquals("addedCount", 0, addedCount.get());
            assertEquals("autoUpdatedCount", 0, autoUpdatedCount.get());
            assertEquals("hitCount", 0, hitCount.get());
            assertEquals("invalidatedCount", 0, invalidatedCount.get());
            assertEquals("missCount", 0, missCount.get());
        }
        public void resetToZero() {
            computeValueCount = 0;
            computeValuesCount = 0;
            resetEventCounters();
        }
        private void resetEventCounters() {
            addedCount.set(0);
            autoUpdatedCount.set(0);
            hitCount.set(0);
            invalidatedCount.set(0);
            missCount.set(0);
        }

        @Override
        public Integer computeExtraInfo(Integer key, String value) {
            return value.length();
        }
        private Map<Integer, Integer> extraInfo;
        private SimpleRangeCounter evens;
        private SimpleRangeCounter odds;

        @Override
        public void extraInfoChanged(Integer key, Integer oldExtraInfo, Integer newExtraInfo) {
            // Even and odd keys are tallied separately. An old value, when present, must match the
            // one recorded, and a null old value requires that nothing was recorded for the key.
            boolean isEven = (key % 2 == 0);
            SimpleRangeCounter counter = isEven ? evens : odds;
            if (oldExtraInfo != null) {
                // The identity comparison relies on the cache passing back the same Integer object
                // it received earlier. For small values, boxing caching also makes equal values
                // identical.
                assertSame(extraInfo.get(key), oldExtraInfo);
                counter.removeValue(oldExtraInfo);
            } else {
                assertNull(extraInfo.get(key));
                assertFalse(extraInfo.containsKey(key));
            }
            if (newExtraInfo != null) {
                extraInfo.put(key, newExtraInfo);
                counter.addValue(newExtraInfo);
            } else {
                extraInfo.remove(key);
            }
            cacheEvents.add(new ExtraInfoEvent(key, oldExtraInfo, newExtraInfo));
        }
        public void validateExtraInfo(Integer key, Integer expectedExtraInfo) {
            Integer actualExtraInfo = extraInfo.get(key);
             assertEquals(expectedExtraInfo, actualExtraInfo);
        }

        /**
         * Events that match are removed from the log, so a later call sees only newer events. A
         * null key or null name matches any value.
         */
        private List<CacheEvent> removeEvents(final Integer key, final String eventName) {
            List<CacheEvent> result = new ArrayList<CacheEvent>();
            Iterator<CacheEvent> iterator = cacheEvents.iterator();
            while (iterator.hasNext()) {
                CacheEvent ev = iterator.next();
                if (key == null || key.equals(ev.key)) {
                    if (eventName == null || eventName.equals(ev.eventName)) {
                        result.add(ev);
                        iterator.remove();
                    }
                }
            }
            return result;
        }

    }

    private static class CacheEvent {
        final Integer key;
        final String eventName;
        public CacheEvent(Integer key, String eventName) {
            this.key = key;
            this.eventName = eventName;
        }
    }
    private static class ExtraInfoEvent extends CacheEvent {
        final Integer oldExtraInfo;
        final Integer newExtraInfo;
        public ExtraInfoEvent(Integer key, Integer oldExtraInfo, Integer newExtraInfo) {
            super(key, EXTRA_INFO_CHANGED);
            this.oldExtraInfo = oldExtraInfo;
            this.newExtraInfo = newExtraInfo;
        }
    }
}
