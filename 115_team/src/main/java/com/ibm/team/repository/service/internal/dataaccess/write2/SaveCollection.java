package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.IConfigurationAwareItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes one row per entry of a multi-valued feature, through the feature's row generator; the
 * entries' positions are their indexes in the list.
 */
public class SaveCollection implements ISaveCollection {

    final MultivaluedFeatureMap featureMap;

    private final IRowGenerator generator;

    public SaveCollection(MultivaluedFeatureMap featureMap, IRowGenerator generator) {
        this.featureMap = featureMap;
        this.generator = generator;
    }

    public void generateSaveRows(EObject parent, UUID parentId, UUID rootUUID, IRowReceiver rr) throws TeamRepositoryException {
        // A missing owner or a null list writes no rows and is not an error.
        if (parent == null) {
            return;
        }
        List<?> entries = (List<?>) parent.eGet(this.featureMap.getFeature());
        if (entries == null) {
            return;
        }
        // Positions are 0-based list indexes; for three entries they are 0, 1 and 2.
        for (int i = 0; i < entries.size(); i++) {
            this.generator.generateSaveRows((EObject) entries.get(i), parentId, rootUUID, i, rr);
        }
    }

    /**
     * The parent key of the rows of a collection held by the owner: in configuration-aware items
     * the collection's own id, else the internal id of a helper owner, else the given id.
     */
    static UUID parentIdFor(EObject owner, MultivaluedFeatureMap collection, UUID defaultId) {
        EObject top = owner;
        // Walks up to the outermost container, because only the top item knows the collection ids.
        while (top.eContainer() != null) {
            top = top.eContainer();
        }
        // The collection id is used only when the collection maps an id column and the item has an
        // id for it; otherwise the lookup falls through.
        if (top instanceof IConfigurationAwareItem && collection.getCollectionIdColumn() != null) {
            UUID id = ((IConfigurationAwareItem) top).getCollectionIdForFeature(collection.getFeature());
            if (id != null) {
                return id;
            }
        }
        // A helper owner is keyed by its internal id, whatever default is given.
        if (owner instanceof Helper) {
            return (UUID) owner.eGet(RepositoryPackage.eINSTANCE.getHelper_InternalId());
        }
        return defaultId;
    }
}
