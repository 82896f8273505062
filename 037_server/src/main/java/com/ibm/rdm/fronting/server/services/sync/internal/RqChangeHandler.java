/*
 * Pushes a changed source requirement to a destination requirements repository.
 * handleRequirementChanged reads the link stored in the resource XML and derives a REST update URL
 * from it. For a delete it removes the mapping instead; otherwise it builds attribute values from
 * the attribute group definition and turns the rich text node into HTML. updateRequirementContent
 * then fetches the destination requirement XML, patches its name, text, attributes, type and rich
 * text, and returns it serialized. The strategy sends the result. A first-version requirement is
 * pushed only when its predecessor revision is managed; otherwise SyncNotRequiredException ends
 * the call with true.
 */
package com.ibm.rdm.fronting.server.services.sync.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceProvider;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.sync.internal.RqAttrGroupHandler.RRCDataType;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each instance is bound to one service provider, connection and strategy, all given at
 * construction; the shown code never reassigns them.
 */
public class RqChangeHandler {

	private final IInternalServiceProvider serviceProvider;
	
	private final RqSyncConnection connection;
	
	/**
	 * Decides how the rebuilt requirement XML reaches the destination; handleRequirementChanged
	 * calls only updateRequirement on it.
	 */
	private RqChangeHandlerStrategy strategy;
	
	public static enum Action { CREATE, UPDATE, DELETE };
	
	/**
	 * handleRequirementChanged never calls flush, so whoever owns a strategy must call flush
	 * itself when it is done.
	 */
	public static interface RqChangeHandlerStrategy {
		
		RqChangeHandlerStrategy DEFAULT = new RqChangeHandlerStrategy() {
			// Sends one update per call and returns true only for HTTP 200; any other status gives
			// false, and RqRESTException propagates to the caller.
			public boolean updateRequirement(RqSyncConnection connection, String content, String updateUrl) throws RqRESTException {
				RqRESTReqWeb reqPro = new RqRESTReqWeb();
				if (HttpStatus.SC_OK == reqPro.updateRequirement(connection.getCredentials(), connection.getDestinationAddress(),
						connection.getDestinationProject(), content, updateUrl)) {
					return true;
				}
				return false;
			}
			// Nothing is buffered in this strategy, so there is nothing to flush.
			@Override public void flush() {
			}
		};
		
		boolean updateRequirement(RqSyncConnection connection, String content, String updateUrl) throws RqRESTException;
		
		void flush() throws RqRESTException;
	}
	
	/**
	 * No null checks are done here; a null strategy only fails when the first update is attempted.
	 */
	public RqChangeHandler(IInternalServiceProvider serviceProvider, RqSyncConnection connection, RqChangeHandlerStrategy strategy) {
		this.serviceProvider = serviceProvider;
		this.connection = connection;
		this.strategy = strategy;
	}
	
	/**
	 * The logger is static and shared by all instances; getLogger is synchronized but only returns
	 * this field.
	 */
	private static Log logger = LogFactory.getLog(RqChangeHandler.class);
	public synchronized Log getLogger() 
	{
		return logger;
	}
	
