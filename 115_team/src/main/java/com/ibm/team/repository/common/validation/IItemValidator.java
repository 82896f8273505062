package com.ibm.team.repository.common.validation;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.internal.validation.GenericItemValidator;

import org.eclipse.core.runtime.IStatus;

/**
 * Checks items against the constraints of their model: required properties set, required strings
 * not empty, strings within their size, no duplicate references or helpers.
 */
public interface IItemValidator {

    /** Passed as the feature paths to validate all features. */
    String[] VALIDATE_ALL_FEATURES = new String[0];

    /**
     * The shared validator; it is GenericItemValidator's instance, so that class loads when this
     * field is first used.
     */
    IItemValidator INSTANCE = GenericItemValidator.INSTANCE;

    /**
     * @return OK, or a MultiStatus with one {@link IPropertyConstraintErrorStatus} per violation
     */
    IStatus validateConstraints(IItem item);

    /**
     * Like {@link #validateConstraints(IItem)}, checking only the properties whose paths (feature
     * names joined by '.') are given.
     */
    IStatus validateConstraintsForFeatures(IItem item, String[] featurePathsToValidate);

    /**
     * Checks a value for the attribute of the type without an item.
     */
    IStatus validateAttribute(IType type, String propertyName, Object value);
}
