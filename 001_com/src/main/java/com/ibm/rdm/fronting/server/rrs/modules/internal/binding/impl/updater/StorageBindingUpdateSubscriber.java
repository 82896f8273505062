/*
 * Applies planned binding changes from the update planner to module storage. Property updates and
 * whole-binding updates share one private routine. That routine checks If-Match etags, sets the
 * node type and context headers, and updates the bound artifact and then the binding. It also
 * registers a post-commit listener that writes etags to the response and raises an update event.
 * Moves re-save reparented bindings. Creates expand binding trees, drop duplicates and bindings
 * that existed before, and hand the rest to the creator. Deletes remove subtree URLs absent after
 * the update and then re-save surviving parents. The request, its active change set and the
 * storage's current etag are shared by all of these steps.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Container;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.util.CreatedResource;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.DefaultChangeSetListener;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.CompositeETag;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingChangeEventRaiser;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingCreator;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingDeleter;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingFinder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingTreeBuilder;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateStrategy;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.IBindingUpdateSubscriber;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingExpander;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.IBindingETagUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.common.impl.BindingETagUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.IModuleUpdater;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorageBase;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorageUpdateParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.http.Header;

/**
 * Subscribes to binding update events and deals with them in a storage type way.
 * This receives planned actions from the BindingUpdatePlanner.
 */
public class StorageBindingUpdateSubscriber implements IBindingUpdateSubscriber {
    /**
     * Performance logger, used both for warnings and for the PerfLog stage timings in the binding
     * update routine.
     */
    private static final Log logger = PerfLog.getPerfLogger(StorageBindingUpdateSubscriber.class);
    
    /**
     * Supplies the incoming request (read for If-Match, written with context headers) and the
     * active change set on which post-commit listeners are registered.
     */
    private final InternalHttpExecutionContext context;

    // services
    private final IBindingTreeBuilder bindingTreeBuilder;
    private final IBindingCreator bindingCreator;
    private final IBindingDeleter bindingDeleter;
    private final IBindingChangeEventRaiser bindingChangeEventRaiser;
    private final IModuleStorage storage;
    /**
     * Built in the constructor from the same storage and context rather than injected, so it
     * always works against the storage this subscriber updates.
     */
    private final IBindingETagUpdater bindingETagUpdater;
    
    public StorageBindingUpdateSubscriber(
            InternalHttpExecutionContext context,
            IBindingTreeBuilder bindingTreeBuilder,
            IBindingCreator bindingCreator,
            IBindingDeleter bindingDeleter,
            IBindingChangeEventRaiser bindingChangeEventRaiser,
            IModuleStorage storage) {
        super();
        this.context = context;
        this.bindingTreeBuilder = bindingTreeBuilder;
        this.bindingCreator = bindingCreator;
        this.bindingDeleter = bindingDeleter;
        this.bindingChangeEventRaiser = bindingChangeEventRaiser;
        this.storage = storage;
        
        this.bindingETagUpdater = new BindingETagUpdater (storage, context);
    }

    /**
     * Nothing is done at the start of an update; all work happens in the per-action callbacks.
     */
    @Override
    public void onStartUpdate(UpdateState updateState) {
    }

    /**
     * Runs one update per action, in list order, without etag checking, since the final flag
     * passed to the shared routine is false.
     */
    @Override
    public void onBindingPropertiesUpdate(UpdateState updateState, List<BindingUpdatePlanner.UpdateBindingPropertiesAction> updateBindingPropertiesPlanActions) throws Exception {
        for (BindingUpdatePlanner.UpdateBindingPropertiesAction updateBindingPropertiesAction : updateBindingPropertiesPlanActions) {
            Binding updatedBinding = updateBindingPropertiesAction.getBinding();
            // When the container is a module but the submitted binding names no module, the
            // container's URL is filled in so the later Module-Context-Url header and storage
            // update have a value.
            if (updateState.getContainerAfter().isModule() && updatedBinding.getModule() == null) {
                if (logger.isWarnEnabled()) {
                    StringBuilder msg = new StringBuilder();
                    msg.append ("The Binding <").append(updatedBinding.getUrl()).append(">  was submitted with no Module URL.");
                    msg.append ("The server has corrected this but the client may be omitting more required properties.");
                    logger.warn(msg.toString());
                }
                String moduleUrl = updateState.getContainerAfter().getUrl();
                updatedBinding.setModule(moduleUrl);
            }


            String boundArtifactUrl = updatedBinding.getBoundArtifact();
            // The etag argument is null and checking is off, so any If-Match on the request is
            // ignored for property-only updates.
            performReusedBindingUpdate(updateState.getContainerAfter(), updateState.getResourceContext(), updatedBinding, boundArtifactUrl, null, false);
        }
    }

