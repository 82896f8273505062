package com.ibm.rdm.fronting.server.common.jena.core;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * OSLCWriter contains utilities for inserting custom link labels into OSLC XML
 * or RDF content. 
 *
 */
public class OSLCWriter {

	/**
	 * Represents a custom link label.
	 */
	private class Link {

		/**
		 * URI of the link's target 
		 */
		String target;  
		
		/**
		 * Link type, i.e. 'decomposedBy'
		 */
		String type; 
		
		/**
		 * Text label value of the link 
		 */
		String label; 
		/**
		 * Id of the link. 
		 */
		String id;

		
		protected String getNodeName()
		{
			// Keeps only the part after the first '#'; with no '#', indexOf gives -1, so the whole
			// type is returned unchanged.
			return type.substring(type.indexOf("#")+1);	
		}
	}

	/**
	 * If we are writing out the properties in a Jena model first then
	 * we use this doc to write out the result
	 */
	private Document doc;
	
	/**
	 * If the client is using Jena for updating properties then
	 * this is the reference to the Jena model
	 */
	
	private Model model;
	
	/**
	 * True by default so that the rdf:RDF tags are written out. If set to false
	 * then the RDF tags are stripped out to create partial documents. 
	 */
	private boolean includeRdfTags = true;
	
	/**
	 * Jena output format, e.g. "RDF/XML" or "RDF/XML-ABBREV"
	 */
	
	private String outputFormat = "RDF/XML-ABBREV";
	
	/**
	 * Keyed by link id; ids come from the map size, so the keys are "n0", "n1", ... for as long as
	 * nothing is removed singly.
	 */
	HashMap<String, Link> linksWithLabels = new HashMap<String, Link>();
	
	
	public OSLCWriter() {
		
	}
	
	/**
	 * Create this writer with input Jena model
	 * @param model
	 */
	public OSLCWriter(Model model) 
	{
		this.model = model;
	}
	
	/**
	 * Create this writer with the input OSLC content as a string
	 * @param xmlString
	 */
	public OSLCWriter(String xmlString) {
		// Uses the platform default charset for the bytes, so non-ASCII content depends on that
		// charset matching what the parser detects.
		this(new ByteArrayInputStream(xmlString.getBytes()));
	}
	
	/**
	 * Create this writer with the input OSLC content as an input stream
	 * @param is inputStream containing the OSLC content
	 */
	public OSLCWriter(InputStream is) {
		// A parse failure is only printed, which leaves doc null; later writes then fail with a
		// NullPointerException rather than at construction.
		try {
			DocumentBuilder db;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// do not resolve external entities or DTDs from the input
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = factory.newDocumentBuilder();
			doc = db.parse(is);

		} catch (Exception e) {
			/* consume this */
			e.printStackTrace();
		}
	}		
	
	public void setModel(Model model) {
		this.model = model;
	}
	
	public Model getModel()
	{
		return this.model;
	}
	

	
	/**
	 * Adds a custom link label
	 * @param oslcProperty OSLC well-known property link name
	 * @param naturalKey Link target
	 * @param value Link label value
	 */
	public void addLinkWithLabel(String oslcProperty, String naturalKey, String value) {
		Link link = new Link();
		link.target = naturalKey;
		link.type = oslcProperty;
		link.label = value;
		// Ids follow insertion count: the first link is "n0", the third "n2". They restart at "n0"
		// after removeLinks().
		link.id = "n" + linksWithLabels.size();
		linksWithLabels.put(link.id, link);
	}
	
	public void removeLinks() {
		linksWithLabels.clear();
	}
	

	
	/**
	 * When a model is set, doc is rebuilt from the model, so any earlier doc parsed from a string
	 * or stream is discarded. With no model, the existing doc is returned as is.
	 */
	protected Document initializeDoc() throws Exception
	{
		// Now that we  have the new content, we want to reinitialize the Document with the updated content
		if(model != null)
		{
			ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
			model.write(newModelContent, this.outputFormat);
			byte[] newModelBytes = newModelContent.toByteArray();
			ByteArrayInputStream bytes = new ByteArrayInputStream(newModelBytes);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
			// Namespace awareness is needed because writeLink and findOSLCArtifact look elements
			// up with getElementsByTagNameNS.
			factory.setNamespaceAware(true); 
			DocumentBuilder db = factory.newDocumentBuilder();
			doc = db.parse(bytes);
		}
		return doc;
	}

