package com.ibm.team.repository.common.query.ast;

/**
 * A boolean property.
 */
public interface IBooleanField extends IField {

    /** Returns the condition that the property equals the value. */
    IPredicate _eq(IBooleanInputArg value);

    /** Returns the condition that the property equals the value. */
    IPredicate _eq(boolean value);

    /** Returns the condition that the property is true. */
    IPredicate _isTrue();

    /** Returns the condition that the property is false. */
    IPredicate _isFalse();
}