    /**
     * Whole-binding update: uses the binding as it stands after the update and the binding's
     * stored composite etag, with etag checking switched on.
     */
    @Override
    public void onBindingUpdate(UpdateState updateState) throws Exception {
        Binding binding = updateState.getBindingAfter();
        String boundArtifact = binding.getBoundArtifact();
        performReusedBindingUpdate(updateState.getContainerAfter(), updateState.getResourceContext(), binding, boundArtifact, updateState.getBindingEtag(), true);
    }

    /**
     * Performs the storage writes immediately but defers response etags and the change event to a
     * listener on the active change set. Etags are validated first, so a bad or stale If-Match
     * throws before any storage is touched. The stages are ordered: etag check, node type, context
     * headers, bound artifact update, binding update, then listener registration.
     */
    private void performReusedBindingUpdate(final Container container, final String resourceContext, final Binding binding, String boundArtifact, String bindingETag, boolean shouldUseEtag) throws Exception {
        PerfLog timing = PerfLog.getInstanceForLogger(logger, "performReusedBindingUpdate");

        String individualBindingETag = null;
        String individualBoundETag = null;
        if (shouldUseEtag) {
            // The If-Match header may carry a composite etag. More than one part is used as is;
            // otherwise the raw header value becomes the single etag.
            CompositeETag compositeETag = CompositeETag.fromRequest(context.getRequest(), "If-Match");
            // A single non-composite etag is also accepted, taken directly from the If-Match header
            List<String> etags;
            if (compositeETag.getETags().size() > 1) {
                etags = compositeETag.getETags();
            } else {
                etags = new ArrayList<String>();
                Header ifMatch = context.getRequest().getFirstHeader("If-Match");
                if (ifMatch != null) {
                    etags.add(ifMatch.getValue());
                }
            }
            // With no If-Match at all the list is empty, no size or conflict check runs, and both
            // individual etags stay null.
            if (etags.size() > 0) {
                if (boundArtifact != null) {
                    // A binding with a bound artifact needs two etags, one for the binding and one
                    // for the artifact; a binding without one needs exactly one. Example: three
                    // parts for a bound binding gives a bad-request error.
                    if (etags.size() == 2) {
                        // OK
                    } else {
                        throw RRSException.newBadRequestException("Expected composite etag of size 2");
                    }
                } else {
                    if (etags.size() == 1) {
                        // OK
                    } else {
                        throw RRSException.newBadRequestException("Expected composite etag of size 1");
                    }
                }

                // An If-Match that differs from the binding's current composite etag is rejected
                // with a conflict.
                CompositeETag compositeBindingETag = CompositeETag.fromComposite(bindingETag);
                if (!compositeBindingETag.equals(compositeETag)) {
                    throw RRSException.newConflictException();
                }
                // The first part guards the binding write and the second, if present, guards the
                // bound artifact write; e.g. If-Match parts [b1, a1] give binding etag b1 and
                // artifact etag a1.
                individualBindingETag = etags.get(0);
                if (etags.size() > 1) {
                    individualBoundETag = etags.get(1);
                }
            }
        }

        timing.startTiming("stage2");

        // A binding whose URL equals the container root's URL is typed as a composite artifact;
        // every other binding is typed as a plain requirement artifact.
        if (container.getRoot().getUrl().equals(binding.getUrl())) {
            binding.setNodeType(RRMModules.compositeArtifactType.getURI());
        } else {
            binding.setNodeType(RRMRequirements.artifactType.getURI());
        }

        // These headers are set on the shared request before the storage updates below, so
        // everything that reads the request later in this request sees the module and binding
        // being updated.
        context.getRequest().setHeader("Module-Context-Url", binding.getModule());
        context.getRequest().setHeader("Binding-Context-Url", binding.getUrl());

        timing.startTiming("stage3");
        // Captured before any update so the change event can report the bound artifact's version
        // from before this change.
        final String previousBoundVersionURL = storage.getContext().getVersion(boundArtifact);
        final String newBoundArtifactVersion;
        // The bound artifact is only rewritten when there is one and the binding carries more than
        // a partial heading or children change; otherwise its version stays null.
        if (boundArtifact != null && !this.updateBindingOnly(binding)) {
            newBoundArtifactVersion = storage.updateCoreArtifact(boundArtifact, binding, resourceContext, individualBoundETag);
        } else {
            // no bound artifact update, so there is no new bound artifact version
            newBoundArtifactVersion = null;
        }

        timing.startTiming("stage4");
        
        // Read after the artifact update but before the binding update, so this is the binding
        // version from before this change.
        final String previousBindingVersionURL = storage.getContext().getVersion(binding.getUrl());
        
        ModuleStorageUpdateParams<Binding> updateParams = new ModuleStorageUpdateParams<Binding>(
                binding, resourceContext, binding.getUrl(), individualBindingETag, true, false);
        // Passes the binding, its resource context, its URL as the storage path and the binding
        // part of If-Match; the returned value is the new binding version URL.
        final String newBindingVersionUrl = storage.updateModuleBinding(updateParams);
        // Read right after the binding update so the response etag matches the state this update
        // produced.
        final String newBindingVersionETag = storage.getStorageState().getEtag();
        
        // Need final copy for ChangeSet below.
        final String boundArtifactUrlForPostCommit = newBoundArtifactVersion != null ? newBoundArtifactVersion : boundArtifact;
        
        timing.startTiming("stage5");
        
        // The listener runs only after the change set commits, so response etags and the event
        // reflect committed data.
        ChangeSet changeSet = context.getActiveChangeSet();
        changeSet.addListener(new DefaultChangeSetListener() {

            @Override
            public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {

                PerfLog timing = PerfLog.getInstanceForLogger(logger, "performReusedBindingUpdate.commit");

                // Both steps always run; only the first failure is kept and rethrown afterwards
                // through Guava, which wraps checked exceptions in a RuntimeException.
                Exception exception = null;
                try {
                    bindingETagUpdater.setBindingETagsOnResponse(commitResponse, newBindingVersionUrl, boundArtifactUrlForPostCommit, newBindingVersionETag);
                } catch (Exception e) {
                    exception = e;
                }

                try {
                    // Root bindings get their etags on the response but raise no updated event.
                    if (!binding.isRoot()) {
                        bindingChangeEventRaiser.raiseUpdatedEvent((Module)container, binding, newBindingVersionUrl, previousBindingVersionURL, previousBoundVersionURL, newBoundArtifactVersion, boundArtifact, resourceContext);
                    }
                } catch (Exception e) {
                    if (exception == null) {
                        exception = e;
                    }
                }
                // Timing is ended with the exception before rethrowing, so a failed commit
                // callback still closes its timing record.
                if (exception != null) {
                    timing.endTiming(exception);
                    Throwables.propagate(exception);
                }

                timing.endTiming();
            }
        });

        timing.endTiming();
    }

