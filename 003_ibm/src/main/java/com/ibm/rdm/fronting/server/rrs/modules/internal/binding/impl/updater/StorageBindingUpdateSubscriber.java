/*
 * Applies a planned set of binding changes to module storage: property edits, single-binding
 * updates, reparenting moves, creations and deletions. The caller drives it through the subscriber
 * callbacks with an UpdateState, and the start and end callbacks do nothing. The shared update
 * path checks the client's If-Match ETags, writes the bound artifact and then the binding, and
 * wraps both writes in a mapping change set. Work that needs the committed versions, such as
 * response ETags and update events, is registered as post-commit listeners on the context's active
 * change set. Several steps read and write headers on the request shared through the context.
 */
package com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.updater;

import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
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
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.http.Header;

/**
 * A {@link IBindingUpdateSubscriber} implementation that defers the actual work to storage.
 */
public class StorageBindingUpdateSubscriber implements IBindingUpdateSubscriber {

    /**
     * Performance logger, used both for the missing-module warning and for the staged timings of
     * the shared update path.
     */
    private static final Log logger = PerfLog.getPerfLogger(StorageBindingUpdateSubscriber.class);

    /**
     * Gives access to the current request, whose headers this class reads and sets, and to its
     * REST parameters and active change set.
     */
    private final InternalHttpExecutionContext context;
    private final IBindingTreeBuilder bindingTreeBuilder;
    private final IBindingCreator bindingCreator;
    private final IBindingDeleter bindingDeleter;
    private final IBindingChangeEventRaiser bindingChangeEventRaiser;
    /**
     * Every write and version lookup in this class goes through this storage, and its storage
     * state ETag is read right after each write.
     */
    private final IModuleStorage storage;
    private final IBindingETagUpdater bindingETagUpdater;

    /**
     * Creates a {@link StorageBindingUpdateSubscriber}
     *
     * @param context                   the ExecutionContext
     * @param bindingTreeBuilder        the IBindingTreeBuilder
     * @param bindingCreator            the IBindingCreator
     * @param bindingDeleter            the IBindingDeleter
     * @param bindingChangeEventRaiser  the IBindingChangeEventRaiser
     * @param storage                   the IModuleStorage
     */
    public StorageBindingUpdateSubscriber(InternalHttpExecutionContext context,
                                          IBindingTreeBuilder bindingTreeBuilder,
                                          IBindingCreator bindingCreator,
                                          IBindingDeleter bindingDeleter,
                                          IBindingChangeEventRaiser bindingChangeEventRaiser,
                                          IModuleStorage storage) {
        this.context = context;
        this.bindingTreeBuilder = bindingTreeBuilder;
        this.bindingCreator = bindingCreator;
        this.bindingDeleter = bindingDeleter;
        this.bindingChangeEventRaiser = bindingChangeEventRaiser;
        this.storage = storage;
        // Built from the same storage and context rather than injected, so response ETags come
        // from the storage this subscriber writes to.
        this.bindingETagUpdater = new BindingETagUpdater(storage, context);
    }

    /**
     * Nothing needs preparing before the update callbacks run.
     */
    @Override
    public void onStartUpdate(UpdateState updateState) {
        // No op
    }

