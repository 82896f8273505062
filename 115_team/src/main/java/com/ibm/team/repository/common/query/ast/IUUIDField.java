package com.ibm.team.repository.common.query.ast;

import com.ibm.team.repository.common.UUID;

/**
 * A UUID property.
 */
public interface IUUIDField extends IField {

    /** Returns the condition that the property equals the value. */
    IPredicate _eq(IUUIDInputArg value);

    /** Returns the condition that the property equals the value. */
    IPredicate _eq(UUID value);

    /** Returns the condition that the property differs from the value. */
    IPredicate _notEq(IUUIDInputArg value);

    /** Returns the condition that the property differs from the value. */
    IPredicate _notEq(UUID value);

    /** Returns the condition that the property is one of the values. */
    IPredicate _in(IUUIDInputArg[] values);

    /** Returns the condition that the property is one of the values. */
    IPredicate _in(UUID[] values);

    /**
     * The condition that the field is one of the values the source supplies (too many to pass as
     * parameters).
     */
    IPredicate _inLargeList(IInListValueSource<UUID> values);
}
