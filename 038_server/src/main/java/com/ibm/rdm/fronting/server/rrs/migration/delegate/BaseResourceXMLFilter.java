/*
 * Reads a resource's XML serialization as SAX events. It copies the identifier, title,
 * description, attribute values and links into the migration resource and artifact obtained
 * through getMigrationResource and getMigrationArtifact, and forwards the other events downstream.
 * Title, description, attribute-group, attribute and managed-requirement elements are consumed
 * here; the first four are also passed on only when the resource format is a graphical type, which
 * startDocument decides before any element arrives. Every other element goes through
 * updateElementContext, which keeps a stack of id-bearing elements, and updateArtifactLinks, which
 * turns references into LinkInfo entries tied to the innermost such element. The collected links
 * are read back through getProperty with PROP_ARTIFACT_LINKS.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;

/**
 * 
 * BaseResourceXMLFilter is a SAX XMLFilter that processes RRC 2.0 XML
 * serializations of resources. It handles resources whose content can be fully 
 * represented by the SAX model. <code>setContentHandler</code> should be called before
 * passing the filter to an XMLReader. A specialized MigrationDelegate should 
 * override this method to handle its artifact type serialization. 
 *
 */
class BaseResourceXMLFilter extends AbstractMigrationFilter {	

	/**
	 * An element that carried an id when it started; eltQName is kept so the matching end tag can
	 * pop it, and isArtifactRoot marks the root qNames listed in updateElementContext.
	 */
	static class Element  {
		String eltQName;
		String id;
		String name;
		boolean isArtifactRoot = false;
		
		public Element(String  eltQName, String id, String name) {
			this.eltQName = eltQName;
			this.id = id;
			this.name = name;
		}

		@Override
		public String toString() {
			return new StringBuilder("[qName: ").append(eltQName)
			.append(" id: ").append(id)
			.append(" name: ").append(name)
			.append("]").toString();
			
		}

		
	}
	
