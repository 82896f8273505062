package com.ibm.rdm.fronting.server.rrs.importer.utils;

import com.google.common.base.Charsets;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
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
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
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

/**
 * Static helpers for turning imported CSV/XLS text into RM XHTML and back, and for writing plain
 * HTTP responses. The locale and external-image flag are static fields shared by every caller, so
 * concurrent imports see each other's values.
 */
public class ImportExportUtils{

	private static final java.lang.String LINK__REGEX = "\\{\\w+\\s+(id=_?[(\\d\\.+)(\\w*)(\\-*)]*)?(type=\\\"[^\\\"]+\\\")?\\s*(title=.*?)?\\s*(uri=(https?[^\\}]*))?\\}";

	public static final String XML_NAMESPACE = "<div xmlns=\"http://www.w3.org/1999/xhtml\">"; 
	
	/* Enum for primitive data types */
	public enum RMImportDataTypes {

		INT("http://www.w3.org/2001/XMLSchema#int"), SHORT("http://www.w3.org/2001/XMLSchema#short"), LONG(
				"http://www.w3.org/2001/XMLSchema#long"), FLOAT("http://www.w3.org/2001/XMLSchema#float"), DOUBLE(
				"http://www.w3.org/2001/XMLSchema#double"), BOOLEAN("http://www.w3.org/2001/XMLSchema#boolean"), DATE(
				"http://www.w3.org/2001/XMLSchema#date"), TIME("http://www.w3.org/2001/XMLSchema#time"), DATETIME(
				"http://www.w3.org/2001/XMLSchema#dateTime");

		private final String value;

		RMImportDataTypes(String typeUri) {
			value = typeUri;
		}

		public String getValue() {
			return value;
		}

	}

	public enum XLSFormattingStyles {

		ITALIC("FONT-STYLE: italic"), BOLD("FONT-WEIGHT: bold"), UNDERLINE("TEXT-DECORATION: underline"), LINETHROUGH("TEXT-DECORATION: line-through"), UNDERLINE_LINETHROUGH("TEXT-DECORATION: underline line-through");
		/*
		 * values are  the formatting styles for imported text from xls file
		 */
		private final String value;

		XLSFormattingStyles(String formattingStyle) {
			value = formattingStyle;
		}

		public String getValue() {
			return value;
		}

	}
	private static Locale locale = null;

	private static boolean containsExternalImages = false;

	public static void setLocale(Locale locale) {
		ImportExportUtils.locale = locale;
	}
	
	public static void setContainsExternalImages(boolean containsExternalImages) {
		ImportExportUtils.containsExternalImages = containsExternalImages;
	}
	
	public static final String COMMA_DELIMITER_ASCII = "ASCII044";

	/**
	 * Sets context response with buffer as text.
	 * @param context
	 * @param stringBuffer
	 * @param headers
	 * @param httpStatus
	 * @throws Exception
	 */
	public static void writeResponse(InternalHttpExecutionContext context, 
			StringBuilder stringBuffer, Map<String, String> headers, int httpStatus) throws Exception {
		writeResponse(context, stringBuffer.toString(), headers, httpStatus);
	}

	/**
	 * Sets context response with specified text
	 * @param context
	 * @param string
	 * @param headers
	 * @param httpStatus
	 * @throws Exception
	 */
	public static void writeResponse(InternalHttpExecutionContext context, 
			String string, Map<String, String> headers, int httpStatus) throws Exception 
	{
		// Content-Length counts the UTF-8 bytes, not the characters, so multibyte text is framed
		// correctly.
		byte[] bytes = string.getBytes(CharSet.Utf8.name());
		InputStream input = new ByteArrayInputStream(bytes);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		context.getResponse().setEntity(outEntity);
		outEntity.setContent(input);
		Header  contentLengthHeader = new BasicHeader("Content-Length", String.valueOf(bytes.length));
		context.getResponse().addHeader(contentLengthHeader);
		Iterator<String> iterator = headers.keySet().iterator();
		while (iterator.hasNext()){
			String httpHeader = iterator.next();
			// Caller headers replace any existing header of the same name rather than being added
			// next to it.
			context.getResponse().removeHeaders(httpHeader);
			Header header = new BasicHeader(httpHeader, headers.get(httpHeader));
			context.getResponse().addHeader(header);
			
		}
		context.getResponse().setStatusCode(httpStatus);
	}
	
	/**
	 * Creates report for imported data set and element
	 * @param importedDataSet
	 * @param stringBuilder
	 * @return StringBuilder reportBuffer
	 */
	
	public static StringBuilder makeReport(String importedDataSet, StringBuilder stringBuilder) {
		StringBuilder reportBuffer = new StringBuilder();
		reportBuffer.append("<?xml version=\"1.0\"?><importedDataSetReport>");
		reportBuffer.append(" <importedDataSet url=\"");
		// The data set URL is inserted without escaping, so a quote or '&' in it makes the XML
		// invalid.
		reportBuffer.append(importedDataSet);
		reportBuffer.append("\"/>");

		reportBuffer.append(stringBuilder);
		reportBuffer.append("</importedDataSetReport>");
		return reportBuffer;
	}
	/**
	 * Sets url decoding for current string with UTF charset
	 * @param value
	 * @return the decoded string, or null if the charset is not supported
	 * */

