/*
 * Builds predicates on a UUID-valued property of a query path. Only equality, inequality and
 * membership are offered, with no ordering or pattern methods. Each method has an input-argument
 * overload and a plain UUID overload, and both forward to the inherited helper.
 */
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.ast.IUUIDField;
import com.ibm.team.repository.common.query.ast.IUUIDInputArg;

/**
 * A UUID property of a query model.
 */
public class UUIDField extends AbstractField implements IUUIDField {

    public UUIDField(IQueryPath extent, String name) {
        super(extent, name);
    }

    /**
     * Supplies UUID_LITERAL as this field's element kind.
     */
    protected ElementType kind() {
        return ElementType.UUID_LITERAL;
    }

    public IPredicate _eq(IUUIDInputArg value) {
        return eq(value);
    }

    public IPredicate _eq(UUID value) {
        return eq(value);
    }

    public IPredicate _notEq(IUUIDInputArg value) {
        return notEq(value);
    }

    public IPredicate _notEq(UUID value) {
        return notEq(value);
    }

    public IPredicate _in(IUUIDInputArg[] values) {
        return in(values);
    }

    public IPredicate _in(UUID[] values) {
        return in(values);
    }

    public IPredicate _inLargeList(IInListValueSource<UUID> values) {
        return inLargeList(values);
    }
}
