/*
 * Applies updates to modules and their binding trees within one request context, and on success
 * sets an empty 200 response on that context. The static create method builds the collaborators
 * around one module storage, one structure builder and one artifact copier factory, then passes
 * them to the constructor. Every binding update goes through a private overload that runs inside a
 * change set. That overload opens a mapping change set when the request has none, plans and
 * applies the binding update, and, if the structure changed, claims the module for the
 * configuration, locks it, rewrites the structure and the module's structure reference, raises
 * events and writes annotations. Artifact updates store the module, then raise a change-log event
 * while a lock is held.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl;

import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Container;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.DefaultChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.PreconditionFailedException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.IModuleStructureAnnotationService;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotation;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationModel;
import com.ibm.rdm.fronting.server.rrs.modules.annotations.ModuleStructureAnnotationParams;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.BindingInfo;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingChangeEventRaiser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingDeleter;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingTreeBuilder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdatePlanPublisher;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdatePlanner;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdaterFactory;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IStructureBuilder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingChangeEventRaiser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingDeleter;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingTreeBuilder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.StructureBuilder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.strategy.AbstractBindingCreationStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.strategy.CompleteModuleBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.strategy.DefaultBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdatePlanPublisher;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.BindingUpdaterFactory;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater.StorageBindingUpdateSubscriber;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.IBatchExecutor;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.IChangeSetExecutor;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.impl.BatchExecutor;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.impl.ChangeSetExecutor;
import com.ibm.rdm.fronting.server.rrs.modules.internal.history.ModuleChangeLogUtil;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IArtifactCopier;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IArtifactCopierFactory;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IAssetFolderCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleChangeEventRaiser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorageUpdateParams;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.IModuleStructureStorage;
import com.ibm.rdm.fronting.server.rrs.modules.structure.internal.IStructureChangeEventRaiser;
import com.ibm.rdm.fronting.server.rrs.modules.structure.internal.StructureChangeEventRaiser;
import com.ibm.rdm.fronting.server.services.locks.ILockResponse;
import com.ibm.rdm.fronting.server.services.locks.ILockService;
import com.ibm.rdm.fronting.server.services.locks.LockParams;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.team.repository.common.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ModuleUpdater implements IModuleUpdater {

	/**
	 * Request context shared by every step: request headers are read and set on it, storage and
	 * lock parameters are derived from it, and the final HTTP response is written into it.
	 */
	protected InternalHttpExecutionContext context;
	protected IStructureBuilder structureBuilder;
	protected IBindingTreeBuilder bindingTreeBuilder;
	protected IBindingCreator bindingCreator;
	protected IBindingDeleter bindingDeleter;
	protected IBindingUpdaterFactory bindingUpdaterFactory;
	protected IModuleStorage storage;
	protected IModuleStructureStorage structureStorage;
	protected IModuleChangeEventRaiser moduleChangeEventRaiser;
	protected IStructureChangeEventRaiser structureChangeEventRaiser;
	protected IAssetFolderCreator assetFolderCreator;
	/**
	 * Only updateModuleArtifact uses this, turning it into a 100-unit sub-monitor that is marked
	 * done in a finally block.
	 */
	protected IProgressMonitor progressMonitor;
	/**
	 * Written by updateModuleArtifact from the revision before the update; newModuleModel holds
	 * the module's complete artifact view.
	 */
	protected Model previousModuleModel;
	protected Model newModuleModel;
	static boolean changeLogEnabled = true;

	/**
	 * Shared module profiling logger; each public path starts a PerfLog from it and ends the
	 * timing before leaving, including on the error paths in performStructureUpdateActions.
	 */
	private static final PerfLog.ProfilingLogger perfLogger = PerfLog.moduleLogger;

	/**
	 * Wires one module storage into every collaborator so that reads and writes go through the
	 * same request-scoped storage, and passes the caller's progress monitor straight through.
	 */
	public static IModuleUpdater create(InternalHttpExecutionContext httpContext, IProgressMonitor progressMonitor) {
		String resourceContext = httpContext.getProjectContext();
		IModuleStorage storage = ModuleStorage.create(httpContext);
		// Each create call returns a new ArtifactCopier for the context it is given; this single
		// factory is handed to both the binding tree builder and the binding creator.
		IArtifactCopierFactory artifactCopierFactory = new IArtifactCopierFactory() {

			@Override
			public IArtifactCopier create(InternalHttpExecutionContext context) {
				return new ArtifactCopier(context);
			}
		};
		IStructureBuilder structureBuilder = new StructureBuilder();
		IBindingTreeBuilder bindingTreeBuilder = new BindingTreeBuilder(httpContext, artifactCopierFactory,
				structureBuilder, storage);
		// Batch executor bound to the request's project context; the deleter and the updater
		// factory both receive it.
		IBatchExecutor batchExecutor = new BatchExecutor(httpContext, resourceContext);
		// One event raiser is shared by the creator, deleter, subscriber and updater factory, so
		// all binding events are raised against the same storage.
		IBindingChangeEventRaiser bindingChangeEventRaiser = new BindingChangeEventRaiser(httpContext, storage);
		IAssetFolderCreator assetFolderCreator = new AssetFolderCreator(httpContext, storage);
		IBindingCreator bindingCreator = new BindingCreator(httpContext, bindingChangeEventRaiser, storage,
				assetFolderCreator, artifactCopierFactory);
		IBindingDeleter bindingDeleter = new BindingDeleter(httpContext, batchExecutor, bindingChangeEventRaiser,
				resourceContext, storage);

		// Create the update subscription publisher, and register the
		// subscribers.
		IBindingUpdateSubscriber storageBindingUpdateSubscriber = new StorageBindingUpdateSubscriber(httpContext,
				bindingTreeBuilder, bindingCreator, bindingDeleter, bindingChangeEventRaiser, storage);

		// The publisher gets a one-element subscriber list, so a published update plan is applied
		// only by the storage subscriber built just above.
		IBindingUpdatePlanPublisher planPublisher = new BindingUpdatePlanPublisher(httpContext, storage,
				Arrays.asList(new IBindingUpdateSubscriber[] { storageBindingUpdateSubscriber }));

		IBindingUpdaterFactory bindingUpdaterFactory = new BindingUpdaterFactory(httpContext, bindingTreeBuilder,
				bindingDeleter, bindingChangeEventRaiser, storage, batchExecutor, planPublisher, structureBuilder);

		IModuleChangeEventRaiser moduleChangeEventRaiser = new ModuleChangeEventRaiser(httpContext, storage);
		IStructureChangeEventRaiser structureChangeEventRaiser = new StructureChangeEventRaiser(httpContext, storage);

		// Both the module and the structure event raisers are non-null here; the null checks later
		// in this class matter only for instances built directly through the constructor.
		return new ModuleUpdater(httpContext, structureBuilder, bindingTreeBuilder, bindingCreator, bindingDeleter,
				bindingUpdaterFactory, assetFolderCreator, moduleChangeEventRaiser, structureChangeEventRaiser, storage,
				progressMonitor);
	}

	/**
	 * Plain injection constructor; the structure storage is taken from the module storage, so
	 * storage must not be null.
	 */
	public ModuleUpdater(InternalHttpExecutionContext context, IStructureBuilder structureBuilder,
			IBindingTreeBuilder bindingTreeBuilder, IBindingCreator bindingCreator, IBindingDeleter bindingDeleter,
			IBindingUpdaterFactory bindingUpdaterFactory, IAssetFolderCreator assetFolderCreator,
			IModuleChangeEventRaiser moduleChangeEventRaiser, IStructureChangeEventRaiser structureChangeEventRaiser,
			IModuleStorage storage, IProgressMonitor progressMonitor) {
		this.context = context;
		this.structureBuilder = structureBuilder;
		this.bindingTreeBuilder = bindingTreeBuilder;
		this.bindingCreator = bindingCreator;
		this.bindingDeleter = bindingDeleter;
		this.bindingUpdaterFactory = bindingUpdaterFactory;
		this.storage = storage;
		this.structureStorage = storage.getModuleStructureStorage();
		this.moduleChangeEventRaiser = moduleChangeEventRaiser;
		this.structureChangeEventRaiser = structureChangeEventRaiser;
		this.assetFolderCreator = assetFolderCreator;
		this.progressMonitor = progressMonitor;
	}

	/**
	 * Updates an existing module artifact. Upon completion, the {@link #context}
	 * is updated with an appropriate HTTP response.
	 */
	public void updateModuleArtifact(Module module, String resourceContext, boolean generateChangeLog,
			boolean copyResponse) throws Exception {
		// Timing stages are started under this PerfLog and closed by the endTiming in the finally
		// block, even when the update throws.
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, this, "updateModuleArtifact");
		IProgressMonitor mon = SubMonitor.convert(progressMonitor, "Update module artifact", 100);
		try {
			// Complete artifact view of the incoming module, kept in a field for later use.
			newModuleModel = module.getModel(Container.ContainerModelView.Artifact, Binding.BindingModelView.Complete);
			HashMap<String, String> revisionsMap = new HashMap<String, String>();
			// Fills revisionsMap as a side effect; only its Content-Location entry is used below,
			// and a missing entry becomes an empty string so indexOf is safe.
			previousModuleModel = ModuleChangeLogUtil.getPreviousRevisionModel(context, module.getUrl(), revisionsMap);
			String previousVersionUrl = Strings.nullToEmpty(revisionsMap.get("Content-Location"));
			// remove the revision query string
			int revisionIdx = previousVersionUrl.indexOf("?revision");
			// Strips the revision query only when it is not at position 0, for example
			// "U?revision=5" becomes "U"; the URL then becomes null when empty, so an absent
			// previous version reaches the event raiser as null.
			if (revisionIdx > 0) {
				previousVersionUrl = previousVersionUrl.substring(0, revisionIdx);
			}
			previousVersionUrl = Strings.emptyToNull(previousVersionUrl);
			// Tells downstream handlers on this request which module they are working within.
			context.getRequest().setHeader("Module-Context-Url", module.getUrl());

			perfLog.startTiming("stage1");
			// A module without an asset folder gets a default one in the project context before it
			// is stored.
			if (module.getAssetFolder() == null) {
				assetFolderCreator.createDefaultAssetFolderOnModuleIfNotDefined(module, context.getProjectContext());
			}

			// Get the incoming concept ETag
			Header etagHeader = context.getRequest().getFirstHeader("If-Match");
			// A missing If-Match is passed to storage as null rather than as "*", so the update is
			// not made unconditional.
			String etag = (etagHeader == null ? null : etagHeader.getValue()); // Do
																				// not
																				// default
																				// to
																				// "*"
			String newModuleVersion = storage.updateModule(new ModuleStorageUpdateParams(module, resourceContext,
					module.getUrl(), etag, copyResponse, true));

			// Takes a lock on the module for the current user while the change-log event is
			// raised; permission checking is on here, unlike in updateStructure.
			IProjectAreaService service = (IProjectAreaService) Activator.getInstance()
					.getService(IProjectAreaService.class);
			String user = service.getCurrentUser();
			// The lock parameters are derived from the request's storage parameters; If-None-Match
			// "*" with no If-Match asks the lock service to acquire the lock.
			LockParams params = (LockParams) context.getStorageParams().as(LockParams.class);
			params.setLockCreator(user);
			params.setResourceURI(module.getUrl());
			params.setIfDoesNotMatch("*");
			params.setIfMatches(null);
			params.setPermissionCheck(true);
			// Starts as true so that, if acquiring throws PreconditionFailedException, the lock is
			// treated as already held and no release is attempted.
			boolean hadLock = true;
			String lockEtag = null;

			// A PreconditionFailedException while acquiring is swallowed; the update has already
			// been stored at this point and continues without the lock.
			try {
				ILockResponse response = (ILockResponse) ILockService.ACQUIRE.create(params).execute();
				hadLock = response.hadLock();
				lockEtag = response.getEtag();
			} catch (PreconditionFailedException pe) {
			}

			// The change-log event needs the new version returned by storage and the previous
			// version URL computed above, and it is raised in the active change set.
			if (generateChangeLog && moduleChangeEventRaiser != null) {
				perfLog.startTiming("raiseUpdatedEvent");
				moduleChangeEventRaiser.raiseUpdatedEvent(module, newModuleVersion, previousVersionUrl,
						resourceContext, context.getActiveChangeSet());
			}

			// Releases only a lock this call acquired, matching on the ETag the acquire returned;
			// a lock the user already held stays in place.
			if (!hadLock) {
				try {
					ILockService.RELEASE.create(params.setIfMatches(lockEtag)).execute();
				} catch (PreconditionFailedException pe) {
				}
			}

			// Overwrites whatever status and entity the storage update left on the response with
			// an empty 200.
			setUpdatedSuccessfullyResponse();
		} finally {
			mon.done();
			perfLog.endTiming();
		}
	}

	/**
	 * Updates the binding with the given binding URL. Upon completion, the
	 * {@link #context} is updated with an appropriate HTTP response.
	 */
	public void updateModuleBinding(Binding parentBinding, String resourceContext, boolean updateChildrenOnly,
			boolean copyResponse) throws Exception {

		// The default strategy is built from the flag and the parent binding; only the binding's
		// URL goes on, so the binding is reloaded from storage inside the change set.
		IBindingUpdateStrategy updateStrategy = new DefaultBindingUpdateStrategy(updateChildrenOnly, parentBinding);

		updateModuleBinding(new BindingInfo(parentBinding.getUrl()), resourceContext, updateStrategy, copyResponse);
	}

	/**
	 * Updates the binding with the given url using the strategy provided and
	 * returns the result of the update plan.
	 */
	public IBindingUpdatePlanner.BindingUpdatePlanResult updateModuleBinding(Binding parentBinding, String resourceContext,
			IBindingUpdateStrategy updateStrategy) throws Exception {
		// Same path as the flag-based overload but with a caller-supplied strategy, and with
		// copyResponse always false.
		IBindingUpdatePlanner.BindingUpdatePlanResult result = null;

		result = updateModuleBinding(new BindingInfo(parentBinding.getUrl()), resourceContext, updateStrategy, false);

		return result;
	}

	/**
	 * Updates the entire module structure from the root binding down. Upon
	 * completion, the {@link #context} is updated with an appropriate HTTP
	 * response.
	 */
	@Override
	public IBindingUpdatePlanner.BindingUpdatePlanResult updateAllModuleBindings(Binding root, String resourceContext,
			boolean updateProperties, boolean copyResponse) throws Exception {

		// The root is looked up in storage to get its containing module, whose asset folder
		// becomes the target for any core artifacts created.
		BindingInfo rootBindingInfo = storage.getBindingInfo(root.getUrl());

		Module module = rootBindingInfo.getContainingModule();

		IModuleUpdater.BindingCreationDetails bindingCreationDetails = new BindingCreationDetails();

		// Complete update details: no copy policy, core artifacts are created, and the Complete
		// strategy type is used with the caller's resource context.
		bindingCreationDetails.setCopyPolicy(null);
		bindingCreationDetails.setCreateCoreArtifact(true);
		bindingCreationDetails.setResourceContext(resourceContext);
		bindingCreationDetails.setStrategy(IBindingUpdateStrategy.StrategyType.Complete.create());
		bindingCreationDetails.setTargetAssetFolder(module.getAssetFolder());

		// The updateProperties flag is handed only to the complete strategy, which decides whether
		// binding properties are refreshed as well.
		IBindingUpdateStrategy updateStrategy = new CompleteModuleBindingUpdateStrategy(root, bindingCreationDetails,
				updateProperties);

		IBindingUpdatePlanner.BindingUpdatePlanResult result = updateModuleBinding(new BindingInfo(root.getUrl()),
				resourceContext, updateStrategy, copyResponse);

		return result;
	}

	/**
	 * Creates the module bindings described by the given details below their
	 * parent binding. Upon completion, the {@link #context} is updated with an
	 * appropriate HTTP response.
	 * 
	 * @return the created resources
	 */
	public List<CreatedResource> createModuleBindings(BindingCreationDetails bindingCreationDetails,
			boolean copyResponse) throws Exception {
		// The creation strategy is chosen by the factory from the details, and the parent binding
		// comes from the details as well.
		IBindingUpdateStrategy bindingUpdateStrategy = AbstractBindingCreationStrategy
				.create(bindingCreationDetails);

		IBindingUpdatePlanner.BindingUpdatePlanResult result = updateModuleBinding(bindingCreationDetails.getParentBinding(),
				bindingCreationDetails.getResourceContext(), bindingUpdateStrategy, copyResponse);

		// Only the created resources of the plan result are returned; structure and annotation
		// information in the result is dropped.
		return result.getCreated();
	}

	/**
	 * Wraps the update in a ChangeSetExecutor so every storage write, the module claim and the
	 * mapping change-set listeners share one change set that commits or rolls back together.
	 */
	private IBindingUpdatePlanner.BindingUpdatePlanResult updateModuleBinding(final BindingInfo parentBindingInfo,
			final String resourceContext, final IBindingUpdateStrategy updateStrategy, final boolean copyResponse)
			throws Exception {
		IChangeSetExecutor<IBindingUpdatePlanner.BindingUpdatePlanResult> changeSetExecutor = new ChangeSetExecutor(context);
		IBindingUpdatePlanner.BindingUpdatePlanResult result = changeSetExecutor
				.execute(new Callable<IBindingUpdatePlanner.BindingUpdatePlanResult>() {

			@Override
			public IBindingUpdatePlanner.BindingUpdatePlanResult call() throws Exception {
				return innerUpdateModuleBinding(parentBindingInfo, resourceContext, copyResponse, updateStrategy);
			}
		});
		return result;
	}

	/**
	 * Plans the update first, claims the module if the plan changes the structure, then applies
	 * the update and, if the structure really changed, rewrites the structure and annotations
	 * before setting an empty 200.
	 */
	private IBindingUpdatePlanner.BindingUpdatePlanResult innerUpdateModuleBinding(BindingInfo destinationBindingInfo,
			String resourceContext, boolean copyResponse, IBindingUpdateStrategy updateStrategy) throws Exception {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, this, "innerUpdateModuleBinding", true);
		boolean createdLocalMappingChangeset = false;
		// The mapping parameters are initialised from the request's REST parameters and captured
		// by the listener below, which commits or rolls back with the same change-set id.
		IMappingService mappingService = (IMappingService) ServiceManager.getService(this, IMappingService.class);
		MappingParameters mp = (MappingParameters) this.context.getRestParams().init(new MappingParameters());
		try {
			// A mapping change set is opened only when the request has none; an existing one is
			// reused and left for its owner to commit.
			if(context.getRequest().getFirstHeader("vvc.mapping.changeset")==null){
				final String csId = mappingService.createMappingChangeSet(null);
				mp.setMappingChangeSet(csId);
				createdLocalMappingChangeset = true;
				context.getRequest().setHeader("vvc.mapping.changeset", csId);
				// The mapping change set follows the storage change set: it commits after a
				// storage commit and rolls back under either rollback callback.
				context.getActiveChangeSet().addListener(new DefaultChangeSetListener() {
					@Override
					public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {
						super.postCommit(commitParams, commitResponse);
						mappingService.commit(mp);
					}
					@Override
					public void rollback(StorageParams rollbackParams, IServiceResponse rollbackResponse) {
						super.rollback(rollbackParams, rollbackResponse);
						mappingService.rollbackMappings(mp);
					}
					@Override
					public void rollback(StorageParams params) {
						super.rollback(params);
						mappingService.rollbackMappings(mp);
					}
				});

			}
			Binding moduleBinding = destinationBindingInfo.getBinding();
			// A BindingInfo built from a URL alone carries no binding, so it is replaced by the
			// full info from storage, which also supplies the containing module and the ETags.
			if (moduleBinding == null) {
				destinationBindingInfo = storage.getBindingInfo(destinationBindingInfo.getUrl());
			}

			// The updater is chosen by the factory from the strategy before the binding is read
			// again from the possibly reloaded info.
			IBindingUpdater bindingUpdater = bindingUpdaterFactory.create(updateStrategy);

			moduleBinding = destinationBindingInfo.getBinding();

			Module module = destinationBindingInfo.getContainingModule();
			Binding moduleStructure = module.getStructure();
			Binding moduleBindingParent = null;
			String destinationBindingEtag = null;
			// For partial updates the parent is located in the module's current structure tree and
			// the destination's ETag is passed on; for other updates both stay null.
			if (updateStrategy.isPartialUpdate()) {
				// Partial updates work against the parent binding and the
				// destination binding's etag.
				moduleBindingParent = moduleStructure.find(moduleBinding.getParentBinding());
				destinationBindingEtag = destinationBindingInfo.getEtag();
			}

			// The dry-run plan exists only to learn whether the structure will change, so the
			// module claim is taken before any binding is written.
			IBindingUpdatePlanner.BindingUpdatePlan updatePlan = bindingUpdater.planBindingUpdate(module, updateStrategy,
					resourceContext, moduleBinding, moduleBindingParent, destinationBindingEtag);
			boolean isStructureUpdated = updatePlan.getPlanResult().isStructureUpdated();
			// markActive throws a conflict when another structure update for the same module and
			// configuration is in flight, which aborts the update before any binding is written.
			if (isStructureUpdated) {
				markActive(destinationBindingInfo);
			}
			perfLog.startTiming("updateBinding");
			// The real update returns a new plan, and the structure flag is read again from it
			// because the outcome can differ from the dry run.
			updatePlan = bindingUpdater.updateBinding(module, updateStrategy, resourceContext, moduleBinding,
					moduleBindingParent, destinationBindingEtag);
			isStructureUpdated = updatePlan.getPlanResult().isStructureUpdated();
			if (isStructureUpdated) {
				perfLog.startTiming("updateStructure");
				// The current structure version is read before updateStructure rewrites it, so the
				// plan can carry it as the previous version.
				String currentStructureVersionUrl = getCurrentStructureVersionUrl(module);
				updatePlan.setPreviousStructureVersionUrl(currentStructureVersionUrl);
				updateStructure(module, updatePlan, destinationBindingInfo, updateStrategy, resourceContext);
				addAnnotations(updatePlan);
			}
			// Set only after all steps succeed; any exception propagates and leaves the response
			// as it was.
			setUpdatedSuccessfullyResponse();

			perfLog.endTiming();
			return updatePlan.getPlanResult();

		}finally{
			// Removes the mapping header only if this call added it, so a caller-supplied change
			// set stays on the request; the listener still commits the local one later.
			if(createdLocalMappingChangeset){
				context.getRequest().removeHeaders("vvc.mapping.changeset");
			}
		}
	}

	/**
	 * Maps the module URL to its structure concept and resolves the version of that concept that
	 * the request context currently sees.
	 */
	private String getCurrentStructureVersionUrl(Module module) {
		String structureConceptUrl = ModuleResourceUris.getStructureConceptFromModuleUrl(module.getUrl());
		VersionRequestUtils util = new VersionRequestUtils();
		return util.getVersionUri(context, structureConceptUrl);
	}

	/**
	 * For each annotation in the plan, merges it into the stored annotation resource, or creates
	 * that resource if it does not exist yet.
	 */
	private void addAnnotations(final IBindingUpdatePlanner.BindingUpdatePlan updatePlan) {
		IModuleStructureAnnotationService service = (IModuleStructureAnnotationService) com.ibm.rdm.fronting.server.Activator
				.getInstance().getService(IModuleStructureAnnotationService.class);
		IBindingUpdatePlanner.BindingUpdatePlan plan = updatePlan;
		List<ModuleStructureAnnotation> list = plan.getAnnotations();
		for (ModuleStructureAnnotation annotation : list) {
			final String modulestructureUrl = annotation.getModuleVersionUri();
			// The annotation resource URL is the structure version URI with every "resources"
			// replaced by "annotations", for example ".../resources/S" becomes
			// ".../annotations/S".
			String annotationUrl = modulestructureUrl.replace("resources", "annotations");
			ModuleStructureAnnotationParams msaParams = new ModuleStructureAnnotationParams();
			msaParams.setURI(annotationUrl);
			// Annotation writes are marked not to be versioned.
			msaParams.setDontVersion(true);
			try {
				IStorageService store = (IStorageService) com.ibm.rdm.fronting.server.Activator.getInstance()
						.getService(IStorageService.class);
				// Execute the retrieve
				StorageParams getStorageParams = new StorageParams();
				getStorageParams.setURI(annotationUrl);

				// A missing annotation resource surfaces as NotFoundException, which switches this
				// annotation to the create branch.
				IServiceResponse getResponse = store.retrieveResource(getStorageParams);
				Model existingModel = (Model) getResponse.getAdapter(Model.class);
				ModuleStructureAnnotation existingAnnotation = ModuleStructureAnnotationModel.fromModel(existingModel);
				// Existing and incoming annotations are merged, so previous versions and binding
				// concepts already stored are combined with the new ones rather than replaced.
				ModuleStructureAnnotation mergedAnnotation = ModuleStructureAnnotationModel
						.mergeAnnotations(existingAnnotation, annotation);
				msaParams.setModuleStructureVersionUri(mergedAnnotation.getModuleVersionUri());
				msaParams.setPreviousVersionUris(mergedAnnotation.getPreviousVersionUris());
				msaParams.setBindingConceptUris(mergedAnnotation.getBindingConceptUris());
				service.updateAnnotation(msaParams);
			} catch (NotFoundException notFound) {
				// No stored annotation exists, so the incoming annotation's values are written
				// unchanged.
				msaParams.setModuleStructureVersionUri(annotation.getModuleVersionUri());
				msaParams.setPreviousVersionUris(annotation.getPreviousVersionUris());
				msaParams.setBindingConceptUris(annotation.getBindingConceptUris());
				service.createAnnotation(msaParams);
			}

		}

	}

	/**
	 * Process-wide claims, keyed by configuration URL plus "#" plus module URL, with the claiming
	 * thread's id as value; entries are removed only by the change-set listener in markActive.
	 */
	private static ConcurrentMap<String, Long> activeMap = new ConcurrentHashMap<String, Long>();

	private void markActive(BindingInfo destinationBindingInfo) throws RRSException {
		// only one structure update per module and configuration may be active;
		// a concurrent one gets a conflict until the change set ends
		String moduleUrl = destinationBindingInfo.getContainingModule().getUrl();
		String configurationUrl = context.getConfiguration();
		// For configuration "C" and module "M" the key is "C#M"; a null configuration becomes
		// "null#M" through string concatenation.
		final String activeKey = configurationUrl + "#" + moduleUrl;
		// putIfAbsent is atomic, so of two concurrent updates on the same key exactly one
		// succeeds; the other gets a conflict, even if it runs on the same thread.
		if (ModuleUpdater.activeMap.putIfAbsent(activeKey, Thread.currentThread().getId()) != null) {
			throw RRSException.newConflictException();
		}
		// The claim is released when the change set commits or rolls back, so it lasts for the
		// whole change set and not just this method.
		context.getActiveChangeSet().addListener(new DefaultChangeSetListener() {
			@Override
			public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {
				ModuleUpdater.activeMap.remove(activeKey);
			}

			@Override
			public void rollback(StorageParams rollbackParams, IServiceResponse rollbackResponse) {
				ModuleUpdater.activeMap.remove(activeKey);
			}

			@Override
			public void rollback(StorageParams params) {
				ModuleUpdater.activeMap.remove(activeKey);
			}
		});
	}

	/**
	 * Locks the module without a permission check, passing on the process area from the strategy's
	 * creation details when there is one, and runs the structure rewrite under that lock.
	 */
	private void updateStructure(Module module, IBindingUpdatePlanner.BindingUpdatePlan updatePlan,
			BindingInfo destinationBindingInfo, IBindingUpdateStrategy updateStrategy, String resourceContext)
			throws Exception {
		IProjectAreaService service = (IProjectAreaService) com.ibm.rdm.fronting.server.Activator.getInstance()
				.getService(IProjectAreaService.class);
		String user = service.getCurrentUser();
		LockParams params = (LockParams) context.getStorageParams().as(LockParams.class);
		params.setLockCreator(user);
		params.setResourceURI(module.getUrl());
		String processArea = null;
		// Process area is optional: a null strategy, null details or null area all leave the
		// parameter unset.
		if (updateStrategy != null) {
			IModuleUpdater.BindingCreationDetails details = updateStrategy.getBindingCreationDetails();
			if (details != null) {
				processArea = details.getProcessArea();
			}
		}
		if (processArea != null) {
			params.internalSetParameter("processarea", processArea);
		}
		params.setIfDoesNotMatch("*");
		params.setIfMatches(null);
		params.setPermissionCheck(false);
		boolean hadLock = true;
		String lockEtag = null;

		// If acquiring throws PreconditionFailedException, hadLock stays true and the finally
		// block does not try to release.
		try {
			ILockResponse response = (ILockResponse) ILockService.ACQUIRE.create(params).execute();
			hadLock = response.hadLock();
			lockEtag = response.getEtag();
		} catch (PreconditionFailedException pe) {
		}

		// The structure ETag from the destination binding info makes the structure write
		// conditional on the version that was read.
		try {
			performStructureUpdateActions(module, destinationBindingInfo.getStructureEtag(), resourceContext, updatePlan,
					updateStrategy);
		} finally {
			// Release runs even when the structure update throws, but only for a lock acquired
			// here, using the acquired lock's ETag.
			if (!hadLock) {
				try {
					ILockService.RELEASE.create(params.setIfMatches(lockEtag)).execute();
				} catch (PreconditionFailedException pe) {
				}
			}
		}

	}

	/**
	 * Clears every header on the context response and restores the given snapshot, undoing headers
	 * added in between.
	 */
	private void resetContextResponseHeaders(Header[] preModuleupdateHeaders) {
		HttpResponse response = context.getResponse();
		for (Header header : response.getAllHeaders()) {
			response.removeHeader(header);
		}
		response.setHeaders(preModuleupdateHeaders);
	}

	/**
	 * Creates or updates the module structure, points the module at the new structure version,
	 * raises structure events and registers the structure for caching on commit.
	 */
	private void performStructureUpdateActions(Module module, String structureEtag, String resourceContext,
			IBindingUpdatePlanner.BindingUpdatePlan updatePlan, IBindingUpdateStrategy updateStrategy) throws Exception {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, this, "performStructureUpdateActions", true);
		IMappingService mappingService = (IMappingService) ServiceManager.getService(this, IMappingService.class);
		MappingParameters mp = (MappingParameters) this.context.getRestParams().init(new MappingParameters());
		boolean needsCommit = false;
		String moduleUrl = module.getUrl();

		// A strategy whose creation details ask for a new module creates the structure directly
		// instead of trying an update first.
		boolean createModule = (updateStrategy.getBindingCreationDetails() != null)
				&& updateStrategy.getBindingCreationDetails().isCreateNewModule();
		String previousStructureVersionUrl = null;
		// the configuration of the module storage
		String configuration = storage.getContext().getConfiguration();
		// the URL of the new structure version
		String newStructureVersionUrl = null;

		if (createModule) {
			newStructureVersionUrl = structureStorage.createModuleStructure(moduleUrl, module, false);
			// A newly created structure has no earlier version, so the previous and new version
			// URLs are the same.
			previousStructureVersionUrl = newStructureVersionUrl;
			Timestamp eventTime = DateUtils.parseTimeRFC3339(structureStorage.getStorageState().getLastModified());
			structureChangeEventRaiser.raiseCreatedEvent(module.getRoot().getUrl(), newStructureVersionUrl, moduleUrl,
					resourceContext, eventTime);
		} else {
			try {
				// Opens its own mapping change set only when the request has none, and then
				// commits it after the module update succeeds.
				if(context.getRequest().getFirstHeader("vvc.mapping.changeset")==null ){

					final String csId = mappingService.createMappingChangeSet(null);
					mp.setMappingChangeSet(csId);
					needsCommit = true;
					context.getRequest().setHeader("vvc.mapping.changeset", csId);
				}
				// we need the previous structure version before updating
				previousStructureVersionUrl = getPreviousStructureVersion(moduleUrl, configuration);
				// The structure is written conditionally on the structure ETag, and every
				// annotation in the plan result is then pointed at the new structure version.
				newStructureVersionUrl = structureStorage.updateModuleStructure(moduleUrl, structureEtag, module, false);
				// update all the annotations with the new structure Url
				if (updatePlan.getPlanResult() != null && updatePlan.getPlanResult().getAnnotations() != null) {
					for (ModuleStructureAnnotation annotation : updatePlan.getPlanResult().getAnnotations()) {
						annotation.setModuleVersionUri(newStructureVersionUrl);
					}
				}
			} catch (RRSException ex) {
				// A 404 means the module has no structure yet, so one is created and a created
				// event is raised; any other error code ends timing and is rethrown.
				if (ex.getErrorCode() != HttpStatus.SC_NOT_FOUND) {
					throw (RRSException) perfLog.endTiming(perfLogger, ex);
				} else {
					newStructureVersionUrl = structureStorage.createModuleStructure(moduleUrl, module, false);
					previousStructureVersionUrl = newStructureVersionUrl;
					Timestamp eventTime = DateUtils
							.parseTimeRFC3339(structureStorage.getStorageState().getLastModified());

					structureChangeEventRaiser.raiseCreatedEvent(module.getRoot().getUrl(), newStructureVersionUrl,
							moduleUrl, resourceContext, eventTime);

				}
			}
		}

		// Snapshot of the response headers so the ones written by the module update below can be
		// discarded afterwards.
		Header[] preModuleupdateHeaders = context.getResponse().getAllHeaders();

		perfLog.startTiming("updateModule");
		String newModuleVersion;

		// Update the module structure reference (and previous version)

		ModuleStorageUpdateParams<Module> mParams = new ModuleStorageUpdateParams(module, resourceContext, moduleUrl,
				"*", true, false);
		StorageParams storageParams = context.getStorageParams();
		// A split module is not given a new artifact version when the configuration resolves the
		// module to something other than its concept URL.
		if(!versionEqualsConcept(moduleUrl, storageParams.getConfigurationUri()) && module.isSplitModule()){
			mParams.setNoUpdateVersionModuleArtifact();
		}
		// A null result means the module was not updated, which becomes a 500 error naming the
		// module and the active change set.
		newModuleVersion = storage.updateModule(mParams);

		if (newModuleVersion != null) {

			// Commits only a mapping change set opened in this method and then removes its header
			// from the request.
			if(needsCommit){
				mappingService.commit(mp);
				this.context.getRequest().removeHeaders("vvc.mapping.changeset");

			}

			perfLog.startTiming("finish");
			if (structureChangeEventRaiser != null) {
				// The event time comes from the structure storage's last-modified state, parsed as
				// an RFC 3339 timestamp.
				Timestamp eventTime = DateUtils.parseTimeRFC3339(structureStorage.getStorageState().getLastModified());

				structureChangeEventRaiser.raiseUpdatedEvent(newStructureVersionUrl, previousStructureVersionUrl,
						moduleUrl, resourceContext, eventTime);
			}

			// Restoring the snapshot drops the headers from the module update, so the caller's
			// response reflects the binding update.
			resetContextResponseHeaders(preModuleupdateHeaders);
			// Caching is deferred to a commit callback, so the new structure version is cached
			// only if the change set commits.
			structureStorage.addCommitCallbackToCacheModuleStructure(module, newStructureVersionUrl);
		} else {
			throw (RRSException) perfLog.endTiming(
					RRSException.newJFS500Exception("Error updating module: " + moduleUrl + "["+context.getActiveChangeSet()+"]"));
		}

		perfLog.endTiming();
	}

	/**
	 * Asks the configuration cache which version of the module concept applies in the
	 * configuration and returns true only if that version is the concept URL itself; a null
	 * version gives false.
	 */
	private boolean versionEqualsConcept(String moduleConceptUrl,
			String configUrl) {
		CoreParams cp = new CoreParams();
		cp.setConceptUri(moduleConceptUrl);
		cp.setConfigurationUri(configUrl);
		IConfigurationCacheService confCacheService = (IConfigurationCacheService) Activator.getInstance().getService(
				IConfigurationCacheService.class);
		String curVersion = confCacheService.getVersion(cp);
		if(curVersion != null && curVersion.equals(moduleConceptUrl)){
			return true;
		}
		return false;
	}

	/**
	 * Resolves the version that the given configuration currently selects for the module's
	 * structure concept; public and static so it can be called without an updater.
	 */
	public static String getPreviousStructureVersion(String moduleUrl, String configuration) {
		return InternalHttpExecutionContext.getVersion(configuration,
				ModuleResourceUris.getStructureConceptFromModuleUrl(moduleUrl));
	}

	/**
	 * Sets the successful response in the module updater context.
	 */
	private void setUpdatedSuccessfullyResponse() {
		// Builds a 200 OK status line with protocol "https" version 1.1.
		StatusLine statusLine = new BasicStatusLine(new ProtocolVersion("https", 1, 1), HttpStatus.SC_OK, "OK");
		this.context.getResponse().setStatusLine(statusLine);

		BasicHttpEntity entity = new BasicHttpEntity();
		// A zero-length entity gives the response an empty body rather than none.
		entity.setContent(new ByteArrayInputStream(new byte[0]));
		this.context.getResponse().setEntity(entity);
	}

	/**
	 * Exposes the deleter wired in by create or passed to the constructor.
	 */
	public IBindingDeleter getBindingDeleter() {
		return bindingDeleter;
	}

}
