package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	/**
	 * Get the resource for publish service
	 * 
	 * @param resourceId
	 *            resource id
	 * @param generateContent
	 *            whether to generate the aggregated content
	 * @param prependUnderscore
	 *            whether to prepend underscore to the pub type name
	 * @param primaryArtifact
	 *            whether this is the primary artifact
	 * @param useHarvester
	 *            whether this method should use harvester cache
	 * @return Document
	 */
	public static Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent, Document srcDom, boolean prependUnderscore,
			boolean primaryArtifact, boolean useHarvester, boolean forceLoad) throws Exception {
		Document artifactDOM = null, resourceDOM = null, allLinkTypesDOM = null;
		String artifactRevision = "";

		PublishService.logger.debug(new StringBuilder("Retrieve ").append(resourceId).toString()); //$NON-NLS-1$
		PubResourceContext.DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		// A resource that can't be described yields null rather than an empty document.
		if (describeInfo == null)
			return resourceDOM;
		String rdfFormat = describeInfo.format;
		String artifactType = getArtifactType(rdfFormat, describeInfo.objectTypeRole, pubResourceContext);

		PublishService.logger.debug(new StringBuilder("Primary artifact : ").append(primaryArtifact ? "yes" : "no").toString()); //$NON-NLS-1$
		// Only a primary artifact is filtered by type, and forceLoad skips the filter; a filtered
		// artifact yields null, not an empty resource.
		if (!forceLoad && primaryArtifact && !isArtifactTypeValid(pubResourceContext, artifactType))
			return resourceDOM;

		String pubTypeName = new StringBuilder(String.valueOf(prependUnderscore ? "_" : "")).append(
				artifactType.toUpperCase()).toString();
		PubType pubType = null;
		try {
			// "_TEXT" has no enum constant of its own, so it is mapped to _USECASE before valueOf
			// is tried.
			if (pubTypeName.equals("_TEXT")) {
				// underscored text artifacts are handled as underscored use cases
				pubType = PubType._USECASE;
			} else {
				// valueOf throws IllegalArgumentException for names with no enum constant; pubType
				// then stays null and the resource is returned without aggregated content.
				pubType = PubType.valueOf(pubTypeName);
			}
		} catch (IllegalArgumentException e) {
		} // do nothing

		artifactDOM = null;

		if (useHarvester) {
			ResourcesHarvester harvester = ResourcesHarvester.getInstance();

			// The harvester is tried first; if it has nothing yet but still has the resource
			// scheduled, poll every 250 ms for at most 10 rounds (about 2.5 s) before falling back
			// to a direct fetch.
			artifactDOM = harvester.pullResource(resourceId);
			int w = 0;
			if (artifactDOM == null) {
				do {
					if (harvester.isScheduled(resourceId)) {
						Thread.sleep(250);
					} else {
						break;
					}
				} while (++w <= 9);
			}
			// A second pull is only worth making when at least one wait happened; w stays 0 when
			// the resource was not scheduled.
			if (w > 0)
				artifactDOM = harvester.pullResource(resourceId);

		}

		if (artifactDOM == null) {
			if (useHarvester)
				PublishService.logger.warn("Resource not available from harvester");
			artifactDOM = pubResourceContext.getResourceDocument(describeInfo.uri);
		}

		if (artifactDOM != null) {
			artifactRevision = describeInfo.eTag;

			if (artifactType.equals("definitions")) {
				LegacyPublishService.addProcessLinks(artifactDOM);
			}

			// Links are gathered unless links are switched off, and ETL link-only mode gathers
			// them even then.
			if (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode()) {
				getResourceOutgoingBaseLinks(pubResourceContext, artifactDOM, describeInfo);
			}

			if (pubResourceContext.isNonEtlMode()) {
				// For sketch diagram, we want to enrich the diagrams in term of
				// image rendering
				enrichArtifact(pubResourceContext, artifactDOM);
			}

			// If this resource is UISketch, we want to generate its resource
			// content.
			if (generateContent && artifactType.equals("uisketch")) {
				// This replaces the already enriched DOM with a freshly built UI resource, so the
				// link and enrichment work above is discarded for UI sketches.
				artifactDOM = buildUIResource(pubResourceContext, resourceId);
			}
		}
		if (primaryArtifact) {
			if (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode()) {
				getResourceIncomingBaseLinks(pubResourceContext, resourceId);
				getLinkServiceLinks(pubResourceContext, resourceId);
			}
		}
		resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = (Element) resourceDOM.createElement("resource");
		resourceElement.setAttribute("id", resourceId);
		resourceElement.setAttribute("type", artifactType);
		resourceElement.setAttribute("revision", artifactRevision);

		// Only diagram-like types get a rendering attribute, and only outside ETL mode.
		if (pubResourceContext.isNonEtlMode() && (pubType == PubType.USECASECONTEXT || pubType == PubType.SCREENFLOW || pubType == PubType.UISKETCH || pubType == PubType.STORYBOARD || pubType == PubType.DEFINITIONS)) {
			String renderImg = pubResourceContext.generateImageRendering(describeInfo);
			resourceElement.setAttribute("rendering", renderImg);
		}

		resourceDOM.appendChild(resourceElement);

		PublishServiceUtil.appendNode((Element) resourceElement, artifactDOM);

		// Operator precedence groups this as !nonEtl || ((!generateContent || pubType == null) &&
		// pubType != _USECASE), so an underscored use case keeps going even without
		// generateContent, and a null pubType can only pass when it is not _USECASE, which means
		// it always returns here.
		if (!pubResourceContext.isNonEtlMode() || (!generateContent || pubType == null) && pubType != PubType._USECASE)
			return resourceDOM;
		// Types without a child type have nothing to aggregate; this also keeps the childPubType
		// lookups below from dereferencing null.
		if (pubType.childPubType == null)
			return resourceDOM;

		if (pubType == PubType.USECASE) {
			List<PubResourceContext.DescribeInfo> actorInfos = new ArrayList<PubResourceContext.DescribeInfo>();
			// Only outgoing links of the actor format that carry describe info take part in the
			// aggregation.
			for (PubResourceContext.LinkInfo linkInfo : describeInfo.outgoing) {
				if (PubType.ACTOR.format.equals(linkInfo.getFormat()))
					if (linkInfo.info != null)
						actorInfos.add(linkInfo.info);
			}
			if (!actorInfos.isEmpty())
				PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(
						pubResourceContext, allLinkTypesDOM, pubType.childPubType, actorInfos, false));
			return resourceDOM;
		}

		if (pubType == PubType._USECASE) {
			// For underscored use cases the actors come from the caller's source DOM, through the
			// actorLink nodes the use case context step adds under a usecaseLinks element with
			// this resource id.
			PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, srcDom,
					pubType.childPubType, "//usecaseLinks[@href='" + resourceId + "']/actorLink/@href", false));
			return resourceDOM;
		}

		if (pubType != PubType.USECASECONTEXT)
			return resourceDOM;

		Document useCaseContentDocument = PublishServiceUtil.getContentFromDocSrc(artifactDOM, "");

		// The block below adds new nodes of info relating to actors to the
		// artifact DOM: actor names and links to them along with associated
		// usecases in new nodes we'll call usecaseLinks.
		NodeList useCaseNodeList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//usecaseref");
		int useCaseNodeListLength = useCaseNodeList.getLength();
		for (int i = 0; i < useCaseNodeListLength; i++) {
			Node useCase = useCaseNodeList.item(i);

			if (useCase.getNodeType() == Node.TEXT_NODE) {
				continue;
			}

			// We need to determine how many links this usecase has
			NodeList useCaseNodeLinksList = PublishServiceUtil.xPathQuery(useCase, "link");

			Element usecaseLinksElement = null;
			Element usecaseAssociatedActor = null;

			// If the usecaseref tag does not hold a link subtag, then it's
			// an associated actor, otherwise it's a zoom usecase
			if (useCaseNodeLinksList.getLength() > 0) {
				for (int links = 0; links < useCaseNodeLinksList.getLength(); links++) {
					String useCaseHREF = "";
					if (useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href") != null) {
						useCaseHREF = useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href").getNodeValue();
					}

					usecaseLinksElement = (Element) artifactDOM.createElement("usecaseLinks");
					usecaseLinksElement.setAttribute("href", useCaseHREF);
					artifactDOM.getFirstChild().appendChild(usecaseLinksElement);
				}
			} else {
				// This element is never attached to the artifact DOM, so actors gathered in it do
				// not appear in the output.
				usecaseAssociatedActor = (Element) artifactDOM.createElement("associatedActors");
			}
			// End of determining the inclusion of links

			String useCaseRef = useCase.getAttributes().getNamedItem("base:id").getNodeValue();
			NodeList ends = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//association[end='" + useCaseRef + "']/child::node()");

			Node actorEnd = null;

			if (ends != null && ends.getLength() > 0) {
				int endsLength = ends.getLength();
				for (int j = 0; j < endsLength; j++) {
					Node currentEnd = ends.item(j);

					PubUtils.getInstance().parseNodeToString(currentEnd.getParentNode());

					// An association end is either the use case itself or the other party; text
					// nodes and the use case's own end are skipped so only the actor end remains.
					if (currentEnd.getNodeType() == Node.TEXT_NODE || currentEnd.getTextContent().compareTo(useCaseRef) == 0) {
						continue;
					}
					actorEnd = currentEnd;

					NodeList actorHrefList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//actorref[@id='" + actorEnd.getTextContent() + "']");
					// Only the first actorref with this id is used.
					Node actorHref = actorHrefList.item(0);
					Node actorName = null;

					actorName = actorHref != null ? actorHref.getAttributes().getNamedItem("base:name") : null;

					String actorNameValue = "";

					if (actorName != null) {
						actorNameValue = actorName.getTextContent();
					}

					if (actorHref != null) {

						Element actorLinkElement = (Element) artifactDOM.createElement("actorLink");
						actorLinkElement.setAttribute("title", actorNameValue);
						actorLinkElement.setAttribute("href", actorHref.getNodeValue());
						if (usecaseLinksElement != null) {
							usecaseLinksElement.appendChild(actorLinkElement);
						}
						if (usecaseAssociatedActor != null) {
							usecaseAssociatedActor.appendChild(actorLinkElement);
						}
					}
				}
			}
		}

		// Aggregates the child type, then the grandchild type, in that order, each found by local
		// name under the usecasecontext root.
		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, useCaseContentDocument,
				pubType.childPubType, "/*[local-name()='usecasecontext']//*[local-name()='" + (pubType.childPubType).singular.toLowerCase() + "']/@href", true));

		PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, useCaseContentDocument,
				(pubType.childPubType).childPubType, "/*[local-name()='usecasecontext']//*[local-name()='" + (pubType.childPubType).childPubType.singular.toLowerCase() + "']/@href", true));

		return resourceDOM;
	}

	/**
	 * Scan document and enrich its rich text elements: diagrams and stories
	 * get their rendering, embedded rich text gets its content.
	 * 
	 * @param pubResourceContext
	 * @param srcDom
	 */
	private static void enrichArtifact(PubResourceContext pubResourceContext, Document srcDom) throws Exception {
		// Scan the rich text elements
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, "//*[namespace-uri()='http://galbenia.net/xmlns/alm/rm/RichText/v0.1']");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			// Diagrams and stories get a rendering, rich text gets its content inlined; other rich
			// text elements are left as they are.
			if (node.getNodeName().equals("rte:diagram") || node.getNodeName().equals("rte:story")) {
				enrichArtifactDiagram(pubResourceContext, node);
			} else if (node.getNodeName().equals("rte:richtext")) {
				enrichArtifactRichText(pubResourceContext, node);
			}
		}
	}

	/**
	 * Enrich a diagram node with its image rendering, or point it to the
	 * resource URI when the resource can't be described.
	 * 
	 * @param context
	 * @param node
	 */
	public static void enrichArtifactDiagram(PubResourceContext context, Node node) throws Exception {
		Element element = (Element) node;
		String id = PublishServiceUtil.getNodeAttributeValue(node, "src");
		// Used only when the diagram can't be described, so the node then points at the resource
		// URL instead.
		String resourceUri = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resources/").append(id).toString();
		PubResourceContext.DescribeInfo info = context.getDescribeInfo(id, true);
		if (info != null) {
			String renderImg = context.generateImageRendering(info);
			((Element) node).setAttribute("rendering", renderImg);
		} else {
			element.setAttribute("src", resourceUri);
			element.setAttribute("title", resourceUri);
		}
	}

	/**
	 * Append the enriched content to <rte:richtext>
	 * 
	 * @param destNode
	 */
	private static void enrichArtifactRichText(PubResourceContext pubResourceContext, Node destNode) throws Exception {
		Document document = null;

		Element element = (Element) destNode;
		String resourceId = element.getAttribute("src");
		String resourceUri = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resources/").append(resourceId).toString();

		PublishService.logger.debug(new StringBuilder("Enrich artifact ").append(resourceId).toString()); //$NON-NLS-1$

		PubResourceContext.DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);

		// src is rewritten to the full URL and the original id is kept in srcId, so later readers
		// still have the id.
		element.setAttribute("src", resourceUri);
		element.setAttribute("srcId", resourceId);

		if (info != null) {
			document = pubResourceContext.getResourceDocument(resourceUri);
			element.setAttribute("title", info.title);

			if (document != null && document.getFirstChild() != null) {
				// Enrich the source DOM
				enrichArtifact(pubResourceContext, document);

				NodeList srcNodeList = PublishServiceUtil.xPathQuery(document,
						// Look for the first level children of the details,
						// richTextBody or body element
						"(/*/*[local-name()='details']/*) | /*/*[local-name()='richTextBody']/* | /*/*[local-name()='body']/*");

				for (int i = 0; i < srcNodeList.getLength(); i++) {
					Node srcNode = srcNodeList.item(i);
					PublishServiceUtil.appendNode(destNode, srcNode);
				}
			}
		} else {
			element.setAttribute("title", resourceUri);
		}
	}

	/**
	 * Mapping from rdf format to rendition resource type
	 * 
	 * @param format
	 * @return ETL resource type
	 */
	private static final String getArtifactType(String format, String objectTypeRole, PubResourceContext pubResourceContext) {
		String artifactType = "";

		if (format.equals("UseCaseDiagram")) {
			artifactType = "usecasecontext";
		} else if (format.equalsIgnoreCase(PubType.UIPART.format)) {
			artifactType = "uipart";
		} else if (format.equalsIgnoreCase(PubType.UISKETCH.format)) {
			artifactType = "uisketch";
		} else if (format.equalsIgnoreCase(PubType.SCREENFLOW.format)) {
			artifactType = "screenflow";
		} else if (format.equalsIgnoreCase(PubType.STORYBOARD.format)) {
			artifactType = "storyboard";
		} else if (format.equalsIgnoreCase(PubType.TEXT.format)) {
			// A glossary term is published as "term" only when the request went through the terms
			// service; elsewhere it stays plain text.
			if ((new StringBuilder(String.valueOf(RRMType.TypesNS)).append("ObjectTypeRoles#GlossaryTerm").toString()).equals(objectTypeRole)) {
				String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest()).toUpperCase();
				if (PubType.TERM.plural.toUpperCase().equals(serviceName)) {
					artifactType = "term";
				} else {
					artifactType = "text";
				}
			} else {
				artifactType = "text";
			}
		} else if (format.equalsIgnoreCase(PubType.SIMPLEFLOWDIAGRAM.format) || format.equalsIgnoreCase(PubType.BUSINESSPROCESSDIAGRAM.format)) {
			artifactType = "definitions";
		} else if (format.equalsIgnoreCase(PubType.COLLECTION.format)) {
			artifactType = "collection";
		} else if (format.equalsIgnoreCase(PubType.WRAPPER.format)) {
			artifactType = "wrapper";
		} else {
			// Any unrecognised format falls back to "text".
			artifactType = "text";
		}

		PublishService.logger.debug(new StringBuilder("Artifact format : ").append(format).toString()); //$NON-NLS-1$
		PublishService.logger.debug(new StringBuilder("         type   : ").append(artifactType).toString()); //$NON-NLS-1$

		return artifactType;
	}

	private final Document buildLinkTypes(PubResourceContext pubResourceContext, String[] projectURIs, boolean pagingEnabled, String projectID) throws Exception {
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		Element dataSourceElement = (Element) dom.createElement("ds:dataSource");
		dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		dataSourceElement.setAttribute("xmlns:rrm", XmlNamespaces.RRMBase.getURL());
		dataSourceElement.setAttribute("xmlns:rm", "http://www.ibm.com/xmlns/rdm/rdf/");
		dom.appendChild(dataSourceElement);

		// Get all of the project areas managed by JFS
		StringBuffer stringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		stringBuffer.append("/");
		stringBuffer.append(RRCConstants.Service.ProcessProxy.getName());
		stringBuffer.append("?uri=");
		stringBuffer.append(Config.getInstance().getJFSProjectAreasUrl());

		Document projectAreasDOM = pubResourceContext.getResourceDocument(stringBuffer.toString());
		if (projectAreasDOM == null) {
			return dom;
		}

		// Get all of the url child under each project-area element
		NodeList _entryNodeList = PublishServiceUtil.xPathQuery(projectAreasDOM, "/*[local-name()='project-areas']/*[local-name()='project-area']/*[local-name()='url']");
		if (_entryNodeList == null || _entryNodeList.getLength() == 0) {
			return dom;
		}

		// An empty or null filter array means every project area is included.
		boolean projectFilteringOn = projectURIs != null && projectURIs.length > 0;

		HashMap<String, String> projectIDs = new HashMap<String, String>();

		LOOP_PRJ: for (int i = 0; i < _entryNodeList.getLength(); i++) {
			Element _entryElement = (Element) _entryNodeList.item(i);
			// The text is the project area URL, ending with the project id
			String url = _entryElement.getTextContent().trim();

			// if there are projectURIs specified, we are filtering
			if (projectFilteringOn) {
				if (!projectIdSpecified(projectURIs, url)) {
					continue LOOP_PRJ;
				}
			}
			// This will be DW style project id, just append it after the
			// project area item prefix
			String lastSegment = url.substring(url.lastIndexOf("/") + 1);
			// Keep track for future pages
			projectIDs.put(lastSegment, url);

			// Without paging every project is written at once; with paging only one project per
			// request is written below.
			if (pagingEnabled == false) {
				Element prj = dom.createElement("ds:project");

				Element prjUrl = dom.createElement("rrm:about");
				// Create the DW style URL for project-area using the id
				String projectUrlDWStyle = new StringBuilder(String.valueOf(Config.getInstance().getJFSServerURL())).append("/resource/itemOid/com.ibm.team.process.ProjectArea/").append(lastSegment)
						.toString();
				prjUrl.setTextContent(projectUrlDWStyle);
				prj.appendChild(prjUrl);

				addLinkTypesToPrjElement(pubResourceContext, dom, prj, url);

				dataSourceElement.appendChild(prj);
			}
		}

		if (pagingEnabled == false) {
			// Done with everything, return the DOM created by this method
			return dom;
		}

		// Calculate the paging href
		ArrayList<String> ids = new ArrayList<String>((Collection<? extends String>) projectIDs.keySet());
		// Sorting gives a stable page order across requests, since HashMap keys have no order.
		Collections.sort(ids);
		String nextProject = null;

		// The first page starts at the smallest id and links to the second, if any.
		if (projectID == null || "".equals(projectID.trim())) {
			// No project is matched by the filter
			if (ids.isEmpty()) {
				return dom;
			}

			// the next req has no project-id, so we need to add all the types
			// for the first prj
			projectID = ids.get(0);
			if (ids.size() > 1) {
				nextProject = ids.get(1);
			}

		} else { // Find the url with matching project id
			for (int i = 0; i < ids.size(); i++) {
				// The last project, or an id not in the list, leaves nextProject null, so no next
				// link is written.
				if (projectID.equals(ids.get(i)) && i < ids.size() - 1) {
					// This is the index of next project's id
					nextProject = ids.get(i + 1);
					break;
				}
			}
		}

		if (nextProject != null) {
			// There was a next project in list. That means there are more
			// project areas to process by next request
			String nextPageUrl = PublishServiceUtil.getNextPageUrlByID(pubResourceContext.getExecutionContext().getRequest(), "typesPrj", nextProject);
			dataSourceElement.setAttribute("href", nextPageUrl);
			dataSourceElement.setAttribute("rel", "next");
		}

		// Add the link types of the current project
		Element prj = dom.createElement("ds:project");
		Element prjUrl = dom.createElement("rrm:about");
		String projectUrlRRCStyle = projectIDs.get(projectID);
		// An unknown projectID adds no project element but the document is still returned.
		if (projectUrlRRCStyle != null) {
			String projectUrlDWStyle = new StringBuilder(String.valueOf(Config.getInstance().getJFSServerURL())).append("/resource/itemOid/com.ibm.team.process.ProjectArea/")
					.append(projectUrlRRCStyle.substring(projectUrlRRCStyle.lastIndexOf("/") + 1)).toString();
			prjUrl.setTextContent(projectUrlDWStyle);
			prj.appendChild(prjUrl);

			addLinkTypesToPrjElement(pubResourceContext, dom, prj, projectUrlRRCStyle);

			dataSourceElement.appendChild(prj);
		}

		return dom;
	}

	private boolean projectIdSpecified(String[] projectURIs, String url) {
		// checks to see if the given project id (or a substring thereof) is
		// contained in the given array of ids
		if (projectURIs == null || projectURIs.length == 0) {
			return false;
		}
		if (url == null || url.length() == 0) {
			return false;
		}
		for (String uri : projectURIs) {
			// Matching is by substring, so a short filter value may select several project areas.
			if (url.contains(uri)) {
				return true;
			}
		}
		return false;
	}

	private void addLinkTypesToPrjElement(PubResourceContext pubResourceContext, Document dom, Element prj, String prjUrl) throws Exception {
		StringBuffer stringBuffer;
		stringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		stringBuffer.append("/");
		stringBuffer.append(RRCConstants.Service.Types.getName());
		stringBuffer.append("?resourceContext=");
		stringBuffer.append(URLEncoder.encode(prjUrl, "UTF-8"));
		// Get the document for this project, that will have all the link type
		// information
		Document linkTypesDOM = pubResourceContext.getResourceDocument(stringBuffer.toString());
		// Collect the rm:LinkType nodes
		NodeList _entryNodeList = PublishServiceUtil.xPathQuery(linkTypesDOM, "//rm:LinkType");
		// A missing node list counts as no link types.
		int len = _entryNodeList == null ? 0 : _entryNodeList.getLength();
		// We have a list of link types under this project, now copy them into
		// our complex project plus link types doc
		for (int i = 0; i < len; i++) {
			Node node = _entryNodeList.item(i);
			// Clone it into the given doc
			if (node != null) {
				// Nodes from another document must be copied into this one before they can be
				// appended.
				Node clone = cloneNode(dom, node, true);
				prj.appendChild(clone);
			}
		}
	}

}
