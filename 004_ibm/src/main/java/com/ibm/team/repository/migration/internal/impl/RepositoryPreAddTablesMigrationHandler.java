/*
 * Checks, before migration adds tables, that no configuration has several versions sharing one
 * timestamp. performPreAddTablesValidation runs inside a repository transaction and uses that
 * transaction's JDBC connection for both the table-existence check and the duplicate query. It
 * returns true when the check passes or the version table is absent, and false once offending
 * configurations are logged. getVersionTable resolves which table the existence check looks for.
 */
package com.ibm.team.repository.migration.internal.impl;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.AbstractPreAddTablesMigrationHandler;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.service.internal.IComponentMetadataProvider;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.rdbmap.SchemaMap;
import com.ibm.team.repository.service.internal.rdbmodel.Schema;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.ComponentORMProvider;

import java.sql.Connection;
import java.util.Collection;

public class RepositoryPreAddTablesMigrationHandler extends AbstractPreAddTablesMigrationHandler implements IPreAddTablesMigrationHandler {
    private static JazzLog Logger = JazzLog.getLog("com.ibm.team.repotools.progress");
    
    private static final String NLS_PRECHECK_DUPLICATE_TIMESTAMP = "RepositoryPreAddTablesMigrationHandler.precheckForDuplicateTstamp";

    public boolean performPreAddTablesValidation() throws TeamRepositoryException {

		// runInTransaction hands back the lambda's Boolean, which this cast unboxes into the
		// method's result.
		return (boolean)
		getService(IInternalTransactionService.class).runInTransaction(true,
				txMediator -> {
					Logger.info("Validating version tables for identical timestamp issue..");
					Connection txConnection = (((IRdbRepositoryDataMediator) txMediator).getTxConnection());
					IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
					// If the version table does not exist yet, there is nothing to check, so this
					// counts as passing rather than failing.
					if (!cmpms.getDbProvider().doesTableExist(getVersionTable(), txConnection)) {
						Logger.info("Skip validation as Version Table does NOT exist.");
						return true;
					}
					//  Version table does exist.  Check for issue
					Collection<? extends UUID> configList = cmpms.getVersionTable().getConfigsWithMultipleVersionsWithSameTimestamp(txConnection);
					// A single configuration in the list is enough to fail validation; the whole
					// collection is bound into the localized message so the error log names every
					// offending configuration.
					if (!configList.isEmpty()) {
						String msg = NLS.bind(Messages.getServerString(NLS_PRECHECK_DUPLICATE_TIMESTAMP), configList);
						Logger.error(msg);
						return false;
					}
					Logger.info("Validation of version tables for identical timestamp issue completed.");
					return true;
				});

    }
    
    /**
	 * Looks up the version table of the repository component.
	 *
	 * @return the version table
	 * @throws InternalRepositoryException
	 */
	protected Table getVersionTable() throws InternalRepositoryException {
		IComponentMetadataProviderManagerService cmpms = getService(IComponentMetadataProviderManagerService.class);
		IComponentMetadataProvider repoMetadataProvider =cmpms.getProviderForPackage("com.ibm.team.repository");
		
		Table vtable;
		// ORM-backed providers expose the version table directly; any other provider is searched
		// through its schema map for a table named VERSION.
		if (repoMetadataProvider instanceof ComponentORMProvider)
		{			
			vtable=((ComponentORMProvider)repoMetadataProvider).getVersionTable();
		}
		else
		{
			SchemaMap schemaMap = repoMetadataProvider.getSchemaMap();			
			Schema schema = schemaMap.getSchema();
			vtable = schema.getTable("VERSION");
		}
		return vtable;
	}
    
    
}
