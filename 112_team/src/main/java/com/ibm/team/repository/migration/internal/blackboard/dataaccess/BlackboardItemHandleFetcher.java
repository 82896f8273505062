package com.ibm.team.repository.migration.internal.blackboard.dataaccess;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads item handles from the rows of a blackboard query whose columns are the item id, the state
 * id (when the states are included) and the database id of the item type.
 */
public class BlackboardItemHandleFetcher {

    protected final ResultSet resultSet;
    protected final boolean includeStateId;
    private final List<IItemHandle> itemHandles = new ArrayList<IItemHandle>();

    public BlackboardItemHandleFetcher(ResultSet resultSet, boolean includeStateId) {
        this.resultSet = resultSet;
        this.includeStateId = includeStateId;
    }

    public void execute() throws InternalRepositoryException {
        try {
            while (resultSet.next()) {
                addRow();
            }
        } catch (SQLException e) {
            throw new InternalRepositoryException(e.getMessage(), e);
        }
    }

    /**
     * Adds the handle of the current row.
     */
    protected void addRow() throws SQLException, InternalRepositoryException {
        itemHandles.add(readHandle());
    }

    protected IItemHandle readHandle() throws SQLException, InternalRepositoryException {
        UUID itemId = UUID.valueOf(resultSet.getString(1));
        // Columns are the item id in 1, the optional state id in 2, then the type's database id.
        int column = 2;
        // Stays null when state ids are excluded, so the handle carries no state.
        UUID stateId = null;
        if (includeStateId) {
            stateId = UUID.valueOf(resultSet.getString(column++));
        }
        // The type id is in column 2 without states and in column 3 with them.
        ItemType type = ItemTypesToDBIDs.INSTANCE.getType(resultSet.getInt(column));
        return type.createItemHandle(itemId, stateId);
    }

    /**
     * The number of the column after the handle's columns.
     */
    protected int getColumnAfterHandle() {
        // Must stay in step with readHandle: id, then the optional state id, then the type id, so
        // the next column is 3, or 4 with states.
        return includeStateId ? 4 : 3;
    }

    /**
     * Returns the live list so subclasses can add to it.
     */
    protected List<IItemHandle> getHandles() {
        return itemHandles;
    }

    /**
     * Returns the live list, not a copy, in query row order.
     */
    public List<IItemHandle> getItemHandles() {
        return itemHandles;
    }
}
