/*
 * Turns imported plain text, spreadsheet HTML and their {EMBEDDED …}, {IMAGE …} and {LINK …}
 * placeholders into XHTML wrapped in a div, and extracts id-to-uri maps from such placeholders. It
 * also loads the artifact or module to update from an existing Jena model, and strips its system
 * attributes first. Other helpers write HTTP responses, build the import report XML, URL-encode
 * and URL-decode, summarize primary text for export, and compare flattened text.
 * convertTextToRmXhtml and convertTextToRmXhtmlForXLS both hand their wrapped output to
 * processLinkElements, which relies on parseUri and the three fragment builders. All members are
 * static and share no mutable state.
 */
package com.ibm.rdm.fronting.server.rrs.importer.utils;

import com.google.common.base.Charsets;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.RRMAggregate;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.requirements.Artifact;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.core.internal.DirectRequestCheck;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.SummarizeParams;
import com.ibm.rdm.fronting.server.rrs.importer.ExportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvStreamParser;
import com.ibm.rdm.fronting.server.rrs.importer.csv.InvalidCsvException;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.ElementFactory;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.RequirementsUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.http.Header;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHeader;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

@SuppressWarnings("nls")
public class ImportExportUtils {
		
	/**
	 * Pairs each supported import data type with its XML Schema datatype URI, which getValue
	 * returns.
	 */
	public enum RMImportDataTypes {
		INT ("http://www.w3.org/2001/XMLSchema#int"),
		SHORT ("http://www.w3.org/2001/XMLSchema#short"),
		LONG ("http://www.w3.org/2001/XMLSchema#long"),
		FLOAT  ("http://www.w3.org/2001/XMLSchema#float"),
		DOUBLE  ("http://www.w3.org/2001/XMLSchema#double"),
		BOOLEAN ("http://www.w3.org/2001/XMLSchema#boolean"),
		DATE ("http://www.w3.org/2001/XMLSchema#date"),
		TIME ("http://www.w3.org/2001/XMLSchema#time"),
		DATETIME ("http://www.w3.org/2001/XMLSchema#dateTime");
	   
	    private final String value;

	    RMImportDataTypes(String typeUri){
	        value = typeUri;
	    }

	    public String getValue(){
	        return value;
	    }
	};
	
	/**
	 * Capture groups: 1 is "id=…" (optional leading underscore), 2 is type="…", 3 is title="…", 4
	 * is "uri=…" and 5 is the uri alone. parseUri and replaceLinkUri read these groups by number.
	 * The id group allows no whitespace before type, so a space between them stops that form from
	 * matching.
	 */
	private static final String LINK__REGEX = "\\{\\w+\\s+(id=_?[(\\d\\.+)(\\w*)(\\-*)]*)?(type=\\\"[^\\\"]+\\\")?\\s*(title=\"[^\"]+\")?\\s*(uri=(https?[^\\}]*))?\\}";
	public static final String XML_NAMESPACE= "<div xmlns=\"http://www.w3.org/1999/xhtml\">";
	
	public static void writeResponse(InternalHttpExecutionContext context,StringBuilder stringBuffer,Map<String,String> headers,int httpStatus) throws Exception{
		writeResponse(context, stringBuffer.toString(), headers, httpStatus);
	}
	
	/**
	 * The body is encoded as UTF-8 before Content-Length is set, so the length is a byte count:
	 * "é" counts as 2. Each caller header first has any existing value removed, so it replaces
	 * rather than duplicates; this also applies to a Content-Length passed in the map. The status
	 * code is set last.
	 */
	public static void writeResponse(InternalHttpExecutionContext context, String body,Map<String,String> headers,int httpStatus) throws Exception{
		byte[] bodyBytes = body.getBytes(CharSet.Utf8.name());
		InputStream input = new ByteArrayInputStream(bodyBytes);
    	BasicHttpEntity outEntity = new BasicHttpEntity();
    	context.getResponse().setEntity(outEntity);
    	outEntity.setContent(input);	
    	Header contentLengthHeader = new BasicHeader("Content-Length", String.valueOf(bodyBytes.length));
    	context.getResponse().addHeader(contentLengthHeader);
    	Iterator<String> itr = headers.keySet().iterator();
    	while(itr.hasNext()){
    		String httpHeader = itr.next();
    		context.getResponse().removeHeaders(httpHeader);
    		Header header = new BasicHeader(httpHeader, headers.get(httpHeader));
        	context.getResponse().addHeader(header);
    	}
        context.getResponse().setStatusCode(httpStatus);
	}