	/**
	 * Returns true when the strategy reports success or when no sync is needed. success is
	 * assigned only from the strategy's result, so every path that throws or returns early leaves
	 * it false. Only an RqException of type RqServerShutdown is rethrown; other exceptions outside
	 * the caught types propagate unchanged.
	 */
	public boolean handleRequirementChanged(Action action, String resourceURI, Node reqXML) throws Exception {
		// URI.create throws IllegalArgumentException on a malformed resourceURI, and that
		// exception is not caught by the RqException handler.
		URI uri = URI.create(resourceURI);
		boolean success = false;
		String reqWebLink = null;
		URL updateURL = null;
		try
		{
			// The link is read and parsed before the action is checked, so a DELETE also needs a
			// well-formed link.
			reqWebLink = RqXMLHandler.getXMLNodeValue("./managedRequirement/@linkToReqPro", reqXML);
			updateURL = getUpdateURL(reqWebLink);
		
			if(action == Action.DELETE)
			{
				RqRESTReqWeb reqPro = new RqRESTReqWeb();
				// The substring keeps the leading slash: ".../resources/ABC" yields "/ABC". A
				// resourceURI with no slash makes lastIndexOf return -1, and substring(-1) throws.
				reqPro.deleteMapObjectId(connection.getCredentials(), connection.getDestinationAddress(), connection.getDestinationProject(), 
						resourceURI.substring(resourceURI.lastIndexOf("/")), RqRESTReqWeb.MapObjectType.RQREQUIREMENTS);
				// success was never set on this path, so the delete branch returns false.
				return success;
			}
					
			// 1. Get the Requirement Name
			String rqReqName = RqXMLHandler.getXMLNodeValue("./title", reqXML);
			
			// 2. Get the attribute Group namespace Uri
			String rqAttrGroupNamespace = RqXMLHandler.getXMLNodeValue("./attributeGroup/@key", reqXML);
		
			// 3. Get the Attribute Group Values
			RqAttributeValue[] attributeValues = null;
			// Any failure while building attribute values, including a NullPointerException when
			// the group XML fails to parse, is logged here and the call returns false.
			try
			{
				attributeValues = buildAttributeValues(reqXML);
			}
			catch(Exception e)
			{
				getLogger().error(new StringBuilder("Error ocurred when parsing Attribute Values ").append(e.getLocalizedMessage()).toString(), e);
				return false;
			}
			
			// 4. Get the requirement rich text
			Node richTextNode = RqXMLHandler.getXMLNode("./richTextBody", reqXML);
			
			// 5. Get the resource HTML
			String richText = richTextNode != null
					? getResourceRichTextHTML(richTextNode.getOwnerDocument(), richTextNode, "h", "body") : "";
			
			// 5b. Get the resource Plain Text
			String plainText = richTextNode != null ? richTextNode.getTextContent() : "";
			
			// 6. Get the req pro key
			String key = updateURL.toString().substring(updateURL.toString().lastIndexOf("/") + 1);
			
            // 7. Update requirement content
			String content;
			// key is the last path segment of updateURL, which is the requirement key taken from
			// the link, for example "42" from ".../requirement/42".
			try
			{
				// new URL needs an absolute resource URI. The document type is the text after the
				// last dot of the attribute group key.
				content = updateRequirementContent(key, rqReqName, richText, plainText, attributeValues, new URL(uri.toString()),
						getAttributeGroupId(rqAttrGroupNamespace));
				success = strategy.updateRequirement(connection, content, updateURL.toString());
			}
			catch(SyncNotRequiredException syncNotRequiredException)
			{
				// Thrown when the destination holds a first version whose predecessor revision is
				// not managed; it is reported as handled.
				return true;
			}
			catch (FileNotFoundException resourceNotFound)
			{
				// A missing resource is logged at info level only, and the call returns false.
				getLogger().info(NLS.bind(ServerMessages.SynchServer_Resource_Name_Not_Found,
						new String[]{ServerMessages.SynchServer_Resource_ReqPro_Requirement, key, ServerMessages.SynchServer_Repository_ReqPro}));
				return success;
			}
			catch(RqRESTResponseCodeException rqRestResponseCodeException)
			{
				// An error response from the destination is logged as fatal, with its message and
				// the exception.
				getLogger().fatal(new StringBuilder("An error occurred while trying to push data to RequisitePro: ")
						.append(rqRestResponseCodeException.getLocalizedMessage()).toString(), rqRestResponseCodeException);
				return false;
			}
			catch(RqRESTException rqRestException)
			{
				// Other REST failures return false without being logged.
				return false;
			}
		}
		catch(RqException rqe)
		{
			// A shutdown is passed up so the caller can stop; every other RqException is reported
			// as a plain failure.
			if(rqe.getExceptionType() != RqException.RqExceptionType.RqServerShutdown)
				return success;
			else
				throw rqe;
		}
		
		// Reached only after the inner try completes normally, so this is the strategy's result.
		return success;
	}
	
	/**
	 * Changes the caller's DOM in place. It removes every attribute of the rich text node,
	 * rewrites relative img and anchor paths, serializes the whole owner document, and cuts from
	 * the first "<name" up to the end of the first "</name>". It then drops the namespace prefix
	 * and renames the element. Example with namespace "h":
	 * "<richTextBody><h:p>x</h:p></richTextBody>" becomes "<body><p>x</p></body>". The rename is a
	 * plain text replace of every occurrence of the node name.
	 */
	private String getResourceRichTextHTML(Document docXML, Node richTextNode, String namespace, String htmlEnclosingElement)
	{
		String html = null;
		String richTextNodeName = null;
		
		if(richTextNode != null)
		{
			richTextNodeName = richTextNode.getNodeName();
			// Attributes are removed before serializing so that the opening tag found by indexOf
			// carries no attributes, namespace declarations included.
			removeAttr((Element)richTextNode);
			// Only element-level children are handed on; text directly under the rich text node
			// has no paths to rewrite.
			for(int i = 0; i < richTextNode.getChildNodes().getLength(); i++)
			{
				Node node = richTextNode.getChildNodes().item(i);
				if(node.getNodeType() == Element.TEXT_NODE)
				{
					//skip text nodes
					continue;
				}
				else
				{
					// Relative paths are resolved against the front-side server's "/resources/"
					// location.
					updateRelativePaths(node, namespace, RqUtils.getFrontsideServerURL() + "/resources/");
				}
			}
			String reqXML = RqXMLHandler.getDocXMLString(docXML);
			html = reqXML.substring(reqXML.indexOf(new StringBuilder("<").append(richTextNodeName).toString()), 
									reqXML.indexOf(new StringBuilder("</").append(richTextNodeName).append(">").toString())
											+ new StringBuilder("</").append(richTextNodeName).append(">").toString().length());
			// With namespace "h", "<h:img" becomes "<img" and "</h:p" becomes "</p"; the later
			// handlers search for these unprefixed tags.
			html = html.replace(new StringBuilder("<").append(namespace).append(":").toString(), "<");  //$NON-NLS-1$//$NON-NLS-2$
			html = html.replace(new StringBuilder("</").append(namespace).append(":").toString(), "</");//$NON-NLS-1$//$NON-NLS-2$
			html = html.replace(richTextNodeName, htmlEnclosingElement);
		}
		return html;
	}
	
