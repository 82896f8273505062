/*
 * Renders a LIKE test of a field against a query parameter placeholder, with '=' declared as the
 * escape character. When case is ignored, both sides are wrapped in UPPER. not() returns a negated
 * copy and leaves the receiver unchanged.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

public class SqlPredicate_Like extends SqlFieldPredicate
{

    private final SqlQueryParameter parameter;
    private final boolean bIgnoreCase;

    protected SqlPredicate_Like(SqlPredicate_Like predicate)
    {
        this(predicate.getField(), predicate.parameter, predicate.bIgnoreCase);
        if (predicate.isNegated())
            negate();
    }

    protected SqlPredicate_Like(SqlQMField field, SqlQueryParameter parameter, boolean bIgnoreCase)
    {
        super(field);
        this.parameter = parameter;
        this.bIgnoreCase = bIgnoreCase;
    }

    @Override
    public String generateSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema.SchemaContext queryTableSchemaContext)
    {
        StringBuilder sb = new StringBuilder();
        if (isNegated()) {
            // The parentheses make NOT cover the whole LIKE and ESCAPE expression. For example,
            // with placeholder p and ignored case, this gives NOT ( UPPER({t1.NAME}) LIKE UPPER(p)
            // ESCAPE '=' ).
            sb.append("NOT ( ");
        }
        if (bIgnoreCase) {
            sb.append("UPPER(");
        }
        sb.append(getField().generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
        if (bIgnoreCase) {
            sb.append(")");
        }
        sb.append(" LIKE ");
        if (bIgnoreCase) {
            sb.append("UPPER(");
        }
        sb.append(parameter.getPlaceholder());
        if (bIgnoreCase) {
            sb.append(")");
        }
        // Because '=' is the escape character, a value bound to the parameter must write a literal
        // %, _ or = as =%, =_ or ==.
        sb.append(" ESCAPE '='");
        if (isNegated()) {
            sb.append(" )");
        }
        return sb.toString();
    }

    @Override
    public SqlPredicate not()
    {
        SqlPredicate_Like predicate = new SqlPredicate_Like(this);
        predicate.negate();
        return predicate;
    }

}
