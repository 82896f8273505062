package com.ibm.team.repository.common.internal.validation;

/**
 * Texts of the item validation errors ({0} is the property path).
 */
public interface IValidationMessages {

    String PROPERTY_MUST_NOT_BE_NULL = "The property \"{0}\" must not be null"; //$NON-NLS-1$

    String STRING_PROPERTY_MUST_NOT_BE_EMPTY = "The property \"{0}\" must not be an empty string"; //$NON-NLS-1$

    /** {1} the value's size, {2} the largest size, in bytes */
    String STRING_TOO_BIG = "The value of the property \"{0}\" is {1} bytes long; it may have at most {2} bytes"; //$NON-NLS-1$

    /**
     * For a list of item references that names one item twice.
     */
    String DUPLICATE_ITEM_REFERENCE = "The property \"{0}\" references the same item more than once"; //$NON-NLS-1$

    /**
     * Two helpers in one property must not share an internal id.
     */
    String DUPLICATE_HELPER_REFERENCE = "The property \"{0}\" contains helpers with the same internal id"; //$NON-NLS-1$
}
