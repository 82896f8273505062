package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.MigrationCommandFactory;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is a factory for resolving migration delegate maker based on a source
 * and target release info. These delegate makers will return the correct
 * migration to use to migrate a command.
 * 
 *
 */
public class MigrationDelegateFactory {

	/**
	 * The map of delegate makers to that apply them. Where the key is a map
	 * from==>to release info
	 */
	private final Map<MigrationCommandFactory.MigrationInfo, IMigrationDelegateMaker> delegateMakers = new ConcurrentHashMap<MigrationCommandFactory.MigrationInfo, IMigrationDelegateMaker>();

	/**
	 * Make a migration delegate (given a migration delegate maker) between two releases
	 * 
	 * @param transaction
	 * @param domainService 
	 * @param from
	 * @param to
	 * @return
	 */
	public BaseMigrationDelegate makeMigrationDelegate(
			IInternalHttpServiceExecutionContext transaction, 
			IInternalDomainService domainService, IConfig.ReleaseInfo from, IConfig.ReleaseInfo to) {
		
		// Stays null when no maker is registered for this from/to pair, and callers must handle
		// that.
		BaseMigrationDelegate migrationDelegate = null;
		
		// The lookup depends on MigrationInfo equality for the pair of release infos, so the key
		// must equal the one used in addMigrationDelegateMaker.
		IMigrationDelegateMaker delegateMaker = delegateMakers.get(new MigrationCommandFactory.MigrationInfo(from, to));
		if ( delegateMaker != null ) {

			migrationDelegate = delegateMaker.makeMigrationDelegate(transaction, domainService);

		}

		return migrationDelegate;
	}

	/**
	 * Add a new migration delegate maker to the map
	 * 
	 * @param from
	 * @param to
	 * @param delegateMaker
	 */
	public void addMigrationDelegateMaker(IConfig.ReleaseInfo from, IConfig.ReleaseInfo to,
			IMigrationDelegateMaker delegateMaker) {

		// Registering the same pair again replaces the earlier maker; the concurrent map allows
		// registration while lookups are in progress.
		delegateMakers.put( new MigrationCommandFactory.MigrationInfo(from, to), delegateMaker);

	}

}
