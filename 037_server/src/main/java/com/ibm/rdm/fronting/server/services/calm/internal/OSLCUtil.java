package com.ibm.rdm.fronting.server.services.calm.internal;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.links.IInternalOslcLinksHelper;
import com.ibm.rdm.fronting.server.services.links.internal.LinkServiceUtil;
import com.ibm.rdm.fronting.server.services.query.internal.IQueryService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OSLC related utility methods.
 *
 */
public class OSLCUtil
{
	/**
	 * Utility to avoid repeating model serialization code.
	 * 
	 * @param rrmModel
	 * @param includeRdfTags
	 * @return
	 * @throws Exception
	 */
	public static String serializeModelToString(Model rrmModel, boolean includeRdfTags) throws Exception
	{
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		// The abbreviated RDF/XML writer is used. The stripping branch below relies on its rdf:RDF
		// root element.
		rrmModel.write(newModelContent, "RDF/XML-ABBREV"); //$NON-NLS-1$
		byte[] newModelBytes = newModelContent.toByteArray();

		String newModelContentString = null;
		// are we stripping out RDF tags?
		if( !includeRdfTags ) // we have to massage the XML to remove the rdf:RDF tags
		{
			// load into a doc and get the root element
			ByteArrayInputStream bytes = new ByteArrayInputStream(newModelBytes);

			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, and secure processing is
			// turned on, before the serialized model is parsed.
			docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			docFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			
			DocumentBuilder builder = docFactory.newDocumentBuilder();
			
			Document doc = builder.parse(bytes);
			Element rdf = doc.getDocumentElement();

			// take the first element child of rdf:RDF
			Element oslc_rm = null;
			// Only the first element child is kept. Any further top-level resources written under
			// rdf:RDF are dropped from the result.
			NodeList list = rdf.getChildNodes();
			for( int i = 0; i < list.getLength(); i++ )
			{
				if( list.item(i) instanceof Element ) {
					oslc_rm = (Element) list.item(i);
					break;
				}
			}
			
			// create a copy that we can move around without affecting the original
			// we need a new doc to use as the source of our transform
			Document newDoc = builder.newDocument();
			// This is a deep import into a new document, so the copied subtree can be used as a
			// root without touching the parsed one.
			Element newNode = (Element) newDoc.importNode(oslc_rm, true);
			newDoc.appendChild(newNode);
			
			// copy any attributes set on rdf to the node
			NamedNodeMap map = rdf.getAttributes();
			// The attributes of rdf:RDF, including its xmlns declarations, are copied onto the new
			// root so the prefixes used below it stay bound.
			for( int i = 0; i < map.getLength(); i++ )
			{
				Node temp = map.item(i);
				newNode.setAttribute(temp.getNodeName(), temp.getNodeValue());
			}
			
			// This is an identity transform that turns the new DOM back into XML text.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			StreamResult result = new StreamResult(new StringWriter());
			
			transformer.transform(new DOMSource(newDoc), result);
			
			// The text is turned back into UTF-8 bytes so both branches meet the same decode step
			// below.
			newModelBytes = result.getWriter().toString().getBytes("UTF-8");  //$NON-NLS-1$
		}
		
		newModelContentString = new String(newModelBytes, "UTF-8"); //$NON-NLS-1$
		
		// Every occurrence of the workaround local names in the serialized text becomes li and
		// type. This is plain text replacement, so a match anywhere is rewritten, including inside
		// literal values. It runs on both branches, so callers always get the renamed form.
		newModelContentString = newModelContentString.replace(OSLCModel.rdfLiWORKAROUND.getLocalName(), "li");  //$NON-NLS-1$
		newModelContentString = newModelContentString.replace(OSLCModel.rdfTypeWORKAROUND.getLocalName(), "type"); //$NON-NLS-1$
		
		return newModelContentString;
	}
	
	/**
	 * Utility to avoid repeating model serialization code.
	 * 
	 * @param rrmModel
	 * @return
	 * @throws Exception
	 */
	public static String serializeModelToString(Model rrmModel) throws Exception
	{
		return serializeModelToString(rrmModel, true);
	}
	
	/**
	 * Create a Link in the RRS associated with a CALM link relation and an associated context (where any secondary inputs are).
	 * 
	 * @param sourceUri
	 * @param targetUri
	 * @param label can be null
	 * @param wellKnownLinkTypeUrl
	 * @param context
	 * @throws Exception
	 */
	public static void createLink(String sourceUri, String targetUri, String label, String wellKnownLinkTypeUrl, IInternalHttpServiceExecutionContext context)
		throws Exception
	{
		createLink(sourceUri, targetUri, label, wellKnownLinkTypeUrl, context, null);
	}
	
