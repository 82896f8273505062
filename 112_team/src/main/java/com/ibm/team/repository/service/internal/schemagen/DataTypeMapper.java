/*
 * Translates EMF data types and attributes into the column DDL type names, java.sql.Types codes
 * and mediator type names used when generating a database schema, and turns proposed index,
 * column, table and schema names into valid ones. All vendor-specific facts come from the
 * IDbProvider passed to the constructor. Its name-length limits and reserved words are read once,
 * and its column types fill the DDL lookup map, so one mapper serves one database vendor. The
 * naming methods delegate to ServerCodeGenUtilities, first prefixing the view id when the provider
 * keeps every view in a single schema.
 */
package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.schemagen.util.ServerCodeGenUtilities;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EcorePackage;

public class DataTypeMapper {
    
    /**
     * TIMESTAMP and UUID come from the repository model, not from Ecore, so they are keyed
     * directly in both maps and matched by identity in getMediatorType.
     */
    public static final EDataType TIMESTAMP = RepositoryPackage.eINSTANCE.getTimestamp();
    public static final EDataType UUID = RepositoryPackage.eINSTANCE.getUUID();

    private final static EcorePackage ECORE_PKG = EcorePackage.eINSTANCE;
    
    private final ServerCodeGenUtilities cgutils = ServerCodeGenUtilities.INSTANCE;
    private final Set<String> reservedWords;

    /**
     * Both maps are filled only in the constructor and only read afterwards; a data type with no
     * entry, such as EShort, makes the lookups return null.
     */
    private final Map<EClassifier, String> eDataType2DDLType = new HashMap<EClassifier, String>();
    private final Map<EClassifier, Integer> eDataType2JDBCType = new HashMap<EClassifier, Integer>();
    private final IDbProvider provider;
    /**
     * The limits are copied once from the provider, so a later change in the provider is not seen
     * by this mapper.
     */
    private final int MAX_INDEX_NAME_LENGTH;
    private final int MAX_COLUMN_NAME_LENGTH;
    private final int MAX_TABLE_NAME_LENGTH;
    private final int MAX_SCHEMA_NAME_LENGTH;
    
