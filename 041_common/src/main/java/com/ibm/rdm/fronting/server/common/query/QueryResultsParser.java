/*
 * Parses a query RDF/XML response with a SAX query handler and keeps the QueryResults it builds,
 * all within the constructor. The SAX parser comes from SAXParserUtil and is returned in the
 * finally block.
 */
package com.ibm.rdm.fronting.server.common.query;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXParseException;

/**
 * A class for parsing the query RDF/XML response
 *
 */
public class QueryResultsParser {
	
	/**
	 * This stays null when parsing fails, because errors are logged or printed rather than thrown,
	 * so callers must check it before use.
	 */
	QueryResults queryResults = null;
	protected static Log logger = LogFactory
	.getLog(QueryResultsParser.class);
	
	public QueryResultsParser(InputStream describeResponse) {
		
		try {
			SAXParser parser = SAXParserUtil.getDocumentBuilder();
			try {
				SAXQueryParser handler = new SAXQueryParser();
				
				parser.parse(describeResponse, handler);
				queryResults = handler.getQueryResults();
			}
			catch (SAXParseException e) {
				// parse errors are only logged at debug level
				logger.debug(CommonMessages.DescribeQueryResultsParser_Share_Document_Builder);
			} finally {
				if (parser != null)
					SAXParserUtil.returnDocumentBuilder(parser);				
			}

		} catch (Exception e) {
			e.printStackTrace();									
		}
	}
		
	public QueryResults getQueryResults() {
		return queryResults;
	}

}