	/**
	 * Wraps the caller's report entries in an importedDataSetReport root, preceded by an
	 * importedDataSet element whose url attribute holds importedDataSet exactly as given.
	 */
	public static StringBuilder makeReport(String importedDataSet,StringBuilder stringBuilder){
		StringBuilder reportBuffer = new StringBuilder();
		reportBuffer.append("<?xml version=\"1.0\"?><importedDataSetReport>");
		reportBuffer.append(" <importedDataSet url=\"");
		reportBuffer.append(importedDataSet);
		reportBuffer.append("\"/>");
		reportBuffer.append(stringBuilder);
		reportBuffer.append("</importedDataSetReport>");
		
		return reportBuffer;
	}
	/**
	 * Returns null if the UTF-8 charset is reported as unsupported, because the exception is
	 * swallowed.
	 */
	public static String urlDecode(String  inputString){
		String decodedString= null;
		try {
			decodedString = URLDecoder.decode(inputString, CharSet.Utf8.getJavaCanonicalForm());
		} catch (UnsupportedEncodingException e) {
		}
		return decodedString;
	}
	/**
	 * Like urlDecode, this returns null rather than throwing when the encoding is rejected.
	 */
	public static String urlEncode(String inputString) {
		String decodedString= null;
		try {
			decodedString = URLEncoder.encode(inputString, CharSet.Utf8.getJavaCanonicalForm());
		} catch (UnsupportedEncodingException e) {
		}
		return decodedString;
	}
	
