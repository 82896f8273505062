/*
 * Describes one query-model table by its SQL name and renders its FROM-clause entry. If the table
 * is CAA or has a single-item-type discriminator, generateFromSql wraps it in an inner SELECT of
 * the requested fields. That inner query applies table filters, the discriminator test, the
 * query's context predicate and the version-join conditions. Otherwise it emits a plain {name
 * alias} reference followed by joins. canAcceptTableFilters and selectsFields repeat the same
 * test, so callers learn beforehand whether filters and fields go into that inner query.
 * Discriminator and item type conditions register their integer parameters on the query as they
 * are generated.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QItem;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.SqlPartBuilder_WhereAnd;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.JafQueryHelper;
import com.ibm.team.repository.common.query.ast.IQueryModel;

import java.util.ArrayList;
import java.util.List;

public class SqlQMTable
{

    /**
     * This name is used both in FROM references and in toString; the constructors build it with
     * QItem.path from the package name, the table name and an optional extensions name.
     */
    private final String sSqlName;
    private final boolean bCAA;
    /**
     * generateItemTypeDbIdCondition uses every id in this list, but the discriminator test applies
     * only when there is exactly one id and bDiscriminator is set.
     */
    private final List<Integer> itemTypeDbIds;
    private final boolean bDiscriminator;

    public SqlQMTable(String sPackageName, IQueryModel queryModel, boolean bCAA, List<Integer> itemTypeDbIds)
    {
        // bDiscriminator defaults to false, so item type ids passed here never trigger the
        // discriminator test or an inner select by themselves.
        this(QItem.path(sPackageName, JafQueryHelper.tableName(queryModel)), bCAA, itemTypeDbIds, false);
    }
    
    public SqlQMTable(String sPackageName, IQueryModel queryModel, boolean bCAA, List<Integer> itemTypeDbIds, boolean bDiscriminator)
    {
        this(QItem.path(sPackageName, JafQueryHelper.tableName(queryModel)), bCAA, itemTypeDbIds, bDiscriminator);
    }

    protected SqlQMTable(String sPackageName, IQueryModel queryModel, String sExtensionsName, boolean bCAA, List<Integer> itemTypeDbIds)
    {
        this(QItem.path(sPackageName, JafQueryHelper.tableName(queryModel), sExtensionsName), bCAA, itemTypeDbIds, false);
    }

    public SqlQMTable(String sSqlName, boolean bCAA, List<Integer> itemTypeDbIds, boolean bDiscriminator)
    {
        this.sSqlName = sSqlName;
        this.bCAA = bCAA;
        this.itemTypeDbIds = itemTypeDbIds;
        this.bDiscriminator = bDiscriminator;
    }

    @Override
    public String toString()
    {
        return sSqlName;
    }

    protected boolean canAcceptTableFilters(SqlQuery_Plain sqlQuery)
    {
        // versionJoin is fetched only for CAA tables, so for a non-CAA table the version-join
        // clause below cannot hold.
        SqlQuery_Plain.VersionJoin versionJoin = null;
        if (isCAA()) {
            versionJoin = sqlQuery.getVersionJoin();
        }
        // This must match the inner-select test in generateFromSql, because filters can be placed
        // only in the WHERE of that inner query.
        if (isCAA() || (versionJoin != null && versionJoin.hasWherePart()) || hasDiscriminatorCondition()) {
            // table has inner query, filters can be applied inside it
            return true;
        } else {
            // no inner query, cannot apply filters
            return false;
        }
    }

    protected String generateFromSql(SqlQuery_Plain sqlQuery, SqlQuery_Plain.ITableAliases tableAliasesBase, SqlQueryTableSchema queryTableSchema, List<SqlQMField> listSelectFields, SqlPredicate predicateTableFilters, String sJoinedTables)
    {
        StringBuilder sb = new StringBuilder();

        // The outer alias names the whole entry in the enclosing query, while the nested aliases
        // built below supply the alias used inside the inner select.
        final String sTableAlias = tableAliasesBase.get(this);
        SqlQuery_Plain.VersionJoin versionJoin = null;
        if (isCAA()) {
            versionJoin = sqlQuery.getVersionJoin();
        }
        
        // This context ties the schema to this table, so generateFieldSql writes this table's
        // fields as plain columns and may write other tables' fields as schema aliases.
        SqlQueryTableSchema.SchemaContext queryTableSchemaContext = new SqlQueryTableSchema.SchemaContext(queryTableSchema, this);

        // The discriminator test here registers no query parameter; generateDiscriminatorCondition
        // below registers it once, together with its placeholder.
        if (isCAA() || (versionJoin != null && versionJoin.hasWherePart()) || hasDiscriminatorCondition()) {
            // generate inner select for table
            SqlQuery_Plain.ITableAliases tableAliasesNested = new SqlQuery_Plain.TableAliasesWithNestedTable(tableAliasesBase, this);
            final String sInnerTableAlias = tableAliasesNested.get(this);
            sb.append("( SELECT ");
            boolean bFirstField = true;
            // The fields are comma-separated with no leading or trailing comma, so callers need to
            // pass at least one field for a valid select list.
            for (SqlQMField field : listSelectFields) {
                if (bFirstField) {
                    bFirstField = false;
                } else {
                    sb.append(", ");
                }
                sb.append(field.generateFieldSql(tableAliasesNested, queryTableSchemaContext, true));
            }
            sb.append(" FROM {").append(getSqlName()).append(" ").append(sInnerTableAlias).append("}");
            
            // joins to other tables
            if (versionJoin != null) {
               // A null result means the version join adds nothing for this table.
               String join = versionJoin.getJoin(this, sInnerTableAlias);
               if(join!=null)
               {
                   sb.append(join);
               }
            }
            
            if(sJoinedTables!=null)
                sb.append(sJoinedTables);
            
            // WHERE
            SqlPartBuilder_WhereAnd sqlWhereBuilder = new SqlPartBuilder_WhereAnd();
            if (predicateTableFilters != null)
            	sqlWhereBuilder.append(predicateTableFilters.generateSql(sqlQuery, tableAliasesNested, queryTableSchemaContext));
            
            // This yields null unless hasDiscriminatorCondition holds; otherwise it compares
            // {innerAlias.JZ_DISCRIMINATOR} with a newly registered integer parameter.
            sqlWhereBuilder.append(generateDiscriminatorCondition(sqlQuery, sInnerTableAlias));
            
            if (isCAA()) 
            	sqlWhereBuilder.append(sqlQuery.getContextPredicate(sInnerTableAlias));
            
            if (versionJoin != null && versionJoin.hasWherePart()) 
            	sqlWhereBuilder.append(versionJoin.getWhere(sInnerTableAlias));
            
            sb.append(sqlWhereBuilder.toString());
            
            sb.append(" ) ").append(sTableAlias).append(" /*{").append(getSqlName()).append(" ").append(sTableAlias).append("}*/");
        } else {
            // do not create inner select
        	sb.append("{").append(getSqlName()).append(" ").append(sTableAlias).append("}");
            
            // joins to other tables
            if (versionJoin != null) {
               String join = versionJoin.getJoin(this, sTableAlias);
               if(join != null) {
            	   sb.append(join);
               }
            }
            
            if(sJoinedTables != null)
                sb.append(sJoinedTables);
        }

        return sb.toString();
    }
    
    private boolean hasDiscriminatorCondition() {
       // A test needs exactly one id plus the flag; for example, ids [5] with the flag set gives a
       // test, while ids [5, 7] or an empty list give none.
       return (itemTypeDbIds != null) && itemTypeDbIds.size() == 1 && bDiscriminator;
    }

    protected String generateDiscriminatorCondition(SqlQuery_Plain sqlQuery, String sTableAlias) {
       String sCondition = null;
       if(hasDiscriminatorCondition())
       {
           // Each call creates and registers a new parameter, so calling this twice for one query
           // adds two parameters.
           final String sDiscriminatorParamPlaceholder = sqlQuery.generateParameterPlaceholder();
           final SqlQueryParameter.IntegerParameter parameter =
              new SqlQueryParameter.IntegerParameter(sDiscriminatorParamPlaceholder, itemTypeDbIds.get(0).intValue());
           sqlQuery.addParameter(parameter);
           sCondition = new StringBuilder("{").
                 append(sTableAlias).append(".").append("JZ_DISCRIMINATOR").append("} = "). 
                 append(sDiscriminatorParamPlaceholder).toString();
       }

       return sCondition;
    }
    
    /**
     * Returns only the right-hand side of an item type test, or null when there are no ids. For
     * example, one id gives "= p1" and three ids give "in (p1, p2, p3)", where p1 to p3 are the
     * generated placeholders.
     */
    public String generateItemTypeDbIdCondition(SqlQuery_Plain sqlQuery)
    {    
        String sCondition = null;
        if (itemTypeDbIds != null && !itemTypeDbIds.isEmpty())
        {
            ArrayList<String> itemTypePlaceholders = new ArrayList<String>();
            
            for (Integer nDiscriminator : itemTypeDbIds) 
            {
                // One parameter is registered per id, in list order, so the placeholders line up
                // with the ids.
                final String sItemTypeParamPlaceholder = sqlQuery.generateParameterPlaceholder();
                final SqlQueryParameter.IntegerParameter paramItemType =
                   new SqlQueryParameter.IntegerParameter(sItemTypeParamPlaceholder, nDiscriminator);
                sqlQuery.addParameter(paramItemType);
                itemTypePlaceholders.add(sItemTypeParamPlaceholder);
            }
            String sItemTypeComparator;
            String sItemTypePlaceholdersString;            
            if (itemTypePlaceholders.size() > 1) {
                sItemTypeComparator = "in";
                sItemTypePlaceholdersString = itemTypePlaceholders.toString();
                // ArrayList.toString yields [p1, p2]; swapping the square brackets for parentheses
                // turns it into the SQL list (p1, p2).
                sItemTypePlaceholdersString = sItemTypePlaceholdersString.replace('[', '(').replace(']', ')');
            } else {
                sItemTypeComparator = "=";
                sItemTypePlaceholdersString = itemTypePlaceholders.get(0);
            }
            sCondition = new StringBuilder(sItemTypeComparator).append(" ").append(sItemTypePlaceholdersString).toString();
        }
        return sCondition;
     }
     
    /*
     * Getters 
     */
   protected String getSqlName() {
      return sSqlName;
   }

   protected boolean isCAA() {
      return bCAA;
   }

   protected SqlQMTable getSourceTable() {
      // A base table has no source table and is not inner joined; these are protected hooks that
      // subclasses can override.
      return null;
   }

   protected boolean isInnerJoined() {
      return false;
   }

   /**
    * A base table has no reference fields to add to the schema.
    */
   protected void gatherReferenceFields(SqlQueryTableSchema sqlQueryTableSchema) {
   }

   protected boolean selectsFields(SqlQuery_Plain sqlQuery) 
   {
      SqlQuery_Plain.VersionJoin versionJoin = null;
      if (isCAA()) 
         versionJoin = sqlQuery.getVersionJoin();
      
      // This is the same test as canAcceptTableFilters: fields are selected here only when
      // generateFromSql builds an inner select.
      if (isCAA() || (versionJoin != null && versionJoin.hasWherePart()) || hasDiscriminatorCondition())           
      {
            return true;            
      } else {
         // no inner query, does not select fields
         return false;
      }
   }

}