	/**
	 * One outgoing reference found in the document. element is the innermost id-bearing element
	 * when the reference was seen, or null for managed requirements or when the stack is empty;
	 * linkType defaults to Link and is overwritten to External or Embedding by the code that
	 * creates the entry.
	 */
	static class LinkInfo {
		Element element;
		String linkQName;
		URI linkTo;
		RRMType.WellKnownLinkType linkType = RRMType.WellKnownLinkType.Link;
		
		
		
		
		public LinkInfo(Element element, String linkQName, String linkTo) {
			this.element = element;
			this.linkQName = linkQName;
			try {
				// The raw value is path-encoded as UTF-8 before parsing, so spaces and other
				// characters not allowed in a URI path become percent escapes rather than making
				// URI.create throw; an encoding failure is rethrown unchecked.
				this.linkTo = URI.create(URIUtil.encodePath(linkTo, CharSet.Utf8.getJavaCanonicalForm()));
			} catch (URIException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public String toString() {
			return new StringBuilder("LinkInfo element: ").append(element.toString())
			.append(" linkQName: ").append(linkQName)
			.append(" linkTo: ").append(linkTo)
			.toString();
		}
		
		
	}
	
	static class CommentInfo {
		public String subject;
		public String body;
		
		public static CommentInfo create(String subject, String body) {
			CommentInfo commentInfo = new CommentInfo();
			commentInfo.subject = subject;
			commentInfo.body = body;
			return commentInfo;
		}
	}
	
	/**
	 * Maps namespace to location
	 */
	Map<String, String> locationLookup = new HashMap<String, String>();

	/**
	 * MigrationResource container object that holds resource descriptors
	 */
	BaseMigrationCommand.MigrationResource migrationResource = null;
	
	/**
	 * IInternalServiceExecutionContext for current request
	 */
	IInternalHttpServiceExecutionContext httpContext = null;
	
	/**
	 * titleLatch and descriptionLatch are true between the start and end tag of a title or
	 * description, so their characters are collected into stringContent; graphicalResourceLatch,
	 * set once in startDocument, decides whether the consumed elements are still forwarded
	 * downstream.
	 */
	boolean titleLatch = false;
	boolean descriptionLatch = false;
	boolean graphicalResourceLatch = false;
	
	/**
	 * Accumulated character content of title and description elements.
	 */
	StringBuilder stringContent = new StringBuilder();

	/**
	 * The stack of XML element representations.
	 */
	Stack<Element> elementStack = new Stack<Element>();
	
	/**
	 * Links gathered during the parse in document order; getProperty hands out this same list
	 * object.
	 */
	List<LinkInfo> artifactLinks = new ArrayList<LinkInfo>();
	
	MigrationArtifact artifact = null; 
	
	/**
	 * Creates the ResourceXMLFilter.
	 */
	public BaseResourceXMLFilter() {
		super();
	}

	/**
	 * Creates the ResourceXMLFilter with its XML parent reader
	 */
	public BaseResourceXMLFilter(XMLReader parent) {
		super(parent);
	}

	
	/**
	 * The identifier attribute, typed as xsd:int, is added before any element is seen; the
	 * graphical check must also run here because every later element event reads
	 * graphicalResourceLatch.
	 */
	@Override
	public void startDocument() throws SAXException {
		// the resource identifier is recorded as an artifact attribute
		getMigrationArtifact().addAttrVal(
				new Attribute(
						getAttributeDefinitionUrl(RRMType.WellKnownAttributeDefinition.Identifier),
						extractResourceIdentifier(),
						XSDDatatype.XSDint
				)
		);
		
		// allow contents of graphical artifacts
		if (this.isGraphicalArtifact(getMigrationResource())) {
			graphicalResourceLatch = true;
		}
		super.startDocument();
	}
	
	/**
	 * Answers PROP_ARTIFACT_LINKS with the live list, so a caller sees every link added up to that
	 * point; any other name falls through to the parent.
	 */
	@Override
	public Object getProperty(String name) throws SAXNotRecognizedException,
			SAXNotSupportedException {
		if (IResourceMigrationFilter.PROP_ARTIFACT_LINKS.equals(name)) {
			return this.artifactLinks;
		}		
		return super.getProperty(name);
	}



	/***************************************
	 * ContentHandler Interface Methods	   *
	 ***************************************/
	
	
	
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		
		// Title and description only raise a latch here; their text is stored when the end tag
		// arrives. Like the attribute branches below, they reach the downstream handler only for
		// graphical resources.
		if (RRC20toRRS30MigrationDelegate.DCQName.TITLE.equals(qName)) {
			titleLatch = true;
			if (graphicalResourceLatch){
				super.startElement(uri, localName, qName, attributes);
			}
		} else if (RRC20toRRS30MigrationDelegate.DCQName.DESCRIPTION.equals(qName)) {
			descriptionLatch = true;
			if (graphicalResourceLatch){
				super.startElement(uri, localName, qName, attributes);
			}			
		} else	if (RRC20toRRS30MigrationDelegate.AttributeQName.ATTRIBUTE_GROUP.equals(qName)) {
			String keyValue = attributes.getValue(RRC20toRRS30MigrationDelegate.QName.KEY.toString());
			
			// All attribute group keys are folded into one describe entry: the first group creates
			// it with its key and later ones append with a comma, so keys A then B give the value
			// "A,B".
			DescribeEntry describeEntry = getMigrationResource().getDescribeEntry(RRC20toRRS30MigrationDelegate.AttributeQName.ATTRIBUTE_GROUP.toString());
			if (describeEntry == null) {
				getMigrationResource().addDescribeEntry(DescribeEntry.BINDING_TYPE.LITERAL, null, RRC20toRRS30MigrationDelegate.AttributeQName.ATTRIBUTE_GROUP.toString(), keyValue, 
						XSDDatatype.XSDstring.getURI());
			} else {
				StringBuilder builder = new StringBuilder(String.valueOf(describeEntry.getValue()));
				builder.append(",").append(keyValue);
				describeEntry.setValue(builder.toString());
			}
			if (graphicalResourceLatch) {
				super.startElement(uri, localName, qName, attributes);
			}
		} else	if (qName.startsWith("attribute:")) {
			// Each attribute element becomes its own literal describe entry in the ATTRIBUTE_VALUE
			// namespace, with its key attribute as the name and its value attribute as the value.
			String keyValue = attributes.getValue(RRC20toRRS30MigrationDelegate.QName.KEY.toString());
			String valueValue = attributes.getValue(RRC20toRRS30MigrationDelegate.QName.VALUE.toString());
			
			getMigrationResource().addDescribeEntry(
					DescribeEntry.BINDING_TYPE.LITERAL, 
					RRC20toRRS30MigrationDelegate.ATTRIBUTE_VALUE, 
					keyValue, 
					valueValue, 
					XSDDatatype.XSDstring.getURI());
			if (graphicalResourceLatch) {
				super.startElement(uri, localName, qName, attributes);
			}
				
		}   else if (RRC20toRRS30MigrationDelegate.RequirementQName.MANAGED_REQUIREMENT.equals(qName)) {

			// managed requirements are recorded as external links
			String linkValue = attributes.getValue(RRC20toRRS30MigrationDelegate.RequirementQName.LINK_TO_REQPRO.toString());
			
			// decode link value 
			try {
				// The link is URL-decoded here and path-encoded again in LinkInfo, so an escape
				// such as %20 decodes to a space and is encoded back to %20 instead of becoming
				// %2520.
				linkValue = URLDecoder.decode(linkValue, CharSet.Utf8.getJavaCanonicalForm());
			} catch (UnsupportedEncodingException e) {
				// linkValue unchanged, let's optimistically continue
			} 
			
			// Managed requirements belong to no enclosing element, and their start tag is never
			// forwarded.
			LinkInfo linkInfo = new LinkInfo(null, qName, linkValue);
			linkInfo.linkType = RRMType.WellKnownLinkType.External;
			artifactLinks.add(linkInfo);
		} else {
			// The stack is updated before links are extracted, so an id-bearing element's own
			// references are attributed to that element itself.
			updateElementContext(uri, localName, qName, attributes);
			updateArtifactLinks(uri, localName, qName, attributes);
			super.startElement(uri, localName, qName, attributes);
		}	
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// The text collected since the start tag becomes both a dcterms title describe entry and
		// the Title attribute; the buffer is cleared afterwards so the next title or description
		// starts empty.
		if (RRC20toRRS30MigrationDelegate.DCQName.TITLE.equals(qName)) {
			titleLatch = false;
			
			getMigrationResource().addDescribeEntry(
					DescribeEntry.BINDING_TYPE.LITERAL, 
					DCTerms.NS, 
					DCTerms.title.getLocalName(), 
					stringContent.toString(), 
					XSDDatatype.XSDstring.getURI());
			
			// dc(mapped into rrm):title
			getMigrationArtifact().addAttrVal(
					new Attribute(getAttributeDefinitionUrl(RRMType.WellKnownAttributeDefinition.Title), 
							      stringContent.toString()));
			
			
			stringContent.setLength(0);
			if (graphicalResourceLatch){
				super.endElement(uri, localName, qName);
			}
			
			
		} else if (RRC20toRRS30MigrationDelegate.DCQName.DESCRIPTION.equals(qName)) {
			descriptionLatch = false;
			
			getMigrationResource().addDescribeEntry(
					DescribeEntry.BINDING_TYPE.LITERAL, 
					DCTerms.NS, 
					DCTerms.description.getLocalName(), 
					stringContent.toString(), 
					XSDDatatype.XSDstring.getURI());
			
			
			// dc(mapped into rrm):description
			getMigrationArtifact().addAttrVal(
					new Attribute(getAttributeDefinitionUrl(RRMType.WellKnownAttributeDefinition.Description), 
							      stringContent.toString()));

			stringContent.setLength(0);

			if (graphicalResourceLatch){
				super.endElement(uri, localName, qName);
			}
		} else 	if (RRC20toRRS30MigrationDelegate.AttributeQName.ATTRIBUTE_GROUP.equals(qName)
				|| qName.startsWith("attribute:")) {
			if (graphicalResourceLatch) {
				super.endElement(uri, localName, qName);
			}
		} else if (RRC20toRRS30MigrationDelegate.RequirementQName.MANAGED_REQUIREMENT.equals(qName)) {
			// managed requirement start tags are not forwarded, so neither are their end tags
		} else {
			// Pops the stack only when the top element has this qName; elements without an id were
			// never pushed, so their end tags normally leave the stack alone.
			updateElementContext(uri, localName, qName);
			super.endElement(uri, localName, qName);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		
		// Text inside a title or description is buffered; SAX may deliver it in several chunks,
		// hence append rather than assign. Text outside those elements passes straight through.
		if (titleLatch || descriptionLatch) {
			stringContent.append(ch, start, length);
			if (graphicalResourceLatch){
				super.characters(ch, start, length);
			}
		} else {
			super.characters(ch, start, length);
		}

	}
	
	/**
	 * Processes XML elements for interesting resource content. Elements carrying
	 * an identifier are pushed onto the element stack.
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes
	 */
	protected void updateElementContext(String uri, String localName,
			String qName, Attributes attributes) {
		
		// Name and id are looked up under fixed attribute names, first match wins; only elements
		// with an id are pushed, so the stack holds the chain of identified ancestors.
		String elementName = extractElementName(attributes);
		String elementId = extractElementId(attributes);
		
		
		if (elementId != null) {
			
			Element element = new Element(qName, elementId, elementName);
			// These qNames mark the root element of an artifact's content.
			if (
					"story:Document".equals(qName)
					||
					"flow:Diagram".equals(qName)
					||
					"sketch:Diagram".equals(qName)
					||
					"part:Diagram".equals(qName)
					||
					"usecasecontext:usecasecontext".equals(qName)
					||
					"bpmn20:definitions".equals(qName)
			) {
				element.isArtifactRoot = true;
			}
			
			// collaboration diagrams are marked with a collaboration process type
			if ("bpmn20:collaboration".equals(qName)){
				
				// A bpmn20:collaboration with an id adds a processType describe entry with the
				// literal value collaboration; one without an id adds nothing, since this check
				// sits inside the id test.
				getMigrationResource().addDescribeEntry(
						DescribeEntry.BINDING_TYPE.LITERAL, 
						null, 
						"processType", 
						"collaboration",
						null);
			}
				
			
			elementStack.push(element);
		}
	
		
	}

	protected void updateElementContext(String uri,
			String localName, String qName) {
		if (!elementStack.isEmpty()) {
			Element elt = elementStack.peek();
			if (elt.eltQName.equals(qName)) {
				elementStack.pop();
			}
		}
		
		
	}
	/**
	 * Tries base:name, then bpmn20:name, then extensions:name, and returns null when none is
	 * present.
	 */
	protected String extractElementName(Attributes attributes) {
		String elementName = attributes
				.getValue("base:name");
		if (elementName == null) {
			elementName = attributes
					.getValue("bpmn20:name");
			if (elementName == null) {
				elementName = attributes
						.getValue("extensions:name");
			}
		}
		return elementName;
	}

	/**
	 * Drops the first three characters of resourceId and returns the rest; resourceId must be at
	 * least three characters long or substring throws.
	 */
	protected String extractResourceIdentifier() {
		return getMigrationResource().resourceId.substring(3);
	}

	/**
	 * Checks base:id, bpmn20:id, id, key and extensions:id in that order and returns the first
	 * value present, or null.
	 */
	protected String extractElementId(Attributes attributes) {
		String elementId = attributes
				.getValue("base:id");
		if (elementId == null) {
			elementId = attributes
					.getValue("bpmn20:id");
			if (elementId == null) {
				elementId = attributes
						.getValue("id");
				if (elementId == null) {
				elementId = attributes
						.getValue("key");
					if (elementId == null) {
						elementId = attributes
								.getValue("extensions:id");
					}
				}
			}
		}
		return elementId;
	}
	
	/**
	 * One start tag can yield two links: an Embedding one from extractDomainLinkReference and a
	 * plain Link from an href attribute, so usecasecontext actor and usecase elements with an href
	 * produce both.
	 */
	protected void updateArtifactLinks(String uri,
			String localName, String qName, Attributes attributes) {
		
		extractDomainLinkReference(uri, localName, qName, attributes);
		
		// create artifact link if 'href' content exists
		String href = attributes.getValue("href");
		if (href != null) {
			Element elt = null;
			if (!elementStack.isEmpty()) {
				elt = elementStack.peek();
			}
			LinkInfo linkInfo = new LinkInfo(elt, qName, href);
			artifactLinks.add(linkInfo);
		}
	}

	/**
	 * Each listed qName names the attribute that holds its reference; the chosen value, when
	 * non-null, becomes an Embedding link attached to the innermost id-bearing element.
	 */
	protected void extractDomainLinkReference(
			String uri, String localName, String qName,
			Attributes attributes) {
		
		// create artifact link for embedding element reference
		String href = null;
		Element elt = null;
		if (!elementStack.isEmpty()) {
			elt = elementStack.peek();
		}

		if ("usecasecontext:actor".equals(qName) || 
			"usecasecontext:usecase".equals(qName)) {
			href = attributes.getValue("href");

		} else if ("ui:UserImage".equals(qName)) {
			href = attributes.getValue("src");
			
		} else if ("part:Reuse".equals(qName)){
			String ref = attributes.getValue("ref");
			if (ref != null) {
				// Keeps the part before any '#': ref "a/b#x" gives "a/b", and a ref without '#' is
				// used whole.
				href = ref.split("#")[0];
			}
			
		} else if ("sketch:Diagram".equals(qName) ||
				"story:frame".equals(qName)) {
			// use the master URL, keeping only the part before the fragment
			href = attributes.getValue("master");
			// Unlike part:Reuse, a master value without '#' yields no link: "a/b#x" gives "a/b",
			// but "a/b" gives null.
			if (href != null) {
				String[] parts = href.split("#");
				href = parts.length > 1 ? parts[0] : null;
			}
		} 
		else if ("flow:UIActivity".equals(qName)) {
			href = attributes.getValue("path");
		} 
		else if ("bpmn20:import".equals(qName)) {
			// Only BPMN 2 imports are recorded, and they create no link themselves.
			if ("http://www.omg.org/bpmn20".equals(attributes.getValue("bpmn20:importType"))) {
				// collect mapping of bpmn 2 resource import for use in callActivity resolution
				String namespace = attributes.getValue("bpmn20:namespace");
				String location = attributes.getValue("bpmn20:location");
				// extract content identifier for artifact
				namespace = namespace.substring(namespace.lastIndexOf("/") + 1);
				locationLookup.put(namespace, location);
			}
		} 
		else if ("bpmn20:callActivity".equals(qName)) {
			// resolve the calledElement reference via the imported location,
			// using the part before the first ':'
			href = attributes.getValue("bpmn20:calledElement");
			// A calledElement of "abc:Proc" is looked up as "abc"; the matching import must come
			// earlier in the document, otherwise the lookup gives null and no link is made.
			if (href != null) {
				href = href.split(":")[0];
				href = locationLookup.get(href);
			}
		}
		if (href != null) {
			LinkInfo linkInfo = new LinkInfo(elt, qName, href);
			linkInfo.linkType = RRMType.WellKnownLinkType.Embedding;
			artifactLinks.add(linkInfo);
		}
	}

	/**
	 * Reads the resource's described format, maps it to a known content type and checks it against
	 * the graphical types; an unrecognised format counts as not graphical.
	 */
	private boolean isGraphicalArtifact(BaseMigrationCommand.MigrationResource migrationResource) {
		String format = migrationResource.describedMap.get("format").getValue();
		HttpContentTypes type = HttpContentTypes.findByMimeTypeLiteral(format);
		if (type == null) {
			return false;
		}

		return RRC20toRRS30MigrationDelegate.GRAPHICAL_ARTIFACT_TYPES.contains(type);

	}


	


}