	/**
	 * Walks the subtree and compares element names case-insensitively against "<namespace>:img"
	 * and "<namespace>:a". A src or href with no slash or backslash is treated as a bare file
	 * name. Example: src "pic.png" becomes "<server>/resources/pic.png?accept=*", while href
	 * "doc.pdf" becomes "<server>/resources/doc.pdf" with no query.
	 */
	private void updateRelativePaths(Node source, String namespace, String absolutePath) {
		if(source.getNodeName().compareToIgnoreCase(new StringBuilder(namespace).append(":").append("img").toString()) == 0) { //$NON-NLS-1$ //$NON-NLS-2$
			//this is an img node
			Node imgSrc = RqXMLHandler.getXMLNode("./@src", source); //$NON-NLS-1$
			//check the image source. If there is no path, then we assume we need to append the 
			//resources URL
			if(imgSrc != null && !imgSrc.getTextContent().contains("\\") //$NON-NLS-1$
							&& !imgSrc.getTextContent().contains("/")) { //$NON-NLS-1$
				//the path is only a filename
				imgSrc.setTextContent(new StringBuilder(absolutePath)
						.append(imgSrc.getTextContent())
						.append("?accept=*").toString()); //$NON-NLS-1$
			}
		} else if (source.getNodeName().compareToIgnoreCase(new StringBuilder(namespace).append(":").append("a").toString()) == 0) { //$NON-NLS-1$ //$NON-NLS-2$
			//this is an anchor node
			Node href = RqXMLHandler.getXMLNode("./@href", source); //$NON-NLS-1$
			//check the link target. If there is no path, then we assume we need to append the 
			//resources URL
			if(href != null && !href.getTextContent().contains("\\") //$NON-NLS-1$
							&& !href.getTextContent().contains("/")) { //$NON-NLS-1$
				//the path is only a filename
				href.setTextContent(new StringBuilder(absolutePath)
						.append(href.getTextContent()).toString()); 
			}
		}
		// The recursion goes below img and anchor elements too, and skips only text nodes.
		for(int i = 0; i < source.getChildNodes().getLength(); i++) {
			Node node = source.getChildNodes().item(i);
			if(node.getNodeType() != Element.TEXT_NODE) {
				updateRelativePaths(node, namespace, absolutePath);
			}
		}
	}
	
	/**
	 * The attribute map is live and shrinks after each removal, so item(0) is always the next one;
	 * the loop ends when the map is empty.
	 */
	private void removeAttr(Element e) {
		while(e.getAttributes().getLength() > 0) {
			e.removeAttribute(e.getAttributes().item(0).getNodeName());
		}
	}
	
	/**
	 * Returns the text after the last dot, for example "com.x.Group7" gives "Group7". With no dot,
	 * lastIndexOf returns -1, so the whole string is returned. A null or empty key gives null.
	 */
	private String getAttributeGroupId(String namespace) throws Exception {
		if(namespace != null && namespace.length() > 0) {
			String id = namespace.substring(namespace.lastIndexOf(".") + 1);  //$NON-NLS-1$
			return id;
		} else {
			return null;
		}
	}
	
	private URL getUpdateURL(String reqWebLink)
	throws UnsupportedEncodingException, MalformedURLException	{
		//expected form: <server>/ReqTabbedProp_Page.jsp?...&txtProject=<project>&ReqKey=<key>&...&shortCut=...
		
		reqWebLink = URLDecoder.decode(reqWebLink, "UTF-8"); //$NON-NLS-1$
		
		//Get ReqServer from string
		String reqWebServer = reqWebLink.substring(0, reqWebLink.indexOf("ReqTabbedProp_Page.jsp") - 1); //$NON-NLS-1$
		
		//Get ReqProject from string
		int projectStart = reqWebLink.indexOf("&txtProject=") + "&txtProject=".length(); //$NON-NLS-1$ //$NON-NLS-2$
		// With no later parameter the project runs to the end of the link.
		int projectEnd = reqWebLink.indexOf("&", projectStart); //$NON-NLS-1$
		String reqWebProject = projectEnd != -1
				? reqWebLink.substring(projectStart, projectEnd)
				: reqWebLink.substring(projectStart);
		// This is a second decode, since the whole link was already decoded above.
		reqWebProject = URLDecoder.decode(reqWebProject, "UTF-8"); //$NON-NLS-1$
		
		//Get ReqKey from string
		String reqProKey = reqWebLink.substring(reqWebLink.indexOf("ReqKey=") + "ReqKey=".length(), reqWebLink.indexOf("&shortCut"));  //$NON-NLS-1$//$NON-NLS-2$
		
		//Build request URL
		StringBuffer buf =  new StringBuffer();
		// The project is form-encoded again here, so "Proj A" appears as "Proj+A" in the URL.
		buf.append(buildProjectURL(reqWebServer, reqWebProject).toString());
		buf.append("/requirement/"); //$NON-NLS-1$
		buf.append(reqProKey);
		return new URL(buf.toString());
	}
	
