/*
 * Enumeration property whose conditions store an Enumerator as an enum literal holding the text of
 * its integer getValue(). Two enumerators with the same integer therefore give the same condition,
 * whatever their names.
 */
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IEnumField;
import com.ibm.team.repository.common.query.ast.IEnumInputArg;
import org.eclipse.emf.common.util.Enumerator;

/**
 * An enumeration property of a query model; values compare by their integer value.
 */
public class EnumField extends AbstractField implements IEnumField {

    public EnumField(IQueryPath extent, String name) {
        super(extent, name);
    }

    protected ElementType kind() {
        return ElementType.ENUM_LITERAL;
    }

    public IPredicate _eq(IEnumInputArg value) {
        return eq(value);
    }

    public IPredicate _eq(Enumerator value) {
        return eq(value);
    }

    /**
     * Wraps a raw int in an Enumerator so that AstBuilder.literal takes its enum branch. Only
     * getValue is read there. Example: 3 gives the literal "3".
     */
    public IPredicate _eq(final int value) {
        return eq(new Enumerator() {
            public int getValue() {
                return value;
            }

            public String getName() {
                return Integer.toString(value);
            }

            public String getLiteral() {
                return Integer.toString(value);
            }
        });
    }

    public IPredicate _notEq(IEnumInputArg value) {
        return notEq(value);
    }

    public IPredicate _notEq(Enumerator value) {
        return notEq(value);
    }

    public IPredicate _in(IEnumInputArg[] values) {
        // Only input arguments are accepted here; each element is converted by AstBuilder.element
        // in order.
        return in(values);
    }
}
