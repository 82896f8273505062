/*
 * Imports work-item links and work-item-valued custom attributes from CSV report rows in two
 * phases. In the first phase, handle is called once per imported row. It stores the row's link
 * targets and its workItem and workItemList attribute values under the row's CSV id, and registers
 * the work item as a node in the LinksGraph. Depending on update/replace mode, it then strips or
 * graph-registers existing links and rewrites URI links on the working copy. In the second phase,
 * resolveUnResolvedWorkItems turns the stored ids into handles, saves attribute values per item,
 * adds link edges, removes cycles and saves the remaining links in pages. LinksData and LinksGraph
 * carry state across all calls until clear.
 */
package com.ibm.team.workitem.rcp.core.internal.csv;

import com.ibm.icu.util.StringTokenizer;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.registry.IEndPointDescriptor;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.client.IAuditableClient;
import com.ibm.team.workitem.client.IWorkItemClient;
import com.ibm.team.workitem.client.IWorkItemWorkingCopyManager;
import com.ibm.team.workitem.client.WorkItemOperation;
import com.ibm.team.workitem.client.WorkItemWorkingCopy;
import com.ibm.team.workitem.common.internal.model.WorkItemAttributes;
import com.ibm.team.workitem.common.internal.util.DelegatingItemList;
import com.ibm.team.workitem.common.internal.util.ItemHandleAwareHashSet;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.IWorkItemReferences;
import com.ibm.team.workitem.common.model.WorkItemLinkTypes;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.BugzillaConfiguration;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.BugzillaImportLinkException;
import com.ibm.team.workitem.rcp.core.internal.bugzilla.xml.ReportData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Accumulates per-row data during import and resolves it afterwards, so a reference to a row
 * imported later can still be found in the graph.
 */
public class LinkResolver
{
    private final ITeamRepository fTeamRepository;

    private final IProjectAreaHandle fProjectArea;

    private IWorkItemClient fWorkItemClient;

    private IAuditableClient fAuditableClient;

    /**
     * Two flags written by each handle call: index 0 is update mode, index 1 is replace mode. The
     * resolve phase reads whatever the latest handle call stored, and the field is null until
     * handle has run once.
     */
    private boolean[] fUpdateMode;

    /**
     * Pending per-row data keyed by CSV id: link targets, workItem attribute ids and workItemList
     * attribute id lists, waiting for the resolve phase.
     */
    private LinksData fLinksData;

    /**
     * Graph of work items (CSV rows and repository items) and their links, used to find cycles and
     * to produce the final set of links to save.
     */
    private LinksGraph fLinksGraph;

    private IWorkItemWorkingCopyManager fWorkingCopyManager;

    private final BugzillaConfiguration fConfiguration;

    /**
     * Takes repository, project area and client libraries from the configuration; the same
     * working-copy manager is used for every connect/disconnect in the resolve phase.
     */
    public LinkResolver(BugzillaConfiguration configuration)
    {
        fConfiguration = configuration;
        fTeamRepository = configuration.getTeamRepository();
        fProjectArea = configuration.getProjectArea();
        fWorkItemClient = (IWorkItemClient) fTeamRepository.getClientLibrary(IWorkItemClient.class);
        fAuditableClient = (IAuditableClient) fTeamRepository.getClientLibrary(IAuditableClient.class);
        fWorkingCopyManager = fWorkItemClient.getWorkItemWorkingCopyManager();
        fLinksData = new LinksData();
        fLinksGraph = new LinksGraph(fWorkItemClient);
    }

    /**
     * First-phase entry for one row: records what must be resolved later. The only repository-side
     * change made directly is to the working copy's references (removals in replace mode, and URI
     * links).
     */
    public void handle(WorkItemWorkingCopy sourceWorkingCopy, ReportData data, boolean isUpdate, boolean isReplace,
            IProgressMonitor monitor) throws TeamRepositoryException
    {
        // Replaced on every call, so the mode seen during resolveUnResolvedWorkItems is that of
        // the last row handled.
        this.fUpdateMode = new boolean[] {isUpdate, isReplace};
        if (monitor.isCanceled())
        {
            return;
        }

        // The handle becomes the graph node for this row, keyed below by the CSV id rather than
        // the repository id.
        IWorkItemHandle handle = (IWorkItemHandle) sourceWorkingCopy.getWorkItem().getItemHandle();

        // Get the ID from the CSV file
        String sourceId = getCsvId(data, monitor);
        if (sourceId == null)
        {
            /*
             * We couldn't get the ID from the CSV file for some reason
             * so just go with the one from the WorkItem
             */
            sourceId = String.valueOf(sourceWorkingCopy.getWorkItem().getId());
        }

        // Only custom attributes of type workItemList whose column is present in the row produce
        // entries; empty results are not stored.
        List<UnresolvedWorkItemList> workingItemListAttributes = getWorkingItemListAttributes(sourceWorkingCopy, data,
                monitor);
        if (!workingItemListAttributes.isEmpty())
        {
            fLinksData.addWorkItemLists(sourceId, workingItemListAttributes);
        }

        List<UnresolvedWorkItem> workingItemAttributes = getWorkingItemAttributes(sourceWorkingCopy, data, monitor);
        if (!workingItemAttributes.isEmpty())
        {
            fLinksData.addWorkItems(sourceId, workingItemAttributes);
        }

        // Links are stored even when the list is empty, unlike the attribute lists above.
        fLinksData.addLinks(sourceId, data.links);

        // Registering the node here lets later rows and resolve-phase lookups find this item by
        // its CSV id, e.g. a reference "#5" in another row.
        fLinksGraph.addNode(handle, sourceId);

        // Cut all existing links
        if (isUpdate && isReplace)
        {
            // Only link types that occur in this row's links are cleared; links of other types on
            // the item stay.
            removeExistingLinksFromRepository(sourceWorkingCopy, data, fAuditableClient, monitor);
        }
        // Copy all existing links to the LinkGraph (for later cycle and duplicate detection)
        else if (isUpdate && !isReplace)
        {
            // add repository links for cycle removal (update mode)
            addExistingLinksToCsvGraph(sourceWorkingCopy, monitor);
        }

        // Always add all URILinks
        addURILinks(sourceWorkingCopy, data, monitor);
    }

