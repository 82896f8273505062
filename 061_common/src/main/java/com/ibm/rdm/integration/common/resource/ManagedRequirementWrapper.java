/*
 * Builds an XML requirement document and sends it with an HTTP PUT, checking the status code
 * against the requested action. save calls buildRequirementContent, which writes the requirement
 * attributes, then rich text whose links, embeds and images have been rewritten, an optional
 * Resources back-link, and the field and list attribute values. Internal targets are resolved
 * through getLocation and converted with ResourceUtils.convertToRPC, and getName fetches a
 * resource's name over the network for display text. The package path and external ID come from
 * fields set by setPackagePath and setExternalID, so those must be set before save to carry
 * values.
 */
package com.ibm.rdm.integration.common.resource;

import com.ibm.rdm.integration.common.Messages;
import com.ibm.rdm.integration.common.ResourceUtils;
import com.ibm.rdm.integration.common.structure.Attribute;
import com.ibm.rdm.integration.common.structure.AttributeValue;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ManagedRequirementWrapper {

	
	/**
	 * Given at construction; save uses it to decide which HTTP status counts as success.
	 */
	public enum Action {
		CREATE,
		UPDATE,
	}
	
	//Resources/Resource/Attribute[@Name=Type]
	private static final String resource_mimetype = "application/requisitepro-composer";
	private static final String resource_flag = "2";
	private Action action;
	private String name;
	private URL url;
	private URL addressUrl;
	private String content; 
	private String docType;
	private String packagePath;
	private String externalID;

	public ManagedRequirementWrapper(Action action, URL url, URL addressUrl, String name, String docType) throws Exception {
		this.action = action;
		this.name = name;
		this.url = url;
		this.addressUrl = addressUrl;
		this.docType = docType;
	}
	
	public String getName() {
		return name;
	}

	public void setPackagePath(String path){
		packagePath = path;
	}
	
	public void setExternalID (String id){
		externalID = id;
	}
	
	/**
	 * The built XML is kept in the content field before the PUT. UPDATE succeeds only on 200 and
	 * CREATE only on 201, so a CREATE answered with 200 throws, showing the reason code. createRRC
	 * decides whether the Resources element is added.
	 */
	public InputStream save(String richtext, AttributeValue[] attributeValues, boolean createRRC, URL saveURL, String username, String password) throws Exception {
		content = buildRequirementContent(richtext, attributeValues, url, addressUrl, docType, packagePath, createRRC);
		
		ResourceUtils.Response response= ResourceUtils.put(saveURL, username, password, content );
		
		if ((Action.UPDATE.equals(action) && response.getCode()==HttpURLConnection.HTTP_OK) || (Action.CREATE.equals(action) && response.getCode()==HttpURLConnection.HTTP_CREATED)) {
		return response.getInputStream();
		}else{
			throw new Exception(Messages.Operation_failed+ response.getErrorMessage()+" (Reason Code: "+ response.getCode()+")");
		}
	}
	
	/**
	 * 1st: '?' = FullName
	 * 2nd: '?' = Full Text.  It is blank ("") for rich text.
	 * 3rd: '?' = RequirementType
	 * 4th: '?' = hasRichText (1.  NOTE: that the RP specification doesn't say this property is required, but tests have shown it is)
	 * 5th: '?' = RichText  (in HTML form)
	 * 6th: '?[]' = Attribute Value i.e. 'Raw Text (Type)'
	 * 7th: '?[]' = Resources/Resource is required to be able to open in composer
	 */
	private String buildRequirementContent(String richtext, AttributeValue[] attributeValues, URL url, URL addressUrl, String docType, String packagePath, boolean isNewAssociation) throws Exception {
		// Fixed at "1", so the RichText branch below always runs and FullText stays empty.
		String hasRichText="1";
		
		// The builder is handed back in the finally block even when building throws; the document
		// is serialized only afterwards.
		DocumentBuilder domBuilder= JRSResultsParser.getDocumentBuilder();
		Document newDoc = domBuilder.newDocument();
		
		try {
			Element rootElement = newDoc.createElement("Requirements"); 
			newDoc.appendChild(rootElement);
			
			Element element = newDoc.createElement("Requirement");
			
			ResourceUtils.buildAttribute(element, null, "FullName", name);
			
			ResourceUtils. buildAttribute(element, null, "FullText", "");
	    	ResourceUtils.buildAttribute(element, null, "RequirementType", docType);
	    	ResourceUtils. buildAttribute(element, null, "hasRichText",hasRichText);

	    	ResourceUtils.buildAttribute(element, null, "Package", packagePath);
	    	ResourceUtils.buildAttribute(element, null, "ExternalID", externalID);

	    	
	    	if ("1".equals(hasRichText)){
		    	Element richTextElement = newDoc.createElement("RichText");
		    	// Links are rewritten first, so the anchors that handleEmbed and handleImages
		    	// create later are not passed through handleLinks again.
		    	richtext = handleLinks(url, richtext);
		    	richtext = handleEmbed(url, richtext); 
	    		//de-embedding images
		    	richtext =handleImages(addressUrl, richtext);
		    	richTextElement.setTextContent(richtext);
		    	element.appendChild(richTextElement);
	    	}
	    	
	    	// Only when save was called with createRRC set does the requirement get a Resources
	    	// entry pointing back at addressUrl.
	    	if (isNewAssociation){
	    		createResoucesElement(newDoc, element, name, addressUrl);
	    	}
	    	
	    	createAttributeValueElements(newDoc, element, attributeValues);
	    	rootElement.appendChild(element);
	    	
		} finally { 
			JRSResultsParser.returnDocumentBuilder(domBuilder);
		}
		
		return ResourceUtils.writeDocument(newDoc);
	}


	/**
	 * STRING attributes go under FVs as FLbl/FTxt pairs and every other type goes under LVs as
	 * LLbl/LITxt pairs. Both containers are appended even when the array is empty.
	 */
	private void createAttributeValueElements(Document newDoc, Element element, AttributeValue[] attributeValues) throws Exception {
		
		Element fieldValues = newDoc.createElement("FVs");
		Element listValues = newDoc.createElement("LVs");
		for (AttributeValue attributeValue : attributeValues) {
			if (Attribute.AttributeType.STRING.equals(attributeValue.getAttribute().getType())) {
				Element fvElement = newDoc.createElement("FV");
		    	ResourceUtils. buildAttribute(fvElement, null, "FLbl", attributeValue.getAttribute().getName());
		    	ResourceUtils. buildAttribute(fvElement, null, "FTxt", attributeValue.getValue());
		    	fieldValues.appendChild(fvElement);
			} else {
				Element lvElement = newDoc.createElement("LV");
		    	ResourceUtils. buildAttribute(lvElement, null, "LLbl", attributeValue.getAttribute().getName());
		    	ResourceUtils. buildAttribute(lvElement, null, "LITxt", attributeValue.getValue());
		    	listValues.appendChild(lvElement);
			}
		}
		element.appendChild(fieldValues);
		element.appendChild(listValues);
	}

	private void createResoucesElement(Document newDoc, Element element, String name, URL url) {
		Element resources = newDoc.createElement("Resources");
		Element resource = newDoc.createElement("Resource");
    	ResourceUtils. buildAttribute(resource, null, "Name", Messages.Product_shortname+": "+name);
    	// The link is addressUrl passed through ResourceUtils.convertToRPC, not the requirement
    	// url.
    	ResourceUtils. buildAttribute(resource, null, "Link", ResourceUtils.convertToRPC(url.toString()));
    	ResourceUtils. buildAttribute(resource, null, "Type", resource_mimetype);
    	ResourceUtils. buildAttribute(resource, null, "Flag", resource_flag);
    	resources.appendChild(resource);
    	element.appendChild(resources);

	}

	private String handleImages(URL reqURL, String html) throws UnsupportedEncodingException, MalformedURLException{
		String imgTag = "<img ";
		String imgTagClose = "/>";
		String srcTag = "src=\"";
		String srcTagClose = "\"";
		String reqFolder = reqURL.toString().substring(0, reqURL.toString().lastIndexOf("/")+1);
		
		int imgPos1 = html.indexOf(imgTag);
		while (imgPos1!=-1) {
			
			// The img tag is expected to be self-closing; imgPos2 points just past its "/>".
			int imgPos2 = html.indexOf(imgTagClose, imgPos1)+imgTagClose.length();
			
			int srcPos1 = html.indexOf(srcTag, imgPos1)+srcTag.length();
			int srcPos2 = html.indexOf(srcTagClose, srcPos1);
			String src = html.substring(srcPos1, srcPos2);
			// The src is URL-decoded before it is resolved and shown, so escaped characters such
			// as %20 appear as written characters in the link.
			src = URLDecoder.decode(src, "UTF-8");
		
			StringBuffer buf = new StringBuffer();
			buf.append(html.substring(0, imgPos1));
			buf.append("<a ");
			buf.append("href=\"");
			buf.append(getResolvedLocation(reqFolder, src));
			buf.append("\">");
			buf.append("Composer image: ");
			// An external absolute URL is shown as written. Otherwise the resource's name is
			// fetched from its resolved location and shown.
			if (!isInternal(src) && src.indexOf("://")>0) {
				buf.append(src);
			} else {
				String location = getLocation(reqURL.toString(), src);
				String name = getName(location);
				buf.append(name);
			}
			buf.append("</a>");
			buf.append(html.substring(imgPos2));
			html = buf.toString();
			
			// The search restarts from the beginning because the replaced tag no longer contains
			// "<img ".
			imgPos1 = html.indexOf(imgTag);
		}
		return html;
	}
	
	
	private String handleLinks(URL reqURL, String html) throws UnsupportedEncodingException {
		
		String aTag = "<a ";
		String aTagClose = "</a>";
		String hrefTag = "href=\""; 
		String hrefTagClose = "\">";  
		
		int tagPos1 = html.indexOf(aTag);
		while (tagPos1!=-1) {
			
			int hrefPos1 = html.indexOf(hrefTag, tagPos1)+hrefTag.length();
			// The href value ends at the first `">` after it, so the opening tag is expected to
			// close right after the href attribute.
			int hrefPos2 = html.indexOf(hrefTagClose, hrefPos1);
			String href = html.substring(hrefPos1, hrefPos2);

			
			int namePos1 = hrefPos2+hrefTagClose.length();
			// The link text runs from just after `">` to the next "</a>".
			int namePos2 = html.indexOf(aTagClose, hrefPos2);
			String name = html.substring(namePos1, namePos2);
			
			// Link text is decoded only when it repeats the href; the href is kept as written apart from resolution.
			if (name.equals(href)) {
				name = java.net.URLDecoder.decode(name, "UTF-8");
			}
			
			StringBuffer buf = new StringBuffer();
			buf.append(html.substring(0, tagPos1));
			buf.append(aTag);
			buf.append(hrefTag);
			buf.append(getResolvedLocation(reqURL.toString(), href));
			buf.append(hrefTagClose);
			
			if (isInternal(href)){
				buf.append("Composer: ");
			}
			buf.append(name);
			buf.append(html.substring(namePos2));
			html = buf.toString();
			
			// The search resumes one character past the current anchor, because the rewritten
			// anchor still starts with "<a " and would otherwise be matched forever.
			tagPos1 = html.indexOf(aTag, tagPos1+1);
			
		}
		return html;	
	}
	
	private String handleEmbed(URL url, String html) throws MalformedURLException, UnsupportedEncodingException {
		// The embed kinds are scanned in turn, but after each replacement the inner loop searches
		// for any "<rte:" tag, so later kinds may already be handled when their turn comes.
		String imgParts[] = {"richtext", "diagram", "sketch", "story"};
		
		for (String imgPart : imgParts) {

			String imgTag ="<rte:"+imgPart;  
			String imgTagClose = "/>";
			String srcTag = "src=\"";
			String srcTagClose = "\""; 
			String argTag = "#";
			
			int imgPos1 = html.indexOf(imgTag);
			while (imgPos1!=-1) {
				int imgPos2 = html.indexOf(imgTagClose, imgPos1)+imgTagClose.length();
		
				int srcPos1 =html.indexOf(srcTag, imgPos1)+srcTag.length();
				int srcPos2 = html.indexOf(argTag, srcPos1);
				int srcPos3 = html.indexOf(srcTagClose, srcPos1);
		
				String src = null;
				// If a "#" comes before the closing quote, the src stops at it: src="x#frag" gives
				// "x".
				if (srcPos2==-1 || srcPos3<srcPos2) { 
					src = html.substring(srcPos1, srcPos3);
				} else {
					src = html.substring(srcPos1, srcPos2);
				}
				src = java.net.URLDecoder.decode(src, "UTF-8");
				
		StringBuffer buf = new StringBuffer();
		
		buf.append(html.substring(0, imgPos1));
		buf.append("<a ");
		buf.append("href=\"");
		buf.append(getResolvedLocation(url.toString(), src));
		buf.append("\">");
		// Internal embeds show "Composer: " and the fetched resource name; other embeds show the
		// raw src.
		if(isInternal(src)){
			buf.append("Composer: ");
			String location = getLocation(url.toString(),src);
			String name = getName(location);
			buf.append(name);
		}else
		{
			buf.append(src);
		}
		buf.append("</a>");
		buf.append(html.substring(imgPos2));
		html = buf.toString();
		
		// continue with any remaining embed tag, whatever its type
		imgPos1 = html.indexOf("<rte:");
			}
		}
		return html;
	}
	
	private String getName(String location) throws MalformedURLException{	
			// Each call makes a remote property fetch for NAME, once per internal image or embed.
			Resource resource =Factory.createResource(new URL(location));
			resource.fetchProperties2(null, new QueryProperty[]{ResourceProperties.NAME});
			return resource.getName();
	}
	
	private String getResolvedLocation(String url, String src) {
		
		// A src that is not internal is returned unchanged as the link target.
		if(isInternal(src)){
			String location = getLocation(url, src);
			return ResourceUtils.convertToRPC(location);
		}
		return src;
	}
	
	private boolean isInternal(String src){
		// Internal means "rdm/resources/" appears after position 0, or the src starts with "rrc".
		if (src.indexOf("rdm/resources/")>0 ||
				src.startsWith("rrc")) {
					return true;
		}
		return false;
	}

	private String getLocation(String url, String src) { 
		if (src.indexOf("rdm/resources/")>0) {
			//remove query
			int pos = src.indexOf("?");
			if (pos>0) {
				src = src.substring(0, pos);
			}
			return src;
			
		} else {
			
			String location = url.substring(0, url.lastIndexOf("/")+1);
			StringBuffer buf = new StringBuffer();
			buf.append(location);
			buf.append(src);
			return buf.toString();
		}

	}
}
