/*
 * Runs a caller-supplied Jena RDF writer over a model to produce either a string or UTF-8 bytes,
 * and encodes plain strings as UTF-8; every checked failure is rethrown as a RuntimeException with
 * the cause kept.
 */
package com.ibm.rdm.fronting.server.common.util;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.ibm.rdm.fronting.server.common.CharSet;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class RDFWriterUtil {

	public static String serializeModelToString(RDFWriter writer, Model model, String baseURI) {
		try {
			StringWriter sw = new StringWriter();
			Writer bw = new BufferedWriter(sw);
			writer.write(model, bw, baseURI);
			// Closing the buffered writer flushes it into the StringWriter; reading sw before this
			// could miss the tail of the output.
			bw.close();
			return sw.toString();
		} catch (Exception e) {
			throw new RuntimeException("Error serializing model", e);
		}
	}

	public static byte[] serializeModelToUTF8(RDFWriter writer, Model model, String baseURI) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			OutputStreamWriter osw = new OutputStreamWriter(baos, CharSet.Utf8.toString());
			Writer bw = new BufferedWriter(osw);
			writer.write(model, bw, baseURI);
			// Close pushes the buffer and the UTF-8 encoder's pending bytes into baos, so
			// toByteArray must come after it.
			bw.close();
			return baos.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("Error serializing model", e); //$NON-NLS-1$
		}
	}

	public static byte[] getUTF8(final String string) {
		try {
			return string.getBytes(CharSet.Utf8.toString());
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Error encoding string", e); //$NON-NLS-1$
		}
	}

}
