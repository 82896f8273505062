/*
 * Holds the settings of an OSLC RM service description and renders some of them as an RDF/XML
 * document. Callers fill the protected fields through the setters, in any order. They then call
 * getRdfXmlString, which reads the fields as they are at that moment and builds a new string on
 * each call. getContentType gives the matching MIME type for the response. The static safeXML
 * escaper is also used by ServiceProviderCatalog for its titles.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

/**
 *	ServiceDescriptor builds the OSLC RM service description as an RDF/XML string
 *
 */
public class ServiceDescriptor {

	/**
	 * Written as the rdf:about attribute of the root element and set through setAboutURL; it is
	 * escaped only when non-null.
	 */
	protected String about;
	/**
	 * Escaped into the top-level dc:title; it must be non-null when getRdfXmlString runs, because
	 * safeXML copies its argument with new String, which throws NullPointerException on null.
	 */
	protected String dcTitle;
	/**
	 * Same rule as dcTitle: escaped into dc:description and required to be non-null at render
	 * time.
	 */
	protected String dcDescription;
	protected String publisher;
	protected String oslcDetailsUrl;
	/**
	 * The picker URL and its two hints are written inside the oslc_rm:requirements
	 * SelectionDialog; the hints are free strings copied without escaping.
	 */
	protected String webAppReqPickerUrl;
	protected String webAppReqPickerHeightHint;
	protected String webAppReqPickerWidthHint;
	/**
	 * Same URL-plus-hints triple for the collection picker, written inside
	 * CollectionSelectionDialog.
	 */
	protected String webAppCollectionPickerUrl;
	protected String webAppCollectionPickerHeightHint;
	protected String webAppCollectionPickerWidthHint;
	/**
	 * Both link factory URLs are rendered as rdf:resource attributes inside LinkCreationServices,
	 * escaped when non-null.
	 */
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
	

	public void setOslcDetailsUrl(String oslcDetailsUrl) {
		this.oslcDetailsUrl = oslcDetailsUrl;
	}

	public String getOslcDetailsUrl() {
		return this.oslcDetailsUrl;
	}
	
	public void setHomeUrl(String homeUrl )
	{
		this.homeUrl = homeUrl;
	}
	
	public String getHomeUrl(){
		return this.homeUrl;
	}
	
	public void setRequirementsChangedSinceFilterUrl(String requirementsChangedSinceFilterUrl){
		this.requirementsChangedSinceFilterUrl = requirementsChangedSinceFilterUrl;
	}
	
	public void setAboutURL( String requestURIString)	{
		this.about = requestURIString ;
	}		

	public void setQueryBase( String queryBase)	{
		this.queryBase = queryBase;
	}

	public String getQueryBase(){
		return this.queryBase;
	}

	
	
	public void setWebAppReqPickerUrl(String webAppReqPickerUrl){
		this.webAppReqPickerUrl = webAppReqPickerUrl;
	}
	
	/**
	 * 
	 * @param widthHint - width hint for the requirement picker
	 * @param heightHint - height hint for the requirement picker
	 */
	public void setWebPickerSizeHints(String widthHint, String heightHint) {
		// Both hints are replaced together, so passing null for one of them makes its element
		// contain the text null on the next render.
		webAppReqPickerWidthHint = widthHint;
		webAppReqPickerHeightHint = heightHint;
	}
		
	public void setWebAppCollectionPickerUrl(String webAppCollectionPickerUrl){
		this.webAppCollectionPickerUrl = webAppCollectionPickerUrl;
	}

	
	/**
	 * Same as setWebPickerSizeHints but for the collection picker; the argument order is width,
	 * then height.
	 */
	public void setWebCollectionPickerSizeHints(String widthHint, String heightHint) {
		webAppCollectionPickerWidthHint = widthHint;
		webAppCollectionPickerHeightHint = heightHint;
	}
	
	public void setWebAppReqCreationUrl(String webAppReqCreationUrl){
		this.webAppReqCreationUrl = webAppReqCreationUrl;
	}

	
	public void setWebReqCreationSizeHints(String widthHint, String heightHint) {
		webAppReqCreationWidthHint = widthHint;
		webAppReqCreationHeightHint = heightHint;
	}
	
