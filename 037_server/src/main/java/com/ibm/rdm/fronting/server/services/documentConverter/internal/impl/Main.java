/*
 * Runs hand-driven conversions of Word files from fixed local paths through WordConverter and
 * writes the resulting HTML to a fixed output file. main parses an empty URI, calls
 * ConvertVisitor.initLicense, then runs bookmarkTest. Each of the three test methods builds a
 * converter from a file stream, may edit nodes of the converted DOM, and then writes the content
 * after a UTF-8 byte order mark.
 */
package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.aspose.words.Document;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.EnumSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.ranges.Range;

public class Main {

	static {
		// This is set before the logger field below is initialised because static initialisers run
		// in textual order, so commons-logging already sees SimpleLog when LogFactory.getLog runs.
		System.setProperty("org.apache.commons.logging.Log",
				"org.apache.commons.logging.impl.SimpleLog"); //$NON-NLS-1$
	}

	static Log logger = LogFactory.getLog(ConvertVisitor.class);

	public static void main(String[] args) throws Exception {


		URIUtil.ParsedURI uri = URIUtil.parse(""); //$NON-NLS-1$
		uri.toURI().toString();
		// Runs before bookmarkTest constructs its WordConverter.
		ConvertVisitor.initLicense();
		bookmarkTest();
	}

	private static void simpleTest() throws Exception{
		InputStream file = new FileInputStream(
				"C:\\docs\\Arrange Shipment.doc"); //$NON-NLS-1$

		WordConverter c = new WordConverter(file, null, null, logger);


		FileOutputStream writer = new FileOutputStream(
		"c:\\docs\\output.html"); //$NON-NLS-1$
		// A UTF-8 byte order mark comes first, and the content after it is encoded as UTF-8 to
		// match.
		writer.write(CharSet.Utf8.getByteOrderMarker().getBytes());
		writer.write(c.getDocumentContent().getBytes("UTF-8")); //$NON-NLS-1$
		writer.close();
	}

	private static void imageTest() throws Exception{
		String fileName = "C:\\docs\\Comments plus images.docx"; //$NON-NLS-1$
		InputStream file = new FileInputStream(fileName);

		Document d=new Document(fileName);
		d.accept(new ListDumper());

		WordConverter c = new WordConverter(file, null, EnumSet.allOf(AbstractWordConverter.ConvertOptions.class), logger);

		for (AbstractWordConverter.ImageData data : c.getImages()) {
			String name = "C:\\docs\\"+data.id.toString() + "." + data.type; //$NON-NLS-1$ //$NON-NLS-2$
			FileOutputStream output = new FileOutputStream(name);
			output.getChannel().write(ByteBuffer.wrap(data.data));
			output.close();
			// Points the image element at the file just written, so the HTML written below refers
			// to the saved image.
			data.element.setAttribute("src", "file:///" + name); //$NON-NLS-1$ //$NON-NLS-2$
		}

		System.out.println(c.getDocumentContent());
		FileOutputStream writer = new FileOutputStream(
		"c:\\docs\\output.html"); //$NON-NLS-1$
		writer.write(CharSet.Utf8.getByteOrderMarker().getBytes());
		writer.write(c.getDocumentContent().getBytes("UTF-8")); //$NON-NLS-1$
		writer.close();

        // A conversion failure is rethrown only after the output has been written.
        if (c.getConversionException() != null){
			throw c.getConversionException();
		}
	}

	private static void bookmarkTest() throws Exception{
		FileInputStream file = new FileInputStream("/Users/someuser/CDR PowerChart Baseline/SSP Overview.doc"); //$NON-NLS-1$

		WordConverter c = new WordConverter(file, null, EnumSet.allOf(AbstractWordConverter.ConvertOptions.class), logger);
		for (AbstractWordConverter.BookmarkData book : c.getBookmarks()) {
			if (book.name.startsWith("_")) continue; //$NON-NLS-1$
			String contents = book.getContent();

			String plainText = book.getPlainText();
			// Keeps at most 50 characters and then appends an ellipsis: a 120-character text
			// becomes its first 50 characters plus "...", and a 10-character text stays whole plus
			// "...".
			plainText = plainText.subSequence(0, Math.min(50, plainText.length())).toString();
			plainText = plainText + "..."; //$NON-NLS-1$

			// The link is created by the DOM document that owns the bookmark range, so it can be
			// inserted into that tree.
			Element e = book.range.getStartContainer().getOwnerDocument().createElement("a"); //$NON-NLS-1$
			e.setAttribute("href", "http://company.example"); //$NON-NLS-1$ //$NON-NLS-2$
			e.setTextContent(plainText);

			book.replaceContent("http://company.example", "url", c, e); //$NON-NLS-1$ //$NON-NLS-2$

			// contents was read before replaceContent, so this prints the bookmark's original
			// content.
			System.out.println("Contents: " + book.name + ": " + contents); //$NON-NLS-1$ //$NON-NLS-2$
		}


		for (Range range : c.getTableOfContents()) {
			Element p = range.getStartContainer().getOwnerDocument().createElement("p"); //$NON-NLS-1$
			p.setTextContent("[Table of contents was not converted]"); //$NON-NLS-1$
			// Each table-of-contents range is emptied, and the placeholder paragraph is then
			// inserted at its start.
			range.deleteContents();
			range.insertNode(p);
		}



		FileOutputStream writer = new FileOutputStream(
		"c:\\docs\\output.html"); //$NON-NLS-1$
		writer.write(CharSet.Utf8.getByteOrderMarker().getBytes());
		writer.write(c.getDocumentContent().getBytes("UTF-8")); //$NON-NLS-1$
		writer.close();
	}

}
