/*
 * Persists the progress of an item retriever run through the save, retrieve and delete helpers
 * inherited from AbstractOslcPersistedOptionsUtil. The project area in progress, the item type in
 * progress, the last processed id, the index limit, the undo project area and the undo flag are
 * stored as global options. Completed item types are stored in a big append option. Each of these
 * has its own key and its own save, get and delete method. Item types are written as the namespace
 * URI, a dot and the name, and are read back by splitting at the last dot and looking the parts up
 * in the item type registry.
 */
package com.ibm.rqm.oslc.archive;

import com.ibm.rqm.common.service.IPersistedPropertiesRestService;
import com.ibm.rqm.common.service.IPersistedPropertiesRestService.Scopes;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.rest.IOptionRestService.GlobalCategory;
import com.ibm.rqm.oslc.AbstractOslcPersistedOptionsUtil;
import com.ibm.rqm.string.StringUtils;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

public class OslcPersistedItemRetrieverOptionsUtil extends AbstractOslcPersistedOptionsUtil {

    public OslcPersistedItemRetrieverOptionsUtil(IOptionRestService optionService,
            IPersistedPropertiesRestService persistedService, Log log) {
        super(optionService, persistedService, log);
    }

    public void saveProjectAreaInProgress(String projectAreaUuid) {
        updateOrCreateGlobalOption(
                GlobalCategory.OSLC_PROJECT_AREA_IN_PROGRESS_ITEMRETRIEVER.name(), projectAreaUuid);
    }

