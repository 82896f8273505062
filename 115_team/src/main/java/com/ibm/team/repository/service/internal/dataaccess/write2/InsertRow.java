/*
 * Pairs a prepared INSERT's SQL with a binder that sets its parameters when setParameters is
 * called. Values are therefore read at binding time, not at construction.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.ItemHandle;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;

import java.sql.PreparedStatement;

/**
 * One row inserted by a prepared INSERT of a mapped table; the binder sets its parameters.
 */
class InsertRow extends AbstractRow {

    interface Binder {
        void bind(PreparedStatement ps) throws TeamRepositoryException;
    }

    private final String sql;

    private final Binder binder;

    InsertRow(String sql, ItemHandle handle, Binder binder) {
        // The handle may be null; both collection row generators pass null.
        super(handle);
        this.sql = sql;
        this.binder = binder;
    }

    @Override
    public String getSQL() {
        return this.sql;
    }

    @Override
    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        // Any TeamRepositoryException from the binder propagates unchanged.
        this.binder.bind(ps);
    }
}
