package com.ibm.team.repository.migration.internal.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.migration.internal.export.ExportedItem;

import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.xmi.XMLResource;

/**
 * Internal side of the repository migration service: the import of single exported items and of
 * the repository root.
 */
public interface IInternalMigrationService {

    /** Component (package) list meaning "export all components". */
    public static final String[] EXPORT_ALL_COMPONENTS = null;

    /** Item type selection meaning "export all item types of each exported package". */
    public static final Map<String, List<String>> EXPORT_ALL_ITEM_TYPES_IN_PACKAGES = null;

    /**
     * Prepares an exported item for the import: completes it, maps it to the current model and
     * returns the item to save (null for an item of an unknown type, which is kept on the
     * blackboard).
     */
    public IItem processItemToBeImported(ExportedItem exportedItem, XMLResource xmlResource, boolean isCurrent,
            boolean preserveRootId, Map<String, String> importParameters) throws TeamRepositoryException;

    /**
     * Replaces the repository root with the imported one.
     */
    public void deleteAndRecreateRepositoryRoot(IItem item, boolean isCurrent, boolean preserveRootId)
            throws TeamRepositoryException;
}
