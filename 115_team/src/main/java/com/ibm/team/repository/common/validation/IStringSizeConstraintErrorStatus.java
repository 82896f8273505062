package com.ibm.team.repository.common.validation;

/**
 * A string property value longer than its attribute allows (code -3).
 */
public interface IStringSizeConstraintErrorStatus extends IPropertyConstraintErrorStatus {

    /**
     * @return the value's size in UTF-8 bytes
     */
    long getActualSize();

    /**
     * @return the largest size (UTF-8 bytes) the property allows
     */
    long getMaxSize();
}
