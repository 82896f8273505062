package com.ibm.team.repository.common;

import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * A state of a configuration-aware item.
 */
public interface IConfigurationAwareItem extends IAuditable, IConfigurationAwareItemHandle {

    /**
     * The id of the collection that holds the values of the given many-valued feature.
     */
    UUID getCollectionIdForFeature(EStructuralFeature feature);
}
