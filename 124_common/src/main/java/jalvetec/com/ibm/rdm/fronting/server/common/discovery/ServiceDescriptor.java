/*
 * Holds the titles, dialog URLs, size hints and link-factory URLs of an OSLC-RM service
 * description and renders them as RDF/XML. Callers fill the fields through the setters and then
 * call getRdfXmlString, which reads them in a fixed order; any field left unset is still null at
 * that point. getContentType supplies the matching MIME type for the response. Nothing is
 * validated when a value is set.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.discovery;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.HttpContentTypes;
import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 * An OSLC-RM service description with requirement and collection selection dialogs and link creation services.
 */
public class ServiceDescriptor {

	/**
	 * Becomes the root's rdf:about attribute; it is set through setAboutURL.
	 */
	protected String about;

	protected String dcTitle;

	protected String dcDescription;

	protected String webAppReqPickerUrl;

	/**
	 * Picker, creation and collection size hints are plain strings that are written unescaped as
	 * element text.
	 */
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

	public void setRequirementsChangedSinceFilterUrl(String requirementsChangedSinceFilterUrl) {
		this.requirementsChangedSinceFilterUrl = requirementsChangedSinceFilterUrl;
	}

	public void setAboutURL(String requestURIString) {
		about = requestURIString;
	}

	public void setWebAppReqPickerUrl(String webAppReqPickerUrl) {
		this.webAppReqPickerUrl = webAppReqPickerUrl;
	}

	/**
	 * Width comes first and height second in this and the other size-hint setters, which is the
	 * reverse of the field declaration order.
	 */
	public void setWebPickerSizeHints(String widthHint, String heightHint) {
		this.webAppReqPickerWidthHint = widthHint;
		this.webAppReqPickerHeightHint = heightHint;
	}

	public void setWebAppCollectionPickerUrl(String webAppCollectionPickerUrl) {
		this.webAppCollectionPickerUrl = webAppCollectionPickerUrl;
	}

	public void setWebCollectionPickerSizeHints(String widthHint, String heightHint) {
		this.webAppCollectionPickerWidthHint = widthHint;
		this.webAppCollectionPickerHeightHint = heightHint;
	}

	public void setWebAppReqCreationUrl(String webAppReqCreationUrl) {
		this.webAppReqCreationUrl = webAppReqCreationUrl;
	}

	public void setWebReqCreationSizeHints(String widthHint, String heightHint) {
		this.webAppReqCreationWidthHint = widthHint;
		this.webAppReqCreationHeightHint = heightHint;
	}

	public void setWebAppColCreationUrl(String rdmWebAppColCreationURL) {
		this.webAppColCreationURL = rdmWebAppColCreationURL;
	}

	public void setWebColCreationSizeHints(String widthHint, String heightHint) {
		this.webAppColCreationWidthHint = widthHint;
		this.webAppColCreationHeightHint = heightHint;
	}

	public String getWebAppReqCreationUrl() {
		return this.webAppReqCreationUrl;
	}

	public String getWebAppReqPickerUrl() {
		return this.webAppReqPickerUrl;
	}

	public String getWebAppCollectionPickerUrl() {
		return this.webAppCollectionPickerUrl;
	}

	public void setRequirementFactoryUrl(String requirementFactoryUrl) {
		this.requirementFactoryUrl = requirementFactoryUrl;
	}

	public String getRequirementFactoryUrl() {
		return this.requirementFactoryUrl;
	}

	public void setCreateImplementedByLinksServiceUrl(String linksServiceUrl) {
		this.createImplementedByLinksUrl = linksServiceUrl;
	}

	public String getCreateImplementedByServiceUrl() {
		return this.createImplementedByLinksUrl;
	}

	public void setCreateValidatedByLinksUrl(String createValidatedByLinksUrl) {
		this.createValidatedByLinksUrl = createValidatedByLinksUrl;
	}

