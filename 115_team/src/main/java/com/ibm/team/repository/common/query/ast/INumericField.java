package com.ibm.team.repository.common.query.ast;

/**
 * A numeric property.
 */
public interface INumericField extends IField {

    /**
     * Returns the condition that the property is equal to the value.
     */
    IPredicate _eq(INumericInputArg value);

    /**
     * Returns the condition that the property is equal to the value.
     */
    IPredicate _eq(Number value);

    /**
     * Returns the condition that the property is not equal to the value.
     */
    IPredicate _notEq(INumericInputArg value);

    /**
     * Returns the condition that the property is not equal to the value.
     */
    IPredicate _notEq(Number value);

    /**
     * Returns the condition that the property is greater than the value.
     */
    IPredicate _gt(INumericInputArg value);

    /**
     * Returns the condition that the property is greater than the value.
     */
    IPredicate _gt(Number value);

    /**
     * Returns the condition that the property is greater than or equal to the value.
     */
    IPredicate _gtOrEq(INumericInputArg value);

    /**
     * Returns the condition that the property is greater than or equal to the value.
     */
    IPredicate _gtOrEq(Number value);

    /**
     * Returns the condition that the property is less than the value.
     */
    IPredicate _lt(INumericInputArg value);

    /**
     * Returns the condition that the property is less than the value.
     */
    IPredicate _lt(Number value);

    /**
     * Returns the condition that the property is less than or equal to the value.
     */
    IPredicate _ltOrEq(INumericInputArg value);

    /**
     * Returns the condition that the property is less than or equal to the value.
     */
    IPredicate _ltOrEq(Number value);

    /** Returns the condition that the property is one of the values. */
    IPredicate _in(INumericInputArg[] values);
}