	public void setWebAppColCreationUrl(String webAppColCreationUrl){
		this.webAppColCreationURL = webAppColCreationUrl;
	}
	
	public void setWebColCreationSizeHints(String widthHint, String heightHint) {
		webAppColCreationWidthHint = widthHint;
		webAppColCreationHeightHint = heightHint;
	}
	
	public String getWebAppReqCreationUrl(){
		return this.webAppReqCreationUrl;
	}
	
	public String getWebAppReqPickerUrl(){
		return this.webAppReqPickerUrl;
	}
	
	public String getWebAppCollectionPickerUrl(){
		return this.webAppCollectionPickerUrl;
	}
	
	public void setRequirementFactoryUrl(String requirementFactoryUrl){
		this.requirementFactoryUrl = requirementFactoryUrl;
	}
	
	public String getRequirementFactoryUrl(){
		return this.requirementFactoryUrl;
	}
	
	public void setCreateImplementedByLinksServiceUrl(String linksServiceUrl){
		this.createImplementedByLinksUrl = linksServiceUrl;
	}
	
	public String getCreateImplementedByServiceUrl(){
		return this.createImplementedByLinksUrl;
	}	
	
	public void setCreateValidatedByLinksUrl(String createValidatedByLinksUrl){
		this.createValidatedByLinksUrl = createValidatedByLinksUrl;
	}
	
	public String getCreateValidatedByLinksUrl(){
		return this.createValidatedByLinksUrl;
	}	
	
	public void setTitle(String title) {
		dcTitle = title;
	}

	public String getTitle() {
		return dcTitle;
	}

