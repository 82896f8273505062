/*
 * Builds and binds a single UPDATE for one row of a mapped table, setting only the columns
 * recorded as changed. Callers add ColumnChange entries and may add a second key. getSQL then
 * produces the statement text, and setParameters binds values in the same order: changed columns
 * first, then the id, then the second id. Binding picks a path per column by JDBC type. Strings,
 * timestamps and dates go through the current database provider, and floating and decimal values
 * are checked before a generic bind.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.dataaccess.AbstractRow;
import com.ibm.team.repository.service.internal.rdb.DbDataValidityUtil;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

public class RowChange extends AbstractRow {

    static final String STRING_TOO_LARGE_MSG = Messages.getServerString("RowChange.stringTooLarge"); //$NON-NLS-1$

    static final String FAILED_PARM_MSG = Messages.getServerString("RowChange.failedToSetParm"); //$NON-NLS-1$

    static final String CHAR23 = "CHAR(23)"; //$NON-NLS-1$

    static final String BAD_NUMERIC = "bad numveric in parm: {0}"; //$NON-NLS-1$

    private TableMap table;

    private List<ColumnChange> columns;

    private FeatureMap idFeature;

    private UUID idValue;

    private FeatureMap secondIdFeature;

    private UUID secondIdValue;

    public RowChange(TableMap table, FeatureMap idFeature, UUID idValue, EObject newObj) {
        super(newObj);
        this.table = table;
        // Capacity is the table's column count, the largest number of columns one update can set.
        this.columns = new ArrayList<ColumnChange>(table.getColumnMaps().size());
        this.idFeature = idFeature;
        this.idValue = idValue;
    }

    /**
     * Set an additional constraint to the SQL statement
     * 
     * @param idFeature
     * @param idValue
     */
    public void setSecondIdFeature(FeatureMap idFeature, UUID idValue) {
        this.secondIdFeature = idFeature;
        this.secondIdValue = idValue;
    }

    /**
     * Add a change operation
     * 
     * @param change
     */
    public void addColumn(ColumnChange change) {
        columns.add(change);
    }

    /**
     * @return the table this row change updates
     */
    public TableMap getTable() {
        return table;
    }

    /**
     * Return the number of columns that were changed.
     * 
     * @return
     */
    public int getNumChanged() {
        return columns.size();
    }

    /**
     * Get the changes associated with this row change (just the columns that have changed).
     * 
     * @return list of changes
     */
    public List<ColumnChange> getChanges() {
        // The list itself is returned, not a copy, so edits a caller makes to it change the
        // generated SQL and the bindings.
        return columns;
    }

    public String getSQL() {
        StringBuffer buffer = new StringBuffer(100);
        buffer.append("UPDATE "); //$NON-NLS-1$
        buffer.append(table.getQualifiedName());
        buffer.append(" SET "); //$NON-NLS-1$
        // Each changed column adds one placeholder in list order, for example SET A = ?, B = ? for
        // two changes.
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                buffer.append(", "); //$NON-NLS-1$
            }
            ColumnChange c = columns.get(i);
            buffer.append(c.getColumn().getDbName());
            buffer.append(" = ").append("?"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        buffer.append(" WHERE "); //$NON-NLS-1$
        buffer.append(idFeature.getFirstAttributeColumn().getDbName());
        buffer.append(" = ").append("?"); //$NON-NLS-1$ //$NON-NLS-2$
        // With a second key, the WHERE clause matches a row only when both id columns hold the
        // given values.
        if (secondIdFeature != null) {
            buffer.append(" AND "); //$NON-NLS-1$
            buffer.append(secondIdFeature.getFirstAttributeColumn().getDbName());
            buffer.append(" = ").append("?"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return buffer.toString();
    }

    public void setParameters(PreparedStatement ps) throws TeamRepositoryException {
        // i tracks the JDBC parameter index and only advances after a successful bind, so on
        // failure it points at the parameter that failed.
        int i = 1;

        try {
            for (ColumnChange change : columns) {
                // The string test runs first, so a string-typed column that holds a UUID feature
                // falls through to the generic setObject branch.
                if (isNonUUIDStringColumn(change)) {

                    String aString = (String)change.getNewValue();

                    final String newValue = getDbProvider().convertInputStringData(aString);

                    ps.setString(i, newValue);
                } else if (isTimestamp(change)) {
                    getDbProvider().setTimestampArg(ps, i, (Timestamp)change.getNewValue());
                } else if (isUtilDate(change)) {
                    // The java.util.Date is turned into a java.sql.Date through its epoch
                    // milliseconds before the provider binds it.
                    Date value = (Date)change.getNewValue();
                    long epochMs = value.getTime();
                    java.sql.Date sqlDate = new java.sql.Date(epochMs);
                    getDbProvider().setDateArg(ps, i, sqlDate);
                } else {
                    // Numeric checks run before the bind. A rejected value raises
                    // TeamRepositoryException, which the catch below does not handle, so it leaves
                    // without the parameter-name wrapping.
                    checkNumerics(i, change);
                    ps.setObject(i, change.getNewValue(), change.getColumn().getJdbcType());
                }
                i++;
            }
            // Key parameters follow the changed columns: with two changes the id binds at index 3
            // and the second id at index 4.
            ps.setString(i, idValue.getUuidValue());
            if (secondIdFeature != null)
                ps.setString(i + 1, secondIdValue.getUuidValue());
        }

        catch (SQLException e) {

            String paramName;
            // An index inside the changed-column range names that column; any other index is
            // reported under the primary id column.
            if (1 <= i && i <= columns.size()) {
                paramName = columns.get(i - 1).getColumn().getDbName();
            } else {
                paramName = idFeature.getFirstAttributeColumn().getDbName();
            }

            TeamRepositoryException ex = new TeamRepositoryException(NLS.bind(FAILED_PARM_MSG, i, paramName), e);
            ex.setData(getHandle());
            throw ex;
        }

    }

    private void checkNumerics(int parmIndex, ColumnChange change) throws TeamRepositoryException {
        // A null value has nothing to range-check and is passed to setObject as it is.
        if (change.getNewValue() == null) {
            return;
        }

        try {

            // Only REAL, DOUBLE and DECIMAL columns are checked, with their values cast to Float,
            // Double and BigDecimal. An IllegalStateException from a check is rewrapped with the
            // parameter index.
            if (isFloat(change)) {
                DbDataValidityUtil.checkFloat((Float)change.getNewValue());
            } else if (isDouble(change)) {
                DbDataValidityUtil.checkDouble((Double)change.getNewValue());
            } else if (isBigDecimal(change)) {
                DbDataValidityUtil.checkBigDecimal((BigDecimal)change.getNewValue());
            }
        }

        catch (IllegalStateException e) {
            throw new TeamRepositoryException(NLS.bind(BAD_NUMERIC, parmIndex), e);
        }

    }

    /**
     * TODO consider allowing any java.lang.String object type This method allows us to treat the input parameter as a
     * string. Unless the column is a UUID, non UUID column kinds can be treated as a string
     * 
     * @param change
     * @return
     */
    private boolean isNonUUIDStringColumn(ColumnChange change) {

        if (! isStringType(change)) {
            return false;
        }

        // only columns of kind value 0 are treated as plain strings
        if (change.getColumn().getKind().getValue() != 0) {
            return false;
        }

        // The column's parent is cast to FeatureMap to reach its feature, and a string column
        // whose feature is typed as the repository UUID is excluded.
        FeatureMap aMap = (FeatureMap)change.getColumn().getParent();
        if (aMap.getFeature().getEType() == RepositoryPackage.eINSTANCE.getUUID()) {
            return false;
        }

        return true;
    }

    /**
     * @param change
     * @return
     */
    private boolean isStringType(ColumnChange change) {
        // VARCHAR, CHAR and LONGVARCHAR count as string types; any other JDBC type, CLOB included,
        // does not.
        if (change.getColumn().getJdbcType() == Types.VARCHAR) {
            return true;
        }

        if (change.getColumn().getJdbcType() == Types.CHAR) {
            return true;
        }

        if (change.getColumn().getJdbcType() == Types.LONGVARCHAR) {
            return true;
        }

        return false;
    }

    private boolean isFloat(ColumnChange change) {

        if (change.getColumn().getJdbcType() == Types.REAL) {
            return true;
        }

        return false;

    }

    private boolean isDouble(ColumnChange change) {

        if (change.getColumn().getJdbcType() == Types.DOUBLE) {
            return true;
        }

        return false;

    }

    private boolean isBigDecimal(ColumnChange change) {

        if (change.getColumn().getJdbcType() == Types.DECIMAL ) {
            return true;
        }

        return false;

    }
    private boolean isTimestamp(ColumnChange change) {

        if (change.getColumn().getJdbcType() == Types.TIMESTAMP) {
            return true;
        }

        return false;

    }

    private boolean isUtilDate(ColumnChange change) {

        if (change.getColumn().getJdbcType() == Types.DATE) {
            return true;
        }

        return false;

    }

    @Override
    public void validateResult(int numRowsEffected) throws TeamRepositoryException {

        // The check of the affected-row count is left to the base class.
        oneOrStaleData(numRowsEffected);

    }

}
