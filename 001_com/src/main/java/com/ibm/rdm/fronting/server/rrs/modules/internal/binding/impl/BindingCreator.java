/*
 * Creates module binding resources in storage and, when asked, the core artifacts they point to,
 * then holds back events and ETag work until the active change set commits. createBindings may
 * expand the binding trees, has createCoreArtifacts copy or create artifacts and wrapped content,
 * points each binding at the module, and posts the bindings through IModuleStorage. A callback
 * turns each storage response into a CreatedBindingResource. A change set listener is registered
 * before posting and is handed the sole created resource and the parent update list afterwards. In
 * postCommit that listener copies artifacts, writes binding ETags on the commit response and
 * raises created and updated events.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.ModuleCopyPolicy;
import com.ibm.rdm.fronting.server.common.modules.ModuleCopySummary;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.CreatedBindingResource;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.ZipUtils;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RRSRestServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.DefaultChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.storage.internal.StorageRequest;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.DataTransformParams;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.rrs.modules.internal.CompositeETag;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingChangeEventRaiser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingPlacementStrategyWithUrl;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.IBindingETagUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.impl.BindingETagUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IArtifactCopier;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IArtifactCopierFactory;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IAssetFolderCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorageBase;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorageUpdateParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

/**
 * This includes all the logic to create the moduleBinding pointer and to create newly created artifacts (assuming that user was not
 * requesting links to already created artifacts)
 * 
 * 
 */
public class BindingCreator implements IBindingCreator {

    /**
     * Execution context of the current request; the listeners and createCoreArtifacts also read it
     * for storage params, artifact copiers and request headers.
     */
    protected InternalHttpExecutionContext  context;
    protected final IModuleStorage          storage;

    protected final IBindingChangeEventRaiser bindingChangeEventRaiser;

    protected final IAssetFolderCreator       assetFolderCreator;

    protected final IArtifactCopierFactory    artifactCopierFactory;

    /**
     * Built in the constructor from the same storage and context; the listeners use it after
     * commit to put binding ETags on the commit response.
     */
    private final IBindingETagUpdater bindingETagUpdater;

    private static final PerfLog.Logger logger = PerfLog.getLogger(BindingCreator.class);
    public BindingCreator(InternalHttpExecutionContext context,
            IBindingChangeEventRaiser bindingChangeEventRaiser,
            IModuleStorage storage,
            IAssetFolderCreator assetFolderCreator,
            IArtifactCopierFactory artifactCopierFactory) {
        super();
        this.context = context;
        this.bindingChangeEventRaiser = bindingChangeEventRaiser;
        this.storage = storage;
        this.assetFolderCreator = assetFolderCreator;
        this.artifactCopierFactory = artifactCopierFactory;
        bindingETagUpdater = new BindingETagUpdater(storage, context);
    }
    //
    // Utilities to transform bindings and make them ready for posting...
    //
    private class GZipResourceContent  implements CreatedResource.IGZipper  {
        /**
         * Created on the first getGZippedCOntent call and reused for every later binding. toString
         * reports its state, and that text goes into the OutOfMemoryError log in createBindings.
         */
        private ZipUtils.GZipper zipper = null;
        private final IDataTransformService service;

