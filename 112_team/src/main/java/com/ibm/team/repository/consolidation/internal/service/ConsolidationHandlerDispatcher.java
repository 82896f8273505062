package com.ibm.team.repository.consolidation.internal.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ComponentRegistry;
import com.ibm.team.repository.consolidation.IConsolidationHandler;
import com.ibm.team.repository.consolidation.internal.registry.RepoConsolidationHandlerRegistry;

import java.util.List;

import org.eclipse.emf.ecore.EPackage;

/**
 * Hands the items of a consolidation to the consolidation handler of their component (see
 * {@link RepoConsolidationHandlerRegistry}). Items of a component without a handler are treated as
 * {@link com.ibm.team.repository.consolidation.AbstractConsolidationHandler} does: new items are
 * saved as they are, items the repository has already keep their repository form.
 */
class ConsolidationHandlerDispatcher {

    /**
     * @return the item of this repository that replaces the new item, or null when the item is no
     *         duplicate (only item types the component lists as potential duplicates are asked)
     */
    IItemHandle getReplacementForDuplicateItem(IItem itemInArchive) throws TeamRepositoryException {
        IItemType itemType = itemInArchive.getItemType();
        // Items of a type no component claims are never duplicates.
        String componentId = ComponentRegistry.INSTANCE.getComponentId(itemType);
        if (componentId == null) {
            return null;
        }
        List<String> duplicateTypes = RepoConsolidationHandlerRegistry.INSTANCE.getPotentialDuplicateItemTypes(componentId);
        // The handler is asked only for item types the component listed, matched by exact name.
        if (duplicateTypes == null || !duplicateTypes.contains(itemType.getName())) {
            return null;
        }
        IConsolidationHandler handler = RepoConsolidationHandlerRegistry.INSTANCE.getConsolidationHandler(componentId);
        return handler == null ? null : handler.getReplacementForDuplicateItem(itemInArchive);
    }

    /**
     * @return the item to save for a new item of the archive, or null when it is not to be saved
     */
    IItem preSave(IItem itemInArchive, boolean current) throws TeamRepositoryException {
        IConsolidationHandler handler = getHandler(itemInArchive.getItemType());
        // Without a handler, the archive's item is saved as it is.
        return handler == null ? itemInArchive : handler.preSave(itemInArchive, current);
    }

    /**
     * @return the item to keep of an item of the archive and the repository's item with the same id
     */
    IItem resolve(IItem itemInArchive, IItem itemInRepository) throws TeamRepositoryException {
        IConsolidationHandler handler = getHandler(itemInArchive.getItemType());
        // Without a handler, the repository's item is kept.
        return handler == null ? itemInRepository : handler.resolve(itemInArchive, itemInRepository);
    }

    /**
     * Tells the handler of the package's component that all items are imported.
     */
    void postConsolidate(EPackage ePackage) throws TeamRepositoryException {
        // The component is found by the package's namespace URI, not by an item type.
        String componentId = ComponentRegistry.INSTANCE.getComponentId(ePackage.getNsURI());
        if (componentId == null) {
            return;
        }
        IConsolidationHandler handler = RepoConsolidationHandlerRegistry.INSTANCE.getConsolidationHandler(componentId);
        if (handler != null) {
            handler.postConsolidate(ePackage.getNsURI());
        }
    }

    private IConsolidationHandler getHandler(IItemType itemType) {
        String componentId = ComponentRegistry.INSTANCE.getComponentId(itemType);
        return componentId == null ? null : RepoConsolidationHandlerRegistry.INSTANCE.getConsolidationHandler(componentId);
    }
}
