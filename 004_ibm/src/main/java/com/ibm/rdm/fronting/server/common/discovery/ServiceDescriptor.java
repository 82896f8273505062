/*
 * Holds the discovery details of a requirements service: a subject URI, a title and description,
 * web dialog URLs with width and height hints, and factory and link service URLs. Callers fill it
 * through setters, then call getRdf, which writes the about URI, title, description, the
 * requirement and collection pickers and the two link factories into an RDF/XML string and parses
 * that into a Jena Model. The about, title, description and both picker URLs must be set to
 * non-null values before getRdf runs, since safeXML is applied to each of them. Two maps keyed by
 * component URI hold per-component ReqIF factories and additional query capabilities.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.util.HashMap;
import java.util.Map;

public class ServiceDescriptor {
	/**
	 * Subject URI written as rdf:about. setAbout stores it with any query string removed.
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
    protected String encodedProjectUrl;
    protected String webAppGenericPickerUrl;
    protected String webAppGenericPickerHeightHint;
    protected String webAppGenericPickerWidthHint;
    protected String batchFactoryCreationUrl;
    protected String deliverySessionFactoryCreationUrl;
    protected String typeImportSessionFactoryCreationUrl;

	public void setOslcDetailsUrl(String oslcDetailsUrl) {
		this.oslcDetailsUrl = oslcDetailsUrl;
	}

	public String getOslcDetailsUrl() {
		return oslcDetailsUrl;
	}

    public void setHomeUrl(String homeUrl){
      this.homeUrl = homeUrl;
    }

    public String getHomeUrl() {
    	return homeUrl;
    }

    public void setRequirementsChangedSinceFilterUrl(String requirementsChangedSinceFilterUrl){
    	this.requirementsChangedSinceFilterUrl = requirementsChangedSinceFilterUrl;
    }
	
	/**
	 * Keeps only the part before the first "?": "/rm/discovery?x=1" becomes "/rm/discovery", and a
	 * string without "?" is kept whole. A null argument leaves about null, which makes getRdf fail
	 * in safeXML.
	 */
	public void setAbout(String requestURIString) {
	    if (requestURIString != null) {
            int i = requestURIString.indexOf("?");
            about = i > -1 ? requestURIString.substring(0, i) : requestURIString;
        } else
            about = requestURIString;
	}

	public void setQueryBase(String queryBase) {
		this.queryBase = queryBase;
	}

	public String getQueryBase() {
		return queryBase;
	}

	public void setWebAppReqPickerUrl(String webAppReqPickerUrl) {
        this.webAppReqPickerUrl = webAppReqPickerUrl;
    }
	/**
	 * Takes width first, then height. Both are written into the requirement picker's hint elements
	 * without escaping.
	 */
	public void setWebPickerSizeHints(String widthHint, String heightHint){
	      this.webAppReqPickerWidthHint = widthHint;
	      this.webAppReqPickerHeightHint = heightHint;
	}
	
	public void setWebAppCollectionPickerUrl(String webAppCollectionPickerUrl) {
        this.webAppCollectionPickerUrl = webAppCollectionPickerUrl;
    }	
	/**
	 * Takes width first, then height, for the collection picker's hint elements in getRdf.
	 */
	public void setWebCollectionPickerSizeHints(String widthHint, String heightHint){
	      this.webAppCollectionPickerWidthHint = widthHint;
	      this.webAppCollectionPickerHeightHint = heightHint;
	}

	public void setWebAppReqCreationUrl(String webAppReqCreationUrl){
		this.webAppReqCreationUrl = webAppReqCreationUrl;
	}
	/**
	 * Takes width first, then height, for the requirement creation dialog.
	 */
	public void setWebReqCreationSizeHints(String widthHint, String heightHint){
		this.webAppReqCreationWidthHint = widthHint;
		this.webAppReqCreationHeightHint = heightHint;
	}
 
	public void setWebAppColCreationUrl(String webAppColCreationURL){
		this.webAppColCreationURL = webAppColCreationURL;
	}
	
	/**
	 * Takes width first, then height, for the collection creation dialog.
	 */
	public void setWebColCreationSizeHints(String widthHint, String heightHint){
		this.webAppColCreationWidthHint = widthHint;
		this.webAppColCreationHeightHint = heightHint;
	}
	
	public String getWebAppReqCreationUrl() {
		return webAppReqCreationUrl;
	}
	
	public String getWebAppReqPickerUrl() {
		return webAppReqPickerUrl;
	}
	
	public String getWebAppCollectionPickerUrl(){
		return webAppCollectionPickerUrl;
	}
	

	public void setRequirementFactoryUrl(String requirementFactoryUrl){
		this.requirementFactoryUrl = requirementFactoryUrl;
	}
	
	public String getRequirementFactoryUrl() {
		return requirementFactoryUrl;
	}

	public void setCreateImplementedByLinksServiceUrl(String linksServiceUrl) {
		this.createImplementedByLinksUrl = linksServiceUrl;
	}
	
	public String getCreateImplementedByServiceUrl(){
		return createImplementedByLinksUrl;
	}
	
	public void setCreateValidatedByLinksUrl(String createValidatedByLinksUrl) {
		this.createValidatedByLinksUrl = createValidatedByLinksUrl;
	}
	
	public String getCreateValidatedByLinksUrl(){
		return createValidatedByLinksUrl;
	}
	
	
	public void setTitle(String title) {
		this.dcTitle = title;
	}
	
	public String getTitle() {
		return dcTitle;
	}
	
	public void setDescription(String description){
		this.dcDescription = description;
	}
	
	public String getDescription(){
		return dcDescription;
	}
	
	public void setPublisher(String publisher){
		this.publisher = publisher;
	}
	
	public String getPublisher() {
		return publisher;
	}
	
	/**
	 * Always returns the same MIME type, whatever the fields hold, so it can be called before any
	 * setter.
	 */
	public String getContentType() {
		return HttpContentTypes.OslcRmServiceDescription.getMimeType();
	}
    
    public String getDeliverySessionFactoryCreationUrl() {
        return this.deliverySessionFactoryCreationUrl;
    }
    
    public void setDeliverySessionFactoryCreationUrl(String deliverySessionFactoryCreationUrl) {
        this.deliverySessionFactoryCreationUrl = deliverySessionFactoryCreationUrl;
    }

    public String getTypeImportSessionFactoryCreationUrl() {
        return this.typeImportSessionFactoryCreationUrl;
    }
    
    public void setTypeImportSessionFactoryCreationUrl(String typeImportSessionFactoryCreationUrl) {
        this.typeImportSessionFactoryCreationUrl = typeImportSessionFactoryCreationUrl;
    }

    public void setEncodedProjectUrl(String encodedProjectUrl) {
        this.encodedProjectUrl = encodedProjectUrl;
    }

    public String getEncodedProjectUrl() {
        return encodedProjectUrl;
    }

    public void setWebAppGenericPickerUrl(String webAppGenericPickerUrl) {
    	this.webAppGenericPickerUrl = webAppGenericPickerUrl;
    }

    public String getWebAppGenericPickerUrl() {
    	return webAppGenericPickerUrl;
    }

    /**
     * Takes width first, then height, for the generic picker.
     */
    public void setWebGenericPickerSizeHints(String widthHint, String heightHint) {
		this.webAppGenericPickerWidthHint = widthHint;
		this.webAppGenericPickerHeightHint = heightHint;
    }
		
	/**
	 * Builds the descriptor as RDF/XML text, then parses that text, so the Model holds the triples
	 * the parser reads from it. Each call rebuilds the Model from the current field values.
	 */
	public Model getRdf() {
		StringBuilder xmlContent = new StringBuilder();

		xmlContent
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlContent
				.append("<oslc_rm:ServiceDescriptor\n");
		xmlContent
          .append("\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n");
        xmlContent
          .append("\txmlns:dc=\"http://purl.org/dc/terms/\"\n");
        xmlContent
          .append("\txmlns:oslc_rm=\"").append(XmlNamespaces.OSLC_RM.getURL()).append("\"\n");
		xmlContent
    	  .append("\txmlns:calm=\"").append(XmlNamespaces.CALM.getURL()).append("\"\n");
        xmlContent
    		.append("\trdf:about=\"").append(safeXML(about)).append("\">\n");
		xmlContent
		  .append("\t<dc:title>").append(safeXML(dcTitle)).append("</dc:title>\n");	
		xmlContent
		  .append("\t<dc:description>").append(safeXML(dcDescription)).append("</dc:description>\n");
		 
		xmlContent.append("\t<oslc_rm:requirements>\n");
		xmlContent.append("\t\t<oslc_rm:SelectionDialog>\n");
		// The dialog title is a localized message from RRSNLS, so its text depends on the message
		// bundle rather than on any field.
		xmlContent.append("\t\t\t<dc:title>").append(RRSNLS.getNLS(CommonMessages.class).ServiceDescriptor_1).append("</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\"").append(safeXML(webAppReqPickerUrl)).append("\" />\n");
		// Hints are appended unescaped. An unset hint becomes the text "null", and a hint
		// containing "<" or "&" would make the XML malformed.
		xmlContent.append("\t\t\t<oslc_rm:widthHint>").append(webAppReqPickerWidthHint).append("</oslc_rm:widthHint>\n");
		xmlContent.append("\t\t\t<oslc_rm:heightHint>").append(webAppReqPickerHeightHint).append("</oslc_rm:heightHint>\n");
		xmlContent.append("\t\t</oslc_rm:SelectionDialog>\n");
		xmlContent.append("\t</oslc_rm:requirements>\n");
		xmlContent.append("\t<oslc_rm:collections>\n");
		xmlContent.append("\t\t<oslc_rm:CollectionSelectionDialog>\n");
		// Localized title for the collection selection dialog, taken from the same message bundle
		// as the requirement picker.
		xmlContent.append("\t\t\t<dc:title>").append(RRSNLS.getNLS(CommonMessages.class).ServiceDescriptor_3).append("</dc:title>\n");
		xmlContent.append("\t\t\t<oslc_rm:widget rdf:resource=\"").append(safeXML(webAppCollectionPickerUrl)).append("\" />\n");
		// Same unescaped handling as the requirement picker hints: an unset value is written as
		// "null".
		xmlContent.append("\t\t\t<oslc_rm:widthHint>").append(webAppCollectionPickerWidthHint).append("</oslc_rm:widthHint>\n");
		xmlContent.append("\t\t\t<oslc_rm:heightHint>").append(webAppCollectionPickerHeightHint).append("</oslc_rm:heightHint>\n");
		xmlContent.append("\t\t</oslc_rm:CollectionSelectionDialog>\n");
        xmlContent.append("\t</oslc_rm:collections>\n");
		xmlContent.append("\t<oslc_rm:links>\n");
        xmlContent.append("\t\t<oslc_rm:LinkCreationServices>\n");
        // Link factory URLs are escaped for rdf:resource. A null field becomes
        // the literal resource "null".
        xmlContent.append("\t\t\t<oslc_rm:implementedByLinkFactory rdf:resource=\"").append(createImplementedByLinksUrl == null ? null : safeXML(createImplementedByLinksUrl)).append("\" />\n");
        xmlContent.append("\t\t\t<oslc_rm:validatedByLinkFactory rdf:resource=\"").append(createValidatedByLinksUrl == null ? null : safeXML(createValidatedByLinksUrl)).append("\" />\n");
        xmlContent.append("\t\t</oslc_rm:LinkCreationServices>\n");
        xmlContent.append("\t</oslc_rm:links>\n");	
				
		xmlContent.append("\n</oslc_rm:ServiceDescriptor>\n");

		// The assembled string is converted to UTF-8 bytes and read back by RDFWriterUtil, so the
		// XML must be well formed for the Model to be produced.
		Model model = RDFWriterUtil.deserializeModelFromUTF8Stream(StreamUtil
				.stringToUTFByteStream(xmlContent.toString()));

		return model;
	}
	
	/**
	 * Escapes the five XML markup characters and carriage return so the value can sit inside a
	 * double-quoted attribute or element text. For example, "a<b & \"c\"" becomes "a&lt;b &amp;
	 * &quot;c&quot;". A null argument throws NullPointerException from the String constructor.
	 */
	public static String safeXML(String s) {
		s = new String(s);
		// Ampersands must be replaced before the other characters. If this ran later, it would
		// re-escape the "&" of entities already produced, turning "&lt;" into "&amp;lt;".
		s = s.replace("&", "&amp;");
		s = s.replace("<", "&lt;");
		s = s.replace(">", "&gt;");
		// Carriage return is written as a character reference because an XML parser normalizes a
		// literal CR to a line feed, or to a space inside an attribute, and the original character
		// would not survive parsing.
		s = s.replace("\r", "&#13;");
		s = s.replace("\"", "&quot;");
		s = s.replace("'", "&apos;");
		return s;
	}

    /**
     * One ReqIF factory entry per component URI. Adding again with the same key replaces the
     * earlier entry.
     */
    private Map<String,ReqIFFactories> componentReqIfFactoriesMap = new HashMap<String,ReqIFFactories>();

    /**
     * One query-capability entry per component key, with the same replace-on-duplicate rule as the
     * ReqIF map.
     */
    private  Map<String,AdditionalQueryCapabilities> componentAdditionalQueryCapabilities = new HashMap<String,AdditionalQueryCapabilities>();

    public void addComponentReqIFFactoryDetails(String componentUri, ReqIFFactories reqIFFactories) {
        componentReqIfFactoriesMap.put(componentUri, reqIFFactories);
    }

    /**
     * Returns the live map rather than a copy, so changes made by the caller are seen by this
     * descriptor.
     */
    public Map<String,ReqIFFactories> getComponentReqIfFactoriesMap() {
        return componentReqIfFactoriesMap;
    }
    
    /**
     * Returns the live map, so callers can add or remove entries directly.
     */
    public  Map<String,AdditionalQueryCapabilities> getComponentAdditionalQueryCapabilities(){
        return componentAdditionalQueryCapabilities;
    }
    
    /**
     * Uses HashMap.put, so a null component key is accepted and a repeated key overwrites the
     * previous capabilities.
     */
    public void addComponentAdditionalQueryCapabilities(String component, AdditionalQueryCapabilities additionalQueryCapabilities){
        componentAdditionalQueryCapabilities.put(component, additionalQueryCapabilities);
    }


}
