package com.ibm.team.repository.service.internal.schemagen;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.DbElement;
import com.ibm.team.repository.service.internal.rdbmodel.Index;
import com.ibm.team.repository.service.internal.rdbmodel.Key;
import com.ibm.team.repository.service.internal.rdbmodel.RdbFactory;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Helper class for several common operations. Does not intend to be a complete API to the rdb
 * model.
 */

public class TableCreationHelper {

	/**
	 * Used only for debug messages about merged or dropped indexes.
	 */
	private static Log LOGGER = LogFactory.getLog(TableCreationHelper.class);
	
	private GenerationContext context;
	
	private DataTypeMapper mapper;
	
	private String logicalSchemaName;

	
	/**
	 * Instantiate a new TableCreationHelper using the given context for table and column names.
	 * @param context the context for new tables, keys, indices, and columns. This context is
	 *                 used to keep names unique and provides the data type mapper.
	 */
	public TableCreationHelper(GenerationContext context) {
		// With a context, names come from the context and are unique across everything it has
		// named. logicalSchemaName stays null, because it is used only in the branches without a
		// context.
		this(context.getMapper());
		this.context = context;
	}

	/**
	 * Instantiate a new TableCreationHelper using the given mapper for table and column names.
	 * @param mapper the mapper. This is used to translate table, column names, and types. 
	 * @param logicalSchemaName the logical name of the schema
	 */
	protected TableCreationHelper(DataTypeMapper mapper, String logicalSchemaName) {
		this(mapper);
		this.logicalSchemaName = logicalSchemaName;
	}

	/**
	 * Instantiate a new TableCreationHelper using the given mapper for table and column names.
	 * @param mapper the mapper. This is used to translate table, column names, and types. 
	 */
	private TableCreationHelper(DataTypeMapper mapper) {
		this.mapper = mapper;
	}

	/**
	 * Returns a set of all the column names for the given rdb table.
	 * 
	 * @param table
	 * @return a modifiable set of the column names columns
	 */
	@SuppressWarnings("unchecked")
	private Set getAllColumnNames(Table table) {
		EList columns = table.getColumns();
		Set result = new HashSet(columns.size());
		for (int i = 0; i < columns.size(); i++) {
			Column col = (Column) columns.get(i);
			// Columns without a database name yet are skipped. This includes the one createColumn
			// has just added.
			if (col.getDbName() != null) {
				result.add(col.getDbName());
			}
		}
		return result;
	}

	/**
	 * @param column
	 * @param type
	 * @throws MappingException
	 */
	private void setColumnTypes(Column column, EDataType type) throws MappingException {
		String dbType = mapper.getColumnType(type);
		if (dbType == null) {
			throw new MappingException("Unable to map type to DB type: " + type.getName()); //$NON-NLS-1$
		}
		column.setDbType(dbType);
		Integer jdbcType = mapper.getJDBCType(type);
		if (jdbcType == null) {
			throw new MappingException("Unable to map type to DB type: " + type.getName()); //$NON-NLS-1$
		}
		column.setJdbcType(jdbcType.intValue());
	}

	/**
	 * Creates a new column with a valid database name for the given rdb table.
	 * 
	 * @param table
	 * @param type
	 * @param desiredName
	 * @param nullable
	 * @return
	 * @throws MappingException
	 */
	public Column createColumn(Table table, EDataType type, String desiredName, boolean nullable)
	        throws MappingException {
		Column aCol = RdbFactory.eINSTANCE.createColumn();
		// The new column is attached before the used names are gathered. Its name is still null,
		// so it does not collide with itself.
		table.getColumns().add(aCol);
		Set usedColumnNames = getAllColumnNames(table);

		aCol.setLogicalName(desiredName);
		// The mapper picks a name not already used by another column in this table.
		aCol.setDbName(mapper.asValidColumnName(desiredName, usedColumnNames));
		aCol.setNullable(nullable);

		setColumnTypes(aCol, type);
		return aCol;
	}

	/**
	 * Adds a column specific to a physical database's column types based on the size of the string.
	 * 
	 * @param table
	 * @param logicalName
	 * @param size
	 * @param nullable
	 * @return the newly created column
	 */
	public Column createStringColumn(Table table, String logicalName, int size,
	        boolean nullable) throws MappingException {
		// EInt only gets the column through createColumn's type mapping. Both types are then
		// overwritten with the string types sized for the value.
		Column column = createColumn(table, EcorePackage.eINSTANCE.getEInt(), logicalName,
		        nullable);
		column.setDbType(mapper.getStringColumnType(size));
		column.setJdbcType(mapper.getStringJDBCType(size));
		return column;

	}

