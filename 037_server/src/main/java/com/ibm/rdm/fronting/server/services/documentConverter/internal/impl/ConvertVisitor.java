/*
 * Builds the XHTML form of a word processor document by answering the conversion library's visitor
 * callbacks in document order, so visitDocumentStart must run before any other callback: it
 * creates the DOM document that every later step writes into. Block content is appended to the top
 * of blockContainers (body, table, tr, td), inline content to the top of inlineContainers (the
 * current paragraph, then any open link), and list items to the lists tracked in openLists. Field,
 * bookmark and comment callbacks come in start/separator/end pairs that share state through the
 * fields stack, openBookmarks and commentLocations. The getters hand out the collected lists once
 * the walk is done.
 */
package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.aspose.words.BookmarkEnd;
import com.aspose.words.BookmarkStart;
import com.aspose.words.Cell;
import com.aspose.words.Comment;
import com.aspose.words.CommentRangeStart;
import com.aspose.words.Document;
import com.aspose.words.DocumentVisitor;
import com.aspose.words.FieldEnd;
import com.aspose.words.FieldSeparator;
import com.aspose.words.FieldStart;
import com.aspose.words.FieldType;
import com.aspose.words.Font;
import com.aspose.words.Footnote;
import com.aspose.words.FormField;
import com.aspose.words.HeaderFooter;
import com.aspose.words.ImageType;
import com.aspose.words.License;
import com.aspose.words.NodeType;
import com.aspose.words.NumberStyle;
import com.aspose.words.Paragraph;
import com.aspose.words.Row;
import com.aspose.words.Run;
import com.aspose.words.Shape;
import com.aspose.words.SpecialChar;
import com.aspose.words.Table;
import com.aspose.words.VisitorAction;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.BookmarkData;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.CommentData;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.ConvertOptions;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.ImageData;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.ImageMimeTypes;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.Warning;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.w3c.dom.Element;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;

/**
 * Walks a word processor document and builds its XHTML form: headings, paragraphs, lists,
 * tables, text with simple formatting, hyperlinks and line breaks. Depending on the options it
 * also turns bookmarks into named anchors (BookmarkData), pictures into img elements
 * (ImageData) and comments into CommentData, and it records the ranges of tables of contents.
 * Element ids come from the converter, in creation order.
 */
public class ConvertVisitor extends DocumentVisitor {

	private static final Log logger = LogFactory.getLog(ConvertVisitor.class);

	/**
	 * Set as a plain xmlns attribute on the html element; elements are made with createElement, so
	 * they carry no DOM namespace themselves.
	 */
	private static final String XHTML_NS = "http://www.w3.org/1999/xhtml"; //$NON-NLS-1$

	/** The licence file of the conversion library, looked up next to this class. */
	private static final String LICENSE_RESOURCE = "Aspose.Words.lic"; //$NON-NLS-1$

	/**
	 * Consulted only when LIMITED_STYLES is set; a null locator then turns every list paragraph
	 * into a plain paragraph.
	 */
	private final SimpleListLocatorVisitor simpleLists;
	private final Set<ConvertOptions> options;
	/**
	 * May be null, in which case cancellation is never checked.
	 */
	private final IProgressMonitor monitor;
	/**
	 * Receives, through addId, every element made by create; elements made by wrap, the br
	 * elements and the html, head, title and body elements are not passed to it.
	 */
	private final WordConverter converter;

	/**
	 * Null until visitDocumentStart runs, so any other callback before it fails with a
	 * NullPointerException.
	 */
	private org.w3c.dom.Document document;
	/**
	 * The base of blockContainers, and the last fallback target when a bookmark ends with no
	 * paragraph ever opened.
	 */
	private Element body;

	/** The elements that take block content (body, table cells), innermost last. */
	private final Deque<Element> blockContainers = new ArrayDeque<Element>();
	/** The elements that take inline content (paragraph, then links), innermost last. */
	private final Deque<Element> inlineContainers = new ArrayDeque<Element>();
	/** The open lists, outermost first. */
	private final List<Element> openLists = new ArrayList<Element>();

	/**
	 * Open fields, innermost on top; a field nested in another one's code gets its own state, and
	 * only the top one decides whether runs are field code.
	 */
	private final Deque<FieldState> fields = new ArrayDeque<FieldState>();

