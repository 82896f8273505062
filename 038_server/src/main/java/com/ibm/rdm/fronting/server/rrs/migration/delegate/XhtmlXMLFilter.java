package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.ibm.rdm.fronting.server.rrs.migration.Messages;
import com.ibm.rdm.fronting.server.rrs.migration.ResourceDelta;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.QName;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.RichTextBodyQName;
import com.ibm.rdm.fronting.server.rrs.migration.delegate.RRC20toRRS30MigrationDelegate.XhtmlTextQName;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Converts XHTML from RRC to be compatible with RRS
 * 
 *  Contexts note:
 *   This filter class handles three separate nestable contexts:
 *     i) P tags, that can contain only span or format tags, no ol, ul, li, table, tr or td tags
 *     ii) LIST tags, map to UL or OL, and only contain LI tags, which can contain another list tag
 *     iii) Table tags, map to LI in some cases, and only contain TR tags, which can contain only TD tags, which can contain any or all of ol, ul, p tags
 */
class XhtmlXMLFilter extends AbstractMigrationFilter {

	private static final String EMPTY_CHARS = "&amp;#160;"; //$NON-NLS-1$
	private static final String EMBEDDED = "embedded"; //$NON-NLS-1$
	private static final String CDATA = "CDATA"; //$NON-NLS-1$
	private static final String EMBEDDED_IMAGE = "Embedded image"; //$NON-NLS-1$
	private static final String URL_EXT = "?accept=none&private";
	private static final String PIXEL = "px";
	private static final String DEFAULT_FONT = "Arial";
	private final String RRCLISTLEVEL = "rrclistlevel";
	private final UrlFixer urlFixer;
	private List<String> font_whitelist = new ArrayList<String>();
	
	
	Element headElement;
	Element currentElement;
	
	class Element {
		String uri;
		String localName;
		String tag;
		AttributesImpl attrs;
		Element parent;
		Element child;
		
		public Element(String uri, String localName, String tag, AttributesImpl attrs, Element parent) {
			this.uri = uri;
			this.localName = localName;
			this.tag = tag;
			this.attrs = attrs;
			this.parent = parent;
			this.child = null;
		}
	}


	/**
	 * Pushes a new element as the child of the current one, so the chain from headElement down to
	 * currentElement always mirrors the open input tags. Each element has at most one child,
	 * because only the innermost open tag is kept.
	 */
	private void addElement(String uri, String localName, String tag, AttributesImpl attrs)
	{
		Element newElement = new Element(uri, localName, tag, attrs, currentElement);

		if (headElement == null)
			headElement = newElement;
		if (currentElement != null)
			currentElement.child = newElement;
		currentElement = newElement;
	}
	
	/**
	 * Pops the innermost element. When the last one is popped, headElement is reset too, so the
	 * next start tag begins a fresh chain. Calling it with nothing open does nothing.
	 */
	private void removeElement()
	{
		if (currentElement == null)
			return;
		
		Element parent = currentElement.parent;
		
		if (parent != null)
			parent.child = null;
		
		currentElement = parent;
		
		if (currentElement == null)
			headElement = null;
	}

	/**
	 * Assumes at least one element is open. endElement only calls it after startElement has pushed
	 * the matching tag.
	 */
	private boolean matchCurrentElement(String tag)
	{
		return currentElement.tag.equals(tag);
	}
	
	/**
	 * Searches the ancestors of the current element, never the current element itself, stopping
	 * before elemLimit. With a null limit the whole chain up to the head is searched. Passing an
	 * enclosing element as the limit keeps the search inside that element, so a TD lookup bounded
	 * by the row's TR does not see cells of an outer table.
	 */
	private Element findElement(String tag, Element elemLimit)
	{
		if (currentElement == null)
			return null;
		
		for (Element elem = currentElement.parent; elem != elemLimit; elem = elem.parent)
		{
			if (elem.tag.equals(tag))
				return elem;
		}
		return null;
	}
	
	boolean isFormatTag(String qName)
	{
		return XhtmlTextQName.SPAN.nsEquals(qName) ||
		 XhtmlTextQName.B.nsEquals(qName) ||
		 XhtmlTextQName.DEL.nsEquals(qName) ||
		 XhtmlTextQName.I.nsEquals(qName) ||
		 XhtmlTextQName.U.nsEquals(qName) ||
		 false;
	}