        public GZipResourceContent(IDataTransformService service) {
            this.service = service;
        }
        public String toString() {
            return zipper==null ? "No-data-zipped" : zipper.toString();
        }
        @Override
        public byte[] getGZippedCOntent(Binding binding) throws IOException {
            if (zipper == null ){
                zipper = new ZipUtils.GZipper();
            }
            // Serialises the binding as abbreviated RDF/XML and has the transform service rewrite
            // links as absolute ones against binding.getUrl(), returning bytes that are then
            // gzipped. The output therefore depends on the URL the binding holds at call time; the
            // storage callback sets the server URL before it calls setXmlContent.
            DataTransformParams myTransform = new DataTransformParams();
            myTransform.setLinkStyle(IDataTransformService.LinkStyle.ABSOLUTE);
            myTransform.setBaseURL(binding.getUrl());
            myTransform.setResultStyle(DataTransformParams.ResultStyle.BYTES);
            myTransform.setStream(StreamUtil.stringToUTFByteStream( binding.toRdfXml("RDF/XML-ABBREV") ));
            return zipper.zip(service.transformXMLData(myTransform).getBytes());
        }
    }
	/**
	 * This will take all the bindings specified (without pre-set bound artifact links) -> create new artifacts in destination
	 *   for each artifact 
	 *       => put the core data there
	 * 
	 * and then create the binding in the destination module (in batches).
	 */
    @Override
    public List<CreatedResource> createBindings(
            final Module module,
            final ModuleCopyPolicy copyPolicy,
            final IModuleStorageBase.ModuleStorageType storageType,
            final Collection<Binding> bindingTrees,
            final String resourceContext,
            final String targetAssetFolder,
            final boolean createCoreArtifacts,
            final IBindingPlacementStrategyWithUrl strategy,
            final boolean expandBindings,
            boolean copyResponse /* for VVC, to compute versionURI */)  throws Exception 
    {
    	// Type system of the current project; it resolves the URIs of the well-known attribute
    	// definitions added to each binding once storage has created it.
    	final IProjectTypeSystem projectTypes = 
    			Activator.getInstance().getProjectTypeSystem(context.getProjectContext(), context.getConfiguration());
    	final IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
    	final PerfLog perfLog = PerfLog.getInstanceForLogger(logger, "createBindings");
    	// The active change set receives the keep-alive calls and the listener that finishes the
    	// work after commit.
    	final ChangeSet changeSet = context.getActiveChangeSet();
    	if (perfLog.isEnabled()) {
    		perfLog.log("bindingTrees[%d] expandBindings=%s CS=%s",
    				bindingTrees.size(), expandBindings, changeSet==null? null : changeSet.toString() );
    	}
    	List<Binding> bindingsToCreate;
    	// With expansion, BindingExpander flattens the trees into the list to post; without it,
    	// the given bindings are posted exactly as passed.
    	if (expandBindings) {
    		bindingsToCreate = new BindingExpander().expandBindings(bindingTrees,true);
    	} else {
    		bindingsToCreate = new ArrayList<Binding>(bindingTrees);
    	}
    	//
    	// Caches required to do extra work for parent bindings...
    	//
    	final Set<String>      parentBindings = new HashSet<String>();
    	// The storage callback looks up each response's server path in this map, and
    	// CreateBindingListener uses the same map to select exchanges and find bindings after
    	// commit.
    	final Map<String,Binding>   bindingMap = new HashMap<String,Binding>();

    	// In the expanding branch each tree fills the map through toMap; otherwise each binding is
    	// keyed by its URL. parentBindings holds only the parents of the bindings passed in, not
    	// of children nested inside the trees.
    	if (expandBindings){
    		for (Binding bindingTree : bindingTrees) {
    			bindingTree.toMap(bindingMap);
    			String parentBinding = bindingTree.getParentBinding();
    			if (parentBinding != null) {
    				parentBindings.add(parentBinding);
    			}
    		}
    	} else {
    		for (Binding bindingTree : bindingTrees) {
    			bindingMap.put(bindingTree.getUrl(), bindingTree);
    			String parentBinding = bindingTree.getParentBinding();
    			if (parentBinding != null) {
    				parentBindings.add(parentBinding);
    			}
    		}
    	}
        // Core artifacts must exist before posting, because each binding carries its bound
        // artifact, identifier and original ETag into the created resource and its composite ETag.
        if (createCoreArtifacts) {
            perfLog.startTiming("createCoreArtifacts");    		
            createCoreArtifacts(module, copyPolicy, bindingsToCreate, resourceContext, targetAssetFolder);
        }

        // Now point all bindings at the destination module...
        //
        for (Binding binding : bindingsToCreate) {
        	// Runs after core artifact creation, so every binding to post, including those
        	// expanded out of trees, names the destination module.
        	binding.setModule(module.getUrl());
        }
        //
        // Now we should do all our work to capture data necessary to raise events for the
        // bindings that are updated (parents where children bindings are created)...
        //
        perfLog.startTiming("createModuleStorageResources (Create Physical Bindings)");

        // Cache the URIs for the well known attributes that we might expect to see on a binding...
        //
        String attrDefModifiedOn  = projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.ModifiedOn ).getUrl();
        String attrDefCreatedOn   = projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.CreatedOn  ).getUrl();
        String attrDefContributor = projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Contributor).getUrl();
        String attrDefCreator     = projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Creator    ).getUrl();
        String attrDefIdentifier  = projectTypes.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier ).getUrl();

        // Work out if we are re-creating (overwriting) the bindings or just adding new ones...
        //
        boolean recreationAllowed = (strategy!=null) && strategy.getStrategyType().equals(IBindingUpdateStrategy.StrategyType.Complete);

        // Only a Complete placement strategy lets storage re-create existing bindings; a null
        // strategy means adding only. The configured batch size is passed through to storage with
        // the bindings.
        Integer batchSize = config.getRDMModuleBindingStorageBatchSize();
    	// Server paths of bindings created in this call; the parent update loop skips any parent
    	// found here so it is not updated a second time. index counts callback invocations for the
    	// keep-alive.
    	final Set<String> createBindingUris = Sets.newHashSet();
    	final AtomicInteger index = new AtomicInteger();
    	GZipResourceContent zipper = new GZipResourceContent((IDataTransformService) ServiceManager.getService(this, IDataTransformService.class));

    	// Keeps the change set alive before posting starts; the callback repeats this periodically
    	// during a long run.
    	changeSet.keepAlive("createBindings.postCommit");
        
        BindingListener listener;
        // A lone root binding gets the lighter listener that only sets ETags; any other set gets
        // the listener that also copies artifacts and raises events. The listener is added before
        // posting, while the create exchanges are still to come.
        if (bindingsToCreate.size()==1 && bindingsToCreate.get(0).isRoot())
        {
        	listener = new CreateRootBindingListener(strategy, bindingsToCreate.get(0).getUrl());
        }else{
            listener = new CreateBindingListener(module, copyPolicy, resourceContext, strategy, changeSet, bindingMap);
        }
        changeSet.addListener( listener );
        
        // Storage creates the bindings and calls this function once per storage response; each
        // call maps the response back to its binding and builds one of the returned
        // CreatedResources.
        List<CreatedResource> createdResources = storage.createModuleStorageResources
                (IModuleStorageBase.ModuleStorageType.ModuleBindingResource,
                 bindingsToCreate,
                 resourceContext,
                 recreationAllowed,
                 copyResponse,
                 batchSize,
                 new Function<IServiceResponse,CreatedResource>(){
                 	public CreatedResource apply(IServiceResponse sr) {
                 		try {
                 			// getAndIncrement yields 0 on the first response, so keep-alive fires
                 			// on responses 1, 101, 201 and so on.
                 			int loopno = index.getAndIncrement();
                 			if ((loopno % 100)==0 && changeSet!=null) {
                 				changeSet.keepAlive("keepAliveReason");
                 			}

                 			// The response's server path must be a key of bindingMap. The
                 			// binding's previous URL is recorded as the placeholder on the new
                 			// resource before the binding takes the server URL.
                 			String url = sr.getServerPathURI();
                            Binding binding = bindingMap.get(url);
                 			String placeholder = binding.getUrl();
                 			binding.setUrl(url);
                 			// remember the created binding so it is not updated again as a parent...
                 			createBindingUris.add(url);

                 			CreatedBindingResource newResource = new CreatedBindingResource(url);
                 			newResource.setPlaceholder(placeholder);
                 			newResource.setBoundArtifact(binding.getBoundArtifact());
                 			newResource.setBoundIdentifier(binding.getBoundIdentifier());

                 			// Creation and modification both take the response's last-modified
                 			// time and user, because for a binding just created the two are the
                 			// same.
                 			String modifiedOn  = sr.getLastModifiedTime();
                 			String contributor = sr.getLastModifiedUser();
                 			String bindingEtag = sr.getEtag();
                 			String boundEtag = binding.getOriginalEtag();
                 			newResource.setCreatedOn  (modifiedOn);
                 			newResource.setCreator    (contributor);
                 			newResource.setModifiedOn (modifiedOn);
                 			newResource.setContributor(contributor);
                 			// The composite pairs the new binding's ETag with the bound artifact's
                 			// ETag captured by createCoreArtifacts; the listeners later take the
                 			// first entry back out as the binding's own ETag.
                 			newResource.setEtag       (CompositeETag.create(bindingEtag, boundEtag).getCompositeETag() );
                 			// The same values are written onto the binding as well-known
                 			// attributes, plus the identifier when one is bound, before the
                 			// binding is serialised into the resource.
                 			binding.addAttrVal(new Attribute(attrDefCreatedOn  , modifiedOn ));
                 			binding.addAttrVal(new Attribute(attrDefCreator    , contributor));
                 			binding.addAttrVal(new Attribute(attrDefModifiedOn , modifiedOn ));
                 			binding.addAttrVal(new Attribute(attrDefContributor, contributor));
                 			if (binding.getBoundIdentifier()!=null) {
                 				binding.addAttrVal(new Attribute(attrDefIdentifier , binding.getBoundIdentifier().toString()));
                 			}
                 			try {
                 			  newResource.setXmlContent(binding,zipper);
                 			} catch (IOException e) {
                 				// apply() cannot throw checked exceptions, so wrap it
                 				Throwables.propagate(e);
                 			}
                 			return newResource;
                 		}catch( OutOfMemoryError e) {
                 			// endTiming logs the error together with the zipper's state and
                 			// returns it, and it is rethrown as the same OutOfMemoryError.
                 			throw (OutOfMemoryError) perfLog.endTiming
                 				(logger, 
                 				 e, "createBindings[%d of %d] %s", 0, 0, zipper.toString());
                 		}
                 	}});
        // Present only when exactly one resource was created; both listeners set that binding's
        // ETags on the commit response only in that case.
        final Optional<CreatedBindingResource>
        	soleCreatedResource = 1==createdResources.size()? 
        			Optional.of((CreatedBindingResource)createdResources.get(0)) : Optional.<CreatedBindingResource>absent();
        ArrayList<BindingUpdatedEventParams> listUpdatedParents = new ArrayList<BindingUpdatedEventParams>();
        // Parent bindings are updated only outside a module copy; with a copy policy the list
        // stays empty and no updated events are raised.
        if (copyPolicy == null) {
	        // Update any parent bindings that might be affected
	        //
	        if (perfLog.isEnabled()) {
	        	perfLog.startTiming(new StringBuilder("updateModuleBinding*").
	        			append(parentBindings.size()).append("(Update Parent Bindings)").toString());
	        }
	        for (String parentBinding : parentBindings) {
	        	// Jazz 07 only
	            if (!RepositoryVersion.is06Aware() && !createBindingUris.contains(parentBinding)) {
	                Binding parent = storage.getModuleBinding(parentBinding,true,false,false);
	                String previousBindingVersionURL = null;
	                String previousBoundVersionURL   = null;
	                String parentBoundArtifact = parent.getBoundArtifact();
	                if (parentBoundArtifact!=null) {
		                previousBindingVersionURL = storage.getContext().getVersion(parent.getUrl());
		                previousBoundVersionURL   = storage.getContext().getVersion(parentBoundArtifact);
	                }
	                String newBindingVersionURL = storage.updateModuleBinding(new ModuleStorageUpdateParams(parent,resourceContext,parentBinding,null,copyResponse,false));
	                // Root parents are still updated in storage but get no updated event.
	                if (!parent.isRoot()) {
		                String newBoundVersionURL = null;
		                if (parentBoundArtifact!=null) {
			                newBoundVersionURL = storage.getContext().getVersion(parentBoundArtifact);
		               	}
	                    listUpdatedParents.add(new BindingUpdatedEventParams
	                            (parent, newBindingVersionURL, previousBindingVersionURL, previousBoundVersionURL, newBoundVersionURL, parentBoundArtifact));
	                }
	            }
	        }
        }//if(copyPolicy == null)
        // The listener reads these in postCommit; until they are set it sees an absent resource
        // and an empty list. Only CreateBindingListener overrides setListUpdatedParents, so the
        // root listener keeps no parent list.
        listener.setSoleCreatedResource(soleCreatedResource);
        listener.setListUpdatedParents(listUpdatedParents);
        perfLog.endTiming();
       
        return createdResources;
    }

    /**
     * Base for both listeners, holding the sole created resource that postCommit needs for ETags.
     */
    private class BindingListener extends DefaultChangeSetListener
    {
        /**
         * Absent by default, so postCommit writes no ETags unless createBindings found exactly one
         * created resource.
         */
        protected Optional<CreatedBindingResource> soleCreatedResource=Optional.absent();
        public final void setSoleCreatedResource(Optional<CreatedBindingResource> soleCreatedResource) {
        	this.soleCreatedResource = soleCreatedResource;
		}
        /**
         * Assumes the ETag was built by CompositeETag.create with the binding's ETag passed first,
         * as the storage callback does, and returns that first entry.
         */
        protected String getBindingResouceETagFromComposite(CreatedBindingResource createdBindingResource) {
        	return (String) CompositeETag.fromComposite(createdBindingResource.getEtag()).getETags().get(0);
        }
        /**
         * Does nothing here, so a listener that does not override it drops the parent list.
         */
        public void setListUpdatedParents(List<BindingUpdatedEventParams> listUpdatedParents) {
		}
    }
    /**
     * Used when the only binding posted is a root: it selects that binding's create and, in
     * postCommit, only sets ETags, copying no artifacts and raising no events.
     */
    private class CreateRootBindingListener extends BindingListener {
        private final IBindingPlacementStrategyWithUrl strategy;
        private final String rootBindingUrl;
    	
		CreateRootBindingListener(IBindingPlacementStrategyWithUrl strategy, String rootBindingUrl) {
			this.strategy = strategy;
			this.rootBindingUrl = rootBindingUrl;
		}
    	@Override
    	public boolean select(IServiceExchange exchange) {
        	// Accepts only CREATE exchanges whose response path equals the root binding URL given
        	// at construction.
        	if (exchange.getRequest().getRequestType().equals(StorageRequest.CREATE)) {
                String url = exchange.getResponse().getServerPathURI();
                if (url.equals(rootBindingUrl)){
                	return true;
                }
        	}
    		return false;
    	}

    	@Override
    	public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {
    		try {
            // ETags go on the commit response only when the strategy is null or not Complete and
            // exactly one resource was created; any failure is rethrown unchecked through
            // Throwables.propagate.
            if( (strategy==null || !strategy.getStrategyType().equals(IBindingUpdateStrategy.StrategyType.Complete)) && soleCreatedResource.isPresent() ){
                bindingETagUpdater.setBindingETagsOnResponse(commitResponse, 
                		soleCreatedResource.get().getLocation(), soleCreatedResource.get().getBoundArtifact(),
                        getBindingResouceETagFromComposite(soleCreatedResource.get()) );                         
                    }
    		} catch (Exception e) {
    			Throwables.propagate(e);
    		}
    	}// postCommit     		
    }//CreateRootBindingListener()
    /**
     * Used for every other binding set: after commit it copies artifacts, sets ETags for a sole
     * resource, raises created events for non-root bindings and updated events for parents.
     */
    private class CreateBindingListener extends BindingListener {
        private final Module module;
        private final ModuleCopyPolicy copyPolicy;
        private final String resourceContext;
        private final IBindingPlacementStrategyWithUrl strategy;
        private final ChangeSet changeSet;
        private final Map<String, Binding> bindingMap;
        /**
         * Starts empty and is replaced by createBindings after posting; postCommit raises one
         * updated event per entry.
         */
        private List<BindingUpdatedEventParams>  listUpdatedParents = Lists.newArrayList();

		CreateBindingListener(Module module, ModuleCopyPolicy copyPolicy, String resourceContext, IBindingPlacementStrategyWithUrl strategy, ChangeSet changeSet, Map<String, Binding> bindingMap) {
			this.module = module;
			this.copyPolicy = copyPolicy;
			this.resourceContext = resourceContext;
			this.strategy = strategy;
			this.changeSet = changeSet;
			this.bindingMap = bindingMap;
		}
		@Override
		public void setListUpdatedParents(List<BindingUpdatedEventParams> listUpdatedParents) {
			this.listUpdatedParents = listUpdatedParents;
		}
    	@Override
    	public boolean select(IServiceExchange exchange) {
        	// Accepts CREATE exchanges whose response path is a key in bindingMap, the same map
        	// the storage callback used.
        	if (exchange.getRequest().getRequestType().equals(StorageRequest.CREATE)) {
                String url = exchange.getResponse().getServerPathURI();
                if (bindingMap.containsKey(url)){
                	return true;
                }
        	}
    		return false;
    	}
    
    	/**
    	 * This method raises binding events where those bindings were created successfully as a part of the underlying create changeset
    	 * (the request to build the binding could have been outside the change set).  Up until postCommit, therefore
    	 * the processing of all these events has been deferred.
    	 * 
    	 */
    	@Override
    	public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {
    		PerfLog perfLog = PerfLog.getInstanceForLogger(logger, "CreateBindingListener.commit");
    		try {
    			//
    			// Copy the artifacts only once the create transaction has been committed
    			//
    			IArtifactCopier copier = artifactCopierFactory.create(context);
    			for (Binding binding : bindingMap.values() ) {
    				if(!binding.isRoot() && binding.getAttrValList().size()==0){
    					copier.addCopyRequest(binding.getBoundArtifact(), module, binding);
    				}
    			}
    			copier.copy();
    			
    	        // The cast requires the injected raiser to be a BindingChangeEventRaiser; its
    	        // storage is reused for each per-binding raiser below. A null raiser passes the
    	        // cast and is caught by shouldRaiseCreatedEvent.
    	        BindingChangeEventRaiser changeEventRaiser = (BindingChangeEventRaiser) bindingChangeEventRaiser;
    			if( (strategy==null || !strategy.getStrategyType().equals(IBindingUpdateStrategy.StrategyType.Complete)) && soleCreatedResource.isPresent() ){
    			    bindingETagUpdater.setBindingETagsOnResponse(commitResponse, 
    			    		soleCreatedResource.get().getLocation(), soleCreatedResource.get().getBoundArtifact(),
					        getBindingResouceETagFromComposite(soleCreatedResource.get()) );                         
    			}
    			// Walks the exchanges the change set returns; a response whose path is not in
    			// bindingMap gives a null binding, which is logged and then skipped by
    			// shouldRaiseCreatedEvent.
    			Iterator<IServiceExchange> it = changeSet.getExchangesReadIterator();
    			while (it.hasNext()) {
    				IServiceResponse sr = it.next().getResponse();
                	String url = sr.getServerPathURI();
                	final Binding binding = bindingMap.get(url);
                	if (binding==null) {
                		logger.debug("creation request for resource that's not in my bindingMap");
                	}
                	if (shouldRaiseCreatedEvent(copyPolicy, binding)) {
            			// Hack the basic we have to get the headers to be set in a "duplicate" 
            			// exchange when the event is distributed to any listeners for binding creation so
            			// that the listeners can see (e.g) vvc.mapping.changeset and do the right thing
            			// when seeing text/prose bindings without transforming them.
            			// i.e. to make this work we must include a "hacked up" InternalHttpExecutionContext
            			// in our binding creation event parameter.
            			// so, this requires copying the mapping changeset header from the HttpContext
            			// to the RestParams...
            			//
            			RestParams rp = context.getRestParams().setStream(null);
            			Header mappingChangesetHeader = context.getRequest().getFirstHeader("vvc.mapping.changeset");
            			if (mappingChangesetHeader!=null) {
            				rp.setMappingChangeSet(mappingChangesetHeader.getValue());
            			}
            			InternalHttpExecutionContext c = FakeContext.fakeContext(rp);
            			RRSRestServiceBase.passthru( sr, c.getResponse() );			
            			BindingChangeEventRaiser raiser = new BindingChangeEventRaiser(c, changeEventRaiser.getStorage());
                		raiser.raiseCreatedEvent(module,binding,url,resourceContext);    					
                	}
                }
    			// Updated events for parents follow the created events and use the raiser injected
    			// into this creator.
    			for (BindingUpdatedEventParams bindingUpdatedEventParams : listUpdatedParents) {
    				 bindingUpdatedEventParams.raiseEvent(bindingChangeEventRaiser,module,resourceContext);
    			}
    			perfLog.endTiming();
    		} catch (Exception e) {
    			// On any failure the timing is closed with the exception and the exception is
    			// rethrown unchecked, so postCommit fails.
    			perfLog.endTiming(e);
    			Throwables.propagate(e);
    		}

    	}
    
        /**
         * The created event is only raised for a known, non-root binding and only when there is an
         * event raiser to raise it with.
         * 
         */
        private boolean shouldRaiseCreatedEvent(ModuleCopyPolicy copyPolicy, Binding binding) {
            if (binding==null){
            	return false;
            }
            if (bindingChangeEventRaiser==null){
            	return false;
            }
            if (binding.isRoot()){
            	return false;
            }
            return true;
        }
    }//end class
    
    @Deprecated
    static InternalHttpExecutionContext fakeContext() {
		// Builds an execution context around a POST to a fixed URL and a response whose status
		// line is 500 with an empty reason.
		HttpPost fakeGet = new HttpPost("http://fake");
		StatusLine basicStatusLine = new BasicStatusLine(new ProtocolVersion("https", 1, 1), 500, "");
		HttpResponse httpResponse = new BasicHttpResponse(basicStatusLine);
		return new InternalHttpExecutionContext(fakeGet,httpResponse);
    }
    /**
     * Create the "core" artifacts for any bindings in the (expanded) list of bindings which do not
     * have a valid bound artifact.
     * 
     * @param bindings
     * @param resourceContext
     * @param targetAssetFolder
     */
    private void createCoreArtifacts(Module module, ModuleCopyPolicy copyPolicy, List<Binding> bindings, String resourceContext, String targetAssetFolder) throws Exception {
        // moduleArtifacts gathers the bindings that get a new core artifact; the copier collects
        // copy requests for bindings being copied.
        List<Binding> moduleArtifacts = new ArrayList<Binding>();
    	IArtifactCopier copier = artifactCopierFactory.create(context);
        for (Binding binding : bindings ) {
           // Selects non-root bindings. Without a copy policy it takes only those with no bound
           // artifact; with one, only those the policy does not reuse, so the inner branch runs
           // for every selected binding when a policy is set. Example: a policy is set,
           // shouldReuse is false and a bound artifact exists, so the binding is selected, its
           // attributes are cleared and a copy from the old artifact is queued.
           if(!binding.isRoot() &&
        	  (copyPolicy==null ||!copyPolicy.shouldReuseBoundArtifactOn(binding)) &&
        	  (copyPolicy!=null || binding.getBoundArtifact()==null)){
                if (copyPolicy!=null &&!copyPolicy.shouldReuseBoundArtifactOn(binding)) {
                    // We remove all the mapped attributes, as we are going to re-map them all..
                    //
                    List<Attribute> linkedData = new ArrayList<Attribute>(binding.getAttrValList());
                    // Iterates a copy of the attribute list while removing attributes from the
                    // binding.
                    for (Attribute attr : linkedData) {
                    	binding.removeAllAttributes(attr.getAttrDef());
                    }
                    copier.addCopyRequest(binding.getBoundArtifact(), module, binding);
                }//end if
                moduleArtifacts.add(binding);
            }//end if
        }//end for
        // Queued copy requests run before any core artifact is created.
        copier.copy();
        // Without a target folder, the module's asset folder is used; it is created first when the
        // module has none.
        if (targetAssetFolder==null) {
        	assetFolderCreator.createDefaultAssetFolderOnModuleIfNotDefined(module, resourceContext);
        	targetAssetFolder = module.getAssetFolder();
        }
        //
        // Capture for each artifact in the moduleArtifacts list that is being binding, all of the 
        // artifact content stored...
        //
        for(Binding artifact:moduleArtifacts ){
        	// For a binding that wraps a resource, the current version of the wrapped content is
        	// read from storage and stored again as a new resource in the wrapped resources
        	// storage. The binding then points at the new revision and its base URL. Bindings
        	// without a wrapped resource URL are left unchanged.
        	String conceptURL=artifact.getWrappedResourceUrl();
        	if(conceptURL != null){
        		String contentType = artifact.getWrappedResourceContentType();
        		VersionRequestUtils vvcUtils= new VersionRequestUtils();
                String conceptUri = RequestUtils.getBaseUri(conceptURL, false);
                String vvcRevision  = vvcUtils.getVersionUri(context, conceptUri);
                IStorageService storageService = (IStorageService) Activator.getInstance().getService(IStorageService.class);            
                IServiceResponse response;
                InputStream input;
                response = storageService.retrieveResource(
        				((StorageParams)context.getStorageParams().init(new StorageParams()))
        				.setURI(vvcRevision));
                input = (InputStream) response.getAdapter(InputStream.class);
                String storageLocation = Config.getInstance().getJFSStorageUrl() + RRCConstants.Service.WrappedResources.getStorageName();
                // The request's own storage params object is reused here and given the stream, URI
                // and content type.
                StorageParams params = context.getStorageParams();
                params.setStream(input);
                params.setURI(storageLocation);
                params.setContentType (contentType);
                response = storageService.createResource(params);
                String newRevisionUrl = response.getURI();
                String newBaseUrl = RequestUtils.getBaseUri(newRevisionUrl, false);
                artifact.setWrappedResourceRevisionUrl(newRevisionUrl);
                artifact.setWrappedResourceUrl        (newBaseUrl);
        	}
        }
        //
        // Create all the di alternate artifacts in a single operation.  Since the binding url will be associated with the artifact url
        // we'll need to dereference it out of the result...
        //
        List<Binding> dedupedModuleArtifacts;
        // Obtain a list of the artifacts to create...
        //
        if (copyPolicy==null) {
        	// Only a module copy deduplicates on identifier; for a plain create each selected
        	// binding gets its own core artifact.
        	dedupedModuleArtifacts = moduleArtifacts;
        } else {
        	dedupedModuleArtifacts = deduplicateOnIdentifier(moduleArtifacts);
        }

        // Storage receives only the deduplicated list, and buildCreatedArtifactMap spreads each
        // result back over every binding sharing its identifier.
        List<IModuleStorage.CreatedArtifactSummary> createdCoreArtifacts =
                storage.createCoreArtifacts(dedupedModuleArtifacts, resourceContext, targetAssetFolder, module.getProcessArea());
 
        Map<String,IModuleStorage.CreatedArtifactSummary> createdArtifactMap = buildCreatedArtifactMap(moduleArtifacts, dedupedModuleArtifacts, createdCoreArtifacts);
        //
        // Retrieve the result of the creation of the core artifacts and capture them on the binding...
        //
        int i = 0;
        for(Binding moduleArtifact:moduleArtifacts){
            // Each selected binding's URL needs an entry in the map. binding is the same element
            // as moduleArtifact, because i advances in step with the loop. With a copy policy, the
            // old and new artifact URLs are recorded as a pair in the copy summary.
            IModuleStorage.CreatedArtifactSummary createdCoreArtifact = createdArtifactMap.get(moduleArtifact.getUrl());
            Binding binding = moduleArtifacts.get(i);
            String originalBoundArtifact = binding.getBoundArtifact();
            binding.setBoundIdentifier( createdCoreArtifact.getIdentifier());
            binding.setBoundArtifact( createdCoreArtifact.getUrl() );
            binding.setOriginalEtag( createdCoreArtifact.getETag() );
            if (copyPolicy!=null) {
                ModuleCopySummary copySummary = copyPolicy.getCopySummary();
                copySummary.addCopiedCoreArtifactMapping(originalBoundArtifact, binding.getBoundArtifact());
            }
            i++;
        }//end for
    }

	/**
	 * Pairs the i-th created summary with the i-th deduplicated artifact, so storage must return
	 * summaries in input order and no more of them than inputs. When that artifact has an
	 * identifier, the summary is mapped to every artifact sharing it. Example: A and B have
	 * identifier 7 and C has none; deduped is A, C; summaries s1 and s2 map A and B to s1 and C to
	 * s2.
	 */
	private Map<String, IModuleStorage.CreatedArtifactSummary> buildCreatedArtifactMap(
			List<Binding> moduleArtifacts,
			List<Binding> deduped,
			List<IModuleStorage.CreatedArtifactSummary> createdCoreArtifacts) {

		Map<BigInteger,List<Binding>> artifactsById = buildArtifactsByIdMap(deduped, moduleArtifacts);
	
		Map<String,IModuleStorage.CreatedArtifactSummary> createdArtifactMap = new HashMap<String, IModuleStorage.CreatedArtifactSummary>();

		int i = 0;
		for (IModuleStorage.CreatedArtifactSummary createdCoreArtifact : createdCoreArtifacts) {
			Binding artifact = deduped.get(i++);
			BigInteger identifier = artifact.getBoundIdentifier();
			// Without an identifier (or known artifacts for it) map just this artifact
			if (identifier==null || artifactsById.get(identifier)==null) {
				createdArtifactMap.put(artifact.getUrl(), createdCoreArtifact);				
			} else {
				List<Binding> allArtifactsWithId = artifactsById.get(identifier);
				for (Binding a : allArtifactsWithId) {
					createdArtifactMap.put(a.getUrl(), createdCoreArtifact);
				}
			}
		}
		return createdArtifactMap;
	}

	// A bit like reverse of deduplicateOnIdentifier (except nested lists)
	private Map<BigInteger, List<Binding>> buildArtifactsByIdMap(
			List<Binding> deduped, List<Binding> moduleArtifacts) {
		// Groups all selected artifacts by bound identifier in list order. Artifacts without an
		// identifier share the null key, which buildCreatedArtifactMap never reads because it maps
		// those artifacts one at a time.
		Map<BigInteger,List<Binding>> artifactsById = new HashMap<BigInteger, List<Binding>>();
		for (Binding moduleArtifact : moduleArtifacts) {
			BigInteger identifier = moduleArtifact.getBoundIdentifier();
			List<Binding> as = artifactsById.get(identifier);
			if (as==null) {
				as = new ArrayList<Binding>();
				artifactsById.put(identifier, as);
			}
			as.add(moduleArtifact);
		}
		return artifactsById;
	}
	//
	// This method exists because its possible to request two different local artifact paths which map to the same 
	// remote identifier
	//
	private List<Binding> deduplicateOnIdentifier(List<Binding> moduleArtifacts) {
		Set<BigInteger>  visited = new HashSet<BigInteger>();
		List<Binding>     deduped = new ArrayList<Binding>();
		for (Binding moduleArtifact : moduleArtifacts) {
			BigInteger identifier = moduleArtifact.getBoundIdentifier();
			// The first artifact for each identifier wins and keeps the list order. An artifact
			// without an identifier has nothing to share, so every such artifact is kept.
			if (identifier==null || !visited.contains(identifier)) {
				// Adding null has no effect on later checks, since an artifact with a null
				// identifier is kept before the set is consulted.
				visited.add(identifier);
				deduped.add(moduleArtifact);
			}
		}
		return deduped;
	}
	// (internal) params object to capture the params to raise a binding updated event
	private static final class BindingUpdatedEventParams {
        /**
         * Holds what createBindings captured around a parent update: the parent binding, its
         * version URLs before and after, and those of its bound artifact, so the updated event can
         * be raised after commit.
         */
        private final Binding binding;
        private final String  newBindingVersionURL;
        private final String  previousBindingVersionURL;
        private final String  previousBoundVersionURL;
        private final String  newBoundVersionURL;
        private final String  boundArtifact;

        protected BindingUpdatedEventParams(Binding binding,
				String newBindingVersionURL,
				String previousBindingVersionURL, String previousBoundVersionURL, 
								String newBoundVersionURL, String boundArtifact) {
			super();
			this.binding = binding;
			this.newBindingVersionURL = newBindingVersionURL;
			this.previousBindingVersionURL = previousBindingVersionURL;
			this.previousBoundVersionURL = previousBoundVersionURL;
			this.newBoundVersionURL = newBoundVersionURL;
			this.boundArtifact = boundArtifact;
		}

        protected void raiseEvent (IBindingChangeEventRaiser bindingChangeEventRaiser, Module module, String resourceContext)
                throws Exception {
        	// Passes the captured values straight to raiseUpdatedEvent, along with the module and
        	// resource context of the create call.
        	bindingChangeEventRaiser.raiseUpdatedEvent
        		(module, binding, newBindingVersionURL, previousBindingVersionURL, 
        				previousBoundVersionURL, newBoundVersionURL, boundArtifact, resourceContext);
        }
	}

}
