/*
 * Builds query-condition AST nodes for one property reached by a query path. Each condition method
 * first makes a fresh FeaturePath from toFeaturePath(): the dotted path (the extent's path joined
 * with the name), the subclass's kind() and the root item type. It then hands that path, with an
 * operator or values, to AstBuilder. Subclasses supply only kind() and typed public methods over
 * the protected eq, notEq, gt, gtOrEq, lt, ltOrEq, in and inLargeList helpers. A field holds no
 * state beyond its extent and name, which are fixed at construction.
 */
package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.internal.queryast.ComparisonOperator;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.FeaturePath;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;

/**
 * A property reached by a query path: a step below a query model with the kind of its values.
 */
public abstract class AbstractField implements IField, IQueryPath {

    /**
     * May be null; then the path is just the name and the root item type is null.
     */
    private final IQueryPath extent;
    private final String name;

    protected AbstractField(IQueryPath extent, String name) {
        this.extent = extent;
        this.name = name;
    }

    /** The kind of the property's values. */
    protected abstract ElementType kind();

    public String getName() {
        return name;
    }

    public IQueryPath getExtent() {
        return extent;
    }

    /**
     * Example: an extent whose path is "owner" and the name "name" give "owner.name"; a null or
     * empty name gives the extent's path unchanged.
     */
    public String pathStep() {
        return QueryPaths.join(extent, name);
    }

    public IItemType getPathRootItemType() {
        return extent == null ? null : extent.getPathRootItemType();
    }

    /**
     * Returns a new AST node for this property's path.
     */
    public FeaturePath toFeaturePath() {
        // Each call builds a new node, so two predicates made from one field never share a path
        // node.
        return QueryPaths.toFeaturePath(this, kind());
    }

    public IPredicate _isNull() {
        return AstBuilder.isNull(toFeaturePath(), false);
    }

    public IPredicate _notNull() {
        // Same node as _isNull, with its not flag set.
        return AstBuilder.isNull(toFeaturePath(), true);
    }

    /**
     * The value may be a plain value, an AST node, a query model or another field.
     * AstBuilder.element turns it into the right-hand node, and a value of any other type throws
     * IllegalArgumentException.
     */
    protected IPredicate compare(ComparisonOperator op, Object value) {
        return AstBuilder.compare(toFeaturePath(), op, value);
    }

    /**
     * Elements are converted in array order; an empty array gives an InList with no values.
     */
    protected IPredicate in(Object[] values) {
        return AstBuilder.in(toFeaturePath(), values);
    }

    protected IPredicate inLargeList(IInListValueSource<?> source) {
        return AstBuilder.inLargeList(toFeaturePath(), source);
    }

    protected IPredicate eq(Object value) {
        return compare(ComparisonOperator.EQUALS_LITERAL, value);
    }

    protected IPredicate notEq(Object value) {
        return compare(ComparisonOperator.NOT_EQUALS_LITERAL, value);
    }

    protected IPredicate gt(Object value) {
        return compare(ComparisonOperator.GREATER_THAN_LITERAL, value);
    }

    protected IPredicate gtOrEq(Object value) {
        return compare(ComparisonOperator.GREATER_THAN_OR_EQUALS_LITERAL, value);
    }

    protected IPredicate lt(Object value) {
        return compare(ComparisonOperator.LESS_THAN_LITERAL, value);
    }

    protected IPredicate ltOrEq(Object value) {
        return compare(ComparisonOperator.LESS_THAN_OR_EQUALS_LITERAL, value);
    }

    @Override
    public String toString() {
        // Prints the same dotted path that pathStep builds.
        return pathStep();
    }
}
