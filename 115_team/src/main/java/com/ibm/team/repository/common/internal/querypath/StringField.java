/*
 * Builds query predicates on a string-valued property of a query path. Each comparison and
 * membership method has two overloads, one for a typed input argument and one for a plain String,
 * and both forward to the inherited helper of the same name without the underscore. The like
 * variants instead build the predicate directly through AstBuilder from this field's feature path.
 * They differ only in an optional escape character and a flag for case-insensitive matching.
 */
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;

/**
 * A string property of a query model.
 */
public class StringField extends AbstractField implements IStringField {

    public StringField(IQueryPath extent, String name) {
        super(extent, name);
    }

    /**
     * Supplies STRING_LITERAL as the element kind of this field.
     */
    protected ElementType kind() {
        return ElementType.STRING_LITERAL;
    }

    public IPredicate _eq(IStringInputArg value) {
        return eq(value);
    }

    public IPredicate _eq(String value) {
        return eq(value);
    }

    public IPredicate _notEq(IStringInputArg value) {
        return notEq(value);
    }

    public IPredicate _notEq(String value) {
        return notEq(value);
    }

    public IPredicate _gt(IStringInputArg value) {
        return gt(value);
    }

    public IPredicate _gt(String value) {
        return gt(value);
    }

    public IPredicate _gtOrEq(IStringInputArg value) {
        return gtOrEq(value);
    }

    public IPredicate _gtOrEq(String value) {
        return gtOrEq(value);
    }

    public IPredicate _lt(IStringInputArg value) {
        return lt(value);
    }

    public IPredicate _lt(String value) {
        return lt(value);
    }

    public IPredicate _ltOrEq(IStringInputArg value) {
        return ltOrEq(value);
    }

    public IPredicate _ltOrEq(String value) {
        return ltOrEq(value);
    }

    /**
     * Passes null for the escape character and false for the case flag, so the pattern is matched
     * case-sensitively with no escape character.
     */
    public IPredicate _like(IStringInputArg pattern) {
        return AstBuilder.like(toFeaturePath(), pattern, null, false);
    }

    /**
     * Only the input-argument overloads accept an escape character; a plain String pattern always
     * goes without one.
     */
    public IPredicate _like(String pattern) {
        return AstBuilder.like(toFeaturePath(), pattern, null, false);
    }

    /**
     * The char is boxed because the builder's escape parameter is an object, and the other
     * variants pass null there to mean no escape character.
     */
    public IPredicate _like(IStringInputArg pattern, char escape) {
        return AstBuilder.like(toFeaturePath(), pattern, Character.valueOf(escape), false);
    }

    /**
     * Same as _like except that the last argument is true, which asks for case-insensitive
     * matching.
     */
    public IPredicate _ignoreCaseLike(IStringInputArg pattern) {
        return AstBuilder.like(toFeaturePath(), pattern, null, true);
    }

    public IPredicate _ignoreCaseLike(String pattern) {
        return AstBuilder.like(toFeaturePath(), pattern, null, true);
    }

    public IPredicate _ignoreCaseLike(IStringInputArg pattern, char escape) {
        return AstBuilder.like(toFeaturePath(), pattern, Character.valueOf(escape), true);
    }

    /**
     * Takes the candidate values as an array; _inLargeList takes them from a value source instead.
     */
    public IPredicate _in(IStringInputArg[] values) {
        return in(values);
    }

    public IPredicate _in(String[] values) {
        return in(values);
    }

    public IPredicate _inLargeList(IInListValueSource<String> values) {
        return inLargeList(values);
    }
}
