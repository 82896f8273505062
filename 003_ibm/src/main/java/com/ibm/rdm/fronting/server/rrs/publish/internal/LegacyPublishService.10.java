package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.DescribeInfo;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinkInfo;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import org.apache.http.HttpRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LegacyPublishService {

	private static Document getReview(PubResourceContext pubResourceContext, String resourceId) throws Exception {
		Document resourceDOM = PublishServiceUtil.loadDOMInputStream(null);

		Element resourceElement = resourceDOM.createElement("resource");
		resourceDOM.appendChild(resourceElement);

		// Review URL
		StringBuffer reviewRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
		reviewRequestStringBuffer.append('/');
		reviewRequestStringBuffer.append(RRCConstants.Service.Reviews.getFrontingName());
		reviewRequestStringBuffer.append('/');
		reviewRequestStringBuffer.append(resourceId);

		Document reviewDOM = pubResourceContext.getResourceDocument(reviewRequestStringBuffer.toString(), null);
		if (reviewDOM == null) {
			// Null means the review itself could not be read. The later early returns below still
			// hand back the partial document.
			return null;
		}
		// The first rrmReview:Review child gets the identifier. It is added to reviewDOM before
		// that document is appended, so the copy carries it.
		Element reviewElement = PublishServiceUtil.getChildElementByTagName(reviewDOM.getFirstChild(), "rrmReview:Review", 0);
		Element identifierElement = PublishServiceUtil.createElement(reviewDOM, reviewElement, null, "rrm:identifier");

		identifierElement.setTextContent(resourceId);

		PublishServiceUtil.appendNode(resourceElement, reviewDOM);

		// Describe review service
		IServiceRequest describeRequest = IQueryService.DESCRIBE.create(new QueryParams().setURIs(new String[] { reviewRequestStringBuffer.toString() }));
		IServiceResponse describeResponse = describeRequest.execute();

		Document rdfDOM = PublishServiceUtil.loadDOMInputStream((InputStream)describeResponse.getAdapter(InputStream.class));
		if (rdfDOM == null) {
			return resourceDOM;
		}

		String includeCommentsValue = pubResourceContext.getRequestScope().getParamValue("includeComments");
		boolean includeCommentsNotSpecified = CharUtil.isNullOrBlank(includeCommentsValue);
		boolean includeComments = Boolean.parseBoolean(includeCommentsValue);
		boolean includeCommentsWhenParamNotPresent = Activator.getInstance().getService(IConfig.class).includeCommentsWhenNotExplicitlyRequired();

		// The describe data is imported before the results and comments, so it comes first under
		// the resource element.
		PublishServiceUtil.importNodes(rdfDOM, resourceElement);

		// Get review results
		NodeList nodeList = PublishServiceUtil.xPathQuery(rdfDOM, "/rdf:RDF/rdf:Description/*[local-name()='resourceContext']/@rdf:resource");
		if (nodeList != null && nodeList.getLength() > 0) {
			// Only the first resourceContext is used to scope the results request.
			String projectArea = nodeList.item(0).getNodeValue();

			StringBuffer resultsRequestStringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
			resultsRequestStringBuffer.append("/reviews/");
			resultsRequestStringBuffer.append(resourceId);
			resultsRequestStringBuffer.append("/results");
			resultsRequestStringBuffer.append("?");
			resultsRequestStringBuffer.append("resourceContext");
			resultsRequestStringBuffer.append("=");
			// The project area is a URI, so it is encoded to stay inside a single query parameter
			// value.
			resultsRequestStringBuffer.append(URLEncoder.encode(projectArea, CharSet.Utf8.getJavaNioCanonicalForm()));

			Document resultsDOM = pubResourceContext.getResourceDocument(resultsRequestStringBuffer.toString(), null);
			if (resultsDOM == null) {
				// Without results, comments are skipped too, and only the review and describe data
				// are returned.
				return resourceDOM;
			}
			PublishServiceUtil.importNodes(resultsDOM, resourceElement);

			// An explicit parameter decides. Any non-blank value other than "true"
			// (case-insensitive) excludes comments. Only an absent or blank parameter falls back
			// to the configured default.
			if (includeComments || (includeCommentsNotSpecified && includeCommentsWhenParamNotPresent)) {

				Element commentsElement = PublishServiceUtil.createElement(resourceDOM, resourceElement, null, "comments");

				boolean shouldUseNewQueryBasedImplementation = Activator.getInstance().getService(IConfig.class).shouldQueryForReviewCommentsDirectly();

				// Configuration chooses between one artifact-comments query from the context and
				// one comments request per artifact id.
				if (shouldUseNewQueryBasedImplementation) {
					importReviewCommentsUsingQuery(commentsElement, reviewDOM, pubResourceContext, reviewRequestStringBuffer.toString());
				} else {
					importPublishComments(commentsElement, reviewDOM, pubResourceContext, reviewRequestStringBuffer.toString());
				}
			}
		}

		return resourceDOM;
	}

	/**
	 * Accumulates any comments on a review or its artifacts, and adds them into
	 * the supplied commentsElement.
	 * 
	 * Firstly it adds the comments directly linked to the review, then the
	 * comments on the review's artifacts as returned by the context.
	 * 
	 * @param commentsElement
	 *            the element that will contain all the comments for the review
	 *            and its artifacts
	 * @param reviewDOM
	 *            the document containing the details of the review
	 * @param pubResourceContext
	 *            the pub resource context associated with the request
	 * @param reviewUrl
	 *            the url of the review, used to retrieve the comments
	 * @throws Exception
	 *             if there is a problem retrieving any comments
	 */
	private static void importReviewCommentsUsingQuery(Element commentsElement, Document reviewDOM, PubResourceContext pubResourceContext, String reviewUrl) throws Exception {

		String commentsRequestStem = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/publish/comments?resourceURI=").toString();

		// -- first retrieve the review comments directly linked to the review
		Document commentsDOM = pubResourceContext.getResourceDocument(new StringBuilder(commentsRequestStem).append(reviewUrl).toString());
		if (commentsDOM != null) {
			PublishServiceUtil.importNodes(commentsDOM, commentsElement);
		}
		// -- then retrieve the comments on any of the artifacts that are linked
		// to the review.
		Document artifactCommentsDOM = pubResourceContext.getReviewArtifactsComments(reviewUrl);
		if (artifactCommentsDOM != null) {
			PublishServiceUtil.importNodes(artifactCommentsDOM, commentsElement);
		}
	}

	@Deprecated
	private static void importPublishComments(Element commentsElement, Document reviewDOM, PubResourceContext pubResourceContext, String reviewUrl) throws Exception {
		Document commentsDOM;
		String commentsRequestStem = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/publish/comments?resourceURI=").toString();

		// -- first retrieve the review comments directly linked to the review
		commentsDOM = pubResourceContext.getResourceDocument(commentsRequestStem + reviewUrl);
		if (commentsDOM != null) {
			PublishServiceUtil.importNodes(commentsDOM, commentsElement);
		}

		// -- then retrieve the comments on any of the artifacts that are linked
		// to the review.
		String artifactSlug;

		NodeList _artifactReviewId = PublishServiceUtil.xPathQuery(reviewDOM, "//rrmReview:artifactId");
		// Artifact ids come from the review document, with one comments request per id. Lookups
		// that return null are skipped.
		for (int i = 0; i < _artifactReviewId.getLength(); i++) {
			Node _artifactId = _artifactReviewId.item(i);
			String _artifactIdTextContent = _artifactId.getTextContent();

			// an artifact id with a query string: take the last path segment
			// before '?'; otherwise extract the slug
			if (_artifactIdTextContent.lastIndexOf('?') != -1) {
				_artifactIdTextContent = _artifactIdTextContent.substring(_artifactIdTextContent.lastIndexOf('/') + 1, _artifactIdTextContent.lastIndexOf('?'));
			} else {
				_artifactIdTextContent = PublishServiceUtil.getSlug(_artifactIdTextContent);
			}
			artifactSlug = _artifactIdTextContent;

			Document artifactCommentsDOM = pubResourceContext.getResourceDocument(commentsRequestStem + artifactSlug);
			if (artifactCommentsDOM != null) {
				PublishServiceUtil.importNodes(artifactCommentsDOM, commentsElement);
			}
		}
	}

	private static final String getRequestServiceName(HttpRequest request) {
		String serviceName = request.getRequestLine().getUri();
		// get rid of '/*', '/?param=value&param...' and trailing part of the
		// URL
		serviceName = serviceName.replaceFirst("\\/\\*", "").replaceFirst("\\?.*", "").replaceFirst(".*/", "");

		return serviceName;
	}

	private static final boolean isArtifactTypeValid(PubResourceContext pubResourceContext, String artifactType) {

		boolean status = true;

		String serviceName = getRequestServiceName(pubResourceContext.getExecutionContext().getRequest()).toUpperCase();

		// don't do anything on generic resource request
		if (serviceName.compareTo(PubType.RESOURCE.plural.toUpperCase()) != 0) {
			try {

				PubType pubType = PubType.valueOf(artifactType.toUpperCase());

				// if artifact type is not the same as the service name
				if (serviceName.compareTo(pubType.plural.toUpperCase()) != 0) {
					status = false;
				}

			} catch (Exception e) {
				PublishService.logger.error(e.getMessage(), e);
				return false;
			}
		}

		return status;
	}

	public static Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent, Document srcDom, boolean prependUnderscore, boolean primaryArtifact) throws Exception {
		return getResource(pubResourceContext, resourceId, generateContent, srcDom, prependUnderscore, primaryArtifact, false);
	}

	public static Document getResource(PubResourceContext pubResourceContext, String resourceId, boolean generateContent, Document srcDom, boolean prependUnderscore, boolean primaryArtifact, boolean forceLoad)
			throws Exception {
		Document artifactDOM = null;
		Document resourceDOM = null;
		Document allLinkTypesDOM = null;
		// The revision stays empty when the resource source cannot be loaded.
		String artifactRevision = "";

		PublishService.logger.debug(new StringBuilder("Retrieve ").append(resourceId).toString());

		// Describe resource
		DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
		if (describeInfo == null) {
			return resourceDOM;
		}

		String rdfFormat = describeInfo.format;
		String uri = describeInfo.uri;
		String artifactType = getArtifactType(uri, rdfFormat, describeInfo.objectTypeRoles, pubResourceContext);

		PublishService.logger.debug(new StringBuilder("Primary artifact : ").append(primaryArtifact ? "yes" : "no").toString());

		// check if the requested service name is in sync with the
		// artifact type
		if (!forceLoad && primaryArtifact && (!isArtifactTypeValid(pubResourceContext, artifactType))) {
			return resourceDOM;
		}

		String pubTypeName = new StringBuilder(prependUnderscore ? "_" : "").append(artifactType.toUpperCase()).toString();
		PubType pubType = null;

		try {
			// Special case: '_TEXT' maps to the underscore use case type
			if (pubTypeName.equals("_TEXT")) {
				pubType = PubType._USECASE;
			} else {
				pubType = PubType.valueOf(pubTypeName);
			}
		} catch (IllegalArgumentException e) {
			// Ignore exception when this is not a known artifact type.
		}

		// Load resource source
		Document resourceSrcDom = pubResourceContext.load(resourceId);

		if (resourceSrcDom != null) {
			artifactDOM = resourceSrcDom;
			artifactRevision = describeInfo.eTag;

			if (artifactType.equals("definitions")) {
				addProcessLinks(artifactDOM);
			}

			// Get outgoing base links
			if (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode()) {
				try {
					getResourceOutgoingBaseLinks(pubResourceContext, artifactDOM, describeInfo);
				} catch (Exception e) {
					PublishService.logger.warn(e);
				}
			}

			// Enrich embedded rich text and diagrams
			if (pubResourceContext.isNonEtlMode()) {
				enrichArtifact(pubResourceContext, artifactDOM);
			}

			// Generate UI sketches as a resource document
			if (generateContent && artifactType.equals("uisketch")) {
				// UI sketches replace the loaded document, including the links and enrichment
				// added above, with a generated resource document.
				artifactDOM = buildUIResource(pubResourceContext, resourceId);
			}
		}

		if (primaryArtifact && (pubResourceContext.isETLLinkOnlyMode() || !pubResourceContext.isNoLinksMode())) {
			if (pubResourceContext.isEtlMode()) {
				// Incoming base links are fetched only in ETL mode, and only when pwned links are
				// not considered.
				if (!pubResourceContext.shouldConsiderPwnedLinks()) {
					getResourceIncomingBaseLinks(pubResourceContext, resourceId);
				}
			}

			try {
				// A missing link service resource is not an error for the published resource.
				getLinkServiceLinks(pubResourceContext, resourceId);
			} catch (NotFoundException e) {
				// ignored
			}
		}

		// Fill in Resource document
		resourceDOM = PublishServiceUtil.loadDOMInputStream(null);
		Element resourceElement = resourceDOM.createElement("resource");

		resourceElement.setAttribute("id", resourceId);
		resourceElement.setAttribute("type", artifactType);
		resourceElement.setAttribute("revision", artifactRevision);

		// Only these diagram-like types get a rendering attribute, and only outside ETL mode.
		if (pubResourceContext.isNonEtlMode() && (pubType == PubType.USECASECONTEXT || pubType == PubType.SCREENFLOW || pubType == PubType.UISKETCH || pubType == PubType.STORYBOARD ||
				pubType == PubType.DEFINITIONS)) {
			// Generate the image rendering PNG+Data Resource for the artifacts
			// which can be rendered
			String renderImg = pubResourceContext.generateImageRendering(describeInfo);

			resourceElement.setAttribute("rendering", renderImg);
		}

		resourceDOM.appendChild(resourceElement);
		PublishServiceUtil.appendNode(resourceElement, artifactDOM);

		// See if we need to retrieve children
		if (!pubResourceContext.isNonEtlMode() || (!generateContent || pubType == null) && pubType != PubType._USECASE || pubType.childPubType == null) {
			return resourceDOM;
		}

		if (pubType == PubType.USECASE) {
			List<DescribeInfo> actorInfos = new ArrayList<DescribeInfo>();
			// Only outgoing links in actor format that carry describe info are aggregated as
			// children.
			for (LinkInfo linkInfo : describeInfo.outgoing) {
				if (PubType.ACTOR.format.equals(linkInfo.getFormat()) && linkInfo.info != null) // filter
																								 // links
				{
					actorInfos.add(linkInfo.info);
				}
			}
			if (!actorInfos.isEmpty()) {
				PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, allLinkTypesDOM, pubType.childPubType, actorInfos, false));
			}
		} else if (pubType == PubType._USECASE) {
			// Get actors in context of Use Case
			PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, srcDom, pubType.childPubType, "//usecaseLinks[@href='"
					+ resourceId + "']/actorLink/@href", false));
		} else if (pubType == PubType.USECASECONTEXT) {

			// Get list of actors and RRL links
			Document useCaseContentDocument = PublishServiceUtil.getContentFromDocSrc(resourceSrcDom, "");

			NodeList useCaseNodeList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//usecaseref");

			int useCaseNodeListLength = useCaseNodeList.getLength();

			for (int i = 0; i < useCaseNodeListLength; i++) {
				Node useCase = useCaseNodeList.item(i);
				// The query can match text nodes, and those carry no attributes.
				if (useCase.getNodeType() == Node.TEXT_NODE)
					continue;
				NodeList useCaseNodeLinksList = PublishServiceUtil.xPathQuery(useCase, "link");
				// Create <usecaseLinks> element with @href - if use case
				// has link elements
				Element usecaseLinksElement = null;
				Element usecaseAssociatedActor = null;

				String useCaseHREF;
				// Each link gets its own usecaseLinks element under the artifact root. The
				// variable keeps only the last one, so actors found below are attached to that
				// last element.
				if (useCaseNodeLinksList.getLength() > 0) {
					for (int links = 0; links < useCaseNodeLinksList.getLength(); links++) {
						useCaseHREF = "";
						if (useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href") != null) {
							useCaseHREF = useCaseNodeLinksList.item(links).getAttributes().getNamedItem("href").getNodeValue();
						}
						usecaseLinksElement = artifactDOM.createElement("usecaseLinks");
						usecaseLinksElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(useCaseHREF));
						artifactDOM.getFirstChild().appendChild(usecaseLinksElement);
					}
				} else {
					usecaseAssociatedActor = artifactDOM.createElement("associatedActors");

				}

				// Get list of actors, if any, for this use case
				String useCaseRef = useCase.getAttributes().getNamedItem("base:id").getNodeValue();
				// Get all the actors linked to the usecases
				NodeList ends = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//association[end='" + useCaseRef + "']/child::node()");

				Node actorEnd = null;
				if (ends != null) {
					if (ends.getLength() > 0) {
						int endsLength = ends.getLength();
						for (int j = 0; j < endsLength; j++) {
							Node currentEnd = ends.item(j);
							// skip text nodes
							if (currentEnd.getNodeType() == Node.TEXT_NODE)
								continue;
							// Of an association's two ends, the one that differs from the use case
							// id is taken as the actor end.
							if (currentEnd.getTextContent().compareTo(useCaseRef) != 0) {
								actorEnd = currentEnd;
								// Get the IDs of all the linked actors
								NodeList actorHrefList = PublishServiceUtil.xPathQuery(useCaseContentDocument, "*//actorref[@id='" + actorEnd.getTextContent() + "']");
								// Only the first actorref with that id is used. A missing actorref
								// produces no actorLink.
								Node actorHref = actorHrefList.item(0);
								// Get the name of the actor ref id
								Node actorName = actorHref != null ? actorHref.getAttributes().getNamedItem("base:name") : null;
								String actorNameValue = "";
								if (actorName != null) {
									actorNameValue = actorName.getTextContent();
								}
								if (actorHref != null) {
									Element actorLinkElement = artifactDOM.createElement("actorLink");
									actorLinkElement.setAttribute("title", actorNameValue);
									actorLinkElement.setAttribute("href", PublishServiceUtil.removeDefaultPort(actorHref.getNodeValue()));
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
				}
			}
			// Get actors in context of Use Case Context
			PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, useCaseContentDocument, pubType.childPubType,
					"/*[local-name()='usecasecontext']//*[local-name()='" + pubType.childPubType.singular.toLowerCase() + "']/@href", true));
			// Get use cases in context of Use Case Context
			PublishServiceUtil.appendNode(PublishServiceUtil.getNodeByTagName(resourceDOM, "resource"), getAggregatedContent(pubResourceContext, useCaseContentDocument,
					pubType.childPubType.childPubType, "/*[local-name()='usecasecontext']//*[local-name()='" + pubType.childPubType.childPubType.singular.toLowerCase() + "']/@href", true));
		}

		return resourceDOM;
	}

	private static void enrichArtifact(PubResourceContext pubResourceContext, Document srcDom) throws Exception {
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, "//*[namespace-uri()='http://galbenia.net/xmlns/alm/rm/RichText/v0.1']");

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);

			// Diagrams and storyboards get a rendering or a resolved URL. Rich text gets the
			// referenced content inlined.
			if (node.getNodeName().equals("rte:diagram") || node.getNodeName().equals("rte:story")) {
				enrichArtifactDiagram(pubResourceContext, node);
			} else if (node.getNodeName().equals("rte:richtext")) {
				enrichArtifactRichText(pubResourceContext, node);
			}
		}
	}

	public static void enrichArtifactDiagram(PubResourceContext context, Node node) throws Exception {
		Element element = (Element)node;

		String id = PublishServiceUtil.getNodeAttributeValue(node, "src");
		String resourceUri = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resources/").append(id).toString();

		DescribeInfo info = context.getDescribeInfo(id, true);

		// With describe info the src is left as is and a rendering is added. Without it, src and
		// title both become the front-side resource URL.
		if (info != null) {
			// Generate the image rendering PNG+Data Resource
			String renderImg = context.generateImageRendering(info);

			((Element)node).setAttribute("rendering", renderImg);
		} else {
			element.setAttribute("src", resourceUri);
			element.setAttribute("title", resourceUri);
		}
	}

	private static void enrichArtifactRichText(PubResourceContext pubResourceContext, Node destNode) throws Exception {
		Document document = null;
		Element element = (Element)destNode;
		String resourceId = element.getAttribute("src");
		String resourceUri = new StringBuilder(String.valueOf(Config.getInstance().getRDMFrontSideURL())).append("/resources/").append(resourceId).toString();

		PublishService.logger.debug(new StringBuilder("Enrich artifact ").append(resourceId).toString());

		DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);

		// src is rewritten before the lookup result is checked, so it is a full URL even when the
		// resource is unknown. srcId keeps the plain id.
		element.setAttribute("src", resourceUri);
		element.setAttribute("srcId", resourceId); // original id of the referenced resource

		if (info != null) {
			document = pubResourceContext.getResourceDocument(resourceUri);
			element.setAttribute("title", info.title);

			// The title is already set, so an empty referenced document still leaves a titled
			// element with no inlined content.
			if (document == null || document.getFirstChild() == null) {
				return;
			}

			// Nested rich text and diagrams in the referenced document are enriched before its
			// body nodes are copied.
			enrichArtifact(pubResourceContext, document);

			NodeList srcNodeList = PublishServiceUtil.xPathQuery(document,
					"(/*/*[local-name()='details']/*) | /*/*[local-name()='richTextBody']/* | /*/*[local-name()='body']/*");

			for (int i = 0; i < srcNodeList.getLength(); i++) {
				Node srcNode = srcNodeList.item(i);

				PublishServiceUtil.appendNode(destNode, srcNode);
			}
		} else {
			element.setAttribute("title", resourceUri);
		}
	}

}
