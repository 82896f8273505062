/*
 * Registers the migration bundle's services when the activator runs: a command factory and a
 * migration helper as plain services, then an internal migration service and a migration state
 * manager as initializable services. The state manager is the only one given the activator itself,
 * and each service is published under its class or interface name so other code can look it up by
 * that name.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.core.migration.IMigrationStateManager;
import com.ibm.rdm.fronting.server.rrs.migration.command.MigrationCommandFactory;
import com.ibm.rdm.fronting.server.rrs.migration.internal.MigrationStateManager;
import com.ibm.rdm.fronting.server.rrs.migration.internal.RRMMigrationServiceInternal;

public class Activator extends RRSActivator {


	@Override
	public void registerServices() {
		MigrationCommandFactory bundleCommandFactory = new MigrationCommandFactory();
		registerService(MigrationCommandFactory.class.getName(), bundleCommandFactory);
		
		IMigrationHelper migrationHelper = new MigrationHelper();
		registerService(IMigrationHelper.class.getName(), migrationHelper);
		
		RRMMigrationServiceInternal migrationServiceInternal = new RRMMigrationServiceInternal();
		// Registered through registerInitializableService rather than registerService, like the
		// state manager below, unlike the command factory and helper above.
		registerInitializableService(RRMMigrationServiceInternal.class.getName(), migrationServiceInternal);
		
		MigrationStateManager stateManager = new MigrationStateManager(this);
		registerInitializableService(IMigrationStateManager.class.getName(), stateManager);

	}

}
