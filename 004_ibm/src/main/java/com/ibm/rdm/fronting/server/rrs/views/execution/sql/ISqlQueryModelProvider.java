/*
 * Declares what an SQL generator can ask of a query: a resource model, an artifact model, a
 * binding model and a binding-container model. When the query is link based, it also supplies a
 * link model, its direction and its two ends. Every accessor except isLinkBased and extraFilter
 * may throw InvalidQueryStructureException.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlPredicate;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen.SqlQueryBuilder;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBArtifactSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingContainerSqlQMAbs;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBCaaSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBLinkSqlQM;

public interface ISqlQueryModelProvider
{
	public DBCaaSqlQM resourceSqlQM() throws InvalidQueryStructureException;
	public DBArtifactSqlQM artifactResourceSqlQM() throws InvalidQueryStructureException;
	public DBBindingSqlQM bindingResourceSqlQM() throws InvalidQueryStructureException;
	public DBBindingContainerSqlQMAbs bindingContainerSqlQM() throws InvalidQueryStructureException;
	public boolean isLinkBased();
	public DBLinkSqlQM linkSqlQM() throws InvalidQueryStructureException;
	public String linkDirection() throws InvalidQueryStructureException;
	public DBLinkSqlQM.LinkEnd linksFirstEnd() throws InvalidQueryStructureException;
	public DBLinkSqlQM.LinkEnd linksOtherEnd() throws InvalidQueryStructureException;
	/**
	 * If an implementation returns null here, SqlPredicate.AND hands back its other operand
	 * unchanged, so the result can be combined without a null check.
	 */
	public SqlPredicate extraFilter(SqlQueryBuilder sqlQueryBuilder);
}
