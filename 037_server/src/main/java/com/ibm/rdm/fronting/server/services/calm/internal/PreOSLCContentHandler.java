/*
 * Serves requirement resources and their two link collections, the paths ending in
 * "/implementedByCollection" or "/validatedByCollection". For those paths, GET runs a link query
 * and returns the targets as an RDF link collection. PUT compares the links in the request body
 * with the same query's results. Every other path goes to the superclass handler. The overrides
 * that build a requirement add the two collection URLs and a links-service URL to it. That link
 * data is shared through the inherited fields resourceUrl, oslcModel, requirementResource and
 * resourceType.
 */
package com.ibm.rdm.fronting.server.services.calm.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.Header;

public class PreOSLCContentHandler extends OSLC10ContentHandler {

	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context)
			throws Exception {

		String requestURI = RequestUtils.getRequestURI(context.getRequest());
		if (requestURI.endsWith("/implementedByCollection") || requestURI.endsWith("/validatedByCollection")) {
			
			// A null result means the link query returned nothing; it becomes an empty body, and
			// the response still has status 200.
			String content = handleLinkCollections(requestURI, context);
			if (content == null) {
				content = "";
			}

			// The Accept value is passed on as the response content type as it is, or null when
			// the header is absent.
			Header head = context.getRequest().getFirstHeader("Accept");
			String contentType = null;

			if (head != null) {
				contentType = head.getValue();
			}

			addContentToResponse(context.getResponse(), content, contentType,
					200);
		} else {
			super.doGetInternal(context);
		}

	}

	
	
	@Override
	protected String getRequirementContentType() {
		return HttpContentTypes.OslcRmRequirement.getMimeType();
	}



	@Override
	protected String getCollectionContentType() {
		return HttpContentTypes.OslcRmRequirementCollection.getMimeType();
	}



	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// The inherited resourceUrl field is set to the full request URI here. For collection
		// paths, handlePreOSLCLinkUpdate later cuts it down to the requirement URL.
		resourceUrl = RequestUtils.getRequestURI(context.getRequest());
		if (resourceUrl.endsWith("/implementedByCollection") || resourceUrl.endsWith("/validatedByCollection")) {
			handlePreOSLCLinkUpdate(resourceUrl, context);
		} else {
			super.doPutInternal(context);
		}

	}

	@Override
	protected Resource getResourceType(IInternalHttpServiceExecutionContext context) throws Exception {
		String url = RequestUtils.getRequestURI(context.getRequest());
		if (url.endsWith("/implementedByCollection") || url.endsWith("/validatedByCollection")) {
			// The result is also stored in the inherited resourceType field, not only returned.
			resourceType = OSLCModel.linkCollectionClass;
		} else {
			resourceType = super.getResourceType(context);
		}
		return resourceType;
	}

	public void handlePreOSLCLinkUpdate(String requestURI, IInternalHttpServiceExecutionContext context) throws IOException, Exception {
		// The request body must be loaded into oslcModel first, because the loop below reads the
		// posted links from it.
		loadModel(context);
		String linkTypeId = null;

		// Splits at the last slash, so ".../req/42/implementedByCollection" gives resourceUrl
		// ".../req/42" and linkTypeId "implementedByCollection".
		int lastIndexOf = requestURI.lastIndexOf("/");
		if (lastIndexOf != -1) {
			resourceUrl = requestURI.substring(0, lastIndexOf);
			linkTypeId = requestURI.substring(lastIndexOf + 1);
		}

		// Runs after resourceUrl has been narrowed to the requirement URL, so it sees the
		// requirement rather than the collection path.
		initializeData(context);
		OSLCUtil.ensureRequirementProjectContextIsPresentInRequestHeaders(resourceUrl, context);
		String linkTypeUrl = null;
		// Maps the collection suffix to the URI of the matching link property; the same URI both
		// queries the stored links and selects the posted ones.
		if (linkTypeId.equals("implementedByCollection")) {
			linkTypeUrl = OSLCModel.implementedBy20.getURI();
		} else if (linkTypeId.equals("validatedByCollection")) {
			linkTypeUrl = OSLCModel.validatedBy20.getURI();
		}

		// When the query returns null, nothing is created, updated or deleted.
		QueryResults queryResults = OSLCUtil.queryLinkCollections(linkTypeUrl, resourceUrl, context);
		if(queryResults != null) {
			
			List<Result> results = queryResults.getResults();

			// Every object of the link property in the posted model is a candidate link. Only URI
			// resources are handled; literals and blank nodes, whose URI is null, are skipped.
			NodeIterator linkNodes = this.oslcModel.listObjectsOfProperty(oslcModel.getProperty(linkTypeUrl));
			while (linkNodes.hasNext()) {
				RDFNode linkNode = linkNodes.nextNode();
				if (linkNode.isResource()) {
					String label = null;
					Resource linkResource = (Resource) linkNode;
					// The label comes from an rdfs:label literal on the link target and stays null
					// when there is none or when it is not a literal.
					Statement statement = linkResource.getProperty(OSLCModel.rdfsLabel);
					if (statement != null) {
						RDFNode lit = statement.getObject();
						if (lit.isLiteral()) {
							label = lit.asLiteral().getString();
						}
					}
					String uri = linkResource.getURI();
					if (uri != null) {
						createOrUpdateLinkIfNecessary(resourceUrl, uri, label, linkTypeUrl, results, context);
					}
				}
			}
			// Runs once, after all posted links are handled. It gets the posted model and the full
			// query results.
			deleteLinksIfNeeded(context, oslcModel, results);
		}
	}

	
	@Override
	protected void addAdditionalProperties(IInternalHttpServiceExecutionContext context)
			throws Exception {
		super.addAdditionalProperties(context);
		
		String linksUri = new StringBuilder().append(Config.getInstance().getRDMFrontSideURL())
		.append("/").append(RRCConstants.Service.Links.getName()).append("?")
		.append(URLEncoder.encode(resourceUrl,
				CharSet.Utf8.getJavaNioCanonicalForm())).toString();
		
		requirementResource.addProperty(OSLCModel.rmLinks,
				this.oslcModel.createResource(linksUri));
	}
	
	@Override
	protected void addLinks(IInternalHttpServiceExecutionContext context) throws Exception {
		
		// Produces resourceUrl plus the exact suffixes that doGetInternal and doPutInternal
		// recognise, so following these links comes back to this handler. String.valueOf turns a
		// null resourceUrl into "null".
		String implementedURL = new StringBuilder(String.valueOf(resourceUrl)).append("/").append("implementedByCollection").toString();
		String verifiedURL = new StringBuilder(String.valueOf(resourceUrl)).append("/").append("validatedByCollection").toString();
		requirementResource.addProperty(OSLCModel.implementedByCollection,
				this.oslcModel.createResource(implementedURL));
		requirementResource.addProperty(OSLCModel.validatedByCollection,
				this.oslcModel.createResource(verifiedURL));
	}
	


	

	public String handleLinkCollections(String requestURI, IInternalHttpServiceExecutionContext context) throws Exception {
		
		
		String requirementUri = null;
		String linkTypeId = null;
		
		// The same split as in handlePreOSLCLinkUpdate. Here the requirement URL goes into a local
		// variable, and the inherited fields are left as they are.
		int lastIndexOf = requestURI.lastIndexOf("/");
		if (lastIndexOf != -1) {
			requirementUri = requestURI.substring(0, lastIndexOf);
			linkTypeId = requestURI.substring(lastIndexOf + 1);
		}

		
		OSLCLinkType linkType = null;
		String linkTypeUrl = null;
		// The link type chooses which property is written in the output. The 2.0 property URI is
		// used only for the query.
		if (linkTypeId.equals("implementedByCollection")) {
			linkType = OSLCLinkType.ImplementedBy;
			linkTypeUrl = OSLCModel.implementedBy20.getURI();
		} else if (linkTypeId.equals("validatedByCollection")) {
			linkType = OSLCLinkType.ValidatedBy;
			linkTypeUrl = OSLCModel.validatedBy20.getURI();
		}

		QueryResults queryResults = OSLCUtil.queryLinkCollections(linkTypeUrl, requirementUri, context);
		// Returns null so that doGetInternal can send an empty body.
		if(queryResults == null) {
			return null;
		}
		List<Result> results = queryResults.getResults();
		return getOSLCLinkCollectionsContents(requestURI, results, linkType, context);
	}


	private static String getOSLCLinkCollectionsContents(String requestUri, List<Result> results,
			OSLCLinkType linkType, IInternalHttpServiceExecutionContext context) throws Exception {
		
		Model rrmModel = OSLCModel.initialiseRRMModel();
		// The collection's subject is the full request URI including its suffix, typed as a link
		// collection.
		Resource requirementResource = rrmModel.createResource(requestUri, OSLCModel.linkCollectionClass);
		
		for (Result result : results) {
			// Get the link targets
			Binding bindingByName = result.getBindingByName("linkTarget");
			String uri = bindingByName.getUri();
			if(uri != null) {
				// getResource returns the same node for a repeated URI. Because a Jena model is a
				// set of statements, a target that appears in several results still shows up once.
				Resource resource = rrmModel.getResource(uri);
				//get the link target's name
				Binding labelBinding = result.getBindingByName("label");
				// With no label binding, an empty label is written, so every target gets an
				// rdfs:label.
				String label = "";
				if (labelBinding != null) {
					label = labelBinding.getLiteral().getContent();
				}
				//set the target name as rdfs:label of the resource
				resource.addProperty(OSLCModel.rdfsLabel, label);
				// With any other link type, the target gets only its label and is not linked to
				// the collection.
				if (linkType == OSLCLinkType.ImplementedBy) {
					requirementResource.addProperty(OSLCModel.implementedBy, resource);
				} else if (linkType == OSLCLinkType.ValidatedBy) {
					requirementResource.addProperty(OSLCModel.validatedBy, resource);
				}
			}
		}
		
		return OSLCUtil.serializeModelToString(rrmModel);
	}

	@Override
	protected boolean includeRdfTags() {
		return true;
	}
}
