/*
 * Base for filter operations that build a predicate for both data queries and SQL where clauses.
 * The constructor fixes the negation flag and normalizes the filter object once. Subclasses build
 * the predicate and can pass it through negateIfNecessary, which keeps negation in one place.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.operation;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.DataQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.team.repository.common.query.ast.IPredicate;

public abstract class AbsFilterOperation
{
	private static final PerfLog.Logger logger = PerfLog.getLogger( AbsFilterOperation.class );

	protected AbsFilterOperation(boolean bOperation_isNot, String sFilterObject)
	{
		this.bOperation_isNot = bOperation_isNot;
		this.sFilterObject = normalizeFilterObject( sFilterObject ); 
	}


	public String getFilterObject() { return sFilterObject; }

	
	/**
	 * Builds the filter predicate of this operation for a data query.
	 * @throws InvalidQueryStructureException 
	 */
	public abstract IPredicate buildFilter( DataQueryBuilder dataQueryBuilder )
		throws InvalidQueryStructureException;
	
	/**
	 * Builds the filter predicate of this operation for a sql where clause.
	 * @throws InvalidQueryStructureException
	 */
	public abstract SqlPredicate sql_buildFilter(SqlQueryBuilder sqlQueryBuilder)
		throws InvalidQueryStructureException;

	// Gets this filter operation's applicability.
	public abstract int getApplicability();

	protected boolean operationIsNot() { return bOperation_isNot; }
	
	/**
	 * A null predicate comes back as null even when the operation is negated, so callers must
	 * handle a missing filter.
	 */
	protected IPredicate negateIfNecessary( IPredicate predicate )
	{
		if ( ( predicate != null ) && this.bOperation_isNot )
		{
			return predicate._not();
 		}
		return predicate;
	}
	protected SqlPredicate negateIfNecessary( SqlPredicate predicate )
	{
		if ( ( predicate != null ) && this.bOperation_isNot )
		{
			return predicate.not();
 		}
		return predicate;
	}
		
	// Converts a link filter object "L#" into the resource field object "R#+1".
	private static String normalizeFilterObject( String sFilterObject )
	{
		if ( sFilterObject == null ) { return null; }
		
		// For example, "L2" parses to level 2 and yields "R3"; any object that does not start with
		// L, such as "R1", passes through unchanged.
		if ( sFilterObject.startsWith( "L" ) )
		{
			try 
			{
				final int nLevel = Integer.parseInt( sFilterObject.substring( "L".length() ) );
				return new StringBuilder( "R" ).append( String.valueOf( nLevel + 1 ) ).toString();
			}
			catch (RuntimeException x)
			{
				// If the text after L is not an integer, as in "L" or "Lx", the failure is logged
				// and the object is returned unchanged instead of failing construction.
				logger.warn( "Cannot convert link filter object to resource field object", x );
			}
		}
		return sFilterObject;
	}
	
	private final boolean 	bOperation_isNot;
	private final String 	sFilterObject;
}
