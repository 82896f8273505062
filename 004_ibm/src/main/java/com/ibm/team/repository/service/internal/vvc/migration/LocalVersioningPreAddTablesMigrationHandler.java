/*
 * Checks local versioning data before migration adds its tables and returns whether that data
 * passes. Within one transaction it builds a LocalVersioningTable over the transaction's mediator
 * and runs two independent queries, one for configurations with more than one current version and
 * one for configurations with versions sharing a timestamp. Each non-empty result is logged as an
 * error and clears the result flag, so true comes back only when both lists are empty.
 */
package com.ibm.team.repository.service.internal.vvc.migration;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.util.JazzLog;
import com.ibm.team.repository.migration.AbstractPreAddTablesMigrationHandler;
import com.ibm.team.repository.migration.internal.impl.IPreAddTablesMigrationHandler;
import com.ibm.team.repository.service.Messages;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRdbRepositoryDataMediator;
import com.ibm.team.repository.service.internal.vvc.ConfigurationManagementService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.sdk.internal.LocalVersioningTable;

import java.util.List;

/**
 * This is the pre-add-tables migration hook.
 * It checks that there are no configurations with multiple current versions and
 * no configurations with multiple versions at the same timestamp.
 */
public class LocalVersioningPreAddTablesMigrationHandler extends AbstractPreAddTablesMigrationHandler implements IPreAddTablesMigrationHandler {
   
    /**
     * Static logger under the repotools progress category, shared by every instance; the same
     * logger is also handed to the versioning table.
     */
    private static JazzLog Logger = JazzLog.getLog("com.ibm.team.repotools.progress");
    private static final Messages MESSAGES = Messages.getMessages(ConfigurationManagementService.class);
 
    @Override
    public boolean performPreAddTablesValidation() throws TeamRepositoryException {
        IInternalTransactionService txService = getService(IInternalTransactionService.class);
        // The lambda's boolean becomes this method's return value, so validation reads happen
        // inside the transaction the service opens.
        return txService.runInTransaction(true, txMediator -> {
            Logger.info("Validating LocalVersion tables for multiCurrents & identical timestamp issue..");
            // The transaction mediator is cast to the RDB mediator type, which the table needs for
            // its queries.
            LocalVersioningTable versionTable = new LocalVersioningTable((IRdbRepositoryDataMediator)txMediator, 
                                getService(IComponentMetadataProviderManagerService.class),
                                getService(IJPIMappingService.class),
                                Logger);
            boolean isValidData = true;
            List<UUID> configs = versionTable.getConfigsWithMultipleVersionsAsCurrent();   
            if(!configs.isEmpty()){
                Logger.error(MESSAGES.getClientString("LocalVersioningPreAddTablesMigrationHandler.MultiCurrents", configs.size()));
                isValidData = false;
            }
            
            // Runs even when the first check already failed, so one validation pass logs both
            // kinds of problem.
            configs = versionTable.getConfigsWithMultipleVersionsAtSameTimestamp();
            if(!configs.isEmpty()){
                // This message gets the list of configuration ids, while the multi-current message
                // above gets only their count.
                Logger.error(MESSAGES.getClientString("LocalVersioningPreAddTablesMigrationHandler.IdenticalTimestamps", configs));
                isValidData = false;
            }
            Logger.info("Validation of LocalVersion tables for multiCurrents & identical timestamp issue completed.");
            return isValidData;
        });
    }

   
}
