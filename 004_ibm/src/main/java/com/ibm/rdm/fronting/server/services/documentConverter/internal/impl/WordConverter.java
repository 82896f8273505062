/*
 * Converts a Word document stream into a DOM document, doing all the work in the constructor. The
 * steps run in a fixed order: load the file with Aspose and normalize it, pass it through
 * InitialWordDocumentDataConditioner, optionally run SimpleListLocatorVisitor, then run
 * ConvertVisitor. The visitor's bookmarks, comments, DOM, images, table of contents and warnings
 * are then copied into fields for the getters. The counter ec is shared with the visitors through
 * addId and createNewElement, so the generated ids keep increasing across the whole conversion.
 */
package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.aspose.words.Node;
import com.aspose.words.NodeType;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.ranges.Range;

public class WordConverter extends AbstractWordConverter {

	static {
		// Runs once, when the class loads, so the Aspose license is set before any Aspose document
		// is created here.
		ConvertVisitor.initLicense();
	}

	private static final Log logger = LogFactory.getLog(WordConverter.class);

	private List<BookmarkData> bookmarks;

	private Element comments;

	private Document document;

	private Collection<Element> images;

	private List<Range> tableOfContents;

	private Exception conversionException;

	private Log log;

	/**
	 * Numeric suffix for the next generated id. It starts at startingElementCount so ids continue
	 * a caller's sequence, and getElementCount reports the next unused value.
	 */
	private int ec;

	private Collection<Warning> warnings;

	private boolean isParsingToModule=false;

	public WordConverter(InputStream input, IProgressMonitor monitor,
			Set<ConvertOptions> options, Log log, int startingElementCount, boolean isParsingToModule) throws Exception {
		this(input, monitor, options, log, startingElementCount, isParsingToModule, false);
	}

	public WordConverter(InputStream input, IProgressMonitor monitor,
			Set<ConvertOptions> options, Log log, int startingElementCount, boolean isParsingToModule, boolean isReqProMigrationRequest) throws Exception {
		this.ec = startingElementCount;
		this.log = log;
		this.isParsingToModule = isParsingToModule;
		this.isReqProMigration = isReqProMigrationRequest;
		// A failed conversion does not throw from here. The fields below then stay null, so
		// callers should check getConversionException.
		ConvertVisitor visitor = convert(input, monitor, options, isParsingToModule);
		// The visitor is null only when the failure happened before ConvertVisitor was built. A
		// failure during its traversal still returns it, so its partial results are copied.
		if (visitor == null)
			return;
		this.bookmarks = visitor.getBookmarks();
		this.comments = visitor.getComments();
		this.document = visitor.getDocument();
		this.images = visitor.getImages();
		this.tableOfContents = visitor.getTableOfContents();
		this.warnings = visitor.getWarnings();
	}

	public int getElementCount() {
		return this.ec;
	}

	/**
	 * Drops references so the converted DOM and its results can be collected. Afterwards the
	 * getters return null, but ec and the flags are kept.
	 */
	public void dipose() {
		this.bookmarks = null;
		this.comments = null;
		this.document = null;
		this.images = null;
		this.tableOfContents = null;
		this.conversionException = null;
		this.log = null;
		this.warnings = null;
	}

	public Exception getConversionException() {
		return this.conversionException;
	}

	IProgressMonitor prependingMonitor(SubMonitor parent, int ticks) {
		// The child gets the given share of the parent's ticks and is split into 1000 internal
		// units; PREPEND_MAIN_LABEL_TO_SUBTASK puts the main label in front of each subtask name.
		SubMonitor sub = parent.newChild(ticks);
		sub.beginTask("", 1000);
		return new SubProgressMonitor(sub, 1000, SubProgressMonitor.PREPEND_MAIN_LABEL_TO_SUBTASK);
	}

	private ConvertVisitor convert(InputStream input, IProgressMonitor monitor, Set<ConvertOptions> options, boolean isPersistingToModule)
			throws Exception {
		SubMonitor mon = SubMonitor.convert(monitor, RRSNLS.getNLS(ServerMessages.class).WordConverter_processing, 100);
		ConvertVisitor converter = null;

		mon.subTask(RRSNLS.getNLS(ServerMessages.class).WordConverter_loading);
		// Loading is outside the try below, so a load failure is thrown out of the constructor
		// instead of being stored in conversionException.
		com.aspose.words.Document asposeDoc = load(input);
		// work:. .. 50
		mon.worked(50);

		int paras = countParagraphs(asposeDoc);
		long start = System.currentTimeMillis();
		try {
			// Loading used 50 of the 100 ticks. With LIMITED_STYLES the remaining 50 are split as
			// 25 for the locator and 25 for the converter.
			int remainingWork = 50;
			// The conditioner must run before both visitors because it splits CR-containing runs
			// into new paragraphs and may merge sections. paras was counted earlier, so the
			// monitors get the count from before those splits.
			InitialWordDocumentDataConditioner conditioner = new InitialWordDocumentDataConditioner(asposeDoc, this);
			conditioner.performProcessing();
			SimpleListLocatorVisitor locator = new SimpleListLocatorVisitor(options, isPersistingToModule);
			if (options.contains(ConvertOptions.LIMITED_STYLES)) {
				// work:. .. 25
				remainingWork = 25;
				locator.setMonitor(prependingMonitor(mon, 25), paras);
				try
				{
					asposeDoc.accept(locator);
				}
				catch(Exception e)
				{
					// A locator failure is printed and swallowed; ConvertVisitor still receives
					// the locator in whatever state it reached.
					e.printStackTrace(); 	// continue with the conversion visitor
				}
			}
			// work:. .. remainingWork
			converter = new ConvertVisitor(locator, options, this);
			converter.setMonitor(prependingMonitor(mon,remainingWork), paras);
			asposeDoc.accept(converter);
		} catch (Exception e) {
			logger.error("error during WordConverter Initialization", e);
			this.conversionException = e;
		} finally {
			long end = System.currentTimeMillis();
			long total = end - start;
			if (this.log != null && this.log.isTraceEnabled())
				this.log.trace("Converted in " + total + "ms");
			monitor.done();
		}
		return converter;
	}

