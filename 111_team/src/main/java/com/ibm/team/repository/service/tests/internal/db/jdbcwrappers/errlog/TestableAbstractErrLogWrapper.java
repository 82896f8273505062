/*
 * AbstractErrLogWrapper subclass that supplies a DummyDbProvider, returns no connection, and makes
 * logAndReturnException public so the tests can call it directly.
 */
package com.ibm.team.repository.service.tests.internal.db.jdbcwrappers.errlog;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.jdbcwrappers.errlog.AbstractErrLogWrapper;

import java.sql.Connection;
import java.sql.SQLException;

class TestableAbstractErrLogWrapper extends AbstractErrLogWrapper {
    private IDbProvider provider;    
    
    public TestableAbstractErrLogWrapper() {
        super();
        // One provider per wrapper, returned by every getProvider call.
        provider = new DummyDbProvider();
    }

    @Override
    protected Connection getConnection() {
        return null;
    }
    
    @Override
    protected IDbProvider getProvider() {
        return provider;
    }
    
    // Make a public version in the test case
    @Override
    public SQLException logAndReturnException(String sql, SQLException ex, Object ...parameters) {
        // The varargs array is passed on unchanged, so parameter indices in the log follow
        // argument order.
        return super.logAndReturnException(sql, ex, parameters);
    }
}
