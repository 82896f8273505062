/*
 * Base class for link-extension providers. It wraps another ISqlQueryModelProvider and forwards
 * every call shown here to it unchanged. The wrapped provider therefore decides which models
 * exist, which accessors throw InvalidQueryStructureException, what isLinkBased reports and which
 * extra filter applies. A subclass can override a single method to change one aspect and keep the
 * rest of the wrapped provider's behaviour.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ILinkSqlQueryModelProviderExt;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBArtifactSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingContainerSqlQMAbs;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBCaaSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBLinkSqlQM;

public abstract class LinkSqlQMProviderExtAbs implements ILinkSqlQueryModelProviderExt
{
	/**
	 * Set once in the constructor and never reassigned. The constructor does not check it for
	 * null, so a null provider fails only on the first forwarded call.
	 */
	private final ISqlQueryModelProvider modelProviderToExtend;
	
	public LinkSqlQMProviderExtAbs(ISqlQueryModelProvider modelProviderToExtend)
	{
		this.modelProviderToExtend = modelProviderToExtend;
	}
	
	public DBCaaSqlQM resourceSqlQM() throws InvalidQueryStructureException
	{
		// Forwards the call without catching anything, so any InvalidQueryStructureException from
		// the wrapped provider reaches this object's caller.
		return modelProviderToExtend.resourceSqlQM();
	}
	
	public DBArtifactSqlQM artifactResourceSqlQM() throws InvalidQueryStructureException
	{
		return modelProviderToExtend.artifactResourceSqlQM();
	}
	
	public DBBindingSqlQM bindingResourceSqlQM() throws InvalidQueryStructureException
	{
		return modelProviderToExtend.bindingResourceSqlQM();
	}
	
	public DBBindingContainerSqlQMAbs bindingContainerSqlQM() throws InvalidQueryStructureException
	{
		return modelProviderToExtend.bindingContainerSqlQM();
	}
	
	public boolean isLinkBased()
	{
		// The result comes from the wrapped provider, so wrapping a non-link provider, such as the
		// artifact one, reports false.
		return modelProviderToExtend.isLinkBased();
	}
	
	public DBLinkSqlQM linkSqlQM() throws InvalidQueryStructureException
	{
		return modelProviderToExtend.linkSqlQM();
	}
	
	public String linkDirection() throws InvalidQueryStructureException
	{
		// Passes through the wrapped provider's "in" or "out" value, or its exception.
		return modelProviderToExtend.linkDirection();
	}
	
	public DBLinkSqlQM.LinkEnd linksFirstEnd() throws InvalidQueryStructureException
	{
		return modelProviderToExtend.linksFirstEnd();
	}
	
	public DBLinkSqlQM.LinkEnd linksOtherEnd() throws InvalidQueryStructureException
	{
		return modelProviderToExtend.linksOtherEnd();
	}

	public SqlPredicate extraFilter(SqlQueryBuilder sqlQueryBuilder)
	{
		// Passes the same builder through, so any parameter the wrapped provider registers ends up
		// on the caller's builder.
		return modelProviderToExtend.extraFilter(sqlQueryBuilder);
	}
}
