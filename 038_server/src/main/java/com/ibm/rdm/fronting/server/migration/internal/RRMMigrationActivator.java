/*
 * Registers the project template verification service. It then adds two migration command makers
 * to the shared migration factory, each keyed by a from-release and a to-release. A request for
 * RRC_200X to RRC3010 builds an RRC20toRRS30MigrationCommand, and RRC3010 to RRC3011_M2 builds a
 * DefaultMilestoneUpgradeCommand. Both are given the caller's context and domain service.
 * Registration in the base activator runs last.
 */
package com.ibm.rdm.fronting.server.migration.internal;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSActivator;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.DefaultMilestoneUpgradeCommand;
import com.ibm.rdm.fronting.server.rrs.migration.command.IMigrationCommandMaker;
import com.ibm.rdm.fronting.server.rrs.migration.command.MigrationCommandFactory;
import com.ibm.rdm.fronting.server.rrs.migration.command.RRC20toRRS30MigrationCommand;
import com.ibm.rdm.fronting.server.util.IConfig;

public class RRMMigrationActivator extends RRSActivator {

	@Override
	public void registerServices() {
		ProjectTemplateVerificationServiceInternal projectTemplateVerificationServiceInternal = new ProjectTemplateVerificationServiceInternal();
		registerService(ProjectTemplateVerificationServiceInternal.class.getName(), projectTemplateVerificationServiceInternal);

		MigrationCommandFactory factory = getService(MigrationCommandFactory.class);
		// Each maker only builds a command when asked. The release pair passed to the command
		// repeats the pair it is registered under.
		factory.addMigrationCommandMaker(IConfig.ReleaseInfo.RRC_200X, IConfig.ReleaseInfo.RRC3010, new IMigrationCommandMaker() {
			@Override
			public BaseMigrationCommand makeMigrationCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
				return new RRC20toRRS30MigrationCommand(IConfig.ReleaseInfo.RRC_200X, IConfig.ReleaseInfo.RRC3010, context, domainService);
			}
		});
		factory.addMigrationCommandMaker(IConfig.ReleaseInfo.RRC3010, IConfig.ReleaseInfo.RRC3011_M2, new IMigrationCommandMaker() {
			@Override
			public BaseMigrationCommand makeMigrationCommand(IInternalHttpServiceExecutionContext context, IInternalDomainService domainService) {
				return new DefaultMilestoneUpgradeCommand(IConfig.ReleaseInfo.RRC3010, IConfig.ReleaseInfo.RRC3011_M2, context, domainService);

			}
		});
		// The base registration runs only after this activator's service and makers are in place.
		super.registerServices();
	}
}
