package com.ibm.team.scm.service.internal.rest.rich;

import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.ILinkHandle;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.links.internal.links.AuditableLinkHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.IManagedItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ManagedItem;
import com.ibm.team.scm.common.IBaselineHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IRepositoryProgressMonitorHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.IChangeSetLinkSummary;
import com.ibm.team.scm.common.dto.IGapFillingChangeSetsReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.scm.common.internal.Change;
import com.ibm.team.scm.common.internal.ChangeSet;
import com.ibm.team.scm.common.internal.ChangeSetHandle;
import com.ibm.team.scm.common.internal.ComponentEntry;
import com.ibm.team.scm.common.internal.ConfigurationHandle;
import com.ibm.team.scm.common.internal.StateSelection;
import com.ibm.team.scm.common.internal.rich.rest.dto.RichRestDTOFactory;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChange;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSet;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmChangeSetList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponent;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmComponentList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmGapFillingChangeSetsReport;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmHandle;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmOslcLink;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPath;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmPathList;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmReason;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePath;
import com.ibm.team.scm.common.internal.rich.rest.dto.ScmVersionablePathList;
import com.ibm.team.scm.common.internal.util.NewCollection;
import com.ibm.team.scm.common.links.ChangeSetLinks;
import com.ibm.team.scm.common.rest.IScmRichClientRestService;
import com.ibm.team.scm.service.internal.AbstractScmService;
import com.ibm.team.scm.service.internal.ScmTransactionContext;
import com.ibm.team.scm.service.internal.operations.DetermineAncestorHintsOperation;
import com.ibm.team.scm.service.internal.permissions.IScmReadAccessValidator;
import com.ibm.team.scm.service.internal.permissions.ReadAccessUtils;
import com.ibm.team.scm.service.internal.utils.ChangeSetLinkUtils;
import com.ibm.team.scm.service.internal.utils.FetchUtil;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScmRichClientRestService extends AbstractScmService implements IScmRichClientRestService {



    public ScmChangeSetList getChangeSets(ParmsGetChangeSets parms) throws TeamRepositoryException {
        if (parms == null ) throw new TeamRepositoryException(new IllegalArgumentException());
        if (parms.changeSetItemIds == null) throw new TeamRepositoryException(new IllegalArgumentException());
        // Requests are capped at 512 change set ids; 513 or more are rejected before any
        // transaction is opened.
        if (parms.changeSetItemIds.length > 512) throw new TeamRepositoryException(new IllegalArgumentException());

        List<ChangeSetHandle> handles = NewCollection.arrayList();
        for (String idString : parms.changeSetItemIds) {
            try {
                // A malformed id string fails the whole request, with the parse error wrapped as a
                // TeamRepositoryException.
                UUID itemId = UUID.valueOf(idString);
                handles.add((ChangeSetHandle)IChangeSet.ITEM_TYPE.createItemHandle(itemId, null));
            } catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
        }
        // The parameter flags are copied into final locals so the anonymous runnable below can
        // read them.
        final boolean excludeChanges = parms.excludeChanges;
        final boolean includeReasons = parms.includeReasons;
        final boolean includeOslcLinks = parms.includeOslcLinks;
        return runInTransaction(true, new IScmTransactionContextRunnable<ScmChangeSetList>() {

            @Override
            public ScmChangeSetList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                ScmChangeSetList result = RichRestDTOFactory.eINSTANCE.createScmChangeSetList();
                IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
                // fetchLatest returns items in the same order as the handles, so index i of items
                // pairs with index i of handles in the loop below; the DTOs are keyed by item id
                // so that link information can be attached by id afterwards.
                List<ChangeSet> items = rtc.fetchLatest(handles);
                // Read access is checked on every fetched change set before any DTO is built, so a
                // caller without access to even one of the requested ids gets a failure rather
                // than a partial list.
                validator.checkReadAccess(items.toArray(new IChangeSetHandle[items.size()]));
                Map<UUID, ScmChangeSet> changeSets = NewCollection.hashMap();
                for (int i = 0; i < items.size(); i++) {
                    UUID id = handles.get(i).getItemId();
                    ChangeSet c = items.get(i);
                    ScmChangeSet cs = createScmChangeSet(rtc, c, excludeChanges);
                    changeSets.put(id, cs);
                }
                // Link summaries are only looked up when at least one kind of link output is
                // wanted, which saves link and target fetches for plain requests.
                if (includeReasons || includeOslcLinks) {
                    addLinkInformation(handles, changeSets, rtc, includeReasons, includeOslcLinks);
                }
                // The output keeps the order of the fetched items, not the order of the map, so
                // callers can match results to the ids they sent.
                for (ChangeSet c : items) {
                    result.getChangeSets().add(changeSets.get(c.getItemId()));
                }
                return result;
            }

            // Builds one map from change set id to its link ids, fetches all links in one batch,
            // then fetches the work item targets of reason links in a second batch, and only then
            // attaches reasons and OSLC links to each DTO. Links or targets that come back null
            // are skipped, so a change set can end up with fewer reasons than links.
            private void addLinkInformation(Collection<ChangeSetHandle> handles,
                                            Map<UUID, ScmChangeSet> changeSets,
                                            ScmTransactionContext rtc, boolean includeReasons, boolean includeOslcLinks) throws TeamRepositoryException {
                IChangeSetLinkSummary[] linkSummaries = ChangeSetLinkUtils.getLinkSummaries(rtc, handles.toArray(new IChangeSetHandle[handles.size()]));
                List<AuditableLinkHandle> linkHandles = NewCollection.arrayList();
                Map<UUID,Set<UUID>> csToLink = NewCollection.hashMap();
                for (IChangeSetLinkSummary summary : linkSummaries) {
                    UUID csId = summary.getChangeSet().getItemId();
                    for (ILinkHandle lh : summary.getLinks()) {
                        // Every link from a summary is collected here regardless of type;
                        // filtering by link type happens once the links are fetched.
                        linkHandles.add((AuditableLinkHandle)lh);
                        Set<UUID> set = csToLink.get(csId);
                        if (set == null) {
                            set = NewCollection.hashSet();
                            csToLink.put(csId, set);
                        }
                        set.add(lh.getItemId());
                    }
                }

                Collection<AuditableLink> links = FetchUtil.fetchAllLatest(linkHandles, rtc);
                List<IManagedItemHandle> targetHandles = NewCollection.arrayList();
                Map<UUID, UUID> linkToTarget = NewCollection.hashMap();
                Map<UUID, ILink> linkUUID2Link = NewCollection.hashMap();
                for (ILink link : links) {
                    if (link != null) {
                        linkUUID2Link.put(link.getItemId(), link);
                        // Only change set to work item links whose target is an item reference
                        // produce a reason target; other targets cannot be resolved to an item
                        // handle.
                        if (includeReasons && link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set") && link.getTargetRef().isItemReference()) {
                            IManagedItemHandle h = (IManagedItemHandle)link.getTargetRef().resolve();
                            linkToTarget.put(link.getItemId(), h.getItemId());
                            targetHandles.add(h);
                        }
                    }
                }

                // Target fetches may come back with null entries, which the loop below drops, so
                // missing targets simply yield no reason.
                List<ManagedItem> targets = FetchUtil.fetchAllLatest(targetHandles, rtc, false, true);
                Map<UUID, IManagedItem> targetMap = NewCollection.hashMap();
                for (IManagedItem target : targets) {
                    if (target != null) {
                        targetMap.put(target.getItemId(), target);
                    }
                }
                for (ChangeSetHandle cs : handles) {
                    UUID csId = cs.getItemId();
                    Set<UUID> linkIds = csToLink.get(csId);
                    // Change sets without any links keep empty reason and OSLC link lists.
                    if (linkIds == null) continue;
                    ScmChangeSet dto = changeSets.get(csId);
                    for (UUID linkId : linkIds) {
                        ILink link = linkUUID2Link.get(linkId);
                        if (link == null) continue;
                        if (includeReasons && link.getLinkTypeId().equals("com.ibm.team.filesystem.workitems.change_set")) {
                            UUID targetId = linkToTarget.get(linkId);
                            // A reason link whose target was not an item reference has no entry in
                            // linkToTarget and is skipped here.
                            if (targetId == null) continue;
                            IItem target = targetMap.get(targetId);
                            if (target == null)  continue;
                            String description = ChangeSetLinks.describe(target);
                            String location = getLocationString(target);

                            ScmReason reason = RichRestDTOFactory.eINSTANCE.createScmReason();
                            reason.setLabel(description);
                            reason.setLocation(location);
                            dto.getReasons().add(reason);
                        }
                        // OSLC change request links are copied from the link's URI reference as
                        // they are, without fetching the target.
                        if (includeOslcLinks && link.getLinkTypeId().equals("com.ibm.team.filesystem.oslc_cm.change_request.change_set")) {
                            IURIReference targetReference = (IURIReference) link.getTargetRef();

                            ScmOslcLink oslcLink = RichRestDTOFactory.eINSTANCE.createScmOslcLink();
                            oslcLink.setLinkTypeId(link.getLinkTypeId());
                            oslcLink.setTargetComment(targetReference.getComment());
                            oslcLink.setTargetUri(targetReference.getURI().toString());
                            oslcLink.setTargetExtraInfo(targetReference.getExtraInfo());
                            oslcLink.setTargetContentType(targetReference.getContentType());
                            dto.getOslcLinks().add(oslcLink);
                        }
                    }
                }
            }
        }, null);
    }

    /**
     * Prefers a named location for the item; when one cannot be built, falls back to a location
     * based on the item id.
     */
    private static String getLocationString(IItem item) {
        try {
            return Location.namedLocation(item, null).toString();
        } catch  (IllegalArgumentException | IllegalStateException e) {
            return Location.itemLocation(item, null).toString();
        }
    }

    private ScmGapFillingChangeSetsReport createScmGapFillingChangeSetsReport(ScmTransactionContext rtc,
                                                                              IGapFillingChangeSetsReport report) throws TeamRepositoryException {
        ScmGapFillingChangeSetsReport result = RichRestDTOFactory.eINSTANCE.createScmGapFillingChangeSetsReport();
        // The report holds a single component, so the list built from it has exactly one entry,
        // taken at index 0.
        ScmComponentList list = getComponentListFromHandles(Collections.singletonList(report.getComponent()), rtc);
        result.setComponent((ScmComponent) list.getComponents().get(0));
        result.setChanges(createScmChangeSetList(rtc, report.getChangeSets()));
        return result;
    }

    /**
     * Change sets in this list are always built without their changes, so only the summary fields
     * are filled.
     */
    private static ScmChangeSetList createScmChangeSetList(ScmTransactionContext rtc,
                                                         List<IChangeSetHandle> changes) throws TeamRepositoryException {
        ScmChangeSetList result = RichRestDTOFactory.eINSTANCE.createScmChangeSetList();
        IScmReadAccessValidator validator = ReadAccessUtils.getFactory().getValidator(rtc);
        Collection<ChangeSet> items = rtc.fetchLatest(changes);
        // Read access is checked for all fetched change sets before any of them is turned into a
        // DTO.
        validator.checkReadAccess(items.toArray(new IChangeSetHandle[items.size()]));
        for (ChangeSet c : items) {
            result.getChangeSets().add(createScmChangeSet(rtc, c, true));
        }
        return result;
    }

    private static ScmChangeSet createScmChangeSet(ScmTransactionContext rtc,
                                                   ChangeSet changeSet, boolean excludeChanges) throws TeamRepositoryException {
        ScmChangeSet scmCS = RichRestDTOFactory.eINSTANCE.createScmChangeSet();
        scmCS.setAuthorId(changeSet.getAuthor().getItemId().getUuidValue());
        scmCS.setComment(changeSet.getComment());
        scmCS.setComponentItemId(changeSet.getComponent().getItemId().getUuidValue());
        scmCS.setDateModified(changeSet.getLastUpdatedDate());
        scmCS.setItemId(changeSet.getItemId().getUuidValue());
        // With excludeChanges set, only the header fields above are filled and the change list
        // stays empty.
        if (excludeChanges) {
            return scmCS;
        }
        for (Change change : changeSet.changes()) {
            ScmChange scmChange = RichRestDTOFactory.eINSTANCE.createScmChange();
            scmChange.setItem(createHandle(change.item()));
            scmChange.setBeforeStateId(getState(change.getBefore()));
            scmChange.setAfterStateId(getState(change.getAfter()));
            scmChange.setChangeType(change.getKind());
            scmCS.getChanges().add(scmChange);
        }
        return scmCS;
    }

    /**
     * Pairs a history hash with either a live component entry or a baseline; isLive is true when
     * an entry is present, and isSane is false only when both entry and baseline are null.
     */
    protected static class HashPlus {

        private final String hash;

        private final ComponentEntry entry;

        private final IBaselineHandle baseline;

        public String getHash() {
            return hash;
        }

        protected ComponentEntry getEntry() {
            return entry;
        }

        protected IBaselineHandle getBaseline() {
            return baseline;
        }

        public boolean isLive() {
            if (getEntry() != null) {
                return true;
            }
            return false;
        }

        public boolean isSane() {
            if (getEntry() == null && getBaseline() == null) {
                return false;
            }

            return true;
        }

        public HashPlus(String hashValue, ComponentEntry componentEntry, IBaselineHandle baselineHandle) {
            hash = hashValue;
            entry = componentEntry;
            baseline = baselineHandle;
        }
    }

    public ScmPathList getPaths(ParmsGetPaths parms) throws TeamRepositoryException {
        final IManagedItemHandle context = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
        final IComponentHandle componentHandle = asComponentHandle(parms.componentItemId);
        // The context item and the component must form a valid pair before any transaction is
        // started.
        if (!isValidContext(context, componentHandle)) throw new TeamRepositoryException(new IllegalArgumentException());

        final IVersionableHandle[] versionHandles = processVersionableItems(parms.versionableItemTypes,
                parms.versionableItemNamespaces,
                parms.versionableItemIds);

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmPathList>() {
            @Override
            public ScmPathList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                ScmPathList result = RichRestDTOFactory.eINSTANCE.createScmPathList();
                HashPlus hashPlus = getHistoryHash(rtc, context, componentHandle);
                ConfigurationHandle config = getConfiguration(rtc, hashPlus);
                DetermineAncestorHintsOperation.HistoryTriple triple = createHistoryTriple(rtc, hashPlus);
                DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, config, triple, versionHandles);
                // The ancestor reports line up by index with versionHandles, so report i describes
                // versionable i.
                IAncestorReport[] ancestors = op.run(null);
                for (int index = 0; index < ancestors.length; index++) {
                    IAncestorReport ar = ancestors[index];
                    List<INameItemPair> nameItemPairs = ar.getNameItemPairs();
                    int pairSize = nameItemPairs.size();
                    // The first name item pair is left out of the path, so the segment array holds
                    // one entry fewer than the pairs; for example 4 pairs give 3 segments. An
                    // empty pair list gives no segments.
                    String path[] = (pairSize == 0) ? new String[0] : new String[pairSize - 1];
                    for (int i = 1; i < pairSize; i++) {
                        INameItemPair pair = (INameItemPair) nameItemPairs.get(i);
                        path[i - 1] = pair.getName();
                    }
                    IVersionableHandle vh = versionHandles[index];
                    ScmPath scmPath = RichRestDTOFactory.eINSTANCE.createScmPath();
                    ScmHandle handle = RichRestDTOFactory.eINSTANCE.createScmHandle();
                    handle.setItemId(vh.getItemId().getUuidValue());
                    handle.setItemNamespace(vh.getItemType().getNamespaceURI());
                    handle.setItemType(vh.getItemType().getName());
                    scmPath.setVersionable(handle);
                    // With no pairs, nothing is added and the path has no segments.
                    if (pairSize > 0) {
                        scmPath.getSegments().addAll(Arrays.asList(path));
                    }
                    result.getPaths().add(scmPath);
                }

                return result;
            }
        }, null, null);
    }

    public ScmVersionablePathList getVersionablePaths(ParmsGetPaths parms) throws TeamRepositoryException {
        final IManagedItemHandle context = (IManagedItemHandle) extractHandle(parms.contextItemType, parms.contextItemNamespace, parms.contextItemId);
        final IComponentHandle componentHandle = asComponentHandle(parms.componentItemId);
        if (!isValidContext(context, componentHandle)) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        final IVersionableHandle[] versionHandles = processVersionableItems(parms.versionableItemTypes,
                parms.versionableItemNamespaces,
                parms.versionableItemIds);

        return runInTransaction(true, new IScmTransactionContextRunnable<ScmVersionablePathList>() {
            @Override
            public ScmVersionablePathList run(ScmTransactionContext rtc, IRepositoryProgressMonitorHandle monitor)
                    throws TeamRepositoryException {
                ScmVersionablePathList result = RichRestDTOFactory.eINSTANCE.createScmVersionablePathList();
                HashPlus hashPlus = getHistoryHash(rtc, context, componentHandle);
                ConfigurationHandle config = getConfiguration(rtc, hashPlus);
                DetermineAncestorHintsOperation.HistoryTriple triple = createHistoryTriple(rtc, hashPlus);
                DetermineAncestorHintsOperation op = new DetermineAncestorHintsOperation(rtc, config, triple, versionHandles);
                IAncestorReport[] ancestors = op.run(null);
                // State selections are looked up in the same configuration the ancestors were
                // computed from, keyed by versionable item id.
                Map<UUID, StateSelection> selections = rtc.retrieveStateSelections(config, Arrays.asList(versionHandles), null, 2);

                for (int index = 0; index < ancestors.length; index++) {
                    IAncestorReport ar = ancestors[index];
                    List nameItemPairs = ar.getNameItemPairs();
                    int pairSize = nameItemPairs.size();
                    String path[] = (pairSize == 0) ? new String[0] : new String[pairSize - 1];
                    for (int i = 1; i < pairSize; i++) {
                        INameItemPair pair = (INameItemPair) nameItemPairs.get(i);
                        path[i - 1] = pair.getName();
                    }
                    IVersionableHandle orig = versionHandles[index];
                    StateSelection ss = selections.get(orig.getItemId());
                    IVersionableHandle vh = null;
                    // When the versionable has no selected state in the configuration, the path is
                    // returned with a null versionable rather than being dropped, so the output
                    // keeps one entry per requested item.
                    if (ss != null && ss.getState() != null) {
                        vh = (IVersionableHandle) ss.getItem().getItemType().createItemHandle(ss.getItem().getItemId(), ss.getState());
                    }
                    ScmVersionablePath scmPath = RichRestDTOFactory.eINSTANCE.createScmVersionablePath();
                    scmPath.setVersionable(vh);
                    if (pairSize > 0) {
                        scmPath.getSegments().addAll(Arrays.asList(path));
                    }
                    result.getPaths().add(scmPath);
                }

                return result;
            }
        }, null, null);
    }

    private IComponentHandle asComponentHandle(String componentItemId)
            throws TeamRepositoryException {

        // A null component id yields a null handle rather than an error; whether that is
        // acceptable is decided by isValidContext.
        IComponentHandle ch = null;
        String componentId = componentItemId;
        if (componentId != null) {
            try {
                UUID id = UUID.valueOf(componentId);
                ch = (IComponentHandle) IComponent.ITEM_TYPE.createItemHandle(id, null);
            } catch (IllegalArgumentException iae) {
                throw new TeamRepositoryException(iae);
            }
        }
        return ch;
    }

    /**
     * The three arrays are parallel and must be non-null and of equal length; entry i of each
     * describes one versionable.
     */
    private IVersionableHandle[] processVersionableItems(String[] itemTypes,
                                                         String[] itemNamespaces,
                                                         String[] itemIds)
            throws TeamRepositoryException {

        if (itemIds == null || itemNamespaces == null || itemTypes == null) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        int length = itemIds.length;

        if (length != itemNamespaces.length) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        if (length != itemTypes.length) {
            throw new TeamRepositoryException(new IllegalArgumentException());
        }

        IVersionableHandle[] versionHandles = new IVersionableHandle[length];

        for (int i = 0; i < length; i++) {
            IItemHandle item = extractHandle(itemTypes[i], itemNamespaces[i], itemIds[i]);
            // Only unmanaged, state-free handles that are versionables are accepted; anything else
            // fails the whole request.
            if (!item.isUnmanaged()) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }

            if (!(item instanceof IVersionableHandle)) {
                throw new TeamRepositoryException(new IllegalArgumentException());
            }

            versionHandles[i] = (IVersionableHandle)item;
        }
        return versionHandles;
    }
}
