/*
 * Partial query-model provider for outgoing link queries. It marks the query as link based, takes
 * the link model from the shared base link instance, and reports the direction "out". It treats
 * the link's object as the first end and its subject as the other end, the reverse of the incoming
 * provider.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBLinkSqlQM;

public abstract class AbsOutgoingLinkSqlQMProvider implements ISqlQueryModelProvider
{
	protected AbsOutgoingLinkSqlQMProvider()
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
		return "out";
	}
	
	@Override
	public DBLinkSqlQM.LinkEnd linksFirstEnd()
	{
		// For outgoing links the first end is the object, and linksOtherEnd returns the subject.
		return linkSqlQM().object();
	}
	
	@Override
	public DBLinkSqlQM.LinkEnd linksOtherEnd()
	{
		return linkSqlQM().subject();
	}
	
	/**
	 * Returns a new exception for subclasses to throw; the message names the rejected part, such
	 * as "links".
	 */
	protected static InvalidQueryStructureException badQueryStructure(String queryWhat)
	{
		return new InvalidQueryStructureException("Invalid query structure: Detected an attempt to query on " + queryWhat
				+ " in a link query");
	}
}
