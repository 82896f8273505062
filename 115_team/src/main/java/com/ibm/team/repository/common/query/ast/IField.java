package com.ibm.team.repository.common.query.ast;

/**
 * A property of the items a query ranges over, reached by a path from the query's root.
 */
public interface IField extends ISelectionElement {

    /**
     * Returns the condition that the property has no value.
     */
    IPredicate _isNull();

    /**
     * Returns the condition that the property has a value.
     */
    IPredicate _notNull();
}
