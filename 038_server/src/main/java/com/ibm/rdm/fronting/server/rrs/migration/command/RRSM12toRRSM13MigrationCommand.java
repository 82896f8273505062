/*
 * Configures the milestone migration step from M12 to M13 for the base command, which drives the
 * run through these hooks. It processes the Types, Resources and Links services in that order and
 * skips history. No storage areas are excluded and the project-area map is empty. makeDelegate
 * builds the delegate and a local resource provider from the base class's source and target URIs.
 * Until makeDelegate runs, getDelegate and getResourceProvider return null.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.IMigrationResourceProvider;
import com.ibm.rdm.fronting.server.rrs.migration.LocalMigrationResourceProvider;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.BaseMigrationDelegate;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRSM12toRRSM13MigrationDelegate;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RRSM12toRRSM13MigrationCommand extends BaseRRSMilestoneMigrationCommand {

	/**
	 * Set only in makeDelegate and built against the target repository base URI.
	 */
	private IMigrationResourceProvider resourceProvider;
	private RRSM12toRRSM13MigrationDelegate migrationDelegate;
	
	public RRSM12toRRSM13MigrationCommand(IConfig.ReleaseInfo sourceReleaseInfo, IConfig.ReleaseInfo targetReleaseInfo, IInternalHttpServiceExecutionContext httpContext, IInternalDomainService domainService) {
		super(sourceReleaseInfo, targetReleaseInfo, httpContext, domainService);
	}

	/** 
	 * Types, resources and links are migrated.
	 */
	@Override
	protected List<RRCConstants.Service> getServicesToProcess() throws Exception {
		// A new list on each call, so callers may change it without affecting later calls.
		ArrayList<RRCConstants.Service> servicesToProcess = new ArrayList<RRCConstants.Service>();
		servicesToProcess.add(RRCConstants.Service.Types);
		servicesToProcess.add(RRCConstants.Service.Resources);
		servicesToProcess.add(RRCConstants.Service.Links);
		return servicesToProcess;
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.command.BaseRRSMilestoneMigrationCommand#getDelegate()
	 */
	@Override
	public BaseMigrationDelegate getDelegate() {
		return migrationDelegate;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ibm.rdm.fronting.server.rrs.migration.command.BaseRRSMilestoneMigrationCommand#getExcludedStorageAreas()
	 */
	@Override
	protected List<RRCConstants.Service> getExcludedStorageAreas() {
		return excludedStorageAreas;
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.command.BaseRRSMilestoneMigrationCommand#getProjectAreaMap()
	 */
	@Override
	public Map<String, String> getProjectAreaMap() {
		return projectAreaMap;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.command.BaseRRSMilestoneMigrationCommand#isProcessHistory()
	 */
	@Override
	protected boolean isProcessHistory() {
		// History is not processed
		return false;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.command.BaseRRSMilestoneMigrationCommand#getResourceProvider()
	 */
	@Override
	protected IMigrationResourceProvider getResourceProvider() {
		return resourceProvider;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.rrs.migration.command.BaseRRSMilestoneMigrationCommand#makeDelegate()
	 */
	@Override
	public void makeDelegate() throws Exception {
		// Both objects use base URIs held by the base class, so those must be set before this is
		// called.
		migrationDelegate = new RRSM12toRRSM13MigrationDelegate(httpContext, sourceRepositoryBaseUri, targetRepositoryBaseUri, sourceFrontingBaseUri, targetFrontingBaseUri);
		resourceProvider = new LocalMigrationResourceProvider(httpContext, targetRepositoryBaseUri);
	}

	/**
	 * Both collections start empty and are never filled here; their getters hand out these same
	 * instances.
	 */
	private final Map<String, String> projectAreaMap = new HashMap<String, String>();
	private final List<RRCConstants.Service> excludedStorageAreas = new ArrayList<RRCConstants.Service>();


}