    /**
     * Decides whether the linked artifact must be left untouched. Example: no attribute values and
     * heading set gives true; two attribute values give false whatever heading and children hold.
     */
    private boolean updateBindingOnly(final Binding binding) {
        // a partial update without attribute values only touches the binding itself
        boolean partial = binding.getAttrValList().size() == 0;
        boolean headingSet = binding.isHeading() != null;
        boolean childrenSet = binding.getChildren() != null;
        if (partial && (headingSet || childrenSet)) {
            // should not modify the artifact linked by this binding
            return true;
        }
        return false;
    }

    /**
     * Only reparent actions are handled; other move actions in the list are skipped. Each
     * reparented binding is reloaded from storage, given its new parent and re-saved.
     */
    @Override
    public void onMove(UpdateState updateState, List<BindingUpdatePlanner.MovePlanAction> movePlanActions) throws Exception {
        ChangeSet changeSet = context.getActiveChangeSet();
        
        for (BindingUpdatePlanner.MovePlanAction movePlanAction : movePlanActions) {
            if (movePlanAction.isReparent()) {
                final String bindingBeingMoved = movePlanAction.getUrl();
                // The stored copy is loaded rather than the submitted one, so only the parent link
                // changes on the saved binding.
                final Binding childBinding = storage.getModuleBinding(
                        bindingBeingMoved, true, false, false);
                
                // Update the binding info with the new parent url that we were given
                childBinding.setParentBinding(movePlanAction.getParentBindingAfter());
                
                // Both version URLs are captured before the re-save so the event can report before
                // and after values.
                String previousBindingVersionURL = storage.getContext().getVersion(childBinding.getUrl());
                
                String childBoundArtifact = childBinding.getBoundArtifact();
                String previousBoundVersionURL;
                if (childBoundArtifact != null) {
                    previousBoundVersionURL = storage.getContext().getVersion(childBoundArtifact);
                } else {
                    previousBoundVersionURL = null;
                }
                // The storage's current etag is passed as the expected etag, so the check is made
                // against the state this update has already reached.
                ModuleStorageUpdateParams<Binding> updateParams = new ModuleStorageUpdateParams<Binding>(
                        childBinding, childBinding.getResourceContext(), 
                        // this is this binding's path into the storage
                        bindingBeingMoved, 
                        storage.getStorageState().getEtag(),
                        // always update etag since the parent binding has changed
                        true, false);
                String newBindingVersionURL = this.storage.updateModuleBinding(updateParams);
                String newBoundVersionURL;
                if (childBoundArtifact != null) {
                    // Read again after the binding re-save so the event carries the bound
                    // artifact's version at that point.
                    newBoundVersionURL = storage.getContext().getVersion(childBoundArtifact);
                } else {
                    newBoundVersionURL = null;
                }
                
                // With an active change set the event waits for commit, and a failure is only
                // logged, never rethrown. Without one, the event is raised at once and any failure
                // propagates to the caller.
                if (changeSet != null) {
                    // raise the event only once the change has been committed
                    changeSet.addListener(new DefaultChangeSetListener() {

                        @Override
                        public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {
                            try {
                                bindingChangeEventRaiser.raiseUpdatedEvent((Module)updateState.getContainerAfter(), childBinding, newBindingVersionURL, previousBindingVersionURL, previousBoundVersionURL, newBoundVersionURL, childBoundArtifact, updateState.getResourceContext());
                            } catch (Exception e) {
                                logger.error("Failed raising a binding updated event.", e);
                            }
                        }
                    });
                } else {
                    this.bindingChangeEventRaiser.raiseUpdatedEvent((Module)updateState.getContainerAfter(), childBinding, newBindingVersionURL, previousBindingVersionURL, previousBoundVersionURL, newBoundVersionURL, childBoundArtifact, updateState.getResourceContext());
                }
            }
        }
    }