    public DataTypeMapper(IDbProvider provider) {

        this.provider = provider;
        
        this.MAX_INDEX_NAME_LENGTH = provider.getMaxIndexNameLength();
        this.MAX_COLUMN_NAME_LENGTH = provider.getMaxColumnNameLength();
        this.MAX_TABLE_NAME_LENGTH = provider.getMaxTableNameLength();
        this.MAX_SCHEMA_NAME_LENGTH = provider.getMaxSchemaNameLength();
        this.reservedWords = provider.getReservedWords();
        
        // Column types are asked of the provider per JDBC code so the DDL text matches the
        // vendor's dialect; booleans get the SMALLINT column type, strings the provider's
        // variable-length type name, and UUIDs the provider's own UUID type name rather than one
        // looked up by code.
        eDataType2DDLType.put(ECORE_PKG.getEBigDecimal(), provider.getColumnType(Types.DECIMAL));
        eDataType2DDLType.put(ECORE_PKG.getEInt(), provider.getColumnType(Types.INTEGER));
        eDataType2DDLType.put(ECORE_PKG.getEIntegerObject(), provider.getColumnType(Types.INTEGER));
        eDataType2DDLType.put(ECORE_PKG.getELong(), provider.getColumnType(Types.BIGINT));
        eDataType2DDLType.put(ECORE_PKG.getELongObject(), provider.getColumnType(Types.BIGINT));
        eDataType2DDLType.put(ECORE_PKG.getEDate(), provider.getColumnType(Types.DATE));
        eDataType2DDLType.put(ECORE_PKG.getEByteArray(), provider.getColumnType(Types.LONGVARBINARY));
        eDataType2DDLType.put(ECORE_PKG.getEBoolean(), provider.getColumnType(Types.SMALLINT));
        eDataType2DDLType.put(ECORE_PKG.getEBooleanObject(), provider.getColumnType(Types.SMALLINT));
        eDataType2DDLType.put(ECORE_PKG.getEString(), provider.getVariableStringTypeName());
        eDataType2DDLType.put(TIMESTAMP, provider.getColumnType(Types.TIMESTAMP));
        eDataType2DDLType.put(UUID, provider.getUuidTypeName());
        eDataType2DDLType.put(ECORE_PKG.getEDouble(), provider.getColumnType(Types.DOUBLE));
        eDataType2DDLType.put(ECORE_PKG.getEFloat(), provider.getColumnType(Types.REAL));
        eDataType2DDLType.put(ECORE_PKG.getEDoubleObject(), provider.getColumnType(Types.DOUBLE));
        eDataType2DDLType.put(ECORE_PKG.getEFloatObject(), provider.getColumnType(Types.REAL));
        
        // The keys match the DDL map, so any type with a column type also has a JDBC code;
        // booleans bind as TINYINT and UUIDs as CHAR.
        eDataType2JDBCType.put(ECORE_PKG.getEBigDecimal(), new Integer(Types.DECIMAL));
        eDataType2JDBCType.put(ECORE_PKG.getEInt(), new Integer(Types.INTEGER));
        eDataType2JDBCType.put(ECORE_PKG.getEIntegerObject(), new Integer(Types.INTEGER));
        eDataType2JDBCType.put(ECORE_PKG.getELong(), new Integer(Types.BIGINT));
        eDataType2JDBCType.put(ECORE_PKG.getELongObject(), new Integer(Types.BIGINT));
        eDataType2JDBCType.put(ECORE_PKG.getEDate(), new Integer(Types.DATE));
        eDataType2JDBCType.put(ECORE_PKG.getEByteArray(), new Integer(Types.LONGVARBINARY));
        eDataType2JDBCType.put(ECORE_PKG.getEBoolean(), new Integer(Types.TINYINT));
        eDataType2JDBCType.put(ECORE_PKG.getEBooleanObject(), new Integer(Types.TINYINT));
        eDataType2JDBCType.put(ECORE_PKG.getEString(), new Integer(Types.VARCHAR));
        eDataType2JDBCType.put(TIMESTAMP, new Integer(Types.TIMESTAMP));
        eDataType2JDBCType.put(UUID, new Integer(Types.CHAR));
        eDataType2JDBCType.put(ECORE_PKG.getEDouble(), new Integer(Types.DOUBLE));
        eDataType2JDBCType.put(ECORE_PKG.getEDoubleObject(), new Integer(Types.DOUBLE));
        eDataType2JDBCType.put(ECORE_PKG.getEFloat(), new Integer(Types.REAL));
        eDataType2JDBCType.put(ECORE_PKG.getEFloatObject(), new Integer(Types.REAL));
    }

    /**
     * SMALL and MEDIUM strings get a variable-length column sized to the attribute's maximum byte
     * count, LARGE strings are rejected, and every other attribute, including a string whose size
     * matches no case, falls back to the plain type lookup.
     */
    public String getColumnType(EAttribute attribute) {
        final EDataType type = attribute.getEAttributeType();
        if (type == ECORE_PKG.getEString()) {
            ItemUtil.StringSize size = ItemUtil.getStringSize(attribute);
            switch (size) {
                case LARGE:
                    // The message names the attribute as Class#attribute so the offending model
                    // element can be found.
                    throw new IllegalArgumentException("Should not be mapping attribute as long text: " + 
                            attribute.getEContainingClass().getName() + '#' + attribute.getName());
                case SMALL:
                case MEDIUM:
                    // The maximum size is narrowed to int before it is handed to the provider,
                    // which builds the sized column type.
                    int maxBytes = (int) ItemUtil.getMaxSizeInBytes(attribute);
                    return getStringColumnType(maxBytes);
            }
        }
        return getColumnType(type);
    }
    
    public String getColumnType(final EDataType type) {
        // Enums have no map entry of their own; any EEnum is stored in the same column type as
        // EInt.
        if (type instanceof EEnum) {
            return eDataType2DDLType.get(ECORE_PKG.getEInt());
        }
        
        return eDataType2DDLType.get(type);
    }
    
    public String getStringColumnType(final int maxBytes) {
        return provider.getVariableStringColumnType(maxBytes);
    }
    
    /**
     * Only the attribute's data type matters here; unlike getColumnType, string size plays no
     * part.
     */
    public Integer getJDBCType(final EAttribute attribute) {
        final EDataType type = attribute.getEAttributeType();
        return getJDBCType(type);
    }

    public Integer getJDBCType(final EDataType type) {
        // Enums bind as INTEGER, matching their int column type.
        if (type instanceof EEnum) {
            return  eDataType2JDBCType.get(ECORE_PKG.getEInt());
        } else {
            return eDataType2JDBCType.get(type);
        }
    }
    
