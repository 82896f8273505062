/*
 * When the bundle's services are registered, this adds a maker to the shared migration command
 * factory. The maker is stored under the DOORS_9X and DOORS_10 release pair. The factory later
 * uses it to build a DOORS9ProjectArchiveRestoreCommand.
 */
package com.ibm.rdm.fronting.server.rrs.migration.doors;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.IMigrationCommandMaker;
import com.ibm.rdm.fronting.server.rrs.migration.command.MigrationCommandFactory;
import com.ibm.rdm.fronting.server.rrs.migration.doors.command.DOORS9ProjectArchiveRestoreCommand;
import com.ibm.rdm.fronting.server.util.IConfig;

public class Activator extends RRSActivator {
    public void registerServices() {
        // The factory must already be available as a service here, because the maker is added to
        // it straight away.
        MigrationCommandFactory migrationCommandFactory = getService(MigrationCommandFactory.class);

        migrationCommandFactory.addMigrationCommandMaker(IConfig.ReleaseInfo.DOORS_9X,
            IConfig.ReleaseInfo.DOORS_10,
            new IMigrationCommandMaker() {
                public BaseMigrationCommand makeMigrationCommand(IInternalHttpServiceExecutionContext context,
                        IInternalDomainService domainService) {
                    // Each call builds a new command, bound to the context and domain service that
                    // the caller passes in.
                    return new DOORS9ProjectArchiveRestoreCommand(context, domainService);
                }
            }
        );
    }
}
