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

public class ImportExportUtils {

	private static final String LINK__REGEX = "\\{\\w+\\s+(id=_?[(\\d\\.+)(\\w*)(\\-*)]*)?(type=\\\"[^\\\"]+\\\")?\\s*(title=\"[^\"]+\")?\\s*(uri=(https?[^\\}]*))?\\}";
	public enum RMImportDataTypes{
		INT("http://www.w3.org/2001/XMLSchema#int"),
		SHORT("http://www.w3.org/2001/XMLSchema#short"),
		LONG("http://www.w3.org/2001/XMLSchema#long"),
		FLOAT("http://www.w3.org/2001/XMLSchema#float"),
		DOUBLE("http://www.w3.org/2001/XMLSchema#double"),
		BOOLEAN("http://www.w3.org/2001/XMLSchema#boolean"),
		DATE("http://www.w3.org/2001/XMLSchema#date"),
		TIME("http://www.w3.org/2001/XMLSchema#time"),
		DATETIME("http://www.w3.org/2001/XMLSchema#dateTime");

		private final String value;

		RMImportDataTypes(String typeUri) {
			this.value = typeUri;
		}

		public String getValue() {
			return value;
		}

	}
	private static Locale locale = null;
	public static final String XML_NAMESPACE = "<div xmlns=\"http://www.w3.org/1999/xhtml\">";
    public static final String COMMA_DELIMITER_ASCII = "ASCII044";

	public static void setLocale(Locale userLocale) {
		locale = userLocale;
	}

	public static void writeResponse(InternalHttpExecutionContext context,
			StringBuilder stringBuffer, Map<String, String> headers,
			int httpStatus) throws Exception {
		writeResponse(context, stringBuffer.toString(), headers, httpStatus);
	}

	public static void writeResponse(InternalHttpExecutionContext context,
			String string, Map<String, String> headers, int httpStatus)
			throws Exception {

		byte[] bytes = string.getBytes(CharSet.Utf8.name());
		InputStream input = new ByteArrayInputStream(bytes);

		BasicHttpEntity outEntity = new BasicHttpEntity();
		context.getResponse().setEntity(outEntity);

		outEntity.setContent(input);

		Header contentLengthHeader = new BasicHeader("Content-Length",
				String.valueOf(bytes.length));
		context.getResponse().addHeader(contentLengthHeader);

		for (Iterator<String> iterator = headers.keySet().iterator(); iterator
				.hasNext();) {
			String httpHeader = iterator.next();

			context.getResponse().removeHeaders(httpHeader);
			Header header = new BasicHeader(httpHeader,
					headers.get(httpHeader));
			context.getResponse().addHeader(header);
		}

		context.getResponse().setStatusCode(httpStatus);
	}

	public static StringBuilder makeReport(String importedDataSet,
			StringBuilder stringBuilder) {
		StringBuilder reportBuffer = new StringBuilder();
		reportBuffer
				.append("<?xml version=\"1.0\"?><importedDataSetReport>");
		reportBuffer.append(" <importedDataSet url=\"");
		reportBuffer.append(importedDataSet);
		reportBuffer.append("\"/>");
		reportBuffer.append(stringBuilder);
		reportBuffer.append("</importedDataSetReport>");
		return reportBuffer;
	}

