/*
 * Parses a multi-fetch response into a MultiFetchQueryResults holding the describe results and the
 * next page URL. The input is copied and reset before parsing. It is read by JenaDescribeParser by
 * default or, when includeNestedLiteralXML is false, by SAXDescribeParser under a SAX parser from
 * SAXParserUtil.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.query;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXParseException;

import jalvetec.com.ibm.rdm.fronting.server.common.CommonMessages;
import jalvetec.com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import jalvetec.com.ibm.rdm.fronting.server.common.util.StreamUtil;

public class MultiFetchQueryResultsParser {

	protected static Log logger = LogFactory.getLog(MultiFetchQueryResultsParser.class);
	MultiFetchQueryResults results = new MultiFetchQueryResults();

	public MultiFetchQueryResultsParser(InputStream inputStream) {
		this(inputStream, false);
    }

	public MultiFetchQueryResultsParser(InputStream inputStream, boolean returnNodes) {
		this(inputStream, returnNodes, true);
    }

	public MultiFetchQueryResultsParser(InputStream inputStream, boolean returnNodes, boolean includeNestedLiteralXML) {

		try {
			InputStream parserInputStream = StreamUtil.copy(inputStream);
			// Stays null on the Jena path, so finally returns a parser only when one was obtained.
			SAXParser saxParser = null;
			try {
				parserInputStream.reset();
				if (includeNestedLiteralXML) {
					JenaDescribeParser jenaParser = new JenaDescribeParser(parserInputStream, returnNodes);
					results.setNextPageUrl(jenaParser.getNextPageUrl());
					results.setResults(jenaParser.getDescribeResults());
				} else {
					saxParser = SAXParserUtil.getDocumentBuilder();
					SAXDescribeParser saxDocumentHandler = new SAXDescribeParser(returnNodes);
					saxParser.parse(parserInputStream, saxDocumentHandler);
					results.setNextPageUrl(saxDocumentHandler.getNextPageUrl());
					results.setResults(saxDocumentHandler.getDescribeResults());
				}
			} catch (SAXParseException e) {
				// A malformed document is logged at debug level only; results then keep an empty
				// list and a null next page URL.
				logger.debug(CommonMessages.DescribeQueryResultsParser_Share_Document_Builder);					
			} finally {
				if (saxParser != null) {
					SAXParserUtil.returnDocumentBuilder(saxParser);	
				}
			}
		} catch (Exception e) {
			// Other failures, including ones from copying the stream, are printed and leave the
			// same defaults.
			e.printStackTrace();
		}
	}

	
	public MultiFetchQueryResults getResults() {
		return results;
	}
	
	
}
