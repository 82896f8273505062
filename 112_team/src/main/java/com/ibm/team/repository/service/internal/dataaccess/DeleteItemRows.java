package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.util.NLS;

import java.sql.PreparedStatement;

/**
 * The Row implementation for deleting information when an
 * Item is deleted. The rows are identified by the item id of
 * the handle passed as a parameter to the DeleteItemRows.
 */
public class DeleteItemRows extends AbstractRow implements IDataAccessConstants {

    static final String UNEXPECTED_NUMBER_MSG = 
        Messages.getServerString("DeleteItemRows.unexpectedNumberOfRows");
    
    final String STMT;
    final int minimumExpectedRows;
    final int maximumExpectedRows;
    
    public DeleteItemRows(ItemHandle handle, String table, String idColumn, 
            int minimumExpectedRows, int maximumExpectedRows) {
        super(handle);
        
        // Table and column names are wrapped in braces because needsRewrite returns true and the
        // query rewriter processes the statement before it runs.
        STMT = deleteStmt(table, idColumn);
        this.minimumExpectedRows = minimumExpectedRows;
        this.maximumExpectedRows = maximumExpectedRows;
    }
        
    private String deleteStmt(String table, String idColumn) {
        StringBuffer b = new StringBuffer();
        b.append("DELETE FROM ") //$NON-NLS-1$
            .append("{").append(table).append("}") //$NON-NLS-1$ //$NON-NLS-2$
            .append(" WHERE ") //$NON-NLS-1$//NOT NLS
            .append("{").append(idColumn).append("}") //$NON-NLS-1$ //$NON-NLS-2$
            .append(" = ?"); //$NON-NLS-1$
        return b.toString();
    }
    
    public DeleteItemRows(ItemHandle handle, String table, String idColumn) {
        // The default range from 0 to Integer.MAX_VALUE accepts any row count, including none.
        this(handle, table, idColumn, 0, Integer.MAX_VALUE);
    }
    
    public String getSQL() {
        return STMT;
    }

    public boolean needsRewrite() {
        return true;
    }

    public void setParameters(PreparedStatement ps) throws InternalRepositoryException {
        // Parameter index 1 binds the single "?" in the statement to the item id of the handle.
        setUUID(ps, "ITEM_UUID", 1, handle.getItemId()); //$NON-NLS-1$
    }

    public void validateResult(int result) throws TeamRepositoryException {
        // An exact expectation of one row is delegated to oneOrNotFound. Every other range is
        // checked inclusively below.
        if (minimumExpectedRows == 1 && maximumExpectedRows == 1) {
            oneOrNotFound(result);
        }
        else if (!(minimumExpectedRows <= result && result <= maximumExpectedRows)) {
            throw new ItemNotFoundException(NLS.bind(UNEXPECTED_NUMBER_MSG, 
                    Integer.valueOf(result), handle));
        }
    }

    /**
     * It receives the row ITEM_TYPES for deletion.
     * 
     * @param handle
     * @param rr
     */
    public static void deleteItemTypeRow(ItemHandle handle, IRowReceiver rr)
        throws TeamRepositoryException
    {
        // With minimum and maximum both 1, the delete must remove exactly one type row for the
        // item.
        IRow row = new DeleteItemRows(handle, "REPOSITORY.ITEM_TYPES", "ITEM_UUID", 1, 1); //$NON-NLS-1$ //$NON-NLS-2$
        rr.receiveDelete(row, 0 /*depth*/, false /*partOfUpdate*/);
    }

    /**
     * It receives the row ITEM_CURRENTS for deletion.
     * 
     * @param handle
     * @param rr
     */
    public static void deleteCurrentStateIdRow(ItemHandle handle, IRowReceiver rr) 
        throws TeamRepositoryException
    {
        IRow row = new DeleteItemRows(
                handle, "REPOSITORY.ITEM_CURRENTS", "ITEM_UUID", 1, 1); //$NON-NLS-1$ //$NON-NLS-2$
        // Passing true puts this delete in the early delete phase, so it runs before the inserts
        // of the same receiver.
        rr.receiveDelete(row, 0 /*depth*/, true /*partOfUpdate*/);
    }
    /**
     * It receives the row ITEM_STATES for deletion.
     * 
     * @param handle
     * @param rr
     */
    public static void deleteAllStatesOfItem(
        ItemHandle handle,
        int maxRowsDeleted,
        IRowReceiver rr)
    throws TeamRepositoryException
    {
        // The minimum of 1 means deleting an item that has no state rows fails validation.
        IRow row = new DeleteItemRows(handle, "REPOSITORY.ITEM_STATES", "ITEM_UUID", 1, maxRowsDeleted); //$NON-NLS-1$ //$NON-NLS-2$
        rr.receiveDelete(row, 0 /*depth*/, false /*partOfUpdate*/);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuffer b = new StringBuffer();
        b.append(this.getClass().getSimpleName())
            .append("(") //$NON-NLS-1$
            .append("ITEM_UUID") //$NON-NLS-1$
            .append(" = ") //$NON-NLS-1$
            .append(this.getHandle().getItemId())
            .append(")"); //$NON-NLS-1$
        return b.toString();
    }
    
}