	/**
	 * Bookmarks whose end has not come yet, by name; a second start with the same name replaces
	 * the entry in this map while both stay in bookmarks, so the end only reaches the later one.
	 */
	private final Map<String, BookmarkData> openBookmarks = new HashMap<String, BookmarkData>();
	private final List<BookmarkData> bookmarks = new ArrayList<BookmarkData>();
	private final List<ImageData> images = new ArrayList<ImageData>();
	/**
	 * Comment id to the id attribute of the block where the comment's range starts, written by
	 * visitCommentRangeStart and read by visitCommentStart.
	 */
	private final Map<Integer, String> commentLocations = new HashMap<Integer, String>();
	private final List<CommentData> comments = new ArrayList<CommentData>();
	private final List<Range> tableOfContents = new ArrayList<Range>();
	/**
	 * Keyed by message so each distinct warning is kept once, in the order first met.
	 */
	private final Map<String, Warning> warnings = new LinkedHashMap<String, Warning>();

	/**
	 * The last block element started (heading, p, li, or the p made by inline); it is not reset at
	 * paragraph end, so after a paragraph closes it still names that paragraph.
	 */
	private Element currentBlock;

	/**
	 * State of one field between its start and end: the code text collected before the separator,
	 * whether the separator has come yet (inCode), a form field's result, the link element opened
	 * for a hyperlink, and the range of a table of contents.
	 */
	private static class FieldState {
		final int type;
		final StringBuilder code = new StringBuilder();
		boolean inCode = true;
		String formResult;
		Element link;
		Range toc;

		FieldState(int type) {
			this.type = type;
		}
	}

	/**
	 * Applies the conversion library's licence when the licence file is there; without it the
	 * library runs unlicensed.
	 */
	public static void initLicense() {
		// Looked up relative to this class's package.
		InputStream licence = ConvertVisitor.class.getResourceAsStream(LICENSE_RESOURCE);
		if (licence == null) {
			logger.debug("No licence for the document conversion library"); //$NON-NLS-1$
			return;
		}
		try {
			new License().setLicense(licence);
		} catch (Exception e) {
			logger.error("The licence of the document conversion library could not be applied", e); //$NON-NLS-1$
		}
	}

	public ConvertVisitor(SimpleListLocatorVisitor simpleLists, Set<ConvertOptions> options, IProgressMonitor monitor, WordConverter converter) {
		this.simpleLists = simpleLists;
		// Null options become the empty set, so every later contains check is simply false.
		this.options = options != null ? options : Collections.<ConvertOptions>emptySet();
		this.monitor = monitor;
		this.converter = converter;
	}

	// ---- results

	public org.w3c.dom.Document getDocument() {
		return document;
	}

	public List<BookmarkData> getBookmarks() {
		return bookmarks;
	}

	public Collection<ImageData> getImages() {
		return images;
	}

	public Collection<CommentData> getComments() {
		return comments;
	}

	public List<Range> getTableOfContents() {
		return tableOfContents;
	}

	public Collection<Warning> getWarnings() {
		// A copy of the values, in first-warned order.
		return new ArrayList<Warning>(warnings.values());
	}

	private void warn(String message) {
		if (!warnings.containsKey(message)) {
			warnings.put(message, new Warning(message));
		}
	}

	private void checkCanceled() {
		// Called at each paragraph start; the exception leaves the walk part-way, with the DOM
		// built only up to that paragraph.
		if (monitor != null && monitor.isCanceled()) {
			throw new OperationCanceledException();
		}
	}

	/**
	 * Every element built here goes through converter.addId, which is how ids follow creation
	 * order.
	 */
	private Element create(String name) {
		Element element = document.createElement(name);
		converter.addId(element);
		return element;
	}

	// ---- document structure

