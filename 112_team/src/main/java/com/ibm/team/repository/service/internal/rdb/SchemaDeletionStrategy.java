/*
 * Drops database schemas that packages contributed, and deletes their bookkeeping rows from the
 * master schema's PACKAGE_MAP and TABLE_MAP tables. Each SQL template gets the qualified logical
 * table name through String.format, and the rewriter built from the master schema then maps braced
 * names to physical SQL. dropPackage finds the schema mapped to a package URI. If that is an
 * ordinary schema, only it is dropped; if it is the master schema, every other mapped schema is
 * dropped first, then the master, then the provider's shared single schema when one is configured.
 * Each dropSchema call drops the schema through the IDbProvider, then deletes its TABLE_MAP rows,
 * then deletes its PACKAGE_MAP row. Lookups and table-existence checks mostly use the connection
 * held in the field, while drops use the txConnection passed in.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.internal.dataaccess.RepositoryQueryRewriter;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.AbstractSchemaProvider;
import com.ibm.team.repository.service.internal.schemagen.SchemaProviderRegistry;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class SchemaDeletionStrategy {
	static final String PACKAGE_MAP = "PACKAGE_MAP"; //$NON-NLS-1$

	static final String TABLE_MAP = "TABLE_MAP"; //$NON-NLS-1$
	static final String DOT = "."; //$NON-NLS-1$
	/**
	 * Lists schema names whose package URI is null, highest ORDER first; the %s becomes the
	 * qualified logical PACKAGE_MAP name.
	 */
	static final String SELECT = "SELECT {SCHEMA_NAME} FROM {%s} WHERE {PACKAGE_URI} IS NULL ORDER BY {ORDER} DESC"; //$NON-NLS-1$
	static final String SELECT_FOR_PACKAGE =
		"SELECT {SCHEMA_NAME} FROM {%s} WHERE {PACKAGE_URI} = ?"; //$NON-NLS-1$
	static final String FAILED_TO_COLLECT_MSG = Messages
			.getServerString("SchemaDeletionStrategy.failedToCollectExistingSchemas"); //$NON-NLS-1$
	
	static final String FAILED_FIND_SCHEMA_MSG = Messages
			.getServerString("SchemaDeletionStrategy.failedToFindeSchemaForPackage"); //$NON-NLS-1$
	
	static final String ROOT_CANNOT_BE_DROPPED_MSG = Messages
	.getServerString("SchemaDeletionStrategy.rootSchemaCannotBeDropped"); //$NON-NLS-1$
	
	static final String SELECT_SCHEMA_NULL_PACKAGE = 
		"SELECT {SCHEMA_NAME} FROM {%s} WHERE {SCHEMA_NAME} = ? AND {PACKAGE_URI} IS NULL"; //$NON-NLS-1$
	
	static final String FAILED_DROP_SCHEMA_NOT_ON_SERVER_MSG = Messages
	.getServerString("SchemaDeletionStrategy.FailedToDropSchemasThatWereMapped"); //$NON-NLS-1$
	
	/**
	 * Selects every mapped schema except the one bound to the parameter, with its package URI,
	 * highest ORDER first.
	 */
	static final String SELECT_NOT_SCHEMA =
		"SELECT {SCHEMA_NAME}, {PACKAGE_URI} FROM {%s} WHERE NOT {SCHEMA_NAME} = ? ORDER BY {ORDER} DESC"; //$NON-NLS-1$
	/**
	 * The second %s is filled with IS_NULL or EQ_ARG, so a null package URI is matched with IS
	 * NULL instead of a bound parameter.
	 */
	static final String DELETE_SCHEMA_PACKAGE = "DELETE FROM {%s} WHERE {SCHEMA_NAME} = ? AND {PACKAGE_URI} %s"; //$NON-NLS-1$
	static final String DELETE_SCHEMA = "DELETE FROM {%s} WHERE {SCHEMA_NAME} = ?"; //$NON-NLS-1$
	static final String FAILED_TO_REMOVE_TABLE_MSG =
		Messages.getServerString("SchemaDeletionStrategy.failedToRemoveTableMap"); //$NON-NLS-1$
	
	static final String IS_NULL = "IS NULL"; //$NON-NLS-1$
	static final String EQ_ARG = "= ?"; //$NON-NLS-1$
	
	static final String FAILED_TO_REMOVE_PACKAGE_MSG = 
	Messages.getServerString("SchemaDeletionStrategy.failedToRemovePackage"); //$NON-NLS-1$
	private final Connection connection;
	private final AbstractDatabaseService service;
	
	private final Schema masterSchema;
	
	private final RepositoryQueryRewriter rewriter;
	
	public SchemaDeletionStrategy(final Schema masterSchema, final Connection connection, AbstractDatabaseService service) {
		this.masterSchema = masterSchema;
		this.connection = connection;
		this.service = service;
		// Built from the master schema, so braced names in every query here resolve against that
		// schema.
		this.rewriter = new RepositoryQueryRewriter(masterSchema);
	}
	
	/**
	 * Searches the registry's providers in order and returns the first one that declares a schema
	 * whose name equals schemaName exactly, case included; returns null if none does.
	 */
	protected AbstractSchemaProvider findSchemaProvider(String schemaName) throws TeamRepositoryException {
		SchemaProviderRegistry registry = service.getSchemaProviderRegistry();
		List<AbstractSchemaProvider> providers = registry.getSchemaProviders();

        for (Iterator iterator = providers.iterator(); iterator.hasNext();) {
            AbstractSchemaProvider provider = (AbstractSchemaProvider) iterator.next();
            
            Collection<? extends ISchema> schemas = provider.getSchemas();
			Iterator i2 = schemas.iterator();
            while (i2.hasNext()) {
				ISchema schema = (ISchema) i2.next();
				if (schema.getName().equals(schemaName)) {
					return provider;
				}
            }
        }	    
        
        return null;
	}
	
	protected AbstractSchemaProvider getSchemaProviderByName(String providerName) throws TeamRepositoryException {
		SchemaProviderRegistry registry = service.getSchemaProviderRegistry();
		List<AbstractSchemaProvider> providers = registry.getSchemaProviders();
		
		for (Iterator iterator = providers.iterator(); iterator.hasNext();) {
			AbstractSchemaProvider provider = (AbstractSchemaProvider) iterator.next();
			
			// Compares the provider's fully qualified class name, so a provider of class a.b.X
			// matches only "a.b.X".
			if (provider.getClass().getName().equals(providerName)) {
				return provider;
			}

		}
		
		return null;
	}
	
	protected IDbProvider getProvider() {
		return this.service.getProvider();
	}
	
	protected RepositoryQueryRewriter getRewriter() {
		return this.rewriter;
	}
	
	private String getQualifiedLogicalPackageMap()  {
		// Builds the name as master logical name, then ".", then the table's logical name;
		// String.valueOf turns a null master logical name into "null".
		return new StringBuilder(String.valueOf(masterSchema.getLogicalName())).append(DOT).append(getPackageMapTable().getLogicalName()).toString();
	}
	
	private Table getPackageMapTable() {
		return this.masterSchema.getTable(PACKAGE_MAP);
	}
	
	protected String getQualifiedLogicalTableMap() {
		return new StringBuilder(String.valueOf(masterSchema.getLogicalName())).append(DOT).append(getTableMapTable().getLogicalName()).toString();
	}
	
	private Table getTableMapTable() {
		return this.masterSchema.getTable(TABLE_MAP);
	}
	
	/**
	 * Reads rows whose package URI is null, in the SELECT template's descending ORDER, on the
	 * field connection.
	 */
	public List<String> getExistingContributedSchemas(final Connection txConnection) throws TeamRepositoryException {
		List<String> schemas = new ArrayList<String>();
		
		try {
			String query = String.format( Locale.ENGLISH, SELECT, new Object[] {getQualifiedLogicalPackageMap()} );
			PreparedStatement statement = connection.prepareStatement(rewriter.rewriteQuery(query));
			try {
				ResultSet set = statement.executeQuery();
				try {
					while (set.next()) {
						String schemaName = set.getString(1);
						schemas.add(schemaName);
					}
				}
				finally {
					// The nested finally blocks close the result set before its statement, even
					// when reading fails.
					set.close();
				}
			}
			finally {
				statement.close();
			}
		}
		catch (SQLException e) {
			throw new TeamRepositoryException(FAILED_TO_COLLECT_MSG, e);
		}
		return schemas;
	}
	
	public void dropPackage(String packageNsUri, Connection txConnection) throws TeamRepositoryException {
		String schemaName = getSchemaForPackage(packageNsUri);
		// A package with no mapping has nothing to drop, so the method returns quietly.
		if (schemaName == null) {return;}
		// Compared ignoring case: an ordinary schema is dropped on its own, while the master
		// schema starts the full teardown.
		if (!masterSchema.getDbName().equalsIgnoreCase(schemaName)) {
			dropSchema(packageNsUri, txConnection, schemaName);
		} else {
			dropAllSchemaLeft(txConnection);
		}
	}

	protected String getSchemaForPackage(String packageUri)
			throws TeamRepositoryException {
		try {
			String query = String.format( Locale.ENGLISH, SELECT_FOR_PACKAGE, new Object[] {getQualifiedLogicalPackageMap()} );
			PreparedStatement statement = connection.prepareStatement(rewriter.rewriteQuery(query));
			try {
				statement.setString(1, packageUri);
				ResultSet set = statement.executeQuery();
				try {
					// Only the first matching row is used.
					if (set.next()) {
						// just one result.
						return set.getString(1);
					}
				}
				finally {
					set.close();
				}
			}
			finally {
				statement.close();
			}
		}
		catch (SQLException e) {
			String message = NLS.bind(FAILED_FIND_SCHEMA_MSG, packageUri);
			throw new TeamRepositoryException(message, e);
		}
		return null;
	}
	
	public void dropContributedSchema(final Connection txConnection, String schemaName) throws TeamRepositoryException {
		// The master schema is refused, compared ignoring case.
		if (schemaName.equalsIgnoreCase(masterSchema.getDbName())) {
			throw new TeamRepositoryException(ROOT_CANNOT_BE_DROPPED_MSG);
		}
	    
		// Uppercased with the English locale, so the result does not depend on the JVM's default
		// locale; the lookup below binds this uppercased form.
		schemaName = schemaName.toUpperCase(Locale.ENGLISH);
	    	
		final Table packageMapTable = getPackageMapTable();
		// Without a package map table no schemas are recorded, so there is nothing to drop.
		if (!getProvider().doesTableExist(packageMapTable, connection)) {
			return;
		}
	    	
	    try {
			String query = String.format( Locale.ENGLISH, SELECT_SCHEMA_NULL_PACKAGE, new Object[] {getQualifiedLogicalPackageMap()} );
			PreparedStatement statement = txConnection.prepareStatement(rewriter.rewriteQuery(query));
			try {
				statement.setString(1, schemaName);
				ResultSet set = statement.executeQuery();
				try {
					// Each matching row is dropped with a null package URI, so the package map
					// delete matches the row through IS NULL.
					while (set.next()) {
						String schema = set.getString(1);
						dropSchema(null, txConnection, schema);
					}
				}
				finally {
					set.close();
				}
			}
			finally {
				statement.close();
			}
		}
		catch (SQLException e) {
			throw new TeamRepositoryException(FAILED_DROP_SCHEMA_NOT_ON_SERVER_MSG, e);
		}
	}

	protected void dropAllSchemaLeft(final Connection txConnection)	throws TeamRepositoryException {
		final IDbProvider provider = getProvider();

		final Table packageMapTable = getPackageMapTable();
		if (!provider.doesTableExist(packageMapTable, connection)) {
			return;
		}
		try {
			String query = String.format( Locale.ENGLISH, SELECT_NOT_SCHEMA, new Object[]{getQualifiedLogicalPackageMap()} );
			PreparedStatement statement = txConnection.prepareStatement(rewriter.rewriteQuery(query));
			try {
				// Binding the master schema's name excludes it, so every other mapped schema is
				// dropped with its own package URI, highest ORDER first.
				statement.setString(1, masterSchema.getDbName());
				ResultSet set = statement.executeQuery();
				try {
					while (set.next()) {
						String schema = set.getString(1);
						String packageURI = set.getString(2);
						dropSchema(packageURI, txConnection, schema);
					}
				}
				finally {
					set.close();
				}
			}
			finally {
				statement.close();
			}

			// The master schema is dropped only after all the contributed schemas have been
			// handled.
			doDropSchema(masterSchema.getDbName(), txConnection);
			// When the provider uses one shared schema and reports its name, that schema is
			// dropped too, through the field connection with false as the last argument.
			if (provider.useSingleSchema()) {
				final String singleSchemaName = provider.getSingleSchemaName();
				if (singleSchemaName != null) {
					// Also drop the shared single schema
					provider.dropSchema(singleSchemaName, connection, false);
				}
			}
			// The provider's final hook runs only after all the drops above have succeeded.
			provider.postDropAllObjects(txConnection);
		}
		catch (SQLException e) {
			throw new TeamRepositoryException(FAILED_DROP_SCHEMA_NOT_ON_SERVER_MSG, e);
		}
	}

	/**
	 * Every drop in this class goes through here except the shared single schema, which is dropped
	 * directly through the provider.
	 */
	protected void doDropSchema(String schemaName, final Connection txConnection) throws TeamRepositoryException {
		getProvider().dropSchema(schemaName, txConnection, true);
	}

	/**
	 * If dropping the schema throws, its TABLE_MAP and PACKAGE_MAP rows are left in place, because
	 * those deletes come after it.
	 */
	public void dropSchema(String packageNsUri, final Connection txConnection, String schemaName) throws TeamRepositoryException {
		doDropSchema(schemaName, txConnection);
		dropSchemaTables(txConnection, schemaName);
		dropPackageSchemaName(txConnection, packageNsUri, schemaName);
	}

	private void dropSchemaTables(Connection txConnection, String schemaName) throws TeamRepositoryException {
		// This existence check uses txConnection, while the delete below runs on the field
		// connection.
		if (!getProvider().doesTableExist(getTableMapTable(), txConnection)) {
			return;
		}

		String deletePackageStmt = String.format( Locale.ENGLISH, DELETE_SCHEMA, new Object[]{getQualifiedLogicalTableMap()} );
		try {
			PreparedStatement delete = connection.prepareStatement(rewriter.rewriteQuery(deletePackageStmt));
			try {
				// The schema name is uppercased for the TABLE_MAP match, but the PACKAGE_MAP
				// delete binds the name as given.
				delete.setString(1, schemaName.toUpperCase(Locale.ENGLISH));
				delete.execute();
			}
			finally {
				delete.close();
			}
		}
		catch (SQLException e) {
			String message = NLS.bind(FAILED_TO_REMOVE_TABLE_MSG, schemaName);
			throw new TeamRepositoryException(message, e);
		}
	}

	/**
	 * The connection parameter hides the field, so this delete runs on the connection passed in,
	 * which is txConnection when called from dropSchema.
	 */
	private void dropPackageSchemaName(Connection connection,String packageURI,
			String schema) throws TeamRepositoryException {
		// For example, a null URI gives "... {PACKAGE_URI} IS NULL" with only the schema bound,
		// while "x" gives "= ?" with "x" bound second.
		String packageFilter = packageURI == null ? IS_NULL : EQ_ARG;
		
		String deletePackageStmt = String.format( Locale.ENGLISH, DELETE_SCHEMA_PACKAGE, new Object[]{getQualifiedLogicalPackageMap(), packageFilter} );
		try {
			PreparedStatement delete = connection.prepareStatement(rewriter.rewriteQuery(deletePackageStmt));
			try {
				delete.setString(1, schema);
				if (packageURI != null) {
					delete.setString(2, packageURI);
				}
				delete.execute();
			}
			finally {
				delete.close();
			}
		}
		catch (SQLException e) {
			throw new TeamRepositoryException(FAILED_TO_REMOVE_PACKAGE_MSG, e);
		}
	}

}