	public static final String ReqPro_requirementPath = "/requirement/"; //$NON-NLS-1$
	
	public static final String ReqPro_servletPath = "/Servlet/project/"; //$NON-NLS-1$
	
	/**
	 * Appends "/Servlet/project/" to the server text; new URL checks that the result is a
	 * well-formed URL.
	 */
	private URL buildServletUrl(String server) throws MalformedURLException {
		StringBuffer buf = new StringBuffer();
		buf.append(server);
		buf.append(ReqPro_servletPath);
		return new URL(buf.toString());
	}
	
	/**
	 * The project name is the only encoded part; the server text is used as given.
	 */
	private URL buildProjectURL(String server, String project) throws MalformedURLException, UnsupportedEncodingException {
		StringBuffer buf = new StringBuffer();
		buf.append(buildServletUrl(server).toString());
		buf.append(encode(project));
		return new URL(buf.toString());
	}
	
	/**
	 * Uses form encoding, in which spaces become "+".
	 */
	private String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8"); //$NON-NLS-1$
	}
	
	private RqAttributeValue[] buildAttributeValues(Node reqXML)
	throws RqException
	{
		NodeList nodeList = null;
		Node nodeAttribute = null;
		String attrId = null;
		String attrName = null;
		String attrValue = null;
		String attrType = null;
		RRCDataType type = null;
		ArrayList<RqAttributeValue> attributeValues = new ArrayList<RqAttributeValue>();
		String attrGroupNS = RqXMLHandler.getXMLNodeValue("./attributeGroup/@key", reqXML);	//$NON-NLS-1$
		
		//Get the XML file for the Attribute Group
		RqResourceHandler resources = new RqResourceHandler(this.serviceProvider);
		String xmlAttrGroup = resources.getAttributeGroupXML(resources.getProjectAreaId(connection.getSourceProject()),
				attrGroupNS);
		Document docXML = null;
		try
		{
			docXML = RqXMLHandler.parseXML(xmlAttrGroup);
		}
		catch(Exception e)
		{
			// The error is only logged; docXML stays null, and the next line throws
			// NullPointerException, which handleRequirementChanged turns into false.
			getLogger().error(new StringBuilder("Error ocurred when parsing Attribute Values ").append(e.getLocalizedMessage()).toString());
		}
		
		nodeList = RqXMLHandler.getXMLNodeList("./attributeStyle", docXML.getDocumentElement()); //$NON-NLS-1$
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			nodeAttribute = nodeList.item(i);
			attrId = RqXMLHandler.getXMLNodeValue("@id", nodeAttribute);	//$NON-NLS-1$
			attrType = RqXMLHandler.getXMLNodeValue("@type", nodeAttribute);	//$NON-NLS-1$
			
			//based on the DataType, change the target node name
			type = getRRCDataType(attrType);
			// Attribute types that getRRCDataType does not recognise are skipped entirely.
			if(type != null)
			{
				// The element name in the path depends on the data type, but the value is stored
				// as STRING whatever its type.
				attrValue = RqXMLHandler.getXMLNodeValue(new StringBuilder("./").append(type.getValue()).append("[@key='")//$NON-NLS-1$//$NON-NLS-2$
					.append(attrGroupNS).append("#").append(attrId).append("']/@value").toString(), reqXML); //$NON-NLS-1$ //$NON-NLS-2$
				attrName = RqXMLHandler.getXMLNodeValue("@displayName", nodeAttribute);	//$NON-NLS-1$
				if(attrName.length() > 0)
				{
					attributeValues.add(new RqAttributeValue(new RqAttribute(attrName, RqAttribute.AttributeType.STRING), attrValue));
				}
			}
		}
		
		nodeList = RqXMLHandler.getXMLNodeList("./enumerationAttributeStyle", docXML.getDocumentElement());	//$NON-NLS-1$
		for(int i = 0; i < nodeList.getLength(); i++)
		{
			nodeAttribute = nodeList.item(i);
			attrId = RqXMLHandler.getXMLNodeValue("@id", nodeAttribute);	//$NON-NLS-1$
			// The stored enumeration value is a literal id, not the text shown to users.
			attrValue = RqXMLHandler.getXMLNodeValue(new StringBuilder("./").append(RRCDataType.Enum.getValue()).append("[@key='")//$NON-NLS-1$//$NON-NLS-2$
					.append(attrGroupNS).append("#").append(attrId).append("']/@value").toString(), reqXML);	//$NON-NLS-1$ //$NON-NLS-2$
			// The id is mapped to its literal's displayName. It is spliced in through
			// escapeLiteral, and no quotes are added here.
			attrValue = RqXMLHandler.getXMLNodeValue(new StringBuilder("./enumerationLiteralStyle[@id=").append(RqXMLHandler.escapeLiteral(attrValue))//$NON-NLS-1$
					.append("]/@displayName").toString(), nodeAttribute);	//$NON-NLS-1$ //$NON-NLS-2$
			attrName = RqXMLHandler.getXMLNodeValue("@displayName", nodeAttribute);	//$NON-NLS-1$
			if(attrName.length() > 0)
			{
				attributeValues.add(new RqAttributeValue(new RqAttribute(attrName, RqAttribute.AttributeType.LIST), attrValue));
			}
		}
		
		// All string values come before all list values, each group in definition order.
		return attributeValues.toArray(new RqAttributeValue[0]);
	}
	
	private void buildAttribute(Element reqElement, String name, String value)
	{
		reqElement.setAttribute(name,value);
	}
	
	/**
	 * Matches the type name case-insensitively against each known data type; an unknown name gives
	 * null, and the caller then skips that attribute.
	 */
	private RRCDataType getRRCDataType(String name)
	{
		if(name.equalsIgnoreCase(RRCDataType.Bool.getName()))
		{
			return RRCDataType.Bool;	
		}
		else if(name.equalsIgnoreCase(RRCDataType.Date.getName()))
		{
			return RRCDataType.Date;	
		}
		else if(name.equalsIgnoreCase(RRCDataType.Decimal.getName()))
		{
			return RRCDataType.Decimal;	
		}
		else if(name.equalsIgnoreCase(RRCDataType.Enum.getName()))
		{
			return RRCDataType.Enum;	
		}
		else if(name.equalsIgnoreCase(RRCDataType.Integer.getName()))
		{
			return RRCDataType.Integer;	
		}
		else if(name.equalsIgnoreCase(RRCDataType.String.getName()))
		{
			return RRCDataType.String;	
		}
		else if(name.equalsIgnoreCase(RRCDataType.URI.getName()))
		{
			return RRCDataType.URI;	
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Fetches the current destination XML by key and patches it instead of building new XML, so
	 * fields not touched here are kept. hasRichText is fixed at "1", so the rich text step always
	 * runs. A first version ("1.0000") is checked against its predecessor revision first. Returns
	 * the patched document serialized.
	 */
	private String updateRequirementContent(
			String key, String name, String richtext, String plaintext, RqAttributeValue[] attributeValues, URL url, String docType)
	throws Exception {
		String hasRichText = "1"; //$NON-NLS-1$
		
		RqRESTReqWeb reqPro = new RqRESTReqWeb();
		InputStream reqXMLStream = reqPro.getRequirement(connection.getCredentials(), connection.getDestinationAddress(), 
				connection.getDestinationProject(), key);
		
		Document docXML = RqXMLHandler.parseXML(reqXMLStream);
		if(docXML != null)
		{
			String versionNumber = RqXMLHandler.getXMLNodeValue("./Requirement/@VersionNumber", docXML.getDocumentElement());
			
			// The predecessor is looked up from the source resource url, not from the destination.
			if("1.0000".equals(versionNumber)) { //$NON-NLS-1$
				// first version: only sync if the predecessor revision is managed
				String predecessorUri = getPredecessorUri(url.toString());
				if(!isManagedRequirement(predecessorUri)) {
					// the predecessor isn't managed, nothing to sync
					throw new SyncNotRequiredException();
				}
			}
			// 1. Update requirement XML node with the requirement name
			RqXMLHandler.updateXMLNode(name, "./Requirement/@FullName", docXML.getDocumentElement()); //$NON-NLS-1$
			// FullName and Name both receive the source title.
			RqXMLHandler.updateXMLNode(name, "./Requirement/@Name", docXML.getDocumentElement()); //$NON-NLS-1$
			
			// 2. Update the rich text flag and the plain text
			RqXMLHandler.updateXMLNode(hasRichText, "./Requirement/@hasRichText", docXML.getDocumentElement());
			// The plain text is the text content of the source rich text node, or empty when there
			// is none.
			RqXMLHandler.updateXMLNode(plaintext, "./Requirement/@FullText", docXML.getDocumentElement());
						
			// 3. Create Attribute Value Nodes
			Element element = (Element) RqXMLHandler.getXMLNode("./Requirement", docXML.getDocumentElement());
			// The old value containers are removed first, so each sync replaces the values instead
			// of adding duplicates.
			removeAttributeValueElements(element);
			createAttributeValueElements(docXML, element, attributeValues);
			
			// 3a. Update the requirement type in XML node
			Node node = RqXMLHandler.getXMLNode("./Requirement/@RequirementType", docXML.getDocumentElement());
			// The type goes into the existing RequirementType attribute or into a new one; when
			// there is no Requirement element, nothing is set.
			if (node != null) {
				node.setTextContent(docType);
			} else {
				// no RequirementType attribute yet, so add one
				Element e = (Element) RqXMLHandler.getXMLNode("./Requirement", docXML.getDocumentElement());
				if (e != null) {
					e.setAttribute("RequirementType", docType);
				}
			}
			
			// 4. Handle changes within the requirement text
			if("1".equals(hasRichText)) {
				// Links are handled before embeds and images, so the anchors those steps create
				// are not rewritten a second time. The final text is wrapped in an html element
				// with the HTML 4.0 namespace and stored as text content, so it is escaped when
				// the document is serialized.
				Node richTextNode = RqXMLHandler.getXMLNode("./RichText", docXML.getDocumentElement()); //$NON-NLS-1$
				if(richTextNode == null) {
					richTextNode = docXML.createElement("RichText"); //$NON-NLS-1$
					element.appendChild(richTextNode);
				}
				
				// Handle links
				richtext = handleLinks(url, richtext);
				
				// Handle embedded elements like diagrams
				richtext = handleEmbed(url, richtext);
				
				// Handle images
				richtext = handleImages(url, richtext);
				
				// Finally, add in the new rich text
				richTextNode.setTextContent(new StringBuilder("<html xmlns=\"http://www.w3.org/TR/REC-html40\">").append(richtext).append("</html>").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		// Serializes the whole patched document for the strategy to send.
		return RqXMLHandler.getDocXMLString(docXML);
	}

	/**
	 * Removes the existing FVs and LVs containers if they are present.
	 */
	private void removeAttributeValueElements(Element element) {
		Node fvNode = RqXMLHandler.getXMLNode("./FVs", element); //$NON-NLS-1$
		if(fvNode != null) {
		element.removeChild(fvNode);
		}
		Node lvNode = RqXMLHandler.getXMLNode("./LVs", element); //$NON-NLS-1$
		if(lvNode != null) {
		element.removeChild(lvNode);
		}
	}
	
	/**
	 * Example: a STRING value "Priority"="High" becomes <FV FLbl="Priority" FTxt="High"/> under
	 * FVs; every other type becomes an LV with LLbl and LITxt under LVs. Both containers are
	 * appended even when they are empty.
	 */
	private void createAttributeValueElements(Document newDoc, Element element, RqAttributeValue[] attributeValues) throws Exception {
		Element fieldValues = newDoc.createElement("FVs");	//$NON-NLS-1$
		Element listValues = newDoc.createElement("LVs");	//$NON-NLS-1$
		
		for(RqAttributeValue attributeValue : attributeValues) {
			if (RqAttribute.AttributeType.STRING.equals(attributeValue.getAttribute().getType())) {
				Element fvElement = newDoc.createElement("FV");	//$NON-NLS-1$
				fieldValues.appendChild(fvElement);
				buildAttribute(fvElement,"FLbl", attributeValue.getAttribute().getName());	//$NON-NLS-1$
				buildAttribute(fvElement,"FTxt", attributeValue.getValue());	//$NON-NLS-1$
			} else {
				Element lvElement = newDoc.createElement("LV");	//$NON-NLS-1$
				listValues.appendChild(lvElement);
				buildAttribute(lvElement,"LLbl", attributeValue.getAttribute().getName());	//$NON-NLS-1$
				buildAttribute(lvElement,"LITxt", attributeValue.getValue());	//$NON-NLS-1$;
			}
		}
		element.appendChild(fieldValues);
		element.appendChild(listValues);
	}
	
	/**
	 * Replaces each "<img ... />" with an anchor: a fixed label, then the resource's name, linking
	 * to the resolved source. Only self-closing tags are matched, because the tag end is found
	 * with "/>". The src is URL-decoded before it is resolved.
	 */
	private String handleImages(URL reqURL, String html) throws UnsupportedEncodingException {
		int imgPos1 = html.indexOf("<img "); //$NON-NLS-1$
		while(imgPos1 != -1) {
			int imgPos2 = html.indexOf("/>", imgPos1) + "/>".length(); //$NON-NLS-1$ //$NON-NLS-2$
			int srcPos1 = html.indexOf("src=\"", imgPos1) + "src=\"".length();				// get the image source //$NON-NLS-1$ //$NON-NLS-2$
			int srcPos2 = html.indexOf("\"", srcPos1); //$NON-NLS-1$
			String src = html.substring(srcPos1, srcPos2);
			src = URLDecoder.decode(src, "UTF-8"); //$NON-NLS-1$
			
			StringBuffer buf = new StringBuffer();
			buf.append(html.substring(0, imgPos1));
			buf.append("<a "); //$NON-NLS-1$
			buf.append("href=\""); //$NON-NLS-1$
			buf.append(getResolvedLocation(reqURL.toString(), src));
			buf.append("\">"); //$NON-NLS-1$
			buf.append("Composer image: "); //$NON-NLS-1$
			String location = getLocation(reqURL.toString(), src);
			String name = getName(location);
			buf.append(name);
			buf.append("</a>"); //$NON-NLS-1$
			buf.append(html.substring(imgPos2));
			html = buf.toString();
			
			// find next one
			imgPos1 = html.indexOf("<img "); //$NON-NLS-1$
		}

		return html;
	}
	
	/**
	 * For each "<a ", the href runs to the next `">`, so href must be the last attribute. The link
	 * text runs up to "</a>" and is URL-decoded. The href is replaced by its resolved location,
	 * and internal links get a fixed label before the text. The closing "</a>" is kept, because
	 * the copied tail starts there.
	 */
	private String handleLinks(URL reqURL, String html) throws UnsupportedEncodingException {
		int tagPos1 = html.indexOf("<a "); //$NON-NLS-1$
		while(tagPos1 != -1) {
			int hrefPos1 = html.indexOf("href=\"", tagPos1) + "href=\"".length();				// get the link URL //$NON-NLS-1$ //$NON-NLS-2$
			int hrefPos2 = html.indexOf("\">", hrefPos1); //$NON-NLS-1$
			String href = html.substring(hrefPos1, hrefPos2);
			
			int namePos1 = hrefPos2 + "\">".length(); //$NON-NLS-1$
			int namePos2 = html.indexOf("</a>", hrefPos2); //$NON-NLS-1$
			String name = html.substring(namePos1, namePos2);
			name = URLDecoder.decode(name, "UTF-8"); //$NON-NLS-1$
			
			StringBuffer buf = new StringBuffer();
			buf.append(html.substring(0, tagPos1));
			buf.append("<a "); //$NON-NLS-1$
			buf.append("href=\""); //$NON-NLS-1$
			buf.append(getResolvedLocation(reqURL.toString(), href));
			buf.append("\">"); //$NON-NLS-1$
			if(isInternal(href)) {
				buf.append("Composer: "); //$NON-NLS-1$
			}
			buf.append(name);
			buf.append(html.substring(namePos2));
			html = buf.toString();
			
			// find next one
			tagPos1 = html.indexOf("<a ", tagPos1 + 1); //$NON-NLS-1$
		}
		return html;
	}
	
	/**
	 * Replaces each self-closing "<rte:TYPE .../>" for the four listed types with an anchor. The
	 * src is cut at "#" only when the "#" comes before the closing quote, for example "diag1#f"
	 * gives "diag1". Internal targets show a label and the described name; other targets show the
	 * src itself.
	 */
	private String handleEmbed(URL url, String html) throws MalformedURLException, UnsupportedEncodingException {
		String[] embedTypes = {"richtext", "diagram", "sketch", "story"}; //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$  //$NON-NLS-4$
		for(String embedType : embedTypes) {
			int imgPos1 = html.indexOf(new StringBuilder("<rte:").append(embedType).toString()); //$NON-NLS-1$
			while(imgPos1 != -1) {
				int imgPos2 = html.indexOf("/>", imgPos1) + "/>".length(); //$NON-NLS-1$ //$NON-NLS-2$
				int srcPos1 = html.indexOf("src=\"", imgPos1) + "src=\"".length();				// get the embedded resource URL //$NON-NLS-1$ //$NON-NLS-2$
				int srcPos2 = html.indexOf("#", srcPos1); //$NON-NLS-1$
				int srcPos3 = html.indexOf("\"", srcPos1); //$NON-NLS-1$
				String src = srcPos2 != -1 && srcPos3 >= srcPos2
					? html.substring(srcPos1, srcPos2)
					: html.substring(srcPos1, srcPos3);
				src = URLDecoder.decode(src, "UTF-8"); //$NON-NLS-1$
				
				StringBuffer buf = new StringBuffer();
				buf.append(html.substring(0, imgPos1));
				buf.append("<a "); //$NON-NLS-1$
				buf.append("href=\""); //$NON-NLS-1$
				buf.append(getResolvedLocation(url.toString(), src));
				buf.append("\">"); //$NON-NLS-1$
				if(isInternal(src)) {
					buf.append("Composer: "); //$NON-NLS-1$
					String location = getLocation(url.toString(), src);
					String name = getName(location);
					buf.append(name);
				} else {
					buf.append(src);
				}
				buf.append("</a>"); //$NON-NLS-1$
				buf.append(html.substring(imgPos2));
				html = buf.toString();
				
				// find next one
				imgPos1 = html.indexOf("<rte:"); //$NON-NLS-1$
			}
		}

		return html;
	}
	
	/**
	 * Asks the internal query service to describe the location and takes the first "title" entry.
	 * When there is no describe result or any step throws, the location itself is returned and
	 * only the describe URL is logged.
	 */
	private String getName(String location) {
		String name = location; // fall back to the location if the name can't be found
		String describeUrl = RqUtils.getFrontsideServerURL() + "/" + "query?describe=" + location; //$NON-NLS-1$ //$NON-NLS-2$
		try {
			HttpParams params = new BasicHttpParams();
			RqInternalRequestPacket packet = new RqInternalRequestPacket(params);
			IInternalHttpServiceExecutionContext context = RqRESTInternal.Query.getNewExecutionContext(describeUrl, HttpConstants.HttpMethod.GET, null, packet);
			DescribeResult describe = QueryServiceUtil.describe(location, null, context);
			if(describe != null) {
				name = describe.getFirstDescribeEntry("title").getValue(); //$NON-NLS-1$
			}
		} catch (Exception e) {
			getLogger().error(new StringBuilder("Could not get the name of an embedded resource: ").append(describeUrl).toString());
		}
		return name;
	}
	
	/**
	 * Internal sources are turned into an absolute location, then passed through convertToRPC;
	 * external sources are returned unchanged.
	 */
	private String getResolvedLocation(String url, String src) {
		if(isInternal(src)) {
			String location = getLocation(url, src);
			return RqResourceUtils.convertToRPC(location);
		} else {
			return src;
		}
	}
	
	private boolean isInternal(String src) {
		if(src.indexOf("rdm/resources/") > 0 || src.startsWith("rrc")) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		return false;
	}

	private String getLocation(String url, String src) {
		if(src.indexOf("rdm/resources/") > 0) { //$NON-NLS-1$
			// strip off any params
			int pos = src.indexOf("?"); //$NON-NLS-1$
			if(pos > 0) {
				src = src.substring(0, pos);
			}
			return src;
		} else {
			String location = url.substring(0, url.lastIndexOf("/") + 1); //$NON-NLS-1$
			StringBuffer buf = new StringBuffer();
			buf.append(location);
			buf.append(src);
			return buf.toString();
		}
	}
	
	/**
	 * Reads the revisions feed of the resource, takes the id of the second /feed/entry, and
	 * returns "<uri>?revision=<id>". With fewer than two entries, item(1) is null and reading its
	 * text throws NullPointerException. A non-200 status becomes an RqException.
	 */
	private String getPredecessorUri(String uri) throws Exception {
		HttpResponse response = getRevisions(uri);
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			InputStream xmlDataStream = response.getEntity().getContent();
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities in the revisions feed
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setExpandEntityReferences(false);
			Document xmlDoc = factory.newDocumentBuilder().parse(xmlDataStream);
			NodeList entries = XPathParser.findNodes("//feed/entry/id", xmlDoc); //$NON-NLS-1$
			Element entryElem = (Element) entries.item(1); // skip the first entry, take the one after it
			return uri + "?revision=" + entryElem.getTextContent(); //$NON-NLS-1$
		}
		throw new RqException("Unable to GET the revisions for " + uri); //$NON-NLS-1$
	}
	
	/**
	 * Sends an internal GET with an Accept "*" header; the requirement media type is passed
	 * separately in the parameter map under "acceptHeader".
	 */
	private HttpResponse getRequirement(String uri) throws Exception {
		Header[] headers = new Header[1];
		headers[0] = new BasicHeader("Accept","*"); //$NON-NLS-1$ //$NON-NLS-2$
		
		String[] acceptHeader =
			new String[] {"application/x-com.ibm.rdm.requirement+xml"}; //$NON-NLS-1$

		Map<String, String[]> paramValues = new HashMap<String, String[]>();
		paramValues.put("acceptHeader", acceptHeader); //$NON-NLS-1$

		HttpParams params = new BasicHttpParams();
		params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues); //$NON-NLS-1$
		
		return RqRESTInternal.Resource.doGetInternal(uri, new RqInternalRequestPacket(headers, params));
	}
	
	/**
	 * Queries the revisions service on the front-side server; the resource is passed as the "url"
	 * parameter, not in the path.
	 */
	private HttpResponse getRevisions(String resourceUri) throws Exception {
		String revisionsUrl = RqUtils.getFrontsideServerURL() + "/" +  RRCConstants.Service.Revisions.getName(); //$NON-NLS-1$
		Header[] headers = new Header[1];
		headers[0] = new BasicHeader("Accept","*"); //$NON-NLS-1$ //$NON-NLS-2$
		
		String[] acceptHeader =
			new String[] {"application/x-com.ibm.rdm.requirement+xml"}; //$NON-NLS-1$

		Map<String, String[]> paramValues = new HashMap<String, String[]>();
		paramValues.put("acceptHeader", acceptHeader); //$NON-NLS-1$
		paramValues.put("url", new String[] { resourceUri }); //$NON-NLS-1$

		HttpParams params = new BasicHttpParams();
		params.setParameter("com.ibm.team.jfs.request.parameter.map", paramValues); //$NON-NLS-1$
		
		return RqRESTInternal.Revision.doGetInternal(revisionsUrl, new RqInternalRequestPacket(headers, params));
	}
	
	/**
	 * A 200 response whose XML parses and has no managedRequirement child gives false. A parse
	 * result of null counts as managed. Any other status throws RqException.
	 */
	private boolean isManagedRequirement(String uri) throws Exception {
		HttpResponse response = getRequirement(uri);
		if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			InputStream xmlDataStream = response.getEntity().getContent();
			Document docXML = RqXMLHandler.parseXML(xmlDataStream);
			if(docXML != null && !isManagedRequirement(docXML.getDocumentElement())) {
				return false;
			}
			return true;
		}
		throw new RqException("Unable to GET the revision for " + uri); //$NON-NLS-1$
	}
	
	/**
	 * A requirement counts as managed when it has a managedRequirement child element.
	 */
	private boolean isManagedRequirement(Node reqXML) {
		if(RqXMLHandler.getXMLNode("./managedRequirement", reqXML) != null) { //$NON-NLS-1$
			return true;
		}
		return false;
	}
	
	/**
	 * Used only as a signal that the sync can be skipped. It is an inner class, so each instance
	 * is tied to the handler that throws it.
	 */
	public class SyncNotRequiredException extends Exception {
		private static final long serialVersionUID = 4389594807117181957L;
	}
}
