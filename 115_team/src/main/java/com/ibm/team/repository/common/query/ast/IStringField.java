package com.ibm.team.repository.common.query.ast;

/**
 * A string property.
 */
public interface IStringField extends IField {

    /**
     * Returns the condition that the property is equal to the value.
     */
    IPredicate _eq(IStringInputArg value);

    /**
     * Returns the condition that the property is equal to the value.
     */
    IPredicate _eq(String value);

    /**
     * Returns the condition that the property is not equal to the value.
     */
    IPredicate _notEq(IStringInputArg value);

    /**
     * Returns the condition that the property is not equal to the value.
     */
    IPredicate _notEq(String value);

    /**
     * Returns the condition that the property is greater than the value.
     */
    IPredicate _gt(IStringInputArg value);

    /**
     * Returns the condition that the property is greater than the value.
     */
    IPredicate _gt(String value);

    /**
     * Returns the condition that the property is greater than or equal to the value.
     */
    IPredicate _gtOrEq(IStringInputArg value);

    /**
     * Returns the condition that the property is greater than or equal to the value.
     */
    IPredicate _gtOrEq(String value);

    /**
     * Returns the condition that the property is less than the value.
     */
    IPredicate _lt(IStringInputArg value);

    /**
     * Returns the condition that the property is less than the value.
     */
    IPredicate _lt(String value);

    /**
     * Returns the condition that the property is less than or equal to the value.
     */
    IPredicate _ltOrEq(IStringInputArg value);

    /**
     * Returns the condition that the property is less than or equal to the value.
     */
    IPredicate _ltOrEq(String value);

    /**
     * Returns the condition that the property matches the pattern ('%' any text, '_' one character).
     */
    IPredicate _like(IStringInputArg pattern);

    /**
     * Returns the condition that the property matches the pattern.
     */
    IPredicate _like(String pattern);

    /**
     * Returns the condition that the property matches the pattern, with the given escape character.
     */
    IPredicate _like(IStringInputArg pattern, char escape);

    /**
     * Returns the condition that the property matches the pattern, ignoring case.
     */
    IPredicate _ignoreCaseLike(IStringInputArg pattern);

    /**
     * Returns the condition that the property matches the pattern, ignoring case.
     */
    IPredicate _ignoreCaseLike(String pattern);

    /**
     * Case-insensitive like with an escape character for the pattern's wildcards.
     */
    IPredicate _ignoreCaseLike(IStringInputArg pattern, char escape);

    /**
     * Returns the condition that the property is one of the values.
     */
    IPredicate _in(IStringInputArg[] values);

    /**
     * Returns the condition that the property is one of the values.
     */
    IPredicate _in(String[] values);

    /**
     * The condition that the field is one of the values the source supplies (too many to pass as
     * parameters).
     */
    IPredicate _inLargeList(IInListValueSource<String> values);
}
