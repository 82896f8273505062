/*
 * Boolean property whose conditions test only equality; AstBuilder stores a Boolean value as the
 * literal "1" or "0".
 */
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IBooleanInputArg;

/**
 * A boolean property of a query model.
 */
public class BooleanField extends AbstractField implements IBooleanField {

    public BooleanField(IQueryPath extent, String name) {
        super(extent, name);
    }

    protected ElementType kind() {
        return ElementType.BOOLEAN_LITERAL;
    }

    public IPredicate _eq(IBooleanInputArg value) {
        return eq(value);
    }

    public IPredicate _eq(boolean value) {
        // Boxing makes AstBuilder.literal take its boolean branch: true becomes "1".
        return eq(Boolean.valueOf(value));
    }

    public IPredicate _isTrue() {
        // Same condition as _eq(true).
        return eq(Boolean.TRUE);
    }

    public IPredicate _isFalse() {
        return eq(Boolean.FALSE);
    }
}
