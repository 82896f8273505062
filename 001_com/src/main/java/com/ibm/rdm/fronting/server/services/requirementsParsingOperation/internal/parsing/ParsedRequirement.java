/*
 * Holds one requirement cut out of a parsed XHTML source, together with the tree of requirements
 * nested under it. A node is built with a DOM Range started before a source node. The range is
 * closed by setEndBefore or setEndAfter, and extract then moves the covered nodes into the node's
 * own content. When a node has no range, those three calls pass to its last child, so calls on a
 * container reach the most recently opened descendant. handleEmptyRequirementsAndExcluded prunes
 * the finished tree, review comments are stored once on the root, and externalization writes
 * content and comments as XHTML strings that getContent re-parses lazily.
 */
package com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.parsing;

import com.google.common.collect.Lists;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.services.requirementsParsingOperation.internal.ParserConfiguration;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;

public final class ParsedRequirement implements Externalizable {

	private static final long serialVersionUID = 1L;

	private String title;
	
	/**
	 * Either a DocumentFragment (from the Node constructor or extract) or an element (the no-arg
	 * constructor's empty div, or the re-parsed wrapper div after deserialization); null while a
	 * range is still open.
	 */
	private Node content;
	
	private List<ParsedRequirement> children = new ArrayList<ParsedRequirement>(); 
	
	/**
	 * Set only between the start-node constructor and extract; toString falls back to it while
	 * content is null.
	 */
	private Range range;
	
	private ParsedRequirement parent;
	
	private String typeURI;
	
	private String src;
	
	private Boolean isEmbeddedArtifact = Boolean.FALSE;
	
	/**
	 * Element whose xhtml:comment descendants are the review comments; non-root nodes read only
	 * the root's value.
	 */
	private Element comments = null;
	
	private String boundArtifact;
	
	private transient ParserConfiguration.KeywordConfig keyword;
	private transient ParserConfiguration.DelimiterConfig dc;
	/**
	 * When set, getCommentList returns this list instead of searching comments.
	 */
	private transient List<Element>commentListTmp;
	private transient boolean inPersistStage =  false;
	private String srcName;
	/**
	 * Set by readExternal and consumed once by getContent, which re-parses domString and then
	 * clears both.
	 */
	private boolean isSerialized = false;
	private String domString;
	