    /**
     * Returns the resources created for all actions together. Each action's binding tree is built
     * under its planned parent and flattened. Bindings present before the update, and repeats of
     * the same URL, are removed before a single creator call.
     */
    @Override
    public List<CreatedResource> onCreate(UpdateState updateState, List<BindingUpdatePlanner.CreatePlanAction> createPlanActions) throws Exception {
        List<CreatedResource> createdBindings = new ArrayList<CreatedResource>();
        // The copy policy, target asset folder, core-artifact flag and strategy for creation all
        // come from the update strategy.
        IBindingUpdateStrategy updateStrategy = updateState.getUpdateStrategy();
        IModuleUpdater.BindingCreationDetails bindingCreationDetails = updateStrategy.getBindingCreationDetails();
        
        List<Binding> bindingsToCreate = new ArrayList<Binding>();
        BindingExpander bindingExpander = new BindingExpander();
        Map<String, BindingUpdatePlanner.CreatePlanAction> planActionMap = new HashMap<String, BindingUpdatePlanner.CreatePlanAction>();
        
        for (BindingUpdatePlanner.CreatePlanAction createPlanAction : createPlanActions) {
            // Collect any bindings that should be created.
            String url = createPlanAction.getUrl();
            // Starts from the post-update binding tree for the action's URL; the parent is taken
            // from the action, not from this tree.
            Binding bindingTree = (Binding) updateState.getAllBindingsAfterMap().get(url);
            
            // The create plan action has the correct parent binding.
            String parentBinding = createPlanAction.getParentBinding();
            
            // Build the tree and the list of bindings to create.
            // Compute the final tree as expanded.
            Binding bindingTreeToCreate = bindingTreeBuilder.build(updateState.getContainerAfter(), bindingTree, parentBinding);
            // Flattens the built tree so every descendant can be checked against the before map
            // one by one.
            List<Binding> bindingListToCreate = bindingExpander.expandBindings(bindingTreeToCreate, true);
            
            for (Binding binding : bindingListToCreate) {
                // make sure the pre-existing binding is not recreated
                if (updateState.getAllBindingsBeforeMap().get(binding.getUrl()) == null){
                    bindingsToCreate.add(binding);
                    // Each new binding gets its own plan action holding URL, bound artifact,
                    // parent and its neighbours from the adjacency map after the update.
                    BindingUpdatePlanner.CreatePlanAction createPlanAction2 = new BindingUpdatePlanner.CreatePlanAction();
                    createPlanAction2.setUrl(binding.getUrl());
                    createPlanAction2.setBoundArtifact(binding.getBoundArtifact());
                    createPlanAction2.setParentBinding(binding.getParentBinding());
                    IBindingFinder.AdjacentBindings adj = (IBindingFinder.AdjacentBindings) updateState.getAdjAfterMap().get(binding.getUrl());
                    createPlanAction2.setPredecessor(adj.getBefore());
                    createPlanAction2.setSuccessor(adj.getAfter());
                    planActionMap.put(binding.getUrl(), createPlanAction2);
                }

            }
        }

         //update to make sure all the new bindings being created are actually unique, and then create them
        List<Binding> uniqueBindingsToCreate = new ArrayList<Binding>();
        Set<String> urlsCreating = new HashSet<String>();
        // Keeps only the first binding for each URL. Example: [A, B, A] from overlapping trees
        // becomes [A, B].
        for (Binding binding : bindingsToCreate) {
            // intentionally only allowing a single addition of the first instance of a url
            if (!urlsCreating.contains(binding.getUrl())){
                uniqueBindingsToCreate.add(binding);
            }
            urlsCreating.add(binding.getUrl());
        }
        
        // Every unique binding is created in one creator call as a module binding resource under
        // the container after the update.
        createdBindings.addAll(bindingCreator.createBindings((Module)updateState.getContainerAfter(), bindingCreationDetails.getCopyPolicy(), 
                IModuleStorageBase.ModuleStorageType.ModuleBindingResource,  
                uniqueBindingsToCreate, updateState.getResourceContext(), bindingCreationDetails.getTargetAssetFolder(),
                bindingCreationDetails.shouldCreateCoreArtifact(), bindingCreationDetails.getStrategy(), false, false));
        
        return createdBindings;
    }

