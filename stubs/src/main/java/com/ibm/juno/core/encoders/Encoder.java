/*
 * Stand-in for com.ibm.juno.core.encoders.Encoder of a REST/serialization framework
 * which can't be had: a content encoding (Content-Encoding / Accept-Encoding) of request
 * and response bodies.
 */
package com.ibm.juno.core.encoders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class Encoder {

	/** The coding names this encoder handles, e.g. "gzip". */
	public abstract String[] getCodings();

	/** Decodes an encoded input stream. */
	public abstract InputStream getInputStream(InputStream is) throws IOException;

	/** Encodes what is written to the output stream; closing it finishes the encoding. */
	public abstract OutputStream getOutputStream(OutputStream os) throws IOException;
}