	@Override
	public int visitDocumentStart(Document doc) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// A fresh empty DOM holding html with an empty head title and a body; body is pushed as
		// the outermost block container.
		document = factory.newDocumentBuilder().newDocument();
		Element html = document.createElement("html"); //$NON-NLS-1$
		html.setAttribute("xmlns", XHTML_NS); //$NON-NLS-1$
		document.appendChild(html);
		Element head = document.createElement("head"); //$NON-NLS-1$
		html.appendChild(head);
		head.appendChild(document.createElement("title")); //$NON-NLS-1$
		body = document.createElement("body"); //$NON-NLS-1$
		html.appendChild(body);
		blockContainers.push(body);
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitDocumentEnd(Document doc) throws Exception {
		// Only forgets the open lists; their elements stay in the DOM.
		closeLists(0);
		for (BookmarkData open : openBookmarks.values()) {
			// a bookmark that never ended runs to the end of the document
			open.range.setEndAfter(body.getLastChild() != null ? body.getLastChild() : body);
		}
		// Cleared so the map no longer holds bookmarks whose ranges are now complete.
		openBookmarks.clear();
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitHeaderFooterStart(HeaderFooter headerFooter) throws Exception {
		// headers and footers are page furniture, not content
		return VisitorAction.SKIP_THIS_NODE;
	}

	@Override
	public int visitFootnoteStart(Footnote footnote) throws Exception {
		// Once per conversion however many footnotes there are, since warn keeps each message
		// once.
		warn("Footnotes and endnotes were not converted."); //$NON-NLS-1$
		return VisitorAction.SKIP_THIS_NODE;
	}

	// ---- paragraphs and lists

	private boolean isConvertedListItem(Paragraph paragraph) {
		// Without LIMITED_STYLES every list paragraph becomes a list item; with it, only the
		// paragraphs the simple list locator collected, and the rest fall through to plain
		// paragraphs.
		if (!paragraph.isListItem()) {
			return false;
		}
		if (options.contains(ConvertOptions.LIMITED_STYLES)) {
			return simpleLists != null && simpleLists.getSimpleLists().contains(paragraph);
		}
		return true;
	}

	@Override
	public int visitParagraphStart(Paragraph paragraph) throws Exception {
		checkCanceled();
		Element block;
		int outline = paragraph.getParagraphFormat().getOutlineLevel();
		// Outline levels 0 to 5 become h1 to h6, e.g. outline level 2 gives h3; a heading with
		// level 6 or more is handled as a list item or paragraph instead.
		if (paragraph.getParagraphFormat().isHeading() && outline < 6) {
			// A heading ends every open list, so a list item after it starts a new list.
			closeLists(0);
			block = create("h" + (outline + 1)); //$NON-NLS-1$
			blockContainers.peek().appendChild(block);
		} else if (isConvertedListItem(paragraph)) {
			int level = paragraph.getListFormat().getListLevelNumber();
			// Bullet numbering gives ul, any other number style gives ol.
			boolean bullet = paragraph.getListFormat().getListLevel().getNumberStyle() == NumberStyle.BULLET;
			Element list = openList(level, bullet ? "ul" : "ol"); //$NON-NLS-1$ //$NON-NLS-2$
			block = create("li"); //$NON-NLS-1$
			list.appendChild(block);
		} else {
			closeLists(0);
			block = create("p"); //$NON-NLS-1$
			// Only center and right alignment survive, as an inline style; any other alignment
			// value adds no style.
			String alignment = paragraph.getParagraphFormat().getAlignment();
			if ("center".equals(alignment) || "right".equals(alignment)) { //$NON-NLS-1$ //$NON-NLS-2$
				block.setAttribute("style", "text-align:" + alignment); //$NON-NLS-1$ //$NON-NLS-2$
			}
			blockContainers.peek().appendChild(block);
		}
		currentBlock = block;
		// Each paragraph starts with only itself as inline container, so a link left open from the
		// previous paragraph no longer receives content.
		inlineContainers.clear();
		inlineContainers.push(block);
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitParagraphEnd(Paragraph paragraph) throws Exception {
		// a paragraph's open fields may carry on in the next paragraph; links end with it
		for (FieldState field : fields) {
			// The inline stack is cleared just below, so the links are gone from it; forgetting
			// them here keeps visitFieldEnd from popping a container that is no longer its link.
			field.link = null;
		}
		inlineContainers.clear();
		return VisitorAction.CONTINUE;
	}

	/**
	 * The list for an item of the given level: lists deeper than it are closed, missing levels
	 * are opened inside the last item of their parent, and a list of the other kind on the same
	 * level is replaced by a new one.
	 */
	private Element openList(int level, String tag) {
		// Example with openLists [ul0] and an ol item at level 2: nothing deeper is closed, then a
		// ul is opened at level 1 inside the last li of ul0, then an ol at level 2 inside a new
		// li, since the level-1 ul is empty; missing middle levels are always ul. A later bullet
		// item at level 0 closes both and reuses ul0; an ol item at level 0 instead replaces ul0
		// with a new ol appended to the block container.
		closeLists(level + 1);
		if (openLists.size() == level + 1 && !tag.equals(openLists.get(level).getNodeName())) {
			closeLists(level);
		}
		while (openLists.size() < level + 1) {
			Element list = create(openLists.size() == level ? tag : "ul"); //$NON-NLS-1$
			if (openLists.isEmpty()) {
				blockContainers.peek().appendChild(list);
			} else {
				Element parent = openLists.get(openLists.size() - 1);
				// The parent list's last child is the li where a nested list belongs; when the
				// list has no element child yet, an empty li is made to hold it.
				Element lastItem = parent.getLastChild() instanceof Element ? (Element) parent.getLastChild() : null;
				if (lastItem == null) {
					lastItem = create("li"); //$NON-NLS-1$
					parent.appendChild(lastItem);
				}
				lastItem.appendChild(list);
			}
			openLists.add(list);
		}
		return openLists.get(level);
	}

	/** Closes the open lists from the given depth on (0 closes all). */
	private void closeLists(int depth) {
		// Only trims the tracking list; the list elements stay where they are in the DOM.
		while (openLists.size() > depth) {
			openLists.remove(openLists.size() - 1);
		}
	}

	// ---- tables

	@Override
	public int visitTableStart(Table table) throws Exception {
		// Lists never continue into a table; the table becomes the block container its rows are
		// appended to.
		closeLists(0);
		Element tableElement = create("table"); //$NON-NLS-1$
		blockContainers.peek().appendChild(tableElement);
		blockContainers.push(tableElement);
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitTableEnd(Table table) throws Exception {
		// Matches the push in visitTableStart; rows and cells pop their own entries, so the top is
		// the table again here.
		blockContainers.pop();
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitRowStart(Row row) throws Exception {
		Element tr = create("tr"); //$NON-NLS-1$
		blockContainers.peek().appendChild(tr);
		blockContainers.push(tr);
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitRowEnd(Row row) throws Exception {
		blockContainers.pop();
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitCellStart(Cell cell) throws Exception {
		Element td = create("td"); //$NON-NLS-1$
		// Only horizontal spans are carried over, and only when the cell spans more than one
		// column.
		if (cell.getColumnSpan() > 1) {
			td.setAttribute("colspan", String.valueOf(cell.getColumnSpan())); //$NON-NLS-1$
		}
		blockContainers.peek().appendChild(td);
		blockContainers.push(td);
		// lists do not continue from one cell into another
		openListsStack.push(new ArrayList<Element>(openLists));
		openLists.clear();
		return VisitorAction.CONTINUE;
	}

	/**
	 * One saved list state per open cell, nested tables included, restored at that cell's end.
	 */
	private final Deque<List<Element>> openListsStack = new ArrayDeque<List<Element>>();

	@Override
	public int visitCellEnd(Cell cell) throws Exception {
		blockContainers.pop();
		// Drops the lists opened inside this cell before the state saved at its start is put back.
		openLists.clear();
		openLists.addAll(openListsStack.pop());
		return VisitorAction.CONTINUE;
	}

	// ---- inline content

	private Element inline() {
		// Text, links, anchors or pictures met between paragraphs get a fresh p of their own in
		// the current block container, which also becomes currentBlock; open lists are not closed
		// by this.
		if (inlineContainers.isEmpty()) {
			// inline content outside a paragraph goes into a paragraph of its own
			Element p = create("p"); //$NON-NLS-1$
			blockContainers.peek().appendChild(p);
			currentBlock = p;
			inlineContainers.push(p);
		}
		return inlineContainers.peek();
	}

	private boolean inFieldCode() {
		FieldState field = fields.peek();
		// Only the innermost field counts, so text after an inner field's separator is still code
		// while an enclosing field is in its code part.
		return field != null && field.inCode;
	}

	@Override
	public int visitRun(Run run) throws Exception {
		if (inFieldCode()) {
			// Field code can be split over several runs, e.g. HYPERLINK in one run and the quoted
			// URL in the next, so runs are collected and parsed only at the separator.
			fields.peek().code.append(run.getText());
			return VisitorAction.CONTINUE;
		}
		appendText(run.getText(), run.getFont());
		return VisitorAction.CONTINUE;
	}

	private void appendText(String text, Font font) {
		// Null and empty text add nothing, so visitFieldEnd may pass a form result that was never
		// set.
		if (text == null || text.length() == 0) {
			return;
		}
		Element target = inline();
		org.w3c.dom.Node node = document.createTextNode(text);
		if (font != null) {
			boolean limited = options.contains(ConvertOptions.LIMITED_STYLES);
			// Wrappers nest innermost first: sup or sub, then del, u, i, b, e.g. bold italic
			// underlined text becomes b around i around u around the text. Each run gets its own
			// wrappers, so two adjacent bold runs give two sibling b elements.
			if (font.getSuperscript()) {
				node = wrap("sup", node); //$NON-NLS-1$
			} else if (font.getSubscript()) {
				node = wrap("sub", node); //$NON-NLS-1$
			}
			// Strike-through is the only format dropped under LIMITED_STYLES.
			if (font.getStrikeThrough() && !limited) {
				node = wrap("del", node); //$NON-NLS-1$
			}
			if (font.getUnderline() != Font.UNDERLINE_NONE) {
				node = wrap("u", node); //$NON-NLS-1$
			}
			if (font.getItalic()) {
				node = wrap("i", node); //$NON-NLS-1$
			}
			if (font.getBold()) {
				node = wrap("b", node); //$NON-NLS-1$
			}
		}
		target.appendChild(node);
	}

	private org.w3c.dom.Node wrap(String name, org.w3c.dom.Node content) {
		// Made without create, so formatting wrappers get no id from the converter.
		Element element = document.createElement(name);
		element.appendChild(content);
		return element;
	}

	@Override
	public int visitSpecialChar(SpecialChar specialChar) throws Exception {
		if (inFieldCode()) {
			// Breaks and tabs inside field code are ignored, as they are not part of the shown
			// text.
			return VisitorAction.CONTINUE;
		}
		// Only the first character is examined; special characters other than line breaks and
		// tabs, such as page breaks, add nothing.
		char c = specialChar.getText().charAt(0);
		if (c == SpecialChar.LINE_BREAK_CHAR) {
			inline().appendChild(document.createElement("br")); //$NON-NLS-1$
		} else if (c == SpecialChar.TAB_CHAR) {
			// A tab becomes four no-break spaces, without the run's formatting, since no font is
			// passed.
			appendText("\u00a0\u00a0\u00a0\u00a0", null); //$NON-NLS-1$
		}
		// page breaks have no meaning in a continuous document
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitFormField(FormField formField) throws Exception {
		// in the field code the result is added at the field's end, and only when no separator
		// came, since the result runs after a separator show it already
		if (inFieldCode()) {
			fields.peek().formResult = formField.getResult();
		} else {
			appendText(formField.getResult(), null);
		}
		return VisitorAction.CONTINUE;
	}

	// ---- fields

	@Override
	public int visitFieldStart(FieldStart fieldStart) throws Exception {
		FieldState field = new FieldState(fieldStart.getFieldType());
		// The range starts before the paragraph holding the field start; a TOC field met before
		// any paragraph gets no range and is not recorded.
		if (field.type == FieldType.FIELD_TOC && currentBlock != null) {
			field.toc = ((DocumentRange) document).createRange();
			field.toc.setStartBefore(currentBlock);
		}
		fields.push(field);
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitFieldSeparator(FieldSeparator fieldSeparator) throws Exception {
		FieldState field = fields.peek();
		// A separator with no open field is ignored.
		if (field == null) {
			return VisitorAction.CONTINUE;
		}
		field.inCode = false;
		if (field.type == FieldType.FIELD_HYPERLINK) {
			// The href is parsed from the code collected so far; links with an unparsable code or
			// a script or data scheme get no a element, and their result text is added as plain
			// text.
			String href = hyperlinkTarget(field.code.toString());
			if (href != null && !isScriptTarget(href)) {
				Element link = create("a"); //$NON-NLS-1$
				link.setAttribute("href", href); //$NON-NLS-1$
				inline().appendChild(link);
				// Pushed so the result runs after the separator land inside the a element.
				inlineContainers.push(link);
				field.link = link;
			}
		}
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitFieldEnd(FieldEnd fieldEnd) throws Exception {
		if (fields.isEmpty()) {
			return VisitorAction.CONTINUE;
		}
		FieldState field = fields.pop();
		if (field.inCode) {
			appendText(field.formResult, null);
		}
		// Popped only when the link is still on top; after a paragraph end the stack was cleared
		// and field.link set to null, so nothing is popped.
		if (field.link != null && inlineContainers.peek() == field.link) {
			inlineContainers.pop();
		}
		if (field.toc != null) {
			// The range ends after the block current at the field's end, so a table of contents
			// whose entries span several paragraphs covers them all.
			field.toc.setEndAfter(currentBlock);
			tableOfContents.add(field.toc);
		}
		return VisitorAction.CONTINUE;
	}

	/** Whether a link target uses a scheme that runs script or embeds content. */
	private static boolean isScriptTarget(String href) {
		// Whitespace and control characters are removed and the text is lower-cased first, e.g.
		// "Java Script:alert(1)" becomes "javascript:alert(1)" and is caught.
		String s = href.replaceAll("[\\s\\p{Cntrl}]", "").toLowerCase(java.util.Locale.ENGLISH); //$NON-NLS-1$ //$NON-NLS-2$
		return s.startsWith("javascript:") || s.startsWith("vbscript:") || s.startsWith("data:"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * The target of a HYPERLINK field code: the quoted URL, with "#anchor" for a \l switch (a
	 * link into the document itself).
	 */
	static String hyperlinkTarget(String code) {
		String rest = code.trim();
		// The HYPERLINK keyword is matched case-insensitively and stripped; a code without it is
		// parsed as it stands.
		if (rest.regionMatches(true, 0, "HYPERLINK", 0, 9)) { //$NON-NLS-1$
			rest = rest.substring(9).trim();
		}
		String url = null;
		String anchor = null;
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\\\l\\s+)?\"([^\"]*)\"|(\\\\[a-z])|(\\S+)").matcher(rest); //$NON-NLS-1$
		while (m.find()) {
			if (m.group(2) != null) {
				if (m.group(1) != null) {
					anchor = m.group(2);
				} else if (url == null) {
					url = m.group(2);
				}
			} else if (m.group(4) != null && url == null) {
				url = m.group(4);
			}
		}
		if (url == null && anchor == null) {
			return null;
		}
		// With only an anchor the result is just "#anchor", a link inside the document.
		return (url != null ? url : "") + (anchor != null ? "#" + anchor : ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	// ---- bookmarks

	@Override
	public int visitBookmarkStart(BookmarkStart bookmarkStart) throws Exception {
		String name = bookmarkStart.getName();
		// Bookmarks are skipped without the BOOKMARKS option and when the name is null or starts
		// with an underscore.
		if (!options.contains(ConvertOptions.BOOKMARKS) || name == null || name.startsWith("_")) { //$NON-NLS-1$
			return VisitorAction.CONTINUE;
		}
		Element target = inline();
		Element anchor = create("a"); //$NON-NLS-1$
		anchor.setAttribute("name", name); //$NON-NLS-1$
		target.appendChild(anchor);
		Range range = ((DocumentRange) document).createRange();
		// The range starts right after the new anchor: with two children already in the target,
		// the anchor becomes child 2 and the range starts at offset 3.
		range.setStart(target, target.getChildNodes().getLength());
		// The DOM document is kept so replaceContent builds its fragment in this document.
		BookmarkData data = new BookmarkData(name, range, document);
		openBookmarks.put(name, data);
		bookmarks.add(data);
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitBookmarkEnd(BookmarkEnd bookmarkEnd) throws Exception {
		BookmarkData data = openBookmarks.remove(bookmarkEnd.getName());
		if (data != null) {
			// The end goes after the last child of the innermost inline container; if the
			// paragraph has already ended, after the end of currentBlock, and if no block was ever
			// started, after the end of body.
			Element target = inlineContainers.isEmpty() ? (currentBlock != null ? currentBlock : body) : inlineContainers.peek();
			data.range.setEnd(target, target.getChildNodes().getLength());
		}
		return VisitorAction.CONTINUE;
	}

	// ---- comments

	@Override
	public int visitCommentRangeStart(CommentRangeStart commentRangeStart) throws Exception {
		if (currentBlock != null) {
			// Records where the commented range begins, which may be several blocks before the
			// comment itself is visited.
			commentLocations.put(Integer.valueOf(commentRangeStart.getId()), currentBlock.getAttribute("id")); //$NON-NLS-1$
		}
		return VisitorAction.CONTINUE;
	}

	@Override
	public int visitCommentStart(Comment comment) throws Exception {
		if (options.contains(ConvertOptions.COMMENTS)) {
			String location = commentLocations.get(Integer.valueOf(comment.getId()));
			// Without a recorded range start, the comment is placed at the block current where the
			// comment appears.
			if (location == null && currentBlock != null) {
				location = currentBlock.getAttribute("id"); //$NON-NLS-1$
			}
			StringBuilder text = new StringBuilder();
			for (com.aspose.words.Node child : comment.getChildNodes(NodeType.PARAGRAPH, true)) {
				// Each paragraph loses its carriage returns and outer whitespace, empty ones are
				// dropped and the rest are joined by newlines, e.g. "First\r", "" and " Second\r"
				// give "First\nSecond".
				String paragraph = child.getText().replace("\r", "").trim(); //$NON-NLS-1$ //$NON-NLS-2$
				if (paragraph.length() > 0) {
					if (text.length() > 0) {
						text.append('\n');
					}
					text.append(paragraph);
				}
			}
			comments.add(new CommentData(location, text.toString(), comment.getAuthor(), comment.getDateTime()));
		}
		// the comment's own paragraphs are not part of the text
		return VisitorAction.SKIP_THIS_NODE;
	}

	// ---- pictures

	@Override
	public int visitShapeStart(Shape shape) throws Exception {
		// Skipping also skips the shape's children, so text inside a drawing is not converted
		// either.
		if (!shape.hasImage()) {
			warn("Drawings other than pictures were not converted."); //$NON-NLS-1$
			return VisitorAction.SKIP_THIS_NODE;
		}
		// Without the IMAGES option pictures are dropped without a warning.
		if (!options.contains(ConvertOptions.IMAGES)) {
			return VisitorAction.SKIP_THIS_NODE;
		}
		ImageMimeTypes format = format(shape.getImageData().getImageType());
		Element img = create("img"); //$NON-NLS-1$
		String alt = shape.getAlternativeText();
		img.setAttribute("alt", alt != null ? alt : ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Sizes are set only when both are positive; at 96 pixels per 72 points, a 72 by 36 point
		// picture becomes 96 by 48.
		if (shape.getWidth() > 0 && shape.getHeight() > 0) {
			// points to CSS pixels
			img.setAttribute("width", String.valueOf(Math.round(shape.getWidth() * 4 / 3))); //$NON-NLS-1$
			img.setAttribute("height", String.valueOf(Math.round(shape.getHeight() * 4 / 3))); //$NON-NLS-1$
		}
		inline().appendChild(img);
		String name = shape.getName();
		// Pairs the picture bytes with its img element, which gets no src here.
		images.add(new ImageData(format, shape.getImageData().getImageBytes(), img, name));
		return VisitorAction.SKIP_THIS_NODE;
	}

	private static ImageMimeTypes format(int imageType) {
		switch (imageType) {
		case ImageType.PNG:
			return ImageMimeTypes.PNG;
		case ImageType.JPEG:
			return ImageMimeTypes.JPEG;
		case ImageType.GIF:
			return ImageMimeTypes.GIF;
		case ImageType.BMP:
			return ImageMimeTypes.BMP;
		case ImageType.EMF:
			return ImageMimeTypes.EMF;
		case ImageType.WMF:
			return ImageMimeTypes.WMF;
		case ImageType.PICT:
			return ImageMimeTypes.PICT;
		// Any image type not listed maps to UNKNOWN, i.e. application/octet-stream with extension
		// bin.
		default:
			return ImageMimeTypes.UNKNOWN;
		}
	}
}
