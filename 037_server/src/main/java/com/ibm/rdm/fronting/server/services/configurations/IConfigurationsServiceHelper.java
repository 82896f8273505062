/*
 * Contract for reading and updating the repository configuration RDF model and for fetching the
 * configure resource's text; ConfigurationsServiceHelper implements it.
 */
package com.ibm.rdm.fronting.server.services.configurations;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.IConfig;

public interface IConfigurationsServiceHelper {

	/**
	 * In ConfigurationsServiceHelper, this returns null when the configuration read does not
	 * answer 200.
	 */
	public abstract Model getRepositoryConfiguration(
			IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService) throws Exception;

	public abstract IConfig.ReleaseInfo getRepositoryVersion(
			IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService) throws Exception;

	public abstract void setRepositoryVersion(
			IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService,
			final IConfig.ReleaseInfo releaseInfo) throws Exception;
	
	public abstract void setSourceRepositoryBaseUri(
			IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService,
			final String repositoryBaseUri) throws Exception;

	/**
	 * Needs no request context; ConfigurationsServiceHelper returns null for non-200 answers other
	 * than 401.
	 */
	public abstract String getConfigurationVersion() throws Exception;
	

}
