/*
 * Turns rows of exported text into a spreadsheet: each write call fills one row of the visible
 * sheet with numbers, plain text or rich HTML. Content marked "METADATA" is handled differently:
 * each of its values goes into its own row in column 0. Rich cells holding tables, images or links
 * are parsed as XML, and each such element is replaced by a brace placeholder token. Their markup
 * is listed on a second, hidden "TableDetails" sheet, and table and image renderings are stacked
 * into one picture attached to the cell as a comment. Link and image identifiers are swapped for
 * values from a SPARQL query or an artifact read, and the workbook is saved once a row containing
 * "Export Configuration" arrives.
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
import com.aspose.words.DocumentBuilder;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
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
import com.ibm.rdm.fronting.server.core.jpi.internal.JAFServiceResponse;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.internal.XhtmlCodec;
import com.ibm.rdm.fronting.server.rrs.importer.ExportContext;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CsvViewQueryResultsWriter;
import com.ibm.rdm.fronting.server.rrs.importer.format.IValueFormatter;
import com.ibm.rdm.fronting.server.rrs.importer.xls.sanitizer.XlsSanitizer;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.ConvertVisitor;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.vvc.JAFConfigurationManagementUtil;
import com.ibm.rdm.fronting.server.util.Config;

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
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.math.NumberUtils;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

	/**
	 * Formats csv data into xls sheet. The second sheet contains the table/image/link details.
	 * The metadata gets saved in an excel cell. If the text length exceeds 32*1024, the text
	 * will be truncated and '...' will be appended at the end to signify that there is more text.
	 */
	public class XlsViewQueryResultsWriter extends CsvViewQueryResultsWriter {
		
		/**
		 * Created in the constructor with "TableDetails" added after the default sheet, so while
		 * sheetIndex is 0 the detail sheet is at sheetIndex+1.
		 */
		Workbook book;
		/**
		 * Next row to fill on the visible sheet; write advances it once per ordinary row and once
		 * per value in metadata rows, and createComment anchors comments at it.
		 */
		int rowCount = 0;
		/**
		 * Column count taken from the first write; zero means no row has been seen yet, which
		 * makes write split on the plain delimiter.
		 */
		int fieldCount = 0;
		/**
		 * Raised by one after each save, so a later write would target the next sheet pair.
		 */
		int sheetIndex = 0;
		/**
		 * Next free row on the detail sheet, advanced once per placeholder entry written there and
		 * kept across write calls.
		 */
		int hiddenRowCount = 0;
		/**
		 * Column of the detail sheet that receives placeholder ids, with the markup one column to
		 * its right; only its setter changes it.
		 */
		int hiddenColumnCount = 0;
		
		/**
		 * Maps an image id to its src URL and a link id to its serialized anchor markup;
		 * downloadImage looks for the downloaded URL inside these values.
		 */
		Map<String, String> identifierMap = new HashMap<String, String>();
		/**
		 * Maps an id to its replacement text: either "identifier-title" from getIdTitle or a
		 * decoded artifact name from downloadImage. It persists across rows, so write applies
		 * earlier entries to later cells too.
		 */
		Map<String, String> replacedIdentifierMap = new HashMap<String, String>();
		/**
		 * Maps a placeholder id to the detail-sheet row holding it, so write can later overwrite
		 * column 0 of that row with the resolved identifier.
		 */
		Map<String, Integer> identifierPositionMap = new HashMap<String, Integer>();
		
		// Aspose save format code: 5 for xls, 6 for xlsx
		int exportSaveMode = 5;
		
		/**
		 * Compared against UTF-8 byte lengths, not character counts, in the metadata branch of
		 * write.
		 */
		private static final long ASPOSE_MAX_CELL_LENGTH = 32768L;
		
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

		public void setRowcount(int count) {
			this.rowCount = count;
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
		 * The export format picks the save code; a null or unrecognised format keeps the default
		 * of 5.
		 */
		public XlsViewQueryResultsWriter(ExportContext exportContext,IValueFormatter valueFormatter) {
			super(exportContext,valueFormatter);
			String exportFormat = exportContext.getFormat();
			
			if(exportFormat!=null){
				if(exportFormat.equals("xls")){
					exportSaveMode=5;
				}else if(exportFormat.equals("xlsx")){
					exportSaveMode=6;
				}
			}
			// The detail sheet must exist before the first write, which fetches the sheet at
			// sheetIndex+1 without checking.
			book = new Workbook();
			book.initialize();
			book.getWorksheets().add("TableDetails");
		}
		
		/**
		 * Splits a row on commas outside double quotes, keeping the quotes in each piece:
		 * a,"b,c",d yields a, "b,c" and d. A doubled quote toggles twice, so it leaves the quote
		 * state unchanged.
		 */
		private String[] splitData(String content){
			List<String> result = new ArrayList<String>();
			int start = 0;
			boolean inQuotes = false;
			for (int current = 0; current < content.length(); current++) {
			    if (content.charAt(current) == '\"') inQuotes = !inQuotes;
			    boolean atLastChar = (current == content.length() - 1);
			    // The last character ends the final piece even when it is a comma, so "a,b,"
			    // yields "a" and "b," with no empty trailing field; empty content yields an empty
			    // array.
			    if(atLastChar)
			    	result.add(content.substring(start));

			    else if (content.charAt(current) == ',' && !inQuotes) {
			        result.add(content.substring(start, current));
			        start = current + 1;
			    }
			}
			return result.toArray(new String[result.size()]);
		}
		
		/**
		 * Builds one artifact READ request for the URL and runs it in bulk. For each response it
		 * records the decoded "UTF8name" property for every identifierMap entry whose value
		 * contains the URL, then returns the bytes of the response stream.
		 */
		public byte[] downloadImage(String fileURL) throws IOException, URISyntaxException, NoSuchAlgorithmException, KeyManagementException {

	      RestParams rParams = getExportContext().getHttpContext().getRestParams();
	      ArrayList<String> arrayList=new ArrayList<String>(); 

		  arrayList.add(fileURL);
	      List<IServiceRequest> retrieves= formulateImagesRequests(arrayList,rParams);
		  Collection<IServiceExchange> bulk = CoreServices.bulk(rParams, retrieves, true, true);
		  InputStream stream = null;
		  for( IServiceExchange is: bulk ){
			  IServiceResponse response;
			try {
				response = is.getResponse();
			
				
			if(response instanceof JAFServiceResponse){
						JAFServiceResponse serviceResponse = (JAFServiceResponse) response;							

						if(serviceResponse!=null){
							for ( Map.Entry<String, String> entry : identifierMap.entrySet() ){
								 String key = entry.getKey();
								 String value = entry.getValue(); 
								// All entries pointing at the URL get the same name, so one image
								// referenced by several ids renames each of them.
								if(value != null & value.contains(fileURL)){
									String name = URLDecoder.decode(serviceResponse.getProperty("UTF8name").toString());
									replacedIdentifierMap.put(key, name);
								}
								 
							}
						}

				// If several exchanges return, the stream kept is that of the last one handled.
				stream = serviceResponse.getStream();
			}
			
			} catch (Exception e) {
				e.printStackTrace();
			}
		  }
		  return StreamUtil.toBytes(stream);
		  
		 }
		
		/**
		 * Builds one picture from every image and table in the markup, stacked top to bottom in
		 * the order they appear. The column argument plays no part in the result.
		 */
		private byte[] createImage(String picString,int column) throws Exception {
			ByteArrayOutputStream baos = null;
			TreeMap<Integer, String> tagMap = new TreeMap<Integer, String>();
			List<Integer> endTagList = new ArrayList<Integer>();
			// Start offsets of "<img" and "<table" share one TreeMap keyed by offset, so iteration
			// follows document order; two tags cannot start at the same offset.
			getTagOrder("<img",picString,tagMap);
			getTagOrder("<table",picString,tagMap);
			// End offsets are kept in ascending order, so the nth table start met is paired with
			// the nth "</table" offset through cnt.
			getEndTagOrder("</table",picString,endTagList);
			Set<Map.Entry<Integer, String>> tagSet = tagMap.entrySet();
			Iterator<Map.Entry<Integer, String>> itr = tagSet.iterator();
			byte[] concatBytes = null;
			byte[] picData = null;
			String htmlValue = null;
			int cnt=0;
			ConvertVisitor.initLicense();
			if(itr.hasNext()) {
				do {
					htmlValue = "";
					Map.Entry<Integer, String> item = itr.next();
					if(item.getValue().equals("<img")) {
						// The URL is read from the text starting at this img tag, so getImageURL
						// sees this tag's src first.
						String imgURL = getImageURL(picString.substring(item.getKey()));
							if(imgURL != null) {
								picData = downloadImage(imgURL);
							
								concatBytes = getConcatImage(concatBytes,picData);								
							}
					}
					else if(item.getValue().equals("<table")) {
						com.aspose.words.Document doc = new com.aspose.words.Document();
				        DocumentBuilder builder = new DocumentBuilder(doc);
				        baos = new ByteArrayOutputStream();
				        	// The substring stops just before "</table", so the closing tag itself
				        	// is left out of the HTML inserted below.
				        	htmlValue = picString.substring(item.getKey(), endTagList.get(cnt));
				        							        							        							        		
				        cnt++;		        
				        builder.insertHtml(htmlValue, true);
				        // render the table as an image
				        doc.save(baos,104);
				        picData = baos.toByteArray();
				        concatBytes = getConcatImage(concatBytes,picData);		  
				        baos.close();
					}
				if(!itr.hasNext())
					break;
				}while(itr.hasNext() );
			}
			return concatBytes;
		}
		
		/**
		 * Adds a 10 by 10 cm comment at the current row and given column of the first worksheet,
		 * whatever sheetIndex is; write then fills its shape with the picture.
		 */
		private Comment createComment(int column) {
			CommentCollection comments = book.getWorksheets().get(0).getComments();
			int commentIndex = comments.add(rowCount, column);
			 Comment comment = comments.get(commentIndex);
			 comment.setNote("Table/Image details");
			 comment.setHeightCM(Integer.parseInt("10"));
			 comment.setWidthCM(Integer.parseInt("10"));
			 comment.getFont().setName("Times New Roman");
			 
			return comment;
		}
		
		 /**
		  * Parses the cell's div as XML and replaces each table, img and a element with a
		  * placeholder text node. The returned map holds table and image ids to their markup, link
		  * hrefs to link ids, and "doc" to the rewritten document.
		  */
		 private Map<String, String> parseTable(String data) throws ParserConfigurationException, SAXException, IOException {
			Random rand = new Random();
			Map<String, String> tableMap = new LinkedHashMap<String, String>();
		    DocumentBuilderFactory	documentBuilderFactory = DocumentBuilderFactory.newInstance();
		    // do not resolve external entities or DTDs from the exported content
		    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		     org.w3c.dom.Document doc = null;
		     javax.xml.parsers.DocumentBuilder documentBuilder = null;		    	
	    	 documentBuilder = documentBuilderFactory.newDocumentBuilder();
	    	 InputStream is = new ByteArrayInputStream(data.getBytes(Charsets.UTF_8));
	    	 doc = documentBuilder.parse(is);
			doc.getDocumentElement().normalize();
			NodeList nodeList = doc.getElementsByTagName("table");

			String id = null;
			List<String> uriList = new ArrayList<String>();

			// The node lists are live: replacing a node removes it from the list, so the next one is always at index 0.
			for (int itr = 0; itr < nodeList.getLength(); itr = 0) {
				Node node = nodeList.item(itr);
				// Every table needs an id attribute; without one this line throws a
				// NullPointerException, which write rethrows as a RuntimeException.
				tableMap.put(node.getAttributes().getNamedItem("id").getTextContent(), nodeToString(node));
				
				node.getParentNode().replaceChild(
						doc.createTextNode("{TABLE id=" + node.getAttributes().getNamedItem("id").getTextContent() + "}"),
						node);
			}
			doc.getDocumentElement().normalize();

			RestParams rParams = getExportContext().getHttpContext().getRestParams();
			if (rParams.isPreauthorizedUser()) {
				rParams.setPreauthorizedUser();
			}
			nodeList = doc.getElementsByTagName("img");
			for (int itr = 0; itr < nodeList.getLength(); itr = 0) {
				Node node = nodeList.item(itr);
				// Images need both id and src attributes, read here and in the replacement token
				// below.
				id = node.getAttributes().getNamedItem("id").getTextContent();
				tableMap.put(id, nodeToString(node));
				identifierMap.put(id, node.getAttributes().getNamedItem("src").getTextContent());
				
				node.getParentNode()
						.replaceChild(
								doc.createTextNode("{IMAGE id=" + id + " title=" + id + " "+ "uri=" + node.getAttributes().getNamedItem("src").getTextContent()
										+ "}"),
								node);
			}
			doc.getDocumentElement().normalize();
			nodeList = doc.getElementsByTagName("a");
			String hRef = null;
			for (int itr = 0; itr < nodeList.getLength(); itr = 0) {
				Node node = nodeList.item(itr);
				if (node.getAttributes().getNamedItem("id") != null) {
					id = node.getAttributes().getNamedItem("id").getTextContent();
				} else {
					// Anchors without an id get "null" plus a number from 0 to 49; the LINK branch
					// below recognises that prefix and leaves the id out of the token.
					int value = rand.nextInt(50);
					id = "null" + value;
				}
				Node hrefNode = node.getAttributes().getNamedItem("href");
				hRef = hrefNode != null ? hrefNode.getTextContent() : null;
				uriList.add(hRef);
				identifierMap.put(id, nodeToString(node));
				// Keyed by href so getIdTitle can map each query result URI back to the link id.
				tableMap.put(hRef, id);
				// Anchors whose class contains "embedded" become EMBEDDED tokens, whatever their
				// href.
				if (node.getAttributes().getNamedItem("class") != null
						&& node.getAttributes().getNamedItem("class").getTextContent().contains("embedded")) {

					node.getParentNode()
							.replaceChild(
									doc.createTextNode("{EMBEDDED id=" + id + "title=" + id + 
											" " + "uri=" + (hRef != null ? hRef : "")
											+ "}"),
									node);
				} else if (hRef != null && hRef.startsWith(Config.getInstance().getRDMFrontSideURL())) {
					if(id!=null && !id.startsWith("null")){
						node.getParentNode().replaceChild(doc
								.createTextNode("{LINK id=" + id + " title=\"" + node.getTextContent()+"\"" + " "
										+ "uri=" + node.getAttributes().getNamedItem("href").getTextContent() + "}"),
								node);
					}else{
						node.getParentNode().replaceChild(doc
								.createTextNode("{LINK title=\"" + node.getTextContent()+"\"" + " "
								+ "uri=" + node.getAttributes().getNamedItem("href").getTextContent() + "}"),
						node);
					}
				} else {
					node.getParentNode()
							.replaceChild(
									doc.createTextNode("{LINK title=\"" + node.getTextContent()+"\"" + " " 
											+ "uri=" + (hRef != null ? hRef : "")
											+ "}"),
									node);
				}
				// Cleared so the next anchor never reuses this id.
				id = null;
			}
			getIdTitle(uriList, tableMap, replacedIdentifierMap);
				// Stored after all replacements, so "doc" holds the cell text with placeholders
				// only.
				tableMap.put("doc", nodeToString(doc.getFirstChild()));
				return tableMap;
		}
		
		 /**
		  * Queries identifiers and titles for the link URIs in batches of 500. For example, a URI
		  * with identifier 42 and title "Login page" that tableMap maps to link id _7 stores "_7"
		  * to "42-Login page" in replacedIdentifierMap.
		  */
		 private void getIdTitle(List<String> uriList, Map<String, String> tableMap,Map<String, String> replacedIdentifierMap) {
		
			List<List<String>> partitions = Lists.partition(uriList, 500);
			for (List<String> partition : partitions) {
				StringBuilder sparql = new StringBuilder();
				sparql.append("PREFIX dc:<http://purl.org/dc/terms/>");
				sparql.append("SELECT ?id ?title ?uri \n");
				sparql.append("WHERE {\n");
				sparql.append("VALUES ?uri { \n");
				for (String uri : partition) {
					// skip values that are not valid IRIs so they cannot alter the query
					if (uri == null || !uri.matches("[^<>\"{}|^`\\\\\\s]*")) {
						continue;
					}
					sparql.append(" <" + uri + "> ");
				}

				sparql.append("} . \n");
				sparql.append("  ?uri dc:identifier ?id .\n?uri dc:title ?title.\n");
				sparql.append("}");
				
				QueryParams qp = (QueryParams) getExportContext().getHttpContext().getRestParams().init(new QueryParams());
				qp.setProjectContext("globalProjectContext");
				QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(),
						getExportContext().getHttpContext().getRestParams(), qp, null, true, false);
			
				List<Result> results = queryResults.getResults();
				for (Result result : results) {
					String uri = result.getUri("uri");
					String replaceId = result.getString("id");
					String title = result.getString("title");
					// Result URIs map back to link ids through the href entries added in
					// parseTable.
					String id = tableMap.get(uri);
				
					replacedIdentifierMap.put(id, replaceId + "-" + title);
				}
			}
		}

		/**
		 * Serializes a node without an XML declaration; transformer failures are rethrown
		 * unchecked.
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
		
		
			// Trust manager that validates certificate chains against the platform default trust store
			TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
					public void checkClientTrusted(
									X509Certificate[] certs, String authType) throws CertificateException {
						// Each check looks up the platform default manager again and hands it the
						// certificates.
						defaultTrustManager().checkClientTrusted(certs, authType);
					}
					public void checkServerTrusted(
									X509Certificate[] certs, String authType) throws CertificateException {
						defaultTrustManager().checkServerTrusted(certs, authType);
					}
			} };

		/**
		 * A null KeyStore makes the factory load the platform default trust store. The first X509
		 * manager found is returned, and setup failures surface as CertificateException.
		 */
		private static X509TrustManager defaultTrustManager() throws CertificateException {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init((KeyStore) null);
				for (TrustManager manager : factory.getTrustManagers()) {
					if (manager instanceof X509TrustManager) {
						return (X509TrustManager) manager;
					}
				}
			} catch (GeneralSecurityException e) {
				throw new CertificateException(e);
			}
			throw new CertificateException("No default X509TrustManager available");
		}
		
		/**
		 * Writes one row of content, or a run of metadata rows, to the current sheet, and saves
		 * the workbook when the row contains "Export Configuration". Any failure is rethrown as a
		 * RuntimeException.
		 */
		protected void write(String content) {
			try {
				XlsSanitizer.getLicense();

				Cells cells, cells1;

				Worksheet worksheet=book.getWorksheets().get(sheetIndex);
				Worksheet worksheet1;
			
					// The detail sheet is always taken as the sheet right after the current one.
					worksheet1 = book.getWorksheets().get( sheetIndex+1);
			
				
				cells=worksheet.getCells();
			
					cells1=worksheet1.getCells();
				
				
				String []data=null;
				String delimiter = null;  
				String formattedHtml = new String();
				Map<String, String> tableMap = new LinkedHashMap<String, String>();
				
				// Rows naming "Exported Artifact IDs", and rows without any comma, are split on
				// line breaks instead of commas.
				if(content.contains(",") && !content.contains("Exported Artifact IDs")){
					delimiter=",";
				}else{
					delimiter="\r\n";
				}
				// Before fieldCount is known the row is split by the delimiter alone. Artifact ID
				// rows are split on line breaks into at most fieldCount pieces, and every other
				// row goes through the quote-aware splitData.
				if(fieldCount==0)
				   data=content.split(delimiter);
				else if(content.contains("Exported Artifact IDs"))
					data=content.split(delimiter,fieldCount);
				else
					data=splitData(content);
				
				if(fieldCount==0){
					fieldCount=data.length;				
				}
				
				if(!content.contains("METADATA")) {
				Style style = new Style();

				for(int i=0;i<data.length;i++) {
					Cell cell=cells.get(rowCount,i);					
					
					// Integer.parseInt fails on decimals and on values beyond int range, so "42"
					// is stored as an int while "3.5" falls back to a double.
					if(NumberUtils.isNumber(data[i])){
						try{
							cell.setValue(Integer.parseInt(data[i]));
						}catch(NumberFormatException e){
							cell.setValue(Double.parseDouble(data[i]));
						}
					}
					else{
							// Doubled quotes are unescaped before the check for div markup.
							if(data[i].contains("\"\"")) {
								data[i]=data[i].replace("\"\"","\"");
							}
							//Check if the cell contains div tag.
						if(data[i].contains("<div xmlns=")) {	
							//Checks if the cell contains table, image or link
							if(data[i].contains("<table") || data[i].contains("<img") || 
									data[i].contains("<a")) {								

							// Drops the first character, which is expected to be the field's
							// opening quote, and cuts the text after the last closing div.
							tableMap = parseTable(data[i].substring(1,data[i].lastIndexOf("</div>")+6));	
							formattedHtml = tableMap.get("doc");
							String value=null;
							String picString = new String();
							
								// Captures the id of tokens such as "{IMAGE id=_a1 ...}"; the id
								// is looked up in the map built by parseTable.
								Pattern pattern = Pattern.compile("\\{\\w+?\\s+?id=(_?[(\\d+)(\\w*)(\\-*)]*)]*[^\\}]*\\}");
								Matcher matcher = pattern.matcher(formattedHtml);
								while (matcher.find()) {  
									value=tableMap.get(matcher.group(1));
									if(value!=null){
										 // Anchor markup is listed on the detail sheet but kept
										 // out of the picture, which holds only tables and images.
										 if(!value.startsWith("<a")){
											 picString+=value;
	
										 }
										 	Cell cell1 = cells1.get(hiddenRowCount, hiddenColumnCount);
										 	cell1.setValue(matcher.group(1));
										 	cell1 = cells1.get(hiddenRowCount, hiddenColumnCount+1);
											// If the markup cannot be stored as a plain value, the
											// whole formatted cell HTML is stored instead.
											try {
												cell1.setValue(value);
											} catch (CellsException e) {
												
												cell1.setHtmlString(convertToHtml(formattedHtml));
											}
										 
									        // The row is recorded before it is advanced, so the
									        // entry points at the row just written.
									        identifierPositionMap.put(matcher.group(1), hiddenRowCount);
									        hiddenRowCount++;  
							        }
								}		
							
								byte[] picData = null;
								// A comment is attached only when at least one table or image was
								// collected.
								if(picString.length()>0) {
								 picData = createImage(picString,i);		
								 Comment comment = createComment(i);
								 comment.getCommentShape().getFillFormat().setImageData(picData);
									
								}
								 
								cell.setStyle(style);	
								
						        String[] idTitle=new String[2];
						        
						        for ( Map.Entry<String, String> entry : replacedIdentifierMap.entrySet() ){
									 String key = entry.getKey();
									 String idValue = entry.getValue(); 
									 int hyphen = idValue.indexOf("-");
									 // Splits "identifier-title" at the first hyphen: "42-Login
									 // page" yields "42" and "Login page". A value without a
									 // hyphen keeps the key as identifier and becomes the title.
									 idTitle[0]=hyphen < 0 ? key : idValue.substring(0, hyphen);
								     idTitle[1]=idValue.substring(hyphen+1, idValue.length()).trim();
								     // Both the id and title parts of each placeholder are
								     // rewritten for every resolved key, including keys left over
								     // from earlier rows.
								     formattedHtml=formattedHtml.replace("id="+key, "id="+idTitle[0]);
								     formattedHtml=formattedHtml.replace("title="+key, " title=\""+idTitle[1]+"\"");
								     
								     if(identifierPositionMap !=null && !identifierPositionMap.isEmpty() && identifierPositionMap.get(key)!=null){
								    	 // Always writes to column 0 of the recorded row,
								    	 // replacing the placeholder id with the resolved
								    	 // identifier.
								    	 Cell cell1 = cells1.get(identifierPositionMap.get(key), 0);
									 	cell1.putValue(idTitle[0]);
								     }
								      
								}
						        // Removes " id=..." from LINK tokens whose id is still an
						        // underscore followed by digits: "{LINK id=_12 title=...}" becomes
						        // "{LINK title=...}".
						        pattern = Pattern.compile("\\{LINK id=(_\\d+)[^\\}]*\\}");
								matcher = pattern.matcher(formattedHtml);
								while (matcher.find()) {  
									formattedHtml=formattedHtml.replaceAll(" id="+matcher.group(1), "");
						        }
							        
								cell.setHtmlString(convertToHtml(formattedHtml));
							}
							else{
								cell.setStyle(style);
								// Plain rich text keeps everything up to the first closing div,
								// with the leading quote and line breaks removed.
								String cellStr = convertToHtml(data[i].substring(1,data[i].indexOf("</div>")+6).replaceAll("\\r\\n",""));
									// The newline after the opening div and before the closing div
									// is trimmed so no blank line shows in the cell.
									if(cellStr.startsWith("<div xmlns=\"http://www.w3.org/1999/xhtml\">\n"))
										cellStr=cellStr.replaceAll("<div xmlns=\"http://www.w3.org/1999/xhtml\">\n", "<div xmlns=\"http://www.w3.org/1999/xhtml\">");
									if(cellStr.endsWith("\n</div>"))
										cellStr=cellStr.replaceAll("\n</div>", "</div>");	
								cell.setHtmlString(cellStr); 
							}
						}
						else {
							// Line break runs are removed and one pair of enclosing quotes is
							// stripped: "abc" becomes abc, and a lone quote becomes empty.
							data[i] = data[i].replaceAll("(\\r\\n)+", "");
							if(data[i].startsWith("\"") && data[i].endsWith("\"")) { 
								if(data[i].length()==1){
									data[i]="";
								}else{
									data[i] = data[i].substring(1,data[i].length()-1);
								}
							}
							// Text wrapped in doubled quotes, such as ""x"", is reduced to x
							// before trimming.
							cell.setValue(data[i].replaceAll("\"\"(.+)\"\"","$1").trim());
						}
					}
				}
				rowCount++;
				} else {
					for(int i=0;i<data.length;i++) {
						
						// Each metadata value takes its own row in column 0, so rowCount grows by
						// the number of values.
						Cell cell=cells.get(rowCount++, 0);
						long length = JAFConfigurationManagementUtil.getUtf8ByteLength(data[i]);
						// Values longer than the cell limit measured in UTF-8 bytes are shortened
						// to half their characters, repeatedly until they fit, and end in "...".
						if(length > ASPOSE_MAX_CELL_LENGTH){
							// Quotes are removed before halving. A 70000-byte ASCII value becomes
							// 35000 and then 17500 characters, and since 17500 plus 3 fits, the
							// cell gets 17503 characters.
							data[i] = data[i].replace("\"", "");
							do {
								data[i] = data[i].substring(0,data[i].length()/2);
							} while(JAFConfigurationManagementUtil.getUtf8ByteLength(data[i]) + 3 > ASPOSE_MAX_CELL_LENGTH);
							data[i] = data[i]+"...";
							cell.setValue(data[i]);
						}else{
							cell.setValue(data[i].replace("\"", ""));
						}
					}
				}
				
				// This row marks the end of the export: the detail sheet is hidden and the
				// workbook is saved in the format chosen by the constructor.
				if(content.contains("Export Configuration")){
					book.getWorksheets().get("TableDetails").setVisible(false);
					book.save(getOutputStream(), exportSaveMode);
					sheetIndex++;
					
				}
				
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		/**
		 * Builds one artifact READ request per URI from the shared REST parameters and carries
		 * over the preauthorized flag.
		 */
		protected List<IServiceRequest> formulateImagesRequests(Collection<String> uris,RestParams p) {
			List<IServiceRequest> retrieves = Lists.newArrayList();
			for(String uri : uris){
				ArtifactParams params = (ArtifactParams) p.init(new ArtifactParams());
				if (p.isPreauthorizedUser()) {
					params.setPreauthorizedUser();
				}
				params.setURI(uri);
				retrieves.add(IArtifactService.READ.create(params));
			}
			return retrieves;
		}
		
		/**
		 * Takes the text from the first "http" up to the next "?" or double quote, whichever comes
		 * first; query parameters are thus dropped. Returns null when nothing is found.
		 */
		String getImageURL(String imgTag) {
			StringBuilder str = new StringBuilder();
			String temp = null;
			int index = -1;
			if(imgTag.contains("src")) {	
				index = imgTag.indexOf("http");
				int questionIndex = imgTag.indexOf("?",index);
				int quoteIndex = imgTag.indexOf("\"",index);
				if(questionIndex != -1 && (quoteIndex == -1 || questionIndex < quoteIndex)) {
					str.append(imgTag.substring(index,questionIndex));				
				}
				else if(quoteIndex != -1) {
					str.append(imgTag.substring(index,quoteIndex));					
				}		
			}	
			temp = str.toString();
			return temp.equals("") ? null : temp;
		}
		
		/**
		 * Records every offset of subStr, including offset 0. The search starts at 0 and resumes
		 * one past each hit, so "<img a><img b>" gives offsets 0 and 7.
		 */
		void getTagOrder(String subStr,String content,TreeMap<Integer,String> tagMap) {
			int ind = -1;
			do {
				if(ind != -1)
					tagMap.put(ind, subStr);
				ind+=1;
			}while((ind = content.indexOf(subStr,ind)) != -1);
		}
		/**
		 * Same scan as getTagOrder, but it appends offsets to a list, which therefore stays
		 * ascending.
		 */
		void getEndTagOrder(String subStr,String content,List<Integer> endTagList) {
			int ind = -1;
			do {
				if(ind != -1)
					endTagList.add(ind);
				ind+=1;
			}while((ind = content.indexOf(subStr,ind)) != -1);
		}
		
		/**
		 * Stacks two images vertically on a white canvas as wide as the wider one and as tall as
		 * both combined: 100x50 over 80x30 gives 100x80, saved as JPEG. With no first image the
		 * second is returned unchanged; a read or write error yields null.
		 */
		byte[] getConcatImage(byte[] img1, byte[] img2) {
			BufferedImage img, bImg1, bImg2;
			try {
				if(img1 == null)
					return img2;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				InputStream inp = new ByteArrayInputStream(img1);
				bImg1 = ImageIO.read(inp);
				inp = new ByteArrayInputStream(img2);
				bImg2 = ImageIO.read(inp);
				int widthImg1 = bImg1.getWidth();
				int heightImg1 = bImg1.getHeight();
				int widthImg2 = bImg2.getWidth();
				int heightImg2 = bImg2.getHeight();
				img = new BufferedImage(widthImg1>widthImg2?widthImg1:widthImg2, heightImg1+heightImg2, BufferedImage.TYPE_INT_RGB);
				Graphics g = img.getGraphics();
			    g.setColor(Color.white);
			    g.fillRect(0, 0, img.getWidth(), img.getHeight());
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
		 * Rewrites editor HTML for the cell's HTML setter: del runs are wrapped in a line-through
		 * span, font lists are reduced to one family name, and italic tags become spans.
		 * Whitespace before the listed elements is also removed.
		 */
		String convertToHtml(String html){
			html=html.replaceAll("<del", "<span style=\"TEXT-DECORATION: line-through;\"><del");
			html=html.replaceAll("font-family:arial,helvetica,sans-serif", "font-family:Arial");
			html=convertHtmlWhitespace(html,  XhtmlCodec.Element.P.getValue());
			html=convertHtmlWhitespace(html,  XhtmlCodec.Element.SPAN.getValue());
			html=convertHtmlWhitespace(html,  XhtmlCodec.Element.UL.getValue());
		
			html=html.replaceAll("font-family:comic sans ms,cursive", "font-family:Comic Sans MS");
			html=html.replaceAll("font-family:courier new,courier,monospace", "font-family:Courier New");
			html=html.replaceAll("font-family:georgia,serif", "font-family:Georgia");
			html=html.replaceAll("font-family:lucida sans unicode,lucida grande,sans-serif", "font-family:Lucida Sans Unicode");
			html=html.replaceAll("font-family:tahoma,geneva,sans-serif", "font-family:Tahoma");
			html=html.replaceAll("font-family:times new roman,times,serif", "font-family:Times New Roman");
			html=html.replaceAll("font-family:trebuchet ms,helvetica,sans-serif", "font-family:Trebuchet MS");
			html=html.replaceAll("font-family:verdana,geneva,sans-serif", "font-family:Verdana");
			html=html.replaceAll("</del>", "</del></span>");

			// Styled italics are converted before the bare form, and "</i>" then closes both forms
			// as a span.
			html=html.replaceAll("<i style=", "<span style=");
			html=html.replaceAll("</i>", "</span>");
			html=html.replaceAll("<i>", "<span style=\"font-style:italic\">");
			return html;
		}
		
		/**
		 * Removes any whitespace, including newlines, just before each "<" followed by the given
		 * element name; the match also covers longer tag names that begin with that name.
		 */
		private String convertHtmlWhitespace(String html, String element){
			StringBuilder expr = new StringBuilder()
				.append("\\s*<")
				.append(element);
			StringBuilder substitute =  new StringBuilder()
				.append("<")
				.append(element);
			return html.replaceAll(expr.toString(), substitute.toString());
		}
	}
