/*
 * Turns a describe response into a list of DescribeResult objects, one per reported subject, and
 * can index them by resource URL. Construction copies and resets the input. It then parses with
 * JenaDescribeParser when includeNestedLiteralXML is true, which is the default through the
 * shorter constructors, or with a SAX parser and SAXDescribeParser otherwise. Failures are caught,
 * so callers get an empty or partial list rather than an exception.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.query;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXParseException;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import jalvetec.com.ibm.rdm.fronting.server.common.util.StreamUtil;

public class DescribeQueryResultsParser {

	protected static Log logger = LogFactory.getLog(DescribeQueryResultsParser.class);

	private List<DescribeResult> describeResults = new ArrayList<DescribeResult>();
	private Map<String, DescribeResult> resultMap;
	public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	public DescribeQueryResultsParser(InputStream inputStream) {
		this(inputStream, false);
    }

	public DescribeQueryResultsParser(InputStream inputStream, boolean returnNodes) {
		this(inputStream, returnNodes, true);
    }

	public DescribeQueryResultsParser(InputStream inputStream, boolean returnNodes, boolean includeNestedLiteralXML) {

		try {
			InputStream stream = StreamUtil.copy(inputStream);
			stream.reset();

			if (includeNestedLiteralXML) {
				JenaDescribeParser jenaParser = new JenaDescribeParser(stream, returnNodes);
				describeResults = jenaParser.getDescribeResults();

			} else {

				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				try {
					SAXDescribeParser saxDocumentHandler = new SAXDescribeParser(returnNodes);
					saxParser.parse(stream, saxDocumentHandler);
					describeResults = saxDocumentHandler.getDescribeResults();
				} catch (SAXParseException e) {
					// A malformed document is logged at debug level and leaves describeResults as
					// the empty list it started with.
					logger.debug(CommonMessages.DescribeQueryResultsParser_Share_Document_Builder);					
				} finally {
					if (saxParser != null) {
						// Handed back in finally, so the parser is returned whether parsing
						// succeeds or throws.
						SAXParserUtil.returnDocumentBuilder(saxParser);	
					}
				}
			}
		} catch (Exception e) {
			// Other failures, including ones from copying the stream, are printed and swallowed.
			e.printStackTrace();
		}
	}

	public List<DescribeResult> getDescribeResults() {
		return describeResults;
	}
	
	/**
	 * The map is created on the first call and refilled from describeResults on every call. Keys
	 * put earlier stay, and a later result with the same URL replaces an earlier one.
	 */
	public Map<String, DescribeResult> getDescribeResultMap() {		
		if (resultMap == null) {
			resultMap = new HashMap<String, DescribeResult>(describeResults.size());
		}
		for (DescribeResult result : describeResults) {
			resultMap.put(result.getAboutResourceURL(), result);
		}
		return resultMap;
	}
}
