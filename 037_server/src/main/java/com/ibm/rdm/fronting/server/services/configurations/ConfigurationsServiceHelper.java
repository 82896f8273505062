/*
 * Reads and updates the repository configuration RDF document stored at the configured repository
 * version URL, and fetches a separate configure resource from JFS storage. Reads go through the
 * request's JFS services and are parsed into a Jena Model, from which getRepositoryVersion
 * extracts the updatedInRelease literal. Each setter hands an anonymous ConfigurationsDelta to
 * doConfigurationDelta, which loads the model, lets the delta edit it in place, serializes it back
 * to RDF/XML and writes it to the same URL. getConfigurationVersion instead uses the
 * pre-authorized HTTP client obtained at construction.
 */
package com.ibm.rdm.fronting.server.services.configurations;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.request.IJFSServices;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class ConfigurationsServiceHelper implements
		IConfigurationsServiceHelper {

	/**
	 * Fetched once from the provider in the constructor and used only by getConfigurationVersion;
	 * the other methods use the JFS services of the request context.
	 */
	private final IHttpClientWrapperService httpClient;
	private final IInternalServiceProvider internalServiceProvider;
	

	public ConfigurationsServiceHelper (IInternalServiceProvider internalServiceProvider) {
		this.internalServiceProvider = internalServiceProvider;
		this.httpClient =  this.internalServiceProvider.getService(IPreAuthorizedHttpClientWrapperService.class);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.configurations.IConfigurationsServiceHelper#getRepositoryConfiguration(com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext, com.ibm.rdm.fronting.server.core.internal.IInternalDomainService)
	 */
	public Model getRepositoryConfiguration(IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService) throws Exception {
		
		// Any status other than 200 returns null instead of throwing. On success the body is
		// parsed with the version URL as its base, so relative URIs in it resolve against that
		// URL.
		IJFSServices jfsServices = httpContext.getJFSServices(domainService);
		IConfig configService = httpContext.getService(IConfig.class);
		String repositoryVersionurl = configService.getRepositoryVersionUrl();
		HttpResponse httpResponse = jfsServices.getResource(repositoryVersionurl);
		if (HttpStatus.SC_OK == httpResponse.getStatusLine().getStatusCode()) {
			Model model = RRMModel.initialiseRRMModel();
			model.read(httpResponse.getEntity().getContent(), repositoryVersionurl);
			return model;	
		}
		return null;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.configurations.IConfigurationsServiceHelper#getRepositoryVersion(com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext, com.ibm.rdm.fronting.server.core.internal.IInternalDomainService)
	 */
	public IConfig.ReleaseInfo getRepositoryVersion(
			IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService) throws Exception {
		
		// A null model, no resource carrying updatedInRelease, or an empty literal all give null.
		Model repositoryVersion = getRepositoryConfiguration(httpContext, domainService);
		if (repositoryVersion == null) {
			return null;
		}
		ResIterator resIterator = repositoryVersion.listResourcesWithProperty(RRMType.updatedInRelease);
		// Only the first resource returned with updatedInRelease is read; if several carry it, the
		// iterator's order decides which one counts.
		if (resIterator.hasNext()) {
			Resource resource = resIterator.next();
			Statement currentVersion = resource.getProperty(RRMType.updatedInRelease);
			String releaseLiteral = currentVersion.getObject().asLiteral().getString();
			if ("".equals(releaseLiteral)) {
				return null;
			}
			return IConfig.ReleaseInfo.byLiteralValue(releaseLiteral);
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.configurations.IConfigurationsServiceHelper#setRepositoryVersion(com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext, com.ibm.rdm.fronting.server.core.internal.IInternalDomainService, com.ibm.rdm.fronting.server.util.IConfig.ReleaseInfo)
	 */
	public void setRepositoryVersion(
			IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService,
			final IConfig.ReleaseInfo releaseInfo) throws Exception {

		// Every resource carrying updatedInRelease gets releaseInfo.name() as its new value,
		// stored as a plain string literal.
		doConfigurationDelta(httpContext, domainService, new ConfigurationsDelta () {
			
			@Override
			void doDelta(Model configurationModel) {
				
				ResIterator resIterator = configurationModel.listResourcesWithProperty(RRMType.updatedInRelease);
				// Statements are gathered first and changed after the loop, so the model is not
				// modified while the resource iterator over it is still being read.
				Map<Statement, String> updates = new HashMap<Statement, String>();
				while (resIterator.hasNext()) {
					Resource resource = resIterator.next();
					Statement currentVersion = resource.getProperty(RRMType.updatedInRelease);
					updates.put(currentVersion, releaseInfo.name());
				}	
				for (Statement statement : updates.keySet()) {
					statement.changeObject(updates.get(statement));
				}
			}
		});
	}
	
	public void setSourceRepositoryBaseUri(
			IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService,
			final String repositoryBaseUri) throws Exception {

		// Only resources that already carry updatedInRelease are touched. An existing
		// sourceRepositoryBaseUri value is changed in place, while a missing one is added,
		// pointing at a resource with that URI.
		doConfigurationDelta(httpContext, domainService, new ConfigurationsDelta () {
			
			@Override
			void doDelta(Model configurationModel) {
				
				ResIterator resIterator = configurationModel.listResourcesWithProperty(RRMType.updatedInRelease);
				Map<Statement, String> updates = new HashMap<Statement, String>();
				while (resIterator.hasNext()) {
					Resource resource = resIterator.next();
					Statement sourceRepositoryBaseUri = resource.getProperty(RRMType.sourceRepositoryBaseUri);
					if (sourceRepositoryBaseUri != null) {
						updates.put(sourceRepositoryBaseUri, repositoryBaseUri);
					} else {
						resource.addProperty(RRMType.sourceRepositoryBaseUri, configurationModel.createResource(repositoryBaseUri));
					}
				}	
				for (Statement statement : updates.keySet()) {
					statement.changeObject(updates.get(statement));
				}
			}
		});		
		
	}
	
	/**
	 * Performs a read-modify-write of the whole configuration document. The read must return a
	 * model, because its result goes straight to the delta and then to the writer.
	 */
	private void doConfigurationDelta(
			IInternalHttpServiceExecutionContext httpContext,
			IInternalDomainService domainService,
			ConfigurationsDelta configurationsDelta) throws Exception {
		Model repositoryVersion = getRepositoryConfiguration(httpContext, domainService);
		configurationsDelta.doDelta(repositoryVersion);
		IConfig configService = httpContext.getService(IConfig.class);
		String repositoryVersionurl = configService.getRepositoryVersionUrl();
		IJFSServices jfsServices = httpContext.getJFSServices(domainService);
		IServiceInfoRegistry serviceRegistry = httpContext.getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceRegistry.getResourceMapping(repositoryVersionurl);
		// The abbreviated RDF/XML writer uses same-document relative URIs and serializes against
		// the same version URL used for reading, so references are written relative to the URL the
		// document is read back from.
		RDFWriter rdfWriter = repositoryVersion.getWriter("RDF/XML-ABBREV");
		rdfWriter.setProperty("relativeURIs", "same-document");
		rdfWriter.setProperty("allowBadURIs", "true"); 
		String model = RDFWriterUtil.serializeModelToString(rdfWriter, repositoryVersion, repositoryVersionurl);
		// The serialized text is sent as UTF-8 RDF/XML, with "*" passed as the second
		// updateResource argument alongside the resource mapping looked up for the version URL.
		HttpResponse httpResponse = jfsServices.updateResource(resourceMapping, "*", HttpContentTypes.RdfXml.getMimeType(), model.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
		
		// Any status other than 200 from the write surfaces as a not-acceptable RRSException, and
		// the edited model is not retried.
		if (HttpStatus.SC_OK != httpResponse.getStatusLine().getStatusCode() ) {
			throw RRSException.newNotAcceptableException();
		}
	}
	
	/**
	 * Callback that edits the loaded configuration model in place. It returns nothing because
	 * doConfigurationDelta serializes and writes the same model instance afterwards.
	 */
	private static abstract class ConfigurationsDelta{
		abstract void doDelta(Model configurationModel);
	}

	@Override
	public String getConfigurationVersion() throws Exception {
		// The location is the storage URL, then the ProjectResources namespace, then "/configure",
		// with no separator added after the storage URL. For a storage URL "S/" and namespace "N"
		// it is "S/N/configure".
		String configureResourceLocation = internalServiceProvider.getService(IConfig.class).getJFSStorageUrl() + 
				RRCConstants.Service.ProjectResources.getNamespace() + "/" + "configure";

		// Make the GET Request to JFS
		HttpEntity httpEntity = new InputStreamEntity(new ByteArrayInputStream(new byte[0]), 0);
		BasicHttpEntityEnclosingRequest httpRequest = new BasicHttpEntityEnclosingRequest(HttpConstants.HttpMethod.GET.name(),
				configureResourceLocation);
		httpRequest.setEntity(httpEntity);
		HttpResponse jfsStorageResponse = httpClient.getResource(configureResourceLocation, httpRequest);

		int jfsStorageStatusCode = jfsStorageResponse.getStatusLine().getStatusCode();

		// The finally block hands the response back to the client on every path, including the 401
		// throw.
		try {
			if (jfsStorageResponse != null && HttpStatus.SC_OK == jfsStorageStatusCode) {
				InputStream input =  jfsStorageResponse.getEntity().getContent();
				return StreamUtil.inputStreamToString(input);
			} else if (jfsStorageResponse != null
					&& jfsStorageResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
				// A 401 raises UnexpectedResponseException carrying the response; every other
				// non-200 status falls through to return null.
				throw new UnexpectedResponseException(jfsStorageResponse);
			}
			return null;
		} finally {
			httpClient.finalizeResponse(jfsStorageResponse);
		}
	}

	
}