	public void setDescription(String description) {
		dcDescription = description;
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
	 * MIME type to send with the string from getRdfXmlString, taken from the HttpContentTypes
	 * constant.
	 */
	public String getContentType(){
		return HttpContentTypes.OslcRmServiceDescription.getMimeType();
	}
	
	/**
	 * The about URL, title, description, widget and link-factory URLs pass through safeXML. The
	 * size hints are appended as given. A null field is written as the
	 * text "null", because StringBuffer.append renders null that way.
	 */
	public  String getRdfXmlString() {		
		
		// The buffer is local to the call, so each render starts empty and no output is carried
		// over between calls.
		StringBuffer xmlContent = new StringBuffer();		
		
		//Header
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// The root element carries every namespace declaration, so the rdf, dc, oslc_rm and calm
		// prefixes are in scope for all children written below.
		xmlContent.append("<oslc_rm:ServiceDescriptor\n");		
		xmlContent.append("\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n");		
		xmlContent.append("\txmlns:dc=\"http://purl.org/dc/terms/\"\n");
		// The oslc_rm and calm namespace URIs come from XmlNamespaces, while the rdf and dc URIs
		// are fixed literals.
		xmlContent.append("\txmlns:oslc_rm=\"").append(XmlNamespaces.OSLC_RM.getURL()).append("\"\n");
		xmlContent.append("\txmlns:calm=\"").append(XmlNamespaces.CALM.getURL()).append("\"\n");
		// The null check keeps safeXML, which cannot take null, from being called on an unset
		// about URL.
		xmlContent.append("\trdf:about=\"").append(this.about == null ? null : safeXML(this.about)).append("\">\n");
		// Title and description have no null guard, so both must be set before rendering;
		// otherwise safeXML throws NullPointerException and the whole render fails.
		xmlContent.append("\t<dc:title>").append(safeXML(this.dcTitle)).append("</dc:title>\n");
		xmlContent.append("\t<dc:description>").append(safeXML(this.dcDescription)).append("</dc:description>\n");
		
		//All Requirements SelectionDialog		
		xmlContent.append("\t<oslc_rm:requirements>\n");
		xmlContent.append("\t\t<oslc_rm:SelectionDialog>\n");
		// Dialog titles come from CommonMessages and are appended without escaping, so they must
		// already be valid XML text.
		xmlContent.append("\t\t\t<dc:title>").append(CommonMessages.ServiceDescriptor_1).append("</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\"").append(this.webAppReqPickerUrl == null ? null : safeXML(this.webAppReqPickerUrl)).append("\" />\n");
		// Hints are appended verbatim; for example, hints "400" and "300" give
		// <oslc_rm:widthHint>400</oslc_rm:widthHint> followed by
		// <oslc_rm:heightHint>300</oslc_rm:heightHint>.
		xmlContent.append("\t\t\t<oslc_rm:widthHint>").append(webAppReqPickerWidthHint).append("</oslc_rm:widthHint>\n");
		xmlContent.append("\t\t\t<oslc_rm:heightHint>").append(webAppReqPickerHeightHint).append("</oslc_rm:heightHint>\n");
		xmlContent.append("\t\t</oslc_rm:SelectionDialog>\n");
		xmlContent.append("\t</oslc_rm:requirements>\n");

		//Collection SelectionDialog
		xmlContent.append("\t<oslc_rm:collections>\n");
		xmlContent.append("\t\t<oslc_rm:CollectionSelectionDialog>\n");
		xmlContent.append("\t\t\t<dc:title>").append(CommonMessages.ServiceDescriptor_3).append("</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\"").append(this.webAppCollectionPickerUrl == null ? null : safeXML(this.webAppCollectionPickerUrl)).append("\" />\n");
		xmlContent.append("\t\t\t<oslc_rm:widthHint>").append(webAppCollectionPickerWidthHint).append("</oslc_rm:widthHint>\n");
		xmlContent.append("\t\t\t<oslc_rm:heightHint>").append(webAppCollectionPickerHeightHint).append("</oslc_rm:heightHint>\n");
		xmlContent.append("\t\t</oslc_rm:CollectionSelectionDialog>\n");
		xmlContent.append("\t</oslc_rm:collections>\n");
		
		//Link Creation Services
		xmlContent.append("\t<oslc_rm:links>\n");
		xmlContent.append("\t\t<oslc_rm:LinkCreationServices>\n");
		// Each factory URL is escaped, so a query such as ?a=1&b=2 appears as ?a=1&amp;b=2 inside
		// the attribute.
		xmlContent.append("\t\t\t<oslc_rm:implementedByLinkFactory rdf:resource=\"").append(this.createImplementedByLinksUrl == null ? null : safeXML(this.createImplementedByLinksUrl)).append("\" />\n");
		xmlContent.append("\t\t\t<oslc_rm:validatedByLinkFactory rdf:resource=\"").append(this.createValidatedByLinksUrl == null ? null : safeXML(this.createValidatedByLinksUrl)).append("\" />\n");		
		xmlContent.append("\t\t</oslc_rm:LinkCreationServices>\n");
		xmlContent.append("\t</oslc_rm:links>\n");
		
		//End of File
		xmlContent.append("\n</oslc_rm:ServiceDescriptor>\n");	
		
		return xmlContent.toString();
	}	
	
	
	/**
	 * Escapes text for use in element content or quoted attributes; trace: Tom's <a&b> becomes
	 * Tom&apos;s &lt;a&amp;b&gt;.
	 */
	public static String safeXML(String s) {
		// new String(s) throws NullPointerException when s is null, which is why the URL fields
		// are checked before this is called.
		String safe = new String(s);

		// The ampersand must be replaced first. If it ran later, the "&" in every entity added by
		// the steps below would be escaped again, so "<" would come out as "&amp;lt;".
		safe = safe.replace("&", "&amp;");
		safe = safe.replace("<", "&lt;");
		safe = safe.replace(">", "&gt;");
		// Carriage returns become a character reference, so an XML parser keeps them instead of
		// normalizing them away as line endings.
		safe = safe.replace("\r", "&#13;");
		// Both quote kinds are escaped, so the result fits in an attribute delimited by either
		// quote.
		safe = safe.replace("\"", "&quot;");
		safe = safe.replace("'", "&apos;");
		
		return safe;
	}
	
}