	public static String convertTextToRmXhtml(String inputString) {
		StringBuilder result = new StringBuilder();
		// The text is XML-escaped first so user characters stay literal in the XHTML; quotes
		// become &quot;, which processLinkElements turns back into " before it parses
		// placeholders.
		StringCharacterIterator iterator = new StringCharacterIterator(StringEscapeUtils.escapeXml(inputString));
		char nextChar = iterator.current();
		XHTMLElementGenerator paragraphElementGenerated = new XHTMLElementGenerator("p");
		// Empty input opens no paragraph, so the result is just an empty div (apart from any
		// placeholder processing).
		boolean startedParagraph = nextChar != CharacterIterator.DONE;
		if (startedParagraph) {
			result.append(paragraphElementGenerated.generateElement());
		}

		while (nextChar != CharacterIterator.DONE) {
			// A non-breaking space (char 160) is written as a numeric entity, so it survives as an
			// explicit entity in the XHTML.
			if (nextChar == 160) {
				result.append("&#160;");
			} else if (nextChar == '\r') {
				// just throw away all carriage returns. will probably come in as
				// a delimited pair with the return below
			} else if (nextChar == '\n') {
				// Each line feed ends the current paragraph with a trailing br and opens the next
				// one from the same generator. For example, "a\nb" becomes a paragraph holding
				// "a<br/>" followed by a paragraph holding "b".
				result.append("<br/></p>" + paragraphElementGenerated.generateElement());
			} else {
				result.append(nextChar);
			}
			nextChar = iterator.next();
		}
		if (startedParagraph) {
			result.append("</p>");
		}
		inputString = "<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\">" + result.toString() + "</div>";
		inputString = processLinkElements(inputString);
		return inputString;
	}
	/* this method is used for Excel import */
	public static String convertTextToRmXhtmlForXLS(String inputString) {
		StringBuilder result = new StringBuilder();
		// Order matters here. The exact Arial font opening tag is replaced first; a trailing
		// "<Br></Font>" then loses its 11-character match and gets a bare "</Font>", so no break
		// follows the last line. Only after that are the remaining Font, Br, Style, Sup and Sub
		// tags lowered to XHTML.
		inputString = inputString.replaceAll("<Font Style=\"FONT-FAMILY: Arial;FONT-SIZE: 10pt;COLOR: #000000;\"", "<span");
		if(inputString.endsWith("<Br></Font>")){
			inputString = inputString.substring(0, inputString.length()-11) + "</Font>";
		}
		inputString = inputString.replaceAll("<Font", "<span");
		inputString = inputString.replaceAll("</Font>", "</span>");
		inputString = inputString.replaceAll("<Br>", "<br/>");
		inputString = inputString.replaceAll("Style=", "style=");
		inputString = inputString.replaceAll("<Sup>", "<sup>");
		inputString = inputString.replaceAll("<Sub>", "<sub>");
		inputString = inputString.replaceAll("</Sup>", "</sup>");
		inputString = inputString.replaceAll("</Sub>", "</sub>");
		// The self-closing "<Sub />" form is mapped to closing tags, which the earlier "<Sub>"
		// replacement does not touch.
		inputString = inputString.replaceAll("<Sub />", "</sub></span>");
		inputString = inputString.replaceAll("&nbsp;", " ");
		
		result.append(inputString);
		
		inputString = "<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\">" + result.toString() + "</div>";
		inputString = processLinkElements(inputString);
		return inputString;
	}
	/**
	 * This method read the input string of html tags and replace the with image / table/link tags referred by id.
	 * @param inputString the html to process
	 * @param idTagMap the replacement tags by id
	 * @return the resulting html
	 */
	public static String readTablesImagesLinks(String inputString, Map<String, String> idTagMap){
		String finalHtml = "";
		// Every piece, including the last, gets "</Font>" appended again, so each piece can be
		// handled as one font-wrapped run.
		String []splited = inputString.split("</Font>");

		// Matches numeric placeholders such as {IMAGE id=3} or {TABLE id=_12}; group 1 is the id
		// used as the map key.
		Pattern pattern = Pattern.compile("\\{\\w+\\s+id=(_?\\d+)\\}");
		for(int i = 0; i < splited.length; i++){
			splited[i] = splited[i]+"</Font>";
			Matcher m = pattern.matcher(splited[i]);
			boolean fontTagRemoved = false;
			while(m.find()){
				// On the first placeholder in a piece, the opening tag up to the first '>' and the
				// trailing 7-character "</Font>" are removed. For example, '<Font a="b">x {IMAGE
				// id=3}</Font>' with 3 mapped to '<img/>' becomes 'x <img/>'. A piece with no
				// placeholder keeps its font tags.
				if(!fontTagRemoved){
					String[] removeFontTag = splited[i].split(">", 2);
					splited[i] = removeFontTag[1].substring(0, removeFontTag[1].length()-7);
					fontTagRemoved = true;
				}
				String stringToReplace = m.group(0);
				String key = m.group(1);
				if(idTagMap.containsKey(key)){
					// The placeholder is quoted so its braces match literally, and only its first
					// occurrence is replaced on each pass. Ids missing from the map stay as text.
					splited[i] = splited[i].replaceFirst(Pattern.quote(stringToReplace),idTagMap.get(key)); 
				}
			}
			finalHtml += splited[i];
		}
		return finalHtml;
	}
	
