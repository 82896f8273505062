package com.ibm.team.repository.common.query.ast;

/**
 * A condition of a query. Conditions combine into new conditions; none of the operations changes
 * the receiver.
 */
public interface IPredicate {

    /**
     * Returns the condition that holds when this one and the other hold.
     */
    IPredicate _and(IPredicate other);

    /**
     * Returns the condition that holds when this one or the other holds.
     */
    IPredicate _or(IPredicate other);

    /**
     * Returns the condition that holds when this one does not.
     */
    IPredicate _not();
}