    /**
     * Returns the JDBC code mapped for EString, which is VARCHAR.
     */
    public Integer getStringJDBCType(int maxBytes) {
        return getJDBCType(ECORE_PKG.getEString());
    }
    
    /**
     * Types are compared by identity with the Ecore and repository singletons, and any type not
     * listed, such as a user-defined EDataType, yields null.
     */
    public String getMediatorType(final EDataType type) {
        if (type == ECORE_PKG.getEString()) {
            return "String"; //$NON-NLS-1$
        } else if (type == ECORE_PKG.getEShort() || type == ECORE_PKG.getEShortObject()) {
            // this code supports EShort as a Java Small Int   
            return "Short"; //$NON-NLS-1$
        } else if (type == ECORE_PKG.getEInt() || type == ECORE_PKG.getEIntegerObject()) {
            return "Integer"; //$NON-NLS-1$
        } else if (type == ECORE_PKG.getELong() || type == ECORE_PKG.getELongObject()) {
            return "Long"; //$NON-NLS-1$
        } else if (type == ECORE_PKG.getEBoolean() || type == ECORE_PKG.getEBooleanObject()) {
            return "Boolean"; //$NON-NLS-1$
        } else if (type == ECORE_PKG.getEFloat() || type == ECORE_PKG.getEFloatObject()) {
            return "Float"; //$NON-NLS-1$
        } else if (type == ECORE_PKG.getEDouble() || type == ECORE_PKG.getEDoubleObject()) {
            return "Double"; //$NON-NLS-1$
        } else if (type == ECORE_PKG.getEDate()) {
            return "Date"; //$NON-NLS-1$
        } else if (type == TIMESTAMP) {
            return "Timestamp"; //$NON-NLS-1$
        } else if (type == ECORE_PKG.getEChar() || type == ECORE_PKG.getECharacterObject()) {
            return "Byte"; //$NON-NLS-1$
        } else if (type == ECORE_PKG.getEByte() || type == ECORE_PKG.getEByteObject()) {
            return "Byte"; //$NON-NLS-1$
        } else if (type == ECORE_PKG.getEByteArray()) {
            return "Bytes"; //$NON-NLS-1$
        } else if (type instanceof EEnum) {
            return "String"; //$NON-NLS-1$
        } else if (type == UUID) {
            return "String"; //$NON-NLS-1$
        } else {
            return null;
        }
    }
    
    public boolean okToIndex(String viewId) {
        return provider.okToIndex(viewId);
    }
    
    public String asValidIndexName(String viewId, String name, Set<String> usedNames) {
        // In single-schema mode every view shares one namespace, so the view id is prefixed: view
        // "repo" and name "idx1" become "repo_idx1" before being made valid.
        if (provider.useSingleSchema()) {
            name = viewId + '_' + name;
        }
        return cgutils.asValidIndexName(name, MAX_INDEX_NAME_LENGTH, reservedWords, usedNames);
    }
    
    /**
     * The caller's usedNames set is passed through so the result can be kept distinct from names
     * already taken in the same scope.
     */
    public String asValidColumnName(final String name, final Set<String> usedNames) {
        return cgutils.asValidColumnName(name, MAX_COLUMN_NAME_LENGTH, reservedWords, usedNames);
    }

    public String asValidColumnName(String prefix, String suffix, Set<String> usedNames) {
        return cgutils.asValidColumnName(prefix, suffix, MAX_COLUMN_NAME_LENGTH , reservedWords, usedNames);
    }
    
    public String asValidTableName(final String viewId, final String name, final  Set<String> usedNames) {
        // With separate schemas per view the name is used as given, since the schema already keeps
        // the views apart.
        String newName = name;
        if (provider.useSingleSchema()) {
            newName = viewId + '_' + name;
        }

		return cgutils.asValidTableName(newName, MAX_TABLE_NAME_LENGTH, reservedWords, usedNames);
    }

    /**
     * Schema names reuse the table-name rules but are held to the provider's schema-name length
     * limit.
     */
    public String asValidSchemaName(String viewId, Set<String> usedNames) {
		return cgutils.asValidTableName(viewId, MAX_SCHEMA_NAME_LENGTH, reservedWords, usedNames);
	}

    
}
