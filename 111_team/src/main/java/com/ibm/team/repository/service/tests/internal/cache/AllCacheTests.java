/*
 * Groups the cache test classes into one JUnit 3 suite. suite() returns a new instance whose
 * constructor adds each class in the order listed.
 */
package com.ibm.team.repository.service.tests.internal.cache;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllCacheTests extends TestSuite {

    public AllCacheTests() {

        addTestSuite(BasicTransactionalCacheTests.class);
        addTestSuite(TransactionalListCacheTest.class);
        addTestSuite(TransactionalCollectionSerializerTests.class);

        addTestSuite(DistributedTransactionalCacheTests.class);

        addTestSuite(ThreadedTransactionalCacheTests.class);
    }

    public static Test suite() {
        return new AllCacheTests();
    }

}
