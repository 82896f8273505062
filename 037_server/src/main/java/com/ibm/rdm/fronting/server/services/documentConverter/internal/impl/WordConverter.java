/*
 * Converts a word-processing document stream into a DOM Document by loading it, accepting all its
 * revisions, then running two visitors in turn, with the list-locating pass feeding the converting
 * visitor. The constructor copies the converting visitor's results into fields that the getters
 * return unchanged, and dipose clears them. The visitor is given this converter, whose
 * createNewElement numbers elements of idable tag names with ids "_0", "_1" and so on from one
 * counter per instance. Errors while visiting are kept in conversionException instead of thrown,
 * but a failure while loading the stream propagates out of the constructor.
 */
package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ranges.Range;

/**
 * This is an implementation of AbstractWordConverter that performs a generic conversion from doc docx format to HTML
 */
public class WordConverter extends AbstractWordConverter {

	static {
		// Runs once when the class is initialised, before any constructor can create a visitor.
		ConvertVisitor.initLicense();
	}
	private Document 				document = null;
	private List<Range> 			tableOfContents = null;
	private List<BookmarkData>		bookmarks = null;
	/**
	 * Next id number to hand out; dipose does not reset it, so ids stay unique across every
	 * createNewElement call on one instance.
	 */
	private int						uniqueElementCount = 0;
	/**
	 * Set only by convert when the constructor or a pass of the converting visitor throws; null
	 * after a successful conversion or after dipose.
	 */
	private Exception				conversionException;
	
	private Collection<ImageData>   images = null;
	private Collection<CommentData> comments = null;
	private Collection<Warning>  	warnings = null;
	
	/**
	 * addId compares tag names exactly and case-sensitively, so an element named "P" gets no id.
	 */
	private static final String IDABLE_ELEMENTS[] = { "p", "li", "table", "td", "h1", "h2", "h3", "h4", "h5", "h6", "a", "img" };
	
	private Log						log = null;
	public WordConverter(InputStream documentStream, IProgressMonitor monitor, Set<ConvertOptions> options, Log log) throws Exception {
		super();
		this.log = log;
		// A failed conversion does not throw from here. When the visitor is null the fields below
		// stay null, so callers should check getConversionException.
		ConvertVisitor visitor = convert(documentStream, monitor, options);
		// The visitor is null only when its own constructor threw; if the visiting pass threw
		// instead, the fields are still copied from the partly run visitor.
		if (visitor == null)
			return;
		
		bookmarks = visitor.getBookmarks();
		comments = visitor.getComments();
		document = visitor.getDocument();
		images = visitor.getImages();
		tableOfContents = visitor.getTableOfContents();
		warnings = visitor.getWarnings();
	}


	@Override
	public void dipose() {
		bookmarks=null;
		comments=null;
		document=null;
		images=null;
		tableOfContents=null;
		conversionException=null;
		log=null;
		warnings=null;
	}

	@Override
	public Exception getConversionException() {
		return conversionException;
	}

	private ConvertVisitor convert(InputStream documentStream, IProgressMonitor monitor, Set<ConvertOptions> options) throws Exception {
		SimpleListLocatorVisitor slLocator = new SimpleListLocatorVisitor(options);
		
		
		ConvertVisitor converter = null;
		
		com.aspose.words.Document d = load(documentStream);
		
		long start = System.currentTimeMillis();
		
		try {

			try {
				// A failure in the list-locating pass is printed and ignored, so conversion
				// continues with whatever the locator gathered.
				d.accept(slLocator);
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			// Built after the locator pass because it takes the locator's results, and it takes
			// this converter so it can call back into it.
			converter = new ConvertVisitor(slLocator, options, monitor, this);
			d.accept(converter);
		} catch(Exception ex) {
			conversionException = ex;
		} finally {
			// Runs even after a failure; start was taken after load, so the logged time covers the
			// visiting passes only.
			long end = System.currentTimeMillis();

			if(log != null && log.isTraceEnabled()) {
				log.trace("Converted in " + (end - start) + "ms");
			}
		}
		return converter;
	}
	
	private com.aspose.words.Document load(InputStream documentStream) throws Exception {
		long start = System.currentTimeMillis();
		com.aspose.words.Document d = new com.aspose.words.Document(documentStream);
		// Revisions are accepted before any visitor runs, so tracked changes reach the output as
		// final text.
		d.acceptAllRevisions();
		long end = System.currentTimeMillis();
		if(log != null && log.isTraceEnabled()) {
			log.trace("Loaded in " + (end - start) + "ms");
		}
		// Closes the caller's stream once the document is in memory, so callers must not read from
		// it afterwards.
		documentStream.close();
		return d;
	}


	@Override
	public Collection<CommentData> getComments() {
		return comments;
	}


	@Override
	public Document getDocument() {
		return document;
	}

	@Override
	public String getDocumentContent() {
		long start = System.currentTimeMillis();
		String serialized = serializeDocument(getDocument());
		long end = System.currentTimeMillis();
		if(log != null && log.isTraceEnabled()) {
			log.trace("Serialized in " + (end - start) + "ms");
		}

		return serialized;
	}


	@Override
	public Collection<ImageData> getImages() {
		return images;
	}


	@Override
	public Collection<BookmarkData> getBookmarks() {
		return bookmarks;
	}


	@Override
	public Collection<Warning> getWarnings() {
		return warnings;
	}


	@Override
	public String toString() {
		// Serialises the whole document again on every call, with the same trace timing as
		// getDocumentContent.
		return getDocumentContent();
	}


	@Override
	public List<Range> getTableOfContents() {
		return tableOfContents;
	}
	
	
	/**
	 * Sets a unique "id" attribute if the element is of one of the idable types.
	 */
	Element addId (Element e) {
		String nm = e.getNodeName();
		for(String validName : IDABLE_ELEMENTS) {
			if(nm.equals(validName))  {
				// Example: the first idable element gets "_0"; if the next is a span and then a
				// td, the span is skipped and the td gets "_1".
				e.setAttribute("id", "_" + Integer.toString(uniqueElementCount));
				uniqueElementCount++;
				break;
			}
		}
		return e;
	}
	
	@Override
	public Element createNewElement(String name) {
		// Uses the DOM copied in the constructor, so it needs a finished constructor and no
		// earlier dipose.
		Element el = document.createElement(name);
		addId(el);
		return el;
	}
}
