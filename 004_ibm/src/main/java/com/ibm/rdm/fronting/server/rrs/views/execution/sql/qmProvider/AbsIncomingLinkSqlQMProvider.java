/*
 * Partial query-model provider for incoming link queries. It marks the query as link based, takes
 * the link model from the shared base link instance, and reports the direction "in". It treats the
 * link's subject as the first end and its object as the other end; the outgoing provider uses the
 * reverse mapping.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBLinkSqlQM;

public abstract class AbsIncomingLinkSqlQMProvider implements ISqlQueryModelProvider
{
	protected AbsIncomingLinkSqlQMProvider()
	{
	}
	
	@Override
	public boolean isLinkBased()
	{
		return true;
	}
	
	@Override
	public DBLinkSqlQM linkSqlQM()
	{
		return DBLinkSqlQM.baseInstance();
	}
	
	@Override
	public String linkDirection()
	{
		return "in";
	}
	
	@Override
	public DBLinkSqlQM.LinkEnd linksFirstEnd()
	{
		// The first end here is the subject; swapping it with linksOtherEnd would turn this
		// provider into the outgoing one.
		return linkSqlQM().subject();
	}
	
	@Override
	public DBLinkSqlQM.LinkEnd linksOtherEnd()
	{
		return linkSqlQM().object();
	}
	
	/**
	 * Builds the exception rather than throwing it, so subclasses write "throw
	 * badQueryStructure(...)" to reject models that a link query cannot reach.
	 */
	protected static InvalidQueryStructureException badQueryStructure(String queryWhat)
	{
		return new InvalidQueryStructureException("Invalid query structure: Detected an attempt to query on " + queryWhat
				+ " in a link query");
	}
}
