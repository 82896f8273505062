package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LegacyPublishService {

	private String[] getViewURIFromNames(final IInternalHttpServiceExecutionContext context, String[] projectURI, String[] viewName) throws Exception {

		StringBuilder sparql = new StringBuilder();
		sparql.append(ViewNs.getPrefixBlock());
		sparql.append("SELECT ?resource \n");
		sparql.append("WHERE {\n");
		sparql.append(new StringBuilder().append("  " + "?resource").append(" ").append(XmlNamespaces.Rdf.getPrefix()).append(":type <").append(View.VIEW_TYPE).append("> .\n").toString());
		// Only the first project id is used, even when several are passed.
		sparql.append(new StringBuilder().append("  " + "?resource jfs:resourceContext <").append(Config.getInstance().getJFSProjectAreasUrl()).append("/").append(projectURI[0]).append("> .\n").toString());
		sparql.append(new StringBuilder().append("  " + "?resource ").append(XmlNamespaces.RRMNavigation.getPrefix()).append(":scope \"public\" .\n").toString());
		StringBuilder filter = new StringBuilder();
		filter.append("    FILTER(");
		boolean first = true;
		// The titles are OR-ed, so a view matching any of the given names is returned.
		for(String name : viewName) {
			if(first) {
				first = false;
			} else {
				filter.append(" || ");
			}
			filter.append("?title = \"");
			// Escape the name so it stays inside the SPARQL string literal
			filter.append(String.valueOf(name).replace("\\", "\\\\").replace("\"", "\\\""));
			filter.append("\"");
		}
		filter.append(") .\n");
		sparql.append("    ?resource dcterms:title ?title . \n");
		sparql.append(filter);
		sparql.append("}");
		
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context, true);
		List<Result> results = queryResults.getResults();
		List<String> uriList = new ArrayList<String>();
		for(Result r : results) {
			Binding b = r.getBindingByName("resource");
			// Only the last path segment of each matching view URI is kept, for example
			// ".../views/_v1" gives "_v1".
			uriList.add(b.getUri().substring(b.getUri().lastIndexOf('/') + 1));
		}
		
		// With no match, a single "invalid" entry is returned instead of an empty array, so
		// callers always receive at least one id.
		if(uriList.isEmpty()) {
			uriList.add("invalid");
		}
		
		return uriList.toArray(new String[0]);
	}
	
	private String[] getTypeURIFromNames(final IInternalHttpServiceExecutionContext context, String[] projectURI, String[] viewName) throws Exception {

		StringBuilder sparql = new StringBuilder();
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		sparql.append("SELECT ?resource \n");
		sparql.append("WHERE {\n");
		// Types are selected by membership in the Types service collection, not by an rdf:type
		// triple as views are.
		sparql.append(new StringBuilder().append("    ?resource dc:isPartOf <").append(Config.getInstance().getRDMFrontSideURL()).append("/").append(RRCConstants.Service.Types.getName()).append("> . \n").toString());
		sparql.append(new StringBuilder().append("    ?resource jazz:resourceContext <").append(Config.getInstance().getJFSProjectAreasUrl()).append("/").append(projectURI[0]).append("> .\n").toString());
		StringBuilder filter = new StringBuilder();
		filter.append("    FILTER(");
		boolean first = true;
		for(String name : viewName) {
			if(first) {
				first = false;
			} else {
				filter.append(" || ");
			}
			filter.append("?title = \"");
			// Escape the name so it stays inside the SPARQL string literal
			filter.append(String.valueOf(name).replace("\\", "\\\\").replace("\"", "\\\""));
			filter.append("\"");
		}
		filter.append(") .\n");
		sparql.append("    ?resource dc:title ?title . \n");
		sparql.append(filter);
		sparql.append("}");
		
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), context, true);
		List<Result> results = queryResults.getResults();
		List<String> uriList = new ArrayList<String>();
		for(Result r : results) {
			Binding b = r.getBindingByName("resource");
			uriList.add(b.getUri().substring(b.getUri().lastIndexOf('/') + 1));
		}
		
		// With no match, a one-element array is returned, never an empty one.
		if(uriList.isEmpty()) {
			uriList.add("");
		}
		
		return uriList.toArray(new String[0]);
	}
	
	private String[] getProjectURIsFromNames(final IInternalHttpServiceExecutionContext context, String[] projectName) throws Exception {

		List<JFSProjectAreaResource> projects = ((IProjectAreaService) context.getService(IProjectAreaService.class)).getProjectAreas(context);
		List<String> projectURIList = new ArrayList<String>();
		for(JFSProjectAreaResource projectAreaResource : projects) {
			for(String name : projectName) {
				// The inner break stops at the first matching name, so each project area adds at
				// most one id. Results follow the order of the project-area list, not the order of
				// projectName.
				if(projectAreaResource.getName().equals(name)) { 
					String url = projectAreaResource.getUrl();
					projectURIList.add(url.substring(url.lastIndexOf("/") + 1));
					break;
				}
			}
		}
		// Returns null rather than an empty array when no name matches, so callers must check for
		// null.
		if(projectURIList.isEmpty()) return null;
		return projectURIList.toArray(new String[0]);
	}
	
	/**
	 * Each project's feed is merged independently. A null feed is only logged, and an exception in
	 * one project is logged and does not stop the remaining projects. The possibly replaced
	 * element is carried from one project to the next.
	 */
	private PubElement addFeedsItems(PubResourceContext context, Map<String, Document> feeds, PubElement dataSourcePubElement){
		
		// For each non-empty feed parse each item to determine what resources
		// were added, modified or deleted
		for(String project : feeds.keySet()) {
			try{
				if(feeds.get(project) == null){
					PublishService.logger.debug(String.format("CRRRS04120I The publish elements feed for project %s is empty", project));
				} else {
					dataSourcePubElement = addFeedItems(context, feeds.get(project), dataSourcePubElement, project);
				}
			} catch (Exception e) {
				PublishService.logger.error(NLS.bind(PublishMessages.ErrorConvertingFeedsToArtifacts, project));
			}
		}
		return dataSourcePubElement;
	}
	
	private PubElement addFeedItems(PubResourceContext context, Document feedSince, PubElement dataSourcePubElement, String projectUrl) throws ParserConfigurationException {
		
		Document doc = null;
		PublishService.logger.debug("Parsing the target element");
		String content = PubUtils.getInstance().parseNodeToString(dataSourcePubElement.getDocument());
		PublishService.logger.debug("Generating document based on content");
		// The target document is serialized and parsed again, so doc is a separate DOM. It is the
		// factory for every element built below and the tree the link lookups search. New nodes
		// are adopted into dataSourcePubElement, never appended to doc.
		doc = PublishServiceUtil.loadDOMInputSource(new InputSource(new InputStreamReader(new ByteArrayInputStream(content.getBytes()))));
		PublishService.logger.debug("Processing feed nodes");
		
		NodeList nodeList = feedSince.getFirstChild().getChildNodes();

		// Each feed entry is read positionally: its first child holds the modification date and
		// its last child's first child holds the artifact properties. A feed whose entries are
		// shaped differently fails here, and addFeedsItems logs and skips that whole project.
		for (int i = 0; i < nodeList.getLength(); i++) {
			List<Node> newNodes = new LinkedList<Node>();
			String resourceUri = "";
			String resourceToUri = "";
			String formatText = "";
			boolean wasDeleted = false;
			boolean isLink = false;
			Node node = nodeList.item(i);
        	String feedDate = node.getFirstChild().getTextContent();
        	NodeList artifactNode = node.getLastChild().getFirstChild().getChildNodes();
            for (int j = 0; j < artifactNode.getLength(); j++) {
                Node artifactAttrib = (Node)artifactNode.item(j);
                String nodeName = artifactAttrib.getNodeName();
                String nodeValue = artifactAttrib.getTextContent();
                if (nodeName.equalsIgnoreCase("resourceURI")) {
                	resourceUri = nodeValue;
                	// The ".." prefix is replaced with the front-side URL, so relative feed URIs
                	// become absolute. This must happen before the about text is set and before
                	// the link lookups compare against it.
                	resourceUri = resourceUri.replace("..", Config.getInstance().getRDMFrontSideURL());
                } else if (nodeName.equalsIgnoreCase("resourceToUri")) {
                	resourceToUri = nodeValue;
                	isLink = true;
                } else if (nodeName.equalsIgnoreCase("deleted")) {
                	// Only the presence of the deleted element matters; its text is ignored.
                	wasDeleted = true;
                } else if (nodeName.equalsIgnoreCase("format")) {
                	formatText = nodeValue;
                }
            }
		
        	// The presence of a resourceToUri property marks the entry as a link. Any other entry
        	// becomes one artifact element.
        	if(!isLink) {
				// If not a link, create a new artifact element and add it to the list.
				Element artifact = doc.createElement("ds:artifact");
				Element title = doc.createElement("rrm:title");
				Element description = doc.createElement("rrm:description");
				Element identifier = doc.createElement("rrm:identifier");
				Element about = doc.createElement("rrm:about");
				about.setTextContent(resourceUri);
				Element format = doc.createElement("rrm:format");
				format.setTextContent(formatText);
				Element collaboration = doc.createElement("rrm:collaboration");
				Element modified = doc.createElement("rrm:modified");
				modified.setAttribute("datatype", "http://www.w3.org/2001/XMLSchema#dateTime");
				modified.setTextContent(feedDate); 
				Element comments = doc.createElement("rrm:comments");
				Element revisions = doc.createElement("rrm:revisions");
				Element location = doc.createElement("ds:location");
				Element project = doc.createElement("ds:project");
				Element projectTitle = doc.createElement("rrm:title");
				Element projectDescription = doc.createElement("rrm:description");
				Element projectAbout = doc.createElement("rrm:about");
				Element projectAlternative = doc.createElement("rrm:alternative");
				// Example: a projectUrl ending in "/_p1" yields JFS server URL +
				// "/resource/itemOid/com.ibm.team.process.ProjectArea/_p1". The original
				// projectUrl is kept as the alternative.
				String projectUrlDWStyle = Config.getInstance().getJFSServerURL() + "/resource/itemOid/com.ibm.team.process.ProjectArea/" + projectUrl.substring(projectUrl.lastIndexOf("/") + 1);
				projectAbout.setTextContent(projectUrlDWStyle);
				projectAlternative.setTextContent(projectUrl);
				
				// The deleted marker is appended first, so it precedes title and the other
				// children of the artifact.
				if(wasDeleted) {
					Element deleted = doc.createElement("ds:deleted");
					deleted.setTextContent(Boolean.TRUE.toString());
					artifact.appendChild(deleted);
				}
					
				artifact.appendChild(title);
				artifact.appendChild(description);
				artifact.appendChild(identifier);
				artifact.appendChild(about);
				artifact.appendChild(format);
				artifact.appendChild(collaboration);
				collaboration.appendChild(modified);
				collaboration.appendChild(comments);
				collaboration.appendChild(revisions);
				artifact.appendChild(location);
				location.appendChild(project);
				project.appendChild(projectTitle);
				project.appendChild(projectDescription);
				project.appendChild(projectAbout);
				project.appendChild(projectAlternative);
				
				newNodes.add(artifact);
        	} else if(context.isNonEtlMode()) {

				NodeList entriesFrom = null;
				NodeList entriesTo = null;
				NodeList deletedEntriesFrom = null;
				NodeList deletedEntriesTo = null;
				String resourceUUID = resourceUri.substring(resourceUri.lastIndexOf("/") + 1);
				String resourceToUUID = resourceToUri.substring(resourceToUri.lastIndexOf("/") + 1);
				String uriFrom = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceUUID;
				String uriTo = Config.getInstance().getRDMFrontSideURL() + "/resources/" + resourceToUUID;
				String deletedUriFrom = "/resources/" + resourceUUID;
				String deletedUriTo = "/resources/" + resourceToUUID;
				// Define a blank node list
				NodeList emptyNodeList = new NodeList(){
					public Node item(int arg0) {
						return null;
					}
					public int getLength() {
						return 0;
					}
				};
				try {
					entriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriFrom + "\")]", doc);
				} catch (XPathExpressionException e) {
					// An XPath that cannot be evaluated counts as no match, so the endpoint is
					// fetched rather than skipped.
					entriesFrom = emptyNodeList;
				}
				try {
					entriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + uriTo + "\")]", doc);
				} catch (XPathExpressionException e) {
					entriesTo = emptyNodeList;
				}
				try {
					deletedEntriesFrom = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriFrom + "\")]", doc);
				} catch (XPathExpressionException e) {
					deletedEntriesFrom = emptyNodeList;
				}
				try {
					deletedEntriesTo = XPathParser.findNodes("//ds:artifact[contains(rrm:about,\"" + deletedUriTo + "\")]", doc);
				} catch (XPathExpressionException e) {
					deletedEntriesTo = emptyNodeList;
				}
				// The two endpoints of a link are fetched only when no artifact already in the
				// target matches them, either by full URL or by the "/resources/<id>" path. This
				// keeps resources that the feed already lists from being added twice.
				if(entriesFrom.getLength() == 0 && deletedEntriesFrom.getLength() == 0){
					// getDomResource returns null on any failure. The resulting exception lands in
					// this catch, so an unreachable or deleted endpoint is only logged, and the
					// link adds nothing for that side.
					try {
						Document linkedArtifact = getDomResource(context, resourceUri);
						// The node is imported into doc and then cloned, so the list holds a deep
						// copy owned by doc before adoptNode moves it into the target.
						Node tempLinkNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
						newNodes.add(tempLinkNode.cloneNode(true));
					} catch (Exception e) {
						PublishService.logger.debug("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
					}
				}
				Node tempLinkToNode = null;
				if(entriesTo.getLength() == 0 && deletedEntriesTo.getLength() == 0){
					try {
						Document linkedArtifact = getDomResource(context, resourceToUri);
						tempLinkToNode = doc.importNode(linkedArtifact.getFirstChild().getFirstChild(), true);
						newNodes.add(tempLinkToNode.cloneNode(true));
					} catch (Exception e) {
						PublishService.logger.debug("CRRRS04120I Linked resource could not be loaded or it was deleted and it is not in the feed yet");
					}
				}
        	}
			// Nodes are adopted in list order, so the source endpoint is placed before the target
			// endpoint.
			if(newNodes.size() != 0) {
				// Add the new nodes to the target/dataSourcePubResource element
				for(int newNodeCounter = 0; newNodeCounter < newNodes.size(); newNodeCounter++) {
					dataSourcePubElement.adoptNode(newNodes.get(newNodeCounter), true);
				}
			}
        }
		return dataSourcePubElement;
	}
	
	private Document getDomResource(final PubResourceContext context, final String resourceUri){
		IInternalHttpServiceExecutionContext executionContext = context.getExecutionContext();
		// Only the last path segment of resourceUri is sent as the resourceURI parameter. The
		// current request is passed along with the fetch.
		String location = Config.getInstance().getRDMFrontSideURL() + "/publish/resources?resourceURI=" + resourceUri.substring(resourceUri.lastIndexOf("/") + 1);
		try {
			IHttpClientWrapperService httpClient = (IHttpClientWrapperService) executionContext.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = httpClient.getResource(location, executionContext.getRequest());
	         return PubUtils.getInstance().inputStreamToDom(jfsResponse.getEntity().getContent());
		} catch (Exception e) {
			// Every failure, including an error status or an unparsable body, is reduced to a null
			// return.
			e.printStackTrace();
			return null;
		}
	}
	
}
