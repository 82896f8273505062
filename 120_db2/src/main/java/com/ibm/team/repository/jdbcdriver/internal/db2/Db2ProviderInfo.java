/*
 * Gives DB2-specific answers to the provider interface: whether an SQLException chain holds error
 * code -964, which dummy table to select from, and that inline selects need no aliases.
 */
package com.ibm.team.repository.jdbcdriver.internal.db2;

import com.ibm.team.repository.service.db.provider.internal.IDbProviderInfo;

import java.sql.SQLException;

public class Db2ProviderInfo implements IDbProviderInfo {
    public Db2ProviderInfo() {
    }

    @Override
    public boolean isPossibleTransactionLogOverflowException(SQLException e) {
        if (e.getErrorCode() == -964) {
            return true;
        }
        SQLException next = e.getNextException();
        if (next == null) {
            return false;
        }
        // Recursing down the getNextException chain makes any linked exception with -964 count;
        // the search stops at the first null.
        return isPossibleTransactionLogOverflowException(next);
    }

    @Override
    public String getDummyTable() {
        return "sysibm.sysdummy1";
    }

    public boolean requiresAliasesForInlineSelects() {
        return false;
    }

}
