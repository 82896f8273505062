package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.impl.ACPExceptionImpl;
import com.ibm.trl.acf.impl.AbstractActiveContentProcessor;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The "text/html" processor. The document is parsed into SAX events, which pass through
 * {@link HTMLActiveContentFilter} into a {@link StreamingSerializer} that writes the result.
 * A fragment stays a fragment: the html, head and body elements the parser adds around it are
 * not written.
 */
public class HTMLActiveContentProcessor extends AbstractActiveContentProcessor {

	private static final String CLS = HTMLActiveContentProcessor.class.getName();
	private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf"); //$NON-NLS-1$

	protected boolean filter(Reader in, Writer out) throws ActiveContentProcessorException, IOException {
		if (logger.isLoggable(Level.FINER)) {
			logger.entering(CLS, "filter"); //$NON-NLS-1$
		}
		// The source is read whole because the filter scans the raw text for wrapper tags before
		// parsing starts.
		String html = read(in);
		HTMLActiveContentFilter filter = new HTMLActiveContentFilter(new StreamingSerializer(out), html);
		try {
			Parser parser = new Parser();
			// With namespaces off, qualified names arrive as written. With default attributes off,
			// the parser adds no attribute values that the source lacks.
			parser.setFeature(Parser.namespacesFeature, false);
			parser.setFeature(Parser.defaultAttributesFeature, false);
			parser.setContentHandler(filter);
			// Without the lexical handler, comments would not reach the filter and would not mark
			// the content as filtered.
			parser.setProperty(Parser.lexicalHandlerProperty, filter);
			parser.parse(new InputSource(new StringReader(html)));
		} catch (SAXException e) {
			// The serializer wraps writer failures; they are reported as what they are.
			if (e.getException() instanceof IOException) {
				throw (IOException) e.getException();
			}
			throw new ACPExceptionImpl(e);
		}
		// The flag is read only after the whole document has been parsed.
		boolean filtered = filter.isFiltered();
		if (logger.isLoggable(Level.FINER)) {
			logger.exiting(CLS, "filter", Boolean.valueOf(filtered)); //$NON-NLS-1$
		}
		return filtered;
	}
}
