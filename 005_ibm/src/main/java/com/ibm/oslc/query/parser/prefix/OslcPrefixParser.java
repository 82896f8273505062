/*
 * Parses an oslc.prefix value. The whole reader is read as UTF-8 text and split on commas, and
 * each piece is split on '=' into a prefix and a namespace, which go to the query manager's
 * prefixDefinition. Callers reach parse through the base class's select, and setQueryManager must
 * be called before that.
 */
package com.ibm.oslc.query.parser.prefix;

import com.ibm.oslc.query.parser.CustomOslcParser;
import com.ibm.oslc.query.parser.select.ParseException;

import java.io.IOException;
import java.io.Reader;

public class OslcPrefixParser extends CustomOslcParser {

	/**
	 * Constructor
	 * @param stream: Entry input OSLC prefix fragment
	 */
	public OslcPrefixParser( Reader stream) {
		super(stream);
	}
	
	/**
	 * Main method.
	 */
	@Override
	protected void parse(Reader stream) throws ParseException {
		try {
			String prefixDefinitions = new String(toBytes(stream), "UTF8");
			// Definitions are reported left to right, so "a=<x>,b=<y>" calls prefixDefinition for
			// a first, then for b.
			for (String prefixDefinition: prefixDefinitions.split(",")){
				parsePrefixDefinition(prefixDefinition);
			}
		}
		catch(IOException ioException){
			throw new ParseException("IO error when parsing oslc:prefix:" + ioException);
		}
		
	}

	private void parsePrefixDefinition(String prefixDefinition) throws ParseException{
		String[] lhsRhs = prefixDefinition.split("=");
		// A piece needs exactly one '='. "a=" splits to one part because String.split drops
		// trailing empty strings, and a namespace that contains '=' gives more than two parts, so
		// both are rejected.
		if (lhsRhs.length != 2){
			throw new ParseException("Invalid prefix definition: " + prefixDefinition);
		}
		String prefix = lhsRhs[0].trim();
		String namespace = lhsRhs[1].trim();
		// Only one leading '<' and one trailing '>' are removed, so " dc = <ns#> " becomes prefix
		// "dc" and namespace "ns#".
		if (namespace.startsWith("<")){
			namespace = namespace.substring(1);
		}
		if (namespace.endsWith(">")){
			namespace = namespace.substring(0, namespace.length() - 1);
		}
		namespace = namespace.trim();
		queryManager.prefixDefinition(prefix, namespace);

	}
}