	private static String processLinkElements(String content){
		Map <String, String> uriAttributeMap = null;
		// The parsed document only serves as the owner for the elements the fragment builders
		// create; all replacement happens on the string.
		Document doc = XMLUtil.parse(content, false);
		
		String tmp;
		String uri;
		String linktitle;
		int startIdx;
		int endIdx;
		try {
			// Each loop always replaces its first remaining placeholder (from its opening token to
			// the next '}'), so a loop ends only once no placeholder of that kind is left. A
			// missing '}' makes substring throw, and the catch below turns that into
			// InvalidCsvException.
			while(content.contains("{EMBEDDED")){
				uriAttributeMap = new HashMap <String, String> ();
				startIdx = content.indexOf("{EMBEDDED");
				endIdx = content.indexOf("}", startIdx);
				tmp = content.substring(startIdx, endIdx+1).trim();
				if (tmp.contains("&quot;")) {
					tmp = tmp.replaceAll("&quot;","\"");
				}
				uriAttributeMap = parseUri(tmp);
				uri = uriAttributeMap.get("uri");
				if (!DirectRequestCheck.isDirectRequestSafe(uri)) {
					DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
				}
				tmp = createEmbedFragment(doc, uriAttributeMap.get("uri"));
				content = content.substring(0, startIdx) + tmp + content.substring(endIdx+1);
			}
			while(content.contains("{IMAGE")){
				uriAttributeMap = new HashMap <String, String> ();
				startIdx = content.indexOf("{IMAGE");
				endIdx = content.indexOf("}", startIdx);
				tmp = content.substring(startIdx, endIdx+1).trim();
				if (tmp.contains("&quot;")) {
					tmp = tmp.replaceAll("&quot;","\"");
				}
				uriAttributeMap = parseUri(tmp);
				uri = uriAttributeMap.get("uri");
				if (uri.contains("?accept=none&amp;private")) {
					uri = uri.substring(0, uri.indexOf("?accept=none&amp;private"));
				}
				if (!DirectRequestCheck.isDirectRequestSafe(uri)) {
					DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
				}
				tmp = createImageFragment(doc, uri);
				content = content.substring(0, startIdx) + tmp + content.substring(endIdx+1);
			}
			while(content.contains("{LINK")){
				uriAttributeMap = new HashMap <String, String> ();
				startIdx = content.indexOf("{LINK");
				endIdx = content.indexOf("}", startIdx);
				tmp = content.substring(startIdx, endIdx+1).trim();
				if (tmp.contains("&quot;")) {
					tmp = tmp.replaceAll("&quot;","\"");
				}
				uriAttributeMap = parseUri(tmp);
				uri = uriAttributeMap.get("uri");
				// If parseUri found no match, uri is null and the contains call throws, which also
				// ends up as InvalidCsvException.
				linktitle = uriAttributeMap.get("title");
				if (uri.contains("?accept=none&amp;private")) {
					uri = uri.substring(0, uri.indexOf("?accept=none&amp;private"));
				}
				// Links that parseUri marks as external, including any LINK without an id, skip
				// the DirectRequestCheck test.
				if (!"external".equalsIgnoreCase(uriAttributeMap.get("type"))) {
					if (!DirectRequestCheck.isDirectRequestSafe(uri)) {
						DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
					}
				}
				tmp = createLinkFragment(doc, uri, linktitle, tmp.contains("id="));
				content = content.substring(0, startIdx) + tmp + content.substring(endIdx+1);
			}
			return content;
		} catch (Exception e) {
			throw new InvalidCsvException(((ImportServiceMessages) RRSNLS.getNLS(ImportServiceMessages.class)).Invalid_id_Uri_provided, new IllegalStateException());
		}
	}
	
	private static String createEmbedFragment(Document doc, String uri){
		final DocumentFragment frag = doc.createDocumentFragment();
		final ElementFactory factory = new ElementFactory() {
			public Element createNewElement(String tagName) {
				return frag.getOwnerDocument().createElement(tagName);
			}
		};
		// The returned nodes are nested 2 inside 1 inside 0, and only node 0 goes into the
		// fragment, so the array must hold at least three nodes.
		Node[] newNodes = RequirementsUtil.createEmbeddedCodeBlock(factory, uri);
		Node curNode = (Node) newNodes[1];
		curNode.appendChild(newNodes[2]);
		curNode = (Node) newNodes[0];
		curNode.appendChild(newNodes[1]);
		frag.appendChild(newNodes[0]);
		return XMLUtil.serializeXHTML(frag);
	}
	
	private static String createImageFragment(Document doc, String uri) {
		Element image = doc.createElement("img");
		image.setAttribute("alt", "Embedded image");
		image.setAttribute("id", "_"+UUID.randomUUID());
		image.setAttribute("src", uri + (uri.contains("?") ? "&" : "?") + "accept=none&private=true");
		return XMLUtil.serializeXHTML(image);
	}
	
