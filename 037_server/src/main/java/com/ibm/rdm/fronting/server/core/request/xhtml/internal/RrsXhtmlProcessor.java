package com.ibm.rdm.fronting.server.core.request.xhtml.internal;

import com.hp.hpl.jena.rdf.arp.DOM2Model;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.request.xhtml.XhmlDtdEntityResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.URIUtil;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public class RrsXhtmlProcessor {

    
    public static enum ValidationPolicy {useSchema,noValidation}
    private List<XmlValidationError> errors = new ArrayList<XmlValidationError>();
    
    private XhtmlLinkFilter defaultLinkFilter = null;
    private static final String RRC_PRESERVE_ABOUT = "rrc_preserve_about";

    //Set of Schema Locations used during validation.
    private static final String rrsXhtmlSchemaPath  = "/com/ibm/rdm/fronting/server/core/request/xhtml/rrsSubsetXhtmlSchema.xsd";
    private static final String xmlSchemaPath  = "/com/ibm/rdm/fronting/server/core/request/xhtml/xml.xsd";

    /**
     * Loaded Schemas
     */
    private static Schema validationSchema; 
    private static SAXException initException;
    
    static {
        // The XML schema comes first, so the xml: attributes that the subset schema refers to are
        // already defined when it loads.
        SchemaFactory factory = SchemaFactory.newInstance(javax.xml.XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Source[] schemas = new Source[]{getXMLSchema(),getRRSXhtmlSubsetSchema()};

        try {
            validationSchema = factory.newSchema(schemas);
        } catch (SAXException e) {
            // A schema failure is kept here rather than thrown from the static block, so that
            // every constructor call fails with it as the cause.
            initException = e;
        }
    }
    

    public RrsXhtmlProcessor() throws SAXException {
        super();
        // Construction fails every time if the schemas could not be loaded, so no instance ever
        // runs without a schema.
        if(null != initException ) {
            throw new SAXException( "Exception during static initialization.", initException );
        }
    }

    /**
     * Process a stream of SCA using a rrs subset of the xhtml schema
     * @param requestContenStream - a stream of xhtml content
     * @param baseResourceUrl - the resource URL associated with this XHTML document.
     * @return A ByteArrayOutputStream containing the processed (no validation problems found) XHTML
     * @throws Exception
     */
    public ByteArrayOutputStream processRequest(InputStream requestContenStream, String baseResourceUrl) 
                                                                       throws Exception {

        return processContentInternal(requestContenStream, baseResourceUrl,XhtmlLinkFilter.LinkStyle.relative,ValidationPolicy.useSchema);
    }
    public Model processModelRequest(InputStream requestContenStream, String baseResourceUrl) 
            throws Exception {

        return processContentInternalModel(requestContenStream, baseResourceUrl,XhtmlLinkFilter.LinkStyle.relative,ValidationPolicy.useSchema);
    }
    
    /**
     * Convert the links in the file to the supplied link type.
     * @param xmlContentStream - a stream or reader of xhtml content
     * @param baseResourceUrl - the resource URL associated with this XHTML document.
     * @param linkStyle - the type of link accepted in the new document
     * @param validationPolicy 
     * @return A String containing the processed XHTML without an XML declaration
     * @throws Exception
     */
    
    public String convertLinks(Object xmlContentStream, String baseResourceUrl,XhtmlLinkFilter.LinkStyle linkStyle, ValidationPolicy validationPolicy) 
   throws Exception  {
    	StringWriter stringWriter = new StringWriter();
    	StreamResult result = new StreamResult(stringWriter);
    	transform(xmlContentStream, baseResourceUrl, linkStyle, validationPolicy, result, true);
    	return stringWriter.getBuffer().toString();
    }

    /**
     * Input Stream must be a stream or reader
     * When this method returns the stream or reader may be in an unknown state (e.g closed) it should not be relied upon.
     * @param xmlInputStream
     * @param baseResourceUrl
     * @throws Exception
     */
    public void validate(Object xmlInputStream, String baseResourceUrl) throws Exception {
    	transform(xmlInputStream, baseResourceUrl, XhtmlLinkFilter.LinkStyle.preserve, ValidationPolicy.useSchema, new SAXResult(new DefaultHandler()), false);
    }

    public  Model validateAndBuildModel(Object xmlInputStream, String baseResourceUrl) throws Exception {
    	
		// The query part is cut off so that about attributes and the model base use only the path.
		// Here a null URL throws, unlike in processContentInternalModel.
		if (baseResourceUrl.contains("?")) { //$NON-NLS-1$
			String[] uriQuerySplit = baseResourceUrl.split("\\?"); //$NON-NLS-1$
			baseResourceUrl = uriQuerySplit[0];
		}
    	DocumentBuilderFactory docFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        // External entities are turned off on the builder that creates the target DOM, in the same
        // way as on the SAX parser.
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
    	
    	Document document = docFactory.newDocumentBuilder().newDocument();
    	DOMResult result = new DOMResult(document);
    	transform(xmlInputStream, baseResourceUrl, XhtmlLinkFilter.LinkStyle.preserve, ValidationPolicy.useSchema, result, false);
    	return buildModel(baseResourceUrl, document);
    }
    
    /**
     * Process a stream of HTML using a rrs subset of the xhtml schema, keeping the links untouched
     * @param requestContenStream - a stream of xhtml content
     * @param baseResourceUrl - the resource URL associated with this XHTML document.
     * @return A ByteArrayOutputStream containing the processed (no validation problems found) XHTML
     * @throws Exception
     */
    public ByteArrayOutputStream processRequestPreserveLinks(InputStream requestContenStream, String baseResourceUrl)
    throws  Exception {
        return processContentInternal(requestContenStream, baseResourceUrl,XhtmlLinkFilter.LinkStyle.preserve,ValidationPolicy.useSchema);
    }

    public Model processModelRequestPreserveLinks(InputStream requestContenStream, String baseResourceUrl)
    throws Exception {
        return processContentInternalModel(requestContenStream, baseResourceUrl,XhtmlLinkFilter.LinkStyle.preserve,ValidationPolicy.useSchema);
    }
    
    /**
     * Process xhtml response stream
     * @param responseContentStream - a stream of xhtml content
     * @param baseResourceUrl - the resource URL associated with this XHTML document.
     * @return A ByteArrayOutputStream containing the processed XHTML
     * @throws Exception
     */
    public ByteArrayOutputStream processResponse(InputStream responseContentStream, String baseResourceUrl) 
    throws Exception {
        return processContentInternal(responseContentStream, baseResourceUrl, XhtmlLinkFilter.LinkStyle.absolute,ValidationPolicy.noValidation);
    }

    public Model processModelResponse(InputStream responseContentStream, String baseResourceUrl)
    throws Exception {
        return processContentInternalModel(responseContentStream, baseResourceUrl, XhtmlLinkFilter.LinkStyle.absolute,ValidationPolicy.noValidation);
    }

    
    /**
     * Process a stream of xhtml response content keeping the links untouched
     * @param responseContentStream - a stream of xhtml content
     * @return A ByteArrayOutputStream containing the processed XHTML
     * @throws Exception
     */
    public ByteArrayOutputStream processResponsePreserveLinks(InputStream responseContentStream) 
    throws Exception {
        return processContentInternal(responseContentStream, null,XhtmlLinkFilter.LinkStyle.preserve, ValidationPolicy.noValidation);
    }
    
    public Model processModelResponsePreserveLinks(InputStream responseContentStream, String baseResourceUrl) 
    throws Exception {
        return processContentInternalModel(responseContentStream, baseResourceUrl, XhtmlLinkFilter.LinkStyle.preserve, ValidationPolicy.noValidation);
    }

    /**
     * Transform a stream of xhtml content into text, using the supplied
     * charset and locale.
     * @param xmlContentStream - a stream of xml content
     * @param baseResourceUrl - the resource URL associated with this XHTML document.
     * @param charSet   - charset to be used to declare in produced stream
     * @param locale  - selected locale
     * @return A ByteArrayOutputStream containing the text output
     * @throws Exception
     */
    public ByteArrayOutputStream transformToText(InputStream xmlContentStream, String baseResourceUrl,
            CharSet charSet, Locale locale) throws Exception {
        
        // The input is always decoded as UTF-8, whatever it declares; charSet only affects the
        // output.
        InputStreamReader inputStreamReader = new InputStreamReader(xmlContentStream,
                CharSet.Utf8.getJavaCanonicalForm());
        
        try {            
            RrsXhtmlToTextTransformer textTranformer = 
                    new RrsXhtmlToTextTransformer(charSet, locale, 70);
            
            XMLReader parser = XMLReaderFactory.createXMLReader();
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setContentHandler(textTranformer);
            parser.setEntityResolver(new XhmlDtdEntityResolver());
            parser.parse(new InputSource(inputStreamReader));
            
            return textTranformer.getOutputStream();
            
        } finally {
            
            // The reader is closed even when parsing fails, and closing it also closes the
            // caller's stream.
            if(inputStreamReader != null) {
                inputStreamReader.close();
            }
        }            
    }

    public static Source getRRSXhtmlSubsetSchema(){
        return new StreamSource(RrsXhtmlProcessor.class.getResourceAsStream(rrsXhtmlSchemaPath));
    }


    public static Source getXMLSchema(){
        return new StreamSource(RrsXhtmlProcessor.class.getResourceAsStream(xmlSchemaPath));
    }

    /**
     * @return true if there were any failures during validation
     */
    public boolean hasErrors() {
        // This reports errors from the last transform only, because transform clears the list at
        // its start.
        if(errors.size() > 0){
            return true;
        }

        return false;
    }

    /**
     * Return all the errors from the last transformation. 
     * @return an unmodifiable list of {@link XmlValidationError}.
     */
    public List<XmlValidationError> getErrors() {
        return Collections.unmodifiableList(errors);
    }


    
    /**
     * Transform the input and append it to the result.
     * Use the {ValidationPolicy} to decide to filter through the {@link XhtmlXsdErrorTrackingFilter} or not.
     * @param requestContenStream - a stream of xml content
     * @param baseResourceUrl - the resource URL associated with this XHTML document.
     * @param validationPolicy - use {@link XhtmlXsdErrorTrackingFilter} or not to validate the input.
     * @throws Exception
     */
    private void transform(Object requestContenStream, String baseResourceUrl, XhtmlLinkFilter.LinkStyle requiredLinkStyle,ValidationPolicy validationPolicy, Result result,boolean omitXML) throws Exception {
        // Errors belong to the last transformation only, so this instance keeps state between
        // calls and one instance should not be used by two threads at once.
        if(errors.size() >0) {
            errors.clear();
        }

        SAXParser saxParser = getParserBasedOn(validationPolicy);

        // Get a XMLReader for parsing RRS XHTML.  This validates against the
        // schema when the validation policy asks for it.
        XMLReader source = null;
        // With preserve, the raw parser reader is used and no link filter runs, so baseResourceUrl
        // is not used for links.
        if (XhtmlLinkFilter.LinkStyle.preserve == requiredLinkStyle){
            source = saxParser.getXMLReader();
        } else {
        XhtmlLinkFilter linkFilter = null;
        // This linkFilter has the ability to transform all RRM style uris (eg http://xxx/requirement/123) 
        //  into relative URIs  (eg 123 or ./123) or absolute uris eg (/rm/operations/123)
        if (defaultLinkFilter != null) {
        	linkFilter  = defaultLinkFilter;
        } else {
        	linkFilter = new XhtmlLinkFilter(baseResourceUrl, requiredLinkStyle);
        }
        // The order of the chain is parser, then link filter, then error tracker, then
        // NamespaceRepair, so repair sees the output of every earlier stage.
        linkFilter.setParent(saxParser.getXMLReader());
        source = linkFilter;
        }
        
        // The errorTrackingFilter will pickup any DTD or missing Namespaces.
        // When used in conjunction with a schema these issues will be caught.
        XmlProcessingErrorListener xmlProcessingErrorListener = new XmlProcessingErrorListener();
        XhtmlXsdErrorTrackingFilter errorTracker = null;
        // The error tracker is only added when validating; with noValidation, schema and DTD
        // problems are not collected.
        if (validationPolicy == ValidationPolicy.useSchema ) { 
            errorTracker = new XhtmlXsdErrorTrackingFilter();
            errorTracker.setParent(source);
            errorTracker.setEntityResolver( new XhmlDtdEntityResolver() );
            source = errorTracker;
        }
        
        // this filter should ensure that the xml namespace prefix is used.
        XMLReader repair = new NamespaceRepair();
        ((XMLFilter) repair).setParent(source);
        if (errorTracker != null) {
            // the outermost filter is the one parsed: it hands the filters below it its own
            // resolver, so the tracker's resolver (DTDs and entities from this bundle) goes here
            repair.setEntityResolver(errorTracker.getEntityResolver());
        }
        source = repair;

        SAXTransformerFactory stf = (SAXTransformerFactory) TransformerFactory.newInstance();
        Transformer contentTransform = stf.newTransformer();
        // Only convertLinks asks to omit the declaration; the other callers keep it.
        if (omitXML) {
        	contentTransform.setOutputProperty(javax.xml.transform.OutputKeys.OMIT_XML_DECLARATION, "yes");
        }
        contentTransform.setErrorListener(xmlProcessingErrorListener );

        InputSource contentSrc = null;
        // Any other input type is rejected before parsing, so validate and convertLinks fail early
        // on it.
        if (requestContenStream instanceof InputStream) {
        	contentSrc = new InputSource((InputStream)requestContenStream);
        } else if (requestContenStream instanceof Reader) {
        	contentSrc = new InputSource((Reader)requestContenStream);
        } else {
        	throw new IllegalArgumentException("input must be stream or reader");
        }
        SAXSource transformSource = new SAXSource(source, contentSrc);
        // A fatal parse error is recorded as a validation error rather than thrown, so callers
        // must check hasErrors(). Other transformer failures are dropped here.
        try { 
        	contentTransform.transform(transformSource, result);
        } catch (TransformerException ex){
            if(ex.getException() instanceof SAXParseException){
                errors.add(new XmlValidationError( ex ));
            } 
        }
        // Collect the errors reported by the tracker and the listener
        if (errorTracker != null) {
            errors.addAll(errorTracker.getErrors());
        }
        errors.addAll(xmlProcessingErrorListener.getErrors());
    }

    /**
     * Return a model containing the content from the stream as Model
     * @param requestContenStream - a stream of xhtml content
     * @param baseResourceUrl - the resource URL associated with this XHTML document.
     * @param requiredLinkStyle - whether to preserve, rewrite the links to be rrm relative or rrm absolute 
     * @param validationPolicy - use {@link XhtmlXsdErrorTrackingFilter} or not to validate the input.
     * @return A Model built from the processed (or not) XHTML
     * @throws Exception
     */
    private Model processContentInternalModel(InputStream requestContenStream, String baseResourceUrl, XhtmlLinkFilter.LinkStyle requiredLinkStyle,ValidationPolicy validationPolicy) throws Exception {
    	
    	// A null base URL is allowed here and is passed on to transform and buildModel.
    	if (baseResourceUrl != null && baseResourceUrl.contains("?")) { //$NON-NLS-1$
			String[] uriQuerySplit = baseResourceUrl.split("\\?"); //$NON-NLS-1$
			baseResourceUrl = uriQuerySplit[0];
		}

    	DocumentBuilderFactory docFactory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
        docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        docFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);

    	Document document = docFactory.newDocumentBuilder().newDocument();
    	DOMResult result = new DOMResult(document);
    	transform(requestContenStream, baseResourceUrl, requiredLinkStyle, validationPolicy,result,false);
    	return buildModel(baseResourceUrl, document);
    }

    public static String xmlToString(Node node) {
        try {
            Source source = new DOMSource(node);
            StringWriter stringWriter = new StringWriter();
            Result result = new StreamResult(stringWriter);
            TransformerFactory factory = TransformerFactory.newInstance();
            Transformer transformer = factory.newTransformer();
            transformer.transform(source, result);
            return stringWriter.getBuffer().toString();
        } catch (TransformerConfigurationException e) {
            // Errors are printed and null is returned, so callers must handle null.
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Now at this point we have a bunch of cleaned up and validated content
	 * Now we need to mix together a bunch of different operations to make sure it is
	 * handled well.
	 * 1 - Set all about attributes to the base resource URL
	 * 2 - Remove all the nodes defined as literals (eg the parseType = literal)
	 * 3 - Load the model from the document.
	 * 4 - Clear the document contents.
	 * 5 - After a model is built put the removed literals back in.
     */
	private Model buildModel(String baseResourceUrl, Document document)
			throws XPathExpressionException, SAXParseException,
			URISyntaxException {

		// 1 
        NodeList list = findNodes(document, "//*/@*[local-name()='about']"); //$NON-NLS-1$
        // Every about attribute is overwritten, so all descriptions in the document describe the
        // base resource.
        for ( int i=0; i<list.getLength(); i++ ){
        	Attr attr = (Attr) list.item(i);
        	attr.setNodeValue(baseResourceUrl);
        }
        // 2
        List<Node> literalNodes = detachNodes(document,"//*[local-name()='hasAttrVal' and descendant::*[local-name()='value']/@*[local-name()='parseType']='Literal']");
		literalNodes.addAll(detachNodes(document,"//*[@*[local-name()='parseType']='Literal']"));
        // 3
		Model model = loadModelFromDocument(baseResourceUrl, document);
		// 4
		// lastly tidy up the document to avoid high memory use.
		// delete the document contents.
		Range dispose = ((DocumentRange)document).createRange(); // Safe with a DOMResult.
		dispose.selectNodeContents(document);
		dispose.deleteContents();
		// no longer need the document, everything went to memory model.
		// 5
		putbackLiterals(baseResourceUrl, literalNodes, model);
		return model;
	}

	private void putbackLiterals(String baseResourceUrl, List<Node> literalNodes,
			Model model) throws URISyntaxException {
		for (int i=0; i<literalNodes.size(); i++ ) {
			Node node = literalNodes.get(i);
			// getAttribute gives an empty string when the attribute is absent, and then the base
			// resource is used.
			String preserve = ((Element)node).getAttribute(RRC_PRESERVE_ABOUT);
			Resource baseResource;
			// getAttribute returns an empty string when the attribute is absent
			if (preserve == null || preserve.isEmpty()) {
				baseResource = model.getResource(baseResourceUrl);
			} else {
				baseResource = model.getResource(preserve);
			}
			Property containerProperty = model.createProperty(node.getNamespaceURI(),node.getLocalName());
            Attr parseType = ((Element)node).getAttributeNodeNS(XmlNamespaces.Rdf.getURL(),
                    "parseType");                
            // A container that is not itself a Literal becomes a blank node, and each child
            // element becomes a property on that node.
            if (parseType == null || !"Literal".equals(parseType.getValue())) {
	        
            Resource newResource = model.createResource();
            baseResource.addProperty(containerProperty, newResource);
            NodeList children = node.getChildNodes();
            for(int j=0; j< children.getLength() ; j++){
            	Node child = children.item(j);
            	if (child.getNodeType() == Node.ELEMENT_NODE){
					// A Description wrapper is skipped and its element children are treated as
					// values directly.
					if ("Description".equals(child.getLocalName())){ //$NON-NLS-1$
						
					    // child already is Description node
					    // so we will process its children now
					    
	                	NodeList grandChildren = child.getChildNodes();
	                	for (int k=0; k< grandChildren.getLength(); k++){
	                		Node grandChild = grandChildren.item(k);
	                		if (grandChild.getNodeType() == Node.ELEMENT_NODE)
	                		{  
	                			// call processValue to process it
	                            processValue(baseResourceUrl, model, newResource,
										grandChild);
	                		}
	                	}
	                } else {
	              
                    	// process the element as usual
                    	processValue(baseResourceUrl, model, newResource, child);
        			}
            	}
            }
            } else {
            	// A Literal container is stored as serialized XML of its child content, not of the
            	// element itself.
            	Range range = ((DocumentRange)node.getOwnerDocument()).createRange();
    			range.selectNodeContents(node);	
    	        baseResource.addLiteral(containerProperty, model.createLiteral(XMLUtil.serialize(range.cloneContents()),true));
            }
		}
	}
	private void processValue(String baseResourceUrl, Model model,
			Resource newResource, Node child) throws URISyntaxException {
		Property childProp = model.createProperty(child.getNamespaceURI(),child.getLocalName());
		Attr childParseType = ((Element)child).getAttributeNodeNS(com.ibm.rdm.fronting.server.common.XmlNamespaces.Rdf.getURL(),"parseType");
		Attr uri = ((Element)child).getAttributeNodeNS(com.ibm.rdm.fronting.server.common.XmlNamespaces.Rdf.getURL(),"resource");
		// A Literal child stores only its first child node, so any later siblings are not kept.
		if (childParseType != null && "Literal".equals(childParseType.getValue())){
			newResource.addLiteral(childProp, model.createLiteral(XMLUtil.serialize(child.getFirstChild()),true));
		} else {
			// A non-Literal child must carry rdf:resource, since its value is read with no null
			// check.
			String urival = uri.getValue();
			if (!urival.startsWith("/") && !urival.startsWith("http")){ //$NON-NLS-1$
				String base = baseResourceUrl.substring(0,baseResourceUrl.lastIndexOf('/'));
				URI absoluteUri = URIUtil.makeAbsolute(new URI(urival),new URI(base));
				urival = absoluteUri.toString();
			}
			newResource.addProperty(childProp, model.createResource(urival));
		}
	}
	private Model loadModelFromDocument(String baseResourceUrl, Document document)
			throws XPathExpressionException, SAXParseException {
		
		// On return from this method we don't need the full document in memory anymore.
		// The Elements are rooted in their owner document, so we don't care it is partially unrooted below.
		Model model = RRMRequirements.initialiseRRMModel();
		DOM2Model d2m = DOM2Model.createD2M(baseResourceUrl,model);
		d2m.load(document);
		return model;
	}
	private List<Node> detachNodes(Document document, String xpathExpression)
			throws XPathExpressionException {
		NodeList list = findNodes(document,xpathExpression);
		List<Node> literalNodes = new ArrayList<Node>();
        for (int i = 0; i < list.getLength(); i++) {
        	Node node = list.item(i);
        	// The parent's rdf:about is saved on the node before it is removed, because after
        	// removal the node has no parent to read it from. Step 1 has already overwritten that
        	// value with the base URL.
        	Attr about =(Attr)node.getParentNode().getAttributes().getNamedItemNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "about");
        	if (about != null)
        		((Element)node).setAttribute(RRC_PRESERVE_ABOUT, about.getValue());
        	node.getParentNode().removeChild(node);
        	literalNodes.add(node);
		}
        return literalNodes;
	}
	private NodeList findNodes(Document document, String xpathExpression)
			throws XPathExpressionException {
		XPathFactory factory = XPathFactory.newInstance();
		XPath xpath = factory.newXPath();
		javax.xml.xpath.XPathExpression expr = xpath.compile(xpathExpression); 
		// The result is a NodeSet snapshot, so detachNodes can remove nodes while it walks through
		// the list.
		return (NodeList)expr.evaluate(document, XPathConstants.NODESET);
	}
	
    private ByteArrayOutputStream processContentInternal(InputStream requestContenStream, String baseResourceUrl, XhtmlLinkFilter.LinkStyle requiredLinkStyle, ValidationPolicy validationPolicy) throws Exception {
    	ByteArrayOutputStream transformed = new ByteArrayOutputStream();
    	StreamResult result = new StreamResult(transformed);
    	transform(requestContenStream, baseResourceUrl, requiredLinkStyle, validationPolicy,result,false);
    	return transformed;
    }
    private SAXParser getParserBasedOn(
			ValidationPolicy validationPolicy) throws ParserConfigurationException, SAXException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        saxParserFactory.setNamespaceAware(true);
        // The schema is set only for useSchema; it was built once in the static block and is
        // shared by all instances.
        if (validationPolicy == ValidationPolicy.useSchema)
        	saxParserFactory.setSchema(validationSchema);
        // External general and parameter entities are turned off and secure processing is turned
        // on for every parse.
        saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxParserFactory.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return saxParserFactory.newSAXParser();
	}
    
    public void setDefaultLinkFilter( XhtmlLinkFilter defaultLinkFilter )
    {
    	this.defaultLinkFilter = defaultLinkFilter;
    }
    
}
