/*
 * Coordinates writes to a module: its artifact, its bindings, and the structure that records how
 * the bindings are arranged. The create factory builds one graph of collaborators that all share a
 * single storage and request context. Binding work runs inside a change set in three steps. First
 * the updater plans the change and claims the module in a static active map. Then it applies the
 * change, and if the structure changed it takes the module lock, writes the structure and module,
 * and writes the annotations. Every successful path ends by putting an empty 200 response on the
 * shared context.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Container;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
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
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.IModuleStructureStorage;
import com.ibm.rdm.fronting.server.services.locks.ILockResponse;
import com.ibm.rdm.fronting.server.services.locks.ILockService;
import com.ibm.rdm.fronting.server.services.locks.LockParams;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Holds the collaborators given to the constructor plus per-call model state. Instances keep the
 * last updated models in fields, so one instance should serve one request at a time.
 */
public class ModuleUpdater implements IModuleUpdater {
	protected InternalHttpExecutionContext context;
	protected IStructureBuilder structureBuilder;
	protected IBindingTreeBuilder bindingTreeBuilder;
	protected IBindingCreator bindingCreator;
	protected IBindingDeleter bindingDeleter;
	protected IBindingUpdaterFactory bindingUpdaterFactory;
	protected IModuleStorage storage;
	protected IModuleStructureStorage structureStorage;
	protected IModuleChangeEventRaiser moduleChangeEventRaiser;
	protected IAssetFolderCreator assetFolderCreator;
	protected IProgressMonitor progressMonitor;
	/**
	 * Set on each updateModuleArtifact call from the change log's previous revision, and
	 * overwritten on the next call.
	 */
	protected Model previousModuleModel;
	/**
	 * Set on each updateModuleArtifact call to the module's complete artifact and binding model.
	 */
	protected Model newModuleModel;
	static boolean changeLogEnabled = true;

	/**
	 * Wires the production graph. One storage, binding tree builder, change event raiser, batch
	 * executor and structure builder are shared by the creator, deleter, subscriber and updater
	 * factory, so they all see the same module state.
	 */
	public static IModuleUpdater create(InternalHttpExecutionContext context, IProgressMonitor monitor) {
		String resourceContext = context.getProjectContext();
		IModuleStorage storage = ModuleStorage.create(context);
		// Anonymous factory that makes a fresh ArtifactCopier for whatever context each caller
		// passes, which need not be the outer context.
		IArtifactCopierFactory artifactCopierFactory = new IArtifactCopierFactory() {

			public IArtifactCopier create(InternalHttpExecutionContext context) {
				return new ArtifactCopier(context);
			}
		};
        IStructureBuilder structureBuilder = new StructureBuilder();
        IBindingTreeBuilder bindingTreeBuilder = new BindingTreeBuilder(context, artifactCopierFactory, structureBuilder, storage);
        IBatchExecutor batchExecutor = new BatchExecutor(context, resourceContext);
        IBindingChangeEventRaiser bindingChangeEventRaiser = new BindingChangeEventRaiser(context, storage);
        IAssetFolderCreator assetFolderCreator = new AssetFolderCreator(context, storage);
        IBindingCreator bindingCreator = new BindingCreator(context, bindingChangeEventRaiser, storage, assetFolderCreator, artifactCopierFactory);
        IBindingDeleter bindingDeleter = new BindingDeleter(context, batchExecutor, bindingChangeEventRaiser, resourceContext, storage);
        IBindingUpdateSubscriber storageBindingUpdateSubscriber = new StorageBindingUpdateSubscriber(context, bindingTreeBuilder, bindingCreator, bindingDeleter, bindingChangeEventRaiser, storage);
        // The plan publisher gets a one-element list, so storage is the only subscriber told about
        // executed update plans.
        IBindingUpdatePlanPublisher planPublisher = new BindingUpdatePlanPublisher(context, storage, Arrays.asList(new IBindingUpdateSubscriber[]{storageBindingUpdateSubscriber}));
        IBindingUpdaterFactory bindingUpdaterFactory = new BindingUpdaterFactory(context, bindingTreeBuilder, bindingDeleter, bindingChangeEventRaiser, storage, batchExecutor, planPublisher, structureBuilder);
        IModuleChangeEventRaiser moduleChangeEventRaiser = new ModuleChangeEventRaiser(context, storage);
        return new ModuleUpdater(context, structureBuilder, bindingTreeBuilder, bindingCreator, bindingDeleter, bindingUpdaterFactory, assetFolderCreator, moduleChangeEventRaiser, storage, monitor);
    }