	public static String urlDecode(String value) {
		try {
			return URLDecoder.decode(value, CharSet.Utf8
					.getJavaCanonicalForm());
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, CharSet.Utf8
					.getJavaCanonicalForm());
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * Add the required XML elements that make the data consistent with the data
	 * that would have come from a GET from Rational Requirements Composer Server
	 */
	public static String convertTextToRmXhtml(String inputString) {
		StringBuilder result = new StringBuilder();
		StringCharacterIterator iterator = new StringCharacterIterator(
				StringEscapeUtils.escapeXml(inputString));
		char xmlTextChar = iterator.current();
		XHTMLElementGenerator generator = new XHTMLElementGenerator("p");
		boolean writeParagraph = xmlTextChar != StringCharacterIterator.DONE;
		if (writeParagraph) {
			result.append(generator.generateElement());
		}
		while (xmlTextChar != StringCharacterIterator.DONE) {
			if (xmlTextChar == '\u00a0') {
				result.append("&#160;");
			} else if (xmlTextChar == '\r') {
			} else if (xmlTextChar == '\n') {
				result.append("<br/></p>").append(generator.generateElement());
			} else {
				result.append(xmlTextChar);
			}
			xmlTextChar = iterator.next();
		}
		if (writeParagraph) {
			result.append("</p>");
		}
		String content = "<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\">"
				+ result.toString() + "</div>";
		// process embedded artifacts, images and links here
		content = processLinkElements(content);
		return content;
	}

	public static String convertTextToRmXhtmlForXLS(String inputString) {

		inputString = inputString.replaceAll(
				"<Font Style=\"FONT-FAMILY: Arial;FONT-SIZE: 10pt;COLOR: #000000;\"", "<span");
		if (inputString.endsWith("<Br></Font>")) {
			inputString = inputString.substring(0, inputString.length() - 11)
					+ "</Font>";
		}
		inputString = inputString.replaceAll("<Font", "<span");
		inputString = inputString.replaceAll("</Font>", "</span>");
		inputString = inputString.replaceAll("<Br>", "<br/>");
		inputString = inputString.replaceAll("Style=", "style=");

		inputString = inputString.replaceAll("<Sup>", "<sup>");
		inputString = inputString.replaceAll("<Sub>", "<sub>");
		inputString = inputString.replaceAll("</Sup>", "</sup>");
		inputString = inputString.replaceAll("</Sub>", "</sub>");
		inputString = inputString.replaceAll("<Sub />", "</sub></span>");

		inputString = inputString.replaceAll("&nbsp;", " ");
		StringBuilder result = new StringBuilder();
		result.append(inputString);
		String content = "<div xmlns=\"" + XmlNamespaces.XHTML.getURL() + "\">"
				+ result.toString() + "</div>";
		// process embedded artifacts, images and links here
		content = processLinkElements(content);
		return content;

	}
	public static String readTablesImagesLinks(String inputString,
			Map<String, String> idUriMap) {

		String finalHtml = "";
		String[] splited = inputString.split("</Font>");

		Pattern pattern = Pattern.compile("\\{\\w+\\s+id=(_?\\d+)\\}");

		for (int i = 0; i < splited.length; i++) {
			splited[i] = splited[i] + "</Font>";
			Matcher matcher = pattern.matcher(splited[i]);
			boolean fontTagRemoved = false;
			while (matcher.find()) {
				if (!fontTagRemoved) {
					String[] removeFontTag = splited[i].split(">", 2);
					splited[i] = removeFontTag[1].substring(0,
							removeFontTag[1].length() - 7);
					fontTagRemoved = true;
				}
				String stringToReplace = matcher.group(0);
				String key = matcher.group(1);
				if (idUriMap.containsKey(key)) {
					splited[i] = splited[i].replaceFirst(
							Pattern.quote(stringToReplace), idUriMap.get(key));
				}
			}
			finalHtml += splited[i];
		}

		return finalHtml;
	}

	/**
	 * This method replaces the embedded artifact, image and link elements with
	 * their associated xhtml
	 * 
	 * @param content
	 * @return the content with the elements replaced
	 */
	@SuppressWarnings("null")
	private static String processLinkElements(String content) {
		Document doc = XMLUtil.parse(content, false);
		Map<String, String> uriAttributeMap = null;
		try {
			while (content.contains("{EMBEDDED")) {

				uriAttributeMap = new HashMap<String, String>();

				int start = content.indexOf("{EMBEDDED");
				int end = content.indexOf("}", start);
				String uriFragment = content.substring(start, end + 1).trim();
				if (uriFragment.contains("&quot;")) {
					uriFragment = uriFragment.replaceAll("&quot;", "\"");
				}
				uriAttributeMap = parseUri(uriFragment);
				String uri = uriAttributeMap.get("uri");
				if (!DirectRequestCheck.isDirectRequestSafe(uri)) {
					DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
				}
				String embed = createEmbedFragment(doc,
						uriAttributeMap.get("uri"));
				if (content.startsWith("<span>{EMBEDDED", start - 6)
						|| content.startsWith("<span>{Embedded", start - 6)) {

					embed = embed.substring(embed.indexOf("<span class"),
							embed.indexOf("/a>") + 3);
					embed = embed.replace("&#160;</a>", " &#160;</a>");
					embed = embed.concat("</span> ");
					
					content = content.substring(0, start - 6) + embed
							+ content.substring(end + 8);
				}
				else{
					content = content.substring(0, start) + embed
							+ content.substring(end + 1);
				}
			}
			while (content.contains("{IMAGE")) {

				uriAttributeMap = new HashMap<String, String>();

				int start = content.indexOf("{IMAGE");
				int end = content.indexOf("}", start);
				String uriFragment = content.substring(start, end + 1).trim();
				if (uriFragment.contains("&quot;")) {
					uriFragment = uriFragment.replaceAll("&quot;", "\"");
				}
				uriAttributeMap = parseUri(uriFragment);
				String uri = uriAttributeMap.get("uri");
				if (uri.contains("?accept=none&amp;private")) {
					uri = uri.substring(0,uri.indexOf("?accept=none&amp;private"));
				}
				if (!DirectRequestCheck.isDirectRequestSafe(uri)) {
					DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
				}
				String embed = createImageFragment(doc, uri);
				content = content.substring(0, start) + embed
						+ content.substring(end + 1);
			}
			while (content.contains("{LINK")) {

				uriAttributeMap = new HashMap<String, String>();

				int start = content.indexOf("{LINK");
				int end = content.indexOf("}", start);
				String uriFragment = content.substring(start, end + 1).trim();
				if (uriFragment.contains("&quot;")) {
					uriFragment = uriFragment.replaceAll("&quot;", "\"");
				}
				uriAttributeMap = parseUri(uriFragment);
				String uri = uriAttributeMap.get("uri");
				String linktitle = uriAttributeMap.get("title");
				if(uri.contains("?accept=none&amp;private")){
					uri = uri.substring(0,uri.indexOf("?accept=none&amp;private"));
				}
				if (!("external".equalsIgnoreCase(uriAttributeMap.get("type"))
						|| DirectRequestCheck.isDirectRequestSafe(uri))) {
					DirectRequestCheck.handlePossibleDirectRequestAttack(uri);
				}
				String embed = null;
				embed = createLinkFragment(doc, uri, linktitle,
						uriFragment.contains("id="));

				content = content.substring(0, start) + embed
						+ content.substring(end + 1);
			}
			return content;
		} catch (Exception e) {
			throw new InvalidCsvException(((ImportServiceMessages) RRSNLS
					.getNLS(ImportServiceMessages.class)).Invalid_id_Uri_provided,
					new IllegalStateException());
		}
	}

	private static String createEmbedFragment(Document doc, String uri) {
		DocumentFragment frag = doc.createDocumentFragment();
		Node[] newNodes = RequirementsUtil.createEmbeddedCodeBlock(new ElementFactory() {
			public Element createNewElement(String tagName) {
				return frag.getOwnerDocument().createElement(tagName);
			}
		}, uri);
		newNodes[1].appendChild(newNodes[2]);
		newNodes[0].appendChild(newNodes[1]);
		frag.appendChild(newNodes[0]);
		return XMLUtil.serializeXHTML(frag);
	}

	private static String createImageFragment(Document doc, String uri) {
		Element image = doc.createElement("img");
		image.setAttribute("alt", "Embedded image");
		image.setAttribute("id", "_" + UUID.randomUUID());
		image.setAttribute("src", uri + (uri.contains("?") ? "&" : "?")
				+ "accept=none&private=true");
		return XMLUtil.serializeXHTML(image);
	}

	private static String createLinkFragment(Document doc, String uri,
			String linktitle, boolean idPresent) {

		Element link = doc.createElement("a");
		if (idPresent) {
			link.setAttribute("id", "_" + UUID.randomUUID());
		}
		link.setAttribute("href", uri);
		if (linktitle != null) {
			link.setTextContent(linktitle);
		} else {
			link.setTextContent(uri);
		}
		return XMLUtil.serializeXHTML(link);

	}

	public static Artifact getArtifact(
			InternalHttpExecutionContext context, Model existingModel) {
		return getArtifact(context, existingModel, null);
	}

	public static Artifact getArtifact(
			InternalHttpExecutionContext context, Model existingModel, String uri) {
		Artifact previousArtifact = null;
		Resource requirementResource = null;
		if(uri != null){
			requirementResource = existingModel.getResource(uri);
		}
		if(requirementResource != null && requirementResource.hasProperty(RRMModules.assetFolder)){
			previousArtifact = Module.fromModel(existingModel, uri);
		} else {
			previousArtifact = Artifact.fromModel(existingModel);
		}

		removeSystemPropertiesInOrderToUpdate(previousArtifact,context);
		return previousArtifact;
	}

	private static void removeSystemPropertiesInOrderToUpdate(Artifact artifact,
			InternalHttpExecutionContext context) {
		IProjectTypeSystemProvider typeSystemProvider = (IProjectTypeSystemProvider) Activator
				.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = typeSystemProvider
				.getProjectTypesystem(context.getProjectContext(),
						context.getConfiguration());

		List<Attribute> attrValList = artifact.getAttrValList();
		for (Iterator<Attribute> iterator = attrValList.iterator(); iterator
				.hasNext();) {
			Attribute attribute = iterator.next();
			String attrDefUrl = attribute.getAttrDef();
			if (typeSystem.isSystemAttribute(attrDefUrl)) {
				iterator.remove();
			}
		}
	}

	public static String formatPrimaryText(String primaryText, Locale locale) {
		IDataTransformService dataTransform= (IDataTransformService) Activator.getInstance().getService(IDataTransformService.class);

		SummarizeParams params= new SummarizeParams();
		params.setStream(StreamUtil.toStream(primaryText.getBytes(Charsets.UTF_8)));
		params.setCharset(ExportContext.EXPORT_CONTENT_ENCODING);
		params.setLocale(locale);


		byte[] bytes = dataTransform.summarizeXML(params).getBytes();
		String newPrimaryText = new String(bytes,Charsets.UTF_8);


		while (newPrimaryText != null && newPrimaryText.endsWith("\r\n")) {
			//Strip any trailing newlines
			newPrimaryText = newPrimaryText.substring(0,newPrimaryText.length()-2);
		}
		return newPrimaryText;
	}

	public static boolean flattenedTextEquals(String text1, String text2) {
		CsvStreamParser.Field field = new CsvStreamParser.Field(text2, '\u0000');
                text2 = field.getValue(CharSet.Utf8);

                String char1 = String.valueOf('\u00A0');
                String char2 = String.valueOf(' ');
		text1 = text1.replaceAll(char1, char2);
                text1 = text1.replaceAll("=none&amp;private=true", "=none&private");
	   	text1 = text1.replaceAll("=none&private=true", "=none&private");
		text2 = text2.replaceAll(char1, char2);
		return text1.equals(text2);
	}

	public static Map<String, String> getIdUriMapFromContext(
			String inputString) {
		Map<String, String> idUriMap = new HashMap<String, String>();
		Pattern pattern = Pattern
				.compile("\\{\\w+?\\s+?id=(\\d+)\\s?([^\\}]+\\s+)?\\s*(uri=(https?[^\\}]*))?\\}");
		Matcher matcher = pattern.matcher(inputString);
		while (matcher.find()) {
			if(matcher.group(0).contains("type=\"external\""))
				continue;
			String key = matcher.group(1);
			String value = matcher.group(4);
			if (value == null) {
				value = "No_Uri_provided";
			}
			idUriMap.put(key, value);
		}

		return idUriMap;
	}

	/**
	 * This method returns a map of id and corresponding uri for the IMAGE
	 * elements in the input; the ids may start with an underscore and contain
	 * word characters and hyphens.
	 * @param inputString
	 * @return the map of ids to uris
	 */
	public static Map<String, String> getIdUriMapFromContextForImage(
			String inputString) {
		Map<String, String> idUriMap = new HashMap<String, String>();
		Pattern pattern = Pattern
				.compile("\\{\\w+?\\s+?id=(_?[(\\d+)(\\w*)(\\-*)]*)\\s?([^\\}]+\\s+)?\\s*(uri=(https?[^\\}]*))?\\}");
		Matcher matcher = pattern.matcher(inputString);
		while (matcher.find()) {
			if(matcher.group(0).contains("{IMAGE"))
			{
			String key = matcher.group(1);
			String value = matcher.group(4);
			if (value == null) {
				value = "No_Uri_provided";
			}
			idUriMap.put(key, value);
			}
		}
		return idUriMap;
	}

	public static Map<String, String> parseUri(String input) {

		Map<String, String> map = new HashMap<String, String>();

		Pattern pattern = Pattern.compile(LINK__REGEX);
		Matcher matcher = pattern.matcher(input);
		if (matcher.find()) {
			String id = matcher.group(1);
			if (id != null) {
				map.put("id",
						id.substring(id.indexOf("=") + 1, id.length()));
			} else {
				map.put("id", null);
			}
			String type = matcher.group(2);
			if (type != null) {
				map.put("type",
						type.substring(type.indexOf("=") + 2,
								type.length() - 1));
			} else {
				map.put("type", null);
			}
			String title = matcher.group(3);
			if (title != null) {
				map.put("title", title.substring(title.indexOf("=") + 2,
						title.length() - 1));
			} else {
				map.put("title", null);
			}
			String uri = matcher.group(4);
			if (uri != null) {
				map.put("uri",
						uri.substring(uri.indexOf("=") + 1, uri.length()));
			} else {
				map.put("uri", null);
			}
			// a LINK without an id is treated as an external link
			if (matcher.group(0).contains("{LINK")) {
				if (map.get("id") == null) {
					map.put("type", "external");
				}
			}
		}

		return map;
	}
	
	
	public static String replaceLinkUri(String input) {

		Pattern pattern = Pattern.compile(LINK__REGEX);
		Matcher matcher = pattern.matcher(input);
		if (matcher.find()) {
			String uri = matcher.group(4);
			if (uri != null) {
				uri = uri.substring(uri.indexOf("=") + 1, uri.length());
				return input.replace(uri, uri.replaceAll("&", "&amp;"));
			} 
		}
		return input;
	}
	
	public static boolean isCommentProperty(String uri){
		List<String> commentPropertyList = Arrays.asList(RRMAggregate.resolvedCommentCount.getURI(),
				RRMAggregate.unresolvedCommentCount.getURI(),RRMAggregate.recentCommentCount.getURI(),
				RRMAggregate.recentResolvedCommentCount.getURI(),
				RRMAggregate.recentUnresolvedCommentCount.getURI(), RRMAggregate.mostRecentComment.getURI(),
				RRMAggregate.mostRecentResolvedComment.getURI(), RRMAggregate.mostRecentUnresolvedComment.getURI());
		return commentPropertyList.contains(uri);
	}
	
	
	public static String replaceElement(String html){
		String pStartTag = new String("(\r)*(\n)*(?i)<p.*?>");
		String pStartSpanTag = new String("(\\r)*(\\n)*<p[^</p>]*?><span>");
		
		String pEndSpanTag = new String("(?i)</span></p>(\r)*(\n)*");
		String pEndTag = new String("(?i)</p>(\r)*(\n)*");
		String brStartTag = new String("(?i)<br.*?>");
		String brEndTag = new String("(?i)</br>");
		
		html = html.replaceAll(pStartSpanTag, "<span>");
		html = html.replaceAll(pEndSpanTag, "</span>");
		html = html.replaceAll(pStartTag, "<span>");
		html = html.replaceAll(pEndTag, "</span>");
		html = html.replaceAll(brStartTag, "");
		html = html.replaceAll(brEndTag, "");
		html = html.replaceAll("&#160;", " ");
		html = html.replaceAll("(\\s)*(?i)<span>", "<span>");
		
		html = html.replaceAll("=none&amp;private\"></img>", "=none&amp;private=true\"/>");
		
		return html;
	}
	
	public static String replaceAttr(String text){
		String idAttr = new String("id=\".*?\"");
		String imgAttr = new String("<img xmlns=\".*?\"");
		String anchorAttr = new String("<a xmlns=\".*?\"");
		String divAttr = new String("\r*\n*<div dir=.*?>");
		
		text = text.replaceAll(idAttr, "");
		text = text.replaceAll(imgAttr, "<img");
		text = text.replaceAll(anchorAttr, "<a");
		
		text = text.replaceAll(divAttr, "<span>");
		
		text = text.substring(0, text.lastIndexOf("</div>")).replaceAll("</div>\r*\n*", "</span>").concat("</div>");
		
		text = combineSpanTags(text);
		
		return text;
	}
	
	private static String combineSpanTags(String text) {
		int spansStart = text.indexOf("<span><span>");
		int spansEnd = text.indexOf("</span></span>", spansStart);
		while (spansStart > -1 && spansEnd > -1) {
			StringBuilder builder = new StringBuilder();
			builder.append(text.substring(0,spansStart));
			builder.append("<span>");
			builder.append(text.substring(spansStart + "<span><span>".length(), spansEnd));
			builder.append("</span>");
			builder.append(text.substring(spansEnd + "</span></span>".length()));
			text = builder.toString();
			spansStart = text.indexOf("<span><span>");
			spansEnd = text.indexOf("</span></span>", spansStart);
		}
		return text;
	}


}
