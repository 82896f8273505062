/*
 * No-op row receiver in which every receive callback discards its row, transactionTime returns
 * null and createIRE ignores its arguments and builds a fixed "dummy" exception. The save tests
 * pass it to saveState when only the absence of an exception matters and the rows produced are
 * never examined.
 */
package com.ibm.team.repository.service.tests.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;

import java.sql.SQLException;
import java.sql.Timestamp;

public class BasicRowReceiver implements IRowReceiver {

    @Override
    public void receiveDelete(IRow row, int deleteCollectionsKey,
            boolean isChildEnd) throws TeamRepositoryException {
    }

    public void receiveEarlyUpdate(IRow row) throws TeamRepositoryException {
    }

    public void receiveInsert(IRow row) throws TeamRepositoryException {
    }

    @Override
    public void receiveUpdate(IRow row) throws TeamRepositoryException {
    }

    @Override
    public Timestamp transactionTime() {
        // Callers that ask for a transaction time get null rather than a timestamp.
        return null;
    }
    
    public InternalRepositoryException createIRE(String connId, String sql, IRow row, SQLException exp) {
        return new InternalRepositoryException("dummy");
    }

}
