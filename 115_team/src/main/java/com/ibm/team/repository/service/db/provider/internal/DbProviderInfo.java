/*
 * A single enum constant holds the current database provider's information and forwards each query
 * to it. Every read and write of the wrapped value locks that constant, so a swap never
 * interleaves with a query.
 */
package com.ibm.team.repository.service.db.provider.internal;

import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.SQLException;

/**
 * Provides information about the current database provider.
 */
public enum DbProviderInfo implements IDbProviderInfo {
    CURRENT;

    private IDbProviderInfo wrappedProviderInfo;

    public synchronized void setWrappedProviderInfo(IDbProviderInfo wrapped) {
        wrappedProviderInfo = wrapped;
    }
    
    /**
     * Makes the given provider's information the current one.
     */
    public void updateWrappedProviderInfo(IDbProvider provider) {
        // Not locked here; the lock is taken inside the setter it calls.
        setWrappedProviderInfo(provider.getProviderInfo());
    }

    public synchronized void clearWrappedProviderInfo() {
        wrappedProviderInfo = null;
    }

    @Override
    public synchronized boolean isPossibleTransactionLogOverflowException(SQLException e) {
        // With nothing installed, or after clearing, queries answer false and null.
        if (wrappedProviderInfo == null) {
            return false;
        }
        return wrappedProviderInfo.isPossibleTransactionLogOverflowException(e);
    }

    @Override
    public synchronized String getDummyTable() {
        if (wrappedProviderInfo == null) {
            return null;
        }
        return wrappedProviderInfo.getDummyTable();
    }

}
