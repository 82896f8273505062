package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.common.log.PerfLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A schema of accumulated query tables, with a context diagram of particular tables
 */
public class SqlQueryTableSchema {

	/** Performance logger */
	private static final PerfLog.Logger logger = PerfLog.getLogger(SqlQueryTableSchema.class);

	/** Static field aliases, shared by all queries */
	private static final HashMap<SqlQMField, String> mapStaticFieldAliases = new HashMap<>();
	/** Static field alias sequence number */ 
	private static int nStaticFieldAliasCount = 0;

	/** Static ID field aliases, shared by all queries */
	private static final HashMap<String, HashMap<SqlQMTable, String>> mapStaticIdFieldAliases = new HashMap<>();
	/** Static ID field alias sequence number */ 
	private static int nStaticIdFieldAliasCount = 0;

	/**
	 * Gets a static ID field alias for all SPARQL queries
	 * 
	 * @param table A requesting table
	 * @param sField A source (SPARQL) field name
	 * @return A static ID field alias.
	 */
	protected static synchronized String getIdFieldAlias(SqlQMTable table, String sField) {

		// The whole lookup runs under the class lock, so two threads never create two maps for
		// one field name.
		HashMap<SqlQMTable, String> mapIdAliases = mapStaticIdFieldAliases.get(sField);
		if ( mapIdAliases == null ) {
			mapIdAliases = new HashMap<>();
			mapStaticIdFieldAliases.put(sField, mapIdAliases);
		}
		
		// Aliases are keyed first by source field name, then by table; the same table under a
		// different field name gets a different alias.
		String sIdAlias = mapIdAliases.get(table);
		if ( sIdAlias == null ) {
			// The counter is shared by all field names and is incremented under the
			// class lock, so aliases are unique. Example: the first alias ever created is ICL_1.
			sIdAlias = new StringBuilder("ICL_").append(String.valueOf(++nStaticIdFieldAliasCount)).toString();
			mapIdAliases.put(table, sIdAlias);
		}
		
		return sIdAlias;
	}

	/**
	 * An item in a schema diagram.
	 */
	protected static class SchemaItem {

		/** A schema, where this item is a part of */
		private final SqlQueryTableSchema queryTableSchema;

		/** A main table */
		private final SqlQMTable table;
		/** Indicates if this table is to be generated */
		private final boolean bGenerateMainTable;

		/** Optional list of inner-joined tables */
		private ArrayList<SqlQMTable> listInnerJoined = null;
		
		/**
		 * Constructor
		 * 
		 * @param queryTableSchema A schema, where this item is a part of
		 * @param table A main table
		 * @param bGenerateMainTable TRUE if this table is to be generated
		 */
		protected SchemaItem(SqlQueryTableSchema queryTableSchema, SqlQMTable table, boolean bGenerateMainTable) {
			
			this.queryTableSchema = queryTableSchema;
			
			this.table = table;
			this.bGenerateMainTable = bGenerateMainTable;

			// Register main table reference fields
			if ( this.bGenerateMainTable )
				this.table.gatherReferenceFields(this.queryTableSchema);
		}

		/**
		 * Gets a main table of the item
		 * 
		 * @return A main table of the item.
		 */
		protected SqlQMTable getMainTable() {
			return this.table;
		}
		
		/**
		 * Checks if the table belongs to this item (main table or inner joined)
		 * 
		 * @param tableToCheck The being checked table
		 * @return TRUE if the table belongs to this item.
		 */
		protected boolean isOwnTable(SqlQMTable tableToCheck) {
			
			if ( this.table == tableToCheck )
				return true;
			
			// Tables are compared by identity for the main table but with contains (equals) for
			// inner-joined ones.
			if ( this.listInnerJoined != null &&
				 this.listInnerJoined.contains(tableToCheck) )
				return true;
			
			return false;
		}
		
		/**
		 * Adds an inner joined tables to the table
		 * 
		 * @param table2Add A table being added
		 */
		protected void addInnerJoined(SqlQMTable table2Add) {

			// Each inner-joined table is added once and gathers its reference fields only on first
			// addition, so repeats do not register fields twice.
			if ( this.listInnerJoined == null ) {
				this.listInnerJoined = new ArrayList<>();
				this.listInnerJoined.add(table2Add);
				table2Add.gatherReferenceFields(this.queryTableSchema);
			}
			else {
				if ( !this.listInnerJoined.contains(table2Add) ) {
					this.listInnerJoined.add(table2Add);
					table2Add.gatherReferenceFields(this.queryTableSchema);
				} 
			}
		}