	/**
	 * Externalizable deserialization calls this public no-arg constructor; the empty XHTML div it
	 * creates supplies the document that readExternal adopts comments into.
	 */
	public ParsedRequirement() {
		try {
			Document d = XMLUtil.createDocument("http://www.w3.org/1999/xhtml", "div");
			this.content = d.getDocumentElement();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public ParsedRequirement(ParsedRequirement parent, Node start) {
		this.parent = parent;
		if (start != null) {
			// The cast needs a DOM implementation that supports Level 2 Traversal-Range.
			this.range = ((DocumentRange)(start.getOwnerDocument())).createRange();
			this.range.setStartBefore(start);
			this.src = (String)start.getUserData("src");
			// Null when the start node carries no such user data; getIsEmbeddedArtifact treats
			// null as false.
			this.isEmbeddedArtifact = (Boolean)start.getUserData("isEmbeddedArtifact");
		}
	}
	
	public ParsedRequirement(Node c)
	{
		try {
			Document d = XMLUtil.createDocument("http://www.w3.org/1999/xhtml", "div");
			this.content = d.getDocumentElement();			
			// A fragment whose only child is a div has that wrapper dropped: for example, a
			// fragment holding div containing two p elements leaves the two p clones under
			// content.
			if (c.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE && c.getFirstChild() == c.getLastChild() && "div".equals(c.getFirstChild().getNodeName())) {
				Range r = ((DocumentRange)(c.getOwnerDocument())).createRange();					
				r.setStartBefore(c.getFirstChild().getFirstChild());
				r.setEndAfter(c.getFirstChild().getLastChild());
				this.content.appendChild(d.adoptNode(r.cloneContents()));
			}
			else {
				this.content.appendChild(d.adoptNode(c));
			}
			
			// Moves everything back out of the temporary div, so content ends up a
			// DocumentFragment with no wrapper element.
			Range r = ((DocumentRange)(this.content.getOwnerDocument())).createRange();
			r.setStartBefore(this.content.getFirstChild());
			r.setEndAfter(this.content.getLastChild());
			this.content = r.extractContents();
			
		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setParent(ParsedRequirement parent) {
		this.parent = parent;
	}
	
	public String getSrc() {
		return src;
	}
	
	public ParsedRequirement setSrc(String src) {
		this.src = src;
		return this;
	}
	
	public boolean getIsEmbeddedArtifact() {
		return Boolean.TRUE.equals(isEmbeddedArtifact);
	}
	
	public void setType(String typeURI) {
		this.typeURI = typeURI;
	}

	public String getType() {
		return this.typeURI;
	}

	public String getBoundArtifact() {
		return boundArtifact;
	}

	public void setBoundArtifact(String boundArtifact) {
		this.boundArtifact = boundArtifact;
	}
	
	public ParsedRequirement getParent() {
		return this.parent;
	}
	
	/**
	 * With no open range, the call goes to the last child and recurses down, closing the deepest
	 * open requirement; a node with neither a range nor children ignores it.
	 */
	public void setEndBefore(Node end) {
		if (this.range == null) {
			if (!children.isEmpty()) {
				children.get(children.size() -1 ).setEndBefore(end);
			}
		}
		else {
			this.range.setEndBefore(end);
		}
	}

	public void setEndAfter(Node end) {
		if (this.range == null) {
			if (!children.isEmpty()) {
				children.get(children.size() -1 ).setEndAfter(end);
			}
		}
		else {
			this.range.setEndAfter(end);
		}		
	}

	private Range getRange() {
		return this.range;
	}
	
	public void extract() {
		if (this.range == null) {
			if (!children.isEmpty()) {
				children.get(children.size() -1 ).extract();
			}
		}
		else {
			Document d = XMLUtil.createDocument("http://www.w3.org/1999/xhtml", "div");
			// extractContents removes the covered nodes from the source document; clearing range
			// afterwards makes later extract and setEnd calls on this node go to its last child.
			this.content = d.adoptNode(this.getRange().extractContents());
			this.range = null;
		}
	}
	
	public boolean isEmpty() {		
		String text = this.content.getTextContent();
		// Whitespace and non-breaking spaces do not count as text.
		boolean textEmpty = (text == null || text.trim().replace("\u00A0", "").length() == 0) ;
		
		// If there are no embedded artifact links, then it is empty
		if(textEmpty){
			// Embedded artifact links count as content even when there is no text.
			NodeList embeddedNodes = XPathParser.findNodes("//xhtml:a[@class = 'embedded']", this.content);
			textEmpty = (embeddedNodes.getLength() == 0);
		}
		
		// look for comments. If it has one, then it isn't considered empty.
		if (textEmpty && (!anElementHasAComment(this.content))) {
			return true;
		} 
		return false;
	}

	private boolean anElementHasAComment(Node content2) {

		// Any element with an id that some comment targets by forRichTextId or containerId makes
		// the requirement non-empty.
		List<Element> contentElements = XPathParser.findNodesAsList("//*[@id]", content2, XPathParser.RRCXMLNamespace.RRC);
		for (Element currentElement : contentElements) {
			Collection<Element> elements = null;
			String currentElementID = currentElement.getAttribute("id");
			elements = (Collection<Element>)getCommentForRichTextId(currentElementID);
			if (elements != null && elements.size() > 0) {
				return true;
			}
		}
		
		// If there were no elements with comments, return false.
		return false;
	}

	/**
	 * Children are handled before their parent, so a parent is judged after its subtree has been
	 * pruned; the loop walks an array snapshot because the recursive calls remove and insert
	 * entries in the live child lists.
	 */
	public static void handleEmptyRequirementsAndExcluded(ParsedRequirement currentParsedRequirement, boolean replaceEmptyParentWithChildren, boolean isRecursive, ParserConfiguration config) {

		// Recurse to look for empty parsed Requirements.
		if (isRecursive == true) {
			Object[] currentChildRequirementsObjectArray = currentParsedRequirement.getChildren().toArray();
			for (int i = 0; i < currentChildRequirementsObjectArray.length; i++) {
				ParsedRequirement currentChildRequirement = (ParsedRequirement) currentChildRequirementsObjectArray[i];
				handleEmptyRequirementsAndExcluded(currentChildRequirement, replaceEmptyParentWithChildren, isRecursive, config);
			}
		}
		
		// If it is an empty parsed requirement and it is not an exclude, then handle the parsed requirement.
		if ((currentParsedRequirement != null) && (currentParsedRequirement.isEmpty() && (!"http://www.ibm.com/xmlns/rdm/types#EXCLUDE".equals(currentParsedRequirement.getType())))) {
			//  Empty parent behavior: optionally replace with children
			ParsedRequirement parentRequirement = (ParsedRequirement) currentParsedRequirement.getParent();

			// A root (no parent) is never removed or spliced.
			if (parentRequirement != null) {
				// Splices the children into the removed node's slot. Example: parent children [A,
				// E, B], with E empty and holding [x, y]; removeChild returns 1 and leaves [A, B],
				// then x goes in at 1 and y at 2, giving [A, x, y, B].
				if (replaceEmptyParentWithChildren && currentParsedRequirement.getChildren().size() > 0) {
					int childPosition = parentRequirement.removeChild(currentParsedRequirement);
					List<ParsedRequirement> parentsChildrenReqs = parentRequirement.getChildren();
					currentParsedRequirement.setContent(null);
					List<ParsedRequirement> children = currentParsedRequirement.getChildren();
					for(ParsedRequirement currentRequirement : children){
						currentRequirement.setParent(parentRequirement);
						parentsChildrenReqs.add(childPosition, currentRequirement);
						childPosition++;
					}					
				} //  Otherwise, delete the current ParsedRequirement only if it has no children
				else if (!(currentParsedRequirement.getChildren().size()==0)){

				} 
				else {
					// Only an empty leaf is deleted; an empty node with children is kept when
					// replaceEmptyParentWithChildren is false.
					parentRequirement.removeChild(currentParsedRequirement);
				}
			}
	
			// Exclude behavior
		} else if ((currentParsedRequirement != null) && 
				("http://www.ibm.com/xmlns/rdm/types#EXCLUDE".equals(currentParsedRequirement.getType()))){
			// An EXCLUDE node is removed whether or not it is empty, and its children are always
			// spliced into its place, whatever the flag says.
			ParsedRequirement parentRequirement = (ParsedRequirement) currentParsedRequirement.getParent();

			if (parentRequirement != null) {
				if (!(currentParsedRequirement.getChildren().size() > 0)){
					parentRequirement.removeChild(currentParsedRequirement);
				} 
				else {
					//  Otherwise, just delete the current ParsedRequirement (exclude node) but keep children.
					int childPosition = parentRequirement.removeChild(currentParsedRequirement);
					List<ParsedRequirement> parentsChildrenReqs = parentRequirement.getChildren();
					// The excluded node's content is dropped; only its children survive.
					currentParsedRequirement.setContent(null);
					List<ParsedRequirement> children = currentParsedRequirement.getChildren();
					for(ParsedRequirement currentRequirement : children){
						currentRequirement.setParent(parentRequirement);
						parentsChildrenReqs.add(childPosition, currentRequirement);
						childPosition++;
					}					
				} 
			}
		}	
	}
	
	/**
	 * Depth-first pre-order, because children are pushed to the front of the work list. Example:
	 * reqs [A, B] with A having children [A1, A2] gives A, A1, A2, B.
	 */
	public static List<ParsedRequirement> getDocumentOrderOfParsedRequirements(Collection<ParsedRequirement> reqs) {
				
		List<ParsedRequirement> inOrder = Lists.newArrayList();
		List<ParsedRequirement> req = Lists.newLinkedList(reqs);
		while(!req.isEmpty()) {
			ParsedRequirement r = req.remove(0);
			inOrder.add(r);
			req.addAll(0, r.getChildren());
		}
		
		return inOrder;
		
	}
	
	public List<ParsedRequirement> getChildren() {
		return getChildren(false);
	}
	
	/**
	 * The deep walk is breadth-first: children are appended to the end, so [A, B] with A having
	 * child A1 gives A, B, A1. The non-deep form returns the live list, and
	 * handleEmptyRequirementsAndExcluded relies on that to insert children.
	 */
	public List<ParsedRequirement> getChildren(boolean deep) {
		if (deep) {
			ArrayList<ParsedRequirement>all = new ArrayList<ParsedRequirement>();
			ArrayList<ParsedRequirement>tmp = new ArrayList<ParsedRequirement>(getChildren());
			while( !tmp.isEmpty()) {
				ParsedRequirement r = tmp.remove(0);
				all.add(r);
				tmp.addAll(r.getChildren());
			}
			
			return all;
		}
		else {
			return children;
		}
	}
	
	/**
	 * The child must be in the list; otherwise indexOf gives -1 and remove(-1) throws
	 * IndexOutOfBoundsException.
	 */
	public int removeChild(ParsedRequirement child) {		
		int i = this.children.indexOf(child);		
		ParsedRequirement c = this.children.remove(i);
		if (c != null) {
			c.setParent(null);			
		}
	
		return i;

	}
	
	/**
	 * Sets the back-link before inserting so parent and child stay consistent.
	 */
	public void addChild(int index, ParsedRequirement child) {
		child.setParent(this);
		this.children.add(index, child);
	}
	
	public void addAllChildren(int index, List<ParsedRequirement> newChildren) {
		for (ParsedRequirement c: newChildren) {
			c.setParent(this);
		}
		this.children.addAll(index, newChildren);
	}

	/**
	 * The deep count sums the descendants' own counts only; this node's content is not included.
	 */
	public int getImages(boolean deep) {
		
		if (deep) {
			int images = 0;
			List<ParsedRequirement> reqs = getChildren(deep);
			for (ParsedRequirement parsedRequirement : reqs) {
				images += parsedRequirement.getImages(false);
			}
			
			return images;
		}
		else {
			return XPathParser.findNodes("//xhtml:embeddedImage", getContent()).getLength();
		}
	}
	
	/**
	 * After deserialization the content is parsed from domString on the first call only; later
	 * calls return the cached node.
	 */
	public Node getContent() {
		if (isSerialized && domString != null){
			Document doc = XMLUtil.parse(new StringReader(domString), true);
			domString = null;
			// content becomes the wrapper div that writeExternal placed around the cloned content,
			// not the original fragment.
			content =  doc.getDocumentElement();
			isSerialized = false;
			inPersistStage =  true;
			return content;
		} else 
		    return content;
	}
	
	private static final List<String>xhtmlHeadingNodeList = Arrays.asList("h1","h2","h3","h4","h5","h6");
	private static final List<String>fakexhtmlHeadingNodeList = Arrays.asList("h7","h8","h9");
	
	/**
	 * True only for exactly one child node that is an XHTML h1 to h6 element, or h7 to h9 when
	 * parsing to a module. Names are compared by node name, so a prefixed element or a surrounding
	 * whitespace text node makes the result false.
	 */
	public boolean isContentNodeAHeading(boolean isParsingToModule) {
		boolean isHeading = false;
		Node content = this.getContent();
		Node firstChild = content.getFirstChild();
		int numberChildren = content.getChildNodes().getLength();
		
		// A single XHTML heading element; h7-h9 also count when parsing to a module.
		if(firstChild != null && firstChild.getNodeType() == Node.ELEMENT_NODE &&
		   (numberChildren == 1) &&
		   (xhtmlHeadingNodeList.contains(firstChild.getNodeName()) ||
		    (isParsingToModule && fakexhtmlHeadingNodeList.contains(firstChild.getNodeName()))) &&
		   XmlNamespaces.XHTML.getURL().equals(firstChild.getNamespaceURI())) {
			isHeading = true;
		}
		
		return isHeading;
	}
	
	public String getTitle() {
		return title;
	}
	

	/**
	 * Reads fields in exactly the order writeExternal wrote them, so the two methods must change
	 * together.
	 */
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		src = (String) in.readObject();
		isEmbeddedArtifact = (Boolean) in.readObject();
		parent = (ParsedRequirement) in.readObject();
		children = (List<ParsedRequirement>) in.readObject();
		typeURI = (String) in.readObject();
		boundArtifact = (String) in.readObject();
		isSerialized = in.readBoolean();
		// A value of 1 means a serialized content string follows; with 0, content stays the
		// constructor's empty div.
		int num = in.readInt();
		if(num > 0 ) {
			domString = (String)in.readObject();
		}
        String comentsString = (String)in.readObject();
        if (comentsString !=  null){
		    comments = XMLUtil.parse(new StringReader(comentsString), true).getDocumentElement();
		    // The parsed root is the wrapper div written by writeExternal; its first child is the
		    // original comments element.
		    comments = (Element) comments.getOwnerDocument().getDocumentElement().getFirstChild();
		    // content here is still the no-arg constructor's div, since getContent has not
		    // re-parsed yet.
		    content.getOwnerDocument().adoptNode(comments);
        }
       
        srcName = (String)in.readObject();
	}
	
	
	
	/**
	 * Writing parent and children pulls the whole reachable tree into the stream. title, the
	 * configs, commentListTmp and inPersistStage are not written, so they come back as null or
	 * false.
	 */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(src);
		out.writeObject(isEmbeddedArtifact);
		out.writeObject(parent);
		out.writeObject(children);
		out.writeObject(typeURI);
		out.writeObject(boundArtifact);
		// Always true, so every deserialized node re-parses domString on its first getContent
		// call.
		out.writeBoolean(true);
		
	
		// Content is deep-cloned under a new div, so serializing leaves the live tree unchanged.
		if (content != null && content.getChildNodes().getLength() != 0) {
			out.writeInt(1);
			Node root;
			root = content.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "div");
			root.appendChild(content.cloneNode(true));

			String domString = XMLUtil.serializeXHTML(root);
			out.writeObject(domString);
		}
		else {
			out.writeInt(0);
		}
		if (this.comments == null){
			  out.writeObject(null);
		}
		else{
		    Node root;
		    root = content.getOwnerDocument().createElementNS("http://www.w3.org/1999/xhtml", "div");
		    // adoptNode moves the comments element into content's document before it is cloned
		    // under the wrapper.
		    root.getOwnerDocument().adoptNode(comments);
		    root.appendChild(comments.cloneNode(true));
		    String contentString = XMLUtil.serializeXHTML(root);
		    out.writeObject(contentString);
		}
		out.writeObject(this.srcName);		
		
	}

	
	public void setComments(Element comments) {
		this.comments = comments;
	}

	public void setCommentsListTmp(List<Element> elements) {
		this.commentListTmp = elements;
	}

	/**
	 * Precedence: this node's temporary list, then, at the root, its comments element; otherwise
	 * the root's temporary list, then the root's comments element, so the whole tree shares one
	 * comment set.
	 */
	public List<Element> getCommentList() {
		
		if(this.commentListTmp != null) {
			return this.commentListTmp;
		}
	
		if(getParent() == null){
			if (comments == null){
				return Collections.emptyList();
			} else {
		    return XPathParser.nodeListToList(XPathParser.findNodes("//xhtml:comment", comments));
			}
		}
		
		// Get the most parent requirement
		ParsedRequirement parent = getParent();
		ParsedRequirement p;
		// Climbs parent links to the root of the tree.
		while ((p = parent.getParent()) != null)
		{
			parent=p;
		}
		if (parent.commentListTmp != null) {
			return parent.commentListTmp;
		}
		if (parent.comments == null) {
			return Collections.emptyList();
		} else {
		    return XPathParser.nodeListToList(XPathParser.findNodes("//xhtml:comment", parent.comments));
		}
	}

	// We find the comments by looking at the attribute "forRichTextId" or "containerId" (same as the "id" attribute on the element itself).
	// If this id is equal to the id attribute that is in the comment, then 
	// we should add this comment and return it. If there is no match, return an empty collection.
	public Collection<Element> getCommentForRichTextId(String richTextId) {
		
		// Returns null for a null id, and otherwise a possibly empty list; the else branch adds a
		// comment at most once even when both attributes match.
		Collection<Element> rElements = new ArrayList<Element>();
		
		if (richTextId == null) {
			return null;
		}
		
		Collection<Element> elements = getCommentList();
		
		for (Element element : elements) {
			if (richTextId.equals(element.getAttribute("forRichTextId"))) {
				rElements.add(element);
			} else {
				// Some comments reference "containerId" instead of forRichTextId.
			    if (richTextId.equals(element.getAttribute("containerId"))) {
				    rElements.add(element);
				}
			}
		}		
		return rElements;
	}
		
	
	/**
	 * Prefers extracted content, then the still-open range's cloned contents, and returns "empty"
	 * when neither exists.
	 */
	@Override
	public String toString() {
		if (content != null) {
			return XMLUtil.serializeXHTML(content);			
		}
		else if (this.range != null){
			return XMLUtil.serializeXHTML(this.range.cloneContents());
		}
		return "empty";
	}
	
	public void setKeywordConfig(ParserConfiguration.KeywordConfig keyword) {
		this.keyword = keyword;
	}
	
	public void setDelimeterConfig(ParserConfiguration.DelimiterConfig dc) {
		this.dc = dc;
	}

	public ParserConfiguration.KeywordConfig getKeywordConfig() {
		return this.keyword;
	}
	
	public ParserConfiguration.DelimiterConfig getDelimeterConfig() {
		return this.dc;
	}
	
	public String getSourceName() {
		return srcName;
	}
	
	public void setSourceName(String name) {
		srcName  = name;
	}
	public void setContent(Node c)
	{
		this.content = c;
	}

}
