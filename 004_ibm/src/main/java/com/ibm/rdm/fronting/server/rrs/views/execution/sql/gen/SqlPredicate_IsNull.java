/*
 * Renders a field IS NULL test, optionally preceded by NOT, as SQL text. not() builds a copy
 * through the copy constructor and negates that copy, so the receiver is left unchanged.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

public class SqlPredicate_IsNull extends SqlFieldPredicate
{

    protected SqlPredicate_IsNull(SqlPredicate_IsNull predicate)
    {
        this(predicate.getField());
        // The copy keeps the source's negation state, and not() then calls negate() on that copy.
        if (predicate.isNegated())
            negate();
    }

    protected SqlPredicate_IsNull(SqlQMField field)
    {
        super(field);
    }

    @Override
    public String generateSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema.SchemaContext queryTableSchemaContext)
    {
        StringBuilder sb = new StringBuilder();
        if (isNegated())
            sb.append("NOT ");
        // Passing false asks for the field without a select alias, giving for example NOT
        // {t1.NAME} IS NULL.
        sb.append(getField().generateFieldSql(tableAliasesBase, queryTableSchemaContext, false));
        sb.append(" IS NULL");
        return sb.toString();
    }

    @Override
    public SqlPredicate not()
    {
        SqlPredicate_IsNull predicate = new SqlPredicate_IsNull(this);
        predicate.negate();
        return predicate;
    }

}
