package com.ibm.rdm.fronting.server.services.calm.internal;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.XMLDocumentBuilderUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.core.links.ILinksService;
import com.ibm.rdm.fronting.server.core.links.internal.LinkParams;
import com.ibm.rdm.fronting.server.core.links.internal.LinkResource;
import com.ibm.rdm.fronting.server.core.links.internal.LinkServiceUtil;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.GoneException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.CLMResourceHandler;
import com.ibm.rdm.fronting.server.rrs.modules.internal.module.impl.RemoteModel;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.linkConstraints.internal.LinkConstraintsUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility methods for CALM and RM operations
 */
public class OSLCUtil
{
	public static String serializeModelToString(Model rrmModel, boolean includeRdfTags)
	{
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		rrmModel.write(newModelContent, "RDF/XML-ABBREV");
		byte[] newModelBytes = newModelContent.toByteArray();

		String newModelContentString = null;
		if (!includeRdfTags)
		{
			ByteArrayInputStream bytes = new ByteArrayInputStream(newModelBytes);
			// The serialized RDF/XML is parsed again so that the first element child of the
			// rdf:RDF root can be lifted out as the document root.
			Document doc = XMLUtil.parse(bytes, false);
			Element rdf = doc.getDocumentElement();
			Element oslc_rm = null;

			NodeList list = rdf.getChildNodes();
			for (int i = 0; i < list.getLength(); i++)
			{
				if (list.item(i) instanceof Element)
				{
					// Only the first element child is kept; any further top-level resources in the
					// model are dropped from the output.
					oslc_rm = (Element)list.item(i);
					break;
				}
			}

			DocumentBuilder builder = XMLDocumentBuilderUtil.getDocumentBuilder(false);
			try
			{

				Document newDoc = builder.newDocument();
				Element newNode = (Element)newDoc.importNode(oslc_rm, true);
				newDoc.appendChild(newNode);
				NamedNodeMap map = rdf.getAttributes();
				// The rdf:RDF attributes, such as namespace declarations, are copied onto the new
				// root so that its prefixes still resolve once the wrapper is removed.
				for (int i = 0; i < map.getLength(); i++)
				{
					Node temp = map.item(i);
					newNode.setAttribute(temp.getNodeName(), temp.getNodeValue());
				}
				newModelBytes = XMLUtil.serializeNonXHTML(newDoc, null).getBytes(Charsets.UTF_8);
			}
			finally
			{
				XMLDocumentBuilderUtil.returnDocumentBuilder(builder);
			}
		}
		newModelContentString = new String(newModelBytes,Charsets.UTF_8);

		// Plain text replacement restores the workaround property names as "li" and "type"
		// everywhere in the output, not only in element names.
		newModelContentString = newModelContentString.replace(OSLCModel.rdfLiWORKAROUND.getLocalName(), "li");
		newModelContentString = newModelContentString.replace(OSLCModel.rdfTypeWORKAROUND.getLocalName(), "type");
		return newModelContentString;
	}


	public static String serializeModelToString(Model rrmModel)
	{
		return serializeModelToString(rrmModel, true);
	}

	public static void createLink(String sourceUri, String targetUri, String label, String wellKnownLinkTypeUrl, String projectContext, String configuration)
	{
		createLink(sourceUri, targetUri, label, wellKnownLinkTypeUrl, projectContext, configuration, null);
	}

	/**
	 * 
	 * @param sourceUri
	 * @param targetUri
	 * @param label - link label
	 * @param wellKnownLinkTypeUrl
	 *            Either an internal or a well-known link type
	 */
	public static void createLink(String sourceUri, String targetUri, String label, String wellKnownLinkTypeUrl, String projectContext, String configuration, String gcUri)
	{
		Map<String, String> atts = new HashMap<String, String>();
		if (label != null)
		{
			// A title attribute is added only when a label is given, and then the project type
			// system must exist or a not-found exception is thrown.
			IProjectTypeSystem typeSystem =
				Activator.getInstance().getProjectTypeSystem(projectContext, configuration);
			if (typeSystem == null)
				throw RRSException.newProjectContextNotFoundException();
			String titleDefinition =
				typeSystem.getWellKnownAttributeDefinition(
					RRMType.WellKnownAttributeDefinition.Title).getUrl();
			atts.put(titleDefinition, label);
		}

		LinkParams linkParams = new LinkParams();
		linkParams.setSkipPermissionCheck(false)
				.setProjectContext(projectContext)
				.setConfigurationUri(configuration)
				.setGlobalConfigurationUri(gcUri);

		// setPreauthorizedUser is applied even though permission checking stays enabled.
		linkParams.setPreauthorizedUser();

		// Resolve the internal link type ID for the create request
		String linkTypeUrl = LinkServiceUtil.getLinkTypeInternalURL(wellKnownLinkTypeUrl, linkParams
				.getProjectContext(), linkParams.getConfigurationUri());

		// Fall back to the link types known to the project type system
		if (linkTypeUrl == null)
		{
			IProjectTypeSystem typeSystem =
				Activator.getInstance().getProjectTypeSystem(projectContext, configuration);
			// typeSystem is not null-checked here; when label is null the earlier check did not
			// run, so a missing type system can fail at this point.
			LinkTypeCollection linkTypes = getAllLinkTypes(typeSystem);
			linkTypeUrl = linkTypes.getLinkTypeURLFromRDFURL(wellKnownLinkTypeUrl);
		}

		LinkResource link = new LinkResource();
		link.setSourceUri(sourceUri);
		link.setTargetUri(targetUri);
		link.setLinkTypeUri(linkTypeUrl);
		link.setAttributes(atts);

		linkParams.setLinkResource(link);

		IServiceResponse linkResponse = ILinksService.CREATE.create(linkParams).execute();

		String location = linkResponse.getServerPathURI();
		if (location != null)
		{
			logger.debug("Created OSLC link: " + location);
		}

	}

	private static final Log logger = LogFactory.getLog(OSLCUtil.class);