		/**
		 * Checks if a predicate is applicable for a table filter in the item
		 * 
		 * @param sqlQuery A query context
		 * @param predicate A predicate to check for applicability
		 * @return TRUE if the predicate can be applied for the table filter.
		 */
		protected boolean isApplicableFilter(SqlQuery_Plain sqlQuery, SqlPredicate predicate) {
			
			// The main table counts only when it is generated; a non-generated item can still
			// match through its inner-joined tables.
			if ( this.bGenerateMainTable &&
				 this.table.canAcceptTableFilters(sqlQuery) &&
				 predicate.isApplicableToTable(this.table) )
				return true;
			
			if ( this.listInnerJoined != null ) {
				for ( SqlQMTable tableInnerJoined : this.listInnerJoined ) {
					if ( tableInnerJoined.canAcceptTableFilters(sqlQuery) &&  
						 predicate.isApplicableToTable(tableInnerJoined) )
						return true;
				}
			}
			
			return false;
		}

		/**
		 * Generates SQL source code for the item
		 * 
		 * @param sqlQuery A query being built /accumulated
		 * @param tableAliases An accessor for table aliases 
		 * @param listFilters A list of filters; will be updated
		 * @return SQL source code for the item.
		 */
		protected String generateFromSql(SqlQuery_Plain sqlQuery,
										 SqlQuery_Plain.ITableAliases tableAliases,
										 ArrayList<SqlPredicate> listFilters) {
			
			StringBuilder sb = new StringBuilder();

			if ( this.bGenerateMainTable ) {
			
				String sJoinedTables = null;
				
				// Get table fields of this table
				ArrayList<SqlQMField> listMainTableFields = this.queryTableSchema.getTableFields(this.table);

				if ( this.listInnerJoined != null ) {

					// Build a temporary table aliases for the nested table
					SqlQuery_Plain.ITableAliases tableAliasesNested = tableAliases;
					// A nested alias scope is used only when the main table selects fields itself;
					// otherwise inner-joined tables use the outer aliases.
					if ( this.table.selectsFields(sqlQuery) ) {
						tableAliasesNested = new SqlQuery_Plain.TableAliasesWithNestedTable(tableAliases, this.table);
					}

					StringBuilder sbJoinedTables = new StringBuilder();
					// Inner-joined tables are generated before the main table so their SQL can be
					// embedded into it and their fields added to its field list.
					for ( SqlQMTable tableInnerJoined : this.listInnerJoined ) {

						// Get table fields of this table
						ArrayList<SqlQMField> listTableFields = this.queryTableSchema.getTableFields(tableInnerJoined);
						
						// Generate the inner joined table
						String sTableSql = tableInnerJoined.generateFromSql(sqlQuery, tableAliasesNested, this.queryTableSchema, listTableFields, buildTableFilter(sqlQuery, tableInnerJoined, listFilters), null);
						sbJoinedTables.append("\n ").append(sTableSql);
						
						// Accumulate table fields
						if ( listTableFields != null ) {
							// getTableFields returns null when a table has no registered fields,
							// so the merged list is created lazily here.
							if ( listMainTableFields == null )
								listMainTableFields = new ArrayList<>();
							listMainTableFields.addAll(listTableFields);
						}
					}

					sbJoinedTables.append("\n ");
					sJoinedTables = sbJoinedTables.toString();
				}
				
				// Generate table
				String sTableSql = this.table.generateFromSql(sqlQuery, tableAliases, this.queryTableSchema, listMainTableFields, buildTableFilter(sqlQuery, this.table, listFilters), sJoinedTables);
				sb.append("\n ").append(sTableSql);
			}
			else if ( this.listInnerJoined != null ) {

				// A virtual table with no own selected fields, but using fields of joined tables
				
				for (SqlQMTable tableInnerJoined : this.listInnerJoined) {
					// Without a generated main table each inner-joined table is emitted as a
					// separate entry using the outer aliases.
					String sTableSql = tableInnerJoined.generateFromSql(sqlQuery, tableAliases, this.queryTableSchema, this.queryTableSchema.getTableFields(tableInnerJoined), buildTableFilter(sqlQuery, tableInnerJoined, listFilters), null);
					sb.append("\n ").append(sTableSql);
				}
			}
			
			return sb.toString();
		}

