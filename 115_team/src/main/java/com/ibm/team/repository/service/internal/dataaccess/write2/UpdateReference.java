package com.ibm.team.repository.service.internal.dataaccess.write2;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;

/**
 * Compares the old and new state of an entry of a collection (a helper, identified by its internal
 * id, or an item handle, identified by the item id).
 */
public class UpdateReference extends UpdateObject {

    public UpdateReference(MultivaluedFeatureMap featureMap) {
        // Old and new entries are matched by this feature: a helper's internal id, or an item
        // handle's item id.
        super(featureMap.getFeatureMaps(featureMap.getEReferenceType()),
            featureMap.isHelperRef() ? RepositoryPackage.eINSTANCE.getHelper_InternalId() : RepositoryPackage.eINSTANCE.getItemHandle_ItemId());
    }
}
