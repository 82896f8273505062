package com.ibm.team.repository.jdbcdriver.internal.db2z;

import com.ibm.team.repository.jdbcdriver.internal.db2.Db2ProviderInfo;

/**
 * Describes DB2 for z/OS: it has DB2's dummy table and reports a full transaction log as DB2 does.
 */
public class Db2zProviderInfo extends Db2ProviderInfo {
    /**
     * All behaviour comes from Db2ProviderInfo; this class overrides nothing.
     */
    public Db2zProviderInfo() {
        super();
    }
}