	private static String createLinkFragment(Document doc, String uri, String linktitle, boolean idPresent) {
		Element link = doc.createElement("a");
		// An anchor gets a fresh underscore-prefixed id only when its placeholder carried an id;
		// the link text is the title, or the uri if there is no title.
		if (idPresent) {
			link.setAttribute("id", "_"+UUID.randomUUID());
		}
		link.setAttribute("href", uri);
		if(linktitle!=null){			
			link.setTextContent(linktitle);
		}else{
			link.setTextContent(uri);
		}
		return XMLUtil.serializeXHTML(link);
	}
	
	public static Artifact getArtifact(InternalHttpExecutionContext context, Model existingModel) {
        return getArtifact(context, existingModel, null);
    }
	
	/**
	 * A module is built only when a uri is given and its resource has the assetFolder property;
	 * otherwise the whole model is read as a plain artifact. Either way, system attributes are
	 * removed before it is returned.
	 */
	public static Artifact getArtifact(InternalHttpExecutionContext context, Model existingModel, String uri) {
		Artifact previousArtifact = null;
		Resource requirementResource = null;
		if (uri != null) {
			requirementResource = existingModel.getResource(uri);
		} 
		if (requirementResource != null && requirementResource.hasProperty(RRMModules.assetFolder)) {
			previousArtifact = Module.fromModel(existingModel, uri);
		} else {
			previousArtifact = Artifact.fromModel(existingModel);
		}
        removeSystemPropertiesInOrderToUpdate(previousArtifact, context);
		return previousArtifact;
    }
    
    /**
     * Uses the project type system for the context's project and configuration. Attributes are
     * removed through the iterator, which avoids a ConcurrentModificationException while walking
     * the list.
     */
    private static void removeSystemPropertiesInOrderToUpdate(Artifact artifact, InternalHttpExecutionContext context) {
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
        IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(context.getProjectContext(), context.getConfiguration());
        List<Attribute> attrValList = artifact.getAttrValList();
        Iterator<Attribute> iterator = attrValList.iterator();
        while (iterator.hasNext()) {
            Attribute attribute = iterator.next();
            String attrDefUrl = attribute.getAttrDef();
            if (typeSystem.isSystemAttribute(attrDefUrl)) {
                iterator.remove();
            }
        }
    }


	public static String formatPrimaryText(String primaryText,Locale locale) {
		IDataTransformService dataTransform = (IDataTransformService) Activator.getInstance().getService(IDataTransformService.class);
		SummarizeParams params = new SummarizeParams();
		params.setStream(StreamUtil.toStream(primaryText.getBytes(Charsets.UTF_8)));
		params.setCharset(ExportContext.EXPORT_CONTENT_ENCODING);
		params.setLocale(locale);
		
		// The summary bytes are decoded as UTF-8.
		byte[] bytes = dataTransform.summarizeXML(params).getBytes();
		
		String formattedPrimaryText = new String(bytes, Charsets.UTF_8);
		
		if (formattedPrimaryText != null) {
			// strip trailing line breaks
			while (formattedPrimaryText.endsWith("\r\n")) {
				formattedPrimaryText = formattedPrimaryText.substring(0, formattedPrimaryText.length() - 2);
			}
		}
		return formattedPrimaryText;
	}

	public static boolean flattenedTextEquals(String version1, String version2) {
		// Only version2 is passed through CSV field decoding; version1 is compared as given.
		CsvStreamParser.Field field = new CsvStreamParser.Field(version2, Character.MIN_VALUE);
		version2 = field.getValue(CharSet.Utf8);
		char charcode = 160; 
		String from = String.valueOf(charcode);
		charcode = 32;
		String to = String.valueOf(charcode);
		version1 = version1.replaceAll(from, to);
		version2 = version2.replaceAll(from, to);
		return version1.equals(version2);
	}
	
	public static Map <String, String> getIdUriMapFromContext(String inputString) {
		Map <String, String> mapContext = new HashMap <String, String>();
		Pattern pattern = Pattern.compile("\\{\\w+?\\s+?id=(\\d+)\\s?([^\\}]+\\s+)?\\s*(uri=(https?[^\\}]*))?\\}");
		Matcher matcher = pattern.matcher(inputString);
		while (matcher.find()) {
			// Placeholders marked type="external" are left out of the map entirely.
			if (matcher.group(0).contains("type=\"external\"")) {
				continue;
			}
			String key=matcher.group(1);
			String value = matcher.group(4);
			// A placeholder without a uri still gets an entry, using the marker value, so callers
			// can tell it apart from an unknown id. If an id repeats, the later match wins.
			if(value==null) {
				value="No_Uri_provided";
			}
			mapContext.put(key, value);
		}
		return mapContext;
	}
	