    /**
     * Second phase; must run after every row has gone through handle, since it reads the update
     * mode and the data those calls collected. Progress is split 800/70/30/100 out of 1000 for
     * nodes, cycle removal, edge collection and saving.
     */
    public void resolveUnResolvedWorkItems(IProgressMonitor monitor) throws TeamRepositoryException
    {
        /*
         * Add links and workitem references between external repository-located workitems to the graph.
         * Within bugzilla import named repository-located because they are not processed and first
         * identified by the csv files.
         */
        addRepositoryNodesToGraph(monitor);

        // Collects statuses from all nodes and pages so one failure does not stop the rest; it is
        // inspected only at the end.
        MultiStatus result = new MultiStatus("com.ibm.team.workitem.rcp.core", -1, null, null); //$NON-NLS-1$

        SubMonitor resolveProgress = SubMonitor.convert(monitor, 1000);

        SubMonitor nodesProgress = resolveProgress.newChild(800);
        nodesProgress.setWorkRemaining(fLinksGraph.getNumberOfNodes());
        resolveProgress.subTask(Messages.LinkResolver_RESOLVING_LINKS);
        Iterator<IWorkItemHandle> it = fLinksGraph.getNodes();
        // Each node gets one tick of the 800-unit child; cancellation stops before the next node
        // but keeps whatever was already saved.
        while (it.hasNext() && !nodesProgress.isCanceled())
        {
            boolean connected = false;
            IWorkItemHandle sourceHandle = it.next();
            SubMonitor nodeProgress = nodesProgress.newChild(1);
            try
            {
                // ID_PROFILE is enough here: the attribute resolution only needs the id, and
                // setValue plus save work on the connected working copy.
                fWorkingCopyManager.connect(sourceHandle, IWorkItem.ID_PROFILE, nodeProgress);
                connected = true;
                WorkItemWorkingCopy source = fWorkingCopyManager.getWorkingCopy(sourceHandle);

                String sourceId = fLinksGraph.getCsvId(sourceHandle);
                if (sourceId == null)
                {
                    sourceId = String.valueOf(source.getWorkItem().getId());
                }

                // Attribute values are resolved and saved before resolveLinks, which only adds
                // graph edges; the links themselves are saved after cycle removal.
                result.add(resolveWorkItemLists(source, sourceId, nodeProgress));
                result.add(resolveWorkItems(source, sourceId, nodeProgress));
                result.add(source.save(nodeProgress));

                result.add(resolveLinks(sourceHandle, sourceId));
            }
            catch (TeamRepositoryException ex)
            {
                // A repository failure for one node becomes an ERROR child and the loop goes on to
                // the next node.
                result.add(new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", -1, ex.getLocalizedMessage(), ex)); //$NON-NLS-1$
            }
            finally
            {
                // Disconnect only when connect succeeded, so a failed connect does not release a
                // working copy that was never obtained.
                if (connected)
                {
                    fWorkingCopyManager.disconnect(sourceHandle);
                }
            }
        }

        // Only snapshot the deleted links atm.
        Set<ILink> removedLinks = new LinkedHashSet<ILink>();
        resolveProgress.subTask(Messages.LinkResolver_DETECTING_CYCLES);
        // Cycle removal runs over all edges gathered so far, including repository links added in
        // update mode, before any link is written.
        result.add(fLinksGraph.removeCycles(removedLinks, resolveProgress.newChild(70)));

        resolveProgress.subTask(Messages.LinkResolver_CREATING_LINKS);
        // The edges left after cycle removal are the links to create.
        Set<ILink> allValidEdges = fLinksGraph.getEdges(resolveProgress.newChild(30));
        Iterator<ILink> validEdgesIterator = allValidEdges.iterator();

        // Save 20 links at a time
        int perPage = 20;
        // Integer division: 45 edges give a work remaining of 2, while the loop runs three pages
        // of 20, 20 and 5.
        SubMonitor linksProgress = resolveProgress.newChild(100);
        linksProgress.setWorkRemaining(allValidEdges.size() / perPage);
        resolveProgress.subTask(Messages.LinkResolver_SAVING_LINKS);
        while (validEdgesIterator.hasNext() && !linksProgress.isCanceled())
        {
            List<ILink> pagedChanges = new ArrayList<ILink>(perPage);
            // Fills one page with up to perPage links; the last page takes whatever remains.
            for (int idx = 0; idx < perPage && validEdgesIterator.hasNext(); idx++)
            {
                pagedChanges.add(validEdgesIterator.next());
            }
            try
            {
                // A failing page adds an ERROR and the next page is still attempted.
                saveLinks(pagedChanges, linksProgress.newChild(1));
            }
            catch (TeamRepositoryException ex)
            {
                result.add(new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", -1, ex.getLocalizedMessage(), ex)); //$NON-NLS-1$
            }
        }
        // Warnings alone (for example unresolved targets) do not raise the exception; only an
        // aggregate severity of CANCEL or ERROR does.
        if (result.getSeverity() == IStatus.CANCEL || result.getSeverity() == IStatus.ERROR)
        {
            throw createBugzillaImportLinkException(result);
        }
    }

    /**
     * Builds the exception from the top-level children of the aggregate status, keeping only those
     * with ERROR or WARNING severity. A nested MultiStatus is kept or dropped as a whole, based on
     * its own severity.
     */
    private BugzillaImportLinkException createBugzillaImportLinkException(MultiStatus status)
    {
        MultiStatus filteredStatus = new MultiStatus("com.ibm.team.workitem.rcp.core", -1, null, null); //$NON-NLS-1$
        for (IStatus current : status.getChildren())
        {
            if (current.getSeverity() == IStatus.ERROR || current.getSeverity() == IStatus.WARNING)
            {
                filteredStatus.add(current);
            }
        }
        return new BugzillaImportLinkException(fTeamRepository, filteredStatus, filteredStatus.getException());
    }

    /**
     * Writes one page of links by adding each link's target reference to its source work item
     * under the source-side endpoint. The source handles array is built in the same order as
     * linksToSave so positions match.
     */
    private void saveLinks(final List<ILink> linksToSave, IProgressMonitor monitor) throws TeamRepositoryException
    {
        IWorkItemHandle[] sourceHandles = new IWorkItemHandle[linksToSave.size()];
        for (int i = 0; i < linksToSave.size(); i++)
        {
            // Every saved edge is expected to have an item reference on its source side pointing
            // at a work item; the cast relies on that.
            sourceHandles[i] = (IWorkItemHandle) ((IItemReference) linksToSave.get(i).getSourceRef()).getReferencedItem();
        }
        // Each source work item gets the link at the same position in the list
        WorkItemOperation operation = new WorkItemOperation(Messages.LinkResolver_SAVING_LINKS, IWorkItem.FULL_PROFILE)
        {
            // Advances once per execute call, so the n-th call takes the n-th link from
            // linksToSave.
            private int index = 0;

            @Override
            protected void execute(WorkItemWorkingCopy workingCopy, IProgressMonitor monitor)
                    throws TeamRepositoryException
            {
                super.execute(workingCopy, monitor);
                // super.execute runs first, then the link is added to the working copy the
                // operation hands over, which it saves for the whole page.
                ILink linkToSave = linksToSave.get(index++);
                workingCopy.getReferences().add(linkToSave.getOtherEndpointDescriptor(linkToSave.getSourceRef()),
                        linkToSave.getTargetRef().makeClone());
            }
        };
        // FULL_PROFILE is passed to the operation, unlike the ID_PROFILE used elsewhere in this
        // class.
        operation.run(sourceHandles, monitor);
    }

    /**
     * Update-without-replace mode: keeps existing repository links but mirrors them into the
     * graph, so cycle detection and duplicate handling also see them.
     */
    private void addExistingLinksToCsvGraph(WorkItemWorkingCopy sourceWorkingCopy, IProgressMonitor monitor)
    {
        IWorkItemReferences itemReferences = sourceWorkingCopy.getReferences();
        List<IEndPointDescriptor> referenceTypes = itemReferences.getTypes();
        for (IEndPointDescriptor type : referenceTypes)
        {
            // URI references have no work item on the other end, so only item references are
            // mirrored.
            if (!type.isItemReference())
            {
                continue;
            }
            for (IReference reference : itemReferences.getReferences(type))
            {
                ILink link = reference.getLink();
                // Null when the other end is not a work item; such links are skipped.
                IWorkItemHandle targetHandle = getTargetWorkItem(link, sourceWorkingCopy.getWorkItem());
                if (targetHandle == null)
                {
                    continue;
                }

                try
                {
                    // Resolved only to get the numeric id, which becomes the node key for the
                    // external item.
                    IWorkItem target = (IWorkItem) fWorkItemClient.getAuditableCommon().resolveAuditable(targetHandle,
                            IWorkItem.ID_PROFILE, monitor);

                    // If the other end cannot be resolved, the link is silently left out of the
                    // graph but stays in the repository.
                    fLinksGraph.addExternalNode(targetHandle, String.valueOf(target.getId()));
                    // add the repository link
                    fLinksGraph.addEdgeToRepositoryItem(sourceWorkingCopy.getWorkItem(), link.getLinkTypeId(),
                            target, link.getThisEndpointDescriptor(reference).isTarget(), true);
                }
                catch (TeamRepositoryException e)
                {
                    // ignore link
                }
            }

        }
    }

    /**
     * Public so callers can clear links per row. It removes, for each endpoint descriptor used by
     * the row's links, all existing references of that type (both ends for symmetric types). The
     * auditableClient and monitor arguments are not used.
     */
    public void removeExistingLinksFromRepository(WorkItemWorkingCopy workingCopy, ReportData data,
            IAuditableClient auditableClient, IProgressMonitor monitor) throws TeamRepositoryException
    {
        IWorkItemReferences references = workingCopy.getReferences();

        // Only the map's keys are read here, giving each descriptor once even when several links
        // share it.
        Map<IEndPointDescriptor, List<UnresolvedLink>> map = mapEndpointToUnresolvedLink(data);
        for (Map.Entry<IEndPointDescriptor, List<UnresolvedLink>> entry : map.entrySet())
        {
            IEndPointDescriptor descriptor = entry.getKey();
            List<IReference> existingLinks = getReferences(descriptor, references);
            for (IReference referenceToDelete : existingLinks)
            {
                references.remove(referenceToDelete);
            }
        }
    }

    /**
     * Groups the row's links by endpoint descriptor, keeping their order within each group. An
     * empty link list gives an empty map.
     */
    private Map<IEndPointDescriptor, List<UnresolvedLink>> mapEndpointToUnresolvedLink(ReportData data)
    {
        Map<IEndPointDescriptor, List<UnresolvedLink>> map = new HashMap<IEndPointDescriptor, List<UnresolvedLink>>();
        List<UnresolvedLink> links = data.links;
        for (UnresolvedLink link : links)
        {
            List<UnresolvedLink> linksForDescriptor = map.get(link.getDescriptor());
            if (linksForDescriptor == null)
            {
                linksForDescriptor = new ArrayList<UnresolvedLink>();
                map.put(link.getDescriptor(), linksForDescriptor);
            }
            linksForDescriptor.add(link);
        }
        return map;
    }

    /**
     * Collects, for each custom attribute of type workItemList present in the row, its identifier
     * and the referenced ids parsed from the cell. The column is matched by display name first,
     * then by identifier.
     */
    private List<UnresolvedWorkItemList> getWorkingItemListAttributes(WorkItemWorkingCopy workingCopy, ReportData data,
            IProgressMonitor monitor) throws TeamRepositoryException
    {
        List<UnresolvedWorkItemList> unresolvedWorkItemListReferences = new ArrayList<UnresolvedWorkItemList>();
        IAuditableClient auditableClient = (IAuditableClient) workingCopy.getTeamRepository().getClientLibrary(
                IAuditableClient.class);

        // Each custom attribute is resolved from the server one at a time with LARGE_PROFILE so
        // that its type and display name can be read.
        for (IAttributeHandle customAttributeHandle : workingCopy.getWorkItem().getCustomAttributes())
        {
            IAttribute workItemListAttribute = null;
            try
            {
                workItemListAttribute = (IAttribute) auditableClient.resolveAuditable(customAttributeHandle,
                        IAttribute.LARGE_PROFILE, monitor);
            }
            catch (TeamRepositoryException e)
            {
                // if the attribute does not exist we cannot handle it here.
                continue;
            }
            if (workItemListAttribute.getAttributeType().equals("workItemList")) //$NON-NLS-1$
            {
                if (data.exists(workItemListAttribute.getDisplayName())
                        || data.exists(workItemListAttribute.getIdentifier()))
                {
                    // If both the display name and the identifier exist as columns, the
                    // display-name column wins.
                    String attributeName = data.exists(workItemListAttribute.getDisplayName()) ? workItemListAttribute.getDisplayName()
                            : workItemListAttribute.getIdentifier();

                    // The attribute identifier, not the display name, is stored, because the
                    // resolve phase looks the attribute up again by id.
                    unresolvedWorkItemListReferences.add(new UnresolvedWorkItemList(workItemListAttribute
                            .getIdentifier(), splitWorkingItemList(data.getString(attributeName))));
                }
            }
        }
        return unresolvedWorkItemListReferences;
    }

    /**
     * Same as the list variant but for single-valued workItem attributes. A cell such as "#42" is
     * stored as "42"; a cell without a leading '#' is stored as null, and the attribute is then
     * cleared during resolution.
     */
    private List<UnresolvedWorkItem> getWorkingItemAttributes(WorkItemWorkingCopy workingCopy, ReportData data,
            IProgressMonitor monitor) throws TeamRepositoryException
    {
        List<UnresolvedWorkItem> unresolvedWorkItemReferences = new ArrayList<UnresolvedWorkItem>();
        IAuditableClient auditableClient = (IAuditableClient) workingCopy.getTeamRepository().getClientLibrary(
                IAuditableClient.class);

        for (IAttributeHandle customAttributeHandle : workingCopy.getWorkItem().getCustomAttributes())
        {
            IAttribute workItemAttribute = null;
            try
            {
                workItemAttribute = (IAttribute) auditableClient.resolveAuditable(customAttributeHandle,
                        IAttribute.LARGE_PROFILE, monitor);
            }
            catch (TeamRepositoryException e)
            {
                // if the attribute does not exist we cannot handle it here.
                continue;
            }
            if (workItemAttribute.getAttributeType().equals("workItem")) //$NON-NLS-1$
            {
                if (data.exists(workItemAttribute.getDisplayName()) || data.exists(workItemAttribute.getIdentifier()))
                {
                    String attributeName = data.exists(workItemAttribute.getDisplayName()) ? workItemAttribute.getDisplayName()
                            : workItemAttribute.getIdentifier();

                    unresolvedWorkItemReferences.add(new UnresolvedWorkItem(workItemAttribute.getIdentifier(),
                            getItemId(data.getString(attributeName))));
                }
            }
        }
        return unresolvedWorkItemReferences;
    }

    /**
     * Applies every stored workItemList value for this CSV id to the connected working copy. If
     * the id has no stored lists, the result is an empty status that adds nothing to the aggregate
     * severity.
     */
    private IStatus resolveWorkItemLists(WorkItemWorkingCopy source, String sourceId, IProgressMonitor monitor)
    {
        MultiStatus result = new MultiStatus("com.ibm.team.workitem.rcp.core", -1, null, null); //$NON-NLS-1$
        List<UnresolvedWorkItemList> workItemLists = fLinksData.getWorkItemLists(sourceId);
        // An exception in one attribute becomes an ERROR child and the remaining attributes are
        // still applied.
        if (workItemLists != null)
        {
            for (UnresolvedWorkItemList curItemList : workItemLists)
            {
                try
                {
                    result.add(setWorkItemListAttributes(source, curItemList, monitor));
                }
                catch (TeamRepositoryException ex)
                {
                    result
                            .add(new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", -1, ex //$NON-NLS-1$
                                    .getLocalizedMessage(), ex));
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Single-valued counterpart of resolveWorkItemLists, with the same error handling per
     * attribute.
     */
    private IStatus resolveWorkItems(WorkItemWorkingCopy source, String sourceId, IProgressMonitor monitor)
    {
        MultiStatus result = new MultiStatus("com.ibm.team.workitem.rcp.core", -1, null, null); //$NON-NLS-1$
        List<UnresolvedWorkItem> workItems = fLinksData.getWorkItems(sourceId);
        if (workItems != null)
        {
            for (UnresolvedWorkItem curItem : workItems)
            {
                try
                {
                    result.add(setWorkItemAttribute(source, curItem, monitor));
                }
                catch (TeamRepositoryException ex)
                {
                    result
                            .add(new Status(IStatus.ERROR, "com.ibm.team.workitem.rcp.core", -1, ex //$NON-NLS-1$
                                    .getLocalizedMessage(), ex));
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Adds the row's stored links to the graph as edges from this source handle; nothing is saved
     * here.
     */
    private IStatus resolveLinks(IWorkItemHandle sourceHandle, String sourceId)
    {
        MultiStatus result = new MultiStatus("com.ibm.team.workitem.rcp.core", -1, null, null); //$NON-NLS-1$
        for (LinksData.LinkElement link : fLinksData.getLinks(sourceId))
        {
            try
            {
                // The target is given as a CSV id, so the graph resolves it against rows or
                // external items registered under that id.
                result.add(fLinksGraph.addEdgeToCsvItem(sourceHandle, link.getLinkTypeId(), link.getTargetId(), link
                        .isTargetLink()));
            }
            catch (TeamRepositoryException e)
            {
                // A failing edge becomes a WARNING naming the link type and both ids, so one
                // unresolvable target does not make the import fail.
                String missingLinkMessage = NLS.bind(Messages.LinkResolver_ERROR_ADDING_LINK_MESSAGE, link
                        .getLinkTypeId(), new Object[] {sourceId, link.getTargetId()});
                result.add(new Status(IStatus.WARNING, "com.ibm.team.workitem.rcp.core", missingLinkMessage)); //$NON-NLS-1$
            }
        }
        return result;
    }

    /**
     * Puts work items that LinksData knows only by id into the graph as external nodes, looking
     * each one up in the repository. In update mode it also brings in their existing links.
     */
    private void addRepositoryNodesToGraph(IProgressMonitor monitor) throws TeamRepositoryException
    {
        // keeps track of the items already added, so we are not trying to add the same item more then once.
        ItemHandleAwareHashSet<IWorkItemHandle> externalAddedItems = new ItemHandleAwareHashSet<IWorkItemHandle>();
        // Cancellation is checked per id, so ids already processed stay in the graph.
        for (String externalNodeId : fLinksData.getExternalElementIds())
        {
            if (monitor.isCanceled())
            {
                break;
            }
            int targetId;
            try
            {
                // Non-numeric ids cannot be repository ids and are skipped; e.g. "abc" is ignored,
                // "17" is looked up as item 17.
                targetId = Integer.valueOf(externalNodeId);
            }
            catch (NumberFormatException e)
            {
                continue;
            }
            // A null result (no such item) leaves the id out of the graph; edges to it will then
            // fail in resolveLinks with a warning.
            IWorkItem repositoryWorkItem = fWorkItemClient.findWorkItemById(targetId,
                    IWorkItem.ID_AND_REFERENCES_PROFILE, monitor);
            if (repositoryWorkItem != null)
            {
                fLinksGraph.addExternalNode((IWorkItemHandle) repositoryWorkItem.getItemHandle(), externalNodeId);
                addExtendedLinksFromRepository(repositoryWorkItem, externalAddedItems, monitor);
            }
        }
    }

    /**
     * Records the item as processed and, in update mode only, adds an edge for each of its links
     * whose other end is a work item not processed yet. For links between two external items A and
     * B, the edge is added while A is processed and skipped while B is processed.
     */
    private void addExtendedLinksFromRepository(IWorkItemHandle repositoryWorkItem,
            ItemHandleAwareHashSet<IWorkItemHandle> externalAddedItems, IProgressMonitor monitor)
            throws TeamRepositoryException
    {
        if (monitor.isCanceled())
        {
            return;
        }
        // Added before the update check, so the item counts as processed even in plain import
        // mode.
        externalAddedItems.add(repositoryWorkItem);
        if (!isUpdate())
        {
            return;
        }
        Set<IWorkItemHandle> newHandlesToAdd = new HashSet<IWorkItemHandle>();
        try
        {
            // Needs ID_AND_REFERENCES_PROFILE because the references are read from the working
            // copy.
            fWorkingCopyManager.connect(repositoryWorkItem, IWorkItem.ID_AND_REFERENCES_PROFILE, monitor);
            WorkItemWorkingCopy repositoryWorkingCopy = fWorkingCopyManager.getWorkingCopy(repositoryWorkItem);
            IWorkItemReferences itemReferences = repositoryWorkingCopy.getReferences();
            for (IEndPointDescriptor type : itemReferences.getTypes())
            {
                for (IReference reference : itemReferences.getReferences(type))
                {
                    ILink link = reference.getLink();
                    IWorkItemHandle targetHandle = getTargetWorkItem(link, repositoryWorkItem);
                    // Only items processed as roots earlier are in externalAddedItems; targets
                    // reached here are not added to it.
                    if (targetHandle != null && !externalAddedItems.contains(targetHandle))
                    {
                        newHandlesToAdd.add(targetHandle);
                        IWorkItem target = null;
                        try
                        {
                            target = (IWorkItem) fWorkItemClient.getAuditableCommon().resolveAuditable(targetHandle,
                                    IWorkItem.ID_PROFILE, monitor);
                        }
                        catch (TeamRepositoryException e)
                        {
                            newHandlesToAdd.remove(targetHandle);
                            continue;
                        }
                        if (target == null)
                        {
                            newHandlesToAdd.remove(targetHandle);
                            continue;
                        }

                        // The target is added as an external node under its repository id, so
                        // later steps can find it by that id.
                        fLinksGraph.addExternalNode(targetHandle, String.valueOf(target.getId()));
                        // add the ILink to the graph
                        fLinksGraph.addEdgeToRepositoryItem(repositoryWorkingCopy.getWorkItem(), link.getLinkTypeId(),
                                target, link.getThisEndpointDescriptor(reference).isTarget(), true);
                    }
                }
            }
        }
        finally
        {
            // Runs whenever the try block was entered, releasing the working copy after its
            // references were read.
            fWorkingCopyManager.disconnect(repositoryWorkItem);
        }
    }

    /**
     * Returns the work item at the other end of a link as seen from sourceWorkItem. If the target
     * end is sourceWorkItem itself, the source end is returned instead. The result is null when
     * that other end is not a work item handle.
     */
    private IWorkItemHandle getTargetWorkItem(ILink link, IWorkItemHandle sourceWorkItem)
    {
        IWorkItemHandle targetHandle = null;
        Object targetObject = link.getTargetRef().resolve();
        if (targetObject instanceof IWorkItemHandle)
        {
            targetHandle = (IWorkItemHandle) targetObject;
        }
        if (sourceWorkItem.sameItemId(targetHandle))
        {
            Object sourceObject = link.getSourceRef().resolve();
            if (sourceObject instanceof IWorkItemHandle)
            {
                targetHandle = (IWorkItemHandle) sourceObject;
            }
            else
            {
                targetHandle = null;
            }
        }
        return targetHandle;
    }

    /**
     * Reads this row's ID column. With a configured mapping, the value goes through it; otherwise
     * the column is found by the ID attribute's display name. Returns null when the project area
     * has no ID attribute.
     */
    private String getCsvId(ReportData data, IProgressMonitor monitor) throws TeamRepositoryException
    {
        IAttribute idAttribute = fWorkItemClient.findAttribute(fProjectArea, WorkItemAttributes
                .getAttributeId(WorkItemAttributes.ID), monitor);
        if (idAttribute != null)
        {
            return (fConfiguration.getMapping() != null) ? fConfiguration.getMapping().getDataString(idAttribute, data,
                    WorkItemAttributes.ID.getStringIdentifier())
                    : data.getString(idAttribute.getDisplayName());
        }
        return null;
    }

    /**
     * Replaces URI links of the types this row uses: first every existing reference of each such
     * type is removed, then each URI link in the row is added. Types the row does not mention stay
     * as they are. An empty list changes nothing.
     */
    private void addURILinks(WorkItemWorkingCopy workItem, ReportData data, IProgressMonitor monitor)
            throws TeamRepositoryException
    {
        List<URILink> uriLinks = data.uriLinks;
        IWorkItemReferences references = workItem.getReferences();

        // Ensures each descriptor is cleared once even when several URI links share it.
        List<IEndPointDescriptor> handledDescriptors = new ArrayList<IEndPointDescriptor>();
        {
            for (URILink link : uriLinks)
            {
                IEndPointDescriptor descriptor = link.getDescriptor();
                if (handledDescriptors.contains(descriptor))
                {
                    continue;
                }
                handledDescriptors.add(descriptor);

                List<IReference> existingLinks = getReferences(descriptor, references);
                for (IReference existingLink : existingLinks)
                {
                    references.remove(existingLink);
                }
            }
        }
        {
            // Added only after all removals, so a link added for one type cannot be removed by a
            // later removal of the same type.
            for (URILink link : uriLinks)
            {
                IEndPointDescriptor descriptor = link.getDescriptor();
                references.add(descriptor, IReferenceFactory.INSTANCE.createReferenceFromURI(link.getLink()));
            }
        }
    }

    /**
     * Builds the list value for one workItemList attribute from the stored ids. In replace mode it
     * starts empty; otherwise it starts from the attribute's current value, so new references are
     * appended. Each id is resolved as a CSV row first, then as a repository id. Unknown ids only
     * produce warnings.
     */
    private IStatus setWorkItemListAttributes(WorkItemWorkingCopy sourceWorkItem,
            UnresolvedWorkItemList unresolvedWorkItemList, IProgressMonitor monitor) throws TeamRepositoryException
    {
        IAttribute foundAttribute = fWorkItemClient.findAttribute(fProjectArea, unresolvedWorkItemList
                .getAttributeId(), monitor);
        if (foundAttribute == null)
        {
            String missingAttributeMessage = NLS.bind(Messages.LinkResolver_INVALID_TARGET_ATTRIBUTE,
                    unresolvedWorkItemList.getAttributeId());
            return new Status(IStatus.WARNING, "com.ibm.team.workitem.rcp.core", missingAttributeMessage); //$NON-NLS-1$
        }
        MultiStatus result = new MultiStatus("com.ibm.team.workitem.rcp.core", -1, null, null); //$NON-NLS-1$
        DelegatingItemList<IWorkItemHandle> workItemList = new DelegatingItemList<IWorkItemHandle>(
                new ArrayList<IWorkItemHandle>(), DelegatingItemList.Mode.LIST);
        // fUpdateMode[1] is the replace flag from the latest handle call.
        if (!fUpdateMode[1])
        {
            DelegatingItemList<IWorkItemHandle> attributeListValue = (DelegatingItemList<IWorkItemHandle>) sourceWorkItem
                    .getWorkItem().getValue(foundAttribute);
            workItemList = (attributeListValue != null) ? attributeListValue : workItemList;
        }
        for (Iterator<String> iterator = unresolvedWorkItemList.getReferencedWorkItems().iterator(); iterator
                .hasNext();)
        {
            String referencedWorkItemID = iterator.next();
            // An id registered in the graph as a CSV node takes precedence over a repository item
            // with the same number.
            if (referencedWorkItemID != null
                    && fLinksGraph.hasCsvNode(referencedWorkItemID)
                    && !(new StringBuilder(String.valueOf(sourceWorkItem.getWorkItem().getId())).toString() == referencedWorkItemID)
                    && !monitor.isCanceled())
            {
                IWorkItemHandle workItem = fLinksGraph.getCsvNodeHandle(referencedWorkItemID);
                if (!containsIdenticalWorkItem(workItemList, workItem))
                {
                    workItemList.add(workItem);
                }
            }
            else if (referencedWorkItemID != null && isNumeric(referencedWorkItemID) && !monitor.isCanceled())
            {
                // Ids that are neither CSV nodes nor numeric, e.g. "abc" from a cell "#abc", match
                // neither branch and are dropped without a status.
                IWorkItem workItem;
                try
                {
                    workItem = fWorkItemClient.findWorkItemById(Integer.valueOf(referencedWorkItemID),
                            IWorkItem.ID_PROFILE, monitor);
                }
                catch (TeamRepositoryException e)
                {
                    // create and adding status to notify about invalid work item entry
                    String missingWorkItemMessage = NLS.bind(Messages.LinkResolver_INVALID_TARGET_WORK_ITEM,
                            referencedWorkItemID, new Object[] {unresolvedWorkItemList.getAttributeId()});
                    result.add(new Status(IStatus.WARNING, "com.ibm.team.workitem.rcp.core", missingWorkItemMessage)); //$NON-NLS-1$

                    continue;
                }
                // Both a lookup exception and a null result produce the same WARNING; the
                // attribute is still written with the ids that did resolve.
                if (workItem == null)
                {
                    String missingWorkItemMessage = NLS.bind(Messages.LinkResolver_INVALID_TARGET_WORK_ITEM,
                            referencedWorkItemID, new Object[] {unresolvedWorkItemList.getAttributeId()});
                    result.add(new Status(IStatus.WARNING, "com.ibm.team.workitem.rcp.core", missingWorkItemMessage)); //$NON-NLS-1$

                }
                else
                {
                    IWorkItemHandle repositoryContainedHandle = (IWorkItemHandle) workItem.getItemHandle();
                    if (repositoryContainedHandle != null
                            && !containsIdenticalWorkItem(workItemList, repositoryContainedHandle))
                    {
                        workItemList.add(repositoryContainedHandle);
                    }
                }
            }
        }
        // Copied into a plain ArrayList before setValue, so the attribute receives a list built
        // from the resolved handles.
        ArrayList<IWorkItemHandle> newList = new ArrayList<IWorkItemHandle>();
        if (foundAttribute != null)
        {
            for (IWorkItemHandle iWorkItemHandle : workItemList)
            {
                newList.add(iWorkItemHandle);
            }
            sourceWorkItem.getWorkItem().setValue(foundAttribute, newList);
        }
        return result;
    }

    /**
     * Resolves one workItem attribute value the same way as the list variant: CSV node first, then
     * repository id. If the id is null, cannot be resolved or the operation is cancelled, null is
     * stored, which clears the attribute. A repository id that cannot be found returns a WARNING
     * and leaves the attribute unchanged.
     */
    private IStatus setWorkItemAttribute(WorkItemWorkingCopy sourceWorkItem, UnresolvedWorkItem unresolvedWorkItem,
            IProgressMonitor monitor) throws TeamRepositoryException
    {
        IAttribute foundAttribute = fWorkItemClient.findAttribute(fProjectArea, unresolvedWorkItem.getAttributeId(),
                monitor);
        if (foundAttribute == null)
        {
            String missingAttributeMessage = NLS.bind(Messages.LinkResolver_INVALID_TARGET_ATTRIBUTE,
                    unresolvedWorkItem.getAttributeId());
            return new Status(IStatus.WARNING, "com.ibm.team.workitem.rcp.core", missingAttributeMessage); //$NON-NLS-1$
        }
        IWorkItemHandle referencedWorkItem = null;
        String referencedWorkItemID = unresolvedWorkItem.getReferencedWorkItem();
        if (referencedWorkItemID != null
                && fLinksGraph.hasCsvNode(referencedWorkItemID)
                && !(new StringBuilder(String.valueOf(sourceWorkItem.getWorkItem().getId())).toString() == referencedWorkItemID)
                && !monitor.isCanceled())
        {
            referencedWorkItem = fLinksGraph.getCsvNodeHandle(referencedWorkItemID);
        }
        else if (referencedWorkItemID != null && isNumeric(referencedWorkItemID) && !monitor.isCanceled())
        {
            IWorkItem workItem = null;
            try
            {
                workItem = fWorkItemClient.findWorkItemById(Integer.valueOf(referencedWorkItemID),
                        IWorkItem.ID_PROFILE, monitor);
            }
            catch (TeamRepositoryException e)
            {
                String missingWorkItemMessage = NLS.bind(Messages.LinkResolver_INVALID_TARGET_WORK_ITEM,
                        referencedWorkItemID, new Object[] {unresolvedWorkItem.getAttributeId()});
                return new Status(IStatus.WARNING, "com.ibm.team.workitem.rcp.core", missingWorkItemMessage); //$NON-NLS-1$
            }
            if (workItem == null)
            {
                String missingWorkItemMessage = NLS.bind(Messages.LinkResolver_INVALID_TARGET_WORK_ITEM,
                        referencedWorkItemID, new Object[] {unresolvedWorkItem.getAttributeId()});
                return new Status(IStatus.WARNING, "com.ibm.team.workitem.rcp.core", missingWorkItemMessage); //$NON-NLS-1$
            }
            else
            {
                referencedWorkItem = (IWorkItemHandle) workItem.getItemHandle();
            }
        }
        // Reached with referencedWorkItem still null when neither branch matched, e.g. a cell "42"
        // without '#' stored as null.
        sourceWorkItem.getWorkItem().setValue(foundAttribute, referencedWorkItem);
        return Status.OK_STATUS;
    }

    /**
     * Compares by item id rather than by object, so two different handle instances for the same
     * work item count as duplicates.
     */
    private boolean containsIdenticalWorkItem(List<IWorkItemHandle> workItemList, IWorkItemHandle newlyCreatedWorkItem)
    {
        for (IWorkItemHandle workItemInList : workItemList)
        {
            if (workItemInList.sameItemId(newlyCreatedWorkItem))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Splits the cell at whitespace (the default delimiters of the ICU tokenizer) and keeps only
     * '#'-prefixed tokens, e.g. "#12 #34 56" gives ["12", "34"].
     */
    private List<String> splitWorkingItemList(String concatenatedWorkingItemList)
    {
        List<String> returnedList = new ArrayList<String>();
        StringTokenizer tokenizer = new StringTokenizer(concatenatedWorkingItemList);
        while (tokenizer.hasMoreElements())
        {
            String itemId = getItemId((String) tokenizer.nextToken());
            if (itemId != null)
            {
                returnedList.add(itemId);
            }
        }
        return returnedList;
    }

    /**
     * Strips a leading '#': "#42" gives "42", "#" gives "", and "42" or null gives null.
     */
    private String getItemId(String value)
    {
        if (value != null && value.startsWith("#")) //$NON-NLS-1$
        {
            value = value.substring(1);
            return value;
        }
        return null;
    }

    /**
     * For symmetric link types both endpoint descriptors are collected, since a link of that type
     * may sit on either end. Other types return the references for the given descriptor alone.
     */
    private List<IReference> getReferences(IEndPointDescriptor descriptor, IWorkItemReferences sourceReferences)
    {
        List<IReference> references = new ArrayList<IReference>();
        if (WorkItemLinkTypes.isSymmetric(descriptor))
        {
            references.addAll(sourceReferences.getReferences(descriptor.getLinkType().getSourceEndPointDescriptor()));
            references.addAll(sourceReferences.getReferences(descriptor.getLinkType().getTargetEndPointDescriptor()));
        }
        else
        {
            references = sourceReferences.getReferences(descriptor);
        }
        return references;
    }

    /**
     * Reads the flag from the latest handle call; calling this before any handle call fails on the
     * null array.
     */
    private boolean isUpdate()
    {
        return fUpdateMode[0];
    }

    /**
     * Integer.valueOf accepts an optional sign, so "-3" counts as numeric, while values outside
     * the int range such as "99999999999" do not.
     */
    private boolean isNumeric(String id)
    {
        try
        {
            Integer.valueOf(id);
            return true;
        }
        catch (NumberFormatException e)
        {
            // this is expected if the string is not an integer
            return false;
        }
    }

    /**
     * Drops the graph and all pending row data so the resolver can start a new import; the
     * update-mode flags are left as they are.
     */
    public void clear()
    {
        fLinksGraph.clear();
        fLinksData.clear();
    }

}
