package com.ibm.team.repository.service.internal.dataaccess;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.RepositoryDatabase;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * Helpers of the mediator services: simple data queries and partial items.
 */
public final class MediatorUtils {

    /** parameter types, the codes of the query service's argument types */
    public static final int TYPE_INTEGER = 0;
    public static final int TYPE_BOOLEAN = 1;
    public static final int TYPE_STRING = 2;
    public static final int TYPE_TIMESTAMP = 3;
    public static final int TYPE_UUID = 4;
    public static final int TYPE_BIG_DECIMAL = 5;
    /**
     * Codes not handled in setParameter or sqlType fall to their default branches: bound as text,
     * or as a VARCHAR null.
     */
    public static final int TYPE_LONG = 6;

    private MediatorUtils() {
    }

    /**
     * Runs the query and gives its rows.
     * 
     * @param parameterTypes the type of each parameter (TYPE_*)
     * @param parameters the parameter values (a UUID parameter may be given as UUID or as text)
     * @param columns the (1-based) columns to read, in the order they go into each row
     * @param maxRows the most rows to read, 0 for all
     * @return one Object[] per row, with the column values as JDBC gives them (text for UUIDs)
     */
    public static List<Object[]> fetchData(Connection connection, String query, int[] parameterTypes, Object[] parameters, int[] columns, int maxRows)
            throws InternalRepositoryException {
        List<Object[]> rows = new ArrayList<Object[]>();
        try {
            PreparedStatement ps = connection.prepareStatement(query);
            try {
                // Parameters are bound 1-based in array order. parameterTypes must be at least as
                // long as parameters; an empty parameters array binds nothing.
                for (int i = 0; i < parameters.length; i++) {
                    setParameter(ps, i + 1, parameterTypes[i], parameters[i]);
                }
                if (maxRows > 0) {
                    // This lets the driver stop early. The loop below checks the limit as well, so
                    // at most maxRows rows are kept even if the driver reads more.
                    ps.setMaxRows(maxRows);
                }
                ResultSet rs = ps.executeQuery();
                try {
                    while (rs.next() && (maxRows <= 0 || rows.size() < maxRows)) {
                        Object[] row = new Object[columns.length];
                        for (int c = 0; c < columns.length; c++) {
                            row[c] = rs.getObject(columns[c]);
                        }
                        rows.add(row);
                    }
                } finally {
                    // The result set is closed before its statement, and both are closed on every
                    // path.
                    rs.close();
                }
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            // The message carries the query text but not the parameter values.
            throw new InternalRepositoryException(NLS.bind("The query failed: {0}", query), e); //$NON-NLS-1$
        }
        return rows;
    }

    /**
     * A null value is bound with the SQL type of its code, so a typed null reaches the driver.
     */
    private static void setParameter(PreparedStatement ps, int index, int type, Object value) throws SQLException {
        if (value == null) {
            ps.setNull(index, sqlType(type));
            return;
        }
        switch (type) {
        case TYPE_UUID:
            // A UUID is bound as its text; any other value is bound through toString.
            ps.setString(index, value instanceof UUID ? ((UUID) value).getUuidValue() : value.toString());
            break;
        case TYPE_TIMESTAMP:
            // bound the way the database provider of the running transaction stores timestamps
            IDbProvider provider = currentProvider();
            // Outside a transaction there is no provider, and plain JDBC binding is used.
            if (provider != null) {
                provider.setTimestampArg(ps, index, (Timestamp) value);
            } else {
                ps.setTimestamp(index, (Timestamp) value);
            }
            break;
        case TYPE_BOOLEAN:
            // Booleans are bound as integers 1 and 0, matching the INTEGER type sqlType gives for
            // a null boolean.
            ps.setInt(index, ((Boolean) value).booleanValue() ? 1 : 0);
            break;
        case TYPE_INTEGER:
            // Any Number is narrowed with intValue, so a long outside the int range wraps; for
            // example, 2147483648L is bound as -2147483648.
            ps.setInt(index, ((Number) value).intValue());
            break;
        case TYPE_LONG:
            ps.setLong(index, ((Number) value).longValue());
            break;
        case TYPE_BIG_DECIMAL:
            // Other values go through their text. A Double 0.1 becomes exactly 0.1, because it
            // goes through "0.1" rather than its binary value. Text that is not a number throws
            // NumberFormatException.
            ps.setBigDecimal(index, value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString()));
            break;
        default:
            ps.setString(index, value.toString());
            break;
        }
    }

    /**
     * Returns the provider of this thread's current database, or null when none is current.
     */
    private static IDbProvider currentProvider() {
        try {
            return RepositoryDatabase.getCurrentDatabase().getDbProvider();
        } catch (IllegalStateException e) {
            return null; // no transaction runs on this thread
        }
    }

    /**
     * Gives the JDBC type used to bind a null of each parameter code.
     */
    private static int sqlType(int type) {
        switch (type) {
        case TYPE_INTEGER:
        case TYPE_BOOLEAN:
            return Types.INTEGER;
        case TYPE_TIMESTAMP:
            return Types.TIMESTAMP;
        case TYPE_UUID:
            return Types.CHAR;
        case TYPE_LONG:
            return Types.BIGINT;
        case TYPE_BIG_DECIMAL:
            return Types.DECIMAL;
        default:
            return Types.VARCHAR;
        }
    }

    /**
     * Leaves only the requested properties (the first segment of each property path) set on the
     * item, besides its identity (item id, state id); the item is marked incomplete. The item is
     * changed in place.
     */
    public static Item reduceItemToRequestedProperties(Item item, String[] properties) {
        // Null properties leave the item untouched and still complete. An empty array unsets every
        // feature except the identity.
        if (properties == null) {
            return item;
        }
        Set<String> kept = new HashSet<String>();
        for (String property : properties) {
            if (property != null) {
                int dot = property.indexOf('.');
                // Only the first segment of a path counts; for example, "creator.name" keeps the
                // feature "creator".
                kept.add(dot < 0 ? property : property.substring(0, dot));
            }
        }
        EObject object = (EObject) item.getAdapter(EObject.class);
        for (EStructuralFeature feature : object.eClass().getEAllStructuralFeatures()) {
            // Identity, derived and unchangeable features are always kept.
            if (feature == RepositoryPackage.eINSTANCE.getItemHandle_ItemId() || feature == RepositoryPackage.eINSTANCE.getItemHandle_StateId()
                    || feature.isDerived() || !feature.isChangeable() || kept.contains(feature.getName())) {
                continue;
            }
            if (object.eIsSet(feature)) {
                object.eUnset(feature);
            }
        }
        // The item is marked incomplete even when no feature was unset.
        item.setComplete(false);
        return item;
    }
}
