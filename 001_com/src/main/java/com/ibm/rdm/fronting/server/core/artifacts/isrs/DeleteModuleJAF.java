/*
 * Deletes a module as a job. executeServiceRequest prepares RestParams, either the ones stored in
 * the params' user data or a copy carrying the change set, then validate and delete run in that
 * order. validate requires Templates permission when the module is used by a template and builds
 * the BindingDeleter, which executeDelete uses, so validate must run first. executeDelete loads
 * the module and its structure, collects the bindings and artifacts to remove, and sets the
 * progress total. It then deletes links, bindings, the module resource, the structure and, with
 * module split enabled, the module system resource, and finally raises change events.
 */
package com.ibm.rdm.fronting.server.core.artifacts.isrs;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingDeleter;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingDeleter;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.ModuleResourceSummary;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.impl.BatchExecutor;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.ModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.services.LegacyPermissions;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.templates.IArtifactTemplateQuery;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.repository.common.utils.DateUtils;

import java.sql.Timestamp;
import java.util.ArrayList;

public class DeleteModuleJAF extends AbstractDeleteModuleJAF {
	private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is not serialized with the job; it stays null until validate runs.
	 */
	private transient IBindingDeleter bindingDeleter;

	public DeleteModuleJAF(ArtifactParams params, FakeContext context,
			IModuleStorage storage, ModuleResourceSummary summary) {
		super(params, context, storage, summary);
	}

	@Override
	protected IServiceResponse executeServiceRequest() {
		// Reuses RestParams stored under this user-data key; otherwise copies params and adds the
		// change set as the internal "storageChangeSet" parameter.
		RestParams restParamsForModule = (RestParams)params.getUserData("restParamsForModule"); //$NON-NLS-1$
		if (restParamsForModule == null) {
			restParamsForModule = (RestParams)params.copy(new RestParams());
			restParamsForModule.internalSetParameter("storageChangeSet", params.getChangeSet()); //$NON-NLS-1$
		}
		try {
			validate(restParamsForModule);
			return delete();
		} catch(Exception e) {
			// Throwables.propagate rethrows unchecked exceptions and errors as they are and wraps
			// checked ones in RuntimeException, so the return below is never reached.
			Throwables.propagate(e);
			return null;
		}
	}

	private void validate(RestParams restParams) throws Exception {
		// this will check permissions for templates if required.
		additonalChecksIfModuleIsAssociatedWithTemplate(restParams);

		final BatchExecutor batchExecutor = new BatchExecutor(
				fake, summary.getResourceContext());
		// The job listens to the batch executor's status, so binding work done through it is
		// reported on this job.
		batchExecutor.addStatusListener(this);

		bindingDeleter = new BindingDeleter(fake, batchExecutor,
				bindingChangeEventRaiser, this.summary.getResourceContext(),
				storage);
	}

	private void additonalChecksIfModuleIsAssociatedWithTemplate(RestParams restParams)
			throws Exception {
		IArtifactTemplateQuery templateQueryManager = (IArtifactTemplateQuery) Activator
				.getInstance().getService(IArtifactTemplateQuery.class);
		QueryResults qs = templateQueryManager.artifactTemplateQuery(fake,
				params.getProjectContext(), getModuleUrl());
		// Only a non-null, non-empty template query result for the module URL requires Templates
		// permission; otherwise no extra check is made.
		if (qs != null && qs.getResults().size() > 0) {
			LegacyPermissions.checkPermissions(
					RRCConstants.Service.Templates, restParams, null);
		}
	}

	protected String getModuleUrl() {
		return RequestUtils.getBaseUri(fake.getRequest()
				.getRequestLine().getUri(), false);
	}