	/**
	 * Adds a string column like {@link #createStringColumn(Table, String, int, boolean)} whose
	 * default value is the given SQL literal.
	 */
	public Column createStringColumn(Table table, String logicalName, int size,
	        boolean nullable, String defaultLiteralValue) throws MappingException {
		Column column = createStringColumn(table, logicalName, size, nullable);
		column.setDefaultValueLiteral(defaultLiteralValue);
		return column;
	}
	
	
	/**
	 * Sets a valid name for a given key. If a generation context is present the name
	 * will guaranteed to be unique based on the way the context was created and all operations
	 * performed using the context. Otherwise the name is only made valid by the mapper.
	 * @param pk the key to set the name of.
	 */
	protected void setUniqueValidNameForKey(Key pk) throws MappingException {
		String base = pk.getTable().getDbName();
		String logicalName = base+"_PK"; //$NON-NLS-1$
		String uniqueName;
		if ( context != null ) {
			uniqueName = context.asValidKeyName(logicalName, pk);
		} else {
			// Without a context, key names go through the index-name rule with an empty used set.
			// They are valid names but are not checked for uniqueness.
			uniqueName = mapper.asValidIndexName(
					       logicalSchemaName,
					       logicalName,
					       Collections.EMPTY_SET
					   );
		}
		pk.setDbName(uniqueName);
		pk.setLogicalName(logicalName);
	}
	
	/**
	 * Create and add a primary key to the table. 
	 * @param table the table to create the primary key on.
	 * @param columns the columns of the table
	 * @throws MappingException
	 */
	public void addPrimaryKey(Table table, Column[] columns) throws MappingException {
		Key pk = RdbFactory.eINSTANCE.createKey();
		for (Column col : columns) {
			pk.getColumns().add(col);
		}
		// The key is set before merging so that later index merges on this table see it. Merging
		// may make existing unique indexes non-unique or drop them.
		table.setPrimaryKey(pk);
		mergeIndexOrKey(table, pk);
		// Naming comes after merging, because naming reads the table's database name.
		setUniqueValidNameForKey(pk);
	}

	/**
	 * Creates and adds a new database table.
	 * @param schema the schema to create the table on.
	 * @param name the logical name of the new table
	 * @return the new table
	 * @throws MappingException
	 */
	public Table createTable(Schema schema, String name) throws MappingException {
		Table table = RdbFactory.eINSTANCE.createTable();
		String uniqueName;
		if ( context != null ) {
			uniqueName = context.asValidTableName(name);
		} else {
			uniqueName = mapper.asValidTableName(
					       logicalSchemaName,
					       name,
					       Collections.EMPTY_SET
					   );
		}
		
		table.setDbName(uniqueName);
		table.setLogicalName(name);
		// The table gets its database name before it is added to the schema.
		schema.getTables().add(table);
		return table;
	}

	/**
	 * Create and add an index.
	 * @param table the table to create the index on.
	 * @param cols the columns to be included in the index
	 * @param baseName the name of the index
	 * @param unique true if the index columns are a unique constraint
	 * @throws MappingException
	 */
	public void addIndex( Table table, Column[] cols, String baseName, boolean unique ) throws MappingException {
		addIndex(table, cols, baseName, unique, false);
	}

	/**
	 * Create and add an index, clustered when the database supports it and clustered is true.
	 * @see #addIndex(Table, Column[], String, boolean)
	 */
	public void addIndex( Table table, Column[] cols, String baseName, boolean unique, boolean clustered ) throws MappingException {
		Index index = RdbFactory.eINSTANCE.createIndex();
		index.setUnique(unique);
		if (clustered) {
			index.setClustered(true);
		}
		for (Column col : cols) {
			index.getColumns().add(col);
		}
		// Merging may decide not to add the index at all. An index that was not added is left
		// unnamed.
		mergeIndexOrKey(table, index);
		// True only when merging put the index in, or kept it in, this table's index list.
		if ( index.getTable() == table ) {
			setUniqueValidNameForIndex(index, baseName);
		}
	}
	
