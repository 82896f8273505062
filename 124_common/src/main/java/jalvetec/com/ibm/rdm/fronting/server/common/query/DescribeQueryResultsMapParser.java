/*
 * Parses a describe response into a flat map from entry name to value for one described resource.
 * The constructor copies the input, resets the copy, then reads it with JenaDescribeParser or with
 * SAXDescribeParser under a SAX parser from SAXParserUtil. In both cases blank subjects are not
 * requested. The map is filled only when the parse yields exactly one describe result; any other
 * count leaves it empty.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.query;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import jalvetec.com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import jalvetec.com.ibm.rdm.fronting.server.common.util.StreamUtil;

public class DescribeQueryResultsMapParser {

	public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Keyed by entry name. When a resource has several values for one name, the last one put wins,
	 * in the order of the result's entry list.
	 */
	Map<String, String> results = new HashMap<String, String>();

	public DescribeQueryResultsMapParser(InputStream inputStream) {
		this(null, inputStream);
	}
    
	public DescribeQueryResultsMapParser(String url, InputStream inputStream) {
		this(url, inputStream, false);
    }

	public DescribeQueryResultsMapParser(String url, InputStream inputStream, boolean includeNestedLiteralXML) {

		SAXParser saxParser = SAXParserUtil.getDocumentBuilder();

		try {

			InputStream stream = StreamUtil.copy(inputStream);
			stream.reset();
			// True selects the Jena reader; false selects the SAX handler.
			if (includeNestedLiteralXML) {
				JenaDescribeParser jenaParser = new JenaDescribeParser(stream, false);
				if (jenaParser.getDescribeResults().size() == 1) {
					DescribeResult result = jenaParser.getDescribeResults().get(0);
					for (DescribeEntry entry : result.getDescribeEntryList()) {
						results.put(entry.getName(), entry.getValue());
					}
				}
			} else {

				SAXDescribeParser saxDocumentHandler = new SAXDescribeParser(false);
				saxParser.parse(stream, saxDocumentHandler);

				if (saxDocumentHandler.getDescribeResults().size() == 1) {
					DescribeResult result = saxDocumentHandler.getDescribeResults().get(0);
					for (DescribeEntry entry : result.getDescribeEntryList()) {
						results.put(entry.getName(), entry.getValue());
					}
				}
			}				
		} catch (Exception e) {
			// Any failure is printed and leaves the map as far as it was filled.
			e.printStackTrace();			
		} finally {
			// Runs on every path, including the Jena branch, so the parser obtained at the top is
			// handed back whether parsing succeeds or throws.
			SAXParserUtil.returnDocumentBuilder(saxParser);
		}
	}

	public Map<String, String> getResults() {
		return results;
	}
}