	/**
	 * Keeps only the first element child of the root and copies the root's attributes (including
	 * xmlns declarations) onto it, so the prefixes still resolve. Any later sibling resources,
	 * including rdf:Description label blocks appended by writeLink, are dropped.
	 */
	protected void removeRdfTags() throws Exception
	{
		//temporarily strip out the rdf:RDF tags
		Element rdf = doc.getDocumentElement();
		Element oslc_rm = null;
		NodeList list = rdf.getChildNodes();
		//find the first non-text element under rdf:RDF
		for (int i = 0; i < list.getLength(); i++) {
			if(list.item(i) instanceof Element)
			{
				oslc_rm = (Element) list.item(i);
				break;
			}
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance(); 
		factory.setNamespaceAware(true); 
		DocumentBuilder db = factory.newDocumentBuilder();
		
		Document newDoc = db.newDocument();
		// If the root has no element child, oslc_rm stays null and importNode fails.
		Element newNode = (Element) newDoc.importNode(oslc_rm, true);
		newDoc.appendChild(newNode);
		NamedNodeMap map = rdf.getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			Node temp = map.item(i);
			newNode.setAttribute(temp.getNodeName(), temp.getNodeValue());
		}
		
		doc = newDoc;		
	}
	
	/**
	 * A Requirement is preferred; a RequirementCollection is used only when no Requirement is
	 * typed in the model. Returns null if neither exists.
	 */
	protected Resource getFirstOSLCResource(Model rrmModel) {
		Resource resource = getFirstResource(rrmModel, OSLCModel.requirementClass20);
		if (resource == null) {
			resource = getFirstResource(rrmModel, OSLCModel.requirementCollectionClass20);
		}
		return resource;
	}

	protected Resource getFirstResource(Model rrmModel, Resource resource) {
		ResIterator listResourcesWithProperty = rrmModel.listResourcesWithProperty(RDF.type, resource);
		Resource nextResource = null;
		// Only the first match is returned; with several typed resources, which one comes first
		// depends on the model's iteration order.
		if(listResourcesWithProperty.hasNext()){
			nextResource = listResourcesWithProperty.nextResource();
		}
		return nextResource;
	}
	
	/**
	 * Labels are attached by reifying each matching statement and giving the reification a
	 * dcterms:title. This adds triples to the model itself, so calling it twice adds them twice.
	 */
	public String writeModelWithJena() throws Exception
	{

		Resource res = getFirstOSLCResource(model);
		Iterator<Link> iterator = linksWithLabels.values().iterator();
		while (iterator.hasNext()) {
			Link link = iterator.next();
			// A null res (no OSLC resource) acts as a wildcard subject, so matching statements
			// from any subject get labelled.
			StmtIterator stmtIter = model.listStatements(res, model.getProperty(link.type), model.getResource(link.target));
			// Copied to a list first because creating reified statements adds to the model while
			// the iterator would still be open.
			List<Statement> stmtList = stmtIter.toList();
			Iterator<Statement> it = stmtList.iterator();
			while (it.hasNext()) {
				Statement stmt = it.next();
				ReifiedStatement rs = stmt.createReifiedStatement();
				rs.addProperty(DCTerms.title, link.label);
			}
		}
		
		ByteArrayOutputStream newModelContent = new ByteArrayOutputStream();
		model.write(newModelContent, this.outputFormat);
		return new String (newModelContent.toByteArray(), "UTF-8");
	}
	
	public String writeModel() throws Exception{
		
		String newModelContentString = null;
		// Only plain "RDF/XML" goes through Jena reification; every other format takes the DOM
		// path that inserts rdf:ID and rdf:Description elements.
		if (this.outputFormat.equals("RDF/XML")) {
			newModelContentString = writeModelWithJena();
		}
		else{
			initializeDoc();
		
			writeLinkLabels();
			
			if (!this.includeRdfTags) {
				removeRdfTags();
			}
			
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			StreamResult result = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(doc);
			transformer.transform(source, result);
			byte[] newModelBytes = result.getWriter().toString().getBytes("UTF-8");
			newModelContentString = new String(newModelBytes, "UTF-8");
		}
		// Workaround property names are turned back into rdf "li" and "type" by plain text
		// replacement over the whole output, so any other occurrence of those local names is
		// replaced too.
		newModelContentString = newModelContentString.replace(OSLCModel.rdfLiWORKAROUND.getLocalName(), "li");
		newModelContentString = newModelContentString.replace(OSLCModel.rdfTypeWORKAROUND.getLocalName(), "type");
		return newModelContentString;
		
		
	}
	
