package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.types.LinkType;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.json.MappedJsonObject;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DataPager;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypesFeed;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	private static final String getArtifactType(String uri, String format, List<String> objectTypeRoles,
			PubResourceContext pubResourceContext) {
		// The result is decided by the view check first, then a null format, then the format name.
		// Unknown formats fall back to "text".
		String artifactType = "";
		// views are published as collections
		if (OSLC20ContentHandler.isMaterializedViewURI(uri) || isViewUri(uri)) {
			PublishService.logger.debug("View detected: " + uri);
			return "collection";
		}

		if (format == null) {
			PublishService.logger.debug("Null format passed for " + uri);
			return "text";
		}

		if (format.equals("UseCaseDiagram"))
			artifactType = "usecasecontext";
		else if (format.equalsIgnoreCase(PubType.UIPART.format))
			artifactType = "uipart";
		else if (format.equalsIgnoreCase(PubType.UISKETCH.format))
			artifactType = "uisketch";
		else if (format.equalsIgnoreCase(PubType.SCREENFLOW.format))
			artifactType = "screenflow";
		else if (format.equalsIgnoreCase(PubType.STORYBOARD.format))
			artifactType = "storyboard";
		else if (format.equalsIgnoreCase(PubType.TEXT.format)) {
			// glossary terms are only reported as terms when the terms service was requested
			if (objectTypeRoles.contains(RRMType.TypesNS + "ObjectTypeRoles#GlossaryTerm")) {
				// Text artifacts with the glossary-term role become "term" only when the request
				// is for the terms service. Otherwise they stay "text".
				String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest())
						.toUpperCase();
				if (PubType.TERM.plural.toUpperCase().equals(serviceName))
					artifactType = "term";
				else
					artifactType = "text";
			} else
				artifactType = "text";
		} else if (format.equalsIgnoreCase(PubType.SIMPLEFLOWDIAGRAM.format)
				|| format.equalsIgnoreCase(PubType.BUSINESSPROCESSDIAGRAM.format))
			artifactType = "definitions";
		else if (format.equalsIgnoreCase(PubType.COLLECTION.format))
			artifactType = "collection";
		else if (format.equalsIgnoreCase(PubType.MODULE.format))
			artifactType = PubType.MODULE.singular;
		else if (format.equalsIgnoreCase(PubType.WRAPPER.format))
			artifactType = "wrapper";
		else
			artifactType = "text";

		PublishService.logger.debug("Artifact format : " + format);
		PublishService.logger.debug("         type   : " + artifactType);
		return artifactType;
	}

	/**
	 * The result maps each artifact format, directly or through a bound artifact, to the number of
	 * resources that have it.
	 */
	private Map<String, Integer> getTypeForFiltering(Set<String> uris, String projectUri, String configUri) {
		Map<String, Integer> typeMap = new HashMap<String, Integer>();
		// query the formats in batches of at most 1000 resources
		while (!uris.isEmpty()) {
			// Batches hold at most 1000 URIs. For example, 2500 URIs are queried as 1000, 1000 and
			// then 500.
			int index = uris.size() > 1000 ? 1000 : uris.size();
			// The set is copied into a list and the first batch is sliced from it. Each pass
			// rebuilds this list, so the batch is just whichever elements the set iterates first.
			List<String> tempUriList = Lists.newArrayList(uris).subList(0, index);
			StringBuilder sb = new StringBuilder();
			sb.append("PREFIX rmTypes: <http://www.ibm.com/xmlns/rdm/types/>\n");
			sb.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
			sb.append("SELECT ?artifactFormat (COUNT (?resource) AS ?number )\n");
			sb.append("WHERE {\n");
			sb.append("VALUES ?resource {");
			for (String uri : tempUriList)
				sb.append("<" + uri + ">");
			sb.append("} .\n");
			sb.append("{?resource rmTypes:ArtifactFormat ?artifactFormat}\n");
			sb.append("UNION {\n");
			sb.append("?resource rm:boundArtifact ?boundArtifact . \n");
			sb.append("?boundArtifact rmTypes:ArtifactFormat ?artifactFormat\n");
			sb.append("}\n");
			sb.append("}\nGROUP BY ?artifactFormat");

			QueryParams queryparams = new QueryParams();
			queryparams.setProjectContext(projectUri);
			queryparams.setConfigurationUri(configUri);
			queryparams.setQuery(sb.toString());
			QueryResults queryResults = QueryServiceUtil.querySparql(sb.toString(), new RestParams(), queryparams, null,
					true, false);
			for (Result queryResult : queryResults.getResults()) {
				Binding formatBinding = queryResult.getBindingByName("artifactFormat");
				Binding numberBinding = queryResult.getBindingByName("number");
				String num = null;
				if (numberBinding != null)
					num = numberBinding.getLiteral().getContent();
				if (formatBinding != null) {
					String format = formatBinding.getUri();
					// Only the part after '#' is kept. If there is no '#', indexOf returns -1 and
					// the whole URI is kept.
					format = format.substring(format.indexOf("#") + 1);
					// If the count is missing, the format is still recorded with a count of 1.
					if (!Strings.isNullOrEmpty(num))
						typeMap.put(format, Integer.valueOf(num));
					else
						typeMap.put(format, 1);
				}
			}
			// Removing the batch from the caller's set is what ends the loop, so the set passed in
			// is emptied.
			uris.removeAll(tempUriList);
		}
		return typeMap;
	}

	/**
	 * A report is dropped as soon as any present format rules it out, so the kept reports are
	 * those every format allows. The "reports" array is replaced in place.
	 */
	private void filterBasedOnType(Map<String, Integer> types, MappedJsonObject json) {
		JSONArray jArray = (JSONArray) json.get("reports");
		JSONArray copy = new JSONArray();
		for (int index = 0; index < jArray.size(); index++) {
			JSONObject jOb = (JSONObject) jArray.get(index);
			String reportType = jOb.get("url").toString().toLowerCase();
			// The report type is the last path segment of its URL, in lower case.
			reportType = reportType.substring(reportType.lastIndexOf("/") + 1);
			boolean notAllowed = false;
			for (String type : types.keySet()) {
				if (type.toLowerCase().equals(RRMType.ArtifactFormats.Module.name().toLowerCase())) {
					if (reportType.equals("audithistory") || reportType.equals("reqspec")
							|| reportType.equals("review"))
						notAllowed = true;
					else if (reportType.contains("printmodule") && types.get(type).intValue() > 1)
						notAllowed = true;
				} else if (type.toLowerCase().equals(RRMType.ArtifactFormats.Text.name().toLowerCase())) {
					if (reportType.contains("printmodule") || reportType.equals("review"))
						notAllowed = true;
				} else if (type.toLowerCase().equals("review")) {
					// A review format rules out every report except the review report.
					if (!reportType.equals("review"))
						notAllowed = true;
				} else {
					if (reportType.contains("printmodule") || reportType.equals("reqspec")
							|| reportType.equals("review"))
						notAllowed = true;
				}
				if (notAllowed)
					break;
			}
			if (!notAllowed)
				copy.add(jOb);
		}
		json.put("reports", copy);
	}

	/**
	 * A URI counts as a view when it starts with the front-side URL followed by the views
	 * service's fronting name. A null URI is never a view.
	 */
	public static boolean isViewUri(String uri)
	{
		if( uri == null )
			return false;

		String viewServiceUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Views.getFrontingName();
		return uri.startsWith(viewServiceUri);
	}

	public static boolean isReviewUri(String uri)
	{
		if( uri == null )
			return false;	
		
		String reviewServiceUri = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Reviews.getFrontingName();
		return uri.startsWith(reviewServiceUri); 
	}

	private static final Document buildLinkTypes(PubResourceContext pubResourceContext, DataPager pager) throws Exception {

		Document dom = PublishServiceUtil.loadDOMInputStream(null);

		Element dataSourceElement = dom.createElement("ds:dataSource");	
		PublishServiceUtil.decorateVersion(dataSourceElement);
		dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		dataSourceElement.setAttribute("xmlns:rrm", XmlNamespaces.RRMBase.getURL());
		dataSourceElement.setAttribute("xmlns:rm", "http://www.ibm.com/xmlns/rdm/rdf/");
		dom.appendChild(dataSourceElement);

		String projectsUrl = Config.getInstance().getJFSProjectAreasUrl();
		InternalHttpExecutionContext context = pubResourceContext.getExecutionContext();
		IServiceRequest request =  IRestClient.GET.create(((RestParams)context.getRestParams(true).copy(new RestParams())).setURI(projectsUrl));
		IServiceResponse response = request.execute();
		
		InputStream stream = (InputStream)response.getAdapter(InputStream.class);
		Document projectAreasDOM = PublishServiceUtil.loadDOMInputStream(stream);
		if (projectAreasDOM==null) {
			String message = "Could not access projects info from " + Config.getInstance().getJFSProjectAreasUrl();
			PublishService.logger.error(message);
			throw new RRSException(message);
		}
		NodeList _entryNodeList = PublishServiceUtil.xPathQuery(projectAreasDOM, "/*[local-name()='project-areas']/*[local-name()='project-area']/*[local-name()='url']");
		// An empty or missing project-area list produces a data source element with no projects in
		// it.
		if (_entryNodeList==null || _entryNodeList.getLength()==0)
			return dom;

		// When the pager does not page, link types are always built in a single pass. Otherwise
		// the config setting decides whether paging is turned off.
		boolean disablePagingForLinkTypes=!pager.isPagingEnabled() ? true : Config.getInstance().disableLinkTypesPaging();

		if (disablePagingForLinkTypes) {
			PublishService.logger.info("Single link types page");
			for (int i=0;i<_entryNodeList.getLength();i++) {
				Element _entryElement = (Element)_entryNodeList.item(i);
				String projectURL = _entryElement.getTextContent().trim();

				//CM enabled projects are not included in reporting.
				if( ProjectAreaService.isCMEnabled(projectURL)) {
					// The comment node is created but never appended, so it does not show up in
					// the output.
					dom.createComment(
							"Excluded the CM enabled project identified by " + projectURL);
					continue;
				}

				Element prj = dom.createElement("ds:project");

				Element prjUrl = dom.createElement("rrm:about");
				String projectUrlDWStyle = PublishServiceUtil.getProjectDWURL(projectURL);
				prjUrl.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
				prj.appendChild(prjUrl);

				// add link types
				addLinkTypesToPrjElement(pubResourceContext, dom, prj, projectURL);

				dataSourceElement.appendChild(prj);
			}
			return dom;
		} else {
			
			// In paged mode each page covers a single project, taken from the request scope. A
			// "next" link is added only when there is another page.
			String nextPageUrl = pager.getNextLinkTypesPageUrl();

			if (nextPageUrl!=null) {
				dataSourceElement.setAttribute("href",nextPageUrl);
				dataSourceElement.setAttribute("rel","next");
			}

			String currentPageProjectURL = pubResourceContext.getRequestScope().getProjectURL();
			
			// Check for CM projects.
			if( ProjectAreaService.isCMEnabled(currentPageProjectURL)) {
				String message = "Excluded the CM enabled project identified by " + currentPageProjectURL;
				PublishService.logger.warn(message);
				dom.createComment(message);
				return dom;
			}

			Element prj = dom.createElement("ds:project");
			Element prjUrl = dom.createElement("rrm:about");
			String projectUrlDWStyle = PublishServiceUtil.getProjectDWURL(currentPageProjectURL);
			prjUrl.setTextContent(PublishServiceUtil.removeDefaultPort(projectUrlDWStyle));
			prj.appendChild(prjUrl);
	
			// add link types
			addLinkTypesToPrjElement(pubResourceContext, dom, prj, currentPageProjectURL);
	
			dataSourceElement.appendChild(prj);
			return dom;
		}

	}

	
	private static String getNodeContent(RDFNode object) {
		
		// This is only reached for literal nodes. The as() conversion is expected to throw rather
		// than return null for anything else.
		Literal literal = (Literal) object.as(Literal.class);
		if (literal != null)
			return ((Literal)object).getLexicalForm();
		
		return null;
	}


	
	
	
	private static void addLinkTypesToPrjElement(PubResourceContext pubResourceContext, Document dom, Element prj, String prjUrl) throws Exception {
		PublishServiceUtil.checkForNullOrEmpty(prjUrl);
		IProjectTypeSystemProvider projectTypeSystemProvider = (IProjectTypeSystemProvider) Activator.
				getInstance().getService(IProjectTypeSystemProvider.class);

		ReportingConfiguration configuration = pubResourceContext.getDefaultConfiguration(prjUrl);
		// The type system is looked up through the global configuration when there is one, and
		// otherwise through the project and its local configuration.
		IProjectTypeSystem projectTypeSystem = configuration.isGlobal() ? 
				projectTypeSystemProvider.getProjectTypesystemGlobal(null, null, configuration.getGlobalUri()) : 
				projectTypeSystemProvider.getProjectTypesystemGlobal(prjUrl, configuration.getLocalUri(),null);

		ProjectTypesFeed feed = projectTypeSystem.getTypesFeed();		
		List<String> linkTypeUrls = feed.getTypeUrlsForRdfType(new String[] { RRMType.LinkType.getURI() });
		for (String linkUrl : linkTypeUrls) {
			LinkType linkType = projectTypeSystem.getLinkType(linkUrl);
			// Link-type URLs that do not resolve to a type are skipped.
			if( linkType == null )
				continue;			
			prj.appendChild(buildLinkType(dom,linkType));
		}
		
	}
	
	private static Node buildLinkType(Document dom, LinkType linkType2) {
		Element linkType = dom.createElementNS(XmlNamespaces.RRS30.getURL(), "rm:LinkType");

		String linkTypeUri = linkType2.getUrl();
		linkType.setAttribute("rm:about",linkTypeUri);

		String typeTitle = linkType2.getTitle();
		Node linkChild = dom.createElementNS(XmlNamespaces.RRMBase.getURL(),XmlNamespaces.RRMBase.getPrefix() + ":" + DCTerms.title.getLocalName());
		linkChild.setTextContent(typeTitle);
		linkType.appendChild(linkChild);

		String subObjLabel = linkType2.getSubjectToObjectLabel();
		linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(),XmlNamespaces.RRS30.getPrefix() + ":" + RRS30.subjectToObjectLabel.getLocalName());
		linkChild.setTextContent(subObjLabel);
		linkType.appendChild(linkChild);

		String objSubjLabel = linkType2.getObjectToSubjectLabel();
		linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(),XmlNamespaces.RRS30.getPrefix() + ":" + RRS30.objectToSubjectLabel.getLocalName());
		linkChild.setTextContent(objSubjLabel);
		linkType.appendChild(linkChild);

		return linkType;
	}

	public static String getUserNameFromURL(String url, InternalHttpExecutionContext context) {
		Map<String, String> usersCache = null;
		// The users cache is kept on the execution context, so repeated lookups within one request
		// reuse names that were already fetched.
		Object contextObject = context.getObject("pubServiceUserCache");
		if( contextObject instanceof Map<?,?> )
			usersCache = (Map)contextObject;
		
		if (usersCache == null) {
			usersCache = new HashMap<String, String>();
			PublishService.logger.debug("Creating users cache");
		}
		URIUtil.ParsedURI usersRootURI = URIUtil.parse(Config.getInstance().getJFSUsersUrl());
		// Relative user URLs are resolved against the users root before the lookup. The resolved
		// URL is used both as the cache key and as the resource that is fetched.
		URIUtil.ParsedURI participantURI = usersRootURI.resolve(URIUtil.parse(url));
		url = participantURI.toString();
		if (usersCache.containsKey(url)) {
			PublishService.logger.debug("Loading user "+url+" info from cache");
			return usersCache.get(url);
		}
		String userName = "";
		try {
			PublishService.logger.debug("Loading user "+url+" info");
			RestParams params = new RestParams();
			params.setPreauthorizedUser();
			IServiceResponse response = ((IRestClient)Activator.getInstance().getService(IRestClient.class)).get(params.setURI(url));	
			Model model = (Model)response.getAdapter(Model.class);
			userName = model.getResource(url).getProperty(FOAF.name).getString();
			usersCache.put(url, userName);
			// Only names that were fetched successfully are cached. After a failure, the next call
			// for that user tries the fetch again.
			context.putObject("pubServiceUserCache", usersCache);
		} catch (Exception e) {
			PublishService.logger.warn("Unable to load user "+url+" info");	
			// On any failure, including a user with no name property, the URL-decoded last path
			// segment is returned as the user name.
			userName = PublishServiceUtil.getSlug(url);
			try {
				userName = URLDecoder.decode(userName, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				PublishService.logger.warn("Unable decode user id "+userName);
			}
		}
		return userName;
	}
	

	private static final Document buildUIResource(PubResourceContext pubResourceContext, String resourceId) throws Exception
	{
		UIResourceSource uiResourceSource = new UIResourceSource();
		Document artifactDOM = PublishServiceUtil.loadDOMInputStream(null);
		buildUIResource(pubResourceContext, resourceId, uiResourceSource, artifactDOM);
		return artifactDOM;
	}

	private static final Document buildUIResource(PubResourceContext pubResourceContext,
			String resourceId, UIResourceSource uiResourceSource, Document artifactDOM) throws Exception
	{
		Node node = uiResourceSource.getUIResource(pubResourceContext, resourceId, false);
		if( node != null ) {
			node = artifactDOM.importNode(node, true);
			artifactDOM.appendChild(node);
			
			// Only sketch diagrams get master expansion and reused-part expansion. Any other UI
			// resource is returned exactly as it was imported.
			if( node.getNodeName().compareTo("sketch:Diagram") == 0 ) {
				NamedNodeMap attributes = node.getAttributes();
				if( attributes != null ) {
					Node master = attributes.getNamedItem("master");
					if( master != null ) {
						Node masterNode = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
						// The master's changes are processed before the diagram's own changes.
						uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(masterNode, "Changes", 0), false);
						uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(node, "Changes", 0), false);
						// The master must be imported into this document before it can be
						// inserted, because it belongs to a different DOM.
						masterNode = artifactDOM.importNode(masterNode, true);
						Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(node, "PrimaryLayer", 0);
						Node contentsNode = PublishServiceUtil.getChildElementByTagName(primaryLayerNode, "contents", 0);
						if( contentsNode == null )
							contentsNode = PublishServiceUtil.createElement(artifactDOM, primaryLayerNode, null, "contents");
						// The master goes in as the first child of the contents element, ahead of
						// the diagram's own contents. A missing contents element is created first.
						Node firstChildNode = contentsNode.getFirstChild();
						if( firstChildNode == null )
							contentsNode.appendChild(masterNode);
						else
							contentsNode.insertBefore(masterNode, firstChildNode);
					}
				}
				
				// A fresh set is passed on every call, so state about reused parts is never
				// carried over between resources.
				expandReusedParts(new HashSet<String>(), pubResourceContext, node);
			}
		}
		
		return artifactDOM;
	}

	private static Node expandMasterNode(PubResourceContext pubResourceContext, UIResourceSource uiResourceSource,
			String key) throws Exception {
		Node masterNode = uiResourceSource.getUIResource(pubResourceContext, key, true);
		if( masterNode.getNodeName().compareTo("sketch:Diagram") == 0 ) {
			NamedNodeMap attributes = masterNode.getAttributes();
			if( attributes != null ) {
				Node master = attributes.getNamedItem("master");
				// Recurses up the master chain only while a diagram names a master other than
				// itself, so a diagram that is its own master stops here. A longer cycle, such as
				// A naming B and B naming A, is not caught and recurses until the stack overflows.
				if( master != null && master.getNodeValue().compareTo(key) != 0 ) {
					Node subMaster = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
					insertMissingPrimaryWidgets(uiResourceSource, masterNode, subMaster);
					appendChanges(uiResourceSource, masterNode, subMaster);
					// The caller receives the outermost master in the chain, after this level's
					// primary widgets and changes have been merged into it.
					masterNode = subMaster;
				}
			}
		}
		return masterNode;
	}

}
