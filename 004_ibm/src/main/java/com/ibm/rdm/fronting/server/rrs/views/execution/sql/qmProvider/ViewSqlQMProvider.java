/*
 * Query-model provider for view queries. The resource model is the view base instance. The
 * artifact, binding, root-binding and link accessors all throw InvalidQueryStructureException, and
 * isLinkBased is false. It is the only provider shown that returns a non-null extra filter: a
 * predicate comparing the view model's scope with an integer parameter that it registers on the
 * caller's SqlQueryBuilder.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryParameter;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBArtifactSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingContainerSqlQMAbs;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBCaaSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBLinkSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBViewSqlQM;

public class ViewSqlQMProvider implements ISqlQueryModelProvider
{
	public ViewSqlQMProvider()
	{
	}
	
	@Override
	public DBCaaSqlQM resourceSqlQM()
	{
		// The view base instance is returned directly. No artifact model sits behind it, which is
		// why artifactResourceSqlQM throws.
		return DBViewSqlQM.baseInstance();
	}
	
	@Override
	public DBArtifactSqlQM artifactResourceSqlQM() throws InvalidQueryStructureException
	{
		// Rejects artifact access with the message "Invalid query structure: Detected an attempt
		// to query on artifacts in an artifact query".
		throw badQueryStructure("artifacts");
	}
	
	@Override
	public DBBindingSqlQM bindingResourceSqlQM() throws InvalidQueryStructureException
	{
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
		return new InvalidQueryStructureException("Invalid query structure: Detected an attempt to query on " + queryWhat
				+ " in an artifact query");
	}

	@Override
	public SqlPredicate extraFilter(SqlQueryBuilder sqlQueryBuilder)
	{
		// Registers a new integer parameter with the value 5 on the given builder. Each call to
		// extraFilter adds another parameter, so calling it twice on one builder registers two.
		SqlQueryParameter parameter = sqlQueryBuilder.newIntegerParameter(5);
		
		// Compares the base view model's scope with the parameter just created and returns that
		// predicate; the value is bound through the parameter rather than written into the
		// predicate.
		return DBViewSqlQM.baseInstance().scope().isEqual(parameter);
	}
}
