/*
 * Parses an RDF/XML describe response into a list of DescribeResult objects, one for each
 * described subject. The constructor uses the Jena model reader by default, or a SAX handler when
 * asked, and getDescribeResults returns the list. The list starts empty and stays empty if parsing
 * fails. getDescribeResultMap indexes the same list by each result's about URL.
 */
package com.ibm.rdm.fronting.server.common.query;

import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXParseException;

/**
 * A class for parsing the Describe RDF/XML response
 *
 *
 */
public class DescribeQueryResultsParser {
	
	protected static Log logger = LogFactory
	.getLog(DescribeQueryResultsParser.class);
	
	private List<DescribeResult> describeResults = new ArrayList<DescribeResult>();
	private Map<String, DescribeResult> resultMap;
	
	public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	
	public DescribeQueryResultsParser(InputStream describeResponse) {
		this(describeResponse, false);
	}
	
	public DescribeQueryResultsParser(InputStream describeResponse, boolean includeNodeResults) {
		this(describeResponse, includeNodeResults, true);
	}
	
	public DescribeQueryResultsParser(InputStream describeResponse, boolean includeNodeResults, boolean parseNestedLiteralXML) {		
		try {
			if (parseNestedLiteralXML) {
				JenaDescribeParser jenaParser = new JenaDescribeParser(describeResponse, includeNodeResults);
				describeResults = jenaParser.getDescribeResults();
			} else {
				// The SAX parser is taken only on this path, and the finally block returns it
				// whether or not parsing succeeds.
				SAXParser parser = SAXParserUtil.getDocumentBuilder();
				
				try {
					SAXDescribeParser handler = new SAXDescribeParser(includeNodeResults);
					
					parser.parse(describeResponse, handler);
					describeResults = handler.getDescribeResults();
				}
				catch (SAXParseException e) {
					// parse errors are only logged at debug level
					logger.debug(CommonMessages.DescribeQueryResultsParser_Share_Document_Builder);	
				} finally {
					if (parser != null)
						SAXParserUtil.returnDocumentBuilder(parser);				
				}
			}
		} catch (Exception e) {
			e.printStackTrace();									
		}
	}
		
	public List<DescribeResult> getDescribeResults() {
		return describeResults;
	}
	
	/**
	 * 
	 * @return a Map of the Describe results keyed on resourceURL
	 */
	public Map<String, DescribeResult> getDescribeResultMap() {
		// The map is created once but refilled from the list on every call. Results that share an
		// about URL collapse to the last one in list order; for example, two results for one URL
		// leave only the second.
		if(resultMap == null) {
			resultMap = new HashMap<String, DescribeResult>(describeResults.size());
			
		}
		for(DescribeResult res: describeResults) {
			resultMap.put(res.getAboutResourceURL(), res);
		}
		return resultMap;
	}
}
