package com.ibm.rdm.fronting.server.rrs.views.execution.results.atom;

import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.team.jfs.app.xml.util.XmlUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Utility class for building an atom document by appending byte arrays to a
 * standard java io output stream. It's tailored to building clover documents
 * with sparql content, and is not nearly complete or robust. However, it's
 * suitable for it's needs.
 * 
 * This allows you to write a document in a streaming fashion, rather than all
 * building it up in memory and then writing it all at the end
 * 
 */
public class Atom {

	/**
	 * The same name is written in the XML declaration and used to encode every byte written.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$
	private static final String XML_PREAMBLE = "<?xml version=\"1.0\" encoding=\"" + DEFAULT_ENCODING + "\"?>\n"; //$NON-NLS-1$ //$NON-NLS-2$	
	private static final String TAG_TITLE_START = "  <title>"; //$NON-NLS-1$
	private static final String TAG_TITLE_END = "</title>\n"; //$NON-NLS-1$
	private static final String TAG_UPDATED_START = "  <updated>"; //$NON-NLS-1$
	private static final String TAG_UPDATED_END = "</updated>\n"; //$NON-NLS-1$

	/**
	 * The header is pre-encoded in three pieces, so only the escaped title and updated text are
	 * encoded on each call.
	 */
	private static final byte[] FEED_HEADER_ONE = bytes(XML_PREAMBLE
			+ "<feed xmlns=\"http://www.w3.org/2005/Atom\">\n" + TAG_TITLE_START);  //$NON-NLS-1$
	private static final byte[] FEED_HEADER_TWO = bytes(TAG_TITLE_END
			+ TAG_UPDATED_START);
	private static final byte[] FEED_HEADER_THREE = bytes(TAG_UPDATED_END
			+ "  <generator>RRS View Service</generator>\n"); //$NON-NLS-1$
	private static byte[] FEED_END_TAG_BYTES = bytes("</feed>\n"); //$NON-NLS-1$

	public static void buildFeedHeader(OutputStream os, String title,
			String modified, String url) throws IOException {
		os.write(FEED_HEADER_ONE);
		os.write(bytes(XmlUtil.xmlSafe(title)));
		os.write(FEED_HEADER_TWO);
		os.write(bytes(XmlUtil.xmlSafe(modified)));
		os.write(FEED_HEADER_THREE);
	}

	/*
	 * Build an Atom entry document
	 */
	public static void buildSimpleContentEntry(OutputStream os, String title,
			String id, Date modified, String content, String type)
			throws IOException {
		os.write(bytes("  <entry>\n" //$NON-NLS-1$
				+ "    <title>" + XmlUtil.xmlSafe(title) + "</title>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "    <author><name>" + "System" + "</name></author>\n" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				+ "    <id>" + XmlUtil.xmlSafe(id) + "</id>\n" //$NON-NLS-1$ //$NON-NLS-2$				
				+ "    <updated>" + Formatter.toXsdString(modified) + "</updated>\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "    <content type=\"" + XmlUtil.xmlSafe(type) + "\">\n" //$NON-NLS-1$ //$NON-NLS-2$
				+ "    " + content //$NON-NLS-1$
				+ "    </content>\n" //$NON-NLS-1$
				+ "  </entry>\n")); //$NON-NLS-1$		
	}

	public static void buildLink(OutputStream os, String rel, String url,
			String type) throws IOException {
		// Each link is written on its own line.
		os.write(bytes(buildLinkStr(rel, url, type) + '\n'));
	}

	public static String buildLinkStr(String rel, String url, String type) {
		return "   <link rel=\"" + XmlUtil.xmlSafe(rel) + "\" href=\"" + XmlUtil.xmlSafe(url) //$NON-NLS-1$ //$NON-NLS-2$
				+ "\" type=\"" + XmlUtil.xmlSafe(type) + "\" />"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public static void buildFeedFooter(OutputStream os) throws IOException {
		os.write(FEED_END_TAG_BYTES);
	}

	public static void buildFeedFooter(PrintStream os) throws IOException {
		os.write(FEED_END_TAG_BYTES);
	}

	/**
	 * An unsupported encoding yields an empty array and nothing is written. UTF-8 is always
	 * available on the Java platform.
	 */
	public static byte[] bytes(String s) {
		try {
			return s.getBytes(DEFAULT_ENCODING);
		} catch (UnsupportedEncodingException e) {
			// shouldn't happen
		}
		return new byte[0];
	}
}
