/*
 * Parses a query response into a QueryResults using a SAX parser and SAXQueryParser. The input is
 * copied and reset before parsing, and the parser taken from SAXParserUtil is handed back in
 * finally.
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

public class QueryResultsParser {

	/**
	 * Stays null when parsing fails, so callers of getQueryResults must handle null.
	 */
	QueryResults queryResults = null;

	protected static Log logger = LogFactory.getLog(QueryResultsParser.class);
	
	public QueryResultsParser(InputStream inputStream) {

		try {

			InputStream parserInputStream = StreamUtil.copy(inputStream);
			SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
			try {
				parserInputStream.reset();

				SAXQueryParser saxDocumentHandler = new SAXQueryParser();
				saxParser.parse(parserInputStream, saxDocumentHandler);

				queryResults = saxDocumentHandler.getQueryResults();

			} catch (SAXParseException e) {
				// Malformed XML is logged at debug level only; other exceptions are printed by the
				// outer catch.
				logger.debug(CommonMessages.DescribeQueryResultsParser_Share_Document_Builder);					
			} finally {
				if (saxParser != null) {
					SAXParserUtil.returnDocumentBuilder(saxParser);	
				}
			}

		} catch (Exception e) {
			e.printStackTrace();	
		}

	}


	public QueryResults getQueryResults() {
		return queryResults;
	}
}
