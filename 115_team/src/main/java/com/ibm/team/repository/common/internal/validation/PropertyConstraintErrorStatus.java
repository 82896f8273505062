/*
 * An error-severity Status under this plugin's id that also carries the root item type, the type
 * owning the failing property and the path of feature names to it, so callers can locate which
 * property of which item broke a constraint.
 */
package com.ibm.team.repository.common.internal.validation;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.validation.IPropertyConstraintErrorStatus;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * An error status of the item validation, for one property.
 */
public class PropertyConstraintErrorStatus extends Status implements IPropertyConstraintErrorStatus {

    static final String PLUGIN_ID = "com.ibm.team.repository.common"; //$NON-NLS-1$

    private final IItemType rootType;
    private final IType ownerType;
    /**
     * Stored as given and returned as the same array by getPropertyPath, so a caller changing the
     * array changes what the status reports.
     */
    private final String[] propertyPath;

    public PropertyConstraintErrorStatus(int code, String message, IItemType rootType, IType ownerType, String[] propertyPath) {
        super(IStatus.ERROR, PLUGIN_ID, code, message, null);
        this.rootType = rootType;
        this.ownerType = ownerType;
        this.propertyPath = propertyPath;
    }

    public String[] getPropertyPath() {
        return propertyPath;
    }

    public IItemType getRootType() {
        return rootType;
    }

    public IType getOwnerType() {
        return ownerType;
    }
}