	public String getCreateValidatedByLinksUrl() {
		return this.createValidatedByLinksUrl;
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

	/**
	 * The MIME type that matches the document produced by getRdfXmlString, for use as the response
	 * content type.
	 */
	public String getContentType(){
		return HttpContentTypes.OslcRmServiceDescription.getMimeType();
	}

	/**
	 * Builds the document by string concatenation. The about URI, title, description, picker and
	 * link factory URLs are XML-escaped; all other values are inserted exactly as given.
	 */
	public String getRdfXmlString(){
		StringBuffer xmlContent = new StringBuffer();
		// The root declares the rdf, dc, oslc_rm and calm prefixes. The oslc_rm and calm namespace
		// URIs come from XmlNamespaces, and the about value goes into a double-quoted attribute.
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<oslc_rm:ServiceDescriptor\n"
				+ "\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
				+ "\txmlns:dc=\"http://purl.org/dc/terms/\"\n"
				+ "\txmlns:oslc_rm=\""
				+XmlNamespaces.OSLC_RM.getURL()+"\"\n"
				+ "\txmlns:calm=\""
				+XmlNamespaces.CALM.getURL()+"\"\n"
				+ "\trdf:about=\""+escapeXml(about)+"\">\n");
		xmlContent.append("\t<dc:title>"+escapeXml(this.dcTitle)+"</dc:title>\n");
		xmlContent.append("\t<dc:description>"+escapeXml(this.dcDescription)+"</dc:description>\n");

		// The requirement selection dialog takes its title from CommonMessages, unescaped, and its
		// widget URL and size hints from the picker fields.
		xmlContent.append("\t<oslc_rm:requirements>\n");
		xmlContent.append("\t\t<oslc_rm:SelectionDialog>\n");
		xmlContent.append("\t\t\t<dc:title>"+CommonMessages.ServiceDescriptor_1+"</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\""+escapeXml(this.webAppReqPickerUrl)+"\" />\n");
		xmlContent.append("\t\t\t<oslc_rm:widthHint>"+this.webAppReqPickerWidthHint+"</oslc_rm:widthHint>\n");
		xmlContent.append("\t\t\t<oslc_rm:heightHint>"+this.webAppReqPickerHeightHint+"</oslc_rm:heightHint>\n");
		xmlContent.append("\t\t</oslc_rm:SelectionDialog>\n");
		xmlContent.append("\t</oslc_rm:requirements>\n");

		// The collection selection dialog is built the same way from the collection picker fields.
		xmlContent.append("\t<oslc_rm:collections>\n");
		xmlContent.append("\t\t<oslc_rm:CollectionSelectionDialog>\n");
		xmlContent.append("\t\t\t<dc:title>"+CommonMessages.ServiceDescriptor_3+"</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\""+escapeXml(this.webAppCollectionPickerUrl) +"\" />\n");
		xmlContent.append("\t\t\t<oslc_rm:widthHint>"+this.webAppCollectionPickerWidthHint+"</oslc_rm:widthHint>\n");
		xmlContent.append("\t\t\t<oslc_rm:heightHint>"+this.webAppCollectionPickerHeightHint+"</oslc_rm:heightHint>\n");
		xmlContent.append("\t\t</oslc_rm:CollectionSelectionDialog>\n");
		xmlContent.append("\t</oslc_rm:collections>\n");

		// The two link factory URLs go into rdf:resource attributes of the link creation services
		// block.
		xmlContent.append("\t<oslc_rm:links>\n");
		xmlContent.append("\t\t<oslc_rm:LinkCreationServices>\n");
		xmlContent.append("\t\t\t<oslc_rm:implementedByLinkFactory rdf:resource=\""+escapeXml(this.createImplementedByLinksUrl)+"\" />\n");
		xmlContent.append("\t\t\t<oslc_rm:validatedByLinkFactory rdf:resource=\""+escapeXml(this.createValidatedByLinksUrl)+"\" />\n");
		xmlContent.append("\t\t</oslc_rm:LinkCreationServices>\n");
		xmlContent.append("\t</oslc_rm:links>\n");

		xmlContent.append("\n</oslc_rm:ServiceDescriptor>\n");


		return xmlContent.toString();
	}

	/**
	 * Replaces "&" first so that the ampersands of entities added later are not escaped again. For
	 * example, "a<b&c" becomes "a<b&amp;c" and then "a&lt;b&amp;c". Apostrophes are left as they
	 * are because every attribute this class writes is delimited by double quotes. Null input is
	 * passed through unchanged.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
