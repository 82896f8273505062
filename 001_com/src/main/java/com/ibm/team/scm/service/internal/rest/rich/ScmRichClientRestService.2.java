package com.ibm.team.scm.service.internal.rest.rich;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.internal.common.ProcessArea;
import com.ibm.team.process.internal.common.ProcessAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IBaselineSet;
import com.ibm.team.scm.common.IBaselineSetHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IScmService;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IChangeSetFlowReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.dto.IVersionableIdentifier;
import com.ibm.team.scm.common.internal.Baseline;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigUtil;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.Conflict;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.MergeState;
import com.ibm.team.scm.common.internal.dto.AncestorReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHistoryEntry2;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmItemHistory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmLocateChangeSetResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessArea;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessAreaList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmProcessAreaResult;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionableIdentifier;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.db.metadata.graph.HistoryGraphNode;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ConfigurationUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import com.ibm.team.scm.service.internal.utils.history.MergeGraphUtil;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {

	protected static class HashPlus
    {
        private final String hash;

        private final ComponentEntry entry;

        private final IBaselineHandle baseline;

        public String getHash()
        {
            return this.hash;
        }

        protected ComponentEntry getEntry()
        {
            return this.entry;
        }

        protected IBaselineHandle getBaseline()
        {
            return this.baseline;
        }

        /**
         * Live means the hash points at a component entry rather than only at a baseline.
         */
        public boolean isLive()
        {
            if (getEntry() != null)
            {
                return true;
            }
            return false;
        }

        /**
         * A hash with neither an entry nor a baseline has nothing to resolve against.
         */
        public boolean isSane()
        {
            if (getEntry() == null && getBaseline() == null)
            {
                return false;
            }
            return true;
        }

        public HashPlus(String h, ComponentEntry e, IBaselineHandle b)
        {
            this.hash = h;
            this.entry = e;
            this.baseline = b;
        }
    }
	private static final class ItemHistoryRunnable implements AbstractScmService.IScmTransactionContextRunnable<ScmItemHistory>
    {
        private final String componentId;

        private final boolean calculateGraph;

        private final boolean includeStateData;

        private final IVersionableHandle item;

        private final IManagedItemHandle context;

        private final boolean includeVersionIdentifiers;

        private ScmItemHistory processResult(HashPlus hashPlus, Collection<HistoryGraphNode> result, Conflict conflict,
                ScmTransactionContext rtc) throws TeamRepositoryException
        {
            ScmItemHistory methodResult = RichRestDTOFactory.eINSTANCE.createScmItemHistory();
            setConstData(this.context, this.componentId, this.item, hashPlus, rtc, methodResult);
            Map<UUID, Set<UUID>> predecessors = NewCollection.hashMap();
            List<ChangeSetHandle> handles = NewCollection.arrayList(result.size());
            // Handles are collected only when the graph or state data is needed. When only version
            // identifiers are requested the list stays empty, so no change sets are fetched and no
            // identifiers are resolved.
            if (this.calculateGraph || this.includeStateData)
            {
                for (HistoryGraphNode e : result)
                {
                    handles.add(e.getChangeSetHandle());
                }
            }
            List<ChangeSet> csets = null;
            if (this.calculateGraph)
            {
                csets = FetchUtil.fetchAllLatest(handles, rtc);
                MergeGraphUtil.calculateGraph(this.item, csets, predecessors, rtc);
            }
            Map<UUID, ChangeSet> changeSetMap = null;
            Map<UUID, IVersionableIdentifier> identifierStatesMap = null;
            List<UUID> itemStates = null;
            if (this.includeStateData || this.includeVersionIdentifiers)
            {
                if (this.includeVersionIdentifiers)
                {
                    identifierStatesMap = NewCollection.hashMap();
                    itemStates = NewCollection.arrayList();
                }

                // Reuse the change sets already fetched for the graph rather than fetching them a
                // second time.
                if (csets == null)
                {
                    csets = FetchUtil.fetchAllLatest(handles, rtc);
                }
                changeSetMap = NewCollection.hashMap();
                for (ChangeSet changeSet : csets)
                {
                    changeSetMap.put(changeSet.getItemId(), changeSet);
                    
                    if (this.includeVersionIdentifiers)
                    {
                        // Only changes with an after state are collected. A deletion therefore
                        // gets no version identifier.
                        Change change = ConfigUtil.findChange(changeSet, this.item);
                        if (change.afterState() != null)
                        {
                            itemStates.add(change.getAfter());
                        }
                    }
                }
                
                if (this.includeVersionIdentifiers)
                {
                    // The identifier array is read by position, so result i is paired with state
                    // i. This relies on the service returning one result per requested state in
                    // the same order.
                    UUID[] itemStatesArray = itemStates.toArray(new UUID[itemStates.size()]);
                    IVersionableIdentifier[] versionableIdentifiers = rtc.getVersionableIdentifiers(itemStatesArray);
                    for (int i = 0; i < versionableIdentifiers.length; i++)
                    {
                        IVersionableIdentifier vi = versionableIdentifiers[i];
                        identifierStatesMap.put(itemStatesArray[i], vi);
                    }
                }
            }

            for (HistoryGraphNode e : result)
            {
                IChangeSetHandle cs = e.getChangeSetHandle();
                UUID csId = cs.getItemId();
                // This fetches each change set again, separately from the batch fetch above,
                // because author and date are needed even when no batch was made.
                ChangeSet cset = rtc.fetchLatest(cs);
                Set<UUID> pred = predecessors.get(csId);
                ScmHistoryEntry o;
                // A plain entry is built when neither state data nor version identifiers were
                // requested. Otherwise an extended entry is built, and changeSetMap is always
                // non-null on that path because the same flags filled it.
                if (!this.includeStateData && ! this.includeVersionIdentifiers) {
                    o = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry();
                } else {
                    o = RichRestDTOFactory.eINSTANCE.createScmHistoryEntry2();
                    // A missing map entry leaves the extended entry without before, after or merge
                    // data, but the common fields below are still set.
                    ChangeSet changeSet = changeSetMap.get(csId);
                    if (changeSet != null) {
                        Change change = ConfigUtil.findChange(changeSet, this.item);
                        UUID before = change.getBefore();
                        if (before != null) {
                            ((ScmHistoryEntry2)o).setBeforeStateId(before.getUuidValue());
                        }
                        Collection<MergeState> merges = change.getMerges();
                        // A merge with a null state cannot be sent as an id, so it is recorded
                        // only as a flag. A single null merge sets includesNullMergeStateId to
                        // true and contributes no id.
                        for (MergeState merge : merges) {
                            UUID ms = merge.getState();
                            if (ms == null)
                            {
                                ((ScmHistoryEntry2)o).setIncludesNullMergeStateId(true);
                                continue;
                            }
                            ((ScmHistoryEntry2)o).getMergeStateIds().add(ms.getUuidValue());
                        }
                        UUID after = change.getAfter();
                        if (after != null) {
                            if (includeVersionIdentifiers) {
                                IVersionableIdentifier versionableIdentifier = identifierStatesMap.get(after);
                                if (versionableIdentifier != null) {
                                    ScmVersionableIdentifier scmVersionableIdentifier = RichRestDTOFactory.eINSTANCE.createScmVersionableIdentifier();
                                    scmVersionableIdentifier.setShortVersionId(versionableIdentifier.getShortVersionId());
                                    scmVersionableIdentifier.setStateId(after.getUuidValue());
                                    scmVersionableIdentifier.setLongVersionId(versionableIdentifier.getLongVersionId());
                                    ((ScmHistoryEntry2)o).setVersionIdentifier(scmVersionableIdentifier);
                                }
                            }
                            ((ScmHistoryEntry2)o).setAfterStateId(after.getUuidValue());
                            // An entry is a conflict point when its after state equals any of the
                            // conflict's common ancestor, proposed contributor or selected
                            // contributor states. Each state is null-checked before comparing.
                            if (conflict != null) {
                                ((ScmHistoryEntry2)o).setConflictPoint((conflict.getCommonAncestorStateId() != null
                                        && conflict.getCommonAncestorStateId().equals(after)) ||
                                		( conflict.getProposedContributorStateId() != null &&
                                        		conflict.getProposedContributorStateId().equals(after)) ||
                                		(conflict.getSelectedContributorStateId() != null &&
                                        		conflict.getSelectedContributorStateId().equals(after)));
                            }

                        }
                    }
                }

                o.setChangeSetItemId(csId.getUuidValue());
                o.setAddedById(cset.getAuthor().getItemId().getUuidValue());
                o.setDateAdded(cset.getLastUpdatedDate());
                // Predecessors exist only when the graph was calculated, and null ids inside a
                // predecessor set are skipped.
                if (pred != null)
                {
                    for (UUID predecessor : pred)
                    {
                        if (predecessor != null)
                        {
                            o.getPredecessorChangeSetIds().add(predecessor.getUuidValue());
                        }
                    }
                }
                methodResult.getHistoryEntries().add(o);
            }

            return methodResult;
        }

        private void setConstData(IManagedItemHandle context, String componentId, IItemHandle item, HashPlus hashPlus,
                ScmTransactionContext rtc, ScmItemHistory methodResult) throws TeamRepositoryException
        {

            if (context != null) {
                methodResult.setContext(createHandle(context));
            }
            methodResult.setComponentItemId(componentId);
            methodResult.setVersionableItem(createHandle(item));

            // The current path is filled only when a configuration is given. Ancestor entries with
            // no name are left out of the path.
            if (hashPlus != null)
            {
                ConfigurationHandle configHandle = getConfiguration(rtc, hashPlus);
                // Only one item is passed in, so only the first report is read.
                AncestorReport ancestors = ConfigurationUtils.basicLocateAncestors(configHandle,
                        new IVersionableHandle[] { (IVersionableHandle) item }, rtc)[0];

                for (INameItemPair pair : ancestors.getNameItemPairs()) {
                    if (pair.getName() == null)
                        continue;
                    methodResult.getCurrentPath().add(pair.getName());
                }

            }

        }
    }

	@Override
	public ScmProcessAreaResult getProcessAreas2(final ParmsGetProcessAreas parms) throws TeamRepositoryException {
		final int length = checkGetProcessAreaParms(parms);
		final List<UUID> ordered = NewCollection.arrayList(length);
		final Map<ItemType, List<ProcessAreaHandle>> byType = NewCollection.hashMap();

		createProcessAreaMaps(parms, length, ordered, byType);
		
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmProcessAreaResult>() {

			public ScmProcessAreaResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				Map<UUID, ScmProcessArea> areas = NewCollection.hashMap();
				for (Map.Entry<ItemType, List<ProcessAreaHandle>> entry : byType.entrySet()) {
					List<ProcessAreaHandle> value = entry.getValue();
					for (ProcessAreaHandle areaHandle: value) {
						ProcessArea area = null;
						// A process area the caller may not read is treated like a missing one.
						// Its id is reported under unreadableProcessAreas instead of failing the
						// whole request.
						try {
							area = (ProcessArea) rtc.fetchLatest(areaHandle);
						} catch (PermissionDeniedException e) {
							// ignore
						}
						if (area != null) {
							ScmProcessArea a = RichRestDTOFactory.eINSTANCE
									.createScmProcessArea();
							a.setItemId(area.getItemId().getUuidValue());
							a.setItemNamespace(area.getItemType().getNamespaceURI());
							a.setItemType(area.getItemType().getName());

							a.setName(area.getName());
							a.setDateModified(area.getModified());
							a.setProjectAreaId(area.getProjectArea().getItemId().getUuidValue());
							areas.put(area.getItemId(), a);
						}
					}
				}
				ScmProcessAreaResult result = RichRestDTOFactory.eINSTANCE.createScmProcessAreaResult();
				// Results follow the caller's request order, not the grouping by type used for
				// fetching. Duplicate ids in the request are repeated in the result.
				for (UUID id: ordered) {
					ScmProcessArea processArea = areas.get(id);
					if (processArea == null) {
						result.getUnreadableProcessAreas().add(id.getUuidValue());
					} else {
						result.getProcessAreas().add(processArea);
					}
				}
				return result;
			}}, null);
	}
	
	public ScmProcessAreaList getProcessAreas(final ParmsGetProcessAreas parms) throws TeamRepositoryException {
		final int length = checkGetProcessAreaParms(parms);
		final List<UUID> ordered = NewCollection.arrayList(length);
		final Map<ItemType, List<ProcessAreaHandle>> byType = NewCollection.hashMap();

		createProcessAreaMaps(parms, length, ordered, byType);
		
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmProcessAreaList>() {

			public ScmProcessAreaList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				Map<UUID, ScmProcessArea> areas = NewCollection.hashMap();
				for (Map.Entry<ItemType, List<ProcessAreaHandle>> entry : byType.entrySet()) {
					Collection<ProcessAreaHandle> value = entry.getValue();
					for (ProcessAreaHandle areaHandle: value) {
						ProcessArea area = null;
						// Unlike getProcessAreas2, a permission failure here is not caught and
						// ends the whole request.
						area = (ProcessArea) rtc.fetchLatest(areaHandle);
						if (area != null) {
							ScmProcessArea a = RichRestDTOFactory.eINSTANCE
									.createScmProcessArea();
							a.setItemId(area.getItemId().getUuidValue());
							a.setItemNamespace(area.getItemType().getNamespaceURI());
							a.setItemType(area.getItemType().getName());
							a.setName(area.getName());
							a.setDateModified(area.getModified());
							a.setProjectAreaId(area.getProjectArea().getItemId().getUuidValue());
							areas.put(area.getItemId(), a);
						}
					}
				}
				ScmProcessAreaList result = RichRestDTOFactory.eINSTANCE.createScmProcessAreaList();
				// A null fetch leaves a null slot at that id's position, so the list stays aligned
				// with the request.
				for (UUID id: ordered) {
					final ScmProcessArea processArea = areas.get(id);
					result.getProcessAreas().add(processArea);
				}
				return result;
			}}, null);
	}

	private void createProcessAreaMaps(final ParmsGetProcessAreas parms, final int length, final List<UUID> ordered,
			final Map<ItemType, List<ProcessAreaHandle>> byType) throws TeamRepositoryException {
		// The three arrays are read in parallel by index. Their equal lengths were checked
		// beforehand in checkGetProcessAreaParms.
		for (int i = 0; i < length; i++) {
			String id = parms.processAreaItemIds[i];
			String type = parms.processAreaItemName[i];
			String namespace = parms.processAreaItemNamespace[i];
			if (id == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (type == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			if (namespace == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			UUID itemId = extractUuid(id);
			// An unknown type and namespace pair is rejected as a bad argument, just like a null
			// field.
			ItemType itemType = ItemUtil.itemTypeFor(type, namespace);
			if (itemType == null) {
				throw new TeamRepositoryException(new IllegalArgumentException());
			}
			IProcessAreaHandle handle = (IProcessAreaHandle) itemType.createItemHandle(itemId, null);
			// Ids are kept in request order and handles are grouped by item type. The run step
			// relies on both.
			ordered.add(itemId);

			List<ProcessAreaHandle> typed = byType.get(itemType);
			if (typed == null) {
				typed = NewCollection.arrayList();
				byType.put(itemType, typed);
			}
			typed.add((ProcessAreaHandle) handle);
		}
	}

	private int checkGetProcessAreaParms(final ParmsGetProcessAreas parms) throws TeamRepositoryException {
		if (parms == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.processAreaItemIds == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		int length = parms.processAreaItemIds.length;
		// A request may name at most 512 process areas, which bounds the work done in one
		// transaction. An empty array is accepted and produces an empty result.
		if (length > 512) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		if (parms.processAreaItemName == null || parms.processAreaItemNamespace == null) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}

		if (length != parms.processAreaItemName.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());

		}
		if (length != parms.processAreaItemNamespace.length) {
			throw new TeamRepositoryException(new IllegalArgumentException());
		}
		return length;
	}

	@Override
	@Deprecated
	public ScmLocateChangeSetResult getLocateChangeSet(final ParmsGetLocateChangeSet parms)
			throws TeamRepositoryException {
		if (parms == null)
    	{
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	if (parms.changeSetItemId == null)
    	{
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}		
    	final IChangeSetHandle cs = (IChangeSetHandle) IChangeSet.ITEM_TYPE.createItemHandle(
    			extractUuid(parms.changeSetItemId), null);
    	final IItemHandle contextHandle = extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
    	boolean workspace = false;
    	// The context must be a workspace, a baseline set or a baseline. Any other handle,
    	// including null, is rejected.
    	if (contextHandle instanceof IWorkspaceHandle) {
    		workspace = true;
    	} else if ( !( contextHandle instanceof IBaselineSetHandle || contextHandle instanceof IBaselineHandle)) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
    	final boolean inFlows = parms.findInWorkspaceFlows;
    	// Searching workspace flows is only meaningful when the context is a workspace.
    	if (inFlows && !workspace) {
    		throw new TeamRepositoryException(new IllegalArgumentException());
    	}
		return runInTransaction(true, new IScmTransactionContextRunnable<ScmLocateChangeSetResult>() { 
			public ScmLocateChangeSetResult run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
					throws TeamRepositoryException {
				IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
				ScmLocateChangeSetResult result = RichRestDTOFactory.eINSTANCE.createScmLocateChangeSetResult();
				IChangeSetHandle[] csetArray = new IChangeSetHandle[]{cs};
				// Read access to the change set is checked before the context is examined, so a
				// denied change set fails the request even when the context is readable.
				validator.checkReadAccess(csetArray);
				if (inFlows) {
					IWorkspaceHandle ws = (IWorkspaceHandle) contextHandle;
					validator.checkReadAccess(ws, new IComponentHandle[0]);
					IScmQueryService query = rtc.service(IScmQueryService.class);
					// Only the first flow report is read, since exactly one change set is passed
					// in. A non-empty workspace list sets contains and returns early; an empty one
					// falls through with contains left false.
					IChangeSetFlowReport response = query.findWhereChangeSetsHaveFlowed(ws, 3, csetArray, null, null)[0];
					Collection<IWorkspaceHandle> workspaces = response.getWorkspaces();
					if (!workspaces.isEmpty()) {
						result.setContains(true);
						for (IWorkspaceHandle w: workspaces) {
							result.getFoundInFlowWorkspaceItemIds().add(w.getItemId().getUuidValue());
						}
						return result;
					}
				} else {
					IScmService scm = rtc.service(IScmService.class);
					IChangeSetHandle[] found = null;
					if (contextHandle instanceof IWorkspaceHandle) {
						IWorkspaceHandle workspace = (IWorkspaceHandle) contextHandle;
						validator.checkReadAccess(workspace, new IComponentHandle[0]);
						found = scm.changeSetsInWorkspace(workspace, csetArray, null, null);
					} else if (contextHandle instanceof IBaselineSetHandle) {
						IBaselineSetHandle bsetHandle = (IBaselineSetHandle) contextHandle;
						validator.checkReadAccess(bsetHandle);
						IBaselineSet bset = rtc.fetchLatest(bsetHandle);
						List<IBaselineHandle> baselines = bset.getBaselines();
						int size = baselines.size();
						int left = size;
						int from = 0;
			            IBaselineHandle finalBaseline = null;
			            // The change set is fetched here to learn its component, after the read
			            // check on it has already passed.
			            IComponentHandle component = rtc.fetchLatest(cs).getComponent();
						while (left !=0) {
							// Baselines are fetched in batches of at most 2048, so a large
							// baseline set is never loaded in one call. With 5000 baselines the
							// batches are 2048, 2048 and 904, and the loop stops early once a
							// match is found.
							int toFetch = Math.min(2048, left);
							List<Baseline> bl = rtc.fetchLatest(baselines.subList(from, from + toFetch));
			                for (Baseline b : bl)
			                {
			                    // The first baseline whose component matches the change set's
			                    // component is used, and later baselines are not examined. If none
			                    // match, found stays null and the result reports contains as
			                    // false.
			                    if (b.getComponent().sameItemId(component))
			                    {
			                        finalBaseline = (IBaselineHandle) b.getItemHandle();
			                        break;
			                    }
			                }
			                left -=toFetch;
			                from += toFetch;
			                if (finalBaseline != null) {
			                	break;
			                }
						}
						// The baseline list is dropped before the lookup in the matched baseline.
						baselines = null;
						if (finalBaseline != null) {
							found = scm.changeSetsInBaseline(finalBaseline, csetArray, null);
						}
					} else {
						if (contextHandle instanceof IBaselineHandle) {
							IBaselineHandle baseline = (IBaselineHandle) contextHandle;
							validator.checkReadAccess(baseline);
							found = scm.changeSetsInBaseline(baseline, csetArray, null);
						} else {
							throw new TeamRepositoryException(new IllegalStateException());
						}
					}
					// Any non-empty match means the baseline or workspace contains the change set.
					if (found != null && found.length > 0) {
						result.setContains(true);
					}
				}
				return result;
			}
		}, null);
	}

}
