package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;
import com.ibm.team.repository.service.internal.rdbmap.ColumnMap;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EObject;

/**
 * How values are kept in the columns of the mapped tables: UUIDs as their text, enumeration
 * literals as their number, timestamps and dates the way the database provider stores them,
 * strings converted by the provider, other values as they are.
 */
final class ColumnValues {

    /**
     * Only static helpers; never instantiated.
     */
    private ColumnValues() {
    }

    /**
     * @return the form in which the value is stored (and compared)
     */
    static Object toColumnValue(Object value) {
        // A UUID is stored and compared as its text, never as the object.
        if (value instanceof UUID) {
            return ((UUID) value).getUuidValue();
        }
        // Enumeration literals are stored as their integer value, not their name.
        if (value instanceof Enumerator) {
            return Integer.valueOf(((Enumerator) value).getValue());
        }
        return value;
    }

    /**
     * @return the DBID of the item type of the handle (the value of a reference discriminator)
     */
    static Integer typeDbId(Object handle) throws InternalRepositoryException {
        if (handle == null) {
            return null;
        }
        if (handle instanceof IItemHandle) {
            return ItemTypesToDBIDs.INSTANCE.getDBID(((IItemHandle) handle).getItemType());
        }
        return ItemTypesToDBIDs.INSTANCE.getDBID(((EObject) handle).eClass());
    }

    /**
     * Needs a current database; every bind of a timestamp, date, string or timestamp-typed null
     * reads it.
     */
    static IDbProvider provider() {
        return RepositoryDatabase.getCurrentDatabase().getDbProvider();
    }

    /**
     * Binds the (stored form of the) value to the column's parameter.
     */
    static void bind(PreparedStatement ps, int index, ColumnMap column, Object value) throws SQLException {
        value = toColumnValue(value);
        int jdbcType = column.getJdbcType();
        if (value == null) {
            // A provider that keeps timestamps as longs has a numeric column, so the NULL is typed
            // BIGINT to match it.
            if (jdbcType == Types.TIMESTAMP && provider().storesLongsForTimestamps()) {
                ps.setNull(index, Types.BIGINT);
            } else {
                ps.setNull(index, jdbcType);
            }
        } else if (value instanceof Timestamp) {
            provider().setTimestampArg(ps, index, (Timestamp) value);
        } else if (value instanceof Date) {
            provider().setDateArg(ps, index, new java.sql.Date(((Date) value).getTime()));
        } else if (value instanceof String) {
            // CHAR columns get the string unchanged; all other string columns go through the
            // provider's conversion.
            ps.setString(index, jdbcType == Types.CHAR ? (String) value : provider().convertInputStringData((String) value));
        } else if (value instanceof Boolean) {
            // Booleans are stored as 1 or 0.
            ps.setInt(index, ((Boolean) value).booleanValue() ? 1 : 0);
        } else {
            ps.setObject(index, value, jdbcType);
        }
    }
}
