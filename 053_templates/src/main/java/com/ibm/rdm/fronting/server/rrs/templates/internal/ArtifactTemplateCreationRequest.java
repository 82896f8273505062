/*
 * Turns a posted template graph into a stored artifact template. The constructor parses the
 * request body as RDF into a model whose base is a placeholder under the templates resource URL.
 * execute finds the graph resource and has the artifact template helper add the resource named by
 * its dcterms:source. It then posts the whole model as RDF/XML to template storage and maps the
 * returned Location back to a fronting URL for completion.
 */
package com.ibm.rdm.fronting.server.rrs.templates.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.rrs.templates.IArtifactTemplateHelper;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class ArtifactTemplateCreationRequest extends RRSHttpCommandBase {

	 private static Log logger = LogFactory.getLog(ArtifactTemplateCreationRequest.class);

	/**
	 * All three fields are set once in the constructor and read by execute.
	 */
	private Model templateGraphModel;
	private String placeHolderUrl;
	private IRRSResourceMapping templatesResourceMapping;

	protected ArtifactTemplateCreationRequest(IInternalHttpServiceExecutionContext context) {
		super(context,null);
		try {

			this.templatesResourceMapping = RequestUtils.getResourceMapping(httpContext);
			this.templateGraphModel = RRS30.createModel();
			PrefixMapping rmTypesPrefixMapping =
					templateGraphModel.setNsPrefix(XmlNamespaces.RRS30Types.getPrefix(),
							XmlNamespaces.RRS30Types.getURL());
			templateGraphModel.setNsPrefixes(rmTypesPrefixMapping);
			// Relative URIs in the body resolve under this placeholder, and execute writes with
			// the same base.
			this.placeHolderUrl = templatesResourceMapping.getRRSFrontingResourceUrl() + "/PLACEHOLDER";
			// The double cast requires the incoming request to be a
			// BasicHttpEntityEnclosingRequest carrying a BasicHttpEntity; otherwise the
			// ClassCastException is wrapped below.
			BasicHttpEntityEnclosingRequest request = (BasicHttpEntityEnclosingRequest) (Object) httpContext.getRequest();

			// The request's HttpEntity is expected to be a BasicHttpEntity.
			BasicHttpEntity entity = (BasicHttpEntity) request.getEntity();
			InputStream content = entity.getContent();
			templateGraphModel.read(content, placeHolderUrl);

		} catch (Exception e) {
			// Any mapping, cast or parse failure makes construction itself fail with an unchecked
			// exception wrapping the cause.
			throw new RuntimeException(e);
		}
	}

	public static IRRSServiceCommand create(IInternalHttpServiceExecutionContext context) {
		return new ArtifactTemplateCreationRequest(context);
	}

	@Override
	protected void execute() throws Exception {

		publishStatus(TemplateServiceMessages.InitializingArtifactTemplate,1);
		// Takes the first graph-typed resource; nextResource throws if the body has none, and
		// dcterms:source must be a resource with a URI.
		Resource templateResource =
				templateGraphModel.listResourcesWithProperty(RDF.type,
						RRS30.ArtifactTemplateGraphClass).nextResource();
		String sourceUrl = templateResource.getRequiredProperty(DCTerms.source).getResource().getURI();
		IArtifactTemplateHelper artifactTemplateHelper =
				httpContext.getService(IArtifactTemplateHelper.class);
		IProjectTypeSystem projectTypeSystem = httpContext.getProjectTypeSystem();
		// The write below serializes templateGraphModel after this call, so additions the helper
		// makes to that model are saved.
		artifactTemplateHelper.addResourceToTemplate(httpContext, templateResource, sourceUrl, projectTypeSystem, null);

		publishStatus(TemplateServiceMessages.SavingArtifiactTemplate,70);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		templateGraphModel.write(bos, "RDF/XML", placeHolderUrl);
		HttpResponse createTemplateResponse =
				httpContext.getJFSServices(null).createResource(templatesResourceMapping, null,
						HttpContentTypes.RdfXml.getMimeType(),
						bos.toByteArray());
		// The creation response must carry a Location header naming the stored template.
		String artifactTemplateStorageLocation = createTemplateResponse.getFirstHeader("Location").getValue();
		IRRSResourceMapping templateResourceMapping =
				RequestUtils.getResourceMapping(httpContext, artifactTemplateStorageLocation);
		publishCompletion(TemplateServiceMessages.ArtifactTemplateCreated, templateResourceMapping.getRRSFrontingResourceUrl());
	}

	


	/**
	 * No checks before execute; a malformed body already fails in the constructor.
	 */
	@Override
	protected void validate() throws Exception {
	}



}
