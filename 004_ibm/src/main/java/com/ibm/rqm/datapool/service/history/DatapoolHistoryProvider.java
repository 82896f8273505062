/*
 * Builds history change logs for datapool items: the inherited comparison covers the registered
 * name, description and reference features, and this class adds entries when a variable's
 * suggested type changes between two datapool versions. For each variable present in both
 * versions, computeChanges walks that variable's stored states, caching the state list per
 * variable id in mapItems across calls and clearing it when a call arrives with next set to null.
 * Reference resolution adds readable names for attachments, datapool variables and categories
 * before falling back to the base class.
 */
package com.ibm.rqm.datapool.service.history;

import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolSuggestedType;
import com.ibm.rqm.datapool.common.IDatapoolVariable;
import com.ibm.rqm.datapool.common.model.DatapoolPackage;
import com.ibm.rqm.datapool.service.rest.internal.Messages;
import com.ibm.rqm.integration.common.history.dto.ChangeEntry;
import com.ibm.rqm.integration.common.history.dto.ChangeLog;
import com.ibm.rqm.integration.service.history.AbstractHistoryProvider;
import com.ibm.rqm.integration.service.history.HistoryUtils;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.IDatapoolVariableHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The change entry factory for the datapool artifact
 */
public class DatapoolHistoryProvider extends AbstractHistoryProvider<IDatapool> {

    /**
     * Cache of each variable's state handles, keyed by the variable's item id; created lazily and
     * shared by all computeChanges calls on this instance until a call with next null empties it.
     */
    Map<UUID, List<IAuditableHandle>> mapItems;

    /**
     * Registers the features the inherited change computation compares: name and description as
     * attributes, and data, variables and collections as references, each with a null value.
     */
    protected void activate() {
        attributes.put(DatapoolPackage.eINSTANCE.getDatapool_Name(), null);
        attributes.put(DatapoolPackage.eINSTANCE.getDatapool_Description(), null);
        references.put(DatapoolPackage.eINSTANCE.getDatapool_Data(), null);
        references.put(DatapoolPackage.eINSTANCE.getDatapool_Variables(), null);
        references.put(DatapoolPackage.eINSTANCE.getDatapool_Collections(), null);
    }

    @Override
    public ChangeLog computeChanges(IDatapool predecessor, IDatapool item, IDatapool next)
            throws TeamRepositoryException {
        ChangeLog dto = null;
        // The base log is computed with the caller's predecessor, before a null predecessor is
        // replaced below, and the suggested type entries are appended to it at the end.
        dto = super.computeChanges(predecessor, item, next);
        List<ChangeEntry> entries = new ArrayList<ChangeEntry>();
        if (mapItems == null) {
            mapItems = new HashMap<UUID, List<IAuditableHandle>>();
        }
        // With no predecessor, the code below reads the older variable list and modified time from
        // a freshly created datapool item instead of null.
        if (predecessor == null) {
            synchronized (DatapoolHistoryProvider.class) {
                if (predecessor == null) {
                    predecessor = createPredecessor(item);
                }
            }
        }
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        List<IDatapoolVariableHandle> oldVariables = predecessor.getVariables();
        IDatapoolVariableHandle[] oldVariablesArray = oldVariables
                .toArray(new IDatapoolVariableHandle[oldVariables.size()]);

        List<IDatapoolVariableHandle> variables = item.getVariables();
        IDatapoolVariableHandle[] handles = variables.toArray(new IDatapoolVariableHandle[variables.size()]);

        for (IDatapoolVariableHandle handle : variables) {

            // Only variables whose item id appears in both versions are examined, so added or
            // removed variables produce no suggested type entry here.
            IDatapoolVariableHandle prevHandle = findIn(oldVariablesArray, handle);
            if (prevHandle != null) {
                IDatapoolVariable var = null;
                IDatapoolVariable preVar = null;

                List<IAuditableHandle> allStates = null;

                // States of each variable are fetched once and cached until the last item of the history
                if (mapItems.get(handle.getItemId()) == null) {
                    allStates = fetchAllStatesSorted(handle);
                    mapItems.put(handle.getItemId(), allStates);
                } else {
                    allStates = mapItems.get(handle.getItemId());
                }

                // The loop stops at the first state newer than item, so it relies on states in
                // ascending modified order. Example: states at times 1, 3, 5 and 7, predecessor at
                // 2, item at 5; state 1 only becomes preVar, state 3 is compared with 1, state 5
                // with 3, and state 7 ends the loop.
                for (IAuditableHandle stateH : allStates) {

                    var = (IDatapoolVariable) rSvc.fetchState(stateH, null);

                    // A state counts only if it falls after the predecessor and up to and
                    // including item, so adjacent versions in one walk do not report the same
                    // state change twice.
                    if (var.modified().compareTo(item.modified()) <= 0
                            && var.modified().compareTo(predecessor.modified()) > 0) {

                        if (preVar != null) {

                            // Suggested types are compared by their raw values; an entry is made
                            // only when they differ, naming the variable and the old and new enum
                            // names.
                            if (preVar.getSuggestedType().getSuggestedType() != var.getSuggestedType()
                                    .getSuggestedType()) {

                                ChangeEntry entry = HistoryUtils.doCreateEntry(
                                        Messages.getClientString("History_SuggestedType",
                                                new Object[] { var.getName() }),
                                        IDatapoolSuggestedType.DatapoolSuggestedTypeEnum.get(preVar.getSuggestedType().getSuggestedType())
                                                .name(),
                                        IDatapoolSuggestedType.DatapoolSuggestedTypeEnum.get(var.getSuggestedType().getSuggestedType())
                                                .name());
                                // doCreateEntry can return null, and such results are skipped.
                                if (null != entry) {
                                    entries.add(entry);
                                }
                            }
                        }

                    }
                    if (var.modified().compareTo(item.modified()) > 0) {
                        break;
                    }
                    // preVar advances on every state, including those before the window, so the
                    // first state inside the window is compared with the last state before it.
                    preVar = var;

                }
            }
        }

        dto.getChangeEntries().addAll(entries);
        // A null next ends one history walk, so the cached state lists are dropped and the next
        // walk fetches fresh ones.
        if (next == null) {
            mapItems.clear();
        }

        return dto;
    }

