/*
 * Query-model provider for binding queries. The binding base instance serves as the resource model
 * and also as the binding-container model. The artifact model is reached by following the
 * binding's associated bound artifact. Every link accessor throws InvalidQueryStructureException,
 * isLinkBased is false, and no extra filter is added.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBArtifactSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingContainerSqlQMAbs;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBCaaSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBLinkSqlQM;

public class BindingSqlQMProvider implements ISqlQueryModelProvider
{
	public BindingSqlQMProvider()
	{
	}
	
	@Override
	public DBCaaSqlQM resourceSqlQM()
	{
		// Returns the binding base instance, so the resource model, the binding model and the
		// container model are the same object.
		return bindingResourceSqlQM();
	}
	
	@Override
	public DBArtifactSqlQM artifactResourceSqlQM()
	{
		// The artifact is not a separate base instance here; it is derived through the binding
		// model, so artifact columns refer to the artifact that the binding points to.
		return bindingResourceSqlQM().dbBinding_associatedBoundArtifact();
	}
	
	@Override
	public DBBindingSqlQM bindingResourceSqlQM()
	{
		return DBBindingSqlQM.baseInstance();
	}
	
	@Override
	public DBBindingContainerSqlQMAbs bindingContainerSqlQM()
	{
		// The binding model is returned as a DBBindingContainerSqlQMAbs, so a binding acts as its
		// own container.
		return bindingResourceSqlQM();
	}
	
	@Override
	public boolean isLinkBased()
	{
		return false;
	}
	
	@Override
	public DBLinkSqlQM linkSqlQM() throws InvalidQueryStructureException
	{
		throw badQueryStructure("links");
	}
	
	@Override
	public String linkDirection() throws InvalidQueryStructureException
	{
		throw badQueryStructure("links");
	}
	
	@Override
	public DBLinkSqlQM.LinkEnd linksFirstEnd() throws InvalidQueryStructureException
	{
		throw badQueryStructure("links");
	}
	
	@Override
	public DBLinkSqlQM.LinkEnd linksOtherEnd() throws InvalidQueryStructureException
	{
		throw badQueryStructure("links");
	}
	
	/**
	 * Builds the exception for the link accessors; the message ends with "in a binding query".
	 */
	private static InvalidQueryStructureException badQueryStructure(String queryWhat)
	{
		return new InvalidQueryStructureException("Invalid query structure: Detected an attempt to query on " + queryWhat
				+ " in a binding query");
	}

	@Override
	public SqlPredicate extraFilter(SqlQueryBuilder sqlQueryBuilder)
	{
		// Returns null, so binding queries get no extra predicate.
		return null;
	}
}
