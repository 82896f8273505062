/*
 * Handles a single-valued reference. It reads the referenced object from its owner and passes it
 * to the sub-savers, which bind their columns in the owner's row. Nested rows are written only
 * when the value exists, and getEmbeddedCollections gathers the collection savers reachable
 * through this reference.
 */
package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdbmap.SingleValuedFeatureMap;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;

/**
 * Writes a single-valued reference stored in its owner's row: an item reference (the referenced
 * item's id and, for abstract targets, its type) or an inlined helper (its features), with the
 * collections the referenced object holds.
 */
public class SaveEmbeddedEObject implements ISaveFeature {

    private final SingleValuedFeatureMap featureMap;

    private final List<ISaveFeature> featureSavers;

    private final List<ISaveCollection> collectionSavers;

    public SaveEmbeddedEObject(SingleValuedFeatureMap featureMap, List<ISaveFeature> featureSavers, List<ISaveCollection> collectionSavers) {
        this.featureMap = featureMap;
        this.featureSavers = featureSavers;
        this.collectionSavers = collectionSavers;
    }

    private EObject valueOf(EObject owner) {
        // A null owner yields null, so references nested under a missing value also receive null.
        return owner == null ? null : (EObject) owner.eGet(this.featureMap.getFeature());
    }

    public void save(PreparedStatement ps, EObject owner) throws TeamRepositoryException {
        EObject value = valueOf(owner);
        for (ISaveFeature saver : this.featureSavers) {
            saver.save(ps, value);
        }
    }

    public void saveNestedRows(EObject owner, UUID rootUUID, IRowReceiver rr) throws TeamRepositoryException {
        EObject value = valueOf(owner);
        // With no referenced object there are no nested rows to write.
        if (value == null) {
            return;
        }
        for (ISaveFeature saver : this.featureSavers) {
            saver.saveNestedRows(value, rootUUID, rr);
        }
        for (ISaveCollection saver : this.collectionSavers) {
            SaveCollection collection = (SaveCollection) saver;
            // The collection's parent key defaults to the root id. parentIdFor replaces it with a
            // configuration-aware collection id, or with the internal id when the value is a
            // helper.
            saver.generateSaveRows(value, SaveCollection.parentIdFor(value, collection.featureMap, rootUUID), rootUUID, rr);
        }
    }

    @Override
    public List<ISaveCollection> getEmbeddedCollections() {
        // Collects this level's collection savers plus, recursively, those of each sub-saver;
        // SaveItem's init uses the result to find collection id columns.
        List<ISaveCollection> result = new ArrayList<ISaveCollection>(this.collectionSavers);
        for (ISaveFeature saver : this.featureSavers) {
            result.addAll(saver.getEmbeddedCollections());
        }
        return result;
    }
}
