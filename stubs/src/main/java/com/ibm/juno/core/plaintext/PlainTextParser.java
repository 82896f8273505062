/*
 * Stand-in for com.ibm.juno.core.plaintext.PlainTextParser of the maker's REST/serialization
 * framework, which can't be had: takes the whole text as the value.
 */
package com.ibm.juno.core.plaintext;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.parser.ReaderParser;
import com.ibm.juno.core.utils.IOUtils;

public class PlainTextParser extends ReaderParser {

	public static final PlainTextParser DEFAULT = (PlainTextParser) new PlainTextParser().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "text/plain" };
	}

	@Override
	protected Object parseTree(Reader in, Map<String,Object> callProperties) throws IOException, ParseException {
		return IOUtils.read(in);
	}
}
