/*
 * Builds a publish XML tree from a source DOM whose `/resources/resource` elements each become a
 * `ds:artifact` under a caller-supplied datasource element. `transform` drives the per-resource
 * steps in a fixed order: describe fields, collaboration, location, optional content and
 * aggregated content, then traceability. Every step reads metadata from the shared
 * `PubResourceContext` by resource id, and most use the resource's position as a 1-based XPath
 * index back into the source DOM. Subclasses override the content hooks and can call the static
 * helpers, which copy rich text and attributes into output namespaces. Several helpers also
 * rewrite nodes of the source DOM in place before copying them.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import com.ibm.rdm.fronting.server.services.publish.internal.PubResourceContext.AttributeGroupStyle;
import com.ibm.rdm.fronting.server.services.publish.internal.PubResourceContext.AttributeStyle;
import com.ibm.rdm.fronting.server.services.publish.internal.PubResourceContext.DescribeInfo;
import com.ibm.rdm.fronting.server.services.publish.internal.PubResourceContext.LinkInfo;
import com.ibm.rdm.fronting.server.services.publish.internal.PubResourceContext.MetaInfo;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Subclasses supply content, aggregated content and extra namespaces through the overridable
 * hooks; the remaining steps are shared.
 */
public abstract class PubResourceBase {

	/**
	 * Maps attribute type names from the context's style data to the type suffix used in published
	 * attribute ids.
	 */
	private enum PubAttributeTypes {
		String("string"),
		Enum("string"),
		Boolean("boolean"),
		URI("anyURI");

		private final String typeString;
		
		private PubAttributeTypes(String typeString) {
			this.typeString = typeString;
		}
		
		/**
		 * Matches the exact, case-sensitive constant name. For example "Enum" gives "string" and
		 * "URI" gives "anyURI", while an unmatched name such as "Date" falls through and comes
		 * back lowercased as "date".
		 */
		public static String getTypeString(String typeString) {
			for (PubAttributeTypes pat : PubAttributeTypes.values())
				if (0 == pat.name().compareTo(typeString))
					return pat.typeString;
			
			//assume "String"
			return (typeString.toLowerCase());
		}
		
		public String getTypeString()
		{
			return (typeString);
		}
	}
	
	/**
	 * Namespaces declared on every datasource element; the constant name doubles as the prefix
	 * used in the output tag names.
	 */
	protected static enum PubResourceXmlNs {
		DS("http://galbenia.net/xmlns/alm/rm/datasource/v0.1"),
		H("http://www.w3.org/1999/xhtml"),
		ATTRIBUTE("http://galbenia.net/xmlns/alm/rm/attribute/v0.1"),
		RRM("http://www.ibm.com/xmlns/rrm/1.0/");
		
		private final String namespaceUri;
		
		PubResourceXmlNs(String namespaceUri) {
			this.namespaceUri = namespaceUri;
		}
		
		public String getNamespaceUri()
		{
			return (namespaceUri);
		}
		
		/**
		 * Produces the declaration attribute name from the constant, so RRM yields "xmlns:rrm" and
		 * ATTRIBUTE yields "xmlns:attribute".
		 */
		public String getTagName()
		{
			return ("xmlns:"+name().toLowerCase());
		}
	}

	/**
	 * The loop index i is passed to every step because the helpers turn it into `[position()=i+1]`
	 * to find the same resource again in srcDom. The returned document comes from the last
	 * resource's traceability step, so it is null when the query matches no resources.
	 */
	public Document transform(Document srcDom, PubResourceContext context, 
			PubElement datasource, boolean describeOnly) throws Exception {
		Document doc = null;
		// Namespace declarations go on the datasource before any child is added, so the prefixed
		// names created below sit under the declared prefixes.
		for (PubResourceXmlNs ns : PubResourceXmlNs.values()) {
			datasource.addAttribute(ns.getTagName(), ns.getNamespaceUri());
		}
		addMoreNameSpaces(datasource);
		
		NodeList resourceNodeList = PublishServiceUtil.xPathQuery(srcDom, "/resources/resource");
		for (int i=0; i<resourceNodeList.getLength(); i++) {
			Node resourceNode = resourceNodeList.item(i);
			String resourceId = PublishServiceUtil.getNodeAttributeValue(resourceNode, "id");
			DescribeInfo describeInfo = context.getDescribeInfo(resourceId, true);
			PubElement artifact = datasource.addPubElement("ds:artifact", null);
			artifact.addPubElement("rrm:title", describeInfo.title);
			artifact.addPubElement("rrm:description", describeInfo.description);
			artifact.addPubElement("rrm:identifier", resourceId);
			artifact.addPubElement("rrm:about", describeInfo.uri);
			artifact.addPubElement("rrm:format", describeInfo.format);
			doCollaboration(artifact, context, i, srcDom, resourceId, describeInfo.projectArea);
			doLocation(artifact, context, i, srcDom, resourceId);
			// In describe-only mode the content and aggregated-content hooks are skipped, but
			// collaboration, location and traceability are still written.
			if (!describeOnly) {
				doContent(artifact, context, i, srcDom, resourceId, describeInfo.projectArea);
				doAggregatedContent(artifact, context, i, srcDom, resourceId, describeInfo.projectArea);
			}
			doc = doTraceability(artifact, context, i, srcDom, resourceId);
		}
		return doc;
	}
	
