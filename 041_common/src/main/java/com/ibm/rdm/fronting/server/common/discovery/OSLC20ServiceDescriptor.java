/*
 * Builds the RDF/XML service provider document for the OSLC 2.0 requirements domain by string
 * concatenation. Titles, URLs and dialog size hints come from fields inherited from
 * ServiceDescriptor. Creation factory entries are collected here through addCreationFactory and
 * are later sorted into the two factory blocks by their format. getRdfXmlString writes a fixed
 * skeleton of dialogs, factories, a query capability and a filter, then calls the
 * addNonOSLCContent hook so subclasses can append extra elements inside the same Service. Entries
 * must be added before getRdfXmlString is called if they are to appear in its output.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;

import java.util.ArrayList;
import java.util.List;

public class OSLC20ServiceDescriptor extends ServiceDescriptor {

	/**
	 * Entries are kept in insertion order, and duplicates are kept too, so each one produces its
	 * own resourceShape line. When the document is written, only entries whose format is Text or
	 * Collection are read.
	 */
	private List<CreationFactoryEntry> creationFactories = new ArrayList<CreationFactoryEntry>();
	
	public OSLC20ServiceDescriptor(){
		super();
	}
	
	/**
	 * Reports RDF/XML as the content type, which matches the markup that getRdfXmlString produces.
	 */
	public String getContentType(){
		return HttpContentTypes.RdfXml.getMimeType();
	}
	
	/**
	 * Appends an entry without checking for duplicates. The format must be non-null, because
	 * getRdfXmlString calls equals on it for every entry.
	 */
	public void addCreationFactory(String title, String reqFactoryUrl, String rmType, RRMType.ArtifactFormats format){
		creationFactories.add(new CreationFactoryEntry(title,reqFactoryUrl,rmType,format));
	}

	/**
	 * Hook called after the calm:filter element and before the closing Service tag. An override
	 * must append complete child elements of oslc:Service, or the nesting of the closing tags
	 * breaks. The default implementation adds nothing.
	 */
	protected void addNonOSLCContent(StringBuffer xmlContent){
		// sub-classes will provide additional content into these methods
	}

	/**
	 * Writes the document top-down into one buffer, so the order of the appends is the nesting
	 * order of the elements. Each dialog and factory block is opened and closed by its own pair of
	 * appends, and moving or dropping either half breaks the nesting of everything after it.
	 */
	public String getRdfXmlString() {
		StringBuffer xmlContent = new StringBuffer();
		xmlContent.append(
				"<rdf:RDF\n" +
				"\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
				"\txmlns:dcterms=\"http://purl.org/dc/terms/\"\n" +
				"\txmlns:oslc=\"" + XmlNamespaces.OSLC_Core.getURL() + "\"\n" +
				"\txmlns:rm=\"" + XmlNamespaces.RRS30.getURL() + "\"\n" +
				"\txmlns:calm=\"" + XmlNamespaces.CALM.getURL() + "\">\n");
		// publisher, details URL, factory URL, query base and filter URL are inserted without
		// safeXML, so a quote or ampersand in them would produce malformed XML.
		xmlContent.append("<oslc:ServiceProvider rdf:about=\"" + (about == null ? null : safeXML(about)) +"\">\n");
		// Titles and descriptions are declared with rdf:parseType Literal, so the escaped text is
		// read as an XML literal rather than as a plain string.
		xmlContent.append("\t<dcterms:title rdf:parseType=\"Literal\">" + safeXML(dcTitle) + "</dcterms:title>\n");
		xmlContent.append("\t<dcterms:description rdf:parseType=\"Literal\">" + safeXML(dcDescription) + "</dcterms:description>\n");
		xmlContent.append("\t<dcterms:publisher rdf:resource=\"" + getPublisher() + "\" />\n");
		xmlContent.append("\t<oslc:details rdf:resource=\"" + getOslcDetailsUrl() + "\"/>\n");
		xmlContent.append("\t<rm:home rdf:resource=\"" + safeXML(getHomeUrl()) + "\"/>\n");
		xmlContent.append("\t<oslc:service>\n");
			xmlContent.append("\t\t<oslc:Service>\n");
				// Tags the single Service with the OSLC RM 2.0 domain, and every dialog, factory
				// and capability below belongs to that Service.
				xmlContent.append("\t\t\t<oslc:domain rdf:resource=\"" + XmlNamespaces.OSLC_RM_20.getURL() + "\" />\n");
				// Two selection dialogs follow, the first for requirements and the second for
				// requirement collections. They differ only in message keys, picker URL, size
				// hints and resource type.
				xmlContent.append("\t\t\t<oslc:selectionDialog>\n");
					xmlContent.append("\t\t\t\t<oslc:Dialog>\n");
					xmlContent.append("\t\t\t\t\t<dcterms:title rdf:parseType=\"Literal\">" + safeXML(CommonMessages.OSLC20ServiceDescriptor_3) + "</dcterms:title>\n");
					xmlContent.append("\t\t\t\t\t<oslc:label>" + safeXML(CommonMessages.OSLC20ServiceDescriptor_11) + "</oslc:label>\n");
					xmlContent.append("\t\t\t\t\t<oslc:dialog rdf:resource=\"" + safeXML(webAppReqPickerUrl) + "\" />\n");
					// Size hints are written as escaped text exactly as they are stored, with no
					// numeric check.
					xmlContent.append("\t\t\t\t\t<oslc:hintWidth>" + safeXML(webAppReqPickerWidthHint) + "</oslc:hintWidth>\n");
					xmlContent.append("\t\t\t\t\t<oslc:hintHeight>" + safeXML(webAppReqPickerHeightHint) + "</oslc:hintHeight>\n");
					xmlContent.append("\t\t\t\t\t<oslc:resourceType rdf:resource=\"" + OSLCModel.requirementClass20.getURI() + "\" />\n");
					xmlContent.append("\t\t\t\t</oslc:Dialog>\n");
				xmlContent.append("\t\t\t</oslc:selectionDialog>\n");
				xmlContent.append("\t\t\t<oslc:selectionDialog>\n");
					xmlContent.append("\t\t\t\t<oslc:Dialog>\n");
					xmlContent.append("\t\t\t\t\t<dcterms:title rdf:parseType=\"Literal\">" + safeXML(CommonMessages.OSLC20ServiceDescriptor_5) + "</dcterms:title>\n");
					xmlContent.append("\t\t\t\t\t<oslc:label>" + safeXML(CommonMessages.OSLC20ServiceDescriptor_12) + "</oslc:label>\n");
					xmlContent.append("\t\t\t\t\t<oslc:dialog rdf:resource=\"" + safeXML(webAppCollectionPickerUrl) + "\" />\n");
					xmlContent.append("\t\t\t\t\t<oslc:hintWidth>" + safeXML(webAppCollectionPickerWidthHint) + "</oslc:hintWidth>\n");
					xmlContent.append("\t\t\t\t\t<oslc:hintHeight>" + safeXML(webAppCollectionPickerHeightHint) + "</oslc:hintHeight>\n");
					xmlContent.append("\t\t\t\t\t<oslc:resourceType rdf:resource=\"" + OSLCModel.requirementCollectionClass20.getURI() + "\" />\n");
					xmlContent.append("\t\t\t\t</oslc:Dialog>\n");
				xmlContent.append("\t\t\t</oslc:selectionDialog>\n");
				// The creation dialogs mirror the selection dialogs: the first creates
				// requirements and the second creates collections. Each has its own URL and size
				// hints but reuses the label key of the matching picker.
				xmlContent.append("\t\t\t<oslc:creationDialog>\n");
					xmlContent.append("\t\t\t\t<oslc:Dialog>\n");
					xmlContent.append("\t\t\t\t\t<dcterms:title rdf:parseType=\"Literal\">" + safeXML(CommonMessages.OSLC20ServiceDescriptor_7) + "</dcterms:title>\n");
					xmlContent.append("\t\t\t\t\t<oslc:label>" + safeXML(CommonMessages.OSLC20ServiceDescriptor_11) + "</oslc:label>\n");
					xmlContent.append("\t\t\t\t\t<oslc:dialog rdf:resource=\"" + safeXML(webAppReqCreationUrl) + "\" />\n");
					xmlContent.append("\t\t\t\t\t<oslc:hintWidth>" + safeXML(webAppReqCreationWidthHint) + "</oslc:hintWidth>\n");
					xmlContent.append("\t\t\t\t\t<oslc:hintHeight>" + safeXML(webAppReqCreationHeightHint) + "</oslc:hintHeight>\n");
					xmlContent.append("\t\t\t\t\t<oslc:resourceType rdf:resource=\"" + safeXML(OSLCModel.requirementClass20.getURI()) + "\" />\n");
					xmlContent.append("\t\t\t\t</oslc:Dialog>\n");
				xmlContent.append("\t\t\t</oslc:creationDialog>\n");
				xmlContent.append("\t\t\t<oslc:creationDialog>\n");
					xmlContent.append("\t\t\t\t<oslc:Dialog>\n");
					xmlContent.append("\t\t\t\t\t<dcterms:title rdf:parseType=\"Literal\">" + safeXML(CommonMessages.OSLC20ServiceDescriptor_9) + "</dcterms:title>\n");
					xmlContent.append("\t\t\t\t\t<oslc:label>" + safeXML(CommonMessages.OSLC20ServiceDescriptor_12) + "</oslc:label>\n");
					xmlContent.append("\t\t\t\t\t<oslc:dialog rdf:resource=\"" + safeXML(webAppColCreationURL) + "\" />\n");
					xmlContent.append("\t\t\t\t\t<oslc:hintWidth>" + safeXML(webAppColCreationWidthHint) + "</oslc:hintWidth>\n");
					xmlContent.append("\t\t\t\t\t<oslc:hintHeight>" + safeXML(webAppColCreationHeightHint) + "</oslc:hintHeight>\n");
					xmlContent.append("\t\t\t\t\t<oslc:resourceType rdf:resource=\"" + OSLCModel.requirementCollectionClass20.getURI() + "\" />\n");
					xmlContent.append("\t\t\t\t</oslc:Dialog>\n");
				xmlContent.append("\t\t\t</oslc:creationDialog>\n");
				// The requirement factory lists one resourceShape for each registered Text entry.
				// For example, with entries added as (Text, A), (Collection, B), (Text, C), this
				// block gets A and then C, and the collection block below gets only B. Entries of
				// any other format appear in neither block.
				xmlContent.append("\t\t\t<oslc:creationFactory>\n");
					xmlContent.append("\t\t\t\t<oslc:CreationFactory>\n");
					xmlContent.append("\t\t\t\t\t<dcterms:title rdf:parseType=\"Literal\">" + safeXML(CommonMessages.OSLC20ServiceDescriptor_14) + "</dcterms:title>\n");
					xmlContent.append("\t\t\t\t\t<oslc:creation rdf:resource=\"" + requirementFactoryUrl + "\" />\n");
					xmlContent.append("\t\t\t\t\t<oslc:resourceType rdf:resource=\"" + OSLCModel.requirementClass20.getURI() + "\" />\n");
					for(CreationFactoryEntry factory: creationFactories){
						if(factory.format.equals(RRMType.ArtifactFormats.Text)){
							xmlContent.append("\t\t\t\t\t<oslc:resourceShape rdf:resource=\"" + factory.rmType + "\" />\n");
						}
					}
					xmlContent.append("\t\t\t\t</oslc:CreationFactory>\n");
				xmlContent.append("\t\t\t</oslc:creationFactory>\n");
				// The collection factory posts to the same requirementFactoryUrl as the
				// requirement factory; only its title, resource type and selected shapes differ.
				// Its title is a fixed English string rather than a message key.
				xmlContent.append("\t\t\t<oslc:creationFactory>\n");
					xmlContent.append("\t\t\t\t<oslc:CreationFactory>\n");
					xmlContent.append("\t\t\t\t\t<dcterms:title rdf:parseType=\"Literal\">" + safeXML("Collection Creation Factory") + "</dcterms:title>\n");
					xmlContent.append("\t\t\t\t\t<oslc:creation rdf:resource=\"" + requirementFactoryUrl + "\" />\n");
					xmlContent.append("\t\t\t\t\t<oslc:resourceType rdf:resource=\"" + OSLCModel.requirementCollectionClass20.getURI() + "\" />\n");
					for(CreationFactoryEntry factory: creationFactories){
						if(factory.format.equals(RRMType.ArtifactFormats.Collection)){
							xmlContent.append("\t\t\t\t\t<oslc:resourceShape rdf:resource=\"" + factory.rmType + "\" />\n");
						}
					}
					xmlContent.append("\t\t\t\t</oslc:CreationFactory>\n");
				xmlContent.append("\t\t\t</oslc:creationFactory>\n");
				// One query capability covers both the requirement and the collection resource
				// types under a single queryBase.
				xmlContent.append("\t\t\t<oslc:queryCapability>\n");
					xmlContent.append("\t\t\t\t<oslc:QueryCapability>\n");
					xmlContent.append("\t\t\t\t\t<dcterms:title rdf:parseType=\"Literal\">" + safeXML(CommonMessages.OSLC20ServiceDescriptor_10) + "</dcterms:title>\n");
					xmlContent.append("\t\t\t\t\t<oslc:queryBase rdf:resource=\"" + queryBase + "\" />\n");
					xmlContent.append("\t\t\t\t\t<oslc:resourceType rdf:resource=\"" + OSLCModel.requirementClass20.getURI() + "\" />\n");
					xmlContent.append("\t\t\t\t\t<oslc:resourceType rdf:resource=\"" + OSLCModel.requirementCollectionClass20.getURI() + "\" />\n");
					xmlContent.append("\t\t\t\t</oslc:QueryCapability>\n");
				xmlContent.append("\t\t\t</oslc:queryCapability>\n");
				// The usage URI is the CALM namespace URL with requirementsChangedSince appended
				// directly, with no separator added.
				xmlContent.append("\t\t\t<calm:filter>\n");
					xmlContent.append("\t\t\t\t<calm:Filter>\n");
					xmlContent.append("\t\t\t\t\t<dcterms:title rdf:parseType=\"Literal\">" + safeXML(CommonMessages.OSLC20ServiceDescriptor_18) + "</dcterms:title>\n");
					xmlContent.append("\t\t\t\t\t<oslc:usage rdf:resource=\"" + XmlNamespaces.CALM.getURL() + "requirementsChangedSince\" />\n");
					xmlContent.append("\t\t\t\t\t<oslc:resourceType rdf:resource=\"" + OSLCModel.requirementClass20.getURI() + "\" />\n");
					xmlContent.append("\t\t\t\t\t<calm:filerBase rdf:resource=\"" + requirementsChangedSinceFilterUrl + "\" />\n");
					xmlContent.append("\t\t\t\t</calm:Filter>\n");
				xmlContent.append("\t\t\t</calm:filter>\n");
				addNonOSLCContent(xmlContent);
			xmlContent.append("\t\t</oslc:Service>\n");
		xmlContent.append("\t</oslc:service>\n");
		xmlContent.append("</oslc:ServiceProvider>\n");
		xmlContent.append("</rdf:RDF>\n");
		
		return xmlContent.toString();
	}
	
	/**
	 * Returns the live list rather than a copy, so a subclass that adds or removes entries changes
	 * what the next call to getRdfXmlString writes.
	 */
	protected List<CreationFactoryEntry> getCreationFactories(){
		return creationFactories;
	}
	
	/**
	 * Plain holder for the arguments of one addCreationFactory call, with package-visible fields
	 * that are set once in the constructor. Because it is a non-static inner class, each instance
	 * also holds a reference to its enclosing descriptor.
	 */
	protected class CreationFactoryEntry {
		String title;
		String factoryURL;
		String rmType;
		RRMType.ArtifactFormats format;
		
		CreationFactoryEntry(String title, String factoryURL, String rmType,  RRMType.ArtifactFormats format){
			this.title = title;
			this.factoryURL = factoryURL;
			this.rmType = rmType;
			this.format = format;
		}
	}
}
