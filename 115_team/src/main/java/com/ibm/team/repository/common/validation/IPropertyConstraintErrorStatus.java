package com.ibm.team.repository.common.validation;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;

import org.eclipse.core.runtime.IStatus;

/**
 * An error of the validation of an item: a property value breaks a constraint of the model. The
 * code tells which one (-2 null in a required property, -3 string too long, -4 empty string in a
 * required property, -5 duplicate item reference, -6 duplicate helper).
 */
public interface IPropertyConstraintErrorStatus extends IStatus {

    /**
     * @return the names of the features from the item down to the failing property
     */
    String[] getPropertyPath();

    /**
     * @return the type of the validated item, null when a single value was validated
     */
    IItemType getRootType();

    /**
     * @return the type (item or helper) that owns the failing property
     */
    IType getOwnerType();
}
