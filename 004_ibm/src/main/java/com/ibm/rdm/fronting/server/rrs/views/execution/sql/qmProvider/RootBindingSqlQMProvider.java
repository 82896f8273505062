/*
 * Query-model provider for root-binding queries. The only model available is the root-binding base
 * instance, which serves as both the binding-container model and the resource model. The artifact,
 * binding and link accessors all throw InvalidQueryStructureException, isLinkBased is false, and
 * no extra filter is added.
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
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBRootBindingSqlQM;

public class RootBindingSqlQMProvider implements ISqlQueryModelProvider
{
	public RootBindingSqlQMProvider()
	{
	}
	
	@Override
	public DBCaaSqlQM resourceSqlQM()
	{
		// Resolves through bindingContainerSqlQM, so the resource model is the root-binding base
		// instance typed as DBCaaSqlQM.
		return bindingContainerSqlQM();
	}
	
	@Override
	public DBArtifactSqlQM artifactResourceSqlQM() throws InvalidQueryStructureException
	{
		// Unlike the binding provider, this one has no bound artifact to follow, so asking for the
		// artifact model throws.
		throw badQueryStructure("artifact");
	}
	
	@Override
	public DBBindingSqlQM bindingResourceSqlQM() throws InvalidQueryStructureException
	{
		// A root-binding query exposes only the container model, so the ordinary binding model is
		// rejected.
		throw badQueryStructure("bindings");
	}
	
	@Override
	public DBBindingContainerSqlQMAbs bindingContainerSqlQM()
	{
		// The root-binding base instance, typed as the container abstraction shared with
		// DBBindingSqlQM.
		return DBRootBindingSqlQM.baseInstance();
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
	
	private static InvalidQueryStructureException badQueryStructure(String queryWhat)
	{
		// The message reads "in a binding query", the same wording the binding provider uses.
		return new InvalidQueryStructureException("Invalid query structure: Detected an attempt to query on " + queryWhat
				+ " in a binding query");
	}

	@Override
	public SqlPredicate extraFilter(SqlQueryBuilder sqlQueryBuilder)
	{
		// Returns null, so root-binding queries get no extra predicate.
		return null;
	}
}
