package com.ibm.team.repository.common.query.ast;

import org.eclipse.emf.common.util.Enumerator;

/**
 * An enumeration property.
 */
public interface IEnumField extends IField {

    /** Returns the condition that the property equals the value. */
    IPredicate _eq(IEnumInputArg value);

    /** Returns the condition that the property equals the value. */
    IPredicate _eq(Enumerator value);

    /** The condition that the field has the enumeration value with the given integer value. */
    IPredicate _eq(int value);

    /** Returns the condition that the property differs from the value. */
    IPredicate _notEq(IEnumInputArg value);

    /** Returns the condition that the property differs from the value. */
    IPredicate _notEq(Enumerator value);

    /** Returns the condition that the property is one of the values. */
    IPredicate _in(IEnumInputArg[] values);
}