	/**
	 * Sets the valid name for the given index. If the helper has a generation context,
	 * the index is guaranteed to have a unique name within the context. Otherwise the
	 * name is only made valid by the mapper.
	 * @param index the index on which to set the name.
	 * @param base the logical name of the index
	 * @throws MappingException 
	 */
	protected void setUniqueValidNameForIndex(Index index, String base) throws MappingException {
		String uniqueName;
		if ( context != null ) {
			uniqueName = context.asValidIndexName(base, index);
		} else {
			uniqueName = mapper.asValidIndexName(
					       logicalSchemaName,
					       base,
					       Collections.EMPTY_SET
					   );
		}

		index.setDbName(uniqueName);
		index.setLogicalName(base);
	}
	
	
	/**
	 * Merges the given index or key with the indexes of the table, dropping indexes that are
	 * covered by others and removing uniqueness that is already implied by another constraint.
	 * @param table The table on which the merging of indexes needs to take place.
	 * @param model the new index or primary key. A new index may or may not be added to the table.
	 */
	protected void mergeIndexOrKey(Table table, DbElement model) {
		// This is a work list (LIFO). Any index whose uniqueness is removed is queued again,
		// because as a non-unique index it may now be covered by, or may cover, other indexes.
		ArrayList<DbElement> toProcess = new ArrayList<DbElement>();
		
		toProcess.add((model));
		do {
			model = toProcess.remove(toProcess.size()-1);
			if ( model instanceof Key ) {
				Key pk = (Key)model;
				List<Index> indices = table.getIndices();
				for ( Iterator<Index> iter = indices.iterator(); iter.hasNext(); ) {
					Index index = iter.next();
					if ( index.isUnique() ) {
						// Unordered check: a unique index containing all primary-key columns in
						// any order adds no uniqueness beyond the key.
						if ( pk.isUnorderedSubsetOf(index) ) {
							index.setUnique(false);
							if (LOGGER.isDebugEnabled()) {
								String message = NLS.bind("Making index \"{0}\" non-unique because \"{1}\" covers it", index, pk);
								LOGGER.debug(message);
							}

							toProcess.add(index);
						}
					} else {
						// Ordered check: a non-unique index whose columns form a subset of the key
						// in key order is covered by the key's index and is removed.
						if (index.isSubsetOf(pk)
								&& !index.isUnique()) {
							iter.remove();
							if (LOGGER.isDebugEnabled()) {
								String message = NLS.bind("Dropping index \"{0}\" because \"{1}\" covers it", index, pk);
								LOGGER.debug(message);

							}
						}
					}
				}				
			} else {
				Index newIndex = (Index)model;
				boolean shouldAdd = true;
				boolean contains = false;
	
				// if we're adding a new non-unique index and there is an existing primary key which is a superset of the index,
				// then don't add the index
				// if we're adding a new unique index and there is an existing primary key which is a subset of the index,
				// then make the new index non-unique
				Key pk = table.getPrimaryKey();
				if (pk != null) {
					 // A unique new index is kept but loses its uniqueness, then is queued to be
					 // checked again as non-unique.
					 if ( newIndex.isUnique() ) { 
						if ( pk.isUnorderedSubsetOf(newIndex)) {
							newIndex.setUnique(false);
							if (LOGGER.isDebugEnabled()) {
								String message = NLS.bind("Making index \"{0}\" non-unique because \"{1}\" covers it", newIndex, pk);
								LOGGER.debug(message);
							}
							toProcess.add(newIndex);
						}
					} else if ((newIndex.isSubsetOf(pk))
							&& !newIndex.isUnique()) {
						shouldAdd = false;
						if (LOGGER.isDebugEnabled()) {
							String message = NLS.bind("Dropping index \"{0}\" because \"{1}\" covers it", newIndex, pk);
							LOGGER.debug(message);
						}
						return;
					}
				}
	
				// if we're adding a new index and there is an existing non-unique index which is a subset of the new index,
				// then drop the existing index. If the new index is not unique and is a subset of an existing index,
				// then drop the new index.
				List<Index> indices = table.getIndices();
				for (Iterator<Index> iter = indices.iterator(); iter.hasNext();) {
					Index index = iter.next();
					// the new index may already be present when it is being reprocessed
					if (index == newIndex) {
						contains = true;
					} else if (newIndex.isUnique() && index.isUnique()) {
						// Of two overlapping unique indexes, the wider one becomes non-unique,
						// because the narrower one already implies its uniqueness. The changed
						// index is then processed again.
						if (index.isUnorderedSubsetOf(newIndex)) {
							newIndex.setUnique(false);
							if (LOGGER.isDebugEnabled()) {
								String message = NLS.bind("Making index \"{0}\" non-unique because \"{1}\" covers it", newIndex, index);
								LOGGER.debug(message);
							}
							toProcess.add(newIndex);
						} else if ( newIndex.isUnorderedSubsetOf(index) ) {
							index.setUnique(false);
							if (LOGGER.isDebugEnabled()) {
								String message = NLS.bind("Making index \"{0}\" non-unique because \"{1}\" covers it", index, newIndex);
								LOGGER.debug(message);
							}
							toProcess.add(index);						
						}
					} else if (index.isSubsetOf(newIndex)
							&& !index.isUnique()) {
						// This existing non-unique index is a subset of the new one, so the new
						// index covers its lookups.
						iter.remove();
						if (LOGGER.isDebugEnabled()) {
							String message = NLS.bind("Dropping index \"{0}\" because \"{1}\" covers it", index, newIndex);
							LOGGER.debug(message);
						}
					} else if (newIndex.isSubsetOf(index)
							&& !newIndex.isUnique()) {
						shouldAdd = false;
						if (LOGGER.isDebugEnabled()) {
							String message = NLS.bind("Dropping index \"{0}\" because \"{1}\" covers it", newIndex, index);
							LOGGER.debug(message);
						}
						// The new index is redundant, so scanning stops. Any existing indexes not
						// yet visited are left untouched.
						break;
					}
				}
	
				// The index is added only if nothing covered it and it is not already in the list.
				if (shouldAdd && !contains) {
					indices.add(newIndex);
				}				
			}
		} while ( !toProcess.isEmpty() );
	}

}
