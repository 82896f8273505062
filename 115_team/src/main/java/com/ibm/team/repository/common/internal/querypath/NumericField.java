/*
 * Numeric property whose path kind (int, long or BigDecimal) is fixed when it is constructed. It
 * offers six comparisons and an in-list test, each through AbstractField's helpers. A Number
 * argument becomes a literal whose kind AstBuilder picks from the value's own class, apart from
 * the kind of this field.
 */
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.INumericField;
import com.ibm.team.repository.common.query.ast.INumericInputArg;

/**
 * A numeric property of a query model.
 */
public class NumericField extends AbstractField implements INumericField {

    /**
     * Tags only the path node. For example, an Integer compared with a long field gives an INT
     * literal beside a LONG path.
     */
    private final ElementType kind;

    public NumericField(IQueryPath extent, String name) {
        // Defaults to the int kind.
        this(extent, name, ElementType.INT_LITERAL);
    }

    public NumericField(IQueryPath extent, String name, ElementType kind) {
        super(extent, name);
        this.kind = kind;
    }

    /**
     * @param javaTypeName the Java class of the values (java.lang.Long, java.math.BigDecimal;
     *        anything else is an int)
     */
    public NumericField(IQueryPath extent, String name, String javaTypeName) {
        this(extent, name, kindOf(javaTypeName));
    }

    /**
     * Examples: "java.lang.Long" or "long" give LONG, and "java.math.BigDecimal" gives
     * BIG_DECIMAL. "int", "java.lang.Double" or null give INT, since equals(null) is false.
     */
    private static ElementType kindOf(String javaTypeName) {
        if (Long.class.getName().equals(javaTypeName) || long.class.getName().equals(javaTypeName)) {
            return ElementType.LONG_LITERAL;
        }
        if (java.math.BigDecimal.class.getName().equals(javaTypeName)) {
            return ElementType.BIG_DECIMAL_LITERAL;
        }
        return ElementType.INT_LITERAL;
    }

    protected ElementType kind() {
        return kind;
    }

    public IPredicate _eq(INumericInputArg value) {
        return eq(value);
    }

    /**
     * Long gives a long literal and BigDecimal a big-decimal one. Any other Number, Double
     * included, gives an INT literal from toString(), so 2.5 becomes "2.5". A null value throws
     * IllegalArgumentException.
     */
    public IPredicate _eq(Number value) {
        return eq(value);
    }

    public IPredicate _notEq(INumericInputArg value) {
        return notEq(value);
    }

    public IPredicate _notEq(Number value) {
        return notEq(value);
    }

    public IPredicate _gt(INumericInputArg value) {
        return gt(value);
    }

    public IPredicate _gt(Number value) {
        return gt(value);
    }

    public IPredicate _gtOrEq(INumericInputArg value) {
        return gtOrEq(value);
    }

    public IPredicate _gtOrEq(Number value) {
        return gtOrEq(value);
    }

    public IPredicate _lt(INumericInputArg value) {
        return lt(value);
    }

    public IPredicate _lt(Number value) {
        return lt(value);
    }

    public IPredicate _ltOrEq(INumericInputArg value) {
        return ltOrEq(value);
    }

    public IPredicate _ltOrEq(Number value) {
        return ltOrEq(value);
    }

    public IPredicate _in(INumericInputArg[] values) {
        // No Number[] overload; each input argument is converted by AstBuilder.element in array
        // order.
        return in(values);
    }
}