	/**
	 * delete calm link
	 * 
	 * @param context
	 * @param linkUri
	 */
	public static void deleteLink(RestParams context, String linkUri)
	{
		LinkParams linkParams = context.copy(new LinkParams());

		URIUtil.ParsedURI parsedURI = URIUtil.parse(linkUri);
		linkParams.setURI(parsedURI);

		ILinksService.DELETE.create(linkParams).execute();
	}

	/**
	 * Get a sparql string to query all links of the given link type for a requirement
	 * 
	 * @param linkTypeUrl
	 * @param requirementUrl
	 * @return sparql query string
	 */
	public static String getLinksForRequirementQuery(String linkTypeUrl, String requirementUrl)
	{
		String[] prefixes = new String[] {
				"rm: <" + RRMRequirements.getURI() + ">",
				"rdf: <" + RDF.getURI() + ">",
				"owl: <" + OWL.getURI() + ">",
				"dcterms: <" + DCTerms.getURI() + ">"
		};

		String[] selectElements = new String[] {
				"?link",
				"?linkTarget",
				"?wellKnownLinkTypeUri",
				"?label"
		};

		String[] queryElements = new String[] {
				"?link rdf:subject <" + requirementUrl + "> .",
				"?link rdf:type rm:Link .",
				"?link rdf:predicate ?linkType . ",
				"?link rdf:object ?linkTarget .",
				"?linkType owl:sameAs <" + linkTypeUrl + "> .",
				"?linkType owl:sameAs ?wellKnownLinkTypeUri .",
				"OPTIONAL { " + "?link dcterms:title ?label" + ". }"
		};

		String sparql = QueryServiceUtil.constructDistinctSparqlString(prefixes, selectElements, queryElements);

		return sparql;
	}

	/**
	 * Query for all internal links of the given artifact
	 * 
	 * @param requirementUrl
	 *            url of the requirement
	 * @return {@link QueryResults} object containing all links for the given requirement
	 */
	public static QueryResults queryForAllInternalLinks(String requirementUrl, RestParams context)
	{
		String constructInternalQuery = getAllInternalLinksForRequirementQuery(requirementUrl);

		QueryParams qp = context.copy(new QueryParams());
		// Only the QueryParams copy carries the caller's context; a fresh RestParams is passed as
		// the request parameters.
		return QueryServiceUtil.querySparql(constructInternalQuery, new RestParams(), qp, null, true, false);
	}

	/**
	 * Construct query for getting internal links
	 * 
	 * @param requirementUrl
	 * @return returns a internal query string.
	 */
	public static String getAllInternalLinksForRequirementQuery(String requirementUrl)
	{
		StringBuilder queryBuilder = new StringBuilder();

		queryBuilder.append("PREFIX " + "rm: <" + RRMRequirements.getURI() + ">").append("\n");
		queryBuilder.append("PREFIX " + "rdf: <" + RDF.getURI() + ">").append("\n");
		queryBuilder.append("PREFIX " + "owl: <" + OWL.getURI() + ">").append("\n");
		queryBuilder.append("PREFIX " + "dcterms: <" + DCTerms.getURI() + ">").append("\n");
		queryBuilder.append("SELECT DISTINCT ?link ?linkType ?linkTarget ?type " + "\n");
		queryBuilder.append("WHERE {\n");
		// Only the link triples must lie in one named graph; the optional dcterms:type on the link
		// type may match outside it.
		queryBuilder.append("GRAPH ?g {\n");
		queryBuilder.append(" " + "?link rdf:subject <" + requirementUrl + "> .").append("\n");
		queryBuilder.append(" " + "?link rdf:type rm:Link .").append("\n");
		queryBuilder.append(" " + "?link rdf:predicate ?linkType . ").append("\n");
		queryBuilder.append(" " + "?link rdf:object ?linkTarget .").append("\n");
		queryBuilder.append("}");
		queryBuilder.append("OPTIONAL { ?linkType dcterms:type ?type . }").append("\n");
		queryBuilder.append("}");

		return queryBuilder.toString();
	}

	/**
	 * Query for all links with type and labels of the given artifact
	 * 
	 * @param requirementUrl
	 *            url of the requirement
	 * @return {@link QueryResults} object containing all links for the given requirement
	 */
	public static QueryResults queryForAllLinksWithLabels(String requirementUrl, RestParams context)
	{
		String constructCALMQuery = getAllLinksWithLabelsForRequirementQuery(requirementUrl);

		QueryParams qp = context.copy(new QueryParams());
		return QueryServiceUtil.querySparql(constructCALMQuery, new RestParams(), qp, null, true, true);
	}

	/**
	 * Get a sparql string to query all links with their type and labels for a requirement
	 * 
	 * @param requirementUrl
	 * @return sparql query string
	 */
	public static String getAllLinksWithLabelsForRequirementQuery(String requirementUrl)
	{
		StringBuilder queryBuilder = new StringBuilder();

		queryBuilder.append("PREFIX ").append("rm: <" + RRMRequirements.getURI() + ">").append("\n");
		queryBuilder.append("PREFIX ").append("rdf: <" + RDF.getURI() + ">").append("\n");
		queryBuilder.append("PREFIX ").append("owl: <" + OWL.getURI() + ">").append("\n");
		queryBuilder.append("PREFIX ").append("dcterms: <" + DCTerms.getURI() + ">").append("\n");
		queryBuilder.append("SELECT DISTINCT ?link ?linkTarget ?wellKnownLinkTypeUri ?title ?type ?linkType " + "\n");
		queryBuilder.append("WHERE {\n");
		queryBuilder.append("GRAPH ?g {\n");
		queryBuilder.append(" ").append("?link rdf:subject <" + requirementUrl + "> .").append("\n");
		queryBuilder.append(" ").append("?link rdf:type rm:Link .").append("\n");
		queryBuilder.append(" ").append("?link rdf:predicate ?linkType . ").append("\n");
		queryBuilder.append(" ").append("?link rdf:object ?linkTarget .").append("\n");
		queryBuilder.append(" ").append("OPTIONAL { ?link dcterms:title ?title. }");
		queryBuilder.append("}");

		// The sameAs and type patterns are both OPTIONAL, so links are returned even when their
		// type has neither.
		queryBuilder.append(" ").append("OPTIONAL { ?linkType owl:sameAs ?wellKnownLinkTypeUri } .").append("\n");

		queryBuilder.append(" ").append("OPTIONAL { ?linkType dcterms:type ?type } .").append("\n");

		queryBuilder.append("}");

		return queryBuilder.toString();
	}

