/*
 * Row receiver that appends every row from all four receive callbacks to one list in arrival
 * order, without recording which operation produced it. The collection key and child-end flag of
 * deletes are dropped. transactionTime gives null and createIRE returns a fixed dummy exception.
 */
package com.ibm.team.repository.service.tests.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * CollectingRowReciever is a row receiver that simply collects all of the
 * rows in a List and returns that list from getRows().
 */
class CollectingRowReciever implements IRowReceiver {

    /**
     * The list is never cleared, so reusing one receiver across several saves accumulates rows
     * from all of them.
     */
    private List<IRow> rows = new ArrayList<IRow>();
    
    @Override
    public void receiveDelete(IRow row, int deleteCollectionsKey, boolean isChildEnd) throws TeamRepositoryException {
        rows.add(row);
    }

    public void receiveEarlyUpdate(IRow row) throws TeamRepositoryException {
        rows.add(row);
    }

    public void receiveInsert(IRow row) throws TeamRepositoryException {
        rows.add(row);
    }

    @Override
    public void receiveUpdate(IRow row) throws TeamRepositoryException {
        rows.add(row);
    }

    @Override
    public Timestamp transactionTime() {
        return null;
    }
    
    /**
     * Returns the live list, not a copy, so rows received later appear in it and any changes the
     * caller makes to it affect this receiver.
     */
    public List<IRow> getRows() {
        return rows;
    }
    
    public InternalRepositoryException createIRE(String connId, String sql, IRow row, SQLException exp) {
        return new InternalRepositoryException("dummy");
    }

}