	/**
	 * If set to false, then strip the rdf:RDF tags around the content. This is to
	 * create partial OSLC documents.
	 * 
	 * @param includeRdfTags
	 */
	public void setIncludeRdfTags(boolean includeRdfTags) {
		this.includeRdfTags = includeRdfTags;
	}
	
	/**
	 * Jena output format, e.g. "RDF/XML" or "RDF/XML-ABBREV"
	 * 
	 * @param outputFormat
	 */
	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	protected void writeLinkLabels() throws Exception {
		Iterator<Link> iterator = linksWithLabels.values().iterator();
		while (iterator.hasNext()) {
			Link link = iterator.next();
			writeLink(link);
		}
	}
	
	protected void writeLink(Link link) throws Exception {
		//Go to OSLC Requirement node
		
		Element oslc = findOSLCArtifact();
		
		if(oslc == null){
			throw new Exception("Error parsing OSLC content - No OSLC resource was found.");
		}

		//Writes link label.
		String rdf = "rdf:";
		// Reuses the document's own prefix for the RDF namespace so the new attributes bind to it;
		// "rdf:" is assumed otherwise.
		if(doc.lookupPrefix(RDF.getURI()) != null){
			rdf = doc.lookupPrefix(RDF.getURI()) + ":";
		}
		
		NodeList links = oslc.getElementsByTagNameNS(OSLCModel.getOSLC_RM_20_URI(), link.getNodeName());
		for(int i = 0; i < links.getLength(); i++){
			Node node = links.item(i);
			if(node instanceof Element){
				Element el = (Element)node;
				String resource = el.getAttributeNS(RDF.getURI(), "resource");
				if(link.target.equals(resource)){
					// Matching link elements get rdf:ID equal to the link id, and the Description
					// below refers to it as "#id".
					el.setAttribute(rdf + "ID", link.id);
				}
			}
		}

		String dcPrefix = "dc:";
		if(doc.lookupPrefix(DCTerms.getURI()) != null){
			dcPrefix = doc.lookupPrefix(DCTerms.getURI()) + ":";
		}
		
		// createElement with a prefixed name creates a non-namespaced node; serialization relies
		// on the prefix already declared on the root.
		Element description = doc.createElement(rdf + "Description");
		description.setAttribute(rdf + "about", "#" + link.id);
		Element title = doc.createElement(dcPrefix + "title");
		// parseType Literal keeps the label as an XML literal rather than a plain string.
		title.setAttribute(rdf + "parseType", "Literal");
		title.setTextContent(link.label);
		description.appendChild(doc.createTextNode("\n\t"));
		description.appendChild(title);
		description.appendChild(doc.createTextNode("\n"));

		//Append label descriptions to RDF.
		Element rdfElement = doc.getDocumentElement();
		// Added to the root, so removeRdfTags, which runs afterwards, drops these Description
		// elements.
		rdfElement.appendChild(description);
		rdfElement.appendChild(doc.createTextNode("\n"));
	}


	private Element findOSLCArtifact() {

		Element oslc = null;
		Element rdf = doc.getDocumentElement();
		// Searches all descendants, so the first Requirement in document order wins, even a nested
		// one.
		NodeList oslc_requirements = rdf.getElementsByTagNameNS(OSLCModel.getOSLC_RM_20_URI(), "Requirement");
		
		if(oslc_requirements.getLength() > 0){
			oslc = (Element)oslc_requirements.item(0);
		}
		else
		{
            NodeList oslc_requirementsCollections = rdf.getElementsByTagNameNS(OSLCModel.getOSLC_RM_20_URI(), "RequirementCollection");
			
			if(oslc_requirementsCollections.getLength() > 0){
				oslc = (Element)oslc_requirementsCollections.item(0);
			}
		}
		return oslc;
	}
	
	private Map<String, String> getIDtoTitleMapping(){
		
		HashMap<String,String> titles = new HashMap<String,String>();
		Element rdf = doc.getDocumentElement();
		// Matches by qualified name, so only descriptions and titles written with the exact
		// prefixes "rdf:" and "dc:" are found.
		NodeList description_labels = rdf.getElementsByTagName("rdf:Description");
		for(int i = 0; i < description_labels.getLength(); i++){
			Node node = description_labels.item(i);
			if(node instanceof Element){
				Element el = (Element)node;
				NodeList dc_title_list = el.getElementsByTagName("dc:title");
				if(dc_title_list.getLength() > 0){
					String title = dc_title_list.item(0).getTextContent();
					String id = el.getAttribute("rdf:about");
					titles.put(id, title);
				}
			}
		}
		return titles;
	}
}
