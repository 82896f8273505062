/*
 * Query-model provider for plain artifact queries. Only the artifact model is available:
 * resourceSqlQM and artifactResourceSqlQM both resolve to the shared base artifact instance. Every
 * binding, root-binding and link accessor throws InvalidQueryStructureException, so callers must
 * handle that checked exception whenever they ask for one of those models. No extra filter is
 * added.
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

public class ArtifactSqlQMProvider implements ISqlQueryModelProvider
{
	public ArtifactSqlQMProvider()
	{
	}
	
	@Override
	public DBCaaSqlQM resourceSqlQM()
	{
		// Delegates to artifactResourceSqlQM, so the generic resource model and the artifact model
		// are the same base instance.
		return artifactResourceSqlQM();
	}
	
	@Override
	public DBArtifactSqlQM artifactResourceSqlQM()
	{
		return DBArtifactSqlQM.baseInstance();
	}
	
	@Override
	public DBBindingSqlQM bindingResourceSqlQM() throws InvalidQueryStructureException
	{
		// Bindings cannot be reached from an artifact query, so this accessor throws with the
		// message ending "bindings in an artifact query" instead of returning null.
		throw badQueryStructure("bindings");
	}
	
	@Override
	public DBBindingContainerSqlQMAbs bindingContainerSqlQM() throws InvalidQueryStructureException
	{
		throw badQueryStructure("root bindings");
	}
	
	@Override
	public boolean isLinkBased()
	{
		// False here matches the link accessors below, which all throw.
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
	 * Each provider has its own copy of this helper so that the message names the query kind; here
	 * it ends with "in an artifact query".
	 */
	private static InvalidQueryStructureException badQueryStructure(String queryWhat)
	{
		return new InvalidQueryStructureException("Invalid query structure: Detected an attempt to query on " + queryWhat
				+ " in an artifact query");
	}

	@Override
	public SqlPredicate extraFilter(SqlQueryBuilder sqlQueryBuilder)
	{
		// Returns null, so artifact queries get no extra predicate.
		return null;
	}
}