	/**
	 * Create a Link in the RRS associated with a CALM link relation and an associated context (where any secondary inputs are).
	 *
	 * @param sourceUri
	 * @param targetUri
	 * @param label optional label
	 * @param wellKnownLinkTypeUrl
	 * @param atts optional link attributes
	 * @param context 
	 * @throws Exception 
	 */
	public static void createLink(String sourceUri, String targetUri, String label, String wellKnownLinkTypeUrl,
			IInternalHttpServiceExecutionContext context, Map<String,String> atts) throws Exception
	{
	    if (label != null) {
	        IProjectTypeSystem typeSystem = context.getProjectTypeSystem();
	        // A label needs the project type system to find the Title attribute URI, so a missing
	        // one is reported as a missing project context.
	        if( typeSystem == null )
	            throw RRSException.newProjectContextNotFoundException();
	        Resource titleDefinition = typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context);
	        // When a label is given, the caller's attribute map is updated in place with the
	        // title. A new map is made only when none was passed.
	        if(atts == null) atts = new HashMap<String,String>();
	        atts.put(titleDefinition.getURI(), label);
        }
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		Map<String, String> headers = new HashMap<String, String>();
		// The owning-context header of the incoming request is forwarded, so the link is created
		// in the same project. The header must be present.
		headers.put("net.galbenia.jfs.owning-context", context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		
		// The POST body is empty. The link itself is created by the helper call below using this
		// command context.
		IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForPost(internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
				RRCConstants.Service.Links, sourceUri, new ByteArrayInputStream(new byte[0]), 
				HttpContentTypes.RdfXml.getMimeType(), headers, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		
		IInternalOslcLinksHelper helper = context.getService(IInternalOslcLinksHelper.class);
		// The well-known link type URL is mapped to the project's internal link type before
		// creation.
		String linkTypeUrl = LinkServiceUtil.getLinkTypeInternalURL(context, wellKnownLinkTypeUrl);
		helper.createLink(commandContext, sourceUri, targetUri, linkTypeUrl, atts);
	}

	/**
	 * Deletes the link specified by @a linkUri.
	 * @param context 
	 * @param linkUri
	 * @throws Exception
	 * @throws UnexpectedResponseException
	 */
	public static void deleteLink(IInternalHttpServiceExecutionContext context, String linkUri) throws Exception,
			UnexpectedResponseException
	{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("net.galbenia.jfs.owning-context", context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context").getValue()); //$NON-NLS-1$ //$NON-NLS-2$
		
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForDelete(internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
				RRCConstants.Service.Links, linkUri, headers, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
		
		IInternalOslcLinksHelper helper = context.getService(IInternalOslcLinksHelper.class);
		// The command context is built even when linkUri is null. Only the delete call itself is
		// skipped.
		if(linkUri != null )
			helper.deleteLink(commandContext, linkUri);
	}

	/**
	 * Percent-encodes the characters that may not appear inside a SPARQL IRI reference.
	 */
	private static String toIriRef(String uri)
	{
		// A null input yields null, which the callers concatenate as the text "null" inside the
		// IRI.
		if( uri == null )
			return null;
		StringBuilder sb = new StringBuilder(uri.length());
		for( int i = 0; i < uri.length(); i++ )
		{
			char c = uri.charAt(i);
			// Code points up to 0x20 (controls and space) and the characters < > " { } | ^ ` \
			// cannot appear inside <...> in SPARQL, so they are written as %XX. For example, "a
			// b<c" becomes "a%20b%3Cc". Other characters, including non-ASCII ones, pass through
			// unchanged.
			if( c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0 ) //$NON-NLS-1$
				sb.append(String.format("%%%02X", (int) c)); //$NON-NLS-1$
			else
				sb.append(c);
		}
		return sb.toString();
	}

	public static String getLinksForRequirementQuery(String linkTypeUrl, String requirementUrl)
	{
		final String [] prefixes = new String[] {
				"rm: <"+RRMRequirements.getURI()+">",
				"rdf: <"+RDF.getURI()+">",
				"owl: <"+OWL.getURI()+">",
				"dcterms: <"+DCTerms.getURI()+">"
		};
		final String [] projectionVariables = new String[] {
				"?link",
				"?linkTarget",
				"?wellKnownLinkTypeUri",
				"?label"
		};
		final String[] queryBody = {
				"?link rdf:subject <"+toIriRef(requirementUrl)+"> .",
				"?link rdf:type rm:Link .",
				"?link rdf:predicate ?linkType . ",
				"?link rdf:object ?linkTarget .",
				"?linkType owl:sameAs <"+toIriRef(linkTypeUrl)+"> .",
				"?linkType owl:sameAs ?wellKnownLinkTypeUri .",
				"OPTIONAL { ?link dcterms:title ?label. }"
		};
		return QueryServiceUtil.constructDistinctSparqlString(prefixes, projectionVariables, queryBody);
	}
	
	public static QueryResults queryForAllCALMLinksWithLabels(String requirementUrl, IInternalHttpServiceExecutionContext context) throws Exception
	{
		// This query fetches all CALM links of a requirement together with their titles
		String constructCALMQuery = getAllCALMLinksWithLabelsForRequirementQuery(requirementUrl);

		return QueryServiceUtil.querySparql(constructCALMQuery, context, true);
	}

	public static String getAllCALMLinksWithLabelsForRequirementQuery(String requirementUrl)
	{
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("PREFIX ").append("rm: <"+RRMRequirements.getURI()+">").append("\n");
		queryBuilder.append("PREFIX ").append("rdf: <"+RDF.getURI()+">").append("\n");
		queryBuilder.append("PREFIX ").append("owl: <"+OWL.getURI()+">").append("\n");
		queryBuilder.append("PREFIX ").append("dcterms: <"+DCTerms.getURI()+">").append("\n");
		queryBuilder.append("SELECT DISTINCT ?link ?linkTarget ?wellKnownLinkTypeUri ?title");
		queryBuilder.append("\n");
		queryBuilder.append("WHERE {\n");
		// The four link triples must all come from the same named graph. The sameAs and CALM type
		// patterns below are matched outside that GRAPH block.
		queryBuilder.append("GRAPH ?g {\n");
		queryBuilder.append(" ").append("?link rdf:subject <"+toIriRef(requirementUrl)+"> .").append("\n");
		queryBuilder.append(" ").append("?link rdf:type rm:Link .").append("\n");
		queryBuilder.append(" ").append("?link rdf:predicate ?linkType . ").append("\n");
		queryBuilder.append(" ").append("?link rdf:object ?linkTarget .").append("\n");
		// The title is optional, so links without a dcterms:title still appear, with ?title
		// unbound.
		queryBuilder.append(" ").append("OPTIONAL { ?link dcterms:title ?title. }");
		queryBuilder.append("} \n");
		queryBuilder.append(" ").append("?linkType owl:sameAs ?wellKnownLinkTypeUri .").append("\n");
		// Only link types tagged with the literal "CALM" qualify. Other link types of the
		// requirement are dropped.
		queryBuilder.append(" ").append("?linkType dcterms:type \"CALM\" .").append("\n");
		queryBuilder.append("}");
		return queryBuilder.toString();
	}
	
	/**
	 * Find all the CALM links for a given requirement.
	 * 
	 * @param requirementUri
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static QueryResults queryForAllCALMLinks(String requirementUri, IInternalHttpServiceExecutionContext context) throws Exception
	{
		// This query fetches all CALM links of a requirement
		String constructCALMQuery = getAllCALMLinksForRequirementQuery(requirementUri);

		return QueryServiceUtil.querySparql(constructCALMQuery, context, true);
	}
	
	/**
	 * Get the query for finding all CALM links of a requirement.
	 * 
	 * @param requirementUrl
	 * @return
	 */
	public static String getAllCALMLinksForRequirementQuery(String requirementUrl)
	{		
		final String [] prefixes = new String[] {
				"rm: <"+RRMRequirements.getURI()+">",
				"rdf: <"+RDF.getURI()+">",
				"owl: <"+OWL.getURI()+">",
				"dcterms: <"+DCTerms.getURI()+">"
		};
		final String [] projectionVariables = new String[] {
				"?link",
				"?linkTarget",
				"?wellKnownLinkTypeUri"
		};
		final String[] queryBody = {
			"GRAPH ?g {",
			"?link rdf:subject <"+toIriRef(requirementUrl)+"> .",
			"?link rdf:type rm:Link .",
			"?link rdf:predicate ?linkType . ",
			"?link rdf:object ?linkTarget .",
			"}",
			"?linkType owl:sameAs ?wellKnownLinkTypeUri .",
			"?linkType dcterms:type \"CALM\" ."
				
		};
		return QueryServiceUtil.constructDistinctSparqlString(prefixes, projectionVariables, queryBody);
	}
	
	/**
	 * Fetch the URIs of all the targets from a relatively speaking known link type.
	 * 
	 * @param linkTypeUrl
	 * @param requirementUri
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static QueryResults queryLinkCollections(String linkTypeUrl, String requirementUri, IInternalHttpServiceExecutionContext context) throws Exception
	{
		// This query fetches the links of the given link type for a requirement
		String constructCALMQuery = getLinksForRequirementQuery(linkTypeUrl, requirementUri);

		return QueryServiceUtil.querySparql(constructCALMQuery, context, true);
	}
	
	/**
	 * Find all the link types that could be supported.
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public static QueryResults queryLinkTypes(IInternalHttpServiceExecutionContext context) throws Exception
	{
		String constructCALMQuery = getAllCALMLinkTypes();

		// pass the owning project context of the request as the query context parameter
		Map<String, String[]> params = new HashMap<String, String[]>();
		Header projectContext = context.getRequest().getFirstHeader("net.galbenia.jfs.owning-context"); //$NON-NLS-1$
		// The context parameter is sent only when the header has a non-blank value. Otherwise the
		// query runs without one.
		if( projectContext != null && projectContext.getValue() != null && !projectContext.getValue().trim().equals("") ) //$NON-NLS-1$
			params.put("context", new String[]{projectContext.getValue()}); //$NON-NLS-1$

		return QueryServiceUtil.querySparql(constructCALMQuery, context, params, true, false);
	}

	/**
	 * Get the link type query for CALM links.
	 * 
	 * @return
	 */
	public static String getAllCALMLinkTypes()
	{
		final String [] prefixes = new String[] {
				"rm: <"+RRMRequirements.getURI()+">",
				"rdf: <"+RDF.getURI()+">",
				"owl: <"+OWL.getURI()+">",
				"dcterms: <"+DCTerms.getURI()+">"
		};
		final String [] projectionVariables = new String[] {
				"?wellKnownLinkTypeUri"
		};
		final String[] queryBody = {
				"?linkType dcterms:type \"CALM\" .",
				"?linkType owl:sameAs ?wellKnownLinkTypeUri ."
		};
		return QueryServiceUtil.constructDistinctSparqlString(prefixes, projectionVariables, queryBody, true);
	}
	
	/**
	 * Get all the OT's in the current project context.
	 * 
	 * @param context
	 * @param projectUrl
	 * @return
	 * @throws Exception
	 */
	public static QueryResults getAllProjectObjectTypes(IInternalHttpServiceExecutionContext context, String projectUrl) throws Exception
	{
		// A null project URL gives null results rather than empty ones.
		if( projectUrl == null )
			return null;
		
		// The format URIs are looked up in this project's type system, so the filter matches its
		// own Text and Collection formats.
		final String textURI = context.getProjectTypeSystem(projectUrl).getWellKnownArtifactFormat(RRMType.ArtifactFormats.Text, context).getURI();
		final String collectionURI = context.getProjectTypeSystem(projectUrl).getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection, context).getURI();
		
		QueryResults queryResults = null;
		// only object types whose default format is text or collection
		final String queryStr = new StringBuilder()
			.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n")
			.append("PREFIX " + XmlNamespaces.Dc.getPrefix() + ": <" + XmlNamespaces.DcTerms.getURL() + ">\n")
			.append("PREFIX " + XmlNamespaces.Jfs.getPrefix() + ": <" + XmlNamespaces.Jfs.getURL() + ">\n")
			.append("PREFIX rm: <" + RRMRequirements.getURI() + ">\n")
			.append("\n")
			.append("SELECT DISTINCT ?uri ?title ?format\n")
			.append("WHERE { \n")
			.append("?uri rdf:type <" + RRMType.RmType.ObjectType.getResource().getURI() + "> .\n")
			.append("?uri " + XmlNamespaces.Jfs.getPrefix() + ":" + JFSFoundationVocabulary.resourceContext.getLocalName() + " <"+toIriRef(projectUrl)+"> .\n")
			.append("?uri rm:defaultFormat ?format .\n")
			.append("?uri dc:title ?title . \n")
			.append("FILTER ( ?format = <"+toIriRef(textURI)+"> || ?format = <"+toIriRef(collectionURI)+"> )\n")
			.append("}").toString();

		Map<String, String[]> params = new HashMap<String, String[]>();
		// The query is scoped to the same project that the resourceContext triple names.
		params.put("context", new String[] { projectUrl }); //$NON-NLS-1$

		queryResults = QueryServiceUtil.querySparql(
				queryStr,
				context,
				params,
				true,
				false); //not ldp
		return queryResults;
	}

	public static String getProjectServiceDescriptorUrl(String projectUrl) {
		if( projectUrl == null )
			return null;
		
		// The project id is the part after the last slash, for example "…/projects/abc" gives
		// "abc". A URL with no slash is used whole, since lastIndexOf returns -1.
		String projectId = projectUrl.substring(projectUrl.lastIndexOf("/") + 1); //$NON-NLS-1$
		final String serviceUrl = Config.getInstance().getRDMFrontSideURL() + "/" 
				+ "discovery" + "/" + projectId + "/" + "services.xml"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return serviceUrl;
	}
	
	/**
	 * Convert CALM links requirements PROVIDER_DEFINED URI's from 1.0 to 2.0 forms.
	 * This will allow us to transparently work with both 1.0 and 2.0 CALM sources.
	 * @param requirementResource
	 */
	public static void convert10linkTypes(Resource requirementResource)
	{
		Model rrmModel = requirementResource.getModel();
		// The statements are copied into lists before any removal, so the loops below do not
		// iterate the model while it is being changed.
		List<Statement> implementedByProps = requirementResource.listProperties(OSLCModel.implementedBy).toList();
		List<Statement> validatedByProps = requirementResource.listProperties(OSLCModel.validatedBy).toList();
		
		Iterator<Statement> implementedProperties = implementedByProps.iterator();
		Iterator<Statement> validatedProperties = validatedByProps.iterator();
		
		while(implementedProperties.hasNext()) {
			Statement statement = implementedProperties.next();
			// The old 1.0 statement is removed before the 2.0 form is added. The statement object
			// still holds its object resource, so its URI can be read after removal. A 1.0 value
			// that is not a resource would fail at getResource.
			statement.remove();
			// The target URI is re-created in this model, so only the URI carries over and
			// properties of the old node are not copied.
			requirementResource.addProperty(OSLCModel.implementedBy20, rrmModel.createResource(statement.getResource().getURI()));
		}
		
		while(validatedProperties.hasNext()) {
			Statement statement = validatedProperties.next();
			statement.remove();
			requirementResource.addProperty(OSLCModel.validatedBy20, rrmModel.createResource(statement.getResource().getURI()));
		}
	}
	
	/**
	 * Ensure that the project associated with the requirement will be present in the request vector
	 * so that queries on that artifact and other artifacts in its project will be directed to the
	 * right place.
	 * @param requirementUri
	 * @param context
	 * @return the project context uri
	 * @throws Exception
	 */
	public static String ensureRequirementProjectContextIsPresentInRequestHeaders(String requirementUri,
			IInternalHttpServiceExecutionContext context) throws Exception
	{
		IQueryService queryService = context.getService(IQueryService.class);
		DescribeResult result = queryService.describe(requirementUri, null, context);
		String projectContextUri = null;

		if( result != null )
		{
			// The project context is read from the first jfs resourceContext entry of the describe
			// result; without one, null is returned and the headers are left unchanged.
			DescribeEntry entry = result.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(), XmlNamespaces.Jfs.getURL());
			if (entry == null)
				return null;
			projectContextUri = entry.getValue();

			boolean foundMatchingContextHeader = false;
			Header[] projectContextHeaders = context.getRequest().getHeaders("net.galbenia.jfs.owning-context"); //$NON-NLS-1$
			if(projectContextHeaders.length > 0) {
				for (Header projectContextHeader : projectContextHeaders) {
					// A header counts as matching when its value contains the project URI as a
					// substring, not only when it is exactly equal.
					if(projectContextHeader.getValue().contains(projectContextUri)) {
						foundMatchingContextHeader = true;
						break;
					}
				}
			}

			if(!foundMatchingContextHeader) {
				// The project context is added only when no existing owning-context header already
				// names it, so the same context is not stacked twice.
				context.getRequest().addHeader("net.galbenia.jfs.owning-context", projectContextUri); //$NON-NLS-1$
			}
			// This is re-run after the headers may have changed, so the context's owning project
			// reflects the added header.
			context.initializeOwningContext();
		}
		// The result is null when describe returns nothing, and the headers are then left
		// unchanged.
		return projectContextUri;
	}

	public static String getLinkLabel(Model oslcModel,
			Resource linkResource) {
		String label = null;

		// Only the first subject whose rdf:object is the link resource is used. The label is taken
		// from its first dcterms:title, and a title that is not a literal gives null.
		ResIterator listSubjectsWithProperty = oslcModel.listSubjectsWithProperty(RDF.object, linkResource);
		if (listSubjectsWithProperty.hasNext()) {
			Resource resource = listSubjectsWithProperty.next();

			StmtIterator listProperties = resource.listProperties(DCTerms.title);
			if (listProperties.hasNext()) {
				Statement statement = listProperties.next();
				RDFNode lit = statement.getObject();
				if (lit.isLiteral()) {
					Literal literal = lit.asLiteral();
					label = literal.getString();
				}
			}
		}
		
		return label;
	}

}
