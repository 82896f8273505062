/*
 * Describes one delete of a contiguous block of positions from a multivalued feature's table, for
 * a single parent, as a row the write layer can execute. getSQL builds the statement from the
 * table map, and setParameters binds the parent, the start and the end in that order.
 * validateResult then demands that exactly one row per position was removed. Entries compare equal
 * by table map, parent and range.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;

import java.sql.PreparedStatement;
import java.util.Locale;

public class DeleteBlockEntry extends AbstractRow {
    
    /**
     * Positions form a half-open range: the start is included and the end is not, so start 3 and
     * end 7 cover positions 3, 4, 5 and 6.
     */
    private static final String DELETE = "DELETE FROM %s WHERE %s = ? AND (%s >= ? AND %s < ?)"; //$NON-NLS-1$

    private static final String DELETEBLOCKENTRY_TO_STRING = "DeleteBlock[start=%d, end=%d, table=%s, parent=%s]"; //$NON-NLS-1$

    private static final String PARENT_UUID = "PARENT_UUID"; //$NON-NLS-1$

    private static final String BLOCK_START = "BLOCK_START"; //$NON-NLS-1$

    private static final String BLOCK_END = "BLOCK_END"; //$NON-NLS-1$
    
    private final int blockStart;
    
    private final int blockEnd;
    
    private final UUID oldParentId;
    
    private final MultivaluedFeatureMap tableMap;

    public DeleteBlockEntry(MultivaluedFeatureMap tableMap, int blockStart, int blockEnd, UUID oldParentId) {
        // No item handle is attached; the block is identified only by its parent, table and range.
        super((ItemHandle)null);
        this.tableMap = tableMap;
        this.blockStart = blockStart;
        this.blockEnd = blockEnd;
        this.oldParentId = oldParentId;
    }
    
    public String getSQL() {
        String qualifiedTable = tableMap.getTableMap().getQualifiedName();
        String parentIdColumn = tableMap.getChildTableMap().getParentKeyColumn().getDbName();
        String positionColumn = tableMap.getPositionColumn().getDbName();
        // The position column fills both of the last two placeholders, once for each bound of the
        // range, and formatting uses a fixed locale.
        return String.format(Locale.ENGLISH, DELETE, qualifiedTable, parentIdColumn, positionColumn, positionColumn);
    }
    
    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        // Bind indexes 1, 2 and 3 must match the order of the placeholders in DELETE: parent key,
        // lower bound, upper bound.
        setUUID(ps, PARENT_UUID, 1, oldParentId);
        setInt(ps, BLOCK_START, 2, blockStart);
        setInt(ps, BLOCK_END, 3, blockEnd);
    }
    
    @Override
    public void validateResult(int result) throws TeamRepositoryException {
        // The expected count is the width of the range, so start 3 and end 7 must delete exactly 4
        // rows. Any other count, more or fewer, raises an exception whose message carries the SQL
        // and every bound value.
        if (result != blockEnd - blockStart) {
            InternalRepositoryException ex = new InternalRepositoryException(NLS.bind(
                    "CRJAZ0438I Block delete operation failed;\n SQL = {0}\n PARENT_UUID = {1}\n POSITION_START = {2}\n POSITION_END = {3}\n {4} rows deleted when {5} were expected.", //$NON-NLS-1$
                    getSQL(), oldParentId, blockStart, blockEnd, result, blockEnd - blockStart));
            ex.setData(getHandle());
            throw ex;
        }
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + blockEnd;
        result = prime * result + blockStart;
        result = prime * result + ((oldParentId == null) ? 0 : oldParentId.hashCode());
        result = prime * result + ((tableMap == null) ? 0 : tableMap.hashCode());
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DeleteBlockEntry other = (DeleteBlockEntry)obj;
        if (blockEnd != other.blockEnd)
            return false;
        if (blockStart != other.blockStart)
            return false;
        if (oldParentId == null) {
            if (other.oldParentId != null)
                return false;
        } else if (!oldParentId.equals(other.oldParentId))
            return false;
        if (tableMap == null) {
            if (other.tableMap != null)
                return false;
        } else if (!tableMap.equals(other.tableMap))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return String.format(DELETEBLOCKENTRY_TO_STRING, blockStart, blockEnd, tableMap.getTableMap().getQualifiedName(),
                oldParentId.getUuidValue());
    }

}