    @Override
    public void onBindingPropertiesUpdate(UpdateState updateState,
                                          List<BindingUpdatePlanner.UpdateBindingPropertiesAction> updateBindingPropertiesPlanActions)
            throws Exception {
        // Each property action goes through the shared update path with a null binding ETag and
        // ETag checking off, so property-only updates never validate If-Match.
        for (BindingUpdatePlanner.UpdateBindingPropertiesAction updateBindingPropertiesAction : updateBindingPropertiesPlanActions) {
            Binding updatedBinding = updateBindingPropertiesAction.getBinding();
            // Only inside a module is a missing module URL an error to repair. The binding is
            // changed in place, so the storage write and the Module-Context-Url header both get
            // the module URL.
            if (updateState.getContainerAfter().isModule() && updatedBinding.getModule() == null) {
                if (logger.isWarnEnabled()) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("The Binding <")
                        .append(updatedBinding.getUrl())
                        .append(">  was submitted with no Module URL.");
                    msg.append(
                        "The server has corrected this but the client may be omitting more required properties.");
                    logger.warn(msg.toString());
                }
                // The repaired module is the container as it is after the update, taken from the
                // update state.
                String moduleUrl = updateState.getContainerAfter().getUrl();
                updatedBinding.setModule(moduleUrl);
            }
            String boundArtifactUrl = updatedBinding.getBoundArtifact();
            performReusedBindingUpdate(updateState.getContainerAfter(),
                                       updateState.getResourceContext(),
                                       updatedBinding,
                                       boundArtifactUrl,
                                       null,
                                       false);
        }

    }

    @Override
    public void onBindingUpdate(UpdateState updateState) throws Exception {
        // Unlike property updates, a whole-binding update passes the binding's composite ETag and
        // turns checking on, so a stale If-Match is rejected.
        Binding binding = updateState.getBindingAfter();
        String boundArtifact = binding.getBoundArtifact();
        performReusedBindingUpdate(updateState.getContainerAfter(),
                                   updateState.getResourceContext(),
                                   binding,
                                   boundArtifact,
                                   updateState.getBindingEtag(),
                                   true);
    }

    /**
     * Shared write path. boundArtifact may be null for a binding with nothing bound, and then a
     * checked If-Match must hold exactly one ETag instead of two.
     */
    private void performReusedBindingUpdate(Container container,
                                            String resourceContext,
                                            Binding binding,
                                            String boundArtifact,
                                            String bindingETag,
                                            boolean shouldUseEtag)
            throws Exception {
        PerfLog perfLog = PerfLog.getInstanceForLogger(logger, "performReusedBindingUpdate");
        String individualBindingETag = null;
        String individualBoundETag = null;
        if (shouldUseEtag) {
            // Parsed first as a composite, because a response for a binding with a bound artifact
            // carries both ETags in one header value.
            CompositeETag compositeETag = CompositeETag.fromRequest(context.getRequest(), "If-Match");
            List<String> etags;
            // If the etags from CompositeETag.fromRequest contains more than one etag, then we can be certain it was
            // constructed from a CompositeETag. Else we should fall back to the plain If-Match header.
            if (compositeETag.getETags().size() > 1) {
                etags = compositeETag.getETags();
            } else {
                etags = new ArrayList<>();
                Header ifMatch = context.getRequest().getFirstHeader("If-Match");
                if (ifMatch != null) {
                    etags.add(ifMatch.getValue());
                }
            }
            // With no If-Match at all, validation is skipped and both individual ETags stay null,
            // so the storage writes below get no ETag to match.
            if (etags.size() > 0) {
                // Example: a binding with a bound artifact and If-Match holding only one ETag
                // fails here with a bad request before any write.
                if (boundArtifact != null && etags.size() != 2) {
                    throw RRSException.newBadRequestException("Expected composite etag of size 2");
                }
                if (boundArtifact == null && etags.size() != 1) {
                    throw RRSException.newBadRequestException("Expected composite etag of size 1");
                }
                // The binding's stored composite ETag is compared with the composite parsed from
                // the request, not with the fallback list built from the plain header.
                CompositeETag compositeBindingETag = CompositeETag.fromComposite(bindingETag);
                // If the ETag the client sent differs from the binding's composite ETag, the
                // request is rejected as a conflict.
                if (!compositeBindingETag.equals(compositeETag)) {
                    throw RRSException.newConflictException();
                }
                // Order convention: the binding's ETag comes first and the bound artifact's ETag
                // second, matching the writes that use them below.
                individualBindingETag = etags.get(0);
                if (etags.size() > 1) {
                    individualBoundETag = etags.get(1);
                }
            }
        }

        perfLog.startTiming("stage2");

        // Only the binding whose URL equals the container root's URL gets the composite-artifact
        // node type. Every other binding is typed as a plain artifact.
        if (container.getRoot().getUrl().equals(binding.getUrl())) {
            binding.setNodeType(RRMModules.compositeArtifactType.getURI());
        } else {
            binding.setNodeType(RRMRequirements.artifactType.getURI());
        }
        // These headers stay on the shared request after this method returns; only the mapping
        // change-set header below is removed.
        context.getRequest().setHeader("Module-Context-Url", binding.getModule());
        context.getRequest().setHeader("Binding-Context-Url", binding.getUrl());

        perfLog.startTiming("stage3");
        // Taken before any write, so the update event can report the bound artifact's version from
        // before this change.
        String previousBoundVersionURL = storage.getContext().getVersion(boundArtifact);

        IMappingService ms = (IMappingService) Activator.getInstance().getService(IMappingService.class);
        MappingParameters mp = (MappingParameters) context.getRestParams().init(new MappingParameters());
        boolean createdLocalMappingCS = false;
        String changeSetId = context.getRestParams().getMappingChangeSet();
        // A new mapping change set is opened only when neither the REST parameters nor a request
        // header supply one. The flag marks that this call owns it, so only this call commits it,
        // rolls it back or removes its header.
        if (changeSetId == null && context.getRequest().getHeaders("vvc.mapping.changeset").length == 0) {
            changeSetId = ms.createMappingChangeSet(mp);
            mp.setMappingChangeSet(changeSetId);
            context.getRequest().setHeader("vvc.mapping.changeset", changeSetId);
            createdLocalMappingCS = true;
        }
        String newBindingVersionUrl;
        String newBoundArtifactVersion;
        String previousBindingVersionURL;
        try {
            // The bound artifact is written only if one exists and the binding carries more than
            // structure. For example, a binding with no attribute values but a heading flag skips
            // the artifact write and leaves the new artifact version null.
            if (boundArtifact != null && !updateBindingOnly(binding)) {
                newBoundArtifactVersion = storage.updateCoreArtifact(boundArtifact,
                                                                     binding,
                                                                     resourceContext,
                                                                     individualBoundETag);
            } else {
                newBoundArtifactVersion = null;
            }
            perfLog.startTiming("stage4");

            // Read after the artifact write but before the binding write, so it is the binding
            // version this update replaces.
            previousBindingVersionURL = storage.getContext().getVersion(binding.getUrl());

            // Writes the binding under its own URL, checked against the first If-Match ETag, or
            // against none when no If-Match was sent.
            ModuleStorageUpdateParams<Binding> updateParams = new ModuleStorageUpdateParams(binding,
                                                                                            resourceContext,
                                                                                            binding.getUrl(),
                                                                                            individualBindingETag,
                                                                                            true,
                                                                                            false);

            newBindingVersionUrl = storage.updateModuleBinding(updateParams);
            // The locally opened mapping change set is committed only after both the artifact
            // write and the binding write have succeeded.
            if (createdLocalMappingCS) {
                ms.commit(mp);
            }
        } catch (Exception ex) {
            // Any failure in either write discards the local mappings, and then the original
            // exception is rethrown unchanged.
            if (createdLocalMappingCS) {
                ms.rollbackMappings(mp);
            }
            throw ex;
        } finally {
            // Runs on success and on failure, so a change-set id this call created is not left on
            // the request for later calls.
            if (createdLocalMappingCS) {
                context.getRequest().removeHeaders("vvc.mapping.changeset");
            }
        }
        // The storage state right after the binding write gives the ETag of the new binding
        // version, which the response needs after commit.
        String newBindingVersionETag = storage.getStorageState().getEtag();
        // Falls back to the unversioned bound artifact URL, which may be null, when no new
        // artifact version was written.
        final String boundArtifactUrlForPostCommit =
            (newBoundArtifactVersion != null) ?
            newBoundArtifactVersion :
            boundArtifact;

        perfLog.startTiming("stage5");

        // Response ETags and the update event wait for the change set's commit, when the new
        // versions are final.
        ChangeSet changeSet = context.getActiveChangeSet();
        changeSet.addListener(new DefaultChangeSetListener() {
            @Override
            public void postCommit(StorageParams commitParams, IServiceResponse commitResponse) {
                // Set the composite etag on the response to the updated versions
                PerfLog perfLog = PerfLog.getInstanceForLogger(
                        logger,
                        "performReusedBindingUpdate.commit");
                // Both steps are tried even if the first fails. Only the first exception is kept,
                // and it is rethrown unchecked through Throwables.propagate after the timing is
                // closed.
                Exception exception = null;
                try {
                    bindingETagUpdater.setBindingETagsOnResponse(commitResponse,
                                                                 newBindingVersionUrl,
                                                                 boundArtifactUrlForPostCommit,
                                                                 newBindingVersionETag);
                } catch (Exception e) {
                    exception = e;
                }
                try {
                    // The root binding raises no update event. Other bindings cast the container
                    // to Module, so this path expects a module container.
                    if (!binding.isRoot()) {
                        bindingChangeEventRaiser
                            .raiseUpdatedEvent((Module) container,
                                               binding,
                                               newBindingVersionUrl,
                                               previousBindingVersionURL,
                                               previousBoundVersionURL,
                                               newBoundArtifactVersion,
                                               boundArtifact,
                                               resourceContext);
                    }
                } catch (Exception e) {
                    if (exception == null) {
                        exception = e;
                    }
                }
                if (exception != null) {
                    perfLog.endTiming(exception);
                    Throwables.propagate(exception);
                }
                perfLog.endTiming();
            }
        });
        perfLog.endTiming();
    }

    /**
     * True only for a structure-only update. Example: no attribute values and a non-null children
     * list gives true, while any attribute value gives false whatever the heading or children
     * hold.
     */
    private boolean updateBindingOnly(Binding binding) {
        boolean partial = binding.getAttrValList().size() == 0;
        boolean headingSet = binding.isHeading() != null;
        boolean childrenSet = binding.getChildren() != null;
        return partial && (headingSet || childrenSet);
    }

    @Override
    public void onMove(UpdateState updateState, List<BindingUpdatePlanner.MovePlanAction> movePlanActions) throws Exception {
        // Fetched once for all actions. When there is no active change set, events are raised at
        // once; otherwise they wait for commit.
        ChangeSet changeSet = context.getActiveChangeSet();
        for (BindingUpdatePlanner.MovePlanAction movePlanAction : movePlanActions) {
            // Only reparent actions are handled here; any other move action is passed over without
            // change.
            if (movePlanAction.isReparent()) {
                String bindingBeingMoved = movePlanAction.getUrl();
                // The moved binding is reloaded from storage and given its new parent, so all its
                // other stored properties are kept.
                Binding childBinding = storage.getModuleBinding(bindingBeingMoved, true, false, false);
                childBinding.setParentBinding(movePlanAction.getParentBindingAfter());
                // Versions are read before the write so the event can report what the move
                // replaced.
                String previousBindingVersionURL = storage.getContext().getVersion(childBinding.getUrl());
                String childBoundArtifact = childBinding.getBoundArtifact();
                String previousBoundVersionURL;
                if (childBoundArtifact != null) {
                    previousBoundVersionURL = storage.getContext().getVersion(childBoundArtifact);
                } else {
                    previousBoundVersionURL = null;
                }
                // Checked against the storage's current state ETag rather than any client ETag,
                // since this write is implied by a move rather than sent directly.
                ModuleStorageUpdateParams<Binding> updateParams = new ModuleStorageUpdateParams(childBinding,
                                                                                                childBinding
                                                                                                    .getResourceContext(),
                                                                                                bindingBeingMoved,
                                                                                                storage
                                                                                                    .getStorageState()
                                                                                                    .getEtag(),
                                                                                                true,
                                                                                                false);
                String newBindingVersionURL = storage.updateModuleBinding(updateParams);
                String newBoundVersionURL;
                // Read after the binding write so the event gets the bound artifact's version as
                // it stands after the move.
                if (childBoundArtifact != null) {
                    newBoundVersionURL = storage.getContext().getVersion(childBoundArtifact);
                } else {
                    newBoundVersionURL = null;
                }
                if (changeSet == null) {
                    bindingChangeEventRaiser
                        .raiseUpdatedEvent((Module) updateState.getContainerAfter(),
                                           childBinding,
                                           newBindingVersionURL,
                                           previousBindingVersionURL,
                                           previousBoundVersionURL,
                                           newBoundVersionURL,
                                           childBoundArtifact,
                                           updateState.getResourceContext());
                } else {
                    changeSet.addListener(new DefaultChangeSetListener() {
                        @Override
                        public void postCommit(StorageParams commitParams,
                                               IServiceResponse commitResponse) {
                            // Unlike the shared update path, a failure here is logged and
                            // swallowed, so a failing event never fails the committed move.
                            try {
                                bindingChangeEventRaiser
                                    .raiseUpdatedEvent((Module) updateState.getContainerAfter(),
                                                       childBinding,
                                                       newBindingVersionURL,
                                                       previousBindingVersionURL,
                                                       previousBoundVersionURL,
                                                       newBoundVersionURL,
                                                       childBoundArtifact,
                                                       updateState.getResourceContext());
                            } catch (Exception e) {
                                logger.error("Failed raising a binding updated event.", e);
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public List<CreatedResource> onCreate(UpdateState updateState, List<BindingUpdatePlanner.CreatePlanAction> createPlanActions)
            throws Exception {
        // Holds one result per created binding, filled by the single batched create call at the
        // end.
        List<CreatedResource> createdBindings = new ArrayList<>();

        IBindingUpdateStrategy updateStrategy = updateState.getUpdateStrategy();
        IModuleUpdater.BindingCreationDetails bindingCreationDetails = updateStrategy.getBindingCreationDetails();
        List<Binding> bindingsToCreate = new ArrayList<>();

        BindingExpander bindingExpander = new BindingExpander();
        Map<String, BindingUpdatePlanner.CreatePlanAction> planActionMap = new HashMap<String, BindingUpdatePlanner.CreatePlanAction>();
        // Each action's binding tree from the after-state is rebuilt under its parent and
        // flattened. Only bindings missing from the before-state are queued, each with a fresh
        // create action holding its URL, bound artifact, parent and neighbours.
        for (BindingUpdatePlanner.CreatePlanAction createPlanAction : createPlanActions) {
            String url = createPlanAction.getUrl();
            Binding bindingTree = updateState.getAllBindingsAfterMap().get(url);
            String parentBinding = createPlanAction.getParentBinding();
            Binding bindingTreeToCreate = bindingTreeBuilder.build(updateState.getContainerAfter(),
                                                                   bindingTree,
                                                                   parentBinding);
            List<Binding> bindingListToCreate = bindingExpander.expandBindings(bindingTreeToCreate, true);
            for (Binding binding : bindingListToCreate) {
                // Bindings that already existed before this update are skipped, so expanding a
                // tree never recreates an existing child.
                if (updateState.getAllBindingsBeforeMap().get(binding.getUrl()) == null) {
                    bindingsToCreate.add(binding);
                    BindingUpdatePlanner.CreatePlanAction createPlanAction2 = new BindingUpdatePlanner.CreatePlanAction();
                    createPlanAction2.setUrl(binding.getUrl());
                    createPlanAction2.setBoundArtifact(binding.getBoundArtifact());
                    createPlanAction2.setParentBinding(binding.getParentBinding());
                    // The after-state adjacency map must hold an entry for every new binding URL,
                    // or reading its neighbours fails.
                    IBindingFinder.AdjacentBindings adj = updateState.getAdjAfterMap().get(binding.getUrl());
                    createPlanAction2.setPredecessor(adj.getBefore());
                    createPlanAction2.setSuccessor(adj.getAfter());
                    planActionMap.put(binding.getUrl(), createPlanAction2);
                }
            }
        }

        // make sure unique
        List<Binding> uniqueBindingsToCreate = new ArrayList<>();
        Set<String> urlsCreating = new HashSet<>();
        // Trees from different actions can overlap, for example when both a parent and its child
        // are planned for creation. The first copy is kept and order is preserved, so A, B, B, C
        // becomes A, B, C.
        for (Binding binding : bindingsToCreate) {
            if (!urlsCreating.contains(binding.getUrl())) {
                uniqueBindingsToCreate.add(binding);
            }
            urlsCreating.add(binding.getUrl());
        }
        // All new bindings go to the creator in one call, using the copy policy, target folder,
        // core-artifact flag and strategy from the update strategy's creation details.
        createdBindings.addAll(bindingCreator.createBindings((Module) updateState.getContainerAfter(),
                                                             bindingCreationDetails.getCopyPolicy(),
                                                             IModuleStorageBase.ModuleStorageType.ModuleBindingResource,
                                                             uniqueBindingsToCreate,
                                                             updateState.getResourceContext(),
                                                             bindingCreationDetails.getTargetAssetFolder(),
                                                             bindingCreationDetails.shouldCreateCoreArtifact(),
                                                             bindingCreationDetails.getStrategy(),
                                                             false,
                                                             false));
        return createdBindings;
    }

    @Override
    public void onDelete(UpdateState updateState, List<BindingUpdatePlanner.DeletePlanAction> deletePlanActions) throws Exception {
        // Deletions are worked out from the container as it was before the update, and nothing is
        // deleted unless that container is a module.
        Container container = updateState.getContainerBefore();
        if (container.isModule()) {
            List<String> urlsToDelete = new ArrayList<>();
            for (BindingUpdatePlanner.DeletePlanAction delete : deletePlanActions) {
                Binding bindingToDelete = updateState.getAllBindingsBeforeMap().get(delete.getUrl());
                // Each deleted binding's whole subtree from the before-state is walked, but URLs
                // still present after the update, such as children moved elsewhere, are kept.
                // Example: deleting P with children C1 and C2, where C2 moved elsewhere, deletes
                // only P and C1.
                for (String url : bindingToDelete.toUrlsDepthFirst()) {
                    boolean existsAfter = updateState.getAllBindingsAfterMap().containsKey(url);
                    if (!existsAfter) {
                        urlsToDelete.add(url);
                    }
                }
            }
            // All surviving URLs go to the deleter in one call.
            bindingDeleter.deleteFromPlanner(container, updateState, urlsToDelete, false);
            // When required, each surviving parent of a deleted binding is written again so that
            // its version and ETag change. A parent that was itself deleted, or was already
            // rewritten for another deletion, is skipped.
            if (updateState.isParentUpdateEtagRequired()) {
                List<String> alreadyUpdated = new ArrayList<>();
                for (BindingUpdatePlanner.DeletePlanAction deletePlanAction : deletePlanActions) {
                    String parentBindingUrl = deletePlanAction.getParentBinding();
                    if (!urlsToDelete.contains(parentBindingUrl) && !alreadyUpdated.contains(parentBindingUrl)) {
                        // Reloaded from storage after the deletions and written back unchanged,
                        // checked against the storage's current state ETag.
                        Binding parentBinding = storage.getModuleBinding(parentBindingUrl, true, false, false);
                        ModuleStorageUpdateParams<Binding> updateParams =
                            new ModuleStorageUpdateParams(
                                    parentBinding,
                                    parentBinding.getResourceContext(),
                                    parentBinding.getUrl(),
                                    storage.getStorageState().getEtag(),
                                    true,
                                    false);
                        storage.updateModuleBinding(updateParams);
                        alreadyUpdated.add(parentBindingUrl);
                    }
                }
            }
        }
    }

    /**
     * No clean-up is needed after the update callbacks finish.
     */
    @Override
    public void onEndUpdate(UpdateState updateState) {
        // No Op

    }

}
