package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

/**
 * Base of the rows of a configuration-aware type's version table: one row per item state that a
 * configuration holds (IS_CURRENT 1 for the configuration's current state, 0 for earlier ones, 2
 * for a mark that the item was deleted in the configuration), with the time the row was created.
 */
abstract class AbstractVersionRow extends AbstractRow {

    /** IS_CURRENT of a configuration's earlier states. */
    static final int NOT_CURRENT = 0;

    /** IS_CURRENT of a configuration's current state. */
    static final int CURRENT = 1;

    /** IS_CURRENT of the mark that the item was deleted in the configuration. */
    static final int DELETED = 2;

    /**
     * The version table supplies the physical table and column names, so the subclasses' SQL
     * follows the table's mapping.
     */
    protected final Table versionTable;

    AbstractVersionRow(ItemHandle handle, Table versionTable) {
        super(handle);
        this.versionTable = versionTable;
    }

    /**
     * @return the database name of the version table's column
     */
    protected String col(String logicalName) {
        // Statements use these database names. The logical names stay in the setter calls, where
        // they only label failures.
        return versionTable.getColumnName(logicalName);
    }

    protected String table() {
        return versionTable.getQualifiedName();
    }
}