    /**
     * Deletes only when the container before the update is a module; for other containers nothing
     * happens.
     */
    @Override
    public void onDelete(UpdateState updateState, List<BindingUpdatePlanner.DeletePlanAction> deletePlanActions) throws Exception {
        if (updateState.getContainerBefore().isModule()) {
            List<String> urlsToDelete = new ArrayList<String>();
            for (BindingUpdatePlanner.DeletePlanAction delete : deletePlanActions) {
                // a subtree delete is performed, so every binding of the subtree that does not
                // exist after the update is included in the delete list.
                final Binding bindingToDelete = (Binding) updateState.getAllBindingsBeforeMap().get(delete.getUrl());
                // The whole subtree is walked depth first; e.g. deleting X with children X1 and
                // X2, where X2 still exists after the update because it moved, gives [X, X1].
                for (String url : bindingToDelete.toUrlsDepthFirst()) {
                    boolean existsAfter = updateState.getAllBindingsAfterMap().containsKey(url);
                    if (!existsAfter) {
                        urlsToDelete.add(url);
                    }
                }
            }
            // All collected URLs go to the deleter in one call before any parent is re-saved.
            bindingDeleter.deleteFromPlanner(updateState.getContainerBefore(), updateState, urlsToDelete, false);
            
            // With more than one DeletePlanAction the same parent may come up several times,
            // so track the parents already updated.
            if (updateState.isParentUpdateEtagRequired()) {
                // Update the surviving parents so their etags stay in sync
                List<String> alreadyUpdated = new ArrayList<String>();
                // Parents that were themselves deleted are skipped, and each surviving parent is
                // loaded and re-saved at most once.
                for (BindingUpdatePlanner.DeletePlanAction deletePlanAction : deletePlanActions) {
                    String parentBindingUrl = deletePlanAction.getParentBinding();
                    if (!urlsToDelete.contains(parentBindingUrl) && !alreadyUpdated.contains(parentBindingUrl)) {
                        // The stored parent is re-saved with the storage's current etag, so its
                        // etag changes to follow the removal of its children.
                        final Binding parentBinding = storage.getModuleBinding(parentBindingUrl, true, false, false);
                        ModuleStorageUpdateParams<Binding> updateParams = new ModuleStorageUpdateParams<Binding>(
                                parentBinding, parentBinding.getResourceContext(), parentBinding.getUrl(), 
                                storage.getStorageState().getEtag(),
                                true, false);
                        storage.updateModuleBinding(updateParams);
                        alreadyUpdated.add(parentBindingUrl);
                    }
                }
            }
        }
    }

    /**
     * Nothing is done at the end of an update; deferred work lives in the change-set listeners.
     */
    @Override
    public void onEndUpdate(UpdateState updateState) {
    }
    
}
