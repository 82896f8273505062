/*
 * Checks that ContextMembersCache stops reporting a context as public once setPublic marks it
 * private. The cache reaches data only through the transaction service of the
 * ContextManagerService it is given, so the test swaps that service for proxies. runInTransaction
 * runs the passed runnable against a fake database that lists the contexts in a shared list. The
 * test clears that list before calling setPublic.
 */
package com.ibm.team.repository.service.internal.permission.read.impl;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.permission.read.dataaccess.IItemContextMediator;
import com.ibm.team.repository.service.internal.rdb.StaticTransactionStatus;

class ContextMembersCacheTest {

    /** Transactions run against a database that lists the given contexts, e.g. as the public ones. */
    private static IInternalTransactionService transactions(List<String> publicContexts) {
        // Every call on the fake database returns a new copy of publicContexts. Later changes to
        // the list therefore show in later fetches, but not in a list the cache already holds.
        Object db = Proxy.newProxyInstance(ContextMembersCacheTest.class.getClassLoader(),
                new Class<?>[] { IRepositoryDataMediator.class, IItemContextMediator.class },
                (proxy, method, args) -> new ArrayList<String>(publicContexts)); // fetch*Contexts
        StaticTransactionStatus running = new StaticTransactionStatus(true, false);
        // Any method other than the two handled throws UnsupportedOperationException, so the test
        // fails if the cache uses more of the service.
        return (IInternalTransactionService) Proxy.newProxyInstance(ContextMembersCacheTest.class.getClassLoader(),
                new Class<?>[] { IInternalTransactionService.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getCurrentTransactionStatus":
                        return running;
                    case "runInTransaction":
                        // args[1] is the runnable; it runs at once against the fake database, and
                        // its result becomes the transaction's result.
                        return ((IRepositoryRunnable<?>) args[1]).run((IRepositoryDataMediator) db);
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void contextMadePrivateIsNoLongerPublic() throws Exception {
        UUID project = UUID.generate();
        List<String> publicContexts = new ArrayList<String>(Collections.singletonList(project.getUuidValue()));
        IInternalTransactionService transactions = transactions(publicContexts);
        ContextMembersCache cache = new ContextMembersCache(new ContextManagerService() {
            @Override
            IInternalTransactionService getInternalTransactionService() {
                return transactions;
            }
        }, null, "contexts");
        assertTrue(cache.isPublic(project));

        publicContexts.clear();
        cache.setPublic(project, false, Collections.<String> emptyList());

        assertFalse(cache.isPublic(project));
    }
}