	/**
	 * Query for all CALM links of the given artifact
	 * 
	 * @param requirementUri
	 *            url of the requirement
	 * @return {@link QueryResults} object containing all links for the given requirement
	 */
	public static QueryResults queryForAllCALMLinks(String requirementUri, RestParams context)
	{
		String constructCALMQuery = getAllCALMLinksForRequirementQuery(requirementUri);

		// Unlike the other query helpers, this one passes the caller's context itself and builds
		// the QueryParams with init rather than copy.
		QueryParams qp = context.init(new QueryParams());
		return QueryServiceUtil.querySparql(constructCALMQuery, context, qp, null, true, false);
	}

	/**
	 * Get a sparql string to query all calm links for a module
	 * 
	 * @param moduleUrl
	 * @return sparql query string
	 */
	public static String getAllCALMLinksForModuleQuery(String moduleUrl)
	{
		String[] prefixes = new String[] {
				"rm: <" + RRMRequirements.getURI() + ">",
				"rdf: <" + RDF.getURI() + ">",
				"owl: <" + OWL.getURI() + ">",
				"dcterms: <" + DCTerms.getURI() + ">"
		};

		String[] selectElements = new String[] {
				"?link",
				"?binding",
				"?linkTarget",
				"?wellKnownLinkTypeUri"
		};

		String[] queryElements = new String[] {
				"?binding rm:module <" + moduleUrl + "> .",
				"GRAPH ?g {",
				"?link rdf:subject ?binding .",
				"?link rdf:type rm:Link .",
				"?link rdf:predicate ?linkType .",
				"?link rdf:object ?linkTarget .",
				"}",
				"?linkType owl:sameAs ?wellKnownLinkTypeUri .",
				"?linkType dcterms:type \"CALM\" ."
		};

		String sparql = QueryServiceUtil.constructDistinctSparqlString(prefixes, selectElements, queryElements);

		return sparql;
	}

	/**
	 * Get a sparql string to query all calm links for a requirement
	 * 
	 * @param requirementUrl
	 * @return sparql query string
	 */
	public static String getAllCALMLinksForRequirementQuery(String requirementUrl)
	{
		String[] prefixes = new String[] {
				"rm: <" + RRMRequirements.getURI() + ">",
				"rdf: <" + RDF.getURI() + ">",
				"owl: <" + OWL.getURI() + ">",
				"dcterms: <" + DCTerms.getURI() + ">"
		};

		String[] selectElements = new String[] {
				"?link",
				"?linkTarget",
				"?wellKnownLinkTypeUri"
		};

		String[] queryElements = new String[] {
				"GRAPH ?g {",
				"?link rdf:subject <" + requirementUrl + "> .",
				"?link rdf:type rm:Link .",
				"?link rdf:predicate ?linkType . ",
				"?link rdf:object ?linkTarget .",
				"}",
				"?linkType owl:sameAs ?wellKnownLinkTypeUri .",
				"?linkType dcterms:type \"CALM\" ."
		};

		String sparql = QueryServiceUtil.constructDistinctSparqlString(prefixes, selectElements, queryElements);

		return sparql;
	}

	/**
	 * Query all link collections for the given requirement
	 * 
	 * @param linkTypeUrl
	 *            the link type to query for
	 * @param requirementUri
	 *            the uri of the requirement for which to load the link
	 *            collections
	 * @param context
	 *            the RestParams context
	 * @return {@link QueryResults}
	 */
	public static QueryResults queryLinkCollections(String linkTypeUrl, String requirementUri, RestParams context)
	{
		String constructCALMQuery = getLinksForRequirementQuery(linkTypeUrl, requirementUri);

		QueryParams qp = context.copy(new QueryParams());
		return QueryServiceUtil.querySparql(constructCALMQuery, new RestParams(), qp, null, true, false);
	}

	/**
	 * Get a sparql string to query all well-known link types flagged as CALM
	 * 
	 * @return sparql query string
	 */
	public static String getAllCALMLinkTypes()
	{
		String[] prefixes = new String[] {
				"rm: <" + RRMRequirements.getURI() + ">",
				"rdf: <" + RDF.getURI() + ">",
				"owl: <" + OWL.getURI() + ">",
				"dcterms: <" + DCTerms.getURI() + ">"
		};

		String[] selectElements = new String[] {
				"?wellKnownLinkTypeUri"
		};

		String[] queryElements = new String[] {
				"?linkType dcterms:type \"CALM\" .",
				"?linkType owl:sameAs ?wellKnownLinkTypeUri ."
		};

		String sparql = QueryServiceUtil.constructDistinctSparqlString(prefixes, selectElements, queryElements, true);

		return sparql;
	}

	/**
	 * Query all CALM link types for the current project / component / config context
	 * 
	 * @param context
	 *            the RestParams context
	 * @return {@link QueryResults}
	 */
	public static QueryResults queryLinkTypes(RestParams context)
	{
		String constructCALMQuery = getAllCALMLinkTypes();

		Map<String, String[]> params = new HashMap<String, String[]>();
		String projectContext = context.getProjectContext();
		if (projectContext != null)
		{
			// The project context is forwarded as the "context" parameter only when one is set.
			params.put("context", new String[] { projectContext });
		}

		QueryParams qp = context.copy(new QueryParams());
		return QueryServiceUtil.querySparql(constructCALMQuery, context, qp, params, true, false);
	}

