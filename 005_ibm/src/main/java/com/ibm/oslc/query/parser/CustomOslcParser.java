package com.ibm.oslc.query.parser;

import com.ibm.oslc.query.parser.managers.IOslcQueryManager;
import com.ibm.oslc.query.parser.select.ParseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public abstract class CustomOslcParser {

	/**
	 * Input stream that contains all characters to parse
	 */
	protected Reader stream;
	/*
	 * A pluggable object which implements IOslcQueryManager interface
	 */
	protected IOslcQueryManager queryManager = null;
	
	public CustomOslcParser( Reader stream) {
		this.stream = stream;
	}
	

	public void setQueryManager(IOslcQueryManager queryManager){
		this.queryManager = queryManager;
	}
	
	/**
	 * Custom-implemented parser interface
	 * @throws ParseException
	 */	
	final public void select() throws ParseException {
		// Runs the subclass parser over the reader given at construction. Callbacks go to
		// queryManager, which stays null unless setQueryManager was called first.
		parse(stream);
	}

	/**
	 * Entry point.
	 * @param stream
	 * @throws ParseException
	 */
	protected abstract void parse(Reader stream) throws ParseException;	
	
	private static final int BUFFER_SIZE = 1024 * 10;
		
	protected static byte[] toBytes(Reader reader) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PrintWriter over a byte stream encodes the characters as UTF-8.
		PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
		copyStreams(reader, writer);
		return out.toByteArray();
	}

	protected static void copyStreams(Reader input, PrintWriter writer)
			throws IOException {
		try {
			char[] buffer = new char[BUFFER_SIZE];
			int read = -1;
			while ((read = input.read(buffer)) != -1)
				writer.write(buffer, 0, read);
			// The writer buffers characters, so it must be flushed before toByteArray or trailing
			// output is lost.
			writer.flush();
		} finally {
			// Close reader
			try {
				// The reader is always closed, even when reading fails. A close error is ignored
				// so it cannot replace the read result.
				input.close();
			} catch (IOException e) {
			}
		}
	}
	
	
}
