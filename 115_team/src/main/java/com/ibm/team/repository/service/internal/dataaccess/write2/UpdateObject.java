package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.dataaccess.IRowReceiver;
import com.ibm.team.repository.service.internal.rdbmap.FeatureKind;
import com.ibm.team.repository.service.internal.rdbmap.FeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcorePackage;

/**
 * Compares the old and new state of an object stored in a row and records what changed: the
 * changed columns of the row (attributes, item references with their type, inlined helpers) go
 * into a {@link RowChange}; the collections are brought up to date through their child tables.
 */
public class UpdateObject {

    private final List<FeatureMap> featureMaps;

    private final EStructuralFeature idFeature;

    /**
     * One UpdateCollection per collection mapping, created on first use and kept for every later
     * call on this updater.
     */
    private final Map<MultivaluedFeatureMap, UpdateCollection> collections = new HashMap<MultivaluedFeatureMap, UpdateCollection>();

    /**
     * @param idFeature the feature that identifies the objects (the parent key of their
     *            collections' rows)
     */
    public UpdateObject(List<FeatureMap> featureMaps, EStructuralFeature idFeature) {
        this.featureMaps = featureMaps;
        this.idFeature = idFeature;
    }

    public EStructuralFeature getIdFeature() {
        return this.idFeature;
    }

    private UpdateCollection collection(MultivaluedFeatureMap map) throws TeamRepositoryException {
        UpdateCollection result = this.collections.get(map);
        if (result == null) {
            result = new UpdateCollection(map, this.idFeature);
            this.collections.put(map, result);
        }
        return result;
    }

    /**
     * Records the changes between the states.
     * 
     * @param rootUUID the root id of the rows nested in the object
     */
    public void update(RowChange change, EObject oldObj, EObject newObj, UUID rootUUID, IRowReceiver rr) throws TeamRepositoryException {
        update(this.featureMaps, change, oldObj, newObj, rootUUID, rr);
    }

    private void update(List<FeatureMap> maps, RowChange change, EObject oldObj, EObject newObj, UUID rootUUID, IRowReceiver rr)
            throws TeamRepositoryException {
        for (FeatureMap map : maps) {
            EStructuralFeature feature = map.getFeature();
            // A collection lives in its child table, not in the row. With a new state its rows are
            // brought up to date, and when only the old state exists its rows are deleted. When
            // both states are null, nothing happens.
            if (map.isMany()) {
                if (newObj != null) {
                    collection((MultivaluedFeatureMap) map).update(oldObj, newObj, rootUUID, rr);
                } else if (oldObj != null) {
                    collection((MultivaluedFeatureMap) map).delete(oldObj, rr);
                }
                continue;
            }
            // A missing state reads as all nulls. On an insert every non-null column counts as
            // changed, and on a delete every non-null column counts as changed to null.
            Object oldValue = oldObj == null ? null : oldObj.eGet(feature);
            Object newValue = newObj == null ? null : newObj.eGet(feature);
            switch (map.getKind().getValue()) {
            case FeatureKind.ATTRIBUTE:
                addIfChanged(change, new ColumnChange(map, oldValue, newValue));
                break;
            case FeatureKind.ITEM_BUILTIN:
            case FeatureKind.ITEM:
            case FeatureKind.ITEM_HIERARCHY:
                // The row holds only the referenced item id, so the ids are compared rather than
                // the handles. Two handles of the same item count as unchanged.
                FeatureMap itemIdMap = map.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
                EStructuralFeature itemId = RepositoryPackage.eINSTANCE.getItemHandle_ItemId();
                addIfChanged(change, new ColumnChange(itemIdMap, oldValue == null ? null : ((EObject) oldValue).eGet(itemId),
                    newValue == null ? null : ((EObject) newValue).eGet(itemId)));
                // Only a reference to an abstract type has a discriminator column. Its int type
                // DBID is compared separately from the item id.
                if (map.isAbstractReferenceType() && map.getReferenceDiscriminatorColumn() != null) {
                    addIfChanged(change, new ColumnChange(map.getReferenceDiscriminatorColumn(), EcorePackage.eINSTANCE.getEInt(),
                        ColumnValues.typeDbId(oldValue), ColumnValues.typeDbId(newValue)));
                }
                break;
            // The helper's state is passed on even when it is null, so a helper that appears or
            // disappears records all of its columns.
            default:
                // an inlined helper: its features are stored in the same row
                update(map.getFeatureMaps(), change, (EObject) oldValue, (EObject) newValue, rootUUID, rr);
                break;
            }
        }
    }

    /**
     * Equality uses equals and is null-safe: null to null is no change, while null to a value, or
     * a value to null, is a change.
     */
    private static void addIfChanged(RowChange change, ColumnChange columnChange) {
        Object a = columnChange.getOldValue();
        Object b = columnChange.getNewValue();
        if (a == null ? b != null : !a.equals(b)) {
            change.addColumn(columnChange);
        }
    }

    /**
     * Deletes the rows of the collections held by the object (and by its inlined helpers).
     */
    public void deleteCollections(EObject obj, IRowReceiver rr) throws TeamRepositoryException {
        deleteCollections(this.featureMaps, obj, rr);
    }

    private void deleteCollections(List<FeatureMap> maps, EObject obj, IRowReceiver rr) throws TeamRepositoryException {
        // An absent helper holds no collection rows.
        if (obj == null) {
            return;
        }
        for (FeatureMap map : maps) {
            if (map.isMany()) {
                collection((MultivaluedFeatureMap) map).delete(obj, rr);
            } else if (map.getKind().getValue() == FeatureKind.HELPER || map.getKind().getValue() == FeatureKind.HELPER_HIERARCHY) {
                deleteCollections(map.getFeatureMaps(), (EObject) obj.eGet(map.getFeature()), rr);
            }
        }
    }
}
