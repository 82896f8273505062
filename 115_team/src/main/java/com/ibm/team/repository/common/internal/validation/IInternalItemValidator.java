package com.ibm.team.repository.common.internal.validation;

import com.ibm.team.repository.common.IItem;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The item validator as the repository uses it.
 */
public interface IInternalItemValidator {

    /**
     * The one shared validator, the same object as GenericItemValidator.INSTANCE.
     */
    IInternalItemValidator INSTANCE = GenericItemValidator.INSTANCE;

    IStatus validateConstraints(IItem item);

    /**
     * Validates all features but the given top level one.
     */
    IStatus validateConstraints(IItem item, EStructuralFeature topLevelFeatureToIgnore);
}