    /**
     * Expects a UUID string to have been saved under this key. Surrounding whitespace is trimmed
     * before parsing, and the handle is built with a null state.
     */
    public IProjectAreaHandle getProjectAreaInProgress() {
        String uuid = retrieveGlobalOption(GlobalCategory.OSLC_PROJECT_AREA_IN_PROGRESS_ITEMRETRIEVER
                .name());
        return (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid
                .trim()), null);
    }

    public void deleteProjectAreaInProgress() {
        deleteGlobalOption(GlobalCategory.OSLC_PROJECT_AREA_IN_PROGRESS_ITEMRETRIEVER.name());
    }

    /**
     * A null item type passes null as the value. Otherwise the value is the namespace URI, a dot
     * and the name, which is the form getItemTypeFromFullQualifiedName parses.
     */
    public void saveCurrentItemTypeInProgress(IItemType itemType) {
        String itemTypeFullname = null;
        if (itemType != null) {
            itemTypeFullname = new StringBuilder(String.valueOf(itemType.getNamespaceURI())).append(".").append(
                    itemType.getName()).toString();
        }
        updateOrCreateGlobalOption(GlobalCategory.OLSC_ITEM_TYPE_IN_PROGRESS_ITEMRETRIEVER.name(),
                itemTypeFullname);
    }

    /**
     * Returns null when the option is unset or empty; otherwise returns whatever the registry
     * lookup gives for the stored text.
     */
    public IItemType getCurrentItemTypeInProgress() {
        String itemTypeString = retrieveGlobalOption(GlobalCategory.OLSC_ITEM_TYPE_IN_PROGRESS_ITEMRETRIEVER
                .name());
        return getItemTypeFromFullQualifiedName(itemTypeString);
    }

    public void deleteCurrentItemTypeInProgress() {
        deleteGlobalOption(GlobalCategory.OLSC_ITEM_TYPE_IN_PROGRESS_ITEMRETRIEVER.name());
    }

    /**
     * Adds one entry to the big append option. getCompletedItemTypes later reads the accumulated
     * text back by splitting it at commas.
     */
    public void appendCompletedItemTypes(IItemType completedItemType) {
        // stored as "<namespaceURI>.<name>"
        saveBigAppendOption(Scopes.OSLC_ITEMRETRIEVER_ITEMTYPE_COMPLETED.name(),
                new StringBuilder(String.valueOf(completedItemType.getNamespaceURI())).append(".").append(
                        completedItemType.getName()).toString());
    }

    /**
     * Returns an empty list when nothing is stored. Entries that are empty, or that the registry
     * lookup maps to null, are dropped, so the result can be shorter than the number of stored
     * entries.
     */
    public List<IItemType> getCompletedItemTypes() {
        List<IItemType> itemTypes = new ArrayList<IItemType>();
        String mergedItemTypes = retrieveBigAppendOption(Scopes.OSLC_ITEMRETRIEVER_ITEMTYPE_COMPLETED
                .name());
        if (mergedItemTypes != null) {
            String[] splitItemTypes = mergedItemTypes.split(",");
            for (String itemTypeFullName : splitItemTypes) {
                IItemType itemType = getItemTypeFromFullQualifiedName(itemTypeFullName);
                if (itemType != null) {
                    itemTypes.add(itemType);
                }
            }
        }

        return itemTypes;
    }

    public void deleteCompletedItemTypes() {
        deleteBigOption(Scopes.OSLC_ITEMRETRIEVER_ITEMTYPE_COMPLETED.name());
    }

    public void saveLastProcessedId(int id) {
        updateOrCreateGlobalOption(GlobalCategory.OSLC_ITEM_ID_IN_PROGRESS_ITEMRETRIEVER.name(),
                Integer.toString(id));
    }

    /**
     * Returns -1 when the option is unset or empty. Text that is not a decimal int makes
     * Integer.parseInt throw NumberFormatException.
     */
    public int getLastProcessedId() {
        String id = retrieveGlobalOption(GlobalCategory.OSLC_ITEM_ID_IN_PROGRESS_ITEMRETRIEVER
                .name());
        if (StringUtils.isSet(id)) {
            return Integer.parseInt(id);
        } else {
            return -1;
        }
    }

    public void deleteLastProcessedId() {
        deleteGlobalOption(GlobalCategory.OSLC_ITEM_ID_IN_PROGRESS_ITEMRETRIEVER.name());
    }

    public void saveIndexLimit(int id) {
        updateOrCreateGlobalOption(GlobalCategory.OSLC_INDEX_LIMIT_ITEMRETRIEVER.name(), Integer
                .toString(id));
    }

    /**
     * Follows the same rule as getLastProcessedId: a stored "250" yields 250, and an unset option
     * yields -1.
     */
    public int getIndexLimit() {
        String id = retrieveGlobalOption(GlobalCategory.OSLC_INDEX_LIMIT_ITEMRETRIEVER.name());
        if (StringUtils.isSet(id)) {
            return Integer.parseInt(id);
        } else {
            return -1;
        }
    }

    public void deleteIndexLimit() {
        deleteGlobalOption(GlobalCategory.OSLC_INDEX_LIMIT_ITEMRETRIEVER.name());
    }

    public void saveUndoProjectAreaInProgress(String projectAreaUuid) {
        updateOrCreateGlobalOption(
                GlobalCategory.OSLC_PROJECT_AREA_IN_PROGRESS_ITEMRETRIEVER_UNDO.name(),
                projectAreaUuid);
    }

    /**
     * Works like getProjectAreaInProgress but reads the separate undo key, so an undo run and a
     * normal run each keep their own project area.
     */
    public IProjectAreaHandle getUndoProjectAreaInProgress() {
        String projectAreauuid = retrieveGlobalOption(GlobalCategory.OSLC_PROJECT_AREA_IN_PROGRESS_ITEMRETRIEVER_UNDO
                .name());
        return (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID
                .valueOf(projectAreauuid.trim()), null);
    }

    public void deleteUndoProjectAreaInProgress() {
        deleteGlobalOption(GlobalCategory.OSLC_PROJECT_AREA_IN_PROGRESS_ITEMRETRIEVER_UNDO.name());
    }

    /**
     * Splits at the last dot, so "a.b.Item" gives the name "Item" and the namespace URI "a.b". A
     * namespace may therefore contain dots, but a name may not.
     */
    private IItemType getItemTypeFromFullQualifiedName(String fullItemTypeQualifiedName) {
        if (!StringUtils.isSet(fullItemTypeQualifiedName) || fullItemTypeQualifiedName == null) {
            return null;
        } else {
            int lastIndex = fullItemTypeQualifiedName.lastIndexOf(".");
            String name = fullItemTypeQualifiedName.substring(lastIndex + 1);
            String namespaceURI = fullItemTypeQualifiedName.substring(0, lastIndex);
            return IItemType.IRegistry.INSTANCE.getItemType(name, namespaceURI);
        }
    }

    /**
     * Returns true only for a stored "true" in any letter case; null and any other text give
     * false.
     */
    public boolean isUndoInProgress() {
        String isUndoInProgressString = retrieveGlobalOption(GlobalCategory.OSLC_UNDO_IN_PROGRESS_ITEMRETRIEVER
                .name());
        if (isUndoInProgressString != null) {
            return Boolean.parseBoolean(isUndoInProgressString);
        } else {
            return false;
        }
    }

    /**
     * Stores "true" or "false", which isUndoInProgress parses back.
     */
    public void saveUndoInProgress(boolean undoInProgress) {
        updateOrCreateGlobalOption(GlobalCategory.OSLC_UNDO_IN_PROGRESS_ITEMRETRIEVER.name(),
                Boolean.toString(undoInProgress));
    }

    public void deleteUndoInProgress() {
        deleteGlobalOption(GlobalCategory.OSLC_UNDO_IN_PROGRESS_ITEMRETRIEVER.name());
    }
}