	public static Map <String, String> getIdUriMapFromContextForImage(String inputString) {
		Map <String, String> mapContext = new HashMap <String, String>();
		// Unlike getIdUriMapFromContext, ids may start with an underscore and include word
		// characters, hyphens and a few other symbols. Only IMAGE placeholders are kept, and
		// external ones are not skipped.
		Pattern pattern = Pattern.compile("\\{\\w+?\\s+?id=(_?[(\\d+)(\\w*)(\\-*)]*)\\s?([^\\}]+\\s+)?\\s*(uri=(https?[^\\}]*))?\\}");
		Matcher matcher = pattern.matcher(inputString);
		while (matcher.find()) {

			if (matcher.group(0).contains("{IMAGE")) {
				String key = matcher.group(1);
				String value = matcher.group(4);
				if (value == null) {
					value = "No_Uri_provided";
				}
				mapContext.put(key, value);
			}
		}
		return mapContext;
	}
	
	/**
	 * Parses the Uri For link, image and Embedded content
	 */
	public static Map <String, String> parseUri (String str) {
		Map <String, String> mapContext = new HashMap <String, String>();
		Pattern pattern = Pattern.compile(LINK__REGEX);
		Matcher matcher = pattern.matcher(str);
		// Check the first occurrence
		String key;
		String value;
		if (matcher.find()) {
			key = (String) matcher.group(1);
			if (key != null) {
				value = key.substring(key.indexOf("=") + 1, key.length());
				mapContext.put("id", value);
			} else {
				mapContext.put("id", null);
			}
			value = matcher.group(2);
			if(value != null) {
				// Skips the '="' after the attribute name and drops the closing quote, leaving the
				// bare type value.
				mapContext.put("type", (value.substring(value.indexOf("=") + 2, value.length() - 1)));
			} else {
				mapContext.put("type", null);
			}
			value = matcher.group(3);
			if(value != null) {
				mapContext.put("title", (value.substring(value.indexOf("=") + 2, value.length() - 1)));
			} else {
				mapContext.put("title", null);
			}
			value = matcher.group(4);
			if (value != null) {
				value = value.substring(value.indexOf("=") + 1, value.length());
				mapContext.put("uri", value);
			} else {
				mapContext.put("uri", null);
			}
			
			// A LINK with no id is treated as external, even if it declared another type.
			if (matcher.group(0).contains("{LINK") && mapContext.get("id") == null) {
				mapContext.put("type", "external");
			}
		}
		return mapContext;
	}
	
	/*
	 * Replacing special characters in uri like '&' with '&amp;' in links
	 *
	 */
	public static String replaceLinkUri(String str) {
		Pattern pattern = Pattern.compile(LINK__REGEX);
		Matcher matcher = pattern.matcher(str);
		String uri, value, urifrag;
		if (matcher.find()) {
			value = matcher.group(4);
			if (value != null) {
				uri = value.substring(value.indexOf("=") + 1, value.length());
				urifrag = uri.replaceAll("&", "&amp;");
				return str.replace(uri, urifrag);
			}
		}
		return str;
	}
	
	public static boolean isCommentProperty(String columnIdentifier) {
		// Exact match against the eight aggregate comment property URIs.
		List<String> commentProp = Arrays.asList(RRMAggregate.resolvedCommentCount.getURI(),
				RRMAggregate.unresolvedCommentCount.getURI(),
				RRMAggregate.recentCommentCount.getURI(),
				RRMAggregate.recentResolvedCommentCount.getURI(),
				RRMAggregate.recentUnresolvedCommentCount.getURI(),
				RRMAggregate.mostRecentComment.getURI(),
				RRMAggregate.mostRecentResolvedComment.getURI(),
				RRMAggregate.mostRecentUnresolvedComment.getURI());
		return commentProp.contains(columnIdentifier) ?  true : false;
		
	}
}
