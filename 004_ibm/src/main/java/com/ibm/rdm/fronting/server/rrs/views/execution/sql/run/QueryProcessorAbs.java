/*
 * Builds a SQL query for a decomposed data query as soon as a processor is constructed. When there
 * are several model providers, it combines one plain query per provider into a compound query.
 * buildQuery calls buildSingleQuery for each provider. buildSingleQuery creates a SqlQueryBuilder,
 * sets either the query's own filters or an IN list of item ids, then adds sorts, the primary item
 * id column and the selection fields. During the primary build it records whether any selection
 * fields were skipped; subclasses read this through isSecondaryQueryRequired to decide whether a
 * follow-up query restricted to item ids is needed.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.run;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DecomposedQuery;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IFieldValue_Selectable;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.AbsFilterOperation;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation.QuerySort;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.QueryContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sparql.GenContext;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQMField;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQuery;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParamList;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQuery_Compound;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQuery_Plain;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.tuple.Pair;

public abstract class QueryProcessorAbs
{
	//------------------------------------------------------------------------------------------------------------------
	
	final private IConfiguration configuration;
	
	final private GenContext genContext;
	
	final private QueryContext queryContext;
	
	/**
	 * Starts false and is only ever ORed with true, so once one primary sub query skips a field it
	 * stays true.
	 */
	private boolean bIsSecondaryQueryRequired = false;
		
	/**
	 * Null when no provider produced a query, which is what isAppropriate reports.
	 */
	final private SqlQuery sqlQuery;
	
	//------------------------------------------------------------------------------------------------------------------
	
	protected QueryProcessorAbs(
			DecomposedQuery decomposedQuery,
			ArrayList<ISqlQueryModelProvider> listSqlQueryModelProviders,
			boolean bPaged,
			boolean bAccountForMultiRowFields,
			IConfiguration configuration,
			GenContext genContext,
			QueryContext queryContext)
	{
		// These must be assigned before buildQuery runs below, because buildSingleQuery passes
		// them into every SqlQueryBuilder.
		this.configuration = configuration;
		this.genContext = genContext;
		this.queryContext = queryContext;
		
		// generate the query
		{
			// A null id list selects the filter-operation path, and true marks this as the primary
			// build so skipped fields set the secondary flag.
			sqlQuery = buildQuery( decomposedQuery, listSqlQueryModelProviders, bPaged, bAccountForMultiRowFields, null, true );
		}
	}
	
	public boolean isAppropriate()
	{
		// this implementation checks only the SQL query which could be null depending on the built query,
		// child implementations may add more specific checks here
		
		if( null != sqlQuery )
			return true;
		
		return false;
	}
	
	//------------------------------------------------------------------------------------------------------------------
	
	abstract protected PerfLog.Logger logger();

	//------------------------------------------------------------------------------------------------------------------
	
	protected boolean isSecondaryQueryRequired()
	{
		return bIsSecondaryQueryRequired;
	}
	
	//------------------------------------------------------------------------------------------------------------------
	
	protected SqlQuery sqlQuery() { return sqlQuery; }
	
	//------------------------------------------------------------------------------------------------------------------
	
	protected SqlQuery buildQuery(
			DecomposedQuery decomposedQuery,
			ArrayList<ISqlQueryModelProvider> listSqlQueryModelProviders,
			boolean bPaged,
			boolean bAccountForMultiRowFields,
			Collection<UUID> listItemIdsToQueryFor,
			boolean bPrimaryQuery)
	{
		// With exactly one provider its result is returned as is, possibly null, and no order
		// aliases are gathered; an empty provider list falls to the loop below and yields null.
		if( 1 == listSqlQueryModelProviders.size() )
		{
			return buildSingleQuery(
					decomposedQuery,
					listSqlQueryModelProviders.get(0),
					bPaged,
					bAccountForMultiRowFields,
					listItemIdsToQueryFor,
					bPrimaryQuery,
					null );
		}
		else
		{
			ArrayList<SqlQuery_Plain> listSqlQueries = new ArrayList<>();
			
			ArrayList<String> listOrderFieldAliases = null;
			
			for( ISqlQueryModelProvider queryModelProvider : listSqlQueryModelProviders )
			{
				// Each provider gets its own alias list so aliases from different sub queries
				// never mix.
				ArrayList<String> listSubQueryOrderFieldAliases = new ArrayList<>();
				
				SqlQuery_Plain sqlSubQuery =
						buildSingleQuery(
								decomposedQuery,
								queryModelProvider,
								bPaged,
								bAccountForMultiRowFields,
								listItemIdsToQueryFor,
								bPrimaryQuery,
								listSubQueryOrderFieldAliases );
				
				// A provider whose query failed is dropped, and its aliases are never kept.
				if( null == sqlSubQuery ) { continue; }
				
				listSqlQueries.add( sqlSubQuery );
				
				// Only the first successful sub query's aliases are kept; every sub query is built
				// from the same sorts, so they carry the same aliases.
				if( null == listOrderFieldAliases )
				{
					listOrderFieldAliases = listSubQueryOrderFieldAliases;
				}
			}
			
			if( true == listSqlQueries.isEmpty() )
				return null;
			
			// For example, with three providers of which two fail, the one remaining plain query
			// is returned without a compound wrapper.
			if( 1 == listSqlQueries.size() )
				return listSqlQueries.get(0);
			
			return new SqlQuery_Compound(
					listSqlQueries,
					listOrderFieldAliases );
		}
	}
	
	//------------------------------------------------------------------------------------------------------------------
	
	protected SqlQuery_Plain buildSingleQuery(
			DecomposedQuery decomposedQuery,
			ISqlQueryModelProvider queryModelProvider,
			boolean bPaged,
			boolean bAccountForMultiRowFields,
			Collection<UUID> listItemIdsToQueryFor,
			boolean bPrimaryQuery,
			ArrayList<String> listOrderFieldAliases )
	{
		SqlQueryBuilder sqlQueryBuilder =
				new SqlQueryBuilder(
						queryModelProvider,
						configuration,
						genContext,
						queryContext );
		
		// where clause
		if( null == listItemIdsToQueryFor )
		{
			// The provider's extra filter is the starting predicate, and each filter operation is
			// ANDed onto it.
			SqlPredicate whereFilter = queryModelProvider.extraFilter(
					sqlQueryBuilder );

			for( AbsFilterOperation whereOperation : decomposedQuery.getFilterOperations() )
			{
				try
				{
					whereFilter =
							SqlPredicate.AND(
									whereFilter,
									whereOperation.sql_buildFilter(
											sqlQueryBuilder ) );
				}
				catch( Exception e )
				{
					logger().error( new StringBuilder()
							.append( "Cannot generate filter on " )
							.append( whereOperation.getClass().getSimpleName() )
							.toString(),
							e );

					// Any filter that cannot be built discards the whole sub query, so no query
					// runs with one of its filters missing.
					return null;
				}
			}
			
			sqlQueryBuilder.sqlQuery().setFilter( whereFilter );
		}
		else
		{
			// When item ids are given, the filter operations are ignored and the query is
			// restricted to those ids with an IN list of UUID parameters on the primary item id
			// field.
			Pair<SqlQMField, String> uuidField;
			
			try
			{
				uuidField = decomposedQuery.sql_getPrimaryItemIdField(
						queryModelProvider );
			}
			catch (Exception e)
			{
				logger().error( "Cannot generate filter on getPrimaryItemIdField: ", e );
				return null;
			}
			
			
			SqlQueryParamList paramList =
					sqlQueryBuilder.newUuidParameterList( listItemIdsToQueryFor );
			
			SqlPredicate predicate = uuidField.getLeft().inList( paramList );
			
			sqlQueryBuilder.sqlQuery().setFilter( predicate );
		}
		
		// order by clause
		
		boolean bThereAreSkippedSelectionFields = false;
		
		for( QuerySort fvOrdered : decomposedQuery.getQuerySorts() )
		{
			if( null != listOrderFieldAliases )
			{
				// Adds the alias with its direction; for example, alias "title" sorted descending
				// becomes "title DESC". The alias is added even if applying the sort below then
				// fails.
				listOrderFieldAliases.add(
						new StringBuilder()
							.append( fvOrdered.getFieldAlias() )
							.append( true == fvOrdered.isAscOrder() ? " ASC" : " DESC" )
							.toString() );
			}
			
			try
			{
				fvOrdered.sql_applySort( sqlQueryBuilder );
			}
			catch (Exception e)
			{
				// A sort that cannot be applied is only warned about, and the query goes on
				// without it.
				logger().warn(
						new StringBuilder()
							.append( "Cannot sort by " )
							.append( fvOrdered.getClass().getSimpleName() )
							.toString(),
						e );
			}
		}
		
		
		
		// Exactly one of bPaged and bAccountForMultiRowFields is set here. Paged without multi-row
		// handling selects only item ids for the page. Unpaged with multi-row handling selects the
		// ids alongside the multi-row fields.
		if( ( true == bPaged && true != bAccountForMultiRowFields ) || ( true != bPaged && true == bAccountForMultiRowFields ) )
		{
			// set the primary key to query for
			
			Pair<SqlQMField, String> uuidField;
			
			try
			{
				uuidField = decomposedQuery.sql_getPrimaryItemIdField(
						queryModelProvider );
			}
			catch (Exception e)
			{
				logger().error( "Cannot generate filter on getPrimaryItemIdField: ", e );
				return null;
			}
			
			sqlQueryBuilder.sqlQuery().select(
					uuidField.getLeft(),
					uuidField.getRight() );
		}
		
		/*
		 * a secondary query for complex multi-row selections is run in any case
		 * but only if there are such selections
		 */
		if( false == bPaged || true == bAccountForMultiRowFields )
		{
			// add all the select elements from all the fields
			for( IFieldValue_Selectable fvSelectable : decomposedQuery.getSelectionFields() )
			{
				if( true == bAccountForMultiRowFields )
				{
					// complex multi-row selects should be run only in non-paged mode
					// and the restriction is on the 'primary' query, not the restricted one
						
					boolean bMultiRowField = fvSelectable.mayTakeMultipleRowsInQueryResults();

					// A paged query keeps single-row fields and an unpaged one keeps multi-row
					// fields; each field left out marks that a secondary query is needed.
					if( ( true == bPaged && true == bMultiRowField ) || ( true != bPaged && true != bMultiRowField ) )
					{
						bThereAreSkippedSelectionFields = true;

						continue;
					}
				}
				
				try
				{
					// A failure here drops just this field's columns; it is logged only at trace
					// level (with the stack) or debug level (message only) and does not abort the
					// query.
					fvSelectable.sql_addSelectionElements(
							sqlQueryBuilder );
				}
				catch (Exception e)
				{
					if( logger().isTraceEnabled() )
					{
						logger().trace(
								new StringBuilder()
									.append( "Cannot add selection elements from " )
									.append( fvSelectable.getClass().getSimpleName() )
									.toString(),
								e );
					}
					else if( logger().isDebugEnabled() )
					{
						logger().debug(
								new StringBuilder()
									.append( "Cannot add selection elements from " )
									.append( fvSelectable.getClass().getSimpleName() )
									.append( ": " )
									.append( e.getMessage() )
									.toString() );
					}
				}
			}
		}
		
		// Only the primary build updates the flag; builds restricted to item ids leave it
		// untouched.
		if( true == bPrimaryQuery )
		{
			bIsSecondaryQueryRequired |= bThereAreSkippedSelectionFields;
		}
		
		// Returns the builder's query with its filter, sorts and selections applied.
		return sqlQueryBuilder.sqlQuery();
	}
	
	//------------------------------------------------------------------------------------------------------------------
}