    /**
     * The structure storage is taken from the given storage, so storage must be non-null. The
     * change event raiser may be null, and the update methods check for that before raising
     * events.
     */
    public ModuleUpdater(InternalHttpExecutionContext context,IStructureBuilder structureBuilder, IBindingTreeBuilder bindingTreeBuilder, IBindingCreator bindingCreator, IBindingDeleter bindingDeleter, IBindingUpdaterFactory bindingUpdaterFactory, IAssetFolderCreator assetFolderCreator, IModuleChangeEventRaiser moduleChangeEventRaiser, IModuleStorage storage, IProgressMonitor monitor) {
        this.context = context;
        this.structureBuilder = structureBuilder;
        this.bindingTreeBuilder = bindingTreeBuilder;
        this.bindingCreator = bindingCreator;
        this.bindingDeleter = bindingDeleter;
        this.bindingUpdaterFactory = bindingUpdaterFactory;
        this.storage = storage;
        this.structureStorage = storage.getModuleStructureStorage();
        this.moduleChangeEventRaiser = moduleChangeEventRaiser;
        this.assetFolderCreator = assetFolderCreator;
        this.progressMonitor = monitor;
    }

	
	/**
	 * One profiling logger shared by all instances; each public operation opens its own PerfLog on
	 * it.
	 */
	private static final PerfLog.ProfilingLogger perfLogger = PerfLog.moduleLogger;
	 
