/*
 * Stand-in for com.ibm.juno.core.parser.ReaderParser of a REST/serialization framework
 * which can't be had: a parser that reads text.
 */
package com.ibm.juno.core.parser;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

public abstract class ReaderParser extends Parser<Reader> {

	@Override
	public ReaderParser setProperty(String name, Object value) {
		super.setProperty(name, value);
		return this;
	}

	@Override
	public ReaderParser addFilters(Class<?>... filters) {
		super.addFilters(filters);
		return this;
	}

	/** Parses the text into the given type; null text gives null. */
	public <T> T parse(String in, Class<T> type) throws ParseException {
		if (in == null)
			return getBeanContext().convert(null, type);
		try {
			return parse(new StringReader(in), type);
		} catch (IOException e) {
			throw new ParseException(e);
		}
	}
}