		/**
		 * Constructs a filter for the table
		 * 
		 * @param sqlQuery A query being built /accumulated
		 * @param table A table, for which the filter is to be built
		 * @param listFilters A list of filters; will be updated to remove predicates 
		 * 		consumed by the filter construction
		 * @return A constructed filter for the table.
		 */
		private static SqlPredicate buildTableFilter(SqlQuery_Plain sqlQuery,
													 SqlQMTable table, 
													 ArrayList<SqlPredicate> listFilters) {

			ArrayList<SqlPredicate> listTableFilters = null;
			
			// Tables that cannot accept table filters leave the list untouched, so the predicates
			// stay for a later table or the outer query.
			if ( listFilters != null &&
				 table.canAcceptTableFilters(sqlQuery) ) {
				
				Iterator<SqlPredicate> iterator = listFilters.iterator(); 
				while ( iterator.hasNext() ) {
					
					SqlPredicate predicate = iterator.next();
					if ( predicate.isApplicableToTable(table) ) {
						
						if ( listTableFilters == null )
							listTableFilters = new ArrayList<>();
						
						listTableFilters.add(predicate);
						// A matching predicate is removed, so each predicate is applied to at most
						// one table, whichever is built first.
						iterator.remove();
					}
				}
			}
			
			// With no matching predicate, null is passed to composeAndFilter.
			return SqlPredicate.composeAndFilter(listTableFilters);
		}
	}
	
	/**
	 * A contexts of access helper for a particular table in a schema (including table's nested tables)
	 */
	protected static class SchemaContext {
		
		/** A schema, to which the helper relates */ 
		private final SqlQueryTableSchema queryTableSchema;

		/** A table, to which the helper relates */
		private final SqlQMTable table;
		
		/**
		 * Constructor
		 * 
		 * @param queryTableSchema A schema, to which the helper relates 
		 * @param table A table, to which the helper relates
		 */
		protected SchemaContext(SqlQueryTableSchema queryTableSchema, SqlQMTable table) {
			
			this.queryTableSchema = queryTableSchema;
			this.table = table;
		}
		
		/**
		 * Gets a schema, to which the helper relates 
		 * 
		 * @return A schema, to which the helper relates.
		 */
		protected SqlQueryTableSchema getSchema() {
			return this.queryTableSchema;
		}
		
		/**
		 * Gets a table, to which the helper relates
		 * 
		 * @return A table, to which the helper relates.
		 */
		protected SqlQMTable getTable() {
			return this.table;
		}
	}


	/** Set of schema items */ 
	private final ArrayList<SchemaItem> listSchemaItems = new ArrayList<>();
	
	/** Set of field aliases */
	private final LinkedHashMap<SqlQMField, String> mapFieldAliases = new LinkedHashMap<>();

	/** Current table; may be null for tables with nested tables */
	private final SqlQMTable tableCurrent;
	
	/**
	 * Constructor
	 * 
	 * @param tableCurrent Current table; maybe null for tables with nested tables
	 */
	protected SqlQueryTableSchema(SqlQMTable tableCurrent) {
		
		this.tableCurrent = tableCurrent;
		// The current table is listed first but not generated, so its fields are only reached
		// through nested tables.
		if ( this.tableCurrent != null )
			this.listSchemaItems.add(new SchemaItem(this, this.tableCurrent, false));
	}

	/**
	 * Gets a list of schema items from the schema.
	 * 
	 * @return A list of schema items from the schema, as immutable list.
	 */
	protected List<SchemaItem> list() {
		return Collections.unmodifiableList(this.listSchemaItems);
	}
	
	/**
	 * Registers a field in the scope of the schema
	 *  
	 * @param field A field being registered
	 */
	protected void registerField(SqlQMField field) {

		doRegisterField(field);

		// If the field belongs to a table, add the table to the schema too
		SqlQMTable table = field.getTable();
		// Fields without a table are registered but add no schema item.
		if ( table != null )
			SqlQueryTableSchema.this.addTable(table);
	}

	/**
	 * Registers a reference field in the scope of the schema
	 *  
	 * @param field A reference field being registered
	 */
	protected void registerReferenceField(SqlQMField field) {

		// Register the field as is
		doRegisterField(field);
	}

