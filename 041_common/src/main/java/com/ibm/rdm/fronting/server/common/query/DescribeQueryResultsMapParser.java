/*
 * Parses an RDF/XML describe response into a flat name-to-value map for one resource. The
 * constructor does all the work: it reads the response with either the Jena model reader or the
 * SAX describe handler, and getResults returns the map afterwards. The map is filled only when the
 * response yields exactly one describe result; zero or several results leave it empty.
 */
package com.ibm.rdm.fronting.server.common.query;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;

/**
 * A class for parsing the Describe RDF/XML response into a map
 *
 */
public class DescribeQueryResultsMapParser {
	
	public static String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	
	Map<String, String> results = new HashMap<String, String>();
	
	public DescribeQueryResultsMapParser(String resourceUrl, InputStream describeResponse) {
		this(resourceUrl, describeResponse, false);
	}
	
	public DescribeQueryResultsMapParser(String resourceUrl, InputStream describeResponse, boolean parseNestedLiteralXML) {		
		SAXParser parser =  SAXParserUtil.getDocumentBuilder();
		try {
			// The SAX path is the default here. In both paths a later entry with the same name
			// overwrites the earlier one, so a property with several values keeps only one of
			// them.
			if (parseNestedLiteralXML) {
				JenaDescribeParser jenaParser = new JenaDescribeParser(describeResponse, false);
				if (jenaParser.getDescribeResults().size() == 1) {
					DescribeResult describeResult = jenaParser.getDescribeResults().get(0);
					
					for (DescribeEntry entry : describeResult.getDescribeEntryList()) {
						this.results.put(entry.getName(), entry.getValue());
					}
				}
			} else {
				SAXDescribeParser handler = new SAXDescribeParser(false);
				
				parser.parse(describeResponse, handler);
				if (handler.getDescribeResults().size() == 1) {
					DescribeResult describeResult = handler.getDescribeResults().get(0);
					
					for (DescribeEntry entry : describeResult.getDescribeEntryList()) {
						this.results.put(entry.getName(), entry.getValue());
					}
				}
			}
		} catch (Exception e) {
			// Errors are printed, not thrown, so callers get the map in whatever state it was in
			// when the failure happened.
			e.printStackTrace();									
		} finally {
			SAXParserUtil.returnDocumentBuilder(parser);				
		}
	}
	
	public DescribeQueryResultsMapParser(InputStream describeResponse) {
		this(null, describeResponse);
	}
		
	public Map<String, String> getResults() {
		return results;
	}
}
