/*
 * Builds the text of one SQL SELECT, either a full query or a numbered subquery, from select
 * fields, an optional filter and order fields, and joins each table to repository version rows
 * chosen for one configuration. The constructor picks a version-join template by configuration
 * kind and registers that template's parameters right away. build sorts the select fields, renders
 * SELECT, FROM, WHERE and ORDER BY, and swaps marker tokens for boolean and timestamp parameter
 * placeholders. It then runs the text through the parameter replacement and the rewriter. One
 * letter counter feeds both alias maps, so a query can name at most 26 tables, and predicates that
 * a FROM item accepts move out of WHERE into that item's join.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.run.DirectSqlExecutor;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class SqlQuery_Plain extends SqlQuery {

    private static final PerfLog.Logger logger = PerfLog.getLogger(SqlQuery_Plain.class);
	
	/**
	 * Picks between formatVersionJoin_ForComposite_New and formatVersionJoin_ForComposite_Old when
	 * the configuration is composite.
	 */
	private final boolean bUseNewVersionJoinForComposites = true;
	private final boolean bUseNewVersionJoinForComposites_V2 = true;
	private boolean bIsSubQuery = false;
	private int nSubQueryNo = 0;
	/**
	 * Sorted in place by each build call, so when no alias list is given the column order follows
	 * the fields' toString values rather than the order of the select calls.
	 */
	private final ArrayList<SelectField> listSelectFields = new ArrayList<SelectField>();
	/**
	 * Null means no WHERE clause, unless the version join adds its own condition elsewhere.
	 */
	private SqlPredicate whereFilter = null;
	private final ArrayList<OrderField> listOrderFields = new ArrayList<OrderField>(); 
	/**
	 * Lists registered here are handed to prepareTempTables and collectLargeValueList; the query
	 * never reads them itself.
	 */
	private final ArrayList<LargeSqlQueryParamList> listLargeValueLists = new ArrayList<LargeSqlQueryParamList>(); 
	/**
	 * Both alias maps take letters from cNextAlias, so a letter handed to one is never reused by
	 * the other.
	 */
	private final TableAliases mainTableAliases = new TableAliases();
	private final TableAliases extraTableAliases = new TableAliases();
	/**
	 * Next free alias letter; it moves past 'Z' only as the throw in newTableAlias fires.
	 */
	private char cNextAlias = 'A';
	/**
	 * Built once in the constructor, so its parameters are registered before any other parameter
	 * this query creates.
	 */
	private final VersionJoin versionJoin;
	/**
	 * These three parameters are created lazily on the first build that finds their marker, and
	 * later builds reuse the same placeholder.
	 */
	private SqlQueryParameter parameterTrue = null;
	private SqlQueryParameter parameterFalse = null;
	private SqlQueryParameter parameterRecentComment = null;
	

	public SqlQuery_Plain(IConfiguration configuration, boolean bIsOptOut) {
		// formatVersionJoin calls addParameter and generateParameterPlaceholder, so those
		// superclass members must be ready before this constructor body runs.
		versionJoin = formatVersionJoin(configuration, bIsOptOut);
	}
	
	
    /**
     * The alias becomes the column label; checkIfHasSelectFieldAlias and the alias list matching
     * in toString_Select compare it exactly, so case matters.
     */
    public void select(SqlQMField field, String sAlias) {
        listSelectFields.add(new SelectField(field, sAlias));
        if(logger.isDebugEnabled())
            logger.debugf("Added a select field %s with alias %s", field.toString(), sAlias);
    }
    
    /**
     * Replaces any earlier filter rather than ANDing with it.
     */
    public void setFilter(SqlPredicate filter) {
    	whereFilter = filter;
    }
    
    /**
     * Order fields also feed the table schema and the alias list, so a column used only for
     * ordering can still be projected when an outer alias list names it.
     */
    public void addOrderBy(SqlQMField field, String sAlias, boolean bIsAscOrder) {
    	listOrderFields.add(new OrderField(field, sAlias, bIsAscOrder));
    }

    @Override
    public String build(DirectSqlExecutor.Rewriter rewriter) {
    	// A null alias list makes toString_Select emit this query's own select fields.
    	return build(rewriter, null);
    }


	@Override
    public String buildWithParametersToDebug(DirectSqlExecutor.Rewriter rewriter) {
	    return buildWithParametersToDebug(rewriter, null);
    }

	@Override
	public void passParameters(PreparedStatement statement, IDbProvider dbProvider) throws SQLException {
		passParameters(0, statement, dbProvider);
	}
	
	@Override
	public void prepareTempTables(DirectSqlExecutor.TempTableHandler tempTableHandler) {
		// Passes the lists registered through registerLargeValueList.
		prepareTempTables(tempTableHandler, listLargeValueLists);
	}


	@Override
    public String toString() {
    	return toString(null);
    }

    /**
     * Checks select fields only, not order fields, with a case-sensitive match.
     */
    @Override
	protected boolean checkIfHasSelectFieldAlias(String sColumnLabel) {
		for(SelectField selectField : listSelectFields) {
			if(selectField.getAlias().equals(sColumnLabel))
				return true;
		}
		return false;
	}

	protected void registerLargeValueList(LargeSqlQueryParamList list) {
		listLargeValueLists.add(list);
	}

    /**
     * Appends this query's large lists to the caller's list without clearing it.
     */
    protected void collectLargeValueList(List<LargeSqlQueryParamList> listLargeLists) {
	    listLargeLists.addAll(listLargeValueLists);
    }

    
    protected String build(DirectSqlExecutor.Rewriter rewriter, ArrayList<FieldAliasWithType> listSelectFieldAliases) {
    	// Sorting before rendering keeps the column order stable across repeated builds; sorting
    	// an already sorted list changes nothing.
    	Collections.sort(listSelectFields);
    	String sQuery = toString(listSelectFieldAliases);
    	// The text keeps parameter placeholders until this step.
    	sQuery = replaceParametersWithQuestionMarks(sQuery);
    	return rewriter.rewriteQuery(sQuery);
    }
    
    
	protected String buildWithParametersToDebug(DirectSqlExecutor.Rewriter rewriter, ArrayList<FieldAliasWithType> listSelectFieldAliases) {
        Collections.sort(listSelectFields);
        String sQuery = toString(listSelectFieldAliases);
        sQuery = replaceParametersWithValuesToDebug(sQuery);
        return rewriter.rewriteQuery(sQuery);
	}

    
    /**
     * Rendering order matters: tables are registered first, then FROM is built before SELECT so
     * any aliases it requests are handed out first, even though the FROM text is appended after
     * SELECT.
     */
    protected String toString(ArrayList<FieldAliasWithType> listSelectFieldAliases) {

        StringBuilder sb = new StringBuilder();
        // A subquery omits getQueryFirstPart so that an outer query can embed it.
        if (!bIsSubQuery) {
            sb.append(getQueryFirstPart());
        }

        SqlQueryTableSchema queryTableSchema = new SqlQueryTableSchema(null);
        gatherQueryTables(queryTableSchema);
        SqlQueryTableSchema.SchemaContext queryTableSchemaContext = new SqlQueryTableSchema.SchemaContext(queryTableSchema, null);
        // Splits the filter into its top-level AND terms; toString_From removes the terms it
        // places into joins from this same list.
        List<SqlPredicate> listWhereFilters = SqlPredicate.breakDownAndFilter(whereFilter);
        String sFrom = toString_From(queryTableSchema, listWhereFilters);
        toString_Select(sb, queryTableSchemaContext, listSelectFieldAliases);
        sb.append(sFrom);
        
        // Recombines only the terms no FROM item took; if every term was taken, the result is
        // expected to be null and no WHERE clause is written.
        SqlPredicate whereFilter_Processed = SqlPredicate.composeAndFilter(listWhereFilters);
        
        String sWhereFilter = null;
        if(whereFilter_Processed != null)
            sWhereFilter = whereFilter_Processed.generateSql(this, mainTableAliases(), queryTableSchemaContext);
        if (sWhereFilter != null)
            sb.append("\nWHERE\n ( ").append(sWhereFilter).append(" )");
        
        // Subqueries never get ORDER BY; only the outer query orders rows.
        if (!bIsSubQuery && !listOrderFields.isEmpty()) {
            sb.append("\nORDER BY ");
            boolean bFirst = true;
            // The first item gets no leading comma; for example two order fields give "X ASC, Y
            // DESC".
            for(OrderField order : listOrderFields) {
                if (bFirst)
                    bFirst = false;
                else
                    sb.append(", ");
                sb.append(order.getSqlQMField().generateFieldSql(mainTableAliases(), queryTableSchemaContext, false)).append(" ");
                sb.append(order.isAscOrder() ? "ASC" : "DESC");
            }
        }
        
        String sQuery = sb.toString();
        // Each marker is replaced everywhere by one placeholder, so one true parameter serves
        // every use in the query.
        if (sQuery.contains("$#~True~#$"))
            sQuery = sQuery.replace("$#~True~#$", trueParameterPlaceholder());
        if(sQuery.contains("$#~False~#$"))
            sQuery = sQuery.replace("$#~False~#$", falseParameterPlaceholder());
        if(sQuery.contains("$#~RecentComment~#$"))
            sQuery = sQuery.replace("$#~RecentComment~#$", recentCommentParameterPlaceholder());
        
        return sQuery;
    }
    

	/**
	 * The first column is always QUERY_NO, holding the subquery number, or 0 for a query that was
	 * never marked as a subquery.
	 */
	private void toString_Select(StringBuilder sb, SqlQueryTableSchema.SchemaContext queryTableSchemaContext, ArrayList<FieldAliasWithType> listSelectFieldAliases) {

		sb.append("SELECT \n ")
			.append(nSubQueryNo)
			.append(" AS ")
			.append("QUERY_NO");

		// Without an alias list the columns are exactly this query's select fields in their sorted
		// order.
		if(listSelectFieldAliases == null) {
			for(SelectField field : listSelectFields)
				sb.append(", ").append(field.getSqlQMField().generateFieldSql(mainTableAliases(), queryTableSchemaContext, false)).append(" AS ").append(field.getAlias());
			return;
		}
		
		// With an alias list every query yields the same columns in the same order. For example,
		// with the list [NAME, MODIFIED] and only NAME selected here, the output is "0 AS
		// QUERY_NO, <NAME expression> AS NAME, <typed null> AS MODIFIED".
		for(FieldAliasWithType fieldAliasAndType : listSelectFieldAliases) {
			sb.append(", ");
			boolean bFieldPlaced = false;
			for(SelectField field : listSelectFields) {
				if(fieldAliasAndType.getAlias().equals(field.getAlias())) {
					sb.append(field.getSqlQMField().generateFieldSql(mainTableAliases(), queryTableSchemaContext, false)).append(" AS ").append(field.getAlias());
					bFieldPlaced = true;
					break;
				}
			}
			// An alias that matches no select field can still match an order field, so an
			// order-only column is projected with its real value.
			if(!bFieldPlaced) for(OrderField field : listOrderFields) {
				if(fieldAliasAndType.getAlias().equals(field.getAlias())) {
					sb.append(field.getSqlQMField().generateFieldSql(mainTableAliases(), queryTableSchemaContext, false)).append(" AS ").append(field.getAlias());
					bFieldPlaced = true;
					break;
				}
			}
			if(!bFieldPlaced) {
				// A column this query lacks is filled with the data type's null expression so that
				// the column count and types line up.
				sb.append(fieldAliasAndType.getDataType().getNullForSelect());
				sb.append(" AS ");
				sb.append(fieldAliasAndType.getAlias());
			}
		}
	}


	/**
	 * Each filter term goes to the first schema item, in list order, whose isApplicableFilter
	 * accepts it; iterator.remove stops a later item or the WHERE clause from using it again.
	 */
	private String toString_From(SqlQueryTableSchema queryTableSchema, List<SqlPredicate> listWhereFilters) {
        StringBuilder sb = new StringBuilder("\nFROM");
        for (SqlQueryTableSchema.SchemaItem queryTableSchemaItem : queryTableSchema.list()) {
            ArrayList<SqlPredicate> listFilters = null;
            for(Iterator<SqlPredicate> iterator = listWhereFilters.iterator(); iterator.hasNext(); ) {
            	SqlPredicate predicate = iterator.next();
            	if(queryTableSchemaItem.isApplicableFilter(this, predicate)) {
            		if(listFilters == null)
            			listFilters = new ArrayList<SqlPredicate>();
            		listFilters.add(predicate);
            		iterator.remove();
            	}
            }
            sb.append(queryTableSchemaItem.generateFromSql(this, mainTableAliases(), listFilters));
        }
        return sb.toString();
	}

	
	/**
	 * Marks this query for embedding: no leading part and no ORDER BY, and its number appears in
	 * the QUERY_NO column.
	 */
	protected void setSubQuery(int nSubQueryNo) {
		bIsSubQuery = true;
		this.nSubQueryNo = nSubQueryNo;
	}

	
	protected VersionJoin getVersionJoin() {
		return versionJoin;
	}
	

	 protected ITableAliases mainTableAliases() {
	     return mainTableAliases;
	 }
	 

	 protected ITableAliases extraTableAliases() {
	     return extraTableAliases;
	 }

    
	/**
     * Returns the next single-letter table alias ('A' to 'Z').
	 */
	protected synchronized String newTableAlias() {
		if('Z' < cNextAlias)
			throw new RuntimeException("Out of table aliases for direct SQL queries.");
		return String.valueOf(cNextAlias++);
	}
	
	
	/**
	 * Registers every table that a select, filter or order field uses, so that toString_From can
	 * emit a FROM item for each.
	 */
	protected void gatherQueryTables(SqlQueryTableSchema queryTableSchema) {
	    for(SelectField field :listSelectFields)
	    	queryTableSchema.registerField(field.getSqlQMField());
	    if(whereFilter != null)
	    	whereFilter.gatherQueryTables(queryTableSchema);
	    
	    for(OrderField orderField : listOrderFields)
	    	queryTableSchema.registerField(orderField.getSqlQMField());
	}
	
	
	/**
	 * Gathers the columns that this query can supply into a shared list, for example to align the
	 * SELECT lists of several subqueries. Duplicates are skipped only when both the alias and the
	 * data type instance match, so one alias with two types is added twice.
	 */
	protected void gatherSelectFieldAliases(ArrayList<FieldAliasWithType> listSelectFieldAliases) {
		for(SelectField field : listSelectFields) {
			FieldAliasWithType fieldAliasWithType = new FieldAliasWithType(field);
			if(!listSelectFieldAliases.contains(fieldAliasWithType))
				listSelectFieldAliases.add(fieldAliasWithType);
		}

		for(OrderField field : listOrderFields) {
			FieldAliasWithType fieldAliasWithType = new FieldAliasWithType(field);
			if(!listSelectFieldAliases.contains(fieldAliasWithType))
				listSelectFieldAliases.add(fieldAliasWithType);
		}
	}
	
	/**
	 * Created on first use only, so a query whose text never contains the true marker registers no
	 * true parameter.
	 */
	private String trueParameterPlaceholder() {
	    if(parameterTrue == null) {
	        parameterTrue = new SqlQueryParameter.BooleanParameter(generateParameterPlaceholder(), true);
	        addParameter(parameterTrue);
	    }
	    return parameterTrue.getPlaceholder();
	}
	
	private String falseParameterPlaceholder() {
        if(parameterFalse == null) {
            parameterFalse = new SqlQueryParameter.BooleanParameter(generateParameterPlaceholder(), false);
            addParameter(parameterFalse);
        }
        return parameterFalse.getPlaceholder();
    }
	
	private String recentCommentParameterPlaceholder() {
        if(parameterRecentComment == null) {
            // The cutoff is fixed at the first build. For example, with a configured duration of
            // 30, a query first built at noon on some day uses noon 30 days earlier, even if it is
            // built again later.
            Calendar minCommentDateCal = Calendar.getInstance();
            minCommentDateCal.add(Calendar.DATE, -Config.getInstance().getRDMRecentCommentsQueryModifiedSinceDuaration());
            Timestamp minCommentDate = new Timestamp(minCommentDateCal.getTimeInMillis());
            
            parameterRecentComment = new SqlQueryParameter.TimestampParameter(generateParameterPlaceholder(), minCommentDate);
            addParameter(parameterRecentComment);
        }
        return parameterRecentComment.getPlaceholder();
    }
    
	
	/**
	 * Configuration kinds are tested in order composite, change set, baseline, and any other
	 * configuration falls through to the stream join. Each branch generates its placeholders
	 * before formatting the template, because the template embeds them.
	 */
	private VersionJoin formatVersionJoin(IConfiguration configuration, boolean bIsOptOut) {
	    if (configuration.isComposite()) {
	        String sConfigParamPlaceholder = generateParameterPlaceholder();
	        SqlQueryParameter.UuidParameter paramConfig = new SqlQueryParameter.UuidParameter(sConfigParamPlaceholder, configuration.getItemId());
	        addParameter(paramConfig);
	        return bUseNewVersionJoinForComposites ? formatVersionJoin_ForComposite_New(bIsOptOut, sConfigParamPlaceholder) : formatVersionJoin_ForComposite_Old(bIsOptOut, sConfigParamPlaceholder);
	    }

		if (configuration.isChangeSet()) {
			String sConfigParamPlaceholder = generateParameterPlaceholder();
			SqlQueryParameter.UuidParameter paramConfig = new SqlQueryParameter.UuidParameter(sConfigParamPlaceholder, configuration.getItemId());
			addParameter(paramConfig);
			
			String sParentConfigParamPlaceholder = generateParameterPlaceholder();
			// A change set needs both its own item id and its parent's item id.
			SqlQueryParameter.UuidParameter paramParentConfig = new SqlQueryParameter.UuidParameter(sParentConfigParamPlaceholder, configuration.getParent().getItemId());
			addParameter(paramParentConfig);
			
			return formatVersionJoin_ForChangeSet(sConfigParamPlaceholder, sParentConfigParamPlaceholder);
		}
			
		if (configuration.isBaseline()) {
			String sParentConfigParamPlaceholder = generateParameterPlaceholder();
			SqlQueryParameter.UuidParameter paramParentConfig = new SqlQueryParameter.UuidParameter(sParentConfigParamPlaceholder, configuration.getParent().getItemId());
			addParameter(paramParentConfig);
			
			String sConfigCreatedParamPlaceholder = generateParameterPlaceholder();
			// A baseline reads its parent's versions up to the baseline's creation time, so it
			// passes the parent id and a timestamp instead of its own id.
			SqlQueryParameter.TimestampParameter paramConfigCreated = new SqlQueryParameter.TimestampParameter(sConfigCreatedParamPlaceholder, configuration.getCreationTime());
			addParameter(paramConfigCreated);
			
			return formatVersionJoin_ForBaseline(sParentConfigParamPlaceholder, sConfigCreatedParamPlaceholder);
		}
		
		String sConfigParamPlaceholder = generateParameterPlaceholder();
		SqlQueryParameter.UuidParameter paramConfig = new SqlQueryParameter.UuidParameter(sConfigParamPlaceholder, configuration.getItemId());
		addParameter(paramConfig);
		return formatVersionJoin_ForStream(sConfigParamPlaceholder);
	}
    
    
    /**
     * Builds a derived table aliased with the _Y suffix that holds the chosen STATE_ID values and
     * joins it on stateId. Each String.format call needs exactly as many arguments as %s slots:
     * too few throws MissingFormatArgumentException, and extra arguments are silently ignored.
     */
    private VersionJoin formatVersionJoin_ForComposite_Old(boolean bIsOptOut, String sConfigParamPlaceholder) {
    
    	String sJoin = getContextJoin();
    	
    	sJoin += String.format(" INNER JOIN ( SELECT {%s_V.STATE_ID}, {%s_V.ITEM_TYPE_DBID} FROM {REPOSITORY.VERSION %s_V} INNER JOIN {REPOSITORY.CONTRIBUTIONS %s_C} ON {%s_C.V_CONFIG_ID} = {%s_V.CONFIG_ID} WHERE {%s_C.COMPOSITE_ID} = %s",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			sConfigParamPlaceholder);

    	// Without opt-out only versions from the contribution with the lowest ORDERING for each
    	// item are kept; with opt-out every matching contribution stays.
    	if(!bIsOptOut) {
    		sJoin += String.format(" AND {%s_C.ORDERING} = (SELECT MIN({%s_C2.ORDERING}) FROM {REPOSITORY.VERSION %s_V2} INNER JOIN {REPOSITORY.CONTRIBUTIONS %s_C2} ON {%s_C2.V_CONFIG_ID} = {%s_V2.CONFIG_ID} WHERE {%s_V2.ITEM_ID} = {%s_V.ITEM_ID} AND {%s_C2.COMPOSITE_ID} = {%s_C.COMPOSITE_ID} AND ({%s_C2.CONFIG_TYPE} IN (0,1) OR ({%s_C2.CONFIG_TYPE} IN (2,3) AND ({%s_V2.IS_CURRENT} = 1 OR ({%s_V2.IS_CURRENT} = 2 AND {%s_V2.CREATED} = (SELECT MAX({%s_X.CREATED}) FROM {REPOSITORY.VERSION %s_X} WHERE {%s_X.ITEM_ID} = {%s_V2.ITEM_ID} AND {%s_X.CONFIG_ID} = {%s_V2.CONFIG_ID}))))) GROUP BY {%s_V2.ITEM_ID})",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$",
	    			"$#~T~#$");
    	}
    	
    	// CONFIG_TYPE 0, 2 and 3 take current versions, while type 1 takes the newest version
    	// created no later than that contribution's CONFIG_CREATION_TIME.
    	sJoin += String.format(" AND (({%s_C.CONFIG_TYPE} IN (0,2,3) AND {%s_V.IS_CURRENT} = 1) OR ({%s_C.CONFIG_TYPE} = 1 AND {%s_V.CREATED} <= {%s_C.CONFIG_CREATION_TIME} AND NOT EXISTS (SELECT 1 FROM {REPOSITORY.VERSION %s_V3} WHERE {%s_V3.ITEM_ID} = {%s_V.ITEM_ID} AND {%s_V3.ITEM_TYPE_DBID} %s AND {%s_V3.CONFIG_ID} = {%s_V.CONFIG_ID} AND {%s_V3.CREATED} > {%s_V.CREATED} AND {%s_V3.CREATED} <= {%s_C.CONFIG_CREATION_TIME}) AND {%s_V.IS_CURRENT} IN (0,1)))) %s_Y /*{REPOSITORY.VERSION %s_Y}*/ ON {%s.stateId}={%s_Y.state_id} AND {%s_Y.ITEM_TYPE_DBID} %s",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~ITC~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~T~#$",
    			"$#~ITC~#$"
    			);
    	
    	return new VersionJoin(this, sJoin);
    }
	
    
	/**
	 * Splits the composite logic between a plain join and a WHERE part that getWhere returns, and
	 * only this join form has that WHERE part. The $#~T~#$ marker is replaced by the table alias
	 * in getJoin and getWhere.
	 */
	private VersionJoin formatVersionJoin_ForComposite_New(boolean bIsOptOut, String sConfigParamPlaceholder) {
    
		String sJoin = getContextJoin();

		// join with Version
		String suffix = "$#~T~#$";
		sJoin += String.format(" INNER JOIN {REPOSITORY.VERSION %s_V} ON {%s_V.STATE_ID}={%s.stateId} AND {%s_V.ITEM_TYPE_DBID} %s INNER JOIN {REPOSITORY.CONTRIBUTIONS %s_RC} ON {%s_RC.V_CONFIG_ID} = {%s_V.CONFIG_ID} AND {%s_RC.COMPOSITE_ID} = %s", 
				suffix,
				suffix,
				suffix,
				suffix,
				"$#~ITC~#$",
				suffix,
				suffix,
				suffix,
				suffix,
				sConfigParamPlaceholder
				);
		
		// Accepts a version in three cases: it is current in a contribution of type 0, 2 or 3; it
		// is the newest version up to CONFIG_CREATION_TIME in a type 1 contribution; or it has
		// IS_CURRENT 2 in a type 2 or 3 contribution and no later version exists.
		String sJoinOrWhere = String.format(" ( ( ( {%s_RC.CONFIG_TYPE} IN (0, 2, 3) AND {%s_V.IS_CURRENT} = 1 ) ) OR ( {%s_RC.CONFIG_TYPE} = 1 AND {%s_V.CREATED} <= {%s_RC.CONFIG_CREATION_TIME} AND {%s_V.IS_CURRENT} IN (0, 1) AND NOT EXISTS ( SELECT 1 FROM {REPOSITORY.VERSION %s_V2} WHERE {%s_V2.ITEM_ID} = {%s_V.ITEM_ID} AND {%s_V2.ITEM_TYPE_DBID} = {%s_V.ITEM_TYPE_DBID} AND {%s_V2.CONFIG_ID} = {%s_V.CONFIG_ID} AND {%s_V2.CREATED} > {%s_V.CREATED} AND {%s_V2.CREATED} <= {%s_RC.CONFIG_CREATION_TIME} ) ) OR ( {%s_RC.CONFIG_TYPE} in (2,3) AND {%s_V.IS_CURRENT} = 2 AND NOT EXISTS ( SELECT 1 FROM {REPOSITORY.VERSION %s_V2} WHERE {%s_V2.ITEM_ID} = {%s_V.ITEM_ID} AND {%s_V2.ITEM_TYPE_DBID} = {%s_V.ITEM_TYPE_DBID} AND {%s_V2.CONFIG_ID} = {%s_V.CONFIG_ID} AND {%s_V2.CREATED} > {%s_V.CREATED} ) ) )", 
				suffix,
				suffix,
				suffix,
				suffix,
				suffix,
				suffix,
				suffix,
				suffix, 
				suffix,
				suffix,
				suffix,
				suffix,
				suffix, 
				suffix,
				suffix,
				suffix,
				suffix, 
				suffix,
				suffix,
				suffix, 
				suffix, 
				suffix, 
				suffix, 
				suffix,
				suffix, 
				suffix, 
				suffix, 
				suffix);
		
		if(!bIsOptOut) {
			// Keeps a version only from the contribution with the smallest ORDERING among those
			// that hold the same item and type in this composite.
			sJoinOrWhere += String.format(" AND {%s_RC.ORDERING} = ( SELECT MIN( {%s_RC3.ORDERING} ) FROM {REPOSITORY.CONTRIBUTIONS %s_RC3} INNER JOIN {REPOSITORY.VERSION %s_V3} ON {%s_V3.CONFIG_ID} = {%s_RC3.V_CONFIG_ID} WHERE {%s_RC3.COMPOSITE_ID} = {%s_RC.COMPOSITE_ID} AND {%s_V3.ITEM_ID} = {%s_V.ITEM_ID} AND {%s_V3.ITEM_TYPE_DBID} = {%s_V.ITEM_TYPE_DBID} )",
					suffix,
					suffix,
					suffix,
					suffix,
					suffix,
					suffix,
					suffix,
					suffix,
					suffix,
					suffix,
					suffix,
					suffix
					);
		}
		
		String sWhere = String.format("{%s_V.IS_CURRENT} IN (0, 1)", 
				suffix
				);
		
		// The IS_CURRENT IN (0, 1) condition is ANDed after the whole OR group and the optional
		// ordering condition, so it applies to every case.
		sWhere = sJoinOrWhere + " AND " + sWhere;
    	
    	return new VersionJoin(this, sJoin, sWhere);
    }
    
    
	private VersionJoin formatVersionJoin_ForChangeSet(String sConfigParamPlaceholder, String sParentConfigParamPlaceholder) {
	
		String sJoin = getContextJoin();

		// Takes the change set's current version, or the parent's current version when the change
		// set has no version of that item with IS_CURRENT 1 or 2.
		sJoin += String.format(" INNER JOIN {REPOSITORY.VERSION %s_V1} ON {%s.stateId}={%s_V1.STATE_ID} AND {%s_V1.ITEM_TYPE_DBID} %s AND (({%s_V1.CONFIG_ID}=%s AND {%s_V1.IS_CURRENT}=1) OR ({%s_V1.CONFIG_ID}=%s AND {%s_V1.IS_CURRENT}=1 AND NOT EXISTS (SELECT 1 FROM {REPOSITORY.VERSION %s_V2} WHERE {%s_V2.ITEM_ID}={%s.itemId} AND {%s_V2.ITEM_TYPE_DBID} %s AND {%s_V2.CONFIG_ID}=%s AND {%s_V2.IS_CURRENT} IN (1,2))))",
			    "$#~T~#$",
			    "$#~T~#$",
			    "$#~T~#$",
			    "$#~T~#$",
			    "$#~ITC~#$",
			    "$#~T~#$",
			    sConfigParamPlaceholder,
			    "$#~T~#$",
			    "$#~T~#$",
			    sParentConfigParamPlaceholder,
			    "$#~T~#$",
			    "$#~T~#$",
			    "$#~T~#$",
			    "$#~T~#$",
			    "$#~T~#$",
			    "$#~ITC~#$",
			    "$#~T~#$",
			    sConfigParamPlaceholder,
			    "$#~T~#$"
			    );
    	
    	return new VersionJoin(this, sJoin);
    }
    
    
	private VersionJoin formatVersionJoin_ForBaseline(String sParentConfigParamPlaceholder, String sConfigCreatedParamPlaceholder) {
    	
		String sJoin = getContextJoin();
		
		// For each item, picks the version in the parent created before the baseline time for
		// which no later version exists before that same time; the version must also have
		// IS_CURRENT 0 or 1.
		sJoin += String.format(" INNER JOIN {REPOSITORY.VERSION %s_V1} ON {%s.stateId}={%s_V1.STATE_ID} AND {%s_V1.ITEM_TYPE_DBID} %s AND ({%s_V1.CONFIG_ID}=%s AND {%s_V1.CREATED}<%s AND NOT EXISTS (SELECT 1 FROM {REPOSITORY.VERSION %s_V2} WHERE {%s_V2.ITEM_ID}={%s.itemId} AND {%s_V2.ITEM_TYPE_DBID}  %s AND {%s_V2.CONFIG_ID}={%s_V1.CONFIG_ID} AND {%s_V2.CREATED}>{%s_V1.CREATED} AND {%s_V2.CREATED}<%s) AND {%s_V1.IS_CURRENT} IN (0,1))",
		    "$#~T~#$",
		    "$#~T~#$",
		    "$#~T~#$",
		    "$#~T~#$",
		    "$#~ITC~#$",
		    "$#~T~#$",
		    sParentConfigParamPlaceholder,
		    "$#~T~#$",
		    sConfigCreatedParamPlaceholder,
		
		    "$#~T~#$",
		    "$#~T~#$",
		    "$#~T~#$",
		    "$#~T~#$",
		    "$#~ITC~#$",
		    "$#~T~#$",
		    "$#~T~#$",
		    "$#~T~#$",
		    "$#~T~#$",
		    "$#~T~#$",
		    sConfigCreatedParamPlaceholder,
		
		    "$#~T~#$"
			);
    	
    	
    	return new VersionJoin(this, sJoin);
    }
    
    
	private VersionJoin formatVersionJoin_ForStream(String sConfigParamPlaceholder) {
    
		String sJoin = getContextJoin();
    
		// Simplest case: only versions with is_current 1 in the given configuration.
		sJoin += String.format(" INNER JOIN {REPOSITORY.VERSION %s_V} ON {%s.stateId}={%s_V.state_id} AND {%s_V.item_type_dbid} %s AND {%s_V.is_current}=1 AND {%s_V.config_id}=%s",
			"$#~T~#$",
			"$#~T~#$", "$#~T~#$",
			"$#~T~#$", "$#~ITC~#$",
			"$#~T~#$",
			"$#~T~#$", sConfigParamPlaceholder);
    	
    	return new VersionJoin(this, sJoin);
    }
	
	
	/**
	 * Maps a table object to its SQL alias; implementations decide whether a new letter is
	 * assigned.
	 */
	protected interface ITableAliases {
		public String get(SqlQMTable table);
	}
	
	
	/**
	 * Wrapper around ITableAliases which provides alias for one SqlQMTable instance
	 * augmented by '1' at the end.
	 */
	protected static class TableAliasesWithNestedTable implements ITableAliases 
	{
		private final ITableAliases tableAliasesBase;
		private final SqlQMTable tableNested;
		
		/**
		 * The nested table is matched by identity, so an equal but distinct table object keeps the
		 * base alias.
		 */
		protected TableAliasesWithNestedTable(ITableAliases tableAliasesBase, SqlQMTable tableNested) {
			this.tableAliasesBase = tableAliasesBase;
			this.tableNested = tableNested;
		}

		public String get(SqlQMTable table) {
			String sAlias = tableAliasesBase.get(table);
			// For example, if the base gives "C" for the nested table, this returns "C1", and
			// other tables keep their base alias unchanged.
			if(table == tableNested)
				sAlias += "1";
			return sAlias;
		}
	}


	/**
	 * Holds a version join and an optional where clause that goes with it.
	 */
	protected static class VersionJoin {
		private final SqlQuery_Plain sqlQuery;
		private final String sJoin;
		private final String sWhere;
		
		protected VersionJoin(SqlQuery_Plain sqlQuery, String sJoin, String sWhere) {
			this.sqlQuery = sqlQuery;
			this.sJoin = sJoin;
			this.sWhere = sWhere;
		}
		
		protected VersionJoin(SqlQuery_Plain sqlQuery, String sJoin) {
			this(sqlQuery, sJoin, null);
		}
		
		protected String getJoin(SqlQMTable table, String sTableAlias) {
			// A null item-type condition makes this return null, so callers must be ready to get
			// no join for that table.
			String sItemTypeCondition = table.generateItemTypeDbIdCondition(sqlQuery);
			if(sItemTypeCondition == null)
				return null;
			// The alias goes in first, then the item type condition replaces every $#~ITC~#$
			// marker.
			String sJoinProcessed = replaceTableAlias(sJoin, sTableAlias);
			sJoinProcessed = sJoinProcessed.replace("$#~ITC~#$", sItemTypeCondition);
			return sJoinProcessed;
		}
		
		protected boolean hasWherePart() {
			if(sWhere != null)
				return true;
			return false;
		}
	
		/**
		 * Returns null for every join form except the new composite one.
		 */
		protected String getWhere(String sTableAlias) {
			if(sWhere == null)
				return null;
			return replaceTableAlias(sWhere, sTableAlias);
		}
	}

	
	/**
	 * Inner, not static, because it draws letters from the owning query's newTableAlias.
	 */
	private class TableAliases implements ITableAliases {
		
		private final HashMap<SqlQMTable, String> mapAliases = new HashMap<SqlQMTable, String>();
		
		protected TableAliases() {
		}


		/**
		 * Assigns a letter the first time a table is seen and returns the same letter from then
		 * on, per map.
		 */
		public String get(SqlQMTable table) {
			String sAlias = mapAliases.get(table);
			if(sAlias == null) {
				sAlias = newTableAlias();
				mapAliases.put(table, sAlias);
			}
			return sAlias;
		}
	}
	
	
	protected static class FieldAliasWithType implements Comparable<FieldAliasWithType> {

		private final String sAlias;
		private final ISqlFieldDataType sqlFieldDataType;
		
		
		/**
		 * Also accepts an OrderField, since OrderField extends SelectField.
		 */
		protected FieldAliasWithType(SelectField field) {
			this.sAlias = field.getAlias();
			sqlFieldDataType = field.getSqlQMField().getDataType();
		}
		
		
		protected String getAlias() {
			return sAlias;
		}
		
		
		protected ISqlFieldDataType getDataType() {
			return sqlFieldDataType;
		}
		
		
		@Override
		public int hashCode() {
			final int fPrime = 31;
			int nResult = 1;
			// Hashes the data type's hash code while equals compares the type by identity, so both
			// agree only when equal types are the same instance.
			nResult = fPrime * nResult + sAlias.hashCode();  
			nResult = fPrime * nResult + sqlFieldDataType.hashCode();
			return nResult;
		}


		@Override
		public boolean equals(Object otherObj) {
			if (this == otherObj)
				return true;
			if (otherObj == null || getClass() != otherObj.getClass())
				return false;
			FieldAliasWithType other = (FieldAliasWithType) otherObj;
			if(sAlias.equals(other.sAlias) && sqlFieldDataType == other.sqlFieldDataType)
				return true;
				
			return false;
		}

		@Override
		public int compareTo(FieldAliasWithType other) {
			// Orders by alias only, so two entries with the same alias but different types compare
			// as equal.
			return sAlias.compareTo(other.sAlias);
		}
	}
	
	
	private static class SelectField implements Comparable<SelectField> {

		private final SqlQMField field;
		private final String sAlias;
		

		protected SelectField(SqlQMField field, String sAlias) {
			this.field = field;
			this.sAlias = sAlias;
		}

		
		protected SqlQMField getSqlQMField() {
			return field;
		}
		
		
		protected String getAlias() {
			return sAlias;
		}

		
		@Override
		public int compareTo(SelectField other) {
			// Sorts by the field's toString text, not by alias; build uses this order for the
			// columns.
			return field.toString().compareTo(other.field.toString());
		}
	}
	
	
	/**
	 * Reuses the field and alias storage of SelectField, so order fields can be matched by alias
	 * in toString_Select and gatherSelectFieldAliases.
	 */
	private static class OrderField extends SelectField {

		private final boolean bIsAscOrder;
		

		protected OrderField(SqlQMField field, String sAlias, boolean bIsAscOrder) {
			super(field, sAlias);
			this.bIsAscOrder = bIsAscOrder;
		}
		
		
		protected boolean isAscOrder() {
			return bIsAscOrder;
		}
	}

}
