/*
 * Writes export rows into a spreadsheet workbook instead of comma-separated text: each call to
 * write takes one chunk of content, splits it into fields, and fills one row of the data sheet, or
 * one row per line for metadata-style chunks. Fields holding XHTML are parsed so their links,
 * images and tables become brace tokens. Image and table markup is recorded in the hidden
 * TableDetails sheet and rendered into one stacked picture attached to the cell as a comment,
 * while linked artifacts get their identifier and title from the query service or a SPARQL query.
 * Row counters and identifier maps live on the instance and carry over between calls, and the
 * workbook is saved to the output stream when a chunk whose fifth line starts with "Export
 * Configuration" arrives.
 */
package com.ibm.rdm.fronting.server.rrs.importer.xls;

import com.aspose.cells.Cell;
import com.aspose.cells.Cells;
import com.aspose.cells.CellsException;
import com.aspose.cells.Comment;
import com.aspose.cells.CommentCollection;
import com.aspose.cells.Style;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.google.common.base.Charsets;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.jpi.internal.ServiceResponse;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.BadRequestException;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.internal.XhtmlCodec;
import com.ibm.rdm.fronting.server.rrs.importer.ExportContext;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvViewQueryResultsWriter;
import com.ibm.rdm.fronting.server.rrs.importer.format.IValueFormatter;
import com.ibm.rdm.fronting.server.rrs.importer.xls.sanitizer.XlsSanitizer;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.ConvertVisitor;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.JAFConfigurationManagementUtil;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.core.query.IRequirementQueryService;
import com.ibm.rdm.service.core.query.IRequirementQueryService.ArtifactNamesData;
import com.ibm.rdm.service.core.query.IRequirementQueryService.BindingNameAndIdsData;
import com.ibm.rdm.service.query.IModelDataQueryResult;
import com.ibm.rdm.service.types.model.ArtifactFormat;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reuses the CSV writer's export context and value formatter but overrides write, so each chunk
 * goes into workbook cells.
 */
public class XlsViewQueryResultsWriter extends CsvViewQueryResultsWriter {

	/**
	 * Created and initialised in the constructor; holds the data sheet and the TableDetails sheet,
	 * and write saves it once the export-configuration chunk arrives.
	 */
	Workbook book;
	
    /**
     * Row of the data sheet that the next record fills; the record branch of write adds one per
     * call, the single-column branch one per line. createComment anchors pictures on this row too.
     */
    int rowCount;
    /**
     * Zero until the first write call, which stores that chunk's field count; once nonzero, later
     * records are split by the quote-aware splitData instead of a plain split.
     */
    int fieldCount;
    
    /**
     * Index of the visible data sheet; write takes the identifier details sheet at sheetIndex + 1
     * and increments this after each save.
     */
    int sheetIndex;
    
    /**
     * Next free row on the details sheet; one row is used per token whose id has markup in the
     * parsed table map.
     */
    int hiddenRowCount;
    
    /**
     * Column of the details sheet that receives a token's id; its markup goes into the next
     * column.
     */
    int hiddenColumnCount;
    
    /**
     * Link or image id mapped to its serialized anchor or image src, filled by parseTable;
     * downloadImage searches the values for the URL it fetched.
     */
    Map<String, String> identifierMap;
    /**
     * Id mapped to "identifier-title" text, filled by the title lookups and by downloadImage;
     * write splits each value at its first '-' to rewrite the tokens. Nothing here clears it, so
     * entries from earlier fields are applied to later ones as well.
     */
    Map<String, String> replacedIdentifierMap;
    
    /**
     * Token id mapped to the details-sheet row holding it, so write can later put the resolved
     * identifier into column 0 of that row.
     */
    Map<String, Integer> identifierPositionMap;
    
    /**
     * Save format code handed to the workbook's save: 5 unless the export format is "xlsx", which
     * gives 6; mode 6 also makes convertToHtml drop heading tags and tabs.
     */
    int exportSaveMode;
    
    /**
     * Compared against a field's UTF-8 byte length: longer record fields are replaced by an error
     * message, longer single-column lines are cut to 32758 characters plus "...".
     */
    private static final int ASPOSE_MAX_CELL_LENGTH = 32768;
    
    /**
     * Captures the three decimal channels of an inline "background-color:rgb(r, g, b)" style,
     * allowing spaces around each number.
     */
    private static final Pattern BACKGROUND_COLOR_RGB_PATTERN = Pattern.compile("background-color:rgb\\(\\s*(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\s*\\)");
    /**
     * Matches one tag from '<' to the next '>', so replaceBackGroundColor can visit the elements
     * of a cell string one at a time.
     */
    public static final Pattern XML_TAG_REPLACE_EXP = Pattern.compile("<[^>]*>");
    
    private static final Log logger = LogFactory.getLog(XlsViewQueryResultsWriter.class);
    
    public int getSheetIndex() {
		return sheetIndex;
	}

	public void setSheetIndex(int sheetIndex) {
		this.sheetIndex = sheetIndex;
	}

	public int getFieldCount() {
		return fieldCount;
	}

	public void setFieldCount(int fieldCount) {
		this.fieldCount = fieldCount;
	}

	public int getRowcount() {
		return rowCount;
	}

	public void setRowcount(int rowcount) {
		this.rowCount = rowcount;
	}

	public Workbook getBook() {
		return book;
	}

	public void setBook(Workbook book) {
		this.book = book;
	}
	
	public int getHiddenRowCount() {
		return hiddenRowCount;
	}

	public void setHiddenRowCount(int hiddenRowCount) {
		this.hiddenRowCount = hiddenRowCount;
	}
	
	public int getHiddenColumnCount() {
		return hiddenColumnCount;
	}

	public void setHiddenColumnCount(int hiddenColumnCount) {
		this.hiddenColumnCount = hiddenColumnCount;
	}

    /**
     * Picks the save mode from the export format: "xls", null or any other value keep 5, "xlsx"
     * gives 6. The TableDetails sheet added here is the one write hides before saving.
     */
    public XlsViewQueryResultsWriter(ExportContext exportContext,
    		IValueFormatter valueFormatter) {
		super(exportContext, valueFormatter);

		rowCount = 0;
		fieldCount = 0;
		sheetIndex = 0;
		
		hiddenRowCount = 0;
	    hiddenColumnCount = 0;
		
		identifierMap = new HashMap<String, String>();
		replacedIdentifierMap = new HashMap<String, String>();
		
		identifierPositionMap = new HashMap<String, Integer>();
		exportSaveMode = 5;
		
		String exportFormat = exportContext.getFormat();
		if(exportFormat != null) {
			if(exportFormat.equals("xls")) {
				exportSaveMode = 5;
			}
			else if(exportFormat.equals("xlsx")) {
				exportSaveMode = 6;
			}
		}
		
		book = new Workbook();
		book.initialize();
		book.getWorksheets().add("TableDetails");
	}
	
