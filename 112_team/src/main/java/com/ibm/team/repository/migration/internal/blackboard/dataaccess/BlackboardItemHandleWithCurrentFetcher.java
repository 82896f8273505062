package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Like {@link BlackboardItemHandleFetcher} for rows that also hold the current flag (after the
 * handle's columns): the states of an item come back with the current state last, so importing
 * them in order leaves the current state current.
 */
public class BlackboardItemHandleWithCurrentFetcher extends BlackboardItemHandleFetcher {

    private final List<IItemHandle> currentHandles = new ArrayList<IItemHandle>();

    public BlackboardItemHandleWithCurrentFetcher(ResultSet resultSet, boolean includeStateId) {
        super(resultSet, includeStateId);
    }

    @Override
    protected void addRow() throws SQLException, InternalRepositoryException {
        IItemHandle handle = readHandle();
        // A flag of 1 marks the current state; it is held back in its own list so it comes out
        // last.
        if (resultSet.getInt(getColumnAfterHandle()) == 1) {
            currentHandles.add(handle);
        } else {
            getHandles().add(handle);
        }
    }

    @Override
    public List<IItemHandle> getItemHandles() {
        // Copies the non-current handles, then appends the current ones. For example, rows
        // A(current), B, C give B, C, A.
        List<IItemHandle> handles = new ArrayList<IItemHandle>(getHandles());
        handles.addAll(currentHandles);
        return handles;
    }
}