	/**
	 * Writes the module artifact without touching bindings or structure. The progress monitor and
	 * timing are closed in the finally block, so they end even when storage throws. On success the
	 * response becomes an empty 200.
	 */
	public void updateModuleArtifact(Module module, String resourceContext, boolean raiseEvent, boolean resetContext) throws Exception {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, this, "updateModuleArtifact");
		IProgressMonitor mon = SubMonitor.convert(this.progressMonitor, "Update module artifact", 100);
		try {
			newModuleModel = module.getModel(Container.ContainerModelView.Artifact, Binding.BindingModelView.Complete);
			HashMap<String, String> revisionsMap = new HashMap<String, String>();
			// A fresh map is handed to the change-log lookup along with the module URL to fetch
			// the prior revision's model.
			previousModuleModel = ModuleChangeLogUtil.getPreviousRevisionModel(context, module.getUrl(), revisionsMap);
			
			// Set the EXISTING module's context URL in a request header. This is necessary to re-create the module model 
			// from storage when creating/copying bindings.
			context.getRequest().setHeader("Module-Context-Url", module.getUrl());
			
			//Stage1: validate and update the module
			perfLog.startTiming("stage1");
			
			// A module without an asset folder gets a default one in the project context before it
			// is stored, so later binding creation has a target folder.
			if (module.getAssetFolder() == null) {
				assetFolderCreator.createDefaultAssetFolderOnModuleIfNotDefined(module, context.getProjectContext());
			}
			
			// The client's If-Match value becomes the storage precondition; with no header the
			// etag is null and storage gets none.
			Header etagHeader = context.getRequest().getFirstHeader("If-Match");
			String etag = etagHeader == null ? null : etagHeader.getValue();
			
			storage.updateModule(module, resourceContext, module.getUrl(), etag, resetContext);
			
			// A null raiser or raiseEvent=false both skip the event, but the module is already
			// stored either way.
			if(raiseEvent && moduleChangeEventRaiser != null) {
				perfLog.startTiming("raiseUpdatedEvent");
				moduleChangeEventRaiser.raiseUpdatedEvent(module, resourceContext);
			}
			
			setUpdatedSuccessfullyResponse();
		} finally {
			mon.done();
			perfLog.endTiming();
		}
	}


    /**
     * Partial or full update of one binding by its URL. The BindingInfo carries only the URL, so
     * innerUpdateModuleBinding reloads the binding from storage.
     */
    public void updateModuleBinding(Binding parentBinding, String resourceContext, boolean isPartial, boolean resetContext) throws Exception {
        IBindingUpdateStrategy updateStrategy = new DefaultBindingUpdateStrategy(isPartial, parentBinding);
        updateModuleBinding(new BindingInfo(parentBinding.getUrl()), resourceContext, updateStrategy, resetContext);
    }

    @Override
    public IBindingUpdatePlanner.BindingUpdatePlanResult updateAllModuleBindings(Binding root, String resourceContext, boolean fetchProperties, boolean resetContext) throws Exception {
        // The root is looked up in storage only to find its containing module, whose asset folder
        // becomes the target for any artifacts the complete strategy creates.
        BindingInfo rootBindingInfo = this.storage.getBindingInfo(root.getUrl());

        Module module = rootBindingInfo.getContainingModule();
        BindingCreationDetails bindingCreationDetails = new BindingCreationDetails();
        // No copy policy, core artifacts created, and a Complete strategy type: the complete
        // update rebuilds every binding under the root.
        bindingCreationDetails.setCopyPolicy(null);
        bindingCreationDetails.setCreateCoreArtifact(true);
        bindingCreationDetails.setResourceContext(resourceContext);
        bindingCreationDetails.setStrategy(IBindingUpdateStrategy.StrategyType.Complete.create());
        bindingCreationDetails.setTargetAssetFolder(module.getAssetFolder());

        IBindingUpdateStrategy updateStrategy = new CompleteModuleBindingUpdateStrategy(root, bindingCreationDetails, fetchProperties);
        // A fresh URL-only BindingInfo is passed, so the root is fetched again inside the change
        // set rather than reusing the lookup above.
        IBindingUpdatePlanner.BindingUpdatePlanResult result = updateModuleBinding(new BindingInfo(root.getUrl()), resourceContext, updateStrategy, resetContext);

        return result;
    }

    /**
     * Builds a creation strategy from the details and runs it under the parent binding given
     * there. Only the created resources from the plan result are returned.
     */
    public List<CreatedResource> createModuleBindings(BindingCreationDetails bindingCreationDetails, boolean resetContext) throws Exception {
		IBindingUpdateStrategy bindingUpdateStrategy = AbstractBindingCreationStrategy.create(bindingCreationDetails);

        IBindingUpdatePlanner.BindingUpdatePlanResult result = updateModuleBinding(bindingCreationDetails.getParentBinding(), bindingCreationDetails.getResourceContext(), bindingUpdateStrategy, resetContext);

        return result.getCreated();
    }

    /**
     * Runs the real work inside a ChangeSetExecutor, so all storage writes, the active-map
     * listener and the lock handling belong to one change set.
     */
    private IBindingUpdatePlanner.BindingUpdatePlanResult updateModuleBinding(final BindingInfo parentBindingInfo, final String resourceContext,
            final IBindingUpdateStrategy updateStrategy,
            final boolean resetContext) throws Exception {
        IChangeSetExecutor<IBindingUpdatePlanner.BindingUpdatePlanResult> changeSetExecutor = new ChangeSetExecutor(context);
        IBindingUpdatePlanner.BindingUpdatePlanResult result = changeSetExecutor.execute( new Callable<IBindingUpdatePlanner.BindingUpdatePlanResult>() {
            @Override
            public IBindingUpdatePlanner.BindingUpdatePlanResult call() throws Exception {
                return innerUpdateModuleBinding(parentBindingInfo, resourceContext, resetContext, updateStrategy);
            }
        });
        return result;
    }

	/**
	 * Plans first, then claims the module, then applies the update, and finally rewrites the
	 * structure if the applied result reports a structure change. The returned result comes from
	 * the executed plan, not the first dry plan.
	 */
	private IBindingUpdatePlanner.BindingUpdatePlanResult innerUpdateModuleBinding(BindingInfo destinationBindingInfo, String resourceContext, boolean resetContext, IBindingUpdateStrategy updateStrategy) throws Exception {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, this, "innerUpdateModuleBinding", true);
		Binding moduleBinding = destinationBindingInfo.getBinding();
		// Bindings given only by URL have no binding object yet, so the info is replaced with the
		// stored one that includes the binding, module and etags.
		if(moduleBinding == null) {
			destinationBindingInfo = this.storage.getBindingInfo(destinationBindingInfo.getUrl());
		}
        IBindingUpdater bindingUpdater = this.bindingUpdaterFactory.create(updateStrategy);

        moduleBinding = destinationBindingInfo.getBinding();

		
        // Get the module for given binding
		Module module = destinationBindingInfo.getContainingModule();

        // Get structure
		Binding moduleStructure = module.getStructure();

        // Get parent for the given binding
        Binding moduleBindingParent = null;
        String destinationBindingEtag = null;
        // Only partial updates need the parent in the current structure and the binding's etag;
        // complete updates pass null for both.
        if (updateStrategy.isPartialUpdate()) {
            moduleBindingParent = moduleStructure.find(moduleBinding.getParentBinding());
            destinationBindingEtag = destinationBindingInfo.getEtag();
        }

        // Execute update strategy
        IBindingUpdatePlanner.BindingUpdatePlan updatePlan = bindingUpdater.planBindingUpdate(module, updateStrategy,resourceContext, moduleBinding, moduleBindingParent, destinationBindingEtag);

        // Check result for whether to update structure  
        IBindingUpdatePlanner.BindingUpdatePlanResult planResult = updatePlan.getPlanResult();
		boolean isUpdateStructure = planResult.isStructureUpdated();

		// Claiming here, before updateBinding writes, makes a second concurrent structure change
		// on the same module and configuration fail with a conflict instead of interleaving.
		if (isUpdateStructure)
			this.markActive(destinationBindingInfo);

		perfLog.startTiming("updateBinding");
        // The update returns its own plan, and the structure flag is read again because the
        // executed result decides whether the structure is rewritten.
        updatePlan = bindingUpdater.updateBinding(module, updateStrategy, resourceContext, moduleBinding, moduleBindingParent, destinationBindingEtag);
        planResult = updatePlan.getPlanResult();
        isUpdateStructure = planResult.isStructureUpdated();

        if(isUpdateStructure) {
        	// Update structure
        	perfLog.startTiming("updateStructure");

        	// The structure version must be read before updateStructure writes a new one, so the
        	// plan records the version it replaces.
        	String currentStructureVersionUrl = this.getCurrentStructureVersionUrl(module);
        	updatePlan.setPreviousStructureVersionUrl(currentStructureVersionUrl);
			this.updateStructure(module, updatePlan, destinationBindingInfo, updateStrategy, resourceContext);
			// Annotations are written only after the structure write, so they can refer to the new
			// structure version.
			addAnnotations(updatePlan);
		}

		this.setUpdatedSuccessfullyResponse();
		perfLog.endTiming();
		return updatePlan.getPlanResult();
	}

    /**
     * Derives the structure concept URL by prefixing "S_" to the last path segment. For example
     * "a/b/M1" has its last slash at index 3, giving "a/b/" + "S_" + "M1" = "a/b/S_M1". With no
     * slash, lastIndexOf gives -1 and the result is "S_" followed by the whole URL.
     */
    private String getCurrentStructureVersionUrl(Module module) {
        String moduleUrl = module.getUrl();
        int index = moduleUrl.lastIndexOf("/");
        String structureConceptUrl = moduleUrl.substring(0, index+1) + "S_" + moduleUrl.substring(index+1,moduleUrl.length());

        VersionRequestUtils util = new VersionRequestUtils();
        // The version service turns the concept URL into the URI of its current version in this
        // context's configuration.
        String version = util.getVersionUri(context, structureConceptUrl);

        return version;
    }

    /**
     * Writes one annotation resource per plan annotation. An existing one is merged and updated;
     * otherwise it is created.
     */
    private void addAnnotations(IBindingUpdatePlanner.BindingUpdatePlan updatePlan) 
    {
    	IModuleStructureAnnotationService service = (IModuleStructureAnnotationService)Activator.getInstance().getService(IModuleStructureAnnotationService.class); 
    	
    	IBindingUpdatePlanner.BindingUpdatePlan plan = updatePlan;
    	List<ModuleStructureAnnotation> list = plan.getAnnotations();
    	for(ModuleStructureAnnotation annotation: list)
    	{
    		String modulestructureUrl = annotation.getModuleVersionUri();
    		// String.replace changes every occurrence, so "x/resources/y" becomes
    		// "x/annotations/y", and any other "resources" text in the URL is replaced too.
    		String annotationUrl = modulestructureUrl.replace("resources", "annotations");

    		ModuleStructureAnnotationParams msaParams = new ModuleStructureAnnotationParams();
    		msaParams.setURI(annotationUrl);
    		// Annotations are written with versioning turned off.
    		msaParams.setDontVersion(true);

    		try 
    		{
				//Make sure whether this annotation exist or not
    			IStorageService store = (IStorageService)Activator.getInstance().getService(IStorageService.class);
    			StorageParams getStorageParams = new StorageParams();
    			getStorageParams.setURI(annotationUrl);
    			// A missing annotation surfaces as NotFoundException from this retrieve, which
    			// sends control to the create branch below.
    			IServiceResponse getResponse = store.retrieveResource(getStorageParams);

    			Model existingModel = (Model)getResponse.getAdapter(Model.class);
    			ModuleStructureAnnotation existingAnnotation = ModuleStructureAnnotationModel.fromModel(existingModel);
    			// The stored annotation and the plan's annotation are combined, and the merged
    			// version URI, previous versions and binding concepts are written back.
    			ModuleStructureAnnotation mergedAnnotation = ModuleStructureAnnotationModel.mergeAnnotations(existingAnnotation, annotation);
    			
    			msaParams.setModuleStructureVersionUri(mergedAnnotation.getModuleVersionUri());
    			msaParams.setPreviousVersionUris(mergedAnnotation.getPreviousVersionUris());
    			msaParams.setBindingConceptUris(mergedAnnotation.getBindingConceptUris());
    			service.updateAnnotation(msaParams);
    		} catch (NotFoundException e) 
    		{
        		// No stored annotation exists, so the plan's values are used as they are.
        		msaParams.setModuleStructureVersionUri(annotation.getModuleVersionUri());
        		msaParams.setPreviousVersionUris(annotation.getPreviousVersionUris());
        		msaParams.setBindingConceptUris(annotation.getBindingConceptUris());
    			service.createAnnotation(msaParams);
    		}
        }
    }
    
    /**
     * Static, so shared by every instance and thread in the process. The key is configuration URL
     * + "#" + module URL, and the value is the claiming thread's id.
     */
    private static ConcurrentMap<String,Long> activeMap = new ConcurrentHashMap<String,Long>();

    private void markActive(BindingInfo destinationBindingInfo) throws RRSException {
        String moduleUrl = destinationBindingInfo.getContainingModule().getUrl();
        final String configurationUrl = context.getConfiguration();
        final String activeKey = configurationUrl + "#" + moduleUrl;
        // putIfAbsent is atomic, so exactly one caller wins a key. Any later caller gets a
        // conflict, even from the same thread, until the key is removed.
        Long previous = activeMap.putIfAbsent(activeKey, Thread.currentThread().getId());
        if(previous != null) {
            throw RRSException.newConflictException();
        }
        // The key is released when the current change set commits or rolls back, so the claim
        // lasts exactly as long as that change set.
        context.getActiveChangeSet().addListener(new DefaultChangeSetListener() {
            @Override
            public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {
                activeMap.remove(activeKey);
            }
            @Override
            public void rollback(StorageParams rollbackParams, IServiceResponse rollbackResponse) {
                activeMap.remove(activeKey);
            }
        });
    }
	


	/**
	 * Wraps the structure write in the module lock. The lock is released afterwards only if this
	 * call acquired it, so a lock held before the call stays held.
	 */
	private void updateStructure(Module module, IBindingUpdatePlanner.BindingUpdatePlan updatePlan, BindingInfo destinationBindingInfo, IBindingUpdateStrategy updateStrategy, String resourceContext) throws Exception {
		//Acquire the module lock before updating the structure
		IProjectAreaService service = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
		String user =  service.getCurrentUser();

		// The lock parameters are adapted from the context's storage parameters and name the
		// current user as creator and the module URL as the resource.
		LockParams params = (LockParams)context.getStorageParams().as(LockParams.class);
		params.setLockCreator(user);
		params.setResourceURI(module.getUrl());
		// A process area from the strategy's creation details, when both are present, is passed as
		// the internal "processarea" parameter.
		String processArea = null;
		if (updateStrategy != null) {
			BindingCreationDetails details = updateStrategy.getBindingCreationDetails();
			if (details != null) {
				processArea = details.getProcessArea();
			}
		}
		if (processArea != null) {
			params.internalSetParameter("processarea", processArea);
		}
		// If-None-Match "*" with no If-Match asks to acquire only when no lock exists. A
		// PreconditionFailedException therefore means the lock is already held.
		params.setIfDoesNotMatch("*");
		params.setIfMatches(null);
		params.setPermissionCheck(false);//Permission check is skipped for acquiring the lock

		// Starts true so that when acquisition fails with a precondition error, the finally block
		// does not release a lock this call never took.
		boolean hadLock = true;
		String lockEtag = null;

		try {
			ILockResponse response = (ILockResponse)ILockService.ACQUIRE.create(params).execute();
			// The response reports whether the caller already held the lock; its etag is needed
			// for the release precondition.
			hadLock = response.hadLock();
			lockEtag = response.getEtag();
		} catch(PreconditionFailedException e) {
			//Already have the lock
		}


		// If this throws, the release below still runs, so a lock acquired here does not stay held.
		try {
			performStructureUpdateActions(module, destinationBindingInfo.getStructureEtag(), resourceContext, updatePlan, updateStrategy);
		} finally {

		// Release only a lock this call acquired, matching its etag. A precondition failure on
		// release is ignored.
		if(!hadLock) {
			try {
				ILockService.RELEASE.create(params.setIfMatches(lockEtag)).execute();
			}catch(PreconditionFailedException e) {
			}
		}
		}
	}



	/**
	 * Removes every current header and puts back the saved array, so headers added by the module
	 * write are dropped from the client response.
	 */
	private void resetContextResponseHeaders(Header[] preModuleupdateHeaders) {
		// Restore the response headers from before the module update.
		HttpResponse response = context.getResponse();
		for (Header header : response.getAllHeaders())
			response.removeHeader(header);

		response.setHeaders(preModuleupdateHeaders);
	}

	/**
	 * Stage 1 creates or updates the structure. Stage 2 rewrites the module artifact, and Stage 3
	 * raises the change event, restores response headers and caches the structure on commit.
	 */
	private void performStructureUpdateActions(Module module, 
			String structureEtag,
			String resourceContext, 
			IBindingUpdatePlanner.BindingUpdatePlan updatePlan,
			IBindingUpdateStrategy updateStrategy) throws Exception {
		PerfLog perfLog = PerfLog.getInstanceForLogger(perfLogger, this, "performStructureUpdateActions", true);
		String moduleUrl = module.getUrl();

		String structureVersionUrl = null;

		// Creation details can ask for a new module; otherwise the existing structure is updated
		// under the binding info's structure etag.
		boolean createModule = updateStrategy.getBindingCreationDetails() != null ? updateStrategy.getBindingCreationDetails().isCreateNewModule() : false;

		if(createModule) {
			structureVersionUrl = this.structureStorage.createModuleStructure(moduleUrl, module, false);
		}
		else {
			try{
				structureVersionUrl = this.structureStorage.updateModuleStructure(moduleUrl, structureEtag, module, false);

				// Only on a successful update are the plan result's annotations pointed at the new
				// structure version, and this must happen before addAnnotations reads them.
				if (updatePlan.getPlanResult() != null && updatePlan.getPlanResult().getAnnotations() != null) {
					List<ModuleStructureAnnotation> annotations = updatePlan.getPlanResult().getAnnotations();
					for (ModuleStructureAnnotation annotation : annotations) {
						annotation.setModuleVersionUri(structureVersionUrl);
					}
				}
			}catch(RRSException e) {
				// A module with no stored structure yet gets one created instead of failing; any
				// other error code is rethrown after its timing ends.
				if (e.getErrorCode() == 404) {//No structure yet: create it
					structureVersionUrl = this.structureStorage.createModuleStructure(moduleUrl, module, false);
				}
				else {
					// endTiming returns the exception it was given, so it can be thrown directly.
					throw (RRSException) perfLog.endTiming(e);
				}
			}
		}


		//Stage 2:Update the module Artifact
		Header[] preModuleupdateHeaders = this.context.getResponse().getAllHeaders();

		perfLog.startTiming("updateModule");
		// The etag "*" matches whatever module version is current, and true resets the context.
		// The response headers captured just above are restored afterwards.
		String newModuleVersion = storage.updateModule(module, resourceContext, moduleUrl, "*", true);

		// A null version means the module write did not produce one, so it fails with a 500 that
		// names the module and the active change set.
		if (newModuleVersion == null) {
			throw (RRSException) perfLog.endTiming(RRSException.newJFS500Exception("Error updating module: " + moduleUrl + "[" + this.context.getActiveChangeSet() + "]"));
		}

		//Stage 3: Fire change events
		perfLog.startTiming("finish");
		// A newly created module gets no update event; a null raiser also skips it.
		if(moduleChangeEventRaiser != null && !createModule) {
			moduleChangeEventRaiser.raiseUpdatedEvent(module, resourceContext);
		}

		resetContextResponseHeaders(preModuleupdateHeaders);
		// The new structure version is cached only after commit, so a rollback leaves the cache
		// untouched.
		this.structureStorage.addCommitCallbackToCacheModuleStructure(module, structureVersionUrl);

		perfLog.endTiming();
	}
	

	/**
	 * Sets a 200 OK status and an empty payload on the response
	 */
	private void setUpdatedSuccessfullyResponse() {
		StatusLine statusLine = new BasicStatusLine(new ProtocolVersion("https", 1, 1), 200, "OK");
		this.context.getResponse().setStatusLine(statusLine);
		BasicHttpEntity entity = new BasicHttpEntity();
		// The entity gets an empty stream rather than no content, so readers of the entity see
		// zero bytes.
		entity.setContent(new ByteArrayInputStream(new byte[]{}));
		this.context.getResponse().setEntity(entity);
	}


    /**
     * Exposes the deleter built by create or passed to the constructor, which shares this
     * updater's storage and event raiser.
     */
    public IBindingDeleter getBindingDeleter() {
        return this.bindingDeleter;
    }
}
