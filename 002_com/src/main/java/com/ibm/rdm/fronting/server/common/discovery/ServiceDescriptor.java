/*
 * Collects the URLs, titles and size hints of an RM service description through setters.
 * getRdfXmlString then renders the picker dialogs and link factories as RDF/XML and parses that
 * text into a Jena Model. Callers must fill the fields before calling getRdfXmlString. By then
 * about, title, description and both picker URLs must be non-null, because safeXML throws
 * NullPointerException on null. Publisher, homeUrl, queryBase and several other fields are only
 * stored for their getters and never reach the generated XML.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;

public class ServiceDescriptor {

	/**
	 * The fields are protected, so subclasses can read or fill them directly. Each one is null
	 * until its setter runs.
	 */
	protected String about;
	protected String dcTitle;
	protected String dcDescription;
	protected String publisher;
	protected String oslcDetailsUrl;
	protected String webAppReqPickerUrl;
	protected String webAppReqPickerHeightHint;
	protected String webAppReqPickerWidthHint;
	protected String webAppCollectionPickerUrl;
	protected String webAppCollectionPickerHeightHint;
	protected String webAppCollectionPickerWidthHint;
	protected String createImplementedByLinksUrl;
	protected String createValidatedByLinksUrl;

	protected String webAppReqCreationUrl;
	protected String webAppReqCreationHeightHint;
	protected String webAppReqCreationWidthHint;
	protected String webAppColCreationURL;
	protected String webAppColCreationHeightHint;
	protected String webAppColCreationWidthHint;
	protected String requirementFactoryUrl;
	protected String requirementsChangedSinceFilterUrl;
	protected String homeUrl;
	protected String queryBase;

	public void setOslcDetailsUrl(String detailsUrl) {
		this.oslcDetailsUrl = detailsUrl;
	}

	public String getOslcDetailsUrl() {
		return this.oslcDetailsUrl;
	}
	
	public void setHomeUrl(String homeUrl) {
		this.homeUrl = homeUrl;
	}

	public String getHomeUrl() {
		return this.homeUrl;
	}
	
	public void setRequirementsChangedSinceFilterUrl(
			String requirementsChangedSinceFilterUrl) {
		this.requirementsChangedSinceFilterUrl = requirementsChangedSinceFilterUrl;
	}

	/**
	 * Keeps only the part before the first '?', so '/rm/discovery?projectURL=x' becomes
	 * '/rm/discovery'. A string without '?' is kept whole, and null stays null, which later makes
	 * getRdfXmlString throw inside safeXML.
	 */
	public void setAbout(String requestURIString) {
		if (requestURIString != null) {
			int i = requestURIString.indexOf("?");
			if (i > -1) {
				about = requestURIString.substring(0, i);
			} else {
				about = requestURIString;
			}
		} else {
			about = requestURIString;
		}
	}
	
	public void setQueryBase(String queryBase) {
		this.queryBase = queryBase;
	}

	public String getQueryBase() {
		return queryBase;
	}

	public void setWebAppReqPickerUrl(String rdmWebAppReqPickerUrl) {
		webAppReqPickerUrl = rdmWebAppReqPickerUrl;
	}
	
	/**
	 * The width and height hints are stored as given and later written into the XML without
	 * passing through safeXML.
	 */
	public void setWebPickerSizeHints(String widthHint, String heightHint) {
		webAppReqPickerWidthHint = widthHint;
		webAppReqPickerHeightHint = heightHint;		
	}

	public void setWebAppCollectionPickerUrl(String rdmWebAppCollectionPickerUrl) {
		webAppCollectionPickerUrl = rdmWebAppCollectionPickerUrl;
	}

	public void setWebCollectionPickerSizeHints(String widthHint, String heightHint) {
		webAppCollectionPickerWidthHint = widthHint;
		webAppCollectionPickerHeightHint = heightHint;		
	}

	public void setWebAppReqCreationUrl(String rdmWebAppReqCreationUrl) {
		webAppReqCreationUrl = rdmWebAppReqCreationUrl;
	}

	public void setWebReqCreationSizeHints(String widthHint, String heightHint) {
		webAppReqCreationWidthHint = widthHint;
		webAppReqCreationHeightHint = heightHint;		
	}
	
	public void setWebAppColCreationUrl(String rdmWebAppColCreationURL) {
		this.webAppColCreationURL = rdmWebAppColCreationURL;
	}

	public void setWebColCreationSizeHints(String widthHint, String heightHint) {
		webAppColCreationWidthHint = widthHint;
		webAppColCreationHeightHint = heightHint;		
	}
	
	public String getWebAppReqCreationUrl() {
		return webAppReqCreationUrl;
	}
	
	public String getWebAppReqPickerUrl() {
		return webAppReqPickerUrl;
	}

	public String getWebAppCollectionPickerUrl() {
		return webAppCollectionPickerUrl;
	}

	public void setRequirementFactoryUrl(String requirementFactoryUrl) {
		this.requirementFactoryUrl = requirementFactoryUrl;
	}

	public String getRequirementFactoryUrl() {
		return requirementFactoryUrl;
	}

	public void setCreateImplementedByLinksServiceUrl(String linksServiceUrl) {
		createImplementedByLinksUrl = linksServiceUrl;
	}

	public String getCreateImplementedByServiceUrl() {
		return createImplementedByLinksUrl;
	}

	public void setCreateValidatedByLinksUrl(String createValidatedByLinksUrl) {
		this.createValidatedByLinksUrl = createValidatedByLinksUrl;
	}

	public String getCreateValidatedByLinksUrl() {
		return createValidatedByLinksUrl;
	}
	
	public void setTitle(String title) {
		this.dcTitle = title;
	}
	
	public String getTitle() {
		return dcTitle;
	}
	
	public void setDescription(String description) {
		this.dcDescription = description;
	}
	
	public String getDescription() {
		return dcDescription;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getPublisher() {
		return publisher;
	}

	/**
	 * The MIME type comes from the OslcRmServiceDescription entry of HttpContentTypes, not from
	 * the generated content.
	 */
	public String getContentType() {
		return HttpContentTypes.OslcRmServiceDescription.getMimeType();
	}
	
	/**
	 * Builds the descriptor as text, then parses it back into a Model. about, title, description
	 * and both picker URLs go through safeXML, while the dialog titles and size hints are inserted
	 * raw. Any new element must be added as a matching open/close pair, and any inserted text must
	 * be escaped, or the text stops being well-formed XML.
	 */
	public Model getRdfXmlString() {
		StringBuilder xmlContent = new StringBuilder();
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<oslc_rm:ServiceDescriptor\n" +
				"	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
				"	xmlns:dc=\"http://purl.org/dc/terms/\"\n" +
				"	xmlns:oslc_rm=\""+XmlNamespaces.OSLC_RM.getURL()+"\"\n" +
				"	xmlns:calm=\""+XmlNamespaces.CALM.getURL()+"\"\n" +
				"	rdf:about=\""+ServiceDescriptor.safeXML(about)+"\">\n");
		xmlContent.append("	<dc:title>"+ServiceDescriptor.safeXML(dcTitle)+"</dc:title>\n");
		xmlContent.append("	<dc:description>"+ServiceDescriptor.safeXML(dcDescription)+"</dc:description>\n");
		
		
		//<oslc_rm:requirements>
		xmlContent.append("	<oslc_rm:requirements>\n");
		// The requirement dialog's title is CommonMessages text looked up through RRSNLS, and its
		// widget attribute carries the escaped picker URL.
		xmlContent.append("		<oslc_rm:SelectionDialog>\n");
		xmlContent.append("			<dc:title>"+RRSNLS.getNLS(CommonMessages.class).ServiceDescriptor_1+"</dc:title>\n");
		xmlContent.append("			<oslc_rm:widget rdf:resource=\""+ServiceDescriptor.safeXML(webAppReqPickerUrl)+"\" />\n");
		xmlContent.append("			<oslc_rm:widthHint>"+webAppReqPickerWidthHint+"</oslc_rm:widthHint>\n");
		xmlContent.append("			<oslc_rm:heightHint>"+webAppReqPickerHeightHint+"</oslc_rm:heightHint>\n");
		xmlContent.append("		</oslc_rm:SelectionDialog>\n");
		xmlContent.append("	</oslc_rm:requirements>\n");
		
		//<oslc_rm:collections>
		xmlContent.append("	<oslc_rm:collections>\n");
		// This block has the same shape as the requirement block but is filled from the collection
		// picker fields.
		xmlContent.append("		<oslc_rm:CollectionSelectionDialog>\n");
		xmlContent.append("			<dc:title>"+RRSNLS.getNLS(CommonMessages.class).ServiceDescriptor_3+"</dc:title>\n");
		xmlContent.append("			<oslc_rm:widget rdf:resource=\""+ServiceDescriptor.safeXML(webAppCollectionPickerUrl)+"\" />\n");
		xmlContent.append("			<oslc_rm:widthHint>"+webAppCollectionPickerWidthHint+"</oslc_rm:widthHint>\n");
		xmlContent.append("			<oslc_rm:heightHint>"+webAppCollectionPickerHeightHint+"</oslc_rm:heightHint>\n");
		xmlContent.append("		</oslc_rm:CollectionSelectionDialog>\n");
		xmlContent.append("	</oslc_rm:collections>\n");

		//<oslc_rm:links>
		xmlContent.append("	<oslc_rm:links>\n");
		xmlContent.append("		<oslc_rm:LinkCreationServices>\n");
		// Link factory URLs are escaped for attributes; a null value still renders as "null".
		xmlContent.append("			<oslc_rm:implementedByLinkFactory rdf:resource=\""+(createImplementedByLinksUrl == null ? null : ServiceDescriptor.safeXML(createImplementedByLinksUrl))+"\" />\n");
		xmlContent.append("			<oslc_rm:validatedByLinkFactory rdf:resource=\""+(createValidatedByLinksUrl == null ? null : ServiceDescriptor.safeXML(createValidatedByLinksUrl))+"\" />\n");
		xmlContent.append("		</oslc_rm:LinkCreationServices>\n");
		xmlContent.append("	</oslc_rm:links>\n");
		
		// The blank line before the closing tag is only whitespace between elements and does not
		// change the parsed Model.
		xmlContent.append("\n</oslc_rm:ServiceDescriptor>\n");

		// Converting the text to a UTF-8 byte stream matches the encoding declared in the XML
		// prolog; RDFWriterUtil then reads the stream into the Model that is returned.
		return RDFWriterUtil.deserializeModelFromUTF8Stream(StreamUtil.stringToUTFByteStream(xmlContent.toString()));
	}
	/**
	 * Escapes the five XML special characters plus carriage return, so a value can sit inside
	 * element text or a quoted attribute. '&' is replaced first: 'a<b' becomes 'a&lt;b', whereas
	 * replacing '&' last would turn it into 'a&amp;lt;b'. A null argument throws
	 * NullPointerException at the copy step.
	 */
	public static String safeXML(String s) {
		s = new String(s);
		//Because we're returning xml, we clean any characters that might be a security hazard
		s = s.replace("&","&amp;");
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		// A carriage return becomes a character reference so XML line-end normalization does not
		// turn it into a newline; plain newlines are left unchanged.
		s = s.replace("\r", "&#13;");
		// Both kinds of quote are escaped, so the result is valid inside an attribute delimited by
		// either double or single quotes.
		s = s.replace("\"", "&quot;");
		s = s.replace("\'", "&apos;");
		
		return s;
	}
}