    /**
     * Returns a newly created datapool item; the context argument is not read.
     */
    @Override
    protected IDatapool createPredecessor(IDatapool context) {
        return (IDatapool) IDatapool.ITEM_TYPE.createItem();
    }

    /**
     * Loads the datapool through the inherited initializeItem and returns its name; getArtifactId
     * does the same for the external id.
     */
    public String getArtifactName(IAuditableHandle itemHandle) throws TeamRepositoryException {
        IDatapool datapool = (IDatapool) initializeItem(itemHandle);

        return datapool.getName();
    }

    public String getArtifactId(IAuditableHandle itemHandle) throws TeamRepositoryException {
        IDatapool datapool = (IDatapool) initializeItem(itemHandle);

        return datapool.getExternalId();
    }

    public Class<?> getMessagesClass() {
        return com.ibm.rqm.datapool.service.rest.internal.Messages.class;
    }

    /**
     * Gives attachments, datapool variables and categories a label from getDisplayName plus the
     * item's own name; null handles and every other type go to the base class.
     */
    @Override
    public ResolvedReference resolveItemReference(IItemHandle itemHandle) throws TeamRepositoryException {
        if (itemHandle == null) {
            return super.resolveItemReference(itemHandle);
        }

        // For attachments, return a reference that includes the attachment name
        // so you'll know right away what was attached to what
        if (ItemUtil.isSameItemType(IAttachment.ITEM_TYPE, itemHandle.getItemType())) {
            IAttachment item = (IAttachment) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            return new ResolvedReference(getDisplayName(itemHandle), item.getName());
        }

        if (ItemUtil.isSameItemType(IDatapoolVariable.ITEM_TYPE, itemHandle.getItemType())) {

            IDatapoolVariable var = (IDatapoolVariable) ((IRepositoryItemService) getService(
                    IRepositoryItemService.class)).fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            return new ResolvedReference(getDisplayName(itemHandle), var.getName());
        }

        if (ItemUtil.isSameItemType(ICategory.ITEM_TYPE, itemHandle.getItemType())) {

            ICategory item = (ICategory) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
            // A category needs a second fetch for its category type, whose name goes into the
            // label as display name, the type name in brackets, then a colon.
            ICategoryType type = (ICategoryType) ((IRepositoryItemService) getService(IRepositoryItemService.class))
                    .fetchItem(item.getCategoryType(), IRepositoryItemService.COMPLETE);
            return new ResolvedReference(getDisplayName(itemHandle) + " [" + type.getName() + "]: ", item.getName());
        }

        return super.resolveItemReference(itemHandle);
    }


    /**
     * Linear search matching by item id only, so a handle from another state of the same variable
     * still matches; returns null when none match.
     */
    private IDatapoolVariableHandle findIn(IDatapoolVariableHandle[] handles, IDatapoolVariableHandle handle) {
        for (int i = 0; i < handles.length; i++) {

            if (handle.getItemId().equals(handles[i].getItemId())) {
                return handles[i];
            }

        }
        return null;
    }

}