	/**
	 * Walks from the current element up to, but not including, headElement. The head element's own
	 * format tag is therefore never counted.
	 */
	private boolean openFormatElements()
	{
		for (Element elem = currentElement; elem != headElement; elem = elem.parent)
		{
			String thisTag = elem.tag;

			if (isFormatTag(thisTag))
				return true;
		}
		return false;
	}
	
	/**
	 * Emits end tags innermost first. Output stays well nested, so an embedded artifact can be
	 * written outside the open span/b/del/i/u run.
	 */
	private void closeFormatElements() throws SAXException
	{
		for (Element elem = currentElement; elem != headElement; elem = elem.parent)
		{
			String thisTag = elem.tag;

			if (isFormatTag(thisTag))
				super.endElement(elem.uri, "", thisTag);
		}
	}
	
	/**
	 * Re-opens the same format tags outermost first, walking down the child links in the reverse
	 * order of closeFormatElements. It uses the saved copies of their original attributes. Like
	 * the close pass, it skips the current element and ends just above it, so the two passes cover
	 * different ranges.
	 */
	private void reOpenFormatElements() throws SAXException
	{
		for (Element elem = headElement; elem != currentElement; elem = elem.child)
		{
			String thisTag = elem.tag;

			if (isFormatTag(thisTag))
				super.startElement(elem.uri, elem.localName, thisTag, elem.attrs);
		}
	}
	
	/*
	 * Own context stack tracking the nesting of list elements.
	 */
	class Context {
		String uri;
		String tag;
		AttributesImpl attrs;
		int nestLevel;
		Context parent;
		Context child;
		boolean inserted;
		int numEndTagsExpected;
		int numEndTagsSeen;
		
		public Context(String uri, String tag, AttributesImpl attrs, Context parent) {
			this.uri = uri;
			this.tag = tag;
			this.attrs = attrs;
			this.nestLevel = 0;
			this.parent = parent;
			this.child = null;
			this.inserted = false;
			this.numEndTagsExpected = 0;
			this.numEndTagsSeen = 0;
		}
	}	

	Context currentContext;
	Integer currentNestLevel;
	Stack<Context> contextStack;
	Stack<Integer> currentNestLevelStack;
	String[] olBulletTypes;
	Integer nextId;
	Set<String> pTagIds; // Used to de-dup IDs on P tags
	StringBuilder stringContent;
	boolean inATag;
	String lastAHref;
	int skipNextEndATag;
	boolean inPTag;
	boolean inSpanTag;
	AttributesImpl spanAttrs;
	boolean reopenPtag;
	