	/**
	 * Splits a record at commas that lie outside double quotes, keeping the quotes in the fields.
	 * Each quote flips the in-quotes flag, so an escaped pair "" leaves it unchanged. For example
	 * a,"b,c",d gives a, "b,c" and d; the last field runs from the last split point to the end,
	 * and empty content gives an empty array.
	 */
	private String[] splitData(String content) {
		List<String> result = new ArrayList<String>();
		int start = 0;
		boolean inQuotes = false;
		for (int current = 0; current < content.length(); current++) {
			if (content.charAt(current) == '\"')
				inQuotes = !inQuotes; 
			boolean atLastChar = (current == content.length() - 1);
			if (atLastChar)
				result.add(content.substring(start));
			else if (content.charAt(current) == ',' && !inQuotes) {
				result.add(content.substring(start, current));
				start = current + 1;
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Fetches one image through the bulk read path: formulateImagesRequests builds a READ request
	 * with version, project and configuration adjusted, and CoreServices.bulk runs it. The stream
	 * of the last ServiceResponse is turned into bytes; an exception for one exchange is printed
	 * and the loop goes on.
	 */
	public byte[] downloadImage(String fileURL) throws IOException, URISyntaxException,
			NoSuchAlgorithmException, KeyManagementException {
		Collection<IServiceExchange> bulk;
		RestParams rParams = getExportContext().getHttpContext().getRestParams();
		ArrayList<String> arrayList = new ArrayList<String>();
		arrayList.add(fileURL);
		List<IServiceRequest> retrieves = formulateImagesRequests(arrayList, rParams);
		bulk = CoreServices.bulk(rParams, retrieves, true, true);
		InputStream stream = null;
		for (IServiceExchange is : bulk) {
			try {
				IServiceResponse response = is.getResponse();
				if (response instanceof ServiceResponse) {
					ServiceResponse serviceResponse = (ServiceResponse) response;
					if(serviceResponse != null) {
						// Any link or image entry whose recorded markup or src contains this URL
						// gets the decoded "UTF8name" property of the response as its value in
						// replacedIdentifierMap.
						for (Entry<String, String> entry: identifierMap.entrySet()) {
							String key = entry.getKey();
							String value = entry.getValue();
							if((value) != null & value.contains(fileURL)) {
								value = URLDecoder.decode(serviceResponse.getProperty("UTF8name").toString());
								replacedIdentifierMap.put(key, value);
							}
						}
					}
					stream = serviceResponse.getStream();
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return StreamUtil.toBytes(stream);
	}

	/**
	 * Builds one picture from the image and table markup collected for a field. Start positions of
	 * "<img" and "<table" go into a TreeMap so both kinds are handled in text order, and the n-th
	 * "<table" is paired with the n-th "</table" found. Images are downloaded, tables rendered
	 * through an Aspose Words document, and each result is stacked below the previous one by
	 * getConcatImage. Markup with no such tags gives null.
	 */
	private byte[] createImage(String picString, int column) throws Exception {

		ByteArrayOutputStream baos = null;
		TreeMap<Integer, String> tagMap = new TreeMap<Integer, String>();
		List<Integer> endTagList = new ArrayList<Integer>();
		getTagOrder("<img", picString, tagMap);
		getTagOrder("<table", picString, tagMap);
		getEndTagOrder("</table", picString, endTagList);
		Set<Entry<Integer, String>> tagSet = tagMap.entrySet();
		Iterator<Entry<Integer, String>> itr = tagSet.iterator();
		byte[] concatBytes = null;
		byte[] picData = null;

		String htmlValue = null;

		int cnt = 0;

		// The Aspose Words license is set before the first Document is created.
		ConvertVisitor.initLicense();

		if (itr.hasNext()) {
			do {
				htmlValue = "";
				Map.Entry<Integer, String> item = itr.next();
				if (item.getValue().equals("<img")) {
					String imgURL = getImageURL(picString.substring(item.getKey()));
					if (imgURL != null) {
						picData = downloadImage(imgURL);
						concatBytes = getConcatImage(concatBytes, picData);
					}
				} else if (item.getValue().equals("<table")) {
					Document doc = new Document();
					DocumentBuilder builder = new DocumentBuilder(doc);
					baos = new ByteArrayOutputStream();
					// Example: for "<table>A</table><img src=…><table>B</table>" the first table
					// takes the text from index 0 up to the first "</table", so the closing tag
					// itself is left out of htmlValue.
					htmlValue = picString.substring(item.getKey(), endTagList.get(cnt));
					cnt++;
					builder.insertHtml(htmlValue, true);
					// Orientation and the save format code are passed to Aspose Words as they
					// stand; when more than one piece is stacked, getConcatImage reads these bytes
					// back with ImageIO.
					doc.getFirstSection().getPageSetup().setOrientation(2);
					doc.save(baos, 104);
					picData = baos.toByteArray();
					concatBytes = getConcatImage(concatBytes, picData);
					baos.close();

				}
			} while (itr.hasNext());
		}
		return concatBytes;
	}

	/**
	 * Adds a 10 by 10 cm comment at the current row and the given column of worksheet 0, not of
	 * sheetIndex, with a fixed note and font; write fills its shape with the field's picture.
	 */
	private Comment createComment(int column) {

		CommentCollection comments = book.getWorksheets().get(0).getComments();

		int commentIndex = comments.add(rowCount, column);
		Comment comment = comments.get(commentIndex);

		String author = "Table/Image details";
		comment.setNote(author);
		comment.setHeightCM(Integer.parseInt("10"));
		comment.setWidthCM(Integer.parseInt("10"));
		comment.getFont().setName("Times New Roman");
		return comment;
	}

	/**
	 * Turns a field's XHTML into text with brace tokens and returns the pieces. Anchors are
	 * handled first, then images, then tables, so a table's stored markup already holds the tokens
	 * of links and images inside it. The returned map keys link hrefs to anchor ids, image and
	 * table ids to their serialized markup, and "doc" to the whole tokenised document;
	 * identifierMap and replacedIdentifierMap are filled on the way.
	 */
	private Map<String, String> parseTable(String data) throws ParserConfigurationException, SAXException, IOException {
		// Anchors without an id get "null" plus a number from 0 to 49; the "null" prefix later
		// makes their LINK token leave the id out.
		Random rand = new Random();
		Map<String, String> tableMap = new LinkedHashMap<String, String>();
		Map<String, List<String>> embeddedLinkTableMap = new LinkedHashMap<String, List<String>>();
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Never resolve external entities or DTDs from the exported content
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		org.w3c.dom.Document doc = null;
		javax.xml.parsers.DocumentBuilder documentBuilder = null;
		documentBuilder = documentBuilderFactory.newDocumentBuilder();

		// The markup must be well-formed XML in UTF-8; a SAXException from the parser is not among
		// the exceptions write's inner catch handles, so it reaches the outer catch and surfaces
		// as a RuntimeException.
		InputStream is = new ByteArrayInputStream(data.getBytes(Charsets.UTF_8));
		doc = documentBuilder.parse(is);
		doc.getDocumentElement().normalize();
		String id = null;
		List<String> uriList = new ArrayList<String>();
		doc.getDocumentElement().normalize();
		NodeList nodeList = doc.getElementsByTagName("a");
		String hRef= null;
		// The node list is live: each replaced node drops out of it, so the next one is always at index 0
		for (int itr = 0; itr < nodeList.getLength(); itr = 0) {
			Node node = nodeList.item(itr);
			if(node.getAttributes().getNamedItem("id") != null){
				id = node.getAttributes().getNamedItem("id").getTextContent();
			}
			else {
				int value = rand.nextInt(50);
				id = "null"+value;
			}
			Node hrefNode = node.getAttributes().getNamedItem("href");
			// A missing href is treated as an empty string so the rewrites below still run.
			String rawHref = hrefNode != null ? hrefNode.getTextContent() : "";
			hRef = rawHref.replaceAll("http://%5C%5C", "http://");
			hRef = hRef.replaceAll("%5C", "/");

			// Only links under the configured front-side URL are queued for the identifier and
			// title lookup in getIdTitle.
			String frontingServerUrl = Config.getInstance().getRDMFrontSideURL();
			if (hRef.startsWith(frontingServerUrl)){
				uriList.add(hRef);
			}
			identifierMap.put(id, nodeToString(node));
			
			// A later anchor with the same href overwrites tableMap's id, so embeddedLinkTableMap
			// keeps every id per href and the lookups give each of them the same title.
			tableMap.put(hRef, id);
			if (embeddedLinkTableMap.containsKey(hRef)) {
				embeddedLinkTableMap.get(hRef).add(id);
			} else {
				List<String> ids = new ArrayList<String>();
				ids.add(id);
				embeddedLinkTableMap.put(hRef, ids);
			}
			
			// Anchors whose class contains "embedded" become EMBEDDED tokens carrying the raw
			// href, and skip the LINK handling below.
			if(node.getAttributes().getNamedItem("class") != null){
				if(node.getAttributes().getNamedItem("class").getTextContent().contains("embedded")){
					node.getParentNode().replaceChild(doc.createTextNode("{EMBEDDED id=" +id+" title="+id+" uri="
				    		+rawHref +"}"), node);
					id = null;
					continue;
				}
			}

			// Links to the server keep their id only when it came from the id attribute; other
			// links become LINK tokens with the raw href and no id.
			if( hRef != null && hRef.startsWith(frontingServerUrl)){
				if( id != null && !id.startsWith("null")){
					node.getParentNode().replaceChild(doc.createTextNode("{LINK id=" +id+ " title=\""
			    		+node.getTextContent() +"\""+ " uri="
			    		+node.getAttributes().getNamedItem("href").getTextContent() +"}"), node);
				}
				else{
					node.getParentNode().replaceChild(doc.createTextNode("{LINK title=\""
				    		+node.getTextContent() +"\""+ " uri="
				    		+node.getAttributes().getNamedItem("href").getTextContent() +"}"), node);		
				}
			}
			else{
				node.getParentNode().replaceChild(doc.createTextNode("{LINK title=\""
			    		+node.getTextContent() +"\""+ " uri="
			    		+rawHref +"}"), node);
			}
			id = null;
		}
		
		// Runs once after all anchors are replaced, so every server URI of the field is resolved
		// in one batch.
		getIdTitle(uriList, tableMap, replacedIdentifierMap, embeddedLinkTableMap);
		VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
		// Images without an id get "_" plus System.nanoTime(); the token shows the version URI
		// when VersionRequestUtils resolves one, else the src as written. Each img is expected to
		// carry a src attribute.
		nodeList = doc.getElementsByTagName("img");
		for (int itr = 0; itr < nodeList.getLength(); itr = 0) {
			Node node = nodeList.item(itr);
			if(node.getAttributes().getNamedItem("id") != null){
				id = node.getAttributes().getNamedItem("id").getTextContent();
			}
			else {
				id = "_" +System.nanoTime();
			}
			tableMap.put(id, nodeToString(node));
			
			String wrappedResourceUrl = node.getAttributes().getNamedItem("src").getTextContent();
			identifierMap.put(id, wrappedResourceUrl);
			String versionUri = versionRequestUtils.getVersionUri(getExportContext().getHttpContext().getRestParams(), wrappedResourceUrl);
			node.getParentNode().replaceChild(doc.createTextNode("{IMAGE id=" +id+" title="+id+" uri="
		    		+(versionUri != null ? versionUri : wrappedResourceUrl) +"}"), node);
		}
		
		nodeList = doc.getElementsByTagName("table");
		for (int itr = 0; itr < nodeList.getLength(); itr = 0) {
			Node node = nodeList.item(itr);
			Element child = (Element) node;
			child.getAttributeNode("tBody");
			if(node.getAttributes().getNamedItem("id") != null){
				id = node.getAttributes().getNamedItem("id").getTextContent();
			}
			else {
				id = "_" +System.nanoTime();
			}
			// An empty table serializes as "<table/>"; it is rewritten to "<table></table>" so
			// createImage finds a "</table" for every "<table" it pairs.
			String nodeValue = nodeToString(node);
			if(nodeValue.endsWith("/>"))
			{
				nodeValue = nodeValue.substring(0 , nodeValue.length() - 2);
				nodeValue += "></table>";
			}
			tableMap.put(id, nodeValue);
			node.getParentNode().replaceChild(doc.createTextNode("{TABLE id=" +id+"}"), node);
		}
		
		doc.getDocumentElement().normalize();
		RestParams rParams = getExportContext().getHttpContext().getRestParams();
		if(rParams.isPreauthorizedUser()){
			rParams.setPreauthorizedUser();
		}
		// The root element, now holding tokens where links, images and tables were, is stored
		// under "doc" for write.
		tableMap.put("doc", nodeToString(doc.getFirstChild()));
		return tableMap;	
	}

	/**
	 * Does nothing for an empty list; otherwise a 06-aware repository is queried by item id and
	 * any other through SPARQL, both filling replacedIdentifierMap the same way.
	 */
	private void getIdTitle(List<String> uriList, Map<String, String> tableMap, Map<String, String> replacedIdentifierMap,
	Map<String, List<String>> embeddedLinkTableMap) {
		if(uriList.isEmpty()) {
			return;
		}
		// On a 06-aware repository, ask the query service for the artifact names directly
		if(com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion.is06Aware()){
			getIdTitle_06(uriList, tableMap, replacedIdentifierMap, embeddedLinkTableMap);
		}
		else {
			getIdTitle_JAF(uriList, tableMap, replacedIdentifierMap, embeddedLinkTableMap);
		}
	}

	/**
	 * Maps each URI to its item UUID, asks the requirement query service for artifact names in the
	 * export's configuration, and records "identifier-title" for the anchor id kept under that URI
	 * and for every other anchor id with the same href. UUIDs that produced no row are asked again
	 * through getBindingNameAndIds. SneakyThrows lets checked exceptions from the services pass
	 * out undeclared.
	 */
	@SneakyThrows
	private void getIdTitle_06(List<String> uriList, Map<String, String> tableMap,
			Map<String, String> replacedIdentifierMap, Map<String, List<String>> embeddedLinkTableMap) {
		IRequirementQueryService requirementQueryService = (IRequirementQueryService)Activator.getInstance().
				getService(IRequirementQueryService.class);
		IUriToModelItemHandleConverter uriToHandleConverter = (IUriToModelItemHandleConverter) Activator.getInstance().
				getService(IUriToModelItemHandleConverter.class);
		Optional<ArtifactFormat> artifactFormat = Optional.absent();
		
		// First look up the artifact names
		List<UUID> artifactUuids = new ArrayList<UUID>();
		// Reverse map so each result row can be tied back to its URI, and through tableMap to the
		// anchor id.
		Map<UUID, String> uuidToUriMap = new HashMap<UUID, String>();
		for (String uri:uriList){
			UUID uuid = uriToHandleConverter.getItemIdFromFrontingUri(uri);
			artifactUuids.add(uuid);
			uuidToUriMap.put(uuid, uri);
		}
		Set<UUID> notFound = new HashSet<UUID>(artifactUuids);
		IConfiguration configuration = getExportContext().getHttpContext().getIConfiguration().get();
		// The result cursor is closed by the try-with-resources block even when reading a row
		// fails.
		try ( IModelDataQueryResult<ArtifactNamesData> results = requirementQueryService.getArtifactNames(configuration, artifactUuids, artifactFormat);){
			while (results.hasNext()) {
				ArtifactNamesData dataRow = results.next();
				UUID uuid = dataRow.item.getItemId();
				String uri = uuidToUriMap.get(uuid);
				String replaceId = dataRow.id;
				String title = dataRow.title;
				String id = tableMap.get(uri);
				notFound.remove(uuid);
				// Example: identifier 1234 with title Login gives "1234-Login"; write later splits
				// it at the first '-' into the id and the title.
				replacedIdentifierMap.put(id, replaceId + '-' + title);
				if (embeddedLinkTableMap.containsKey(uri)) {
					for (String embeddedLinkId : embeddedLinkTableMap.get(uri)) {
						if(!embeddedLinkId.equals(id))
							replacedIdentifierMap.put(embeddedLinkId, replaceId + '-' + title);
					}
				}
			}
		}
		// Every UUID was resolved by name, so the second query is skipped.
		if(notFound.size() == 0) {
			return;
		}
		
		// If necessary, get additional data from binding name and elementIds
		try ( IModelDataQueryResult<BindingNameAndIdsData> results = requirementQueryService.getBindingNameAndIds(configuration,
				new ArrayList<UUID>(notFound));){
			while (results.hasNext()) {
				BindingNameAndIdsData dataRow = results.next();
				UUID uuid = dataRow.item.getItemId();
				String uri = uuidToUriMap.get(uuid);
				String replaceId = dataRow.id;
				String title = dataRow.title;
				String id = tableMap.get(uri);
				replacedIdentifierMap.put(id, replaceId + '-' + title);
				if (embeddedLinkTableMap.containsKey(uri)) {
					for (String embeddedLinkId : embeddedLinkTableMap.get(uri)) {
						if(!embeddedLinkId.equals(id))
							replacedIdentifierMap.put(embeddedLinkId, replaceId + '-' + title);
					}
				}
			}
		}
	}

	/**
	 * Queries dc:identifier and dc:title for the URIs in batches of 500, so 1200 URIs take three
	 * queries of 500, 500 and 200. URIs rejected by isSparqlIriRef are left out of the VALUES list
	 * and get no title; a batch with none left has an empty VALUES block and returns no rows.
	 */
	private void getIdTitle_JAF(List<String> uriList, Map<String, String> tableMap, Map<String, String> replacedIdentifierMap,
			Map<String, List<String>> embeddedLinkTableMap) {
		List<List<String>> partitions = Lists.partition(uriList, 500);
		for (List<String> partition : partitions) {
			StringBuilder sparql = new StringBuilder();
			sparql.append("PREFIX dc:<http://purl.org/dc/terms/>");
			sparql.append("SELECT ?id ?title ?uri \n");
			sparql.append("WHERE {\n");
			sparql.append("VALUES ?uri { \n");
			for(String uri: partition) {
				if (isSparqlIriRef(uri)) {
					sparql.append(" <" + uri + "> ");
				}
			}
			sparql.append("} . \n");
			sparql.append("  ?uri dc:identifier ?id .\n?uri dc:title ?title.\n");
			sparql.append("}");
			// Query parameters are copied from the export's request and then pointed at the
			// globalProjectContext project context.
			QueryParams qp = (QueryParams) getExportContext().getHttpContext().getRestParams().init(new QueryParams());
			qp.setProjectContext("globalProjectContext");
			QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), 
					getExportContext().getHttpContext().getRestParams(), qp, null, true, false);
			List<Result> results = queryResults.getResults();
	
			for (Result result : results) {
				String uri = result.getUri("uri");
				String replaceId = result.getString("id");
				String title = result.getString("title");
				// Same recording as the 06 path: the result URI finds the anchor id in tableMap,
				// and all sibling ids sharing the href get the same value.
				String id = tableMap.get(uri);
				replacedIdentifierMap.put(id, replaceId + '-' + title);
				if (embeddedLinkTableMap.containsKey(uri)) {
					for (String embeddedLinkId : embeddedLinkTableMap.get(uri)) {
						if(!embeddedLinkId.equals(id))
							replacedIdentifierMap.put(embeddedLinkId, replaceId + '-' + title);
					}
				}
			}
		}
	}

	private static boolean isSparqlIriRef(String uri) {
		if (uri == null) {
			return false;
		}
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Serializes a DOM node to markup without an XML declaration; a TransformerException is
	 * rethrown unchecked.
	 */
	private String nodeToString(Node node) throws IOException {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			throw new RuntimeException(te);
		} finally {
			sw.close();
		}
		return sw.toString();
	}

	 /*
     * Trust manager that accepts every certificate
     */
    TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}

		@Override
		public void checkClientTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {
			// unimplemented method
		}

		@Override
		public void checkServerTrusted(X509Certificate[] arg0, String arg1)
				throws CertificateException {
			// unimplemented method			
		}
    }};
	

	/**
	 * Writes one chunk. A chunk with commas and without "Exported Artifact IDs" is a record split
	 * at commas; otherwise it is split at CRLF. If there is a second piece that is not a
	 * CRLF-split "METADATA" line, the pieces fill one row, one field per column; otherwise each
	 * piece gets its own row in column 0. Any exception is rethrown unchecked.
	 */
	@Override
	protected void write(String content) {
		try {
			// The license is loaded before any Aspose Cells call in this method.
			XlsSanitizer.getLicense();
		    Worksheet worksheet = book.getWorksheets().get(sheetIndex);
		    Cells cells = worksheet.getCells();
		    // Details sheet where token ids and their markup are written.
		    Cells cells1 = book.getWorksheets().get(sheetIndex + 1).getCells();
		    
		    String[] data = null;
		    String delimiter = null;
		    String formattedHtml = new String();
		    Map<String, String> tableMap = new LinkedHashMap<String, String>();
		    
		    if(content.contains(",") && !content.contains("Exported Artifact IDs")){
		    	delimiter = ",";
		    }
		    else {
		    	delimiter = "\r\n";
		    }
			
		    // The very first chunk is split plainly even when quoted, since fieldCount is still
		    // zero; e.g. "ID,Name,Text" gives three fields and sets fieldCount to 3.
		    if (fieldCount != 0 && !content.contains("Exported Artifact IDs")) {
		    	//split data considering even # of quotes
				data = splitData(content);
			}
			else {
				data = content.split(delimiter);
			}
			if (fieldCount == 0) {
				fieldCount = data.length;
			}
			
			
			// E.g. a CRLF-split chunk whose second line starts with "METADATA" goes to the
			// single-column branch below.
			if (data.length > 1 && data[1] != null && (!data[1].startsWith("METADATA") || !delimiter.equals("\r\n"))) {
				Style style = new Style();
				for (int i = 0; i < data.length; i++) {
						com.aspose.cells.Cell cell = cells.get(rowCount, i);
						// isNumeric accepts only digits, so "-5" and "1.5" are stored as text; a
						// digit string too large for an int, such as "12345678901", falls back to
						// a double.
						if (StringUtils.isNumeric(data[i])) {
							try {
								cell.setValue(Integer.parseInt(data[i]));
							} catch(NumberFormatException e) {
								cell.setValue(Double.parseDouble(data[i]));
							}
						} else {
							// Over-long fields are not written: the cell gets the localized error
							// text, the error count rises by one and the message key is flagged in
							// the export parameters.
							long length = JAFConfigurationManagementUtil.getUtf8ByteLength(data[i]);
							if(length>ASPOSE_MAX_CELL_LENGTH){
								int numberOfErrorsEncountered = exportContext.getNumberOfErrorsEncountered();
								exportContext.setNumberOfErrorsEncountered(numberOfErrorsEncountered + 1);
								String message = RRSNLS.getNLS(ImportServiceMessages.class).Cannot_Export_Content_Length;
								cell.setHtmlString(message);
								exportContext.getParams().put("CRRRS4241E", "CRRRS4241E");
							}
							else{
								// The placeholder is turned into commas only after splitting, so
								// these commas cannot split the field.
								if(data[i].contains("ASCII044"))
								{
									data[i] = data[i].replaceAll("ASCII044", ",");
								}
								
								if ( logger.isDebugEnabled() )
									logger.debug( "Data to Export: " +  data[i] );

								// XHTML content: CSV-escaped "" pairs are collapsed and line
								// breaks around paragraphs dropped before parsing.
								if (data[i].contains("<div xmlns=")) {
									if(data[i].contains("\"\"")){
										data[i] = data[i].replace("\"\"", "\"");
									}
									
									data[i] = data[i].replaceAll("\r\n<p", "<p");  
									data[i] = data[i].replaceAll("/p>\r\n", "/p>");
									
									// If there is font-size error, reform it.
									if (data[i].contains("font-size:NaNpt")) {
										// "NaNpt" font sizes become 10pt, here and in the branch
										// for simple XHTML.
										data[i] = data[i].replaceAll("font-size:NaNpt", "font-size:10pt");
									}
									
									if (data[i].contains("<table") || data[i].contains("<img") || data[i].contains("<a")) {
										try {
											// Drops the first character and everything after the
											// last "</div>", e.g. "\"<div>x</div>\"" gives
											// "<div>x</div>".
											tableMap = parseTable(data[i].substring(1, (data[i]).lastIndexOf("</div>") + 6));
										}
										catch (BadRequestException | IllegalArgumentException e) {
											// A malformed field gets the localized message instead
											// of content and the loop moves to the next field; the
											// row is still counted.
											int numberOfErrorsEncountered = exportContext.getNumberOfErrorsEncountered();
											exportContext.setNumberOfErrorsEncountered(numberOfErrorsEncountered + 1);
											String message = RRSNLS.getNLS(ImportServiceMessages.class).Cannot_Export_Content_Malformed;
											cell.setHtmlString(message);
											continue;
										}
										
										formattedHtml = tableMap.get("doc");
										String value = null;
										String picString = new String();
										// Group 1 is the id text after "id=" in any token, e.g.
										// "{TABLE id=_123}" gives "_123"; tokens without an id,
										// such as a LINK to an external href, do not match.
										Pattern pattern = Pattern.compile("\\{\\w+?\\s+?id=(_?[(\\d+)(\\w*)(\\-*)]*)]*[^\\}]*\\}");
										Matcher matcher = pattern.matcher(formattedHtml);
										while (matcher.find()) {
											// Images and tables are stored by id and links by
											// href, so it is mainly image and table tokens that
											// find markup here; each one found is appended to
											// picString in text order.
											value = tableMap.get(matcher.group(1));
											if (value != null) {
												picString = picString + value;

												// The id goes to the details sheet in
												// hiddenColumnCount and its markup in the next
												// column; if the raw markup is rejected with a
												// CellsException, the converted HTML of the whole
												// field is stored instead. The row is remembered for
												// the id fix-up below.
												Cell cell1 = cells1.get(hiddenRowCount, hiddenColumnCount);
												cell1.setValue(matcher.group(1));
												
												cell1 = cells1.get(hiddenRowCount, hiddenColumnCount + 1);
												try {
													cell1.setValue(value);
												}catch (CellsException e){
													cell1.setHtmlString(convertToHtml(formattedHtml));
												}
												identifierPositionMap.put(matcher.group(1), hiddenRowCount);
												hiddenRowCount++;
											}
										}
										
										byte[] picData = null;
		
										// picString is reset for each field, so only this field's
										// markup goes into its picture.
										if (picString.length() > 0) {
											// The picture is built from this field's markup only
											// and hung on a comment at the current row and this
											// field's column.
											picData = createImage(picString, i);
											Comment comment = createComment(i);
											comment.getCommentShape().getFillFormat().setImageData(picData);
										}
									
										cell.setStyle(style);
										
										// For each resolved id, e.g. "a1" with "1234-Login",
										// "id=a1" becomes "id=1234" and "title=a1" becomes
										// title="Login" in the tokens; the details row holding
										// that id, if any, gets "1234" in column 0.
										String[] idTitle = new String[2];
										for(Entry<String, String> entry: replacedIdentifierMap.entrySet()) {
											String key = entry.getKey();
											String idValue = entry.getValue();
											if(idValue != null && idValue.contains("-")){
												idTitle[0]=idValue.substring(0 , idValue.indexOf("-"));
												idTitle[1]=idValue.substring(idValue.indexOf("-")+1 , idValue.length()).trim();
												formattedHtml=formattedHtml.replace("id="+key, "id="+idTitle[0]);
												formattedHtml=formattedHtml.replace("title="+key, 
														" title=\""+idTitle[1]+"\"");
											}
											
											if(identifierPositionMap != null && !identifierPositionMap.isEmpty() &&
													identifierPositionMap.get(key) != null)
											{
												com.aspose.cells.Cell cell1 = cells1.get(identifierPositionMap.get(key), 0);
												cell1.putValue(idTitle[0]);
											}
										}
										
										// LINK tokens whose id has the form _digits lose it:
										// "{LINK id=_42 title=…" becomes "{LINK title=…".
										pattern = Pattern.compile("\\{LINK id=(_\\d+)[^\\}]*\\}");
										matcher = pattern.matcher(formattedHtml);
										while (matcher.find()) {
											formattedHtml = formattedHtml.replaceAll(" id="+matcher.group(1), "");
										}
										
										// The tokenised text goes through convertToHtml and is set
										// as rich text in the cell.
										String htmlString = convertToHtml(formattedHtml);
										if ( logger.isDebugEnabled() )
											logger.debug( "Cell row=" +cell.getRow() +" column=" +cell.getColumn() +"     Value to set:_" +htmlString );

										cell.setHtmlString(htmlString);
									}
									else {	
										// XHTML without links, images or tables: the first
										// character is dropped, the text is cut after the last
										// "</div>" or, if there is none, after the last "/>", and
										// CR LF pairs are removed before conversion.
										cell.setStyle(style);				
										String cellStr = null;
										if(data[i].contains("</div>")) {
											cellStr = convertToHtml(data[i].substring(1,
												(data[i]).lastIndexOf("</div>") + 6).replaceAll("\\r\\n", ""));	
										} else {
											cellStr = convertToHtml(data[i].substring(1,
													(data[i]).lastIndexOf("/>") + 2).replaceAll("\\r\\n", ""));
										}
										
										// The newline right after the opening xhtml div and the
										// one before the closing div are removed.
										if(cellStr.startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\">\n")){
											cellStr = cellStr.replaceAll("<div xmlns=\"http://www.w3.org/1999/xhtml\">\n", "<div xmlns=\"http://www.w3.org/1999/xhtml\">");
										}
										
										if(cellStr.endsWith("\n</div>")){
											cellStr = cellStr.replaceAll("\n</div>", "</div>");
										}
										if(cellStr.contains("font-size:NaNpt")) {
											cellStr = cellStr.replaceAll("font-size:NaNpt", "font-size:10pt");
										}
										// rgb() backgrounds are rewritten as hex colors by
										// replaceBackGroundColor.
										if(cellStr.contains("background-color:rgb")){
											cellStr = replaceBackGroundColor(cellStr);
										}
										cell.setHtmlString(cellStr);
									}
								}
								else {
									// Plain text: runs of CRLF and "<@>" markers are removed, one
									// pair of surrounding quotes is stripped, then "" becomes ".
									// E.g. "He said ""hi""" with its outer quotes ends as He said
									// "hi"; a lone quote becomes empty.
									data[i] = data[i].replaceAll("(\\r\\n)+","");			
									data[i] = data[i].replaceAll("<@>", "");
									if( data[i].startsWith( "\"" ) && data[i].endsWith( "\"" ) ) {
										if ( data[i].length() == 1 )
											data[i] = "";
										else
											data[i] = data[i].substring( 1, data[i].length() -1 );
									}
									if ( logger.isDebugEnabled() )
										logger.debug( "Cell row=" +cell.getRow() +" column=" +cell.getColumn() +"     Value to set:_" +data[i] );
		
									cell.setValue(data[i].replaceAll("\"\"", "\""));
								}			
							}
					}
				}
				// One row per record, including records whose fields failed.
				rowCount++;
			} else {
				// Single-column branch: each piece takes the next row in column 0, with '@'
				// characters and quotes removed.
				for (int i = 0; i < data.length; i++) {
					com.aspose.cells.Cell cell = cells.get(rowCount++, 0);
					data[i] = data[i].replaceAll("@", "");
					long length = JAFConfigurationManagementUtil.getUtf8ByteLength(data[i]);
					
					if ( logger.isDebugEnabled() )
						logger.debug( "Cell row=" +cell.getRow() +" column=" +cell.getColumn() +"     Value to set:_" +data[i] );
					
					// Over-long lines are cut to 32758 characters and given "...", so at most
					// 32761 characters remain; the limit checks bytes while the cut counts
					// characters.
					if(length>ASPOSE_MAX_CELL_LENGTH){
						data[i]=data[i].replace("\"", "");
						data[i]=data[i].substring(0, Math.min(ASPOSE_MAX_CELL_LENGTH-10, data[i].length()));
						data[i]=data[i]+"...";
						cell.setValue(data[i]);
					}
					else{
						cell.setValue(data[i].replace("\"", ""));
					}
					
				}		
			}
			// Needs at least five CRLF-split lines, the fifth starting with "Export
			// Configuration": the details sheet is hidden, the whole workbook is saved to the
			// output stream in the chosen format, and sheetIndex is advanced.
			if (data.length > 4 && data[4] != null && data[4].startsWith("Export Configuration") && delimiter.equals("\r\n")) {
				book.getWorksheets().get("TableDetails").setVisible(false);
				book.save(getOutputStream(), exportSaveMode);
				sheetIndex++;

			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Rewrites inline rgb() backgrounds as hex colors. Text before each tag is copied as is, and
	 * inside a tag the rgb() form is replaced by the hex form, each channel as two lower-case hex
	 * digits, e.g. rgb(0, 128, 255) becomes #0080ff. A channel above 255 gives more digits, such
	 * as 300 giving 12c. If no tag had an rgb() background the input is returned unchanged.
	 */
	private String replaceBackGroundColor(String cellStr) {
		Matcher matcher = XML_TAG_REPLACE_EXP.matcher(cellStr);
	    
		// Start of the text not yet copied; set to 0 at the first tag and moved past each tag.
		int textIndex = -1;
		
		// holds cellStr text
		StringBuffer replacedText = new StringBuffer(); 
		
	    /*
	     * An element's 'background-color:rgb(*, *, *)' is rewritten
	     * as 'background-color:#ff010a'
	     */ 
		
	    boolean foundAMatch = false;
	    while(true){
	    	boolean found = matcher.find();
	    	if(!found){
	    		break;
	    	}
	    	if (textIndex==-1) {
	    		textIndex=0;
	    	}
	    	int elementStart = matcher.start();
	    	int elementEnd = matcher.end();
	    	
	    	replacedText.append(cellStr.substring(textIndex,elementStart));
	    	textIndex = elementStart;
	    	
	    	String elementText = cellStr.substring(elementStart,elementEnd);
	    	Matcher backGroundMatcher = BACKGROUND_COLOR_RGB_PATTERN.matcher(elementText);
	    	boolean matched = backGroundMatcher.find();
	    	if (matched) {
	    		foundAMatch=matched;
	    		// %2s pads a one-digit hex value with a space that replace turns into '0', so 5
	    		// becomes "05".
	    		String matchedText = "background-color:#" +
	    				String.format("%2s", Integer.toHexString(Integer.parseInt(backGroundMatcher.group(1)))).replace(' ', '0') + 
	    				String.format("%2s", Integer.toHexString(Integer.parseInt(backGroundMatcher.group(2)))).replace(' ', '0') + 
	    				String.format("%2s", Integer.toHexString(Integer.parseInt(backGroundMatcher.group(3)))).replace(' ', '0') ;
				Matcher matcher1 = BACKGROUND_COLOR_RGB_PATTERN.matcher(elementText);
	    		elementText = matcher1.replaceAll(matchedText);
		    	replacedText.append(elementText);
	    	}
	    	else {
	    		replacedText.append(elementText);
	    	}
	    	textIndex = elementEnd;
	    }
	    if(!foundAMatch){
	    	return cellStr;
	    }
	    else {
	    	return replacedText.toString();
	    }
	    
	}
    
	protected List<IServiceRequest> formulateImagesRequests(Collection<String> uris, RestParams p) { 
		List<IServiceRequest> retrieves = Lists.newArrayList(); 
		VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
		for (String uri : uris) {  
			ArtifactParams params = (ArtifactParams) p.init(new ArtifactParams());  
			if(p.isPreauthorizedUser()){
				params.setPreauthorizedUser();
			}
			String versionUri = versionRequestUtils.getVersionUri(p, uri);
			if(versionUri != null) {
				params.setURI(versionUri); 
			}
			else {
				params.setURI(uri); 
			}
			params.setWrappedResource(true); 
			
			// Obtain the project context for the selected artifacts . This is required because the
			// selected artifact may belong to a different project then the current project. 
			UUID id = UriDecorator.getUuidFromDecoratedUri(uri);  
			IRequirementQueryService requirementsService = (IRequirementQueryService)Activator.getInstance().getService(IRequirementQueryService.class);
			UUID projectContextId = requirementsService.getProjectContextIdForArtifact(id);

			if(projectContextId != null) {

			    //Convert UUID id to String uri which will be used to set in the request params using setPRojectContext
				String projectUri = Jaf06Util.getProcessAreaUri(projectContextId); 	
				if(!params.getProjectContext().equals(projectUri)) {
					params.setProjectContext(projectUri); 

					// The component will also need to be reset so that it is initialized for the new project context 
					params.setComponent(null);	
					
					// Also reset the configuration as the configuration uri may not be valid for the new project.
					params.setConfigurationUri(null);
					String configurationUri = null;
					
					if (params.getGlobalConfigurationUri() != null && !params.getGlobalConfigurationUri().equals("http://DEFAULT.GC")) {
						FakeContext tempContext = FakeContext.fakeContext(p, p.getMethod());
						try {
							// A NotFoundException leaves configurationUri null, so the request
							// goes out with no configuration set.
							configurationUri = tempContext.getConfigurationBasedonGlobalConfiguration(uri, p.getGlobalConfigurationUri());
						} catch (NotFoundException e) {
							//do nothing
						}
					} else {
						IDefaultConfigurationService configurationService = (IDefaultConfigurationService) Activator.getInstance().getService(IDefaultConfigurationService.class);
						configurationUri = configurationService
								.getDefaultProjectConfiguration(params.init(new RestParams()));
					}
					if (configurationUri != null) {
						params.setConfigurationUri(configurationUri); 
					}
				}
			}
			retrieves.add(IArtifactService.READ.create(params)); 
		}    
		return retrieves; 
	}  
		
	/**
	 * Takes the URL from the first "http" up to the next '?' or '"', whichever comes first. It
	 * returns null when nothing is found.
	 */
	String getImageURL(String imgTag) {
		StringBuilder str = new StringBuilder();
		String temp = null;
		int index = -1;
		if (imgTag.contains("src")) {
			index = imgTag.indexOf("http");
			int questionIndex = imgTag.indexOf("?", index);
			int quoteIndex = imgTag.indexOf("\"", index);
			if (questionIndex != -1 && (quoteIndex == -1 || questionIndex < quoteIndex)) {
				str.append(imgTag.substring(index, questionIndex));
			}
			else if (quoteIndex != -1) {
				str.append(imgTag.substring(index, quoteIndex));
			}
		}
		temp = str.toString();
		return (temp.equals("")) ? null : temp;
	}

	/**
	 * Puts every start index of subStr in content into tagMap, each mapped to subStr; ind starts
	 * at -1 and is moved one past each hit before searching again. E.g. "<img a><img b>" with
	 * "<img" gives 0 and 7; no hit adds nothing.
	 */
	void getTagOrder(String subStr, String content, TreeMap<Integer, String> tagMap) {
		int ind = -1;

		do {
			if (ind != -1) {
				tagMap.put(ind, subStr);
			}
			++ind;
		} while ((ind = content.indexOf(subStr, ind)) != -1);
	}

	/**
	 * Same search, appending end-tag positions in ascending order so createImage can take them by
	 * count.
	 */
	void getEndTagOrder(String subStr, String content, List<Integer> endTagList) {
		int ind = -1;

		do {
			if (ind != -1) {
				endTagList.add(ind);
			}
			++ind;
		} while ((ind = content.indexOf(subStr, ind)) != -1);
	}

	/**
	 * Stacks img2 under img1 on a white canvas as wide as the wider image and as tall as both,
	 * then encodes JPEG; e.g. 200×100 over 150×50 gives 200×150 with the second image at y=100. A
	 * null img1 returns img2 as it is; an IOException is printed and gives null.
	 */
	byte[] getConcatImage(byte[] img1, byte[] img2) {
		try {
			if (img1 == null) {
				return img2;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			InputStream inp = new ByteArrayInputStream(img1);
			BufferedImage bImg1 = ImageIO.read(inp);
			inp = new ByteArrayInputStream(img2);
			BufferedImage bImg2 = ImageIO.read(inp);

			int widthImg1 = bImg1.getWidth();
			int heightImg1 = bImg1.getHeight();
			int widthImg2 = bImg2.getWidth();
			int heightImg2 = bImg2.getHeight();

			BufferedImage img = new BufferedImage((widthImg1 > widthImg2) ? widthImg1
					: widthImg2, heightImg1 + heightImg2, BufferedImage.TYPE_INT_RGB);

			Graphics graphics = img.getGraphics();

			graphics.setColor(Color.white);
			graphics.fillRect(0, 0, img.getWidth(), img.getHeight());

			img.createGraphics().drawImage(bImg1, 0, 0, null);
			img.createGraphics().drawImage(bImg2, 0, heightImg1, null);
			ImageIO.write(img, "jpeg", baos);

			return baos.toByteArray();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Rewrites XHTML before it is set as cell rich text: del is wrapped in a strike-through span,
	 * font-family lists are cut to one named family, whitespace before p, span and ul tags is
	 * removed, i becomes an italic span, dir divs become spans, and tabs before ol and li are
	 * dropped.
	 */
	String convertToHtml(String html) {
		
		String adjustedHtml = html.replaceAll("<del", "<span style=\"TEXT-DECORATION: line-through;\"><del");
		adjustedHtml = adjustedHtml.replaceAll("font-family:arial,helvetica,sans-serif", "font-family:Arial");
		adjustedHtml = convertHtmlWhitespace(adjustedHtml, XhtmlCodec.Element.P.getValue());
		adjustedHtml = convertHtmlWhitespace(adjustedHtml, XhtmlCodec.Element.SPAN.getValue());
		adjustedHtml = convertHtmlWhitespace(adjustedHtml, XhtmlCodec.Element.UL.getValue());
		adjustedHtml = adjustedHtml.replaceAll("font-family:comic sans ms,cursive", "font-family:Comic Sans MS");
		adjustedHtml = adjustedHtml.replaceAll("font-family:courier new,courier,monospace", "font-family:Courier New");
		adjustedHtml = adjustedHtml.replaceAll("font-family:georgia,serif", "font-family:Georgia");
		adjustedHtml = adjustedHtml.replaceAll("font-family:lucida sans unicode,lucida grande,sans-serif", "font-family:Lucida Sans Unicode");
		adjustedHtml = adjustedHtml.replaceAll("font-family:tahoma,geneva,sans-serif", "font-family:Tahoma");
		adjustedHtml = adjustedHtml.replaceAll("font-family:times new roman,times,serif", "font-family:Times New Roman");
		adjustedHtml = adjustedHtml.replaceAll("font-family:trebuchet ms,helvetica,sans-serif", "font-family:Trebuchet MS");
		adjustedHtml = adjustedHtml.replaceAll("font-family:verdana,geneva,sans-serif", "font-family:Verdana");
		adjustedHtml = adjustedHtml.replaceAll("</del>", "</del></span>");
		adjustedHtml = adjustedHtml.replaceAll("<i style=", "<span style=");
		adjustedHtml = adjustedHtml.replaceAll("</i>", "</span>");
		adjustedHtml = adjustedHtml.replaceAll("<i>", "<span style=\"font-style:italic\">");
		adjustedHtml = adjustedHtml.replaceAll("<div dir=.*?>", "<span>");

		// Every "</div>" except the last becomes "</span>": e.g. <div><div dir="ltr">a</div></div>
		// turns into <div><span>a</span></div>.
		if (adjustedHtml.contains("</div>")) {
			adjustedHtml = adjustedHtml.substring(0, adjustedHtml.lastIndexOf("</div>"))
					.replaceAll("</div>", "</span>")
					.concat("</div>"); 
		}		
		adjustedHtml = adjustedHtml.replaceAll("\t*<ol", "<ol");
		adjustedHtml = adjustedHtml.replaceAll("\t*<li", "<li");
		// E.g. <ol style="x"><li> becomes <ol style="x"> followed by a newline and <li>.
		adjustedHtml = adjustedHtml.replaceAll("\"><li", "\">\n<li");
		// For xlsx output, strip heading tags and replace tabs
		if(exportSaveMode == 6) {
			// With save mode 6, h1 to h9 tags are removed and tabs become spaces.
			adjustedHtml = adjustedHtml.replaceAll("<h\\d[^>]*>", "");
			adjustedHtml = adjustedHtml.replaceAll("<\\/h[\\d]>", "");
			adjustedHtml = adjustedHtml.replaceAll("\t", " ");
		}
		
	return adjustedHtml;
	}
	
	/**
	 * Deletes whitespace in front of each opening tag of the given element name, e.g. for p,
	 * "</span>\n  <p>" becomes "</span><p>".
	 */
	private String convertHtmlWhitespace(String html, String element) {
		StringBuilder expr = new StringBuilder().append("\\s*<").append(element);
		StringBuilder substitute = new StringBuilder().append("<").append(element);
		return html.replaceAll(expr.toString(), substitute.toString());
	}
}
