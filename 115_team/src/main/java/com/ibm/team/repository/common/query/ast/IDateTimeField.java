package com.ibm.team.repository.common.query.ast;

import java.sql.Timestamp;

/**
 * A timestamp property.
 */
public interface IDateTimeField extends IField {

    /**
     * Returns the condition that the property is equal to the value.
     */
    IPredicate _eq(IDateTimeInputArg value);

    /**
     * Returns the condition that the property is equal to the value.
     */
    IPredicate _eq(Timestamp value);

    /**
     * Returns the condition that the property is not equal to the value.
     */
    IPredicate _notEq(IDateTimeInputArg value);

    /**
     * Returns the condition that the property is not equal to the value.
     */
    IPredicate _notEq(Timestamp value);

    /**
     * Returns the condition that the property is greater than the value.
     */
    IPredicate _gt(IDateTimeInputArg value);

    /**
     * Returns the condition that the property is greater than the value.
     */
    IPredicate _gt(Timestamp value);

    /**
     * Returns the condition that the property is greater than or equal to the value.
     */
    IPredicate _gtOrEq(IDateTimeInputArg value);

    /**
     * Returns the condition that the property is greater than or equal to the value.
     */
    IPredicate _gtOrEq(Timestamp value);

    /**
     * Returns the condition that the property is less than the value.
     */
    IPredicate _lt(IDateTimeInputArg value);

    /**
     * Returns the condition that the property is less than the value.
     */
    IPredicate _lt(Timestamp value);

    /**
     * Returns the condition that the property is less than or equal to the value.
     */
    IPredicate _ltOrEq(IDateTimeInputArg value);

    /**
     * Returns the condition that the property is less than or equal to the value.
     */
    IPredicate _ltOrEq(Timestamp value);
}
