package com.ibm.team.repository.common.internal.querypath;

import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.queryast.BasicComparison;
import com.ibm.team.repository.common.internal.queryast.ComparisonOperator;
import com.ibm.team.repository.common.internal.queryast.ElementType;
import com.ibm.team.repository.common.internal.queryast.InList;
import com.ibm.team.repository.common.internal.queryast.IsNull;
import com.ibm.team.repository.common.internal.queryast.Like;
import com.ibm.team.repository.common.internal.queryast.Literal;
import com.ibm.team.repository.common.internal.queryast.QueryDataElement;
import com.ibm.team.repository.common.internal.queryast.QueryastFactory;
import com.ibm.team.repository.common.internal.util.SafeSimpleDataFormat;
import com.ibm.team.repository.common.query.ast.IPredicate;
import java.sql.Timestamp;
import java.math.BigDecimal;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Builds the AST nodes of conditions on query paths.
 */
public final class AstBuilder {

    private static final QueryastFactory FACTORY = QueryastFactory.eINSTANCE;

    private AstBuilder() {
    }

    /**
     * Returns an AST node for the value: the node itself when the value already is one (a copy
     * when it sits in another tree), else a literal.
     */
    public static QueryDataElement element(Object value) {
        if (value instanceof QueryDataElement) {
            QueryDataElement e = (QueryDataElement) value;
            // A node without a container is used as is and gets adopted by the new tree. A node
            // already in a tree is copied, since an EMF object has one container and adding it
            // elsewhere would take it out of its first tree.
            return ((EObject) e).eContainer() == null ? e : EcoreUtil.copy(e);
        }
        if (value instanceof AbstractQueryPathModel) {
            // Models and fields on the right-hand side become path nodes, so two paths can be
            // compared with each other.
            return ((AbstractQueryPathModel) value).toQueryDataElement();
        }
        if (value instanceof AbstractField) {
            return ((AbstractField) value).toFeaturePath();
        }
        // Everything else, null included, goes to literal(), which throws for null and for
        // unlisted classes.
        return literal(value);
    }

    /**
     * Returns a literal holding the value.
     */
    public static Literal literal(Object value) {
        Literal l = FACTORY.createLiteral();
        if (value instanceof String) {
            l.setKind(ElementType.STRING_LITERAL);
            l.setStringValue((String) value);
        } else if (value instanceof UUID) {
            l.setKind(ElementType.UUID_LITERAL);
            l.setStringValue(((UUID) value).getUuidValue());
        } else if (value instanceof Timestamp) {
            l.setKind(ElementType.DATE_TIME_LITERAL);
            l.setStringValue(SafeSimpleDataFormat.convertDateToString((Timestamp) value));
        } else if (value instanceof Boolean) {
            l.setKind(ElementType.BOOLEAN_LITERAL);
            // Booleans are stored as "1" or "0", not as "true" or "false".
            l.setStringValue(((Boolean) value).booleanValue() ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (value instanceof Long) {
            l.setKind(ElementType.LONG_LITERAL);
            l.setStringValue(value.toString());
        } else if (value instanceof BigDecimal) {
            l.setKind(ElementType.BIG_DECIMAL_LITERAL);
            l.setStringValue(value.toString());
        } else if (value instanceof Number) {
            // Integer, Short, Byte and any other Number land here with their toString text; for
            // example 2.5 gives "2.5".
            l.setKind(ElementType.INT_LITERAL);
            l.setStringValue(value.toString());
        } else if (value instanceof Enumerator) {
            l.setKind(ElementType.ENUM_LITERAL);
            // Only the integer value is stored: an enumerator whose value is 3 gives "3", and its
            // name is never used.
            l.setStringValue(Integer.toString(((Enumerator) value).getValue()));
        } else {
            throw new IllegalArgumentException("Not a query value: " + value); //$NON-NLS-1$
        }
        return l;
    }

    /**
     * Returns the comparison of the path with the value.
     */
    public static IPredicate compare(QueryDataElement lhs, ComparisonOperator op, Object value) {
        BasicComparison c = FACTORY.createBasicComparison();
        c.setLhs(lhs);
        c.setOperator(op);
        c.setRhs(element(value));
        return c;
    }

    /**
     * Returns the condition that the path is one of the values.
     */
    public static IPredicate in(QueryDataElement field, Object[] values) {
        InList p = FACTORY.createInList();
        p.setField(field);
        // A null array throws NullPointerException here; an empty array gives an InList with no
        // values.
        for (Object v : values) {
            p.getValues().add(element(v));
        }
        return p;
    }

    /**
     * Returns the condition that the path is one of the values the source supplies (too many to
     * pass as parameters).
     */
    public static IPredicate inLargeList(QueryDataElement field, IInListValueSource<?> source) {
        InList p = FACTORY.createInList();
        p.setField(field);
        // No values are added to the list; the source supplies them, so getValues() stays empty.
        p.setInputValueSource(source);
        return p;
    }

    /**
     * Returns the condition that the path matches the pattern.
     */
    public static IPredicate like(QueryDataElement expression, Object pattern, Character escape, boolean ignoreCase) {
        Like p = FACTORY.createLike();
        p.setExpression(expression);
        p.setPattern(element(pattern));
        if (escape != null) {
            // The escape becomes a one-character string literal; a null escape leaves the Like
            // without one.
            p.setEscape(literal(String.valueOf(escape.charValue())));
        }
        p.setIgnoreCase(ignoreCase);
        return p;
    }

    /**
     * Returns the condition that the path has no value, or, negated, that it has one.
     */
    public static IPredicate isNull(QueryDataElement path, boolean not) {
        IsNull p = FACTORY.createIsNull();
        // The cast means the path must be a FeaturePath; any other element throws
        // ClassCastException.
        p.setFeature((com.ibm.team.repository.common.internal.queryast.FeaturePath) path);
        p.setNot(not);
        return p;
    }
}
