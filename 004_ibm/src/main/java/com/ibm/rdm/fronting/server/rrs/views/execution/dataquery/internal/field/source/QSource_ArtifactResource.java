/*
 * Resolves where artifact resource fields come from in each query style: the data query field name
 * prefix, the data query model and the SQL query model. One shared instance serves every caller.
 * Each resolver first checks whether the provider is a link provider and the field object is not
 * top-level. In that case it answers with the artifact at the other end of the link; otherwise it
 * answers with the provider's own artifact.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.source;

import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.ILinkQueryModelProviderExt;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.IQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.IQSource;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ILinkSqlQueryModelProviderExt;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBCaaSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qmProvider.ViewSqlQMProvider;
import com.ibm.team.repository.common.model.query.BaseConfigurationAwareAuditableQueryModel;

public class QSource_ArtifactResource
	implements IQSource
{
	public static QSource_ArtifactResource instance()
	{
		return instance;
	}
	
	
	/**
	 * The singleton is created eagerly, and the private constructor keeps it the only instance.
	 */
	private static final QSource_ArtifactResource instance = new QSource_ArtifactResource();

	private QSource_ArtifactResource() { }

	
	/**
	 * This source reports that it serves artifacts but not bindings.
	 */
	public boolean applicableToArtifacts()
	{
		return true;
	}
	public boolean applicableToBindings()
	{
		return false;
	}


	@Override
	public String fieldNamePath(String sFieldObject, IQueryModelProvider queryModelProvider)
			throws InvalidQueryStructureException
	{
		// On a link provider, a non-top-level field object refers to the linked artifact, so its
		// prefix is taken from the link's other end.
		if ( ( queryModelProvider instanceof ILinkQueryModelProviderExt
				&& ( ! ViewExecutor.isTopLevelFieldObject( sFieldObject ) ) ) ) {
			
			return ( (ILinkQueryModelProviderExt)queryModelProvider ).linkOtherEndArtifactFieldNamePrefix();
		}
		return queryModelProvider.artifactFieldNamePrefix();
	}


	@Override
	public BaseConfigurationAwareAuditableQueryModel fieldPath(
			String sFieldObject, IQueryModelProvider queryModelProvider)
			throws InvalidQueryStructureException
	{
		if ( ( queryModelProvider instanceof ILinkQueryModelProviderExt
				&& ( ! ViewExecutor.isTopLevelFieldObject( sFieldObject ) ) ) )
		{
			return ( (ILinkQueryModelProviderExt)queryModelProvider ).dbLinkOtherEndArtifactResourceQueryModel();
		}
		return queryModelProvider.dbArtifactResourceQueryModel();
	}


	@Override
	public DBCaaSqlQM sql_fieldPath(String sFieldObject, ISqlQueryModelProvider queryModelProvider)
			throws InvalidQueryStructureException
	{
		if (queryModelProvider instanceof ILinkSqlQueryModelProviderExt
				&& ( ! ViewExecutor.isTopLevelFieldObject( sFieldObject ) )  ) {
			return ((ILinkSqlQueryModelProviderExt) queryModelProvider).linkOtherEndArtifactSqlQM();
		}
		// View SQL providers answer with resourceSqlQM instead of artifactResourceSqlQM. This
		// check runs after the link check, so a link provider that is also a view provider still
		// gets the other-end model for non-top-level objects.
		if (queryModelProvider instanceof ViewSqlQMProvider) {
			return queryModelProvider.resourceSqlQM();
		}
		return queryModelProvider.artifactResourceSqlQM();
	}
	

	@Override
	public int getFieldApplicability()
	{
		return 5;
	}
	

}