	/**
	 * Get all object types for a project component config
	 * 
	 * @param projectTypeSystem
	 * @return list of ObjectTypes
	 */
	public static List<ObjectType> getAllProjectObjectTypes(IProjectTypeSystem projectTypeSystem)
	{
		List<String> objectTypeUrls = projectTypeSystem.findAllObjectTypeUris();
		List<ObjectType> objectTypes = new ArrayList<ObjectType>(objectTypeUrls.size());
		for (String objectTypeUrl : objectTypeUrls)
		{
			ObjectType objectType = projectTypeSystem.getObjectType(objectTypeUrl);
			if (objectType != null)
			{
				objectTypes.add(objectType);
			}
		}
		return objectTypes;
	}

	/**
	 * Return the url for the service provider that corresponds to the given project context url
	 * e.g. // www.example.com/project1
	 * 
	 * @param projectUrl
	 * @return the service descriptor url e.g. // www.example.com/oslc_rm/project1/services.xml
	 */
	public static String getProjectServiceDescriptorUrl(String projectUrl)
	{
		if (projectUrl == null)
			return null;

		String projectId;
		if (ComponentProjectUris.isComponentProjectUri(projectUrl))
		{
			projectId = ComponentProjectUris.projectUuidFromComponentProjectUri(projectUrl);
		}
		else
		{
			// For a plain project URL the last path segment is the project id, e.g. ".../project1"
			// gives "project1".
			projectId = projectUrl.substring(projectUrl.lastIndexOf("/") + 1);
		}

		String serviceUrl = Config.getInstance().getRDMFrontSideURL() + "/" + "oslc_rm" + "/" + projectId + "/"
				+ "services.xml";

		return serviceUrl;
	}

	/*
	 * The link types in RRM 1.0 will need to be converted to the oslc:implementedBy:20 and oslc:validatedBy:20 link types
	 */
	public static void convert10linkTypes(Resource requirementResource)
	{
		Model rrmModel = requirementResource.getModel();
		List<Statement> implementedByProps = requirementResource.listProperties(OSLCModel.implementedBy).toList();
		List<Statement> validatedByProps = requirementResource.listProperties(OSLCModel.validatedBy).toList();

		Iterator<Statement> implementedProperties = implementedByProps.iterator();
		Iterator<Statement> validatedProperties = validatedByProps.iterator();

		while (implementedProperties.hasNext())
		{
			Statement statement = implementedProperties.next();
			// Each old statement is removed before its 2.0 replacement is added; the lists were
			// copied with toList first, so changing the model does not disturb the iteration.
			statement.remove();
			// statement.getResource() assumes each old value is a resource rather than a literal.
			requirementResource.addProperty(OSLCModel.implementedBy20, rrmModel.createResource(statement.getResource().getURI()));
		}

		while (validatedProperties.hasNext())
		{
			Statement statement = validatedProperties.next();
			statement.remove();
			requirementResource.addProperty(OSLCModel.validatedBy20, rrmModel.createResource(statement.getResource().getURI()));
		}

	}