	XhtmlXMLFilter(XMLReader reader, UrlFixer urlFixer) {
		super(reader);
		font_whitelist.add("arial");
		font_whitelist.add("comic sans ms");
		font_whitelist.add("courier new");
		font_whitelist.add("georgia");
		font_whitelist.add("lucida sans unicode");
		font_whitelist.add("tahoma");
		font_whitelist.add("times new roman");
		font_whitelist.add("trebuchet ms");
		font_whitelist.add("verdana");
		
		headElement = null;
		currentElement = null;
		currentContext = null;
		currentNestLevel = 0;
		contextStack = new Stack<Context>();
		currentNestLevelStack = new Stack<Integer>();
		olBulletTypes = new String[] {"lower-roman", "decimal", "lower-alpha"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		nextId = 0;
		pTagIds = new HashSet<String>();
		stringContent = new StringBuilder();
		inATag = false;
		lastAHref = null;
		skipNextEndATag = 0;
		inPTag = false;
		inSpanTag = false;
		spanAttrs = null;
		reopenPtag = false;
		
		this.urlFixer = urlFixer;
	}
	
	/**
	 * Each TD inside a table saves the enclosing list state and starts with no open list at level
	 * 0. Lists in a cell are then tracked apart from lists outside the table. This must be matched
	 * by popStackContext on the TD end tag.
	 */
	private void pushStackContext() {
		contextStack.push(currentContext);
		currentNestLevelStack.push(currentNestLevel);
		currentContext = null;
		currentNestLevel = 0;
	}
	
	/**
	 * An empty stack leaves the current context unchanged, so an unmatched TD end tag does not
	 * throw.
	 */
	private void popStackContext() {
		if (!contextStack.isEmpty()) {
			currentContext = contextStack.pop();
			currentNestLevel = currentNestLevelStack.pop();
		}
	}

	boolean inList() {
		return (currentContext != null);
	}
	
	boolean isPTag(String qName)
	{
		return XhtmlTextQName.P.nsEquals(qName) ||
			   XhtmlTextQName.H1.nsEquals(qName) ||
			   XhtmlTextQName.H2.nsEquals(qName) ||
			   XhtmlTextQName.H3.nsEquals(qName) ||
			   XhtmlTextQName.H4.nsEquals(qName) ||
			   XhtmlTextQName.H5.nsEquals(qName) ||
			   XhtmlTextQName.H6.nsEquals(qName) ||
			   false;
	}
	
	boolean isListTag(String qName) {
		return (XhtmlTextQName.OL.nsEquals(qName) || XhtmlTextQName.UL.nsEquals(qName));
	}

	boolean currentContextIsList() {
		return ((currentContext != null) &&
				  (XhtmlTextQName.OL.nsEquals(currentContext.tag) || XhtmlTextQName.UL.nsEquals(currentContext.tag)));
	}

	/**
	 * Finds the nearest open context with the same tag at exactly this nest level. It records that
	 * one more end tag is now owed to it, because an equal or shallower list reopened inside an LI
	 * is merged into that list rather than written out. Returns false when there is no such
	 * context, and the caller then writes the start tag.
	 */
	boolean incrementEndTagExpected(String tag, int thisNestLevel) {
		if (currentContext == null) {
			return false; // no open list context
		}
		
		Context top = currentContext;
		while (top != null) {
			if ((tag.compareTo(top.tag) == 0) && (top.nestLevel == thisNestLevel))
				break;
			top = top.parent;
		}
		
		if (top == null) {
			return false; // Didn't find this tag on the stack
		}
		
		top.numEndTagsExpected++;
		
		return true;
	}

	/**
	 * Credits an end tag to the nearest open context of that tag that still owes end tags.
	 * Contexts whose counts already match are skipped, so a second end tag goes to an outer list.
	 * Returns false when nothing is waiting.
	 */
	boolean incrementEndTagSeen(String tag) {
		if (currentContext == null) {
			return false; // no open list context
		}
		
		Context top = currentContext;
		while (top != null) {
			if ((tag.compareTo(top.tag) == 0) && (top.numEndTagsExpected != top.numEndTagsSeen))
				break;
			top = top.parent;
		}
		
		if (top == null) {
			return false; // Didn't find this tag on the stack awaiting an end tag
		}
		
		top.numEndTagsSeen++;
		
		return true;
	}

	/**
	 * True only when every open context has seen all of its expected end tags. This is the moment
	 * the whole list tree has ended in the input, and its output can be closed in one pass. Also
	 * false when no list is open.
	 */
	boolean allEndTagsSeen() {
		if (currentContext == null) {
			return false; // no open list context
		}
	
		Context top = currentContext;
		while ((top != null) && (top.numEndTagsExpected == top.numEndTagsSeen))
			top = top.parent;
		
		return (top == null);
	}
	
	/**
	 * Writes end tags innermost first for every open list and LI context, including LIs inserted
	 * by this filter. It leaves no list context open.
	 */
	void closeAllContexts() throws SAXException {
		while (currentContext != null) {
			super.endElement("", "", currentContext.tag);
			popContext();
		}
	}
	
	/**
	 * Closes contexts for OL/UL/LIs with nest level higher than nesting level <finalLevel> on current context.
	 * Then also closes the current context if it is an LI with nesting level <finalLevel>.
	 * @throws SAXException
	 */
	void closeContextsUpToLevel(int finalLevel) throws SAXException {
		// The second test uses a non-short-circuit &. Its right side is still evaluated, which is
		// harmless here because the left test already guards against null.
		while ((currentContext != null) && (currentContext.nestLevel > finalLevel)) {
			super.endElement("", "", currentContext.tag);
			popContext();
		}
		
		if ((currentContext != null) && (currentContext.nestLevel == finalLevel) & XhtmlTextQName.LI.nsEquals(currentContext.tag)) {
			super.endElement("", "", currentContext.tag);
			popContext();
		}
	}
	
	void pushContext(String uri, String tag, AttributesImpl attrs) {
		Context newContext = new Context(uri, tag, attrs, currentContext);
		if (currentContext != null)
			currentContext.child = newContext;
		currentContext = newContext;
	}
	
	void popContext() {
		currentContext = currentContext.parent;
	}
	
	
	/*
     * implement filter methods
     */
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The character buffer is cleared at each rich-text body, so content does not carry over
		// between documents.
		if (RichTextBodyQName.TEXT.equals(qName)) {
			stringContent.setLength(0);
		}
		// SAX parsers may reuse the Attributes object after startElement returns. A copy is kept
		// so the format tags can later be re-opened with their original attributes.
		addElement(uri, localName, qName, new AttributesImpl(attributes)); // need to make a copy or things can get overwritten

		String empty = ""; //$NON-NLS-1$
		// An embedded artifact is written out in full here. If no P is open, one is opened; then a
		// blank span, a span holding an embedded link, and another blank span follow. Open format
		// tags are closed around this and reopened after. Its end tag produces no output.
		if (isEmbeddedArtifact(qName)) {
    		AttributesImpl writeableAttributes = new AttributesImpl();
    		
    		writeableAttributes.addAttribute(empty, empty, QName.ID.toString(), CDATA, genNextId());
    		if (inPTag == false)
    			super.startElement(uri, localName, XhtmlTextQName.P.getTag(), writeableAttributes);
    		
    		boolean handleFormatElements = false;
    		
    		// This assignment is intentional. It records whether format tags were closed, so that
    		// exactly those tags are reopened afterwards.
    		if (handleFormatElements = openFormatElements())
    			closeFormatElements();
    				
			writeableAttributes = new AttributesImpl();
			super.startElement(uri, localName, XhtmlTextQName.SPAN.getTag(), new AttributesImpl());
			super.characters(EMPTY_CHARS.toCharArray(), 0, EMPTY_CHARS.length());
			super.endElement(uri, localName, XhtmlTextQName.SPAN.getTag());
						
			super.startElement(uri, localName, XhtmlTextQName.SPAN.getTag(), new AttributesImpl());
			writeableAttributes = new AttributesImpl();
    		writeableAttributes.addAttribute(empty, empty, QName.CLASS.toString(), CDATA, EMBEDDED);
    		// Example: a src value of "abc" gives the href "../" + Resources service name +
    		// "/abc".
    		String refUri = new StringBuilder("../") //$NON-NLS-1$
    			.append(Service.Resources.getName())
    			.append("/")
    			.append(attributes.getValue(QName.SRC.toString()))
    			.toString();
    		writeableAttributes.addAttribute(empty, empty, QName.HREF.toString(), CDATA, refUri);
    		writeableAttributes.addAttribute(empty, empty, QName.ID.toString(), CDATA, genNextId());
    		super.startElement(uri, localName, XhtmlTextQName.A.getTag(), writeableAttributes);
    		
    		super.characters(EMPTY_CHARS.toCharArray(), 0, EMPTY_CHARS.length());
			super.endElement(uri, localName, XhtmlTextQName.A.getTag());
  
			super.endElement(uri, localName, XhtmlTextQName.SPAN.getTag());
			super.startElement(uri, localName, XhtmlTextQName.SPAN.getTag(), new AttributesImpl());
			super.characters(EMPTY_CHARS.toCharArray(), 0, EMPTY_CHARS.length());
			super.endElement(uri, localName, XhtmlTextQName.SPAN.getTag());
			
			if (handleFormatElements)
				reOpenFormatElements();
			
			if (inPTag == false)
				super.endElement(uri, localName, XhtmlTextQName.P.getTag());
    	} else if (XhtmlTextQName.IMG.nsEquals(qName)) {
    		/**
    		 * Add an alt attr of: "Embedded image"
    		 * 
    		 * Fix the url.
    		 * 
    		 * Remove these attributes: border, hspace, vspace
    		 */
    		AttributesImpl writeableAttributes = new AttributesImpl(attributes);
    		writeableAttributes.addAttribute(empty, empty, QName.ALT.toString(), CDATA, EMBEDDED_IMAGE);
    		writeableAttributes.addAttribute(empty, empty, QName.ID.toString(), CDATA, genNextId());
			// Example: a src value of "x.png" becomes "../" + WrappedResources service name +
			// "/x.png?accept=none&private".
			String refUri = new StringBuilder("../") //$NON-NLS-1$
				.append(Service.WrappedResources.getName())
				.append("/") //$NON-NLS-1$
				.append(attributes.getValue(QName.SRC.toString()))
				.append(URL_EXT)
				.toString();
			writeableAttributes.setValue(attributes.getIndex(QName.SRC.toString()), refUri);
    		
    		String border = writeableAttributes.getValue(QName.BORDER.toString());
    		String hspace = writeableAttributes.getValue(QName.HSPACE.toString());
    		String vspace = writeableAttributes.getValue(QName.VSPACE.toString());
    		
    		if (border != null)
    			writeableAttributes.removeAttribute(writeableAttributes.getIndex(QName.BORDER.toString()));
    		if (hspace != null)
    			writeableAttributes.removeAttribute(writeableAttributes.getIndex(QName.HSPACE.toString()));
    		if (vspace != null)
    			writeableAttributes.removeAttribute(writeableAttributes.getIndex(QName.VSPACE.toString()));
    		
    		super.startElement(uri, localName, XhtmlTextQName.IMG.getTag(), writeableAttributes);
        } else if (XhtmlTextQName.A.nsEquals(qName)) {
        	// A nested A is not allowed in the output. The open link is closed with placeholder
        	// text, and its href is recorded as an added artifact link. skipNextEndATag makes the
        	// next input end tag for A be dropped, so the count of end tags still matches.
        	if (inATag)
        	{
        		super.characters(Messages.XhtmlXMLFilter_unknownLinkText.toCharArray(), 0, Messages.XhtmlXMLFilter_unknownLinkText.length());
    			super.endElement(uri, localName, XhtmlTextQName.A.getTag());
    			skipNextEndATag++;
    			this.getMigrationResource().addThisDelta(ResourceDelta.resourceArtifactLinkAdded, lastAHref);
    			lastAHref = null;
        	}
        	
    		AttributesImpl writeableAttributes = new AttributesImpl(attributes);
    		writeableAttributes.addAttribute(empty, empty, QName.ID.toString(), CDATA, genNextId());
    		
    		// Fix the url in HREF
    		lastAHref = attributes.getValue(QName.HREF.toString());
    		if (lastAHref != null) {
    			String fixedUrl = urlFixer.fixUrl(lastAHref);
    			writeableAttributes.setValue(attributes.getIndex(QName.HREF.toString()), fixedUrl);
    		}
        	
        	super.startElement(uri, localName, XhtmlTextQName.A.getTag(), writeableAttributes);
        	inATag = true;
        } else if (isListTag(qName)) {
        	// Every input list and LI carries rrclistlevel. A missing or non-numeric value makes
        	// parseInt throw. The attribute is removed before output.
        	int thisNestLevel = Integer.parseInt(attributes.getValue(RRCLISTLEVEL));
        	AttributesImpl writeableAttributes = new AttributesImpl(attributes);
        	writeableAttributes.removeAttribute(writeableAttributes.getIndex(RRCLISTLEVEL));

        	if (!inList()) {
    			// Lists cannot sit inside P in the output. The open P is closed here and reopened
    			// once all lists have ended.
    			if (findElement(XhtmlTextQName.P.getTag(), null) != null) {
    				// End P tag to start list
    				super.endElement(uri, localName, XhtmlTextQName.P.getTag());
    				reopenPtag = true; // hack flag to be able to re-open P tag when all lists ended
    				inPTag = false;
    			}
    			
    			currentNestLevel = thisNestLevel;
    				
        		if (XhtmlTextQName.OL.nsEquals(qName)) {
        			writeableAttributes.addAttribute(uri, localName, QName.START.toString(), CDATA, "1");
        			writeableAttributes.addAttribute(uri, localName, QName.STYLE.toString(), CDATA, 
        				QName.LIST_STYLE_TYPE + ":" + olBulletTypes[currentNestLevel % 3] + ";");
        		}
        		
        		pushContext(uri, qName, writeableAttributes);
        		currentContext.nestLevel = currentNestLevel;
        		currentContext.numEndTagsExpected++;
        		super.startElement(uri, localName, qName, writeableAttributes);
        	} else {
        		/* NOTE: whenever pushContext() is called, there should be a corresponding closeAllContexts() to ensure balance
        		 * methods in this chunk of code. pushContext() should always be called after a start tag has been
        		 * otherwise there won't be a corresponding call to super.endTag() later on, and the document will be broken!
        		 */
	        	if (currentContextIsList()) {
	           		AttributesImpl liAttributes = new AttributesImpl();
	        		liAttributes.addAttribute("", "", QName.ID.toString(), CDATA, genNextId());
	
	        		pushContext("", XhtmlTextQName.LI.getTag(), liAttributes);
	        		currentContext.nestLevel = currentNestLevel;
	        		currentContext.inserted = true;
	        		super.startElement("", localName, XhtmlTextQName.LI.getTag(), liAttributes);
	        		
	        		currentNestLevel = thisNestLevel;
	        		if (XhtmlTextQName.OL.nsEquals(qName)) {
	        			writeableAttributes.addAttribute(uri, localName, QName.START.toString(), CDATA, "1");
	        			writeableAttributes.addAttribute(uri, localName, QName.STYLE.toString(), CDATA, 
	        				QName.LIST_STYLE_TYPE + ":" + olBulletTypes[currentNestLevel % 3] + ";");	        			
	        		}
	        		
	        		pushContext(uri, qName, writeableAttributes);
	        		currentContext.nestLevel = currentNestLevel;
	        		currentContext.numEndTagsExpected++;
	        		super.startElement(uri, localName, qName, writeableAttributes);
	        	} else if (XhtmlTextQName.LI.nsEquals(currentContext.tag)) {
	        		// A list at the same or a shallower level inside an LI is merged into an
	        		// existing open list, so only the expected end-tag count grows. It is written
	        		// as a new element only when no match exists.
	        		if (thisNestLevel <= currentContext.nestLevel) {
	        			if (!incrementEndTagExpected(qName, thisNestLevel)) {
	        				super.startElement(uri, localName, qName, writeableAttributes);
	        				pushContext(uri, qName, writeableAttributes);
	        				currentContext.nestLevel = thisNestLevel;
	        				currentContext.numEndTagsExpected++;
	        			}
	        		} else if (thisNestLevel > currentContext.nestLevel) {
	        			currentNestLevel = thisNestLevel;
		        		if (XhtmlTextQName.OL.nsEquals(qName)) {
		        			writeableAttributes.addAttribute(uri, localName, QName.START.toString(), CDATA, "1");
		        			writeableAttributes.addAttribute(uri, localName, QName.STYLE.toString(), CDATA, 
		        				QName.LIST_STYLE_TYPE + ":" + olBulletTypes[currentNestLevel % 3] + ";");	        			
		        		}
		        		
		        		pushContext(uri, qName, writeableAttributes);
		        		currentContext.nestLevel = currentNestLevel;
		        		currentContext.numEndTagsExpected++;
		        		super.startElement(uri, localName, qName, writeableAttributes);	
	        		}
	        	}
        	}
        } else if (XhtmlTextQName.LI.nsEquals(qName) && (currentContext == null)) {
        	// LI tag without containing list, ignore
        } else if (XhtmlTextQName.LI.nsEquals(qName)) {
        	int thisNestLevel = Integer.parseInt(attributes.getValue(RRCLISTLEVEL));
        	AttributesImpl writeableAttributes = new AttributesImpl(attributes);
        	writeableAttributes.removeAttribute(writeableAttributes.getIndex(RRCLISTLEVEL));
        	
        	// An LI at the same level closes the previous sibling LI. A shallower LI closes all
        	// deeper contexts first. Both happen only once the current LI's own end tag has been
        	// seen, because LI end tags are not written when they arrive.
        	if (XhtmlTextQName.LI.nsEquals(currentContext.tag) && (thisNestLevel == currentContext.nestLevel) && currentContext.numEndTagsSeen == currentContext.numEndTagsExpected) {
        		super.endElement(uri, localName, XhtmlTextQName.LI.getTag());
        		popContext();
        	} else if (XhtmlTextQName.LI.nsEquals(currentContext.tag) && (thisNestLevel < currentContext.nestLevel) && (currentContext.numEndTagsSeen == currentContext.numEndTagsExpected)) {
        		closeContextsUpToLevel(thisNestLevel);
        	} else if (currentContextIsList()) {
        		// Must be first li tag in list; do nothing.
        		int nestLevel = currentContext.nestLevel;
        	}
        	
    		pushContext(uri, qName, writeableAttributes);
    		currentContext.nestLevel = thisNestLevel;
    		currentContext.numEndTagsExpected++;
    		super.startElement(uri, localName, qName, writeableAttributes);
        } else if (isPTag(qName)) {
        	/*
        	 * For p tags, ids that have already been seen are replaced by newly generated ones.
        	 */
        	String id = attributes.getValue(QName.ID.toString());
       	
        	AttributesImpl writeableAttributes = new AttributesImpl(attributes);
        	
        	if (id == null) {
        		// If we've got no id, then just pass-through.
        		super.startElement(uri, localName, qName, writeableAttributes);
        	} else {
	        	// Only the first use of a P id is kept. Later duplicates get a generated id, and
	        	// an element without an id passes through unchanged.
	        	if (pTagIds.contains(id)) {
	        		// Duplicate id, re-write it.
	        		writeableAttributes.setValue(attributes.getIndex(QName.ID.toString()), genNextId());
	        	} else {
	        		pTagIds.add(id);
	        	}     		
	        	
	        	super.startElement(uri, localName, qName, writeableAttributes);
        	}
        	inPTag = true;
        } else if (XhtmlTextQName.TABLE.nsEquals(qName)) {
            super.startElement(uri, localName, qName, attributes);
        } else if (XhtmlTextQName.TR.nsEquals(qName) ) {
        	// A TR outside a table becomes UL, so that a stray TD inside it can become LI. Inside
        	// a P the tag is dropped, because P may not hold lists.
        	if (findElement(XhtmlTextQName.TABLE.getTag(), null) != null)
                super.startElement(uri, localName, qName, attributes);
        	else if (findElement(XhtmlTextQName.P.getTag(), null) == null)
        		super.startElement(uri, localName, XhtmlTextQName.UL.getTag(), attributes);
        	// else discard tag
        } else if (XhtmlTextQName.TD.nsEquals(qName)) {
        	Element tableElem = findElement(XhtmlTextQName.TABLE.getTag(), null);
        	Element rowElem = findElement(XhtmlTextQName.TR.getTag(), tableElem);
        	Element dataElem = findElement(XhtmlTextQName.TD.getTag(), rowElem);
        	boolean inTable = (tableElem != null) && (rowElem != null);

        	// If we are currently inside another td element of this table, don't do this; otherwise, pass through
        	if (dataElem == null) {
            	/* NOTE: whenever pushStackContext() is called, there should be a corresponding call to popStackContext() to ensure balance
            	 * methods in this chunk of code. pushContext() should always be called after a start tag has been written to super() 
            	 * otherwise there won't be a corresponding call to super.endTag() later on, and the document will be broken!
            	 */
            	if (inTable) {
	        		pushStackContext();
	        		super.startElement(uri, localName, qName, attributes);
            	} else if (findElement(XhtmlTextQName.P.getTag(), null) == null)
            		super.startElement(uri, localName, XhtmlTextQName.LI.getTag(), attributes);
            	else
            		super.startElement(uri, localName, qName, attributes);
        	}
        } else if (XhtmlTextQName.SPAN.nsEquals(qName)) {
        	inSpanTag = true;
            /**
             * Replace Font.
             * Here are a list of supported values: Arial, Comic Sans MS, Courier New, Georgia, Lucida Sans Unicode, Tahoma, Times New Roman, Trebuchet MS, Verdana.
             */
        	String style = attributes.getValue(QName.STYLE.toString());
        	boolean replacedFontFamily = false;
            String [] styleAttrs = null;
        	if (style != null) {
        		//param style - "color: rgb(187, 138, 0); text-decoration: line-through; font-family: arial, sans-serif; font-size: 12px;"
        		styleAttrs = style.split(";");
        		for (int i=0; i<styleAttrs.length; i++) {
        			String [] attrValuePair = styleAttrs[i].split(":");
        			if (QName.FONT_FAMILY.equals(attrValuePair[0])) {
        				String replaceFont = replaceFontFamily(attrValuePair[1]);
        				if (replaceFont != null) {
        					styleAttrs[i] = attrValuePair[0] + ":" + replaceFont; // replacing the font value.
        					replacedFontFamily = true;
        				}
        			}     			
        		}
        	}
    		AttributesImpl writeableAttrs = new AttributesImpl(attributes);
    		if (replacedFontFamily) {
    			String newStyle = "";
    			for (int i=0; i<styleAttrs.length; i++) {
    				newStyle = newStyle + styleAttrs[i] + ";";
    			}
    			if (newStyle.length() > 0) {
    				writeableAttrs.setValue(attributes.getIndex(QName.STYLE.toString()), newStyle);
    			}
    		}        		
			spanAttrs = new AttributesImpl(writeableAttrs);
            super.startElement(uri, localName, qName, writeableAttrs);        	  
        } else
            super.startElement(uri, localName, qName, attributes);
    }
	