	/**
	 * Checks if a field alias should be used in the query for a field 
	 * 
	 * @param field A field being accessed
	 * @return TRUE if the query should use an alias for the field.
	 */
	protected boolean shouldUseFieldAlias(SqlQMField field) {

		// A registered field starts with a null alias, so true here means getFieldAlias has
		// already been called for it.
		if ( this.mapFieldAliases.get(field) != null )
			return true;
		
		return false;
	}
	
	/**
	 * Gets a field alias for the field
	 * 
	 * @param field A field being accessed
	 * @return A field alias for the field.
	 */
	protected String getFieldAlias(SqlQMField field) {

		String sAlias = this.mapFieldAliases.get(field);
		if ( sAlias == null ) {
			
			// Get static alias for the field
			sAlias = getStaticFieldAlias(field);
			this.mapFieldAliases.put(field, sAlias);
		}
		
		return sAlias;
	}
	
	/**
	 * Gets a list of fields of a table, registered in the schema
	 *  
	 * @param table A table being requested
	 * @return A list of fields of the table, registered in the schema (as a mutable list).
	 */
	protected ArrayList<SqlQMField> getTableFields(SqlQMTable table) {
	
		ArrayList<SqlQMField> listTableFields = null;

		// Iterates the insertion-ordered map, so fields come back in registration order; null, not
		// an empty list, is returned when none match.
		for ( SqlQMField field : this.mapFieldAliases.keySet() ) {
		
			if ( field.getTable() == table ) {
				if ( listTableFields == null )
					listTableFields = new ArrayList<>();

				listTableFields.add(field);
			}
		}
		
		return listTableFields;
	}

	/**
	 * Adds a table to the schema.
	 * 
	 * @param table A table to be added
	 * @return A resulting schema item, corresponding to the added table (the source table's item
	 * 		for an inner-joined table)
	 */
	private SchemaItem addTable(SqlQMTable table) {

		// Walks up the source chain first so parent items exist before the child; recursion stops
		// at the current table or a table without a source.
		if ( table.getSourceTable() != null && table != this.tableCurrent ) { 

			// First, add all parent tables
			SchemaItem sourceSchemaItem = addTable(table.getSourceTable());

			// Then, add this as inner-joined or as a separate item
			if ( table.isInnerJoined() ) {
				// An inner-joined table returns its source's item, so its own children also join
				// into that item.
				sourceSchemaItem.addInnerJoined(table);
				return sourceSchemaItem;
			}
			else
				return findOrAddTable(table);
		}
		else
			return findOrAddTable(table);
	}
	
	/**
	 * Finds an existing entry for the table in the schema or creates a new one.
	 * 
	 * @param table A table being searched or added
	 * @return A found or new item for the table.
	 */
	private SchemaItem findOrAddTable(SqlQMTable table) {

		// Check if the table is already listed
		for ( SchemaItem schemaItem : this.listSchemaItems ) {
			// Lookup is by identity and only against main tables; an inner-joined table is never
			// found here.
			if ( table == schemaItem.getMainTable() )
				return schemaItem;
		}

		// Add new schema item
		SchemaItem schemaItem = new SchemaItem(this, table, true);
		this.listSchemaItems.add(schemaItem);
		return schemaItem;
	}
	
	/**
	 * Performs the registering of an actual field in the schema
	 * 
	 * @param field A field being registered
	 */
	private void doRegisterField(SqlQMField field) {

		// Put field into the field alias map first, with no alias yet
		this.mapFieldAliases.put(field, null);
	}
	
	/**
	 * Gets a static field alias for all SPARQL queries
	 * 
	 * @param field A field, which alias is being requested
	 * @return A static field alias.
	 */
	private static synchronized String getStaticFieldAlias(SqlQMField field) {

		String sAlias = mapStaticFieldAliases.get(field);
		if ( sAlias == null ) {
			// The counter grows for the life of the process and aliases are never removed,
			// so the same field gets the same alias in every query. Example: the first
			// alias is RCL_1.
			sAlias = new StringBuilder("RCL_").append(String.valueOf(++nStaticFieldAliasCount)).toString();
			mapStaticFieldAliases.put(field, sAlias);

			if ( logger.isDebugEnabled() )
				logger.debug(new StringBuilder("Static alias created for ").append(field.toString()).append(": ").append(sAlias).toString());
		}
		
		return sAlias;
	}
}