	/**
	 * override to add XML namespaces
	 */
	public void addMoreNameSpaces(PubElement datasource) { 	}

	/**
	 * Default hook writes an empty `ds:content`; subclasses typically replace it with the static
	 * `doContent` helper.
	 */
	public void doContent(PubElement artifact, PubResourceContext context, int index,
        	Document srcDom, String resourceId, String projectArea) throws Exception {
		artifact.addPubElement("ds:content", null);
	}

	public void doAggregatedContent(PubElement artifact, PubResourceContext context, int index,
        	Document srcDom, String resourceId, String projectArea) throws Exception {
		artifact.addPubElement("ds:aggregatedContent", null);
	}

	public void addAttributes(PubElement parent, int index, Document srcDom,
			String pathToResourceNodes) {
		addArtifactAttributes(parent, index, srcDom, pathToResourceNodes);
	}
	
	/**
	 * Builds an XPath such as `/resources/resource[position()=3]` for index 2 and copies that
	 * element's revision attribute onto parent.
	 */
	protected static void addArtifactAttributes(PubElement parent, int index, Document srcDom, String pathToResourceNodes) {
		StringBuffer xPathQueryStringBuffer = new StringBuffer( pathToResourceNodes +  "[position()=");
		xPathQueryStringBuffer.append(index+1);
		xPathQueryStringBuffer.append("]");
		Element element = (Element) PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer.toString()).item(0);
		if ((element != null) && (element.getAttribute("revision") != null)) {
			parent.addAttribute("revision", element.getAttribute("revision"));
		}
	}
	
	/**
	 * Builds `ds:collaboration` with creator and dates, grouped attributes, and links to comments
	 * and revisions, plus tags. It detaches each optional child that `isEmpty` reports as empty.
	 */
	protected void doCollaboration(PubElement artifact, PubResourceContext context, int index,
        	Document srcDom, String resourceId, String projectArea) throws Exception
	{
		PubElement collaboration = artifact.addPubElement("ds:collaboration", null);
		DescribeInfo describeInfo = context.getDescribeInfo(resourceId, true);
        collaboration.addPubElement("rrm:creator", describeInfo.creator);
        collaboration.addPubElement("rrm:created", describeInfo.created).addAttribute("datatype", "http://www.w3.org/2001/XMLSchema#dateTime");
        collaboration.addPubElement("rrm:modified", describeInfo.modified).addAttribute("datatype", "http://www.w3.org/2001/XMLSchema#dateTime");
        
        // The intermediate element holds `resource:attribute` children whose key, id and value
        // attributes are regrouped below.
        PubElement sourceAttributes = getAttributeNodes(context, index, srcDom, "/resources/resource", resourceId, projectArea);
        PubElement dsAttributesElement = collaboration.addPubElement("ds:attributes", null);
    	if (sourceAttributes != null && sourceAttributes.getChildNodes().getLength() > 0)
        {
    		AttributeGroupMap attributeGroupMap = new AttributeGroupMap(dsAttributesElement);
            for(int i = 0; i < sourceAttributes.getChildNodes().getLength(); ++i) {
                Node n = sourceAttributes.getChildNodes().item(i);
                // The greedy regex keeps only the text after the last dot, so a key "a.b.Priority"
                // becomes the group element "attribute:Priority"; a key without a dot is used
                // whole.
                String attributeGroupKey = "attribute:" + n.getAttributes().getNamedItem("key").getTextContent().replaceAll(".*\\.", "");
                // The id already ends in the type suffix from doContentAddAttribute, for example
                // "attribute:severity_string".
                String attributeId = "attribute:" + n.getAttributes().getNamedItem("id").getTextContent();
                String attributeValue = n.getAttributes().getNamedItem("value").getTextContent();
                
                // Attributes that share a group key land under one group element, created the
                // first time that key is seen.
                PubElement attributeGroup = attributeGroupMap.add(attributeGroupKey);
                attributeGroup.addPubElement(attributeId, attributeValue);
            }
        }
        if (dsAttributesElement.isEmpty())
        {
        	// Get rid of the attributes element if there are no attributes
        	dsAttributesElement.getElement().getParentNode().removeChild(dsAttributesElement.getElement());
        }
        
        // `dsComments` refers to the inner `ds:href` element, not to `ds:comments`, so the check
        // below tests and detaches only the href.
        PubElement dsComments = collaboration.addPubElement("ds:comments", null).
        	addPubElement("ds:href", Config.getInstance().getRDMFrontSideURL() + "/publish/comments?resourceURI=" + resourceId);
        
        // Strip the ds:comments element if it's empty
        if (dsComments.isEmpty())
        {
        	dsComments.getElement().getParentNode().removeChild(dsComments.getElement());
        }
        // The revisions are kept under the collaboration element
        PubElement dsRevisions = collaboration.addPubElement("ds:revisions", null);
        dsRevisions.addPubElement("rrm:href", Config.getInstance().getRDMFrontSideURL()
            + "/publish/revisions?resourceURI=" + resourceId);
        // Points at the artifact URI with its eTag as the revision query parameter.
        dsRevisions.addPubElement("rrm:about", describeInfo.uri + "?revision=" + describeInfo.eTag);

        // Strip the ds:revisions element if it's empty
        if (dsRevisions.isEmpty())
        {
        	dsRevisions.getElement().getParentNode().removeChild(dsRevisions.getElement());
        }
        
        PubElement tags = collaboration.addPubElement("ds:tags", null);
        // Each tag becomes a `ds:tag` with title, description and scope; `ds:tags` is detached
        // when the loop adds nothing and `isEmpty` reports it empty.
        for (MetaInfo tagInfo : context.getTagInfos(describeInfo)) {
	        PubElement tag = tags.addPubElement("ds:tag", null);
	        tag.addPubElement("rrm:title", tagInfo.title);
	        tag.addPubElement("rrm:description", tagInfo.description);
	        tag.addPubElement("rrm:scope", tagInfo.scope);
        }

        // Strip the ds:tags element if it's empty
        if (tags.isEmpty())
        {
        	tags.getElement().getParentNode().removeChild(tags.getElement());
        }        
	}
	
	/**
	 * Collects the resource's styled attributes into a standalone `ds:attributes` element using
	 * the "resource" prefix; index, srcDom and path are not used here.
	 */
	protected static final PubElement getAttributeNodes(PubResourceContext context, int index,
			Document srcDom, String pathToResourceNodes, String resourceId, String projectArea) throws Exception {
		PubElement parent = null;
		parent = new PubElement("ds:attributes");
		final String tag = "resource";
        doContentAddAttribute(context, parent, resourceId, tag, projectArea);
        
		return(parent);
	}

	

    
    
    /**
     * Builds `ds:location` from project and parent-folder metadata and detaches each element that
     * `isEmpty` reports as empty. Inner elements are checked before their parents, so each
     * parent's check runs after its empty children are gone.
     */
    protected void doLocation(PubElement artifact, PubResourceContext pubResourceContext, int index, Document srcDom, 
    		String resourceId)throws Exception {
    	
    	PubElement location = artifact.addPubElement("ds:location", null);
		
		PubElement project = location.addPubElement("ds:project", null);	
		DescribeInfo describeInfo = pubResourceContext.getDescribeInfo(resourceId, true);
        MetaInfo projectInfo = pubResourceContext.getProjectInfo(describeInfo.projectArea, true);
        PubElement dcTitle = project.addPubElement("rrm:title", projectInfo.title);
        if (dcTitle.isEmpty())
        {
        	dcTitle.getElement().getParentNode().removeChild(dcTitle.getElement());
        }
        PubElement dcDescription = project.addPubElement("rrm:description",projectInfo.description);
        if (dcDescription.isEmpty())
        {
        	dcDescription.getElement().getParentNode().removeChild(dcDescription.getElement());
        }
        
        PubElement dcAbout = project.addPubElement("rrm:about", describeInfo.projectArea);
        if (dcAbout.isEmpty())
        {
        	dcAbout.getElement().getParentNode().removeChild(dcAbout.getElement());
        }
        if (project.isEmpty())
        {
        	project.getElement().getParentNode().removeChild(project.getElement());
        }
        
        PubElement parentFolder = location.addPubElement("ds:parentFolder", null);
        // Folder metadata may be null; then only `rrm:about` with the raw parentFolder value is
        // written under the folder element.
        MetaInfo folderInfo = pubResourceContext.getFolderInfo(describeInfo.parentFolder, true);
        if (folderInfo != null) {
			PubElement dcTitleParentFolder = parentFolder.addPubElement("rrm:title", folderInfo.title);
			if (dcTitleParentFolder.isEmpty())
	        {
	        	dcTitleParentFolder.getElement().getParentNode().removeChild(dcTitleParentFolder.getElement());
	        }
			PubElement dcDescriptionParentFolder = parentFolder.addPubElement("rrm:description",folderInfo.description);
	        if (dcDescriptionParentFolder.isEmpty())
	        {
	        	dcDescriptionParentFolder.getElement().getParentNode().removeChild(dcDescriptionParentFolder.getElement());
	        }
        }
        
        PubElement dcAboutParentFolder = parentFolder.addPubElement("rrm:about", describeInfo.parentFolder);
        if (dcAboutParentFolder.isEmpty())
        {
        	dcAboutParentFolder.getElement().getParentNode().removeChild(dcAboutParentFolder.getElement());
        }
        if (parentFolder.isEmpty())
        {
        	parentFolder.getElement().getParentNode().removeChild(parentFolder.getElement());
        }
        
        if (location.isEmpty())
        {
        	location.getElement().getParentNode().removeChild(location.getElement());
        }
	}
    
    /**
     * Non-static inner class that lazily creates one group element per key under a single
     * `ds:attributes` element, in order of first appearance.
     */
    private class AttributeGroupMap {
    	private Map<String, PubElement> attributeGroupMap = new HashMap<String, PubElement>();
    	private PubElement attributesElement;
    	
    	AttributeGroupMap(PubElement attributesElement) {
    		this.attributesElement = attributesElement;
    	}
    	
    	/**
    	 * Fetches the attribute group for a given key or creates one if necessary
    	 */
    	PubElement add(String attributeGroupKey) {
    		if (attributeGroupMap.containsKey(attributeGroupKey))
    		{	
    			return attributeGroupMap.get(attributeGroupKey);
    		} else {
    			PubElement attributeGroup = attributesElement.addPubElement(attributeGroupKey, null);
    			attributeGroupMap.put(attributeGroupKey, attributeGroup);
    			return attributeGroup;
    		}
    	}
    }
    
    /**
     * With no incoming and no outgoing links, no `ds:traceability` element is written and the
     * artifact's document is returned as is.
     */
    protected Document doTraceability(PubElement artifact, PubResourceContext pubResourceContext, 
    		int index, Document srcDom, String resourceId) throws Exception {
    	
    	DescribeInfo info = pubResourceContext.getDescribeInfo(resourceId, true);
    	if (info.incoming.isEmpty() && info.outgoing.isEmpty()) {
    		return artifact.getDocument();
    	}

    	PubElement tracability = artifact.addPubElement("ds:traceability", null);
    	if (!info.incoming.isEmpty()) {
    		PubElement incoming = tracability.addPubElement("ds:incoming", null);
		    for (LinkInfo incomingLink : info.incoming) {
		    	// The link's type string is used directly as the element name, and its format goes
		    	// into a `type` attribute.
		    	PubElement linkElement = incoming.addPubElement(incomingLink.getType(), null);
		    	linkElement.addAttribute("type", incomingLink.getFormat());
		    	linkElement.addPubElement("rrm:title", incomingLink.getTitle());
		    	linkElement.addPubElement("rrm:relation", incomingLink.getRelation());
		    	// `rrm:alternative` is written only for links that carry one.
		    	if (incomingLink.getAlternative() != null) {
		    		linkElement.addPubElement("rrm:alternative", incomingLink.getAlternative());
		    	}
		    	linkElement.addPubElement("rrm:about", incomingLink.getUri());
		    }
		 }
	
    	if (!info.outgoing.isEmpty()) {
    		PubElement outgoing = tracability.addPubElement("ds:outgoing", null);
			for (LinkInfo outgoingLink : info.outgoing) {
				PubElement linkElement = outgoing.addPubElement(outgoingLink.getType(), null);
				linkElement.addAttribute("type", outgoingLink.getFormat());
		    	linkElement.addPubElement("rrm:title", outgoingLink.getTitle());
		    
		    	// Decode the outgoing relation before publishing it
		    	String relation = UriUtil.decode(outgoingLink.getRelation());		    

				linkElement.addPubElement("rrm:relation", relation);
		    	if (outgoingLink.getAlternative() != null) {
		    		linkElement.addPubElement("rrm:alternative", outgoingLink.getAlternative());
		    	}
		    	linkElement.addPubElement("rrm:about", outgoingLink.getUri());
		    }
    	}
    	return tracability.getDocument();
    }

    /**
     * Hook that returns the artifact's document unchanged unless a subclass overrides it.
     */
    protected Document doSort(PubElement artifact) {
    	return artifact.getDocument();
    }
    
    /**
     * Wraps the rich-text copy in a new `ds:content` element and returns the inner output element,
     * not the content wrapper.
     */
    protected static final PubElement doContent(PubResourceContext context, PubElement artifact,
    		int index, Document srcDom,
    		String inputNamespace, String inputTag, String pathToResourceNodes,
    		String outputNamespace, String outputTag,
    		String resourceId, String projectArea) throws Exception {
		PubElement content = artifact.addPubElement("ds:content", null);
    	return(_doContent(context, content, index, srcDom,
        		inputNamespace, inputTag, pathToResourceNodes,
        		outputNamespace, outputTag,
        		resourceId, projectArea));
    }

    /**
     * Creates `outputNamespace:outputTag`, adds revision and styled attributes, then copies the
     * resource's rich-text children into the output namespace.
     */
    protected static final PubElement _doContent(PubResourceContext context, PubElement grandparent,
    		int index, Document srcDom,
    		String inputNamespace, String inputTag, String pathToResourceNodes,
    		String outputNamespace, String outputTag,
    		String resourceId, String projectArea) throws Exception {
		PubElement parent = grandparent.addPubElement(outputNamespace+":"+outputTag, null);
		
        // get artifact child elements in the given namespace that are in the rich text
        addArtifactAttributes(parent, index, srcDom, pathToResourceNodes);
        doContentAddAttribute(context, parent, resourceId, outputNamespace, projectArea);
		
        StringBuffer xPathQueryStringBuffer = new StringBuffer(pathToResourceNodes);
		xPathQueryStringBuffer.append("[position()=");
		xPathQueryStringBuffer.append(index+1);
		xPathQueryStringBuffer.append("]");
		xPathQueryStringBuffer.append("/*[local-name()='");
		xPathQueryStringBuffer.append(inputTag.toLowerCase());
		xPathQueryStringBuffer.append("']/");
		xPathQueryStringBuffer.append(inputNamespace.toLowerCase());
		xPathQueryStringBuffer.append(":*");
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, xPathQueryStringBuffer.toString());
		
		Document targetDOM = parent.getDocument();

		int nodeListLength = nodeList.getLength();
		for (int i=0; i<nodeListLength; i++)
		{
			Node node = nodeList.item(i);
			Node newNode = null;
			
			if (node.getNodeType() != Node.TEXT_NODE)
			{
				// The element is renamed into the output namespace by local name; only its
				// children are deep-copied, and the source element's own attributes are not
				// carried over.
				newNode = targetDOM.createElement(outputNamespace+":"+node.getLocalName());
				
				// The child list is taken before the rewrites below, but its length is read only
				// after them. Each rewrite runs on the source node before anything is cloned into
				// targetDOM.
				NodeList childNodeList = node.getChildNodes();							
					
				// replace empty p (paragraph) elements with h:br
				replaceEmptyParagraph(node);
				
				// convert ordered lists with nesting level > 1 to the correct numbering style
				convertNumberedLists(node);
					
				int childNodeListLength = childNodeList.getLength();
				for (int j=0; j<childNodeListLength; j++)
				{
					Node childNode = childNodeList.item(j);										
					// `importNode` is needed because the clone still belongs to srcDom and cannot
					// be appended to the target document directly.
					newNode.appendChild(targetDOM.importNode(childNode.cloneNode(true), true));
				}
			} else
				newNode = targetDOM.importNode(node.cloneNode(true), true);
				
			parent.appendNode(newNode);
		}
		
        return(parent);
    }
	
	// scan for empty paragraphs and replace them by a line break
	private static void replaceEmptyParagraph (Node node)
	{
		// Paragraphs count as empty only with no child nodes and empty text, so a paragraph
		// holding just whitespace text is kept.
		NodeList listsNodeList = PublishServiceUtil.xPathQuery(node, "//*[local-name()='p']");
		
		for (int k=0; k<listsNodeList.getLength(); k++)
		{
			Node listNode = listsNodeList.item(k);
			
			// if node has child nodes or the text content != "", leave untouched
			if ((listNode.hasChildNodes()) || !(listNode.getTextContent().equals("")))
				continue;
			
			// The `h:br` is created in the paragraph's own document, which `replaceChild` needs.
			Node brNode = listNode.getOwnerDocument().createElement("h:br");
			listNode.getParentNode().replaceChild(brNode, listNode);
		}
	}
	
	// set the type attribute of every numbered list (h:ol) according to
	// how deeply it is nested in other h:ol elements
	private static void convertNumberedLists (Node node)
	{
		// The nesting level counts consecutive ancestors whose name is exactly "h:ol", starting at
		// 1 for the list itself.
		NodeList listsNodeList = PublishServiceUtil.xPathQuery(node, "//*[local-name()='ol']");
	
		for (int k=0; k<listsNodeList.getLength(); k++)
		{
			Node listNode = listsNodeList.item(k);
			int nestingLevel = 1;
			
			Node parent = listNode.getParentNode();
			while (parent.getNodeName().equals("h:ol"))
			{
				nestingLevel++;
				parent = parent.getParentNode();
			}
	
			// 1 2 3 a b c i ii iii 1 2 3 ...
			String type = "1";
			// The cycle repeats every three levels: level 1 gives "1", level 2 gives "a", level 3
			// gives "i", and level 4 wraps back to "1".
			switch (nestingLevel % 3)
			{
			case 2:
				type = "a";
				break;
			case 0:
				type = "i";
				break;
			default:
				type = "1";
				break;
			}
			
			Attr attribute = node.getOwnerDocument().createAttribute("type");
			attribute.setValue(type);
			
			// `setNamedItem` replaces any existing `type` attribute on the list.
			listNode.getAttributes().setNamedItem(attribute);
		}
	}
	
	/**
	 * Writes one `outputNamespace:attribute` element for each resource attribute that has style
	 * data in its project area. It skips groups without a style, attributes without a style, and
	 * enum values that have no literal.
	 */
	protected static final void doContentAddAttribute(PubResourceContext context,
			PubElement parent, String resourceId, String outputNamespace, String projectArea) throws Exception {
		Map<String, AttributeGroupStyle> styleData = context.getAttributeGroupsData(projectArea, true);
        DescribeInfo info = context.getDescribeInfo(resourceId, true);
        for (Entry<String, Map<String, String>> groupEntry : info.groups.entrySet()) {
			String attributeGroupKey = groupEntry.getKey();
			AttributeGroupStyle style = styleData.get(attributeGroupKey);
			if (style == null) {
				continue;
			}
			
			for (Entry<String, String> attribEntry : groupEntry.getValue().entrySet()) {
				String attributeKey = attribEntry.getKey();
				String attributeValue = attribEntry.getValue();
				AttributeStyle attribute = style.attributes.get(attributeKey);
				if (attribute == null) {
					continue;
				}
				String group = style.displayName;
				String name = attribute.displayName;
				// Example: an attribute key "done" of type "Boolean" later gets the id
				// "done_boolean", and any enum gets the suffix "string".
				String attributeType = PubAttributeTypes.getTypeString(attribute.type);
				
				// If literal conversion fails skip this attribute.
				if (PubAttributeTypes.Enum.name().equals(attribute.type)) {
					// Enum values are stored as literal ids and published as their display literal
					// found through the style map.
					attributeValue = attribute.literals.get(attributeValue);
					if (attributeValue == null) {
						continue;
					}
				}
				
                    
				PubElement pubAttribute = parent.addPubElement(outputNamespace + ":" + "attribute", null);
				pubAttribute.addAttribute("key", attributeGroupKey);
				pubAttribute.addAttribute("group", group);
				pubAttribute.addAttribute("id", attributeKey + "_" + attributeType);
				pubAttribute.addAttribute("name", name);
				pubAttribute.addAttribute("value", attributeValue);
			}
		}
	}

	
	/**
	 * Finds the child resources under the parent's aggregated element and hands each one to the
	 * pub type's aggregated-content processor.
	 */
	protected static final PubElement doAggregatedContent(PubElement artifact, PubResourceContext context,
    		int index, 
			Document srcDom, PubType pubType,
			String resourceId, String projectArea) throws Exception {
		
		PubElement aggregatedContent = artifact.addPubElement("ds:aggregatedContent", null);
		
		StringBuffer stringBuffer = new StringBuffer("/resources/resource[position()=");
		stringBuffer.append(index + 1);
		stringBuffer.append("]/aggregated");
		// The child type's plural name is capitalised into the element name, for example "items"
		// becomes `aggregatedItemsContent`; an empty plural would make `substring(0,1)` throw.
		stringBuffer.append(pubType.childPubType.plural.substring(0,1).toUpperCase());
		stringBuffer.append(pubType.childPubType.plural.substring(1));
		stringBuffer.append("Content/resource");
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, stringBuffer.toString());
		
		if(nodeList != null) {
			int nodeListLength = nodeList.getLength();
			for (int i=0; i<nodeListLength; i++) {
				Element resourceElement = (Element) nodeList.item(i);
				pubType.pubAggregatedContentProcessor.doAggregatedContent(pubType, context,
						index, aggregatedContent, resourceElement, projectArea);
			}
        	
			return aggregatedContent;
		}

		return aggregatedContent;
	}
	
	/**
	 * Wrap the contents of a rich text field in an h:div if necessary 
	 * @param srcDom
	 * @param index
	 */
	protected static final void createDiv(Document srcDom, PubType pubType, int index, String pathToResourceNodes) {
		Element divElement = null;
		
		StringBuffer stringBuffer = new StringBuffer(pathToResourceNodes);
		stringBuffer.append("[position()=");
		stringBuffer.append(index + 1);
		stringBuffer.append("]/*[local-name()='");
		stringBuffer.append(pubType.singular.toLowerCase());
		stringBuffer.append("']");
		stringBuffer.append("/*[local-name()='");
		stringBuffer.append(pubType.richTextParent);
		stringBuffer.append("']");
		NodeList nodeList = PublishServiceUtil.xPathQuery(srcDom, stringBuffer.toString());

		if(nodeList != null && nodeList.getLength() > 0) {
			Node parent = nodeList.item(0);
			NodeList childNodeList = parent.getChildNodes();
    		
			if ((childNodeList == null) || (childNodeList.getLength() <= 0))
    			return;
    		
			int childNodesLength = childNodeList.getLength();
			for (int i=0; i<childNodesLength; i++) {
				Node childNode = childNodeList.item(i);
				if (childNode.getNodeType() == Node.TEXT_NODE) {
				} else {
					break;
				}
			}
    		
			// Create the <div> html element that wrapped around the unwrapped rich text
			divElement = srcDom.createElement("h:div");
			childNodesLength = childNodeList.getLength();
			for (int i=0; i<childNodesLength; i++) {
				Node childNode = childNodeList.item(i);
				getChildNodeRichText(srcDom, divElement, childNode);
			}
    		
			// Need to remove all of the child nodes as they have now been added to the <div>
			while (parent.getChildNodes().getLength() > 0) {
				Node child = parent.getFirstChild();
				parent.removeChild(child);
			}
    		
			// Attached the <div> as th single child node
			parent.appendChild(divElement);
		}
	}

	
	/**
	 * Simple function to convert the mark up in a rich text field to HTML.
	 * @param srcDom
	 * @param richTextNode
	 * @param node
	 */
	private static final void getChildNodeRichText(Document srcDom, Node richTextNode, Node node) {
		Node newRichTextNode = null;
		String nodeName = node.getNodeName();
		String localNodeName = node.getLocalName();
		// Text is trimmed on both ends, so spacing between adjacent inline elements is lost, and
		// whitespace-only text is dropped.
		if (node.getNodeType() == Node.TEXT_NODE) {
			// Don't add texts that have only white space character(s).
			if (node.getTextContent().trim().compareTo("") != 0) {
				richTextNode.appendChild(srcDom.createTextNode(node.getTextContent().trim()));
			}
		} else {
			if (nodeName.compareTo("h:h1") == 0 ||
					nodeName.compareTo("h:h2") == 0 ||
					nodeName.compareTo("h:h3") == 0 ||
					nodeName.compareTo("h:h4") == 0) {
				// headings are written as bold paragraphs
				Node nbp = srcDom.createElement("h:p");
				Node nbb = srcDom.createElement("h:b");
				newRichTextNode = richTextNode.appendChild(nbp);
				// Heading children are converted into the inner `h:b`, not into the paragraph.
				newRichTextNode = nbp.appendChild(nbb);
			} else if (nodeName.compareTo("h:a") == 0) {
				String nodeHref = "";
				String nodeTitle = "";
				// When the first child is text, node is switched to that text node, so the
				// recursion at the end finds no children. Otherwise href and title stay empty and
				// the anchor's own children are converted into the outer span.
				if (node.hasChildNodes() && node.getFirstChild().getNodeType() == Node.TEXT_NODE) {
					nodeHref = PublishServiceUtil.getNodeAttributeValue(node, "href");
					// if the URL starts with 'rrc', prefix it
					if (nodeHref.toLowerCase().startsWith("rrc")) {
						nodeHref = Config.getInstance().getRDMFrontSideURL() + "/" + "resources/" + nodeHref;
					}
					node = node.getFirstChild();
					// add a space around the title
					nodeTitle = new StringBuilder(" ").append(node.getTextContent()).append(" ").toString();
				}
				Element dummy = srcDom.createElement("h:span");
				Element uElement = srcDom.createElement("h:u");
				Element spanElement = srcDom.createElement("h:span");
				spanElement.setAttribute("style", "color:#0000ff;");
				uElement.appendChild(spanElement);
				Element aElement = srcDom.createElement("h:a"); 
				aElement.setAttribute("href", nodeHref);
				Text tElement = srcDom.createTextNode(nodeTitle);
				aElement.appendChild(tElement);
				spanElement.appendChild(aElement);
				dummy.appendChild(uElement);
				newRichTextNode = richTextNode.appendChild(dummy);
			} else if (nodeName.compareTo("h:img") == 0) {
				Element imgElement = srcDom.createElement("h:img");
				// `xmlsrc` is renamed to `src`. The copy must end up with a `src` attribute,
				// because the next line reads it without a null check.
				copyAttributes(node, imgElement, null, new String[]{"xmlsrc", "src"});
				imgElement.getAttributes().getNamedItem("src").setTextContent(imgElement.getAttributes().getNamedItem("src").getTextContent() + "?accept=none");
				newRichTextNode = richTextNode.appendChild(imgElement);
			} else if (nodeName.equals("rte:diagram") || nodeName.equals("rte:story")) {
				String rendering = PublishServiceUtil.getNodeAttributeValue(node, "rendering");
				// A non-empty rendering attribute is published as an image; otherwise the item
				// becomes a link built from its src and title.
				if (!"".equals(rendering)) {
					Element imgElement = srcDom.createElement("h:img");
					imgElement.setAttribute("src", rendering);
					newRichTextNode = richTextNode.appendChild(imgElement);
				} else {
					Element dummy = srcDom.createElement("h:span");
					Element uElement = srcDom.createElement("h:u");
					Element spanElement = srcDom.createElement("h:span");
					spanElement.setAttribute("style", "color:#0000ff;");
					uElement.appendChild(spanElement);
					Element aElement = srcDom.createElement("h:a"); 
					aElement.setAttribute("href", PublishServiceUtil.getNodeAttributeValue(node, "src"));
					Text tElement = srcDom.createTextNode(PublishServiceUtil.getNodeAttributeValue(node, "title"));
					aElement.appendChild(tElement);
					spanElement.appendChild(aElement);
					dummy.appendChild(uElement);
					newRichTextNode = richTextNode.appendChild(dummy);
				}
			} else if (nodeName.equals("rte:richtext")) {
				Element dummy = srcDom.createElement("h:span");
				Element uElement = srcDom.createElement("h:u");
				Element spanElement = srcDom.createElement("h:span");
				spanElement.setAttribute("style", "color:#0000ff;");
				uElement.appendChild(spanElement);
				Element aElement = srcDom.createElement("h:a"); 
				aElement.setAttribute("href", PublishServiceUtil.getNodeAttributeValue(node, "src"));
				Text tElement = srcDom.createTextNode(PublishServiceUtil.getNodeAttributeValue(node, "title"));
				aElement.appendChild(tElement);
				spanElement.appendChild(aElement);
				dummy.appendChild(uElement);
				newRichTextNode = richTextNode.appendChild(dummy);
			} else if (nodeName.compareTo("h:ul") == 0 || nodeName.compareTo("h:ol") == 0) {
				// Replace the first <p> child of each <li> by an <h:span> holding the <p>'s children.
				NodeList liNodeList = node.getChildNodes();
				if (liNodeList != null) {
					int liNodeListLength = liNodeList.getLength();
					
					for (int i=0; i<liNodeListLength; i++) {
						Node liNode = liNodeList.item(i);
						if (liNode.getNodeType() != Node.TEXT_NODE && "li".equals(liNode.getLocalName())) {
							NodeList liChildNodeList = liNode.getChildNodes();
							if (liChildNodeList != null) {
								int liChildNodeListLength = liChildNodeList.getLength();
								for (int j=0; j<liChildNodeListLength; j++) {
									Node liChildNode = liChildNodeList.item(j);
									if (liChildNode.getNodeType() != Node.TEXT_NODE && "p".equals(liChildNode.getLocalName())) {
										Element spanElement = srcDom.createElement("h:span");
										// Get the h:p 's children nodes and move them to the span so they don't vanish with the parent h:p
										NodeList liGrandChildNodeList = liChildNode.getChildNodes();
										if (liGrandChildNodeList != null) {
											while (liChildNode.hasChildNodes()){
												Node liGrandChildNode = liChildNode.getFirstChild();
												liChildNode.removeChild(liGrandChildNode);
												spanElement.appendChild(liGrandChildNode);
											}
										}
										liNode.insertBefore(spanElement, liChildNode);
										liNode.removeChild(liChildNode);
										
										// Only the first paragraph child of each item is replaced;
										// later paragraphs are copied unchanged.
										break;
									}
								}
							}
						}
					}
				}
			
				// The list element keeps its original qualified name and attributes, with rrc
				// references expanded by copyAttributes.
				Element oulElement = srcDom.createElement(node.getNodeName());
				copyAttributes(node, oulElement, null, null);
				newRichTextNode = richTextNode.appendChild(oulElement);
			} else if (localNodeName == null || (!localNodeName.equals("richtext") && !localNodeName.equals("diagram"))) {
				Element element = srcDom.createElement(node.getNodeName());
				copyAttributes(node, element, null, null);
				newRichTextNode = richTextNode.appendChild(element);
			}
		}
		
		// Nodes the branches above skip, such as whitespace text or richtext/diagram elements
		// with an unlisted prefix, leave newRichTextNode null; their children are not copied.
		if (newRichTextNode != null && node.hasChildNodes()) {
			NodeList childNodes = node.getChildNodes();
			int childNodesLength = childNodes.getLength();
			for (int i=0; i<childNodesLength; i++) {
				Node childNode = childNodes.item(i);
				getChildNodeRichText(srcDom, newRichTextNode, childNode);
			}
		}
	}
	
	/**
	 * Copies every attribute not listed in suppressNames, renaming it when it appears in
	 * substituteNames. That array holds old/new pairs in sequence, and the first matching pair
	 * wins.
	 */
	private static final void copyAttributes(Node sourceNode, Element targetElement,
    		String[] suppressNames, String[] substituteNames) {

    	NamedNodeMap attributes = sourceNode.getAttributes();
    	if (attributes != null) {
    		int attributesLength = attributes.getLength();
    		for (int i=0; i<attributesLength; i++) {
    			Attr attribute = (Attr)attributes.item(i);
    			String oldName = attribute.getName();
    			String newName = oldName;
    			
    			// don't propagate any suppressed attributes
    			if (suppressNames != null) {
    				boolean suppress = false;
    				for (int j=0; j<suppressNames.length; j++) {
    					if (oldName.compareTo(suppressNames[j]) == 0) {
    						suppress = true;
    						break;
    					}
    				}
    				if (suppress) {
    					continue;
    				}
    			}

    			// Here is where substitution of name happens
    			if (substituteNames != null) {
    				// The step of 2 reads the array as pairs, so `{"xmlsrc","src"}` renames xmlsrc
    				// to src.
    				for (int j=0; j<substituteNames.length; j+=2) {
    					if (oldName.compareTo(substituteNames[j]) == 0) {
    						newName = substituteNames[j+1];
    						break;
    					}
    				}
    			}
    			
    			String value = attribute.getValue();
    			// see if the name (i.e. "src") / value (i.e. "rrc5000") requires substitution
    			if ((newName.compareTo("src") == 0 || newName.compareTo("href") == 0) &&
    					value.startsWith("rrc")) {
    				try {
    					// see if the suffix is a valid id
    					Integer.parseInt(value.substring(3));
    					StringBuffer stringBuffer = new StringBuffer(Config.getInstance().getRDMFrontSideURL());
    					stringBuffer.append("/resources/");
    					stringBuffer.append(value);
    					value = stringBuffer.toString();
    				} catch (NumberFormatException nfe) {
    					// the suffix is not a valid id
    				}
    			} 
    			
    			targetElement.setAttribute(newName, value);
    		}    		
    	}
	}
}
