/*
 * Extends the property error with the measured and the largest allowed size of a string value, and
 * always passes code -3 to the base status.
 */
package com.ibm.team.repository.common.internal.validation;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus;

/**
 * A string property value longer than its attribute allows (code -3).
 */
public class StringSizeConstraintErrorStatus extends PropertyConstraintErrorStatus implements IStringSizeConstraintErrorStatus {

    /**
     * Both sizes are meant in bytes, matching the STRING_TOO_BIG message that reports them.
     */
    private final long actualSize;
    private final long maxSize;

    public StringSizeConstraintErrorStatus(String message, IItemType rootType, IType ownerType, String[] propertyPath, long actualSize, long maxSize) {
        super(-3, message, rootType, ownerType, propertyPath);
        this.actualSize = actualSize;
        this.maxSize = maxSize;
    }

    public long getActualSize() {
        return actualSize;
    }

    public long getMaxSize() {
        return maxSize;
    }
}