	public static String urlDecode(String value) {
		String currentId;
		try {
			currentId = URLDecoder.decode(value, CharSet.Utf8.getJavaCanonicalForm());
			return currentId;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	/**
	 * Performs URL-encoding of a string with UTF charset.
	 * @param value
	 * @return the encoded string, or null if the charset is not supported
	 */
	public static String urlEncode(String value) {
		try {
			String current;
			current = URLEncoder.encode(value, CharSet.Utf8.getJavaCanonicalForm());
			return current;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	} 
	
	/**
	 * Performs newline elimination, whitespace removal and output escaping for
	 * the imported field.
	 * @param inputString
	 * @return imported text as XHTML
	 */
	public static String convertTextToRmXhtml(String inputString){

		StringBuilder result = new StringBuilder();
		// The text is XML-escaped first, so quotes in link tokens arrive as "&quot;";
		// processLinkElements turns them back into '"' before parsing.
		StringCharacterIterator iterator = new StringCharacterIterator(StringEscapeUtils.escapeXml(inputString));

		char xmlTextChar = iterator.current();
		/*
		 * iterate on each character. For each line break, close the current
		 * <p> element and open a new one. Non-breaking spaces are written as
		 * character references, carriage returns are dropped.
		 */
		XHTMLElementGenerator generator = new XHTMLElementGenerator("p");
		// An empty input produces no <p> at all, only an empty div.
		boolean writeParagraph = (xmlTextChar != StringCharacterIterator.DONE);
		if (writeParagraph)
		{
			result.append(generator.generateElement());
		}
		while (xmlTextChar != StringCharacterIterator.DONE) {
			if (xmlTextChar=='\u00A0'){
				result.append("&#160;");
			}else{
				switch (xmlTextChar) {
				case '\r':
					break;
				case '\n':
						// Each newline closes the current paragraph with a trailing <br/> and
						// opens a new <p>. A final newline therefore leaves an empty last
						// paragraph.
						result.append(new StringBuilder("<br/></p>").append(generator.generateElement()).toString());
					break;
				
				default:
					result.append(xmlTextChar);
					break;
				}
			}
			xmlTextChar = iterator.next();
		}
		if (writeParagraph){
			result.append("</p>");
		}
		String content = new StringBuilder("<div xmlns=\"").append(XmlNamespaces.XHTML.getURL()).append("\">").append(result.toString()).append("</div>").toString();
		content = processLinkElements(content);
		return content;
	}
	
	public static String convertTextToRmXhtmlForXLS(String inputString){
	 StringBuilder result = new StringBuilder();
	//remove Base Font
	 inputString = inputString.replaceAll("<Font Style=\"FONT-FAMILY: Arial;FONT-SIZE: 10pt;COLOR: #000000;\"", "<span");
	 if (inputString.endsWith("<Br></Font>")){
		 // 11 is the length of "<Br></Font>". The trailing line break is dropped and the closing
		 // font tag is kept.
		 inputString = inputString.substring(0,inputString.length()-11);
		 inputString = new StringBuilder(inputString).append("</Font>").toString();
	 }
	 //replace <Font with <span, </Font> with </span>, <Br> with <br/>, <Sup> with <sup>, <Sub> with <sub>, </Sup> with </sup> and </Sub> with </sub>
	  inputString = inputString.replaceAll("<Font", "<span");
	  inputString = inputString.replaceAll("</Font>", "</span>");
	  inputString = inputString.replaceAll("<Br>", "<br/>");
	  inputString = inputString.replaceAll("Style=", "style=");
	  inputString = inputString.replaceAll("<Sup>", "<sup>");
	  inputString = inputString.replaceAll("<Sub>", "<sub>");
	  inputString = inputString.replaceAll("</Sup>", "</sup>");
	  inputString = inputString.replaceAll("</Sub>", "</sub>");
	  // A self-closing "<Sub />" is treated as the end of both the subscript and its span.
	  inputString = inputString.replaceAll("<Sub />", "</sub></span>");
	  inputString = inputString.replaceAll("&nbsp;", " ");
	
	  if (locale != null){
	     inputString = convertTextToXhtmlForXLSFormatting(inputString,locale);
	     // The locale is consumed by one conversion: it is reset here, so setLocale must be called
	     // again before each cell that needs the bold/italic/underline rewriting.
	     locale = null;
	  }
	
	  inputString = inputString.replaceAll(" style=\"FONT-FAMILY: Arial;FONT-SIZE: 10pt;COLOR: #000000;\"", "");
	
	  result.append(inputString);
	  String content = new StringBuilder("<div xmlns=\"").append(XmlNamespaces.XHTML.getURL()).append("\">").append(result.toString()).append("</div>").toString();
	  content = processLinkElements(content);
	return content;
  }
	
	private static String applyFormattingStyles(String outputString, String spanStyle, Map<String, String> textStyles){
		StringBuilder importTextString = new StringBuilder();
		importTextString.append(new StringBuilder("<").append(textStyles.get(spanStyle)).append(">").append(outputString)
				                    .append("</").append(textStyles.get(spanStyle)).append(">").toString());
		return importTextString.toString();
	}
	
	private static String convertTextToXhtmlForXLSFormatting(String inputString, Locale locale){
		StringBuilder outputString = new StringBuilder();
		Map<String, String> spanStyles = new HashMap<String, String>();
		spanStyles.put("bold", "b");
		spanStyles.put("italic", "i");
		spanStyles.put("underline", "u");
		spanStyles.put("line-through", "del");
		
		// Wrap the text of each styled span in the matching <b>, <i>, <u> or <del> elements
		inputString = inputString.replaceAll("</span>", "</span><split>");
		String[] spans = inputString.split("<split>");
		for (String span : spans) {
		if(!(span.contains(XLSFormattingStyles.ITALIC.getValue())|| span.contains(XLSFormattingStyles.BOLD.getValue()) ||
				 span.contains(XLSFormattingStyles.UNDERLINE.getValue()) || span.contains(XLSFormattingStyles.UNDERLINE_LINETHROUGH.getValue()) ||
					span.contains(XLSFormattingStyles.LINETHROUGH.getValue()) ) ){
			outputString.append(span);
			continue;
		}			
		String importTextBefore = span.replaceAll("<span([^>]*)>","");
		importTextBefore = importTextBefore.replaceAll("</span>","");
		
		// Spans that carry a style but hold only whitespace are copied unchanged, so no empty
		// <b>/<i> wrappers are made.
		if(importTextBefore.trim().isEmpty()){
			outputString.append(span);
			continue;
		}
		
		String importTextAfter = importTextBefore;
		
		// The style text is taken between the first and last double quote of the span. For '<span
		// style="FONT-WEIGHT: bold;">x</span>' that gives "FONT-WEIGHT: bold;", which is split on
		// ';' into entries.
		String fomattingString = span.substring(span.indexOf("\"")+1,span.lastIndexOf("\""));
		String[] StyleEntries = fomattingString.split(";");
		
		//Apply the formatting styles
		for (String entry : StyleEntries) {
			if (entry.equalsIgnoreCase(XLSFormattingStyles.LINETHROUGH.getValue())){
				importTextAfter = applyFormattingStyles(importTextAfter, "line-through", spanStyles);
			
			} else if (entry.equalsIgnoreCase(XLSFormattingStyles.UNDERLINE_LINETHROUGH.getValue())) {
				// Underline is wrapped first and line-through second, so the result is
				// <del><u>text</u></del>.
				importTextAfter = applyFormattingStyles(importTextAfter, "underline", spanStyles);
				importTextAfter = applyFormattingStyles(importTextAfter, "line-through", spanStyles);
			} else if (entry.equalsIgnoreCase(XLSFormattingStyles.BOLD.getValue())) {
				importTextAfter = applyFormattingStyles(importTextAfter, "bold", spanStyles);
			} else if (entry.equalsIgnoreCase(XLSFormattingStyles.ITALIC.getValue())) {
				importTextAfter = applyFormattingStyles(importTextAfter, "italic", spanStyles);
			} else if (entry.equalsIgnoreCase(XLSFormattingStyles.UNDERLINE.getValue())) {
				importTextAfter = applyFormattingStyles(importTextAfter, "underline", spanStyles);
			}
		}
	
		//Replace the importTextBefore value with importTextAfter value
		String newstyle = replaceSpanString(span, importTextBefore, importTextAfter);
		
		outputString.append(newstyle);
	}
	inputString = outputString.toString();
	//remove formatting of XLS from inputString
	
	for (XLSFormattingStyles xLSFormattingStyles : XLSFormattingStyles.values()) { 
			// The XLS style declarations are removed only where they are followed by ';'. A
			// declaration that ends its style attribute without a semicolon stays in place.
			inputString = inputString.replaceAll(new StringBuilder(xLSFormattingStyles.getValue()).append(";").toString(), "");
	    }
	
    spanStyles.clear();
    return inputString;
		     
	}
	
	private static String replaceSpanString(String style, String importTextBefore, String importTextAfter) {
		String sub = null;
		// Only the last match is kept in sub. That tail of tags plus "</span>" anchors the
		// replacement, so only the text right before the final closing span is replaced.
		Pattern pattern = Pattern.compile("(<[(\\<)*(\\/)*(\\w)*(\\>)*]*>)*(<\\/span>)+");

		Matcher matcher = pattern.matcher(style);
		while (matcher.find()) {
			if (matcher.group(1) != null) {
				if (matcher.group(1).contains(importTextBefore)) {
					int beforeTextIndex = matcher.group(1).indexOf(importTextBefore) + importTextBefore.length();
					// sub is a string which is left after removing importTextBefore from group(1) of the matcher
					sub = new StringBuilder(matcher.group(1).substring(beforeTextIndex)).append(matcher.group(2)).toString();
				} else {
					sub = new StringBuilder(matcher.group(1)).append(matcher.group(2)).toString(); 
				}
			}  else {
					sub =  matcher.group(2);
			}
		}
		// add the extra data which was removed above from the last matcher in replace
		style = style.replace(new StringBuilder(importTextBefore).append(sub).toString(), 
				new StringBuilder(importTextAfter).append(sub).toString());
		return style;
	}
	
	/**
	 * It will read the image,links and tables string from inputString and find the respective uri from the map and replace it to the inputString.
	 * @param inputString this will have image,table and link strings.
	 * @param map should have Id,uri for image,table and link 
	 * @return inputString with updated uri
	 */
	public static String readTablesImagesLinks(String inputString, Map<String, String> map){
		String stringToReplace;
		String key; 
		String finalHtml = "";
		String[] splited = inputString.split("</Font>");

		Pattern pattern = Pattern.compile("\\{\\w+\\s+id=(_?\\d+)\\}");
		for (int i = 0; i < splited.length; i++) {
			// split drops the "</Font>" delimiter, so it is added back to every piece, including
			// the last piece, which had no delimiter in the input.
			splited[i] = new StringBuilder(splited[i]).append("</Font>").toString();
			Matcher matcher = pattern.matcher(splited[i]);
			boolean fontTagRemoved = false;
			while (matcher.find()) {
				// Inside a piece with a token, everything up to the first '>' (the opening Font
				// tag) is removed, and the trailing "</Font>" (7 characters) is cut off, so the
				// token comes out bare. This is done once per piece; the matcher keeps scanning
				// the original text.
				if (!fontTagRemoved) {
					String[] removeFontTag = splited[i].split(">", 2);
					if (removeFontTag[1].contains("</Font>")) {
						splited[i] = removeFontTag[1].substring(0, removeFontTag[1].length() - 7);
					}
					fontTagRemoved = true;
				}
				stringToReplace = matcher.group(0);//group(0) will give {TABLE id=0}
				key = matcher.group(1); //group(1) will give (0)
				if (map.containsKey(key)) {
					// Only the first occurrence is replaced, and only when the id is in the map.
					// Unknown ids stay as literal "{TABLE id=..}" text.
					splited[i] = splited[i].replaceFirst(Pattern.quote(stringToReplace), map.get(key));
				}
			}
			finalHtml = new StringBuilder(finalHtml).append(splited[i]).toString();
		}
		if (finalHtml.contains("color:rgb(")) {
			finalHtml = convertRGBForTableTags(finalHtml);
		}
		return finalHtml;

	}

	/**
	 * This will convert the RGB color to Hexadecimal format. This implementation is specific to tables string which will have color attribute whose format is in RGB.
	 *         Sample string: color:rgb(51,51,51);
	 * @param finalHtml
	 * @return
	 */
	public static String convertRGBForTableTags(String finalHtml) {
		String stringToReplace = null;
		String r, g, b;

		// pattern of the value of color attribute to be searched.
		Pattern pattern = Pattern.compile("color:rgb\\s*[(\\d\\s,\\d\\s,\\d\\s)]*");
		Matcher matcher = pattern.matcher(finalHtml);
		while (matcher.find()) {
			stringToReplace = matcher.group(0);
			//separating the color value for respective color scheme.
			String[] tempString = stringToReplace.split(",");
			r = tempString[0].substring(tempString[0].indexOf("(") + 1).trim();
			g = tempString[1].trim();
			// If the captured match has no ')', indexOf returns -1 and substring throws. Values
			// above 255 give more than two hex digits per channel.
			b = tempString[2].substring(0, tempString[2].indexOf(")")).trim();
			//converting the RGB to Hexadecimal format.
			String hex = String.format("#%02x%02x%02x", Integer.parseInt(r), Integer.parseInt(g), Integer.parseInt(b));
			finalHtml = finalHtml.replace(stringToReplace, new StringBuilder("color:").append(hex).toString());
			//searching for the next occurrences.
			matcher = pattern.matcher(finalHtml);
		}
		return finalHtml;

	}

	/**
	 * Replace embedded elements, images and links in the body of requirement in html format.
	 * This requires the Id and complete URI in the format such as
	 * {EMBEDDED id=... uri=...}
	 * @param content
	 * @return
	 */
	private static String processLinkElements(String content) {
		Document doc = XMLUtil.parse(content, false);
		String uri;
		String linktitle;
		String linkType;
		Map<String, String> uriAttributeMap = null;
		try{
		// Each loop rewrites content until no token of its kind is left; a token with no closing
		// brace makes indexOf return -1, substring then throws, and the catch turns it into
		// InvalidCsvException instead of looping forever.
		while (content.contains("{EMBEDDED")) {
			uriAttributeMap = new HashMap<String, String>();
			int start = content.indexOf("{EMBEDDED");
			int end = content.indexOf("}", start);
			String uriFragment = content.substring(start, end + 1).trim();
			if(uriFragment.contains("&quot;")){
	    		uriFragment = uriFragment.replaceAll("&quot;", "\"");
	    	}
			uriAttributeMap = parseUri(uriFragment);
			
			uri = uriAttributeMap.get("uri");
			
			// Validate uri of embedded tag.
			if (!DirectRequestCheck.isDirectRequestSafe(uri)){
			  DirectRequestCheck.handlePossibleDirectRequestAttack(uri);	
			}
			String embed = createEmbedFragment(doc, uriAttributeMap.get("uri"));
			if (content.startsWith("<span>{EMBEDDED", start - 6) || content.startsWith("<span>{Embedded", start - 6)) {
				embed = embed.substring(embed.indexOf("<span class"), embed.indexOf("/a>") + 3);
				embed = embed.replace("&#160;</a>", " " + "&#160;" + "</a>");
				// This assumes "<span>" (6 characters) sits directly before the token and that at
				// least 7 characters follow the closing brace; the substring throws if content
				// ends sooner, and the catch below turns that into InvalidCsvException.
				if (content.substring(end + 1, end + 8).contains("</span>")) {
					embed = embed.concat("</span> ");
					// Skipping end + 8 drops the "</span>" that followed the token, because the
					// serialized embed fragment gets its own "</span> " appended above.
					content = new StringBuilder(content.substring(0, start - 6)).append(embed).append(content.substring(end + 8)).toString();

				} else {
					content = new StringBuilder(content.substring(0, start - 6)).append(embed).append(content.substring(end + 1)).toString();
				}
				
			} else {
				content = new StringBuilder(content.substring(0, start)).append(embed).append(content.substring(end + 1)).toString();
			}
		}

		while (content.contains("{IMAGE")) {
			uriAttributeMap = new HashMap<String, String>();
			int start = content.indexOf("{IMAGE");
			int end = content.indexOf("}", start);
			String uriFragment = content.substring(start, end + 1).trim();
			if(uriFragment.contains("&quot;")){
	    		uriFragment = uriFragment.replaceAll("&quot;", "\"");
	    	}
			uriAttributeMap = parseUri(uriFragment);
			uri = uriAttributeMap.get("uri");
			
			// Validate uri of Image tag.
			if (uri.contains("?accept=none&amp;private")) {
				uri = uri.substring(0, uri.indexOf("?accept=none&amp;private"));  // Remove Query parameters from the URL
			}
			if (!DirectRequestCheck.isDirectRequestSafe(uri)) {
				DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
			}
			// Any image URI not under the configured front-side URL sets the shared static flag,
			// which stays true until setContainsExternalImages(false) is called.
			if (!uri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
				containsExternalImages = true;
			}
			String embed = createImageFragment(doc, uri);
			content = new StringBuilder(content.substring(0, start)).append(embed).append(content.substring(end + 1)).toString();
		}
		
		
		while (content.contains("{LINK")) {
			uriAttributeMap = new HashMap<String, String>();
			int start = content.indexOf("{LINK");
			int end = content.indexOf("}", start);
			String uriFragment = content.substring(start, end + 1).trim();  
			if(uriFragment.contains("&quot;")){
	    		uriFragment = uriFragment.replaceAll("&quot;", "\"");
	    	}
			uriAttributeMap = parseUri(uriFragment);
			
			uri = uriAttributeMap.get("uri");
			linktitle = uriAttributeMap.get("title");
			linkType = uriAttributeMap.get("type");
			
			if (uri.contains("?accept=none&amp;private")){
		    		uri = uri.substring(0,uri.indexOf("?accept=none&amp;private"));
		    }
			// Validate uri of link tag.
			if (!"external".equalsIgnoreCase(linkType)) {
				if (!DirectRequestCheck.isDirectRequestSafe(uri)) {
					DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
				}
			}
			
			String linkEmbed = null;
			uri = uri.replaceAll("&amp;", "&");
			// If the token has no title, linktitle is null and this throws, so a LINK without a
			// title ends in InvalidCsvException.
			linktitle = linktitle.replaceAll("&amp;", "&");
				linkEmbed = createLinkFragment(doc, uri, linktitle, uriFragment.contains("id="));
					
							content = new StringBuilder(content.substring(0, start)).append(linkEmbed).append(content.substring(end + 1)).toString(); 
					
			}

		
	}catch (Exception e ){
		throw new InvalidCsvException(RRSNLS.getNLS(ImportServiceMessages.class).Invalid_id_Uri_provided,new IllegalStateException());
	}
		return content;
	}

	private static String createEmbedFragment(Document doc, String uri) {
		final DocumentFragment frag = doc.createDocumentFragment();
		Node[] newNodes = RequirementsUtil.createEmbeddedCodeBlock(new ElementFactory() {

			@Override
			public Element createNewElement(String tagName) {
				return frag.getOwnerDocument().createElement(tagName);
			}
		}, uri);
		// The code relies on createEmbeddedCodeBlock returning at least three nodes, nested here
		// as 0 > 1 > 2.
		newNodes[1].appendChild(newNodes[2]);
		newNodes[0].appendChild(newNodes[1]);

		frag.appendChild(newNodes[0]);
		return XMLUtil.serializeXHTML(frag);
	}

	private static String createImageFragment(Document doc, String uri) {
		Element image = doc.createElement("img");
		image.setAttribute("alt", "Embedded image");
		image.setAttribute("id", new StringBuilder("_").append(UUID.randomUUID()).toString());
		// The marker is added with '&' when the URI already has a query and with '?' otherwise.
		image.setAttribute("src", new StringBuilder(uri).append(uri.contains("?") ? "&" : "?").append("accept=none&private=true").toString());
		return XMLUtil.serializeXHTML(image);
	}
	
	private static String createLinkFragment(Document doc, String uri, String linktitle, boolean idPresent) {
		Element link = doc.createElement("a");
		if (idPresent){
		link.setAttribute("id", new StringBuilder("_").append(UUID.randomUUID()).toString());
		}
		link.setAttribute("href", uri);
		if (linktitle != null){
			link.setTextContent(linktitle);
		}else{
			link.setTextContent(uri);
		}
		return XMLUtil.serializeXHTML(link);
	}
	
	public static Artifact getArtifact(InternalHttpExecutionContext context, Model existingModel) {
		return getArtifact(context, existingModel, null);
	}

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

	private static void removeSystemPropertiesInOrderToUpdate(Artifact artifact, InternalHttpExecutionContext context) {
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider.getProjectTypesystem(context.getProjectContext(), context.getConfiguration());
		// remove system owned attributes before we try to update
		List<Attribute> attrValList = artifact.getAttrValList();
		Iterator<Attribute> iterator = attrValList.iterator();
		while (iterator.hasNext()) {
			Attribute attribute = iterator.next();
			String attrDefUrl = attribute.getAttrDef();
			if (typeSystem.isSystemAttribute(attrDefUrl)) {
				iterator.remove();
			}}
		}

	
	public static String formatPrimaryText(String primaryText, Locale locale) {
		IDataTransformService dataTransform = (IDataTransformService) Activator.getInstance().getService(IDataTransformService.class);
		// Summarize the XHTML primary text
		SummarizeParams params = new SummarizeParams();
		params.setStream(StreamUtil.toStream(primaryText.getBytes(Charsets.UTF_8)));
		params.setCharset(ExportContext.EXPORT_CONTENT_ENCODING);
		params.setLocale(locale);
		byte[] bytes = dataTransform.summarizeXML(params).getBytes();
		String formatted = new String(bytes, Charsets.UTF_8);
		if (formatted != null) {
			// Only trailing CRLF pairs are removed. A bare trailing '\n' is kept. The null check
			// never fires because new String never returns null.
			while (formatted.endsWith("\r\n")) {
				formatted = formatted.substring(0, formatted.length() - 2);
			}
		}
		return formatted;
	}

	/**
	 * Compares two strings for equality and ignores '=true' in uri property.
	 * @param aText1
	 * @param aText2
	 * @return
	 */
	public static boolean flattenedTextEquals(String aText1, String aText2) {
		// aText2 is decoded as a CSV field first, so CSV quoting in the second argument does not
		// count in the comparison. Both sides become equal after NBSP→space and trim; only aText1
		// gets the private=true normalisation.
		CsvStreamParser.Field field = new CsvStreamParser.Field(aText2, (char) 0);
		aText2 = field.getValue(CharSet.Utf8);
		String nbsp = String.valueOf((char) 160);
		String space = String.valueOf((char) 32);
		aText1 = aText1.replaceAll(nbsp, space);
		aText1 = aText1.replaceAll("=none&amp;private=true", "=none&private");
		aText1 = aText1.replaceAll("=none&private=true", "=none&private");
		aText2 = aText2.replaceAll(nbsp, space);
		return aText1.trim().equals(aText2.trim());
	}
	
	/**
	 * Get map of id and uri. It will contain all uri except external and which does not have id.
	 * @param inputString this will contain record main text and links/table/image string.
	 * @return map will return with uri and id.
	 */
	public static Map<String, String> getIdUriMapFromContext(String inputString) {
		Map<String, String> idUriMap = new HashMap<>();
		String key;
		String value;

		// Only numeric ids are captured. Tokens marked type="external" are skipped, and a token
		// without a URI maps to the "No_Uri_provided" marker. If an id repeats, the later token
		// wins.
		Pattern pattern = Pattern.compile("\\{\\w+?\\s+?id=(\\d+)\\s?([^\\}]+\\s+)?\\s*(uri=(https?[^\\}]*))?\\}");
		Matcher matcher = pattern.matcher(inputString);
		while (matcher.find()) {
			if (!matcher.group(0).contains("type=\"external\"")) {
				key = matcher.group(1);
				value = matcher.group(4);

				if (value == null) {
					value = "No_Uri_provided";
				}
				idUriMap.put(key, value);
			}
		}

		return idUriMap;
	}

	public static Map<String, String> getIdUriMapFromContextForImage(String inputString) {
		Map<String, String> idUriMap = new HashMap<>();
		String key;
		String value;

		// Unlike the map above, this one accepts ids with a leading '_', letters and hyphens, but
		// keeps only IMAGE tokens.
		Pattern pattern = Pattern.compile("\\{\\w+?\\s+?id=(_?[(\\d+)(\\w*)(\\-*)]*)\\s?([^\\}]+\\s+)?\\s*(uri=(https?[^\\}]*))?\\}");
		Matcher matcher = pattern.matcher(inputString);
		while (matcher.find()) {
			if (matcher.group(0).contains("{IMAGE")) {
				key = matcher.group(1);
				value = matcher.group(4);

				if (value == null) {
					value = "No_Uri_provided";
				}
				idUriMap.put(key, value);
			}
		}

		return idUriMap;
	}

	/**
	 * It will parse the input string and return the uri, type, title and id value according to the element.
	 * @param input
	 * @return map of id value, type, title and uri
	 */	
	public static Map<String, String> parseUri(String input) {
		Map<String, String> map = new HashMap<>();
		String id;
		String uri;
		String type;
		String title;

		Pattern pattern = Pattern.compile(LINK__REGEX);
		Matcher matcher = pattern.matcher(input);
		// Only the first token in the input is parsed. With no match, every key is missing, so
		// get() returns null.
		if (matcher.find()) {

			id = matcher.group(1);
			if (id != null) {
				// Values are the text after '='. type and title drop the '="' prefix and the last
				// character, which is assumed to be a closing quote. For 'title="Doc"' the value
				// is "Doc".
				map.put("id", id.substring(id.indexOf("=") + 1, id.length()));
			} else {
				map.put("id", null);
			}
			type = matcher.group(2);
			if (type != null) {
				map.put("type", type.substring(type.indexOf("=") + 2, type.length() - 1));
				// substring 'type="external"'
			} else {
				map.put("type", null);
			}
			title = matcher.group(3);
			if (title != null) {
				map.put("title", title.substring(title.indexOf("=") + 2, title.length() - 1));
			} else {
				map.put("title", null);
			}
			uri = matcher.group(4);
			if (uri != null) {
				map.put("uri", uri.substring(uri.indexOf("=") + 1, uri.length()));
			} else {
				map.put("uri", null);
			}
			// A LINK without an id is always treated as external, whatever type it declared.
			if (matcher.group(0).contains("{LINK") && map.get("id") == null) {
				map.put("type", "external");
				}
			}
			return map;
		}

	public static boolean isCommentProperty(String uri) {
		return Arrays.asList(RRMAggregate.resolvedCommentCount.getURI(), RRMAggregate.unresolvedCommentCount.getURI(), 
				RRMAggregate.recentCommentCount.getURI(), RRMAggregate.recentResolvedCommentCount.getURI(), 
				RRMAggregate.recentUnresolvedCommentCount.getURI(), 
				RRMAggregate.mostRecentComment.getURI(), RRMAggregate.mostRecentResolvedComment.getURI(), 
				RRMAggregate.mostRecentUnresolvedComment.getURI()).contains(uri);
	}
	
	public static String replaceElement(String html, String mimeType){
		String pStartTag = new String("(\r)*(\n)*(?i)<p.*?>\\t*");
		String pStartTag1 = new String("(\r)*(\n)*(?i)<p.*?>\\t+");
		String pStartTag2 =  new String("(\r)*(\n)*(?i)<p.*?>");
		String pStartSpanTag = new String("(\\r)*(\\n)*(\\s)*?(<p[^</p>]*?>)?(\\s)*?<span([^>]*)>");
		String pEndSpanTag = new String("(?i)</span>\\t*</p>(\r)*(\n)*");
		String pEndSpanTag1 = new String("(?i)</span>\\t+</p>(\r)*(\n)*");
		String pEndSpanTag2 =  new String("(?i)</span></p>(\r)*(\n)*");
		String pEndTag = new String("(?i)</p>(\r)*(\n)*");
		String brStartTag = new String("(?i)<br.*?>");
		String brEndTag =  new String("(?i)</br>");


		html = html.replaceAll(brStartTag, "");
		html = html.replaceAll(brEndTag, "");
		html = html.replaceAll(pStartSpanTag, "<span>");
		// Excel output keeps one space for leading or trailing tabs around paragraph text; other
		// types drop them. Both branches end with every remaining </p> turned into </span>.
		if (!mimeType.equals(HttpContentTypes.MSExcelX.getMimeType())){
		html = html.replaceAll(pEndSpanTag, "</span>");
		html = html.replaceAll(pStartTag, "<span>");
		}else {
		html = html.replaceAll(pEndSpanTag1, " </span>");
		html = html.replaceAll(pStartTag1, "<span> ");
		html = html.replaceAll(pEndSpanTag2, "</span>");
		html = html.replaceAll(pStartTag2, "<span>");
		}
		html = html.replaceAll(pEndTag, "</span>");
		html = html.replaceAll("&#160;", " ");
		html = html.replaceAll("(\\s)*(?i)<span>\\t*", "<span>");
		// This restores the self-closing image form and the private=true value that
		// flattenedTextEquals strips for comparison.
		html = html.replaceAll("=none&amp;private\"></img>", "=none&amp;private=true\"/>");
		return html;
	}
	
	public static String replaceAttr(String text){
	String idAttr = new String(" id=\".*?\"");
	String imgAttr = new String("<img(.*?) xmlns=\".*?\"");
	String anchorAttr = new String("<a(.*?) xmlns=\".*?\"");
	String divAttr = new String("\r*\n*<div( dir=.*?)?>");
	
	text = text.replaceAll(idAttr, "");
	text = text.replaceAll(imgAttr, "<img$1");
	text = text.replaceAll(anchorAttr, "<a$1");
	text = text.replaceAll(divAttr, "<span>");
	int lastIndex = text.lastIndexOf("</div>");
	if(lastIndex!=-1){
	// Every </div> except the last becomes </span>, so the outer wrapper div survives.
	text = text.substring(0, lastIndex).replaceAll("</div>\r*\n*", "</span>").concat("</div>");
	}
	text = combineSpanTags(text);
	return text;
	
	}
	
	private static String combineSpanTags(String text) {
		Stack<Map<Integer, String>> stack = new Stack<Map<Integer, String>>();

		// Find and push nested tag start offsets, that is,
		// find substrings such as "<span><span" and record the
		// index of the outer <span>.
		Map<Integer, String> tag = indexOfRegex("(?i)<span([^>]*)><span([^>]*)>",
				text, 0);
		// Nested "<span..><span..>" starts are found left to right and later undone innermost
		// first, so offsets already recorded stay valid after each splice.
		while (tag != null) {
			stack.push(tag);
			// Find next nested tag, starting the search right after
			// the end of the tag we just found.
			int startIndex = tag.keySet().iterator().next();
			int tagLength = tag.get(startIndex).length();
			tag = indexOfRegex("(?i)<span([^>]*)><span([^>]*)>",
				text.substring(startIndex + tagLength), startIndex + tagLength);
		}

		while (!stack.isEmpty()) {
			tag = stack.pop();
			int startIndex = tag.keySet().iterator().next();
			int tagLength = tag.get(startIndex).length();
			
			String strTag = tag.get(startIndex);
			// Find the end tag that corresponds to the outer tag.
			// Assume that the first closing tag after the inner tag
			// is the right one. 
			int endIndex = text.indexOf("</span></span>", startIndex + tagLength);
			if (endIndex > -1) {
				// Bare double spans are merged into one. Attributed pairs keep both tags; their
				// closing pair is hidden as "</TagInProgress>" so the next search skips it, and
				// restored after the loop.
				if (strTag.equals("<span><span>")){ 
					StringBuilder builder = new StringBuilder();
					builder.append(text.substring(0, startIndex));
					builder.append("<span>");
					builder.append(text.substring(startIndex + tagLength, endIndex));
					builder.append("</span>");
					builder.append(text.substring(endIndex + "</span></span>".length()));
					text = builder.toString();
				} else {
					StringBuilder builder = new StringBuilder();
					builder.append(text.substring(0, endIndex));
					builder.append("</TagInProgress>");
					builder.append(text.substring(endIndex + "</span></span>".length()));
					text = builder.toString();
				}
			} else {
				// With no "</span></span>" after an opening pair, the text is returned as it
				// stands, even if some pairs are not yet merged.
				return text;
			}
		}
		// If there are still multiple tags,recursively call the combineSpans to form single tag
		text = text.replaceAll("</TagInProgress>", "</span></span>");
		// Merging can expose new "<span><span>" pairs, so the method runs again until none is left
		// or no closing pair is found.
		if ((text.indexOf("<span><span>") >= 0)) {
			text = combineSpanTags(text);
		}
		return text;
	}
	
	private static Map<Integer, String> indexOfRegex(String patternStr, String str, int offset) {
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(str);
		if (matcher.find()) {
			Map<Integer, String> result = new HashMap<Integer, String>();
			// The key is the absolute index in the original text: the match start inside the
			// substring plus the offset the substring began at.
			result.put(matcher.start() + offset, matcher.group());
			return result;
		}
		return null;
	}
	
	public static String validateImageUri(String content) {
		if (content != null && content.contains("{IMAGE")) {
			Map<String, String> imageAttributeMap = new HashMap<>();

			int start = content.indexOf("{IMAGE");
			int end = content.indexOf("}", start);
			String imageFragment = content.substring(start, end + 1).trim();
			if (imageFragment.contains("&quot;")) {
				imageFragment = imageFragment.replaceAll("&quot;", "\"");
			}
			imageAttributeMap = parseUri(imageFragment);
			String originalUri = imageAttributeMap.get("uri");

			// Validate uri of Image tag.
			String validatedUri = validateUri(originalUri);
			// Every occurrence of the original URI in the fragment is replaced. The rest of the
			// content is handled by recursion, once per IMAGE token.
			imageFragment = imageFragment.replace(originalUri, validatedUri);

			content = new StringBuilder(content.substring(0, start)).append(imageFragment)
					.append(validateImageUri(content.substring(end + 1))).toString();
		}
		return content;
	}
  
	/**
	 * This caters to all uri sanitization logic.
	 * 
	 * @param uri
	 *            to be validated and sanitized and returned
	 * @return returns the safe and sanitized uri
	 */
	private static String validateUri(String uri) {
		// Every URI is checked; the private marker is added only when the check passes and the
		// URI does not carry it yet.
		if (!DirectRequestCheck.isDirectRequestSafe(uri)) {
			DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
		} else if (!uri.contains("?accept=none&amp;private")) {
			uri = new StringBuilder(uri).append(uri.contains("?") ? "&" : "?").append("accept=none&private=true").toString();
		}
		return uri;
	}
  
	/**
	 * When importing text with tables and if we have corresponding Font Style tags this will end with following tags </table></span></span>. It need to replace with simply </table> if it 
	 * starts with <table> tag
	 * @param text
	 * @return
	 */
	public static String removeUnwantedTagsofTable(String text) {
		Pattern pattern = Pattern.compile("(<span><span([^>]*)>)");
		Matcher matcher = pattern.matcher(text);
		while (matcher.find()) {
			String spanText = matcher.group(1);
			// Any "<span><span ...>" with attributes on the inner span collapses to a plain
			// "<span>", so the inner style is lost. The matcher is rebuilt after each replacement.
			if (spanText != null && spanText.length() > 6) {
				text = matcher.replaceFirst("<span>"); 
				matcher = pattern.matcher(text);
			}
		}

		text = text.replace("</table></span>","</table>");
		// Remove Span tag from table as it's just container for Table.
		text = text.replaceAll("</table>(\r*)(\n*)</div>","</table></div>");
		text = text.replaceAll("(\r*)(\n*)<table","<table");

		return text;
	}

	public static boolean containsExternalImages() {
		return containsExternalImages;
	}
}