	private int countParagraphs(com.aspose.words.Document doc) {
		int count = 0;
		Node curNode = doc;
		// nextPreOrder(doc) keeps the walk inside doc and returns null after the last node, so
		// paragraphs are counted at every depth, including those inside tables.
		while(curNode != null) {
			Node nextNode = curNode.nextPreOrder(doc);
			if ( curNode.getNodeType() == NodeType.PARAGRAPH)
				count++;
			curNode =  nextNode;
		}
		return count;
	}

	private com.aspose.words.Document load(InputStream input) throws Exception {
		long start = System.currentTimeMillis();
		com.aspose.words.Document asposeDoc = new com.aspose.words.Document(input);
		// Revisions are accepted first so the rest of the processing sees the final text. Joining
		// runs that share formatting reduces the runs the conditioner scans, and table style
		// formatting is made direct so the visitors can read it from each node.
		asposeDoc.acceptAllRevisions();
		asposeDoc.joinRunsWithSameFormatting(); 
		asposeDoc.expandTableStylesToDirectFormatting();
		// the following updates are best effort; failures are ignored
		try {
			asposeDoc.updatePageLayout();
		} catch (Exception e) {
		}
		try {
			asposeDoc.updateListLabels();
		} catch (Exception e) {
		}
		try {
			asposeDoc.updateFields();
		} catch (Exception e) {
		}
		try
		{
			asposeDoc.updateWordCount();
		} catch (Exception e) {
		}
		long end = System.currentTimeMillis();
		long total = end - start;
		if (this.log != null && this.log.isTraceEnabled())
			this.log.trace("Loaded in " + total + "ms");

		// The stream is closed only after a successful parse; if the Document constructor throws,
		// it is not closed here.
		input.close();
		return asposeDoc;
	}

	public Element getComments() {
		return this.comments;
	}

	public Document getDocument() {
		return this.document;
	}

	public String getDocumentContent() {
		long start = System.currentTimeMillis();
		String result = serializeDocument(getDocument());
		long end = System.currentTimeMillis();
		long total = end - start;

		if (this.log != null && this.log.isTraceEnabled())
			this.log.trace("Serialized in " + total + "ms");
		return result;
	}

	public Collection<Element> getImages() {
		return this.images;
	}

	public Collection<BookmarkData> getBookmarks() {
		return this.bookmarks;
	}

	public Collection<Warning> getWarnings() {
		return this.warnings;
	}

	/**
	 * Serializes the whole DOM on every call, so it is as costly as getDocumentContent.
	 */
	public String toString() {
		return getDocumentContent();
	}

	public List<Range> getTableOfContents() {
		return this.tableOfContents;
	}

	private static final String[] IDABLE_ELEMENTS = new String[] { "p", "li",
			"table", "td", "h1", "h2", "h3", "h4", "h5", "h6", "h7", "h8",
			"h9", "a", "img" };
	boolean isReqProMigration=false;

	/**
	 * Comment content is returned unchanged. Names must match an entry exactly and
	 * case-sensitively: with ec=7, a "p" gets id "_7" and ec becomes 8, while "span" gets no id.
	 */
	Element addId(Element e, boolean insideComment) {
		if (insideComment)
			return e;

		String name = e.getNodeName();
		for (String validName : IDABLE_ELEMENTS) {
			if (name.equals(validName)) {
				e.setAttribute("id", "_" + Integer.toString(this.ec));
				this.ec++;
				break;
			}
		}
		return e;
	}

	/**
	 * Needs a converted document; it fails if conversion stopped before the DOM existed or after
	 * dipose.
	 */
	public Element createNewElement(String tagName) {
		Element element = this.document.createElement(tagName);
		addId(element, false); // not inside comment
		return element;
	}

	public Log getLogger() {
		return this.log;
	}

	public boolean isPersistingToModule() {
		return this.isParsingToModule;
	}

}
