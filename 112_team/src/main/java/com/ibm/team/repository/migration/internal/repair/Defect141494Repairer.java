/*
 * Adds missing logical-to-physical table name entries to the persistent mapping, all inside one
 * transaction. It starts a SchemaProviderRegistry and walks every table of every schema its
 * providers report. For each table that exists in the database but has no mapping entry in its
 * schema, it saves the name. The registry is stopped in a finally block, whether or not a save
 * fails.
 */
package com.ibm.team.repository.migration.internal.repair;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.db.provider.ISchema;
import com.ibm.team.repository.service.db.provider.ITable;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.rdb.SchemaProviderUtils;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.schemagen.AbstractSchemaProvider;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.schemagen.SchemaProviderRegistry;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds only the two services given to the constructor and keeps no repair marker of its own.
 */
public class Defect141494Repairer {
	
	private final IPersistentMappingService persistentMappingService;
	private final IInternalTransactionService transactionService;
	
	public Defect141494Repairer(IPersistentMappingService persistentMappingService, IInternalTransactionService transactionService) {
		this.persistentMappingService = persistentMappingService;
		this.transactionService = transactionService;
	}

	public void repair() throws TeamRepositoryException {
		// All saves share this one transaction's connection, which is also used to check whether
		// each table exists.
		transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(final IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				final IRdbRepositoryDataMediator mediator = (IRdbRepositoryDataMediator) txMediator;
				repairWithConnection(mediator.getTxConnection(), mediator.getProvider());
				return null;
			}
		});
	}
	
	private void repairWithConnection(Connection connection, IDbProvider provider) throws TeamRepositoryException {
		
		// A fresh registry is created and started for each call, and stopped below, so no provider
		// state outlives the repair.
		SchemaProviderRegistry schemaProviderRegistry = new SchemaProviderRegistry();
		schemaProviderRegistry.start();
		try {
			final List<AbstractSchemaProvider> schemaProviders = schemaProviderRegistry.getSchemaProviders();
			for (AbstractSchemaProvider schemaProvider : schemaProviders) {
				final Collection<? extends ISchema> schemas = schemaProvider.getSchemas();
				for (ISchema schema : schemas) {
					// The mapping is read once per schema, before any of that schema's tables are
					// checked.
					final Map<String, String> logicalToPhysicalName = persistentMappingService.getTablesMapForSchema(schema.getName());
					for (ITable table : schema.getTables()) {
						// The built table supplies the logical name used as the mapping key.
						final Table realTable = SchemaProviderUtils.buildTable(table);
						// Save the name mapping for tables that exist but have no mapping entry
						if((!logicalToPhysicalName.containsKey(realTable.getLogicalName())) && provider.doesTableExist(table, connection)) {
							// The entry is saved under the table's own schema name, using the same
							// transaction connection.
							persistentMappingService.saveTableName(connection, table.getSchema().getName(), realTable);
						}
					}
				}
			}
		} finally {
			schemaProviderRegistry.stop();
		}
	}
	
}
