package com.ibm.team.repository.jdbcdriver.internal.db2;

import com.ibm.team.repository.common.util.NLS;

/**
 * A lock named in a deadlock event: held by a participant or requested by it.
 */
public class Lock {
    private final String lockName;
    private final String mode;
    private final String objectType;
    private final String tableSchema;
    private final String tableName;

    /**
     * @param lockName the internal name of the lock
     * @param mode the lock mode (e.g. X, S, IX)
     * @param objectType what is locked (e.g. ROW, TABLE)
     * @param tableSchema schema of the locked table, or null
     * @param tableName locked table, or null
     */
    public Lock(String lockName, String mode, String objectType, String tableSchema, String tableName) {
        this.lockName = lockName;
        this.mode = mode;
        this.objectType = objectType;
        this.tableSchema = tableSchema;
        this.tableName = tableName;
    }

    public String getLockName() {
        return lockName;
    }

    public String getMode() {
        return mode;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getTableSchema() {
        return tableSchema;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * For example "X lock on ROW of REPOSITORY.ITEM_STATES (name 0x0002...)".
     */
    @Override
    public String toString() {
        // The schema and table are trimmed only when both are present. Without a schema the table
        // name is used as it stands; without a table the text is "?". Schema "REPOSITORY " and
        // table "ITEM_STATES" give "REPOSITORY.ITEM_STATES".
        String table = tableName == null ? "?" : (tableSchema == null ? tableName : tableSchema.trim() + '.' + tableName.trim()); //$NON-NLS-1$
        return NLS.bind("{0} lock on {1} of {2} (name {3})", mode, new Object[] { objectType, table, lockName }); //$NON-NLS-1$
    }
}