	/**
	 * Returns null when the value, lowercased, exactly matches a listed font, meaning the value is
	 * kept. Otherwise it returns Arial. A font list such as "arial, sans-serif" does not match, so
	 * it is replaced.
	 */
	private String replaceFontFamily(String value) {
		boolean canUseFont = false;
		for (String white : font_whitelist) {
			if (value.toLowerCase().equals(white)) {
				canUseFont = true;
				break;
			}
		}
		return canUseFont ? null : DEFAULT_FONT;
	}

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
    	if (isEmbeddedArtifact(qName)) {
    		// embedded artifacts are written completely on their start tag
    	} else if(RRC20toRRS30MigrationDelegate.XhtmlTextQName.A.nsEquals(qName)) {
    		// need to close <a><a/></a>, (unknown link text must be added)
    		if (skipNextEndATag > 0)
    			skipNextEndATag--;
    		else
    			super.endElement(uri, localName, XhtmlTextQName.A.getTag());
    		inATag = false;
    	} else if (isListTag(qName)) {
    		// The level count drops on every list end tag, including merged lists whose start tag
    		// added nothing. currentNestLevel is only used for new levels, which are set again
    		// from rrclistlevel.
    		currentNestLevel--;
    		
        	/* NOTE: whenever pushContext() is called, there should be a corresponding call to popContext() to ensure balance
        	 * methods in this chunk of code. pushContext() should always be called after a start tag has been written to super() 
        	 * otherwise there won't be a corresponding call to super.endTag() later on, and the document will be broken!
        	 */
    		incrementEndTagSeen(qName);
    		// List output is closed only when the whole list tree has ended in the input. Merged
    		// and inserted elements then get their end tags written together, in the correct
    		// order.
    		if (allEndTagsSeen()) {
	    		closeAllContexts();
	    		
	    		if (reopenPtag) {
	    			reopenPtag = false;
	    			super.startElement(uri, localName, XhtmlTextQName.P.getTag(), new AttributesImpl());
	    			inPTag = true;
	    		}
    		}
    	} else if (XhtmlTextQName.LI.nsEquals(qName) && (currentContext == null)) {
        	// LI tag outside of a list context, ignore
    	} else if (XhtmlTextQName.LI.nsEquals(qName)) {
    		// now we handle LI's when we see lists begin/end and the numEndTagSeen/numEndTagsExpected
    		incrementEndTagSeen(qName);
    	} else if (isPTag(qName)) {
    		super.endElement(uri, localName, qName);
    		inPTag = false;
    	} else if (XhtmlTextQName.SPAN.nsEquals(qName)) {
    		inSpanTag = false;
    		spanAttrs = null;
            super.endElement(uri, localName, qName);
    	} else if (XhtmlTextQName.TABLE.nsEquals(qName)) {
    		super.endElement(uri, localName, qName);
    	} else if (XhtmlTextQName.TR.nsEquals(qName)) {
        	if (findElement(XhtmlTextQName.TABLE.getTag(), null) != null)
                super.endElement(uri, localName, qName);
        	else if (findElement(XhtmlTextQName.P.getTag(), null) == null)
        		super.endElement(uri, localName, XhtmlTextQName.UL.getTag());
        	// else discard tag
    	} else if (XhtmlTextQName.TD.nsEquals(qName)) {
        	Element tableElem = findElement(XhtmlTextQName.TABLE.getTag(), null);
        	Element rowElem = findElement(XhtmlTextQName.TR.getTag(), tableElem);
        	Element dataElem = findElement(XhtmlTextQName.TD.getTag(), rowElem);
            boolean inTable = (tableElem != null) && (rowElem != null);

        	// If we are currently inside another td element of this table, don't do this; otherwise, pass through
        	if (dataElem == null) {
	        	// popStackContext is called only when the TD being ended is the current element.
	        	// This keeps it paired with the pushStackContext from the start tag.
	        	if (inTable && matchCurrentElement(qName)) {
	        		popStackContext();
	        		super.endElement(uri, localName, qName);
	        	} else if (findElement(XhtmlTextQName.P.getTag(), null) == null)
            		super.endElement(uri, localName, XhtmlTextQName.LI.getTag());
		    	else
		    		super.endElement(uri, localName, qName);
        	}
    	} else {
            super.endElement(uri, localName, qName);
    	}
    	
    	// The element chain is popped last, so the tests above still see the ending tag and its
    	// ancestors.
    	removeElement();
    }


    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
     */
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
    }

	/**
	 * The next unique id.
	 */
	private String genNextId() {
		nextId++;
		return new StringBuilder("_").append(nextId.toString()).toString(); //$NON-NLS-1$
	}
	
	/**
	 * Determine if element is an embedded artifact element.
	 */
	private boolean isEmbeddedArtifact(final String qName) {
		return (RRC20toRRS30MigrationDelegate.RichTextBodyQName.RICHTEXT.equals(qName) || 
				RRC20toRRS30MigrationDelegate.RichTextBodyQName.DETAILS.equals(qName) ||
				RRC20toRRS30MigrationDelegate.RichTextBodyQName.DIAGRAM.equals(qName) ||
				RRC20toRRS30MigrationDelegate.RichTextBodyQName.COLLECTION.equals(qName) ||
				RRC20toRRS30MigrationDelegate.RichTextBodyQName.STORY.equals(qName));
	}
}