	@SuppressWarnings("null")
	@Override
	protected void executeDelete() throws Exception {
		String moduleUrl = RequestUtils.getBaseUri(fake.getRequest()
				.getRequestLine().getUri(), false);

		// Asynchronous runs take the mapping change set from the request's "vvc.mapping.changeset"
		// header, so such requests must carry it.
		if (params.isExecuteAsync()) {
			params.setMappingChangeSet(fake.getRequest().getFirstHeader(
					"vvc.mapping.changeset").getValue()); //$NON-NLS-1$
		}

		// Both lookups fail with a RuntimeException before anything is deleted.
		Module module = storage.getModule(moduleUrl, false, false, false);
		if (module == null) {
			throw new RuntimeException("Could not GET Module: " + moduleUrl); //$NON-NLS-1$
		}

		Module structure = (Module) storage
				.getModuleStructureStorage().getModuleStructure(
						module.getUrl(), false);
		if (structure == null) {
			throw new RuntimeException(
					"Error getting bindings to delete: " + module.getUrl()); //$NON-NLS-1$
		}

		// These inherited lists are reset on each run and filled by walking the binding tree from
		// the root.
		removedCoreArtifacts = new ArrayList<String>();
		removedBindings = new ArrayList<String>();
		removedBoundIDs = new ArrayList<String>();

		Binding root = (Binding) structure.getRoot();
		collectRemovedArtifacts(removedCoreArtifacts, removedBindings,
				removedBoundIDs, root);

		int splitWork = 0;
		IConfig cfg = (IConfig) Activator.getInstance().getService(IConfig.class);
		boolean isSplitEnabled = cfg.getRDMModuleSplitEnabled();
		if (isSplitEnabled) {
			ModuleResourceUris moduleUris = ModuleResourceUris.fromConceptUri(moduleUrl);
			if (moduleSystemResourceExistsFor(moduleUris)) {
				splitWork = 1;
			}
		}
		// Progress total: 1 when split is on and a system resource exists, plus 2, plus one per
		// binding. With 10 bindings and a system resource this gives 1 + 2 + 10 = 13.
		final int totalWorkRequired = splitWork + 2 + structure.getRoot().countBindings();
		createRunningStatus(
				RRSNLS.getNLS(ServerMessages.class).DeleteModuleRetreivingContainedArtifacts,
				totalWorkRequired);

		// Links are removed while the collected binding lists are still valid, before the bindings
		// themselves are deleted.
		deleteLinksFromBindings(removedBindings, removedBoundIDs);

		bindingDeleter.delete(module, (Binding) structure.getRoot());

		onRunningStatus(RRSNLS.getNLS(ServerMessages.class).DeleteModuleArtifactCompletedStatus);

		StorageParams marSP = (StorageParams) params
				.init(new StorageParams());
		// Both the resource URI and the concept URI of the DELETE are the module URL.
		marSP.setURI(moduleUrl).setConceptUri(moduleUrl);

		IStorageService.DELETE.create(marSP).execute();
		onWorkItemDone(null);
		// The structure is deleted after the module resource.
		storage.getModuleStructureStorage().deleteModuleStructure(moduleUrl,
				params);
		if (isSplitEnabled) {
			ModuleResourceUris moduleUris = ModuleResourceUris.fromConceptUri(moduleUrl);
			// Existence is checked again here, after the main deletes, using the same
			// version-cache lookup as the work calculation.
			if (moduleSystemResourceExistsFor(moduleUris)) {
				StorageParams sp = (StorageParams) params.init(new StorageParams());
				sp.setURI(moduleUris.getSystemResourceUri()).setConceptUri(moduleUris.getSystemResourceUri());
				IStorageService.DELETE.create(sp).execute();				
				onWorkItemDone(null);
			}
		}
		onRunningStatus(RRSNLS.getNLS(ServerMessages.class).DeleteModuleCompletedStatus);

		// Each event is raised only if its raiser is set. The structure event time is parsed as
		// RFC 3339 from the response's X-Last-Modified-XSD header.
		if (moduleChangeEventRaiser != null) {
			moduleChangeEventRaiser.raiseDeletedEvent(module, summary
					.getResourceContext(), params.getChangeSet());
		}
		if (structureChangeEventRaiser != null) {
			Timestamp eventTime = DateUtils
					.parseTimeRFC3339(fake
							.getResponse()
							.getFirstHeader("X-Last-Modified-XSD") //$NON-NLS-1$
							.getValue());
			// The event names the previous structure version for the job's configuration URI.
			String structureVersionUrl = ModuleUpdater
					.getPreviousStructureVersion(moduleUrl, params
							.getConfigurationUri());
			structureChangeEventRaiser.raiseDeletedEvent(structureVersionUrl,
					module.getUrl(), summary.getResourceContext(), eventTime);
		}
		// The completion status is reported again once the events have been raised.
		onRunningStatus(RRSNLS.getNLS(ServerMessages.class).DeleteModuleCompletedStatus);
	}
	
	/**
	 * A system resource counts as existing when the configuration cache returns a non-null version
	 * for its URI as the concept URI.
	 */
	private boolean moduleSystemResourceExistsFor(ModuleResourceUris moduleUris) {
		IConfigurationCacheService versionCache = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
		CoreParams cp = (CoreParams)params.init(new CoreParams());		
		String msrVersion = versionCache.getVersion(cp.setConceptUri(moduleUris.getSystemResourceUri()));
		if (msrVersion != null) {
			return true;
		}
		return false;
	}
}
