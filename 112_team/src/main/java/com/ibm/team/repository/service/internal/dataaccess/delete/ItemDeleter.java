package com.ibm.team.repository.service.internal.dataaccess.delete;

import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.dataaccess.IDataAccessConstants;
import com.ibm.team.repository.service.internal.dataaccess.IRow;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;

import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

/**
 * A collection of prepared-sql statements for deleting an Item's state
 * 
 */
public class ItemDeleter implements IDataAccessConstants {

    static final String ITEMID = "itemId";
    static final String STMTS_FOR_CLASS = "DELETE statements for Item class %s:\n";
    static final String NL = "\n";

    static final String ITEM_NOT_FOUND_MSG = Messages.getServerString("ItemDeleter.itemNotFound");

    private final EClass itemClazz;

    /**
     * The prepared SQL statements for deleting 'snapshots belonging to the Item'
     */
    private final StatementAndDepth[] deleteItemORMStatements;

    /**
     * Statements are kept deepest first, so child rows are removed before the rows they refer to;
     * equal depths keep their list order.
     */
    ItemDeleter(EClass itemClazz, List/* <StatementAndDepth> */statementsAndDepths) {
        this.itemClazz = itemClazz;
        deleteItemORMStatements = new StatementAndDepth[statementsAndDepths.size()];
        statementsAndDepths.toArray(deleteItemORMStatements);
        // sort the prepared delete statements from maxDepth to minDepth
        Arrays.sort(deleteItemORMStatements, new Comparator() {
            public int compare(Object o1, Object o2) {
                StatementAndDepth sad1 = (StatementAndDepth) o1;
                StatementAndDepth sad2 = (StatementAndDepth) o2;
                // Subtraction is only safe while depths stay small, far below the int overflow
                // range.
                return sad2.depth - sad1.depth;
            }
        });
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append(String.format(STMTS_FOR_CLASS, itemClazz.getName()));
        for (int i = 0; i < deleteItemORMStatements.length; i++) {
            StatementAndDepth sad = deleteItemORMStatements[i];
            buf.append(sad).append(NL);
        }

        return buf.toString();
    }

    /**
     * Deletes the rows of statements with depth &lt;= 1 or with a unique index.
     * 
     * @param handle
     *            the item to delete.
     * @param rr
     *            receives the delete rows.
     * @param validateRootDeletion
     *            if the rows to erase no longer exist then throw
     *            ItemNotFoundException
     * 
     * 
     */
    public void foregroundDeleteItem(ItemHandle handle, IRowReceiver rr, boolean validateRootDeletion) throws TeamRepositoryException {
        for (int i = 0; i < deleteItemORMStatements.length; i++) {
            StatementAndDepth elem = deleteItemORMStatements[i];
            // The foreground and background filters are exact complements, so together they cover
            // each statement once.
            if (elem.depth <= 1 || elem.hasUniqueIndex) {
                IRow row;
                if (validateRootDeletion && elem.depth <= 1) {
                    row = new DeleteRoots(handle, elem.sqlStatement);
                } else {
                    row = new DeleteRows(handle, elem.sqlStatement);
                }
                rr.receiveDelete(row, elem.depth, false);
            }
        }
    }

    /**
     * Deletes the rows of statements with depth &gt; 1 and no unique index,
     * which are not deleted in the foreground.
     * 
     * @param handle
     *            the item to delete.
     * @param rr
     *            receives the delete rows.
     * @param validateRootDeletion
     *            not used
     * 
     */
    public void backgroundDeleteItem(ItemHandle handle, IRowReceiver rr, boolean validateRootDeletion) throws TeamRepositoryException {
        for (int i = 0; i < deleteItemORMStatements.length; i++) {
            StatementAndDepth elem = deleteItemORMStatements[i];
            if (elem.depth > 1 && !elem.hasUniqueIndex ) {
                IRow row = new DeleteRows(handle, elem.sqlStatement);
                rr.receiveDelete(row, elem.depth, false);
            }
        }
    }

    /**
     * Deletes all states of the item using every statement, deepest first.
     * 
     * @param handle
     * @param rr
     * @param isPartOfUpdate
     * @param validateRootDeletion
     *            if the root rows to erase no longer exist then throw
     *            ItemNotFoundException
     * @throws TeamRepositoryException
     */
    public void deleteAllStatesOfItemORM(ItemHandle handle, IRowReceiver rr, boolean isPartOfUpdate, boolean validateRootDeletion) throws TeamRepositoryException {
        for (int i = 0; i < deleteItemORMStatements.length; i++) {
            StatementAndDepth elem = deleteItemORMStatements[i];
            IRow row;
            // Only the depth 1 statements check that something was deleted; all deeper statements
            // ignore the row count.
            if (elem.depth == 1 && validateRootDeletion) {
                row = new DeleteRoots(handle, elem.sqlStatement);
            } else {
                row = new DeleteRows(handle, elem.sqlStatement);
            }
            rr.receiveDelete(row, elem.depth, isPartOfUpdate);

        }
    }

    private static class DeleteRows extends AbstractRow {

        private final String sqlStatement;

        /**
         * Constructs a delete row for the item
         * 
         * @param handle
         * @param sqlStatement
         */
        public DeleteRows(ItemHandle handle, String sqlStatement) {
            super(handle);
            this.sqlStatement = sqlStatement;
        }

        public String getSQL() {
            return sqlStatement;
        }

        public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
            // Every statement takes exactly one parameter, the item id.
            setUUID(ps, ITEMID, 1, handle.getItemId());
        }

        public void validateResult(int numRowsEffected) throws TeamRepositoryException {
            // by default, the result of the delete is not checked.
        }
    }

    private static class DeleteRoots extends DeleteRows {

        public DeleteRoots(ItemHandle handle, String sqlStatement) {
            super(handle, sqlStatement);
        }

        /**
         * Zero rows deleted means the item is not there.
         */
        public void validateResult(int numRowsDeleted) throws TeamRepositoryException {
            if (numRowsDeleted > 0)
                return;
            // no root row was deleted, so the item was not found.
            throw new ItemNotFoundException(NLS.bind(ITEM_NOT_FOUND_MSG, handle));
        }
    }

    static class StatementAndDepth {
        /**
         * a delete statement for deleting the states of an itemHandle
         */
        final String sqlStatement;
        /**
         * The depth of the statement.
         */
        final int depth;
        /**
         * Whether there is a unique index; such statements are run in the foreground
         * regardless of their depth.
         */
        final boolean hasUniqueIndex;

        public StatementAndDepth(String sqlStatement, int depth, boolean hasUniqueIndex) {
            this.sqlStatement = sqlStatement;
            this.depth = depth;
            this.hasUniqueIndex = hasUniqueIndex;
        }

        public String toString() {
            StringBuffer b = new StringBuffer();
            b.append("[").append(depth).append("]").append(" ").append(sqlStatement);
            return b.toString();
        }
    }
}
