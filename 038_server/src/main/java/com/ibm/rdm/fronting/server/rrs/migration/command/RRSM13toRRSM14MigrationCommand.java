/*
 * Configures the milestone migration step from M13 to M14 for the base command. Only the Views
 * service is processed, without history. No storage areas are excluded and the project-area map is
 * empty. makeDelegate builds the step's delegate and a local resource provider for the target
 * repository; the getters return null until it runs.
 */
package com.ibm.rdm.fronting.server.rrs.migration.command;

import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.IMigrationResourceProvider;
import com.ibm.rdm.fronting.server.rrs.migration.LocalMigrationResourceProvider;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.BaseMigrationDelegate;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRSM13toRRSM14MigrationDelegate;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RRSM13toRRSM14MigrationCommand extends
		BaseRRSMilestoneMigrationCommand {

	private RRSM13toRRSM14MigrationDelegate migrationDelegate;
	private IMigrationResourceProvider resourceProvider;
	private final Map<String, String> projectAreaMap = new HashMap<String, String>();
	private final List<RRCConstants.Service> excludedStorageAreas = new ArrayList<RRCConstants.Service>();

	public RRSM13toRRSM14MigrationCommand(IConfig.ReleaseInfo sourceReleaseInfo,
			IConfig.ReleaseInfo targetReleaseInfo,
			IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService) {
		super(sourceReleaseInfo, targetReleaseInfo, httpContext, domainService);
	}

	@Override
	public BaseMigrationDelegate getDelegate() {
		return migrationDelegate;
	}

	@Override
	protected List<RRCConstants.Service> getExcludedStorageAreas() {
		return excludedStorageAreas;
	}

	@Override
	protected List<RRCConstants.Service> getServicesToProcess() throws Exception {
		// Only interested in Views
		List<RRCConstants.Service> dlist = new ArrayList<RRCConstants.Service>();
		dlist.add(RRCConstants.Service.Views);
		return dlist;
	}

	@Override
	public Map<String, String> getProjectAreaMap() {
		return projectAreaMap;
	}

	@Override
	protected IMigrationResourceProvider getResourceProvider() {
		return resourceProvider;
	}

	@Override
	protected boolean isProcessHistory() {
		// No history for views
		return false;
	}

	@Override
	public void makeDelegate() throws Exception {
		// Source and target URIs come from fields held by the base class, which must be set before
		// this call.
		migrationDelegate = new RRSM13toRRSM14MigrationDelegate(httpContext,
				sourceRepositoryBaseUri, targetRepositoryBaseUri,
				sourceFrontingBaseUri, targetFrontingBaseUri);
		resourceProvider = new LocalMigrationResourceProvider(httpContext,
				targetRepositoryBaseUri);
	}

}
