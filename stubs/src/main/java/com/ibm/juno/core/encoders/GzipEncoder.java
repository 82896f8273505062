/*
 * Stand-in for com.ibm.juno.core.encoders.GzipEncoder of a REST/serialization framework
 * which can't be had: the gzip content encoding.
 */
package com.ibm.juno.core.encoders;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GzipEncoder extends Encoder {

	@Override
	public String[] getCodings() {
		return new String[] { "gzip" };
	}

	@Override
	public InputStream getInputStream(InputStream is) throws IOException {
		return new GZIPInputStream(is);
	}

	@Override
	public OutputStream getOutputStream(OutputStream os) throws IOException {
		return new GZIPOutputStream(os, true);
	}
}
