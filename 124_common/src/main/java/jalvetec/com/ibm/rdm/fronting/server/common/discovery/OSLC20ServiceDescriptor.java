/*
 * Builds an OSLC RM 2.0 service provider document as RDF/XML text by plain string concatenation.
 * The document holds one service with a selection dialog and a creation dialog each for
 * requirements and for collections, then a default creation factory, then every factory registered
 * through addCreationFactory, then a changed-since filter. Titles, dialog URLs and size hints come
 * from inherited fields and message constants. Factories must be registered before getRdfXmlString
 * is called, because the list is only read while the text is being built.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.HttpContentTypes;
import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;
import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.OSLCLinks;

/**
 * A basic OSLC 2.0 Service Descriptor document.
 */
public class OSLC20ServiceDescriptor extends ServiceDescriptor {
	
	
	//Store all the creationFactory entries
	private List<CreationFactoryEntry> creationFactories = new ArrayList<CreationFactoryEntry>();
	
	/**
	 * Reports the RDF/XML MIME type, which matches the text that getRdfXmlString produces.
	 */
	public String getContentType() {
		return HttpContentTypes.RdfXml.getMimeType();
	}

	/**
	 * Appends an entry without checking it, so duplicates are kept and each one is rendered in the
	 * order it was added. The list is never cleared, so each later render repeats every entry.
	 */
	public void addCreationFactory(String title, String reqFactoryUrl, String rmType) {
		creationFactories.add(new CreationFactoryEntry(title, reqFactoryUrl, rmType));
	}
	/**
	 * Builds a fresh string on each call and changes no state, so it can be called repeatedly with
	 * the same result until fields or factories change.
	 */
	public String getRdfXmlString() {
		StringBuffer xmlContent = new StringBuffer();
		
		// Declares every prefix that the elements below use (rdf, dcterms, oslc, rm, calm); adding
		// an element with a new prefix needs a matching declaration here.
		xmlContent.append("<rdf:RDF\n" +
				"	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
				"	xmlns:dcterms=\"http://purl.org/dc/terms/\"\n" +
				"	xmlns:oslc=\"" + XmlNamespaces.OSLC_Core.getURL() + "\"\n" +
				"	xmlns:rm=\"" + XmlNamespaces.RRS30.getURL() + "\"\n" +
				"	xmlns:calm=\"" + XmlNamespaces.CALM.getURL() + "\">\n");

		// When about is null, string concatenation writes the literal text null as the rdf:about
		// value; otherwise the value passes through OSLC10ServiceDescriptor.safeXML first.
		xmlContent.append("<oslc:ServiceProvider rdf:about=\"" + (about == null ? null : OSLC10ServiceDescriptor.safeXML(about)) + "\">\n");
		
		xmlContent.append("	<dcterms:title rdf:parseType=\"Literal\">" + OSLC10ServiceDescriptor.safeXML(dcTitle) + "</dcterms:title>\n");
		xmlContent.append("	<dcterms:description rdf:parseType=\"Literal\">" + OSLC10ServiceDescriptor.safeXML(dcDescription) + "</dcterms:description>\n");
	
		//---- begin service definition
		xmlContent.append("	<oslc:service>\n");
		xmlContent.append("		<oslc:Service>\n");
		// Marks the single service as belonging to the OSLC RM 2.0 domain; all dialogs and
		// factories below are nested inside this service.
		xmlContent.append("			<oslc:domain rdf:resource=\"" + XmlNamespaces.OSLC_RM_20.getURL() + "\" />\n");
		
		//-- begin selection dialog for requirements
		xmlContent.append("			<oslc:selectionDialog>\n");
		xmlContent.append("				<oslc:Dialog>\n");
		xmlContent.append("					<dcterms:title rdf:parseType=\"Literal\">" + OSLC10ServiceDescriptor.safeXML(CommonMessages.OSLC20ServiceDescriptor_3) + "</dcterms:title>\n");
		xmlContent.append("					<oslc:dialog rdf:resource=\"" + OSLC10ServiceDescriptor.safeXML(webAppReqPickerUrl) + "\" />\n");
		// The width and height hints are strings placed as element text, so whatever the caller
		// set, units included, appears unchanged apart from the safeXML pass.
		xmlContent.append("					<oslc:hintWidth>" + OSLC10ServiceDescriptor.safeXML(webAppReqPickerWidthHint) + "</oslc:hintWidth>\n");
		xmlContent.append("					<oslc:hintHeight>" + OSLC10ServiceDescriptor.safeXML(webAppReqPickerHeightHint) + "</oslc:hintHeight>\n");
		// Ties this picker to the requirement class; the collection picker below has the same
		// shape but uses the collection class and its own URL and hints.
		xmlContent.append("					<oslc:resourceType rdf:resource=\"" + OSLCLinks.requirementClass20.getURI() + "\" />\n");
		xmlContent.append("				</oslc:Dialog>\n");
		xmlContent.append("			</oslc:selectionDialog>\n");
		//-- end selection dialog for requirements
		
		//-- begin selection dialog for collections
		xmlContent.append("			<oslc:selectionDialog>\n");
		xmlContent.append("				<oslc:Dialog>\n");
		xmlContent.append("					<dcterms:title rdf:parseType=\"Literal\">" + OSLC10ServiceDescriptor.safeXML(CommonMessages.OSLC20ServiceDescriptor_5) + "</dcterms:title>\n");
		xmlContent.append("					<oslc:dialog rdf:resource=\"" + OSLC10ServiceDescriptor.safeXML(webAppCollectionPickerUrl) + "\" />\n");
		xmlContent.append("					<oslc:hintWidth>" + OSLC10ServiceDescriptor.safeXML(webAppCollectionPickerWidthHint) + "</oslc:hintWidth>\n");
		xmlContent.append("					<oslc:hintHeight>" + OSLC10ServiceDescriptor.safeXML(webAppCollectionPickerHeightHint) + "</oslc:hintHeight>\n");
		xmlContent.append("					<oslc:resourceType rdf:resource=\"" + OSLCLinks.requirementCollectionClass20.getURI() + "\" />\n");
		xmlContent.append("				</oslc:Dialog>\n");
		xmlContent.append("			</oslc:selectionDialog>\n");
		//-- end selection dialog for collections
		
		//-- begin creation dialog for requirement
		xmlContent.append("			<oslc:creationDialog>\n");
		xmlContent.append("				<oslc:Dialog>\n");
		// The two creation dialogs mirror the selection dialogs: one for requirements using
		// webAppReqCreationUrl, and one for collections using webAppColCreationURL.
		xmlContent.append("					<dcterms:title rdf:parseType=\"Literal\">" + OSLC10ServiceDescriptor.safeXML(CommonMessages.OSLC20ServiceDescriptor_7) + "</dcterms:title>\n");
		xmlContent.append("					<oslc:dialog rdf:resource=\"" + OSLC10ServiceDescriptor.safeXML(webAppReqCreationUrl) + "\" />\n");
		xmlContent.append("					<oslc:hintWidth>" + OSLC10ServiceDescriptor.safeXML(webAppReqCreationWidthHint) + "</oslc:hintWidth>\n");
		xmlContent.append("					<oslc:hintHeight>" + OSLC10ServiceDescriptor.safeXML(webAppReqCreationHeightHint) + "</oslc:hintHeight>\n");
		xmlContent.append("					<oslc:resourceType rdf:resource=\"" + OSLC10ServiceDescriptor.safeXML(OSLCLinks.requirementClass20.getURI()) + "\" />\n");
		xmlContent.append("				</oslc:Dialog>\n");
		xmlContent.append("			</oslc:creationDialog>\n");
		//-- end creation dialog for requirement
		
		//-- begin creation dialog for collection
		xmlContent.append("			<oslc:creationDialog>\n");
		xmlContent.append("				<oslc:Dialog>\n");
		xmlContent.append("					<dcterms:title rdf:parseType=\"Literal\">" + OSLC10ServiceDescriptor.safeXML(CommonMessages.OSLC20ServiceDescriptor_9) + "</dcterms:title>\n");
		xmlContent.append("					<oslc:dialog rdf:resource=\"" + OSLC10ServiceDescriptor.safeXML(webAppColCreationURL) + "\" />\n");
		xmlContent.append("					<oslc:hintWidth>" + OSLC10ServiceDescriptor.safeXML(webAppColCreationWidthHint) + "</oslc:hintWidth>\n");
		xmlContent.append("					<oslc:hintHeight>" + OSLC10ServiceDescriptor.safeXML(webAppColCreationHeightHint) + "</oslc:hintHeight>\n");
		xmlContent.append("					<oslc:resourceType rdf:resource=\"" + OSLCLinks.requirementCollectionClass20.getURI() + "\" />\n");
		xmlContent.append("				</oslc:Dialog>\n");
		xmlContent.append("			</oslc:creationDialog>\n");
		//-- end creation dialog for collection
		
		//-- begin default creationFactory
		xmlContent.append("			<oslc:creationFactory>\n");
		xmlContent.append("				<oslc:CreationFactory>\n");
		// The default factory is always written, before any registered factory, using
		// requirementFactoryUrl inserted as given and with no rm:ofType element.
		xmlContent.append("					<dcterms:title rdf:parseType=\"Literal\">" + OSLC10ServiceDescriptor.safeXML(CommonMessages.OSLC20ServiceDescriptor_14) + "</dcterms:title>\n");
		xmlContent.append("					<oslc:creation rdf:resource=\"" + requirementFactoryUrl + "\" />\n");
		xmlContent.append("					<oslc:resourceType rdf:resource=\"" + OSLCLinks.requirementClass20.getURI() + "\" />\n");
		xmlContent.append("				</oslc:CreationFactory>\n");
		xmlContent.append("			</oslc:creationFactory>\n");
		//-- end default creation factory
		
		//add all the registered creation factories
		for (CreationFactoryEntry factory: creationFactories) {
			xmlContent.append("			<oslc:creationFactory>\n");
			xmlContent.append("				<oslc:CreationFactory>\n");
			xmlContent.append("					<dcterms:title rdf:parseType=\"Literal\">" + OSLC10ServiceDescriptor.safeXML(factory.title) + "</dcterms:title>\n");
			xmlContent.append("					<oslc:creation rdf:resource=\"" + factory.factoryURL + "\" />\n");
			xmlContent.append("					<oslc:resourceType rdf:resource=\"" + OSLCLinks.requirementClass20.getURI() + "\" />\n");
			xmlContent.append("					<rm:ofType rdf:resource=\"" + factory.rmType + "\" />\n");
			xmlContent.append("				</oslc:CreationFactory>\n");
			xmlContent.append("			</oslc:creationFactory>\n");
			
		}
		
		xmlContent.append("			<calm:filter>\n");
		xmlContent.append("				<calm:Filter>\n");
		xmlContent.append("					<dcterms:title rdf:parseType=\"Literal\">" + OSLC10ServiceDescriptor.safeXML(CommonMessages.OSLC20ServiceDescriptor_18) + "</dcterms:title>\n");
		// The usage URI is formed by appending requirementsChangedSince directly to the CALM
		// namespace URL, so for a namespace ending in / or # the result is that namespace followed
		// by requirementsChangedSince.
		xmlContent.append("					<oslc:usage rdf:resource=\"" + XmlNamespaces.CALM.getURL() + "requirementsChangedSince\" />\n");
		xmlContent.append("					<oslc:resourceType rdf:resource=\"" + OSLCLinks.requirementClass20.getURI() + "\" />\n");
		// requirementsChangedSinceFilterUrl is written as given, without the safeXML pass.
		xmlContent.append("					<calm:filerBase rdf:resource=\"" + requirementsChangedSinceFilterUrl + "\" />\n");
		xmlContent.append("				</calm:Filter>\n");
		xmlContent.append("			</calm:filter>\n");
		
		// The closing tags mirror the opening order (Service, service, ServiceProvider, RDF);
		// moving a block outside this range changes which resource it describes.
		xmlContent.append("		</oslc:Service>\n");
		xmlContent.append("	</oslc:service>\n");
		//---- end service definition

		xmlContent.append("</oslc:ServiceProvider>\n");
		
		xmlContent.append("</rdf:RDF>\n");
		
		return xmlContent.toString();
	}
	
	/**
	 * Holds the three strings of one registered factory. Its package-private fields are read
	 * directly by the render loop. As a non-static inner class, each instance keeps a reference to
	 * the descriptor that created it.
	 */
	protected class CreationFactoryEntry {
		String title;
		String factoryURL;
		String rmType;
		
		CreationFactoryEntry(String title, String factoryURL, String rmType) {
			this.title = title;
			this.factoryURL = factoryURL;
			this.rmType = rmType;
		}		
	}
}