	/**
	 * 
	 * @param requirementUri
	 * @param context
	 * @return the projectContextURL or null if not found
	 */
	public static String ensureRequirementProjectContextIsPresentInRequestHeaders(String requirementUri, RestParams context)
	{
		// A project context already present in the request is returned without querying the
		// describe service.
		if (context.getProjectContext() != null)
			return context.getProjectContext();

		DescribeResult result = QueryServiceUtil.describe(requirementUri, context.copy(new QueryParams())).getFirstDescribeResult();
		String projectContextUri = null;
		if (result != null)
		{
			DescribeEntry entry =
					result.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(), XmlNamespaces.Jfs.getURL());
			// A describe result with no resourceContext entry gives null.
			if (entry != null)
				projectContextUri = entry.getValue();
		}
		else
		{
			return null;
		}
		return projectContextUri;
	}

	/**
	 * Returns the link label for the given link target in the oslc model
	 * 
	 * @param oslcModel
	 * @param linkResource
	 *            - the link target
	 * @return the label, or null if there is none
	 */
	public static String getLinkLabel(Model oslcModel, Resource linkResource)
	{
		String label = null;
		// Only the first reified link whose object is this resource is used, and only its first
		// dcterms:title.
		ResIterator listSubjectsWithProperty = oslcModel.listSubjectsWithProperty(RDF.object, linkResource);
		if (listSubjectsWithProperty.hasNext())
		{
			Resource resource = listSubjectsWithProperty.next();
			StmtIterator listProperties = resource.listProperties(DCTerms.title);
			if (listProperties.hasNext())
			{
				Statement statement = listProperties.next();
				RDFNode lit = statement.getObject();
				if (lit.isLiteral())
				{
					Literal literal = lit.asLiteral();
					label = literal.getString();
				}
			}
		}
		return label;
	}
	
	/**
	 * Check for RRM link type is Collection and the toUri is a resource in Fronting
	 * It will throw RRSException if such case is detected.
	 * 
	 * This check can't be done using the typeSystem Artifact types as OSLCConsumer resource are not
	 * registered in the Project (not proxied).
	 * 
	 * @param requirementResource
	 * @param context
	 * @param typeSystem
	 * @throws RRSException
	 */
	public static void checkUsesfromOSLCConsumer(Resource requirementResource, RestParams context, IProjectTypeSystem typeSystem)
	{
		// Format value that marks an artifact as a Collection
		final String collectionFormatValue = typeSystem.getWellKnownArtifactFormat(RRMType.ArtifactFormats.Collection);
		IConfig config = (IConfig)Activator.getInstance().getService(IConfig.class);
		String frontingServerUrl = config.getRDMFrontSideURL();

		StmtIterator uses = requirementResource.listProperties(OSLCModel.uses);
		
		ArrayList<String> incoming = new ArrayList<String>();
		while (uses.hasNext()) {
			Statement statement = uses.next();
			Resource res = statement.getResource();
			if (res != null) {
				String uri = res.getURI();
				// Only targets hosted on this fronting server are checked; targets on other
				// servers are not looked up at all.
				if (uri.startsWith(frontingServerUrl)) {
					incoming.add(uri);
				}		
			}
		}

		if (incoming.size() > 0) 
		{
			while (incoming.size() > 0) 
			{
				// URIs are queried in batches of at most 1000 per SPARQL FILTER; for example 2500
				// fronting URIs give three queries of 1000, 1000 and 500.
				int sizeToProcess = incoming.size();
				if (sizeToProcess > 1000) {
					sizeToProcess = 1000;
				}
				
				String queryString = getArtifactsTypesQuery(incoming, sizeToProcess);
	
				// When executing a query, we don't want to pass along If-Match headers
				// But if there's a context header present, it must be passed on as-is.
				HashMap<String, String[]> params = null;
				if (typeSystem.getProjectUrl() != null) 
				{
					params = new HashMap<String, String[]>();
					params.put("context", new String[] { typeSystem.getProjectUrl() });
				}
				QueryParams qp = context.copy(new QueryParams());
				QueryResults queryResults = QueryServiceUtil.querySparql(queryString, new RestParams(), qp, params, true, true);
	
				List<Result> results = queryResults.getResults();
				if (results == null || results.isEmpty()) 
				{
					// Skipping an empty batch is still progress, because getArtifactsTypesQuery
					// has already removed that batch from incoming.
					continue;
				}
	
				for (Result result : results) 
				{
					Binding binding = result.getBindingByName("artifact");
					String typeFormat = null;
					Binding bindtypeFormat = result.getBindingByName("artifactFormat");
					if (bindtypeFormat != null) 
					{
						typeFormat = bindtypeFormat.getUri();
					}
	
					if (binding == null || typeFormat == null) 
					{
						continue;
					}
	
					// Only an artifact whose format equals the project's Collection format is
					// rejected; artifacts with no format binding were skipped just above.
					if (typeFormat.equals(collectionFormatValue)) 
					{
						throw RRSException.newBadRequestException(NLS.bind(RRSNLS.getNLS(ServerMessages.class).AbstractOSLCContentHandler_Collections_can_not_be_part_of_a_Collection, ""));
					}
	
				}
			}
		}
	}
	
	// Builds a query for the artifact formats of up to maxNumber uris, removing them from toCheck
	private static String getArtifactsTypesQuery(ArrayList<String> toCheck, int maxNumber) 
	{
		
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ?artifact ?artifactFormat \n");
		stringBuilder.append("WHERE { \n");
		stringBuilder.append("  ?artifact <http://www.ibm.com/xmlns/rdm/types/ArtifactFormat> ?artifactFormat . \n");
		stringBuilder.append(" FILTER ( \n");
		int maxprocessing = toCheck.size();
		if (toCheck.size() > maxNumber) {
			maxprocessing = maxNumber;
		}
		for (int i = 0; i < maxprocessing; i++) {
			stringBuilder.append(" ?artifact = <");
			// Each URI is removed from the head of toCheck, so the caller's list shrinks by
			// maxprocessing per call; this is what lets the caller's while loop terminate.
			stringBuilder.append(toCheck.remove(0));
			stringBuilder.append("> ");
			// The " || " separator goes between terms only, so a batch of n URIs yields n equality
			// tests joined by n-1 ORs.
			if (i < maxprocessing - 1) {
				stringBuilder.append(" || ");
			}
		}
		
		stringBuilder.append(") \n");
		stringBuilder.append("} \n");
		return stringBuilder.toString();
	}
	
	/**
	 * Retrieve all link types from the current project and common types
	 * 
	 * @param projectTypeSystem
	 *            the project type system
	 * @return LinkTypeCollection
	 */
	public static LinkTypeCollection getAllLinkTypes(IProjectTypeSystem projectTypeSystem)
	{
		LinkTypeCollection linkTypeCollection = new LinkTypeCollection();

		List<String> linkTypes =
			projectTypeSystem.getTypesFeed().getTypeUrlsForRdfType(new String[] { RRMType.LinkType.getURI() });
		for (String linkTypeUrl : linkTypes)
		{
			LinkType linkType = projectTypeSystem.getLinkType(linkTypeUrl);
			// Null titles and sameAs values become empty strings so that the descriptor never
			// holds null for them.
			LinkTypeDescriptor linkTypeDesc =
				new LinkTypeDescriptor(linkType.getUrl(), Strings.nullToEmpty(linkType.getTitle()), linkType.isOSLCLinkType(), Strings.nullToEmpty(linkType.getSameAs()));

			// A link type counts as well known when its sameAs URI resolves to a type system
			// resource.
			if (projectTypeSystem.getTypeSystemResourceByWellKnownUri(linkTypeDesc.getLinkTypeSameAs()) != null)
				linkTypeDesc.setWellKnownLinkType(true);

			linkTypeCollection.add(linkTypeDesc);
		}
		return linkTypeCollection;
	}
	
	/**
	 * Get all outbound links on given resource uri
	 * 
	 * @param context rest params submitted for request
	 * @param resourceURI of resource owning links
	 * @return
	 */
	public static List<ClientLink> getSourceLinksOnResource(RestParams context, String resourceURI)
	{
		List<ClientLink> sourceLinks = new ArrayList<ClientLink>();
		
		// get all links on the resource
		ILinkQueryUtil linkQueryUtil = (ILinkQueryUtil)Activator.getInstance().getService(ILinkQueryUtil.class);
		List<ClientLink> allLinks = linkQueryUtil.getLinks(context, resourceURI);
		
		// Get all outbound links
		for (ClientLink link : allLinks) 
		{
			List<String> sourceUrls = link.getSourceURLs();
			// A link counts as outbound when the resource is among its source URLs.
			if (sourceUrls.contains(resourceURI)) 
			{
				sourceLinks.add(link);
			}
		}
		
		return sourceLinks;
	}
	
	/**
	 * Return the resource uris, label and link types for objects of the link type uris on RDM model by parsing the model
	 * and finding all the links of type specified in searchLinkType list. This method loops through the model to find objects of
	 * property linkType and also objects of type for that resource inorder to set link type info, link target and labels for
	 * each link.
	 * 
	 * @param resourceModel
	 *            RDM Resource model
	 * @param resourceUri
	 *            the current resource URI
	 * @param searchLinkType
	 *            the link type uri to collect
	 * @param linkTypeUrl
	 *            the link type Url
	 * @param linkTypeSameAs
	 *            the sameAs uri of the link type
	 * @return List<LinkValue> all values of the linktype searched
	 */
	public static List<LinkValue> parseModelForObjectsOfLinkType(Model resourceModel, String resourceUri, String searchLinkType, String linkTypeUrl,
			String linkTypeSameAs)
	{
		List<LinkValue> modelLinks = new ArrayList<LinkValue>();
		// parse the model for objects of the link type property
		NodeIterator linkNodes = resourceModel.listObjectsOfProperty(resourceModel.getProperty(searchLinkType));
		while (linkNodes.hasNext())
		{
			// Get the next RDM resource in the node list
			RDFNode linkNode = linkNodes.nextNode();

			// Make sure the link is a resource
			if (linkNode.isResource())
			{
				Resource linkResource = (Resource)linkNode;
				// Retrieve the label for the RDM resource
				String label = OSLCUtil.getLinkLabel(resourceModel, linkResource);
				String uri = linkResource.getURI();
				// Blank-node objects have no URI and are skipped.
				if (uri != null)
				{
					LinkValue linkValue = new LinkValue(resourceUri, uri, label, linkTypeUrl, linkTypeSameAs);

					modelLinks.add(linkValue);
				}
			}
		}
		return modelLinks;
	}
	
	/**
	 * Return the resource uris, label and link types for objects of the link type uris on RDM model by parsing the model
	 * and finding all the links of type specified in linkTypes. This method loops through the model to find objects of
	 * property linkType and also objects of type for that resource inorder to set link type info, link target and labels for
	 * each link.
	 * 
	 * @param linkTypes
	 *            link types to search for links
	 * @param resourceUri
	 *            the current resource URI
	 * @param resourceModel
	 *            RDM Resource model
	 * @return List<LinkValue>
	 */
	public static List<LinkValue> getLinksOnModel(LinkTypeCollection linkTypes, String resourceUri, Model resourceModel)
	{

		List<LinkValue> allModelLinks = new ArrayList<LinkValue>();

		// parse through each linkType and look for link type uri in current rrm model
		for (LinkTypeDescriptor linkType : linkTypes.getLinkTypes())
		{
			String linkTypeUrl = linkType.getLinkTypeURL();
			// The RRM artifact model can be saved using link type uri or sameAs uri.
			// So both links have to be searched in the server's model retrieved from the RDM request.
			String linkTypeSameAs = linkType.getLinkTypeSameAs();
			// Both the link type URL and its sameAs URI are searched, so a model storing both
			// forms yields the link twice.
			List<LinkValue> linksFromLinkTypeURL =
				parseModelForObjectsOfLinkType(resourceModel, resourceUri, linkTypeUrl, linkTypeUrl, linkTypeSameAs);
			if (linksFromLinkTypeURL.size() > 0)
				allModelLinks.addAll(linksFromLinkTypeURL);
			List<LinkValue> linksFromSameAsURL =
				parseModelForObjectsOfLinkType(resourceModel, resourceUri, linkTypeSameAs, linkTypeUrl, linkTypeSameAs);
			if (linksFromSameAsURL.size() > 0)
				allModelLinks.addAll(linksFromSameAsURL);
		}
		return allModelLinks;
	}
	
	/**
	 * Validate that the new links are valid and allowed by the link constraints
	 * 
	 * @param context
	 * 
	 * @param linkTypes
	 *            List of LinkTypeDescriptor for all applicable link types
	 * @param newLinks
	 *            List of LinkValue objects to validate
	 * 
	 * @return boolean save status true|false
	 */
	public static boolean validateLinkChanges(RestParams context, LinkTypeCollection linkTypes,
		List<LinkValue> newLinks)
	{
		boolean linksAreValid = true;

		for (LinkValue link : newLinks)
		{
			LinkTypeDescriptor linkTypeDescriptor = linkTypes.getLinkTypeDescriptor(link.getLinkTypeUrl());

			// A link whose type is not in the collection makes the whole batch invalid, and the
			// constraint check below is then not run.
			if (linkTypeDescriptor == null)
			{
				linksAreValid = false;
				break;
			}

			// A link type that is not well known is judged only by isValidCrossProjectLinkRequest;
			// the CALM and existence checks below are skipped for it.
			if (!linkTypeDescriptor.isWellKnownLinkType())
			{
				if (isValidCrossProjectLinkRequest(context, link.getLinkSource(), link.getLinkTarget()))
				{
					continue;
				}
				else
				{
					linksAreValid = false;
					break;
				}
			}

			if (linkTypeDescriptor.isCALMLinkType())
			{
				// CALM links can cross projects too.
				continue;
			}
			else
			{
				URIUtil.ParsedURI parsedSource = URIUtil.parse(link.getLinkSource());
				URIUtil.ParsedURI parsedTarget = URIUtil.parse(link.getLinkTarget());

				// Links between different hosts are not checked further
				if (!parsedSource.authority.equals(parsedTarget.authority))
					continue;

				String sourcePath = parsedSource.path;
				String targetPath = parsedTarget.path;

				// Links whose first path segments differ are not checked further
				if (!sourcePath.substring(1, sourcePath.indexOf('/', 1)).equals(
					targetPath.substring(1, targetPath.indexOf('/', 1))))
					continue;

				// The target must exist
				if (!endpointExists(context, link.getLinkTarget()))
				{
					linksAreValid = false;
					break;
				}
			}
		}

		// Constraint checking runs only once every link has passed, and a single disallowed link
		// throws instead of returning false.
		if (linksAreValid)
		{
			// Verify that link is in traceability schema before attempting to create the link.
			RestParams linkConstraintsParams = context.copy(new RestParams());
			// If-Match headers are cleared so the constraint lookups, which are reads, are not
			// made conditional on the caller's precondition.
			linkConstraintsParams.setIfMatches(null);
			LinkConstraintsUtil linkConstraintsUtil = LinkConstraintsUtil.getInstance();
			for (LinkValue link : newLinks)
			{
				boolean isLinkAllowed =
					linkConstraintsUtil.getDoesInstanceSatisfyLinkConstraints(link.getLinkSource(), link
							.getLinkTypeUrl(), link.getLinkTarget(), linkConstraintsParams);
				if (!isLinkAllowed)
				{
					// target is not a valid link constraint, throw exception
					throw RRSException.newMethodForbiddenException(RRSNLS.getNLS(ServerMessages.class).Error_Invalid_Link_Request_Not_In_Schema);
				}
			}
		}

		return linksAreValid;
	}
	
	/**
	 * Is the endpoint valid. Currently only checks if the endpoint exists.
	 * 
	 * @param context
	 * @param target
	 * @return
	 */
	public static boolean endpointExists(RestParams context, String target)
	{
		boolean exists = false;
		// Determine if target belongs to Requirements
		IProjectAreaService projectAreaService = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);

		String targetParent = projectAreaService.getProjectForResource(target, context);
		// getProjectForResource is assumed to return a non-null string; any non-empty result
		// counts as the target existing.
		if (!targetParent.isEmpty())
		{
			exists = true;
		}
		return exists;
	}
	
	/**
	 * Determines if a link between the given source and target is valid across projects
	 * 
	 * @param context
	 * @param source
	 * @param target
	 * @return
	 */
	public static boolean isValidCrossProjectLinkRequest(RestParams context, String source, String target)
	{
		boolean matchedProjectArea = false;
		RestParams tempParams = context.copy(new RestParams());
		String frontRMURL = Config.getInstance().getRDMFrontSideURL();

		String sourceParent = null;
		String targetParent = null;

		if (source != null && source.startsWith(frontRMURL))
		{
			IProjectAreaService projectAreaService = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
			sourceParent = projectAreaService.getProjectForResource(source, tempParams);
		}
		if (target != null && target.startsWith(frontRMURL))
		{
			IProjectAreaService projectAreaService = (IProjectAreaService)Activator.getInstance().getService(IProjectAreaService.class);
			targetParent = projectAreaService.getProjectForResource(target, tempParams);
		}

		// Two local ends are accepted only when both resolve to the same project or component
		// context.
		if (sourceParent != null && targetParent != null)
		{
			// Links cannot straddle project/component contexts
			if (sourceParent.equals(targetParent))
			{
				matchedProjectArea = true;
			}
		}

		// Remote links are allowed next
		if (sourceParent == null || targetParent == null)
		{
			matchedProjectArea = true;
		}

		return matchedProjectArea;
	}
	
	/**
	 * 
	 * @param targetSourceTypeMap
	 * @param httpContext
	 * @param isforceLinkCreation force creation of the backlink for RM and DM link types
	 */
	public static void createBackLinks(Map<String, List<Map.Entry<String,String>>> targetSourceTypeMap, InternalHttpExecutionContext httpContext, boolean isforceLinkCreation)
	{
		Collection<String> remoteUris = targetSourceTypeMap.keySet();
		if (remoteUris.isEmpty())
			return;
		
		RestParams cacheParams = (RestParams)httpContext.getRestParams().copy(new RestParams());
		
		CLMResourceHandler handler = new CLMResourceHandler(httpContext);
		try
		{		
			handler.startGettingRemotes(remoteUris);
			
			Map<String, Map<String, String>> linksToCreate = new HashMap<String, Map<String, String>>();
			
			for (String remoteUri : remoteUris)
			{		
				List<Map.Entry<String, String>> sourceTypePairs = targetSourceTypeMap.get(remoteUri);
				for (Map.Entry<String,String> sourceTypePair: sourceTypePairs) 
				{
					String sourceUri = sourceTypePair.getKey();
					String linkType = sourceTypePair.getValue();
					
					handler.prepareLinkLabel(remoteUri);
					RemoteModel remoteModel = (RemoteModel) handler.get(remoteUri);
					if (remoteModel == null)
						remoteModel = (RemoteModel) handler.load(remoteUri);
					
					if (remoteModel == null)
					{
						logger.error("Failed to load " + remoteUri);
						continue;
					}
					
					Model remoteResource = remoteModel.getModel();
					
					boolean isModule = isModule(sourceUri, httpContext);
					
					String label = handler.getLinkLabel(sourceUri);
					Model updatedRemoteResource = injectBacklink(remoteResource, remoteUri, linkType, sourceUri, label, isModule, isforceLinkCreation);
					// injectBacklink can return null for RM-to-RM and DM links when creation is
					// not forced; such remotes need no backlink and are skipped.
					if (updatedRemoteResource == null)
						continue;
					remoteModel.setModel(updatedRemoteResource);
					
					// Only one linkType and sourceUri are kept per remote URI, so when several
					// sources target the same remote, the later pair overwrites the earlier in the
					// cache update below.
					if (!linksToCreate.containsKey(remoteUri)) {
						linksToCreate.put(remoteUri, new HashMap<String, String>());
					} 
					linksToCreate.get(remoteUri).put("linkType", linkType);
					linksToCreate.get(remoteUri).put("sourceUri", sourceUri);

					try {
						// A failed put or update start is only printed, so the remaining targets
						// are still processed.
						handler.put(remoteUri, remoteModel);
						handler.startUpdatingRemote(remoteUri);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}	
			}
			
			Collection<String> uris = handler.getUrisScheduledForUpdate();
			for (String remoteUri : uris)
			{					
				int httpCode = handler.checkUpdateStatus(remoteUri);		
				// Only 200, 201 and 204 count as success; any other status is logged and the link
				// cache is not updated for that remote.
				if (httpCode != 200 && httpCode != 201 && httpCode != 204)
				{	
					logger.error(httpCode + ": Failed to update backlink for " + remoteUri);
				}
				else {

					// The link cache is updated only for successful remotes, and only when CM is
					// enabled for the current project context.
					if (ProjectAreaService.isCMEnabled(httpContext.getProjectContext())) {

						String linkType = linksToCreate.get(remoteUri).get("linkType");
						String sourceUri = linksToCreate.get(remoteUri).get("sourceUri");
						ILinkQueryUtil linkQueryUtil = (ILinkQueryUtil) ServiceManager.getService(OSLCUtil.class, ILinkQueryUtil.class);
						linkQueryUtil.updateLinkCache(cacheParams, sourceUri, remoteUri, linkType, "create");
					}
				}
			}
		}
		finally
		{
			// The handler is disposed even when loading or updating throws.
			handler.dispose();
		}	
	}
	
	private static boolean isModule(String artifactUri, InternalHttpExecutionContext httpContext)
	{
		RestParams params = (RestParams) httpContext.getRestParams().init(new RestParams());
		params.setURI(artifactUri);

		try
		{
			IServiceResponse response = IRestClient.GET.create(params).execute();
			Model model = (Model) response.getAdapter(Model.class);
			// The model returned by the GET is assumed non-null; a module is recognised only by
			// the presence of an RRMModules.structure property on the root resource.
			Resource root = model.getResource(artifactUri);
			Statement structure = root.getProperty(RRMModules.structure);
			if (structure != null) {
				return true;
			}
			return false;
		}
		catch (GoneException e)
		{
			return false;
		}
	}
	
	/**
	 * Inject a backlink to remoteResourceModel pointing remoteUri.
	 * the remoteUri back to the current work item
	 * 
	 * @param remoteResourceModel
	 * @param remoteUri
	 * @param wellKnownLinkTypeUrl
	 * @param requirementUrl
	 * @return null if there is no need for backlinks
	 */
	public static Model injectBacklink(Model remoteResourceModel, String remoteUri, String wellKnownLinkTypeUrl, String requirementUrl,
			String label, boolean isModule, boolean isforceLinkCreation)
	{
		// No need for a backlink
		if (!isforceLinkCreation && (OSLCModel.isRM2RMLink(wellKnownLinkTypeUrl) || OSLCModel.isDMLink(wellKnownLinkTypeUrl)))
			return null;

		Resource searchForType = null;
		
		if (OSLCModel.isCMLink(wellKnownLinkTypeUrl)) 
		{
			searchForType = remoteResourceModel.createResource(isModule ? "http://open-services.net/ns/cm-x#Plan" : "http://open-services.net/ns/cm#ChangeRequest");	
		} 
		else if (OSLCModel.isQMLink(wellKnownLinkTypeUrl))
		{
			searchForType = remoteResourceModel.createResource(isModule ? "http://open-services.net/ns/qm#TestPlan" : "http://open-services.net/ns/qm#TestCase");				
		}
		else if (DiscoveredLinksUtil.OSLCLinkTypesForDesignManagement.contains(wellKnownLinkTypeUrl) && (isforceLinkCreation)) 
		{
			searchForType = remoteResourceModel.createResource("http://open-services.net/ns/am#Resource");	
		}
		else if (OSLCModel.isRM2RMLink(wellKnownLinkTypeUrl))
		{
			searchForType = remoteResourceModel.createResource(isModule ? OSLCModel.getOSLC_RM_20_URI() + "RequirementCollection" : OSLCModel.getOSLC_RM_20_URI() + "Requirement");				
		}
		// If no branch above matched, searchForType stays null, and the lookup then goes by the
		// RDF.type property alone.
		ResIterator it = remoteResourceModel.listResourcesWithProperty(RDF.type, searchForType);
		String linkPropertyUri = OSLCModel.getLinkPropertyUri(wellKnownLinkTypeUrl, isModule);
		if (it.hasNext())
		{
			// Only the first resource of the matching type gets the backlink; any others in the
			// model are left unchanged.
			Resource remoteWI = it.next();

			remoteResourceModel.getResource(remoteWI.getURI()).addProperty(remoteResourceModel.createProperty(linkPropertyUri),
					remoteResourceModel.createResource(requirementUrl));

			// The reified copy of the statement just added gives the backlink a node that can
			// carry the dcterms:title label.
			ReifiedStatement backlinkStatement =
					remoteResourceModel.createReifiedStatement(remoteResourceModel.createStatement(remoteResourceModel.getResource(remoteWI.getURI()),
							remoteResourceModel.createProperty(linkPropertyUri), remoteResourceModel.createResource(requirementUrl)));

			// Label the reified backlink
			if (!CharUtil.isNullOrBlank(label))
				backlinkStatement.addProperty(DCTerms.title, label);
		}
		// The same model instance is returned, changed in place, whether or not a matching
		// resource was found.
		return remoteResourceModel;
	}
	
	/**
	 * 
	 * @param targetSourceTypeMap
	 * @param httpContext
	 */
	public static void createBackLinks(Map<String, List<Map.Entry<String,String>>> targetSourceTypeMap, InternalHttpExecutionContext httpContext)
	{
		createBackLinks(targetSourceTypeMap, httpContext, false);
	}
	
	/**
	 * Inject a backlink to remoteResourceModel pointing remoteUri.
	 * the remoteUri back to the current work item
	 * 
	 * @param remoteResourceModel
	 * @param remoteUri
	 * @param wellKnownLinkTypeUrl
	 * @param requirementUrl
	 * @return null if there is no need for backlinks
	 */
	public static Model injectBacklink(Model remoteResourceModel, String remoteUri, String wellKnownLinkTypeUrl, String requirementUrl,
			String label, boolean isModule)
	{
		return injectBacklink(remoteResourceModel, remoteUri, wellKnownLinkTypeUrl, requirementUrl, label, isModule, false);
	}
	
	/**
	 * Generates Query String from provided query AND projectURL params.
	 * 
	 * @param baseQuery The raw oslc.query parameter value passed into the query handler
	 * @param projectURL The projectURL parameter value passed into the query handler
	 * @return A split query string if either query or projectURL is provided, null if neither.
	 */
	public static String getOSLCQueryBaseParams(String baseQuery, String projectURL) {
		String queryParams = null;
		
		if (baseQuery != null) {
			// baseQuery and projectURL are appended as given, without URL encoding.
			queryParams = "?oslc.query=" + baseQuery;
		}
		
		if (projectURL != null) {
			if (queryParams != null) {
				queryParams += "&" + "projectURL=" + projectURL;
			} else {
				queryParams = "?projectURL=" + projectURL;
			}
		}
		
		return queryParams;
	}
}
