/*
 * Timestamp property offering six comparisons, each in two overloads: one takes an
 * IDateTimeInputArg, the other a Timestamp. Both overloads go to the same protected helper in
 * AbstractField, which builds the path node tagged as date-time. A Timestamp becomes a date-time
 * literal whose text comes from SafeSimpleDataFormat.convertDateToString.
 */
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import java.sql.Timestamp;

/**
 * A timestamp property of a query model.
 */
public class DateTimeField extends AbstractField implements IDateTimeField {

    public DateTimeField(IQueryPath extent, String name) {
        super(extent, name);
    }

    protected ElementType kind() {
        return ElementType.DATE_TIME_LITERAL;
    }

    /**
     * The argument is passed as it is to AstBuilder.element, so it must be a type that element
     * accepts, or IllegalArgumentException is thrown.
     */
    public IPredicate _eq(IDateTimeInputArg value) {
        return eq(value);
    }

    /**
     * A null Timestamp matches no branch in AstBuilder.literal and throws
     * IllegalArgumentException.
     */
    public IPredicate _eq(Timestamp value) {
        return eq(value);
    }

    public IPredicate _notEq(IDateTimeInputArg value) {
        return notEq(value);
    }

    public IPredicate _notEq(Timestamp value) {
        return notEq(value);
    }

    public IPredicate _gt(IDateTimeInputArg value) {
        return gt(value);
    }

    public IPredicate _gt(Timestamp value) {
        return gt(value);
    }

    public IPredicate _gtOrEq(IDateTimeInputArg value) {
        return gtOrEq(value);
    }

    public IPredicate _gtOrEq(Timestamp value) {
        return gtOrEq(value);
    }

    public IPredicate _lt(IDateTimeInputArg value) {
        return lt(value);
    }

    public IPredicate _lt(Timestamp value) {
        return lt(value);
    }

    public IPredicate _ltOrEq(IDateTimeInputArg value) {
        return ltOrEq(value);
    }

    public IPredicate _ltOrEq(Timestamp value) {
        return ltOrEq(value);
    }
}
