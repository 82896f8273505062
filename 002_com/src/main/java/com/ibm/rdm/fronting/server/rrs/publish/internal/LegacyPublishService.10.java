package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.types.internal.ProjectTypesFeed;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.rdm.fronting.server.util.PubUtils;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class LegacyPublishService
{
	/**
	 * Returns the lexical form of a literal node, e.g. "Trace" for a plain string literal.
	 */
	private String getNodeContent(RDFNode object)
	{
		RDFNode dateTypeNode = object;
		Literal literal = (Literal) dateTypeNode.as(Literal.class);
		if (literal != null)
		{
			// The cast goes through the original object rather than the as() view, so the node
			// must itself be a Literal instance.
			String dateTypeNodeStr = ((Literal) object).getLexicalForm();
			return dateTypeNodeStr;
		}
		return null;
	}

	/**
	 * Appends one rm:LinkType element to prj for each resource typed as a link type in the
	 * project's type feed. prjUrl must be non-empty.
	 */
	private void addLinkTypesToPrjElement(PubResourceContext pubResourceContext, Document dom, Element prj, String prjUrl) throws Exception
	{

		PublishServiceUtil.checkForNullOrEmpty(prjUrl, true);

		IProjectTypeSystemProvider projectTypeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();

		//the configuration should never be global default
		if (configuration.isGlobalDefault())
			configuration = pubResourceContext.getDefaultConfiguration(prjUrl);

		IProjectTypeSystem projectTypeSystem;
		// A global configuration is looked up only by its global URI; a local one by project URL
		// and local URI.
		if (configuration.isGlobal())
			projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(null, null, configuration.getGlobalUri());
		else
			projectTypeSystem = projectTypeSystemProvider.getProjectTypesystem(prjUrl, configuration.getLocalUri(), null);

		ProjectTypesFeed feed = projectTypeSystem.getTypesFeed();
		Model model = feed.getFeedModel();

		ResIterator listObjectTypesWithProperty = model.listResourcesWithProperty(RDF.type, model.createResource(RRMType.LinkType.getURI()));
		//append an element for each link type
		while (listObjectTypesWithProperty.hasNext())
		{
			Resource resObjectType = (Resource) listObjectTypesWithProperty.next();
			prj.appendChild(buildLinkType(dom, resObjectType));
		}
	}

	/**
	 * Builds a LinkType element holding the type's URI, title and both direction labels. Each of
	 * these three properties must be present on the resource, since getProperty results are
	 * dereferenced without a null check.
	 */
	private Node buildLinkType(Document dom, Resource resObjectType)
	{

		Element linkType = dom.createElementNS(XmlNamespaces.RRS30.getURL(), "rm:LinkType");

		String linkTypeUri = resObjectType.getURI();
		linkType.setAttribute("rm:about", linkTypeUri);

		Statement titleProperty = resObjectType.getProperty(DCTerms.title);
		String typeTitle = getNodeContent(titleProperty.getObject());
		Node linkChild = dom.createElementNS(XmlNamespaces.RRMBase.getURL(), XmlNamespaces.RRMBase.getPrefix() + ":" + DCTerms.title.getLocalName());
		linkChild.setTextContent(typeTitle);
		linkType.appendChild(linkChild);

		Statement subObjProperty = resObjectType.getProperty(RRS30.subjectToObjectLabel);
		String subObjLabel = getNodeContent(subObjProperty.getObject());
		linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(), XmlNamespaces.RRS30.getPrefix() + ":" + RRS30.subjectToObjectLabel.getLocalName());
		linkChild.setTextContent(subObjLabel);
		linkType.appendChild(linkChild);

		Statement objSubjProperty = resObjectType.getProperty(RRS30.objectToSubjectLabel);
		String objSubjLabel = getNodeContent(objSubjProperty.getObject());
		linkChild = dom.createElementNS(XmlNamespaces.RRS30.getURL(), XmlNamespaces.RRS30.getPrefix() + ":" + RRS30.objectToSubjectLabel.getLocalName());
		linkChild.setTextContent(objSubjLabel);
		linkType.appendChild(linkChild);

		return linkType;
	}

	/**
	 * Returns a resource artifact comment render of all comments on current resource artifact.
	 * 
	 * @param pubResourceContext
	 * @param requestUrl
	 * @return
	 * @throws Exception
	 */
	private final Document buildResourceComments(PubResourceContext pubResourceContext, URLDisector requestUrl) throws Exception
	{
		// construct xml version of document dynamically using dom model
		Document dom = PublishServiceUtil.loadDOMInputStream(null);
		Element dataSourceElement = (Element) dom.createElement("ds:dataSource");

		decorateVersion(dataSourceElement);

		dataSourceElement.setAttribute("xmlns:ds", "http://galbenia.net/xmlns/alm/rm/datasource/v0.1");
		dataSourceElement.setAttribute("xmlns:rrm", "http://www.ibm.com/xmlns/rrm/1.0/");
		dataSourceElement.setAttribute("xmlns:comments", "http://galbenia.net/xmlns/alm/rm/comments/v0.1");
		dataSourceElement.setAttribute("xmlns:h", "http://www.w3.org/1999/xhtml");

		dom.appendChild(dataSourceElement);

		//comments are only fetched for the resources named in the request parameters
		if (requestUrl.getKeys().isEmpty())
		{
			//do not allow fetch of the root feed
			throw RRSException.newBadRequestParametersException();
		}
		for (String resourceId : requestUrl.getValues("resourceURI"))
		{

			String frontSideURL = Config.getInstance().getRDMFrontSideURL();

			StringBuilder sb = new StringBuilder(frontSideURL);
			sb.append("/comments?resourceURI=");
			StringBuilder reviewUri = new StringBuilder(frontSideURL);
			reviewUri.append("/reviews/");
			reviewUri.append(resourceId);

			// A resource counts as a review when a HEAD request on /reviews/<id> succeeds. Only
			// NotFoundException clears the flag; any other failure from the request propagates out
			// of this method.
			boolean isReview = true;
			try
			{
				IRestClient.HEAD.create(new RestParams().setURI(reviewUri.toString())).execute();
			}
			catch (NotFoundException e)
			{
				isReview = false;
			}
			
			ReportingConfiguration configuration = pubResourceContext.getContextConfiguration();
			if (isReview)
			{
				//if this is a review URI, then we should use
				//it as the parameter and use no context configuration
				sb.append(reviewUri.toString());
				// A review is fetched by its full review URI with no reporting configuration, as
				// the comment above says.
				configuration = null;
			}
			else
			{
				sb.append(resourceId);
			}

			Document resourceCommentsDOM = pubResourceContext.getResourceDocument(sb.toString(), configuration);

			if (resourceCommentsDOM != null)
			{

				NodeList entryNodeList = PublishServiceUtil.xPathQuery(resourceCommentsDOM, "/*[local-name()='comments']/*[local-name()='entry']");
				if (entryNodeList != null)
				{

					int entryNodeListLength = entryNodeList.getLength();
					for (int entryIndex = 0; entryIndex < entryNodeListLength; entryIndex++)
					{

						// Always create new ds:artifact node for each comment
						Element artifactElement;
						Element entryElement = (Element) entryNodeList.item(entryIndex);
						Element entryContent = PublishServiceUtil.getChildElementByTagName(entryElement, "content", 0);
						Element entryComment = PublishServiceUtil.getChildElementByTagName(entryContent, "comment", 0);
						Element resourceUri = PublishServiceUtil.getChildElementByTagName(entryComment, "resourceUri", 0);
						Element commentNumber = PublishServiceUtil.getChildElementByTagName(entryComment, "commentNumber", 0);
						// One ds:artifact is made per comment entry; description, about, format
						// and location are written as empty elements.
						artifactElement = PublishServiceUtil.createElement(dom, dataSourceElement, null, "ds:artifact");

						addAndPopulateElement(entryElement, "title", dom, artifactElement, "rrm:title", true);

						PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:description");
						Element identifierElement = PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:identifier");
						String resourceUriText = resourceUri.getTextContent();
						// The identifier is the last path segment of the resource URI joined with
						// the comment number, e.g. ".../resources/ABC" with number 3 gives
						// "ABC#3". A URI with no '/' keeps its whole text, since lastIndexOf
						// returns -1.
						identifierElement.setTextContent(resourceUriText.substring(resourceUriText.lastIndexOf('/') + 1) + '#' + commentNumber.getTextContent());

						PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:about");
						PublishServiceUtil.createElement(dom, artifactElement, null, "rrm:format");
						PublishServiceUtil.createElement(dom, artifactElement, null, "ds:location");

						Element contentElement = PublishServiceUtil.createElement(dom, artifactElement, null, "ds:content");
						Element commentElement = PublishServiceUtil.createElement(dom, contentElement, null, "comments:comments", "lang", entryContent.getAttribute("lang"));

						Element textSource = PublishServiceUtil.getChildElementByTagName(entryComment, "text", 0);
						Element textElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:text");
						Element divElement = PublishServiceUtil.createElement(dom, textElement, null, "h:div");
						Element textDiv = PublishServiceUtil.getChildElementByTagName(textSource, "div", 0);
						String text = PubUtils.getInstance().parseNodeToString(textDiv);
						// Drops everything up to and including the first '>', which strips the
						// div's own opening tag from the serialized text and keeps only its inner
						// markup.
						text = text.substring(text.indexOf(">") + 1);
						text = PublishServiceUtil.plainTextToRichText(text);
						if (text != null && text.length() > 0)
						{
							// The rich text is parsed into a separate DOM; its body children are
							// deep-cloned and imported, because nodes of one document cannot be
							// appended directly to another.
							Document tmpDOM = PublishServiceUtil.loadDOMInputSource(new InputSource(new StringReader(text)));
							Element rteText = (Element) tmpDOM.getFirstChild();
							Element body = PublishServiceUtil.getChildElementByTagName(rteText, "h:body", 0);
							NodeList textChildNodeList = body.getChildNodes();
							int textChildNodeListLength = textChildNodeList.getLength();
							for (int j = 0; j < textChildNodeListLength; j++)
							{
								Node textChildNode = textChildNodeList.item(j);
								divElement.appendChild(dom.importNode(textChildNode.cloneNode(true), true));
							}

							Element plainTextElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:plaintext");
							PublishServiceUtil.richTextToPlainText(tmpDOM.getFirstChild(), plainTextElement);

							NodeList childNodeList = plainTextElement.getChildNodes();
							// The j--, j++ pair leaves j at 0 on every pass, so each pass looks at
							// the current first child; removing it shifts the next child into slot
							// 0, and the loop ends at the first child that is not blank whitespace
							// text.
							for (int j = 0; j < childNodeList.getLength(); j--, j++)
							{
								Node childNode = childNodeList.item(j);
								// Tabs become single spaces before the blank test, so a node
								// holding only tabs counts as blank and is removed.
								childNode.setTextContent(childNode.getTextContent().replaceAll("\t", " "));
								if (childNode.getNodeType() == Node.TEXT_NODE && childNode.getTextContent().trim().length() == 0)
								{
									childNode.getParentNode().removeChild(childNode);
								}
								else
								{
									break;
								}
							}

							// Walks backwards from the last child, so removing a trailing blank
							// text node does not shift the indexes still to be visited; stops at
							// the first child that is not blank whitespace text.
							for (int j = childNodeList.getLength() - 1; j > -1; j--)
							{
								Node childNode = childNodeList.item(j);
								if (childNode.getNodeType() == Node.TEXT_NODE && childNode.getTextContent().trim().length() == 0)
								{
									childNode.getParentNode().removeChild(childNode);
								}
								else
								{
									break;
								}
							}
						}

						addAndPopulateElement(entryComment, "priority", dom, commentElement, "comments:priority", true);

						NodeList nodeList = entryComment.getElementsByTagName("directedTo");
						if (nodeList != null && nodeList.getLength() > 0)
						{
							Element childElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:directedTo");
							String directedTo = "";
							// Each iteration overwrites the "about" attribute, and the loop runs
							// from the last directedTo entry to the first, so the attribute ends
							// up holding the first entry's URL. The text lists every user name in
							// reverse order, each followed by a space.
							for (int j = nodeList.getLength() - 1; j > -1; j--)
							{
								if (nodeList != null && nodeList.getLength() > j)
								{
									Element sourceElement = (Element) entryComment.getElementsByTagName("directedTo").item(j);
									String userName = getUserNameFromURL(sourceElement.getTextContent(), pubResourceContext.getExecutionContext());
									childElement.setAttribute("about", sourceElement.getTextContent());
									directedTo += userName + " ";
								}
							}
							childElement.setTextContent(directedTo);
						}
						addAndPopulateElement(entryComment, "isResolved", dom, commentElement, "comments:isResolved", true);
						addAndPopulateElement(entryComment, "reviewId", dom, commentElement, "comments:reviewId", true);
						addAndPopulateElement(entryComment, "parentComment", dom, commentElement, "comments:parentComment", true);

						Element authorSource = PublishServiceUtil.getChildElementByTagName(entryElement, "author", 0);
						nodeList = authorSource.getElementsByTagName("name");
						if (nodeList != null && nodeList.getLength() > 0)
						{
							Element childElement = PublishServiceUtil.createElement(dom, commentElement, null, "comments:author");
							if (nodeList != null && nodeList.getLength() > 0)
							{
								Element sourceElement = (Element) authorSource.getElementsByTagName("name").item(0);
								String userName = getUserNameFromURL(sourceElement.getTextContent(), pubResourceContext.getExecutionContext());
								childElement.setAttribute("about", sourceElement.getTextContent());
								childElement.setTextContent(userName);
							}
						}

						Element updatedSource = PublishServiceUtil.getChildElementByTagName(entryElement, "updated", 0);
						String updated = updatedSource.getTextContent();
						try
						{
							// On success the date text is replaced by the timestamp form; on
							// ParseException the original text from the feed is written unchanged.
							updated = PubUtils.getInstance().convertDateToTimestamp(updated, "EEE, dd MMM yyyy HH:mm:ss Z");
						}
						catch (ParseException pe)
						{
							//unparseable date - the raw date text is kept
							PublishService.logger.warn("Unable to parse comment date", pe);
						}
						PublishServiceUtil.createElement(dom, commentElement, null, "comments:updated").setTextContent(updated);

						PublishServiceUtil.createElement(dom, artifactElement, null, "ds:aggregatedContent");

					}
				}
			}
		}
		return dom;
	}

	public static String getUserNameFromURL(String url, InternalHttpExecutionContext context)
	{
		@SuppressWarnings("unchecked")
		Map<String, String> usersCache = (Map<String, String>) context.getObject("pubServiceUserCache");
		// The cache lives in the execution context under "pubServiceUserCache". A new map is
		// stored there only after the first successful lookup, so a failed lookup creates nothing
		// and is never cached; every later request for the same URL retries the remote call.
		if (usersCache == null)
		{
			usersCache = new HashMap<String, String>();
			PublishService.logger.debug("Creating users cache");
		}

		// Resolving the given URL against the users root lets a relative user reference and its
		// absolute form share one cache key.
		URIUtil.ParsedURI usersRootURI = URIUtil.parse(Config.getInstance().getJFSUsersUrl());
		URIUtil.ParsedURI participantURI = usersRootURI.resolve(URIUtil.parse(url));

		url = participantURI.toString();

		if (usersCache.containsKey(url))
		{
			PublishService.logger.debug("Loading user " + url + " info from cache");
			return usersCache.get(url);
		}

		String userName = "";
		try
		{
			PublishService.logger.debug("Loading user " + url + " info");
			RestParams params = new RestParams();
			params.setPreauthorizedUser();

			IServiceResponse response = ((IRestClient) Activator.getInstance().getService(IRestClient.class)).get(params.setURI(url));
			Model userModel = (Model) response.getAdapter(Model.class);
			userName = userModel.getResource(url).getProperty(FOAF.name).getString();
			usersCache.put(url, userName);
			context.putObject("pubServiceUserCache", usersCache);
		}
		catch (Exception e)
		{
			//fall back to the decoded last segment of the user URL
			PublishService.logger.warn("Unable to load user " + url + " info");
			// On any failure, the name falls back to the URL-decoded last path segment, e.g.
			// ".../users/jane%20doe" gives "jane doe".
			userName = url.substring(url.lastIndexOf('/') + 1, url.length());
			try
			{
				userName = URLDecoder.decode(userName, HttpClientUtil.UTF_8);
			}
			catch (UnsupportedEncodingException e1)
			{
				PublishService.logger.warn("Unable decode user id " + userName);
			}
		}
		return userName;
	}

	/**
	 * Copies the text of the first descendant named sourceNodeTagName into a new target element.
	 * When the source has no such element, nothing is created if suppressEmptyElement is true, an
	 * empty element is created otherwise, and null is returned when nothing is created.
	 */
	private static final Element addAndPopulateElement(Element sourceParentElement, String sourceNodeTagName, Document targetDOM, Node targetParentNode, String targetNodeTagName, boolean suppressEmptyElement)
	{
		Element childElement = null;
		NodeList nodeList = sourceParentElement.getElementsByTagName(sourceNodeTagName);
		if (nodeList != null && nodeList.getLength() > 0 || !suppressEmptyElement)
		{
			childElement = PublishServiceUtil.createElement(targetDOM, targetParentNode, null, targetNodeTagName);
			if (nodeList != null && nodeList.getLength() > 0)
			{
				Element sourceElement = (Element) sourceParentElement.getElementsByTagName(sourceNodeTagName).item(0);
				childElement.setTextContent(sourceElement.getTextContent());
			}
		}
		return childElement;
	}

	/**
	 * Returns a resource artifact ui render of the given resource artifact.
	 * If the ui artifact is a diagram which uses a master as the primary node, the returned DOM will
	 * merge the master with the diagram so that it appears to be a complete artifact.
	 * 
	 * If the ui artifact is not a diagram then no work needs to be done and the artifact returned as is.
	 */
	private static final Document buildUIResource(PubResourceContext pubResourceContext, String resourceId) throws Exception
	{
		UIResourceSource uiResourceSource = new UIResourceSource();
		Document artifactDOM = PublishServiceUtil.loadDOMInputStream(null);
		buildUIResource(pubResourceContext, resourceId, uiResourceSource, artifactDOM);
		return artifactDOM;
	}

	/**
	 * Returns a resource artifact ui render of the given resource artifact.
	 * If the ui artifact is a diagram which uses a master as the primary node, the returned DOM will
	 * merge the master with the diagram so that it appears to be a complete artifact.
	 * 
	 * If the ui artifact is not a diagram then no work needs to be done and the artifact returned as is.
	 */
	private static final Document buildUIResource(PubResourceContext pubResourceContext, String resourceId, UIResourceSource uiResourceSource, Document artifactDOM) throws Exception
	{

		//read the ui file

		Node node = uiResourceSource.getUIResource(pubResourceContext, resourceId, false);

		//if one exists add it
		if (node != null)
		{
			node = artifactDOM.importNode(node, true);
			artifactDOM.appendChild(node);

			//checking if node is a sketchEddiagram aka Sketch diagram.
			if (node.getNodeName().compareTo("sketch:Diagram") == 0)
			{
				//the diagram may or may not have a master, if it does then add the pieces from the master first
				NamedNodeMap attributes = node.getAttributes();
				if (attributes != null)
				{
					Node master = attributes.getNamedItem("master");
					if (master != null)
					{

						Node masterNode = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
						uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(masterNode, "Changes", 0), false);
						uiResourceSource.processChanges(PublishServiceUtil.getChildElementByTagName(node, "Changes", 0), false);

						//read the master and add it into the primary layer

						masterNode = artifactDOM.importNode(masterNode, true);

						Node primaryLayerNode = PublishServiceUtil.getChildElementByTagName(node, "PrimaryLayer", 0);
						Node contentsNode = PublishServiceUtil.getChildElementByTagName(primaryLayerNode, "contents", 0);
						if (contentsNode == null)
						{
							contentsNode = PublishServiceUtil.createElement(artifactDOM, primaryLayerNode, null, "contents");
						}

						Node firstChildNode = contentsNode.getFirstChild();
						if (firstChildNode == null)
						{
							contentsNode.appendChild(masterNode);
						}
						else
						{
							// Inserting before the first child puts the master ahead of the
							// diagram's own contents.
							contentsNode.insertBefore(masterNode, firstChildNode);
						}
					}
				}

				// Reused parts are expanded for every sketch diagram, whether or not it has a
				// master, starting from an empty visited set.
				expandReusedParts(new HashSet<String>(), pubResourceContext, node);
			}
		}
		return artifactDOM;
	}

	/**
	 * Fetches the master named by key and follows its own master chain recursively, merging the
	 * missing primary widgets and changes into each sub-master. It returns the deepest master
	 * reached.
	 */
	private static Node expandMasterNode(PubResourceContext pubResourceContext, UIResourceSource uiResourceSource, String key) throws Exception
	{
		Node masterNode = uiResourceSource.getUIResource(pubResourceContext, key, true);
		if (masterNode.getNodeName().compareTo("sketch:Diagram") == 0)
		{
			NamedNodeMap attributes = masterNode.getAttributes();
			if (attributes != null)
			{
				Node master = attributes.getNamedItem("master");
				if (master != null)
				{
					// A master that names itself stops the recursion here. Longer cycles are not
					// detected by this check.
					if (master.getNodeValue().compareTo(key) != 0)
					{
						Node subMaster = expandMasterNode(pubResourceContext, uiResourceSource, master.getNodeValue());
						insertMissingPrimaryWidgets(uiResourceSource, masterNode, subMaster);
						appendChanges(uiResourceSource, masterNode, subMaster);
						masterNode = subMaster;
					}
				}
			}
		}
		return masterNode;

	}

}
