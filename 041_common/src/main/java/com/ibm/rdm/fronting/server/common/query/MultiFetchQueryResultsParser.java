/*
 * Parses an RDF/XML describe response for a multi-fetch query into a MultiFetchQueryResults that
 * holds both the described resources and the link to the next page. Like the plain describe
 * parser, the constructor uses the Jena reader by default or the SAX handler when asked. It copies
 * the page link and the result list from whichever parser ran.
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
 * A class for parsing the Describe RDF/XML response that corresponds to a multi-fetch query
 *
 */
public class MultiFetchQueryResultsParser {
	
	protected static Log logger = LogFactory
	.getLog(MultiFetchQueryResultsParser.class);
	
	MultiFetchQueryResults results = new MultiFetchQueryResults();
		
	public MultiFetchQueryResultsParser(InputStream describeResponse) {
		this(describeResponse, false);
	}
	
	public MultiFetchQueryResultsParser(InputStream describeResponse, boolean includeNodeResults) {
		this (describeResponse, includeNodeResults, true);
	}
	
	public MultiFetchQueryResultsParser(InputStream describeResponse, boolean includeNodeResults, boolean parseNestedLiteralXML) {	
		// This stays null on the Jena path, so the finally block returns a parser only when one
		// was taken.
		SAXParser parser = null;
		try {
			try {
				if (parseNestedLiteralXML) {
					JenaDescribeParser jenaParser = new JenaDescribeParser(describeResponse, includeNodeResults);
					// Both values are set only after a successful parse. If parsing fails, results
					// keeps its newly constructed state, and the exception is logged or printed,
					// never thrown.
					results.setNextPageUrl(jenaParser.getNextPageUrl());
					
					results.setResults(jenaParser.getDescribeResults());
				} else {
					parser = SAXParserUtil.getDocumentBuilder();
					SAXDescribeParser handler = new SAXDescribeParser(includeNodeResults);
					
					parser.parse(describeResponse, handler);
					
					results.setNextPageUrl(handler.getNextPageUrl());
					results.setResults(handler.getDescribeResults());
				}
			} catch (SAXParseException e) {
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
			
	public MultiFetchQueryResults getResults() {
		return results;
	}
}
