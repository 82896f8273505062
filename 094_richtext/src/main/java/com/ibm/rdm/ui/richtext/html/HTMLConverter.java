package com.ibm.rdm.ui.richtext.html;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.richtext.model.ListItem;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.richtext.model.Table;
import com.ibm.rdm.richtext.model.TableColumn;
import com.ibm.rdm.richtext.model.TableData;
import com.ibm.rdm.richtext.model.TableRow;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.richtext.RichTextPlugin;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;

/**
 * This class is responsible for returning RichText content given HTML contents.
 * Although it uses the EMF model APIs to create richtext content, our goal (assuming
 * correct input) is to create the richtext model as if it were serialized and 
 * deserialized through the normal process.  Textual and structural correctness is 
 * the primary objective.
 * 
 * In this class we attempt to fit the content into the richtext model regardless
 * of the richtext type. So for example if a bold is encountered we create an EMF 
 * model for BOLD and place it where we think it should go.  The HTML may 
 * describe "textual" junctures of richtext but may not necessarily target structural
 * objects.  What is does target is textual outcomes.  So for example HTML may 
 * describe by using the <h1> tag which as the final textual outcome is some string
 * that appears as a title.  This is the object we want to create and so we are not
 * going to create an ITALIC(as a document object) which contains a heading (which as
 * a final textual outcome is a title).
 */

public class HTMLConverter  implements HTMLConstants{

	
	/**
	 * Raw HTML handed to the constructor; kept only so getSource can return it unchanged.
	 */
	private String htmlContents;
	/**
	 * Top-level block entities produced by the conversion, in document order.
	 */
	private List<BlockEntity> results;
	/**
	 * Open richtext containers; the top is where new content is attached while children of a tag
	 * are parsed.
	 */
	private Stack<FlowContainer> stack;
	
	
	/**
	 * Conversion runs eagerly here, so getResults is complete as soon as the constructor returns.
	 */
	public HTMLConverter(String htmlContents) {
		this.htmlContents = htmlContents;
		this.results = new ArrayList<BlockEntity>();
		this.stack = new Stack<FlowContainer>();
		load();
	}
 
 
	private String decodeValue(String string) {
	 
		// &amp; is replaced first, so "&amp;lt;" becomes "<" rather than the literal "&lt;".
		string = string.replaceAll("&amp;", "&");
		string = string.replaceAll("&lt;", "<");
		string = string.replaceAll("&gt;", ">");
		string = string.replaceAll("&quot;", "\"");
		string = string.replaceAll("&apos;", "'");
		// A non-breaking space entity is dropped, not turned into a space.
		string = string.replaceAll("&nbsp;", "");
		return string;
	}


	/**
	 * Pads the table so every row has the same number of cells and adds one TableColumn per cell
	 * position.
	 */
	private void formatTable(Table table) {
		
		EList<FlowType> children = table.getChildren();
		
		int maxNumChildren = 0;
		for (FlowType child : children) {
			//ensure all columns have the same number of TableData's
			if (child instanceof TableRow) {
				int numCells = ((TableRow)child).getChildren().size();
				if (numCells > maxNumChildren) {
					maxNumChildren = numCells;
				}
			}
		}
		
		// Columns are inserted at index 0, ahead of the rows; every column is identical, so their
		// order among themselves does not matter.
		for (int c=0; c<maxNumChildren; c++){
			
			//set up a column for each table cell
			TableColumn column = RichtextFactory.eINSTANCE.createTableColumn();
			
			// Width is an equal share of 100 percent, e.g. 3 cells give "33.333333333333336%" and
			// 4 give "25.0%".
			column.setWidth(Double.toString(100.0 / maxNumChildren) + '%');
			
			table.getChildren().add(0, column);
		}
		
		
		// The TableColumns added above are also in this list, but only TableRow children are
		// touched here.
		for (FlowType child : children){
			
			if (child instanceof TableRow) {
				
				EList<FlowType> childCells = ((TableRow)child).getChildren();
				int numCells = childCells.size();
				
				//ensure each tablerow's tabledata has at least one paragraph
				for (int c=0; c<numCells; c++){
					TableData tableData = (TableData) childCells.get(c);
					// An empty cell gets one empty paragraph so that no TableData is left without
					// content.
					if (tableData.getChildren().size() == 0){
						tableData.getChildren().add(RichtextFactory.eINSTANCE.createParagraph());
					}
				}
				
				//ensure each tablerow has a tabledata for each column
				for (int c=numCells; c<maxNumChildren; c++){
					TableData tableData = RichtextFactory.eINSTANCE.createTableData();
					tableData.getChildren().add(RichtextFactory.eINSTANCE.createParagraph());
					
					((TableRow)child).getChildren().add(tableData);
				}
			}
		}
	}


	/**
	 * With nothing open, a fresh top-level paragraph is created and added to results so loose
	 * content still has a home.
	 */
	private FlowContainer getCurrentFlowContainer() {
		
		if (stack.size() == 0){
			Paragraph p = RichtextFactory.eINSTANCE.createParagraph();
			((List) results).add(p);
			return p;
		}
		return stack.peek();
	}


	public String getSource() {
		return htmlContents;
	}  
 
	/*
	 * handles a <td> 
	 */  
	private void handleTD(TagModel node) {

		// A TD whose parent is not a TableRow gets a Table and/or TableRow wrapped around it,
		// which are popped again afterwards.
		FlowContainer container = null;
		if (stack.empty() == false){
			container = stack.peek();
		}
		
		if (container instanceof TableRow){
			//normal path, yay! TD resides in TR resides in Table
			this.handle(node, RichtextPackage.Literals.TABLE_DATA);
		}
		else {
		
			//situation in which the TD occurs outside of a table and/or TR
				
			//create Table object if we're not already in a table
			if (container instanceof Table == false){
				// The wrapper Table and TableRow are pushed only, never added to results or to a
				// parent.
				stack.push(RichtextFactory.eINSTANCE.createTable());
			}
			
			//create a tablerow
			stack.push(RichtextFactory.eINSTANCE.createTableRow());
			
			//parse all the children of the TD
			this.handle(node, RichtextPackage.Literals.TABLE_DATA);
			
			//pop the tablerow
			stack.pop();
		
			//pop the table
			if (container instanceof Table == false){
				stack.pop();
			}
		}
		
	}


	/*
	 * handles a <tr>
	 */
	private void handleTR(TagModel node) {

		// A TR outside a Table gets a Table pushed for its duration; that Table is popped
		// afterwards and not added anywhere.
		if (stack.empty() == false &&
			stack.peek() instanceof Table){
			
			//normal path, yay! TR resides in Table
			this.handle(node, RichtextPackage.Literals.TABLE_ROW);
			
		}
		
		else {
				
			//situation in which the TR occurs outside of a table so create one
			stack.push(RichtextFactory.eINSTANCE.createTable());
			
			//parse all the children of the TR
			this.handle(node, RichtextPackage.Literals.TABLE_ROW);
			
			//pop the table
			stack.pop();
		}
		
	}


	/**
	 * Creates a model object of the given class for the tag, attaches it where the model allows,
	 * parses the children into it and removes it again if it ends up empty.
	 */
	private void handle(TagModel node, EClass eClass) {				
		
		// Tags with no visible text or image beneath them produce nothing at all.
		if (hasFlowLeaf(node) == false){
			return;
		}		
				
		FlowContainer newType = (FlowContainer)RichtextFactory.eINSTANCE.create(eClass);
																
		FlowContainer container = null;
		// With nothing open, a block entity goes straight into the results instead of into a new
		// paragraph.
		if (stack.isEmpty() && newType instanceof BlockEntity){
			//we can add block-level objects to the results
			//this is for cases in which there is one and only one 
			//instance of a block-level object
			results.add((BlockEntity)newType);
		}
		else {
			//get the current flow container
			Paragraph para = null;
			// This may create and register a new top-level paragraph when nothing is open.
			container = getCurrentFlowContainer();
			
			//the curr flow container may already be in use by the stack
			//so don't allow it to be added to the stack twice
			if (stack.contains(container) == false){
				// The container is pushed but never popped here, so it stays open for the rest of
				// the conversion.
				stack.push(container);
			}
					
			//if the container accepts the newType...add the type to the container
			if (container.acceptsChild(newType)){
				// First choice is to nest the new object directly in the current container.
				container.getChildren().add(newType);				
			}
			else if (container.acceptsChild(para = RichtextFactory.eINSTANCE.createParagraph())
					&& para.acceptsChild(newType)) {
				
				//maybe the container can accept the type if it's surrounded by a paragraph
				para.getChildren().add(newType);
				// Second choice is to wrap the new object in a fresh paragraph.
				container.getChildren().add(para);
				
			}
			else if (newType instanceof BlockEntity){
				//we can add block-level objects to the results
				results.add((BlockEntity)newType);
			}
		}
		
		//we may or may not attach this type to a document.  it depends on
		//whether the type contains any content..whether it has flow leaves
		
		handleAttributes(node, newType);		
		
		//since this type could now be the current flow container -- but only 
		//if we've added content to it -- add this type to the current stack
		stack.push(newType);
		// Children are parsed with the new object on top of the stack, so their content goes into
		// it.
		parseChildren(node);		
		stack.pop();
		
		// Empty non-leaf objects are discarded, but TableData and TableRow are kept because
		// formatTable pads them later.
		if (newType instanceof FlowLeaf == false 
			&& newType.getChildren().size() == 0
			&& (newType instanceof TableData == false
				&& newType instanceof TableRow == false)){						
			//table stuff is okay to be left empty because we will fill out
			//the table and ensure the rows are nicely formed
			
			//this type has no children so we don't need to keep it
			if (results.contains(newType)){
				results.remove(newType);
			}
			if (container != null){
				container.getChildren().remove(newType);
			}	
			
		}
		else if (newType instanceof Table){
			
			// Only a Table that kept its children is normalised.
			formatTable((Table)newType);
		}
		
	}
 
	/**
	 * Only an absolute href becomes an Anchor; without one the link text is still kept as plain
	 * content.
	 */
	private void handleA(TagModel node) {
		
		if (node.hasAttribute("href") == false){
			parseChildren(node);
			return;
		}
		
		String href = (String) node.getAttributeValue("href");
		// The second argument asks EMF to ignore fragment parsing when building the URI.
		URI uri = URI.createURI(href, true);
		
		if (uri.isRelative()){
			//we don't want relative URIs in the model
			parseChildren(node);
			return;
		}
				
		Anchor anchor = RichtextFactory.eINSTANCE.createAnchor();
		FlowContainer container = getCurrentFlowContainer();
		if (container.acceptsChild(anchor)){
			container.getChildren().add(anchor);
		}
		
		else {
			Paragraph paragraph = RichtextFactory.eINSTANCE.createParagraph();
			if (container.acceptsChild(paragraph)){
				paragraph.getChildren().add(anchor);
				container.getChildren().add(paragraph);
			}
			else {
				RDMPlatform.log(RichTextPlugin.getPluginId(), 
						"Richtext Paste Operation: HTMLConverter could not add an anchor to a " + container.getDisplayName() + "....skipping", null, 1);
			}
		}
		
		// The anchor is pushed even when it could not be attached, so its children are parsed into
		// it.
		anchor.setHref(uri);

		((Stack) stack).push(anchor);
	
		
		String rel = (String) node.getAttributeValue("rel");
		anchor.setRel(rel);

		parseChildren(node);
		stack.pop();
		
		// An empty anchor is taken back out of its parent.
		if (anchor.getChildren().size() == 0){
			//we don't want to keep anchor objects with nothing in them
			anchor.getParent().getChildren().remove(anchor);
		}
	}
	
	/**
	 * Attributes are read but never mapped into the model.
	 */
	private void handleAttribute(HTMLAttribute attribute, FlowContainer container) {
		//attributes are not applied to the richtext model
	}
	


	private void handleAttributes(TagModel node, FlowContainer container) {
		
		List<HTMLAttribute> attributes = node.getAttributes();
		
		for (int i=0; i<attributes.size(); i++){
			HTMLAttribute attribute = attributes.get(i);
			this.handleAttribute(attribute, container);
		}
		
	}


	/**
	 * Only images with a src that has a scheme other than "file" are kept.
	 */
	private void handleImg(TagModel node) {
		
		String src = (String) node.getAttributeValue("src");
		if (src == null) {
			return;
		}

		URI srcURI = URI.createURI(src, true);
		// A src without a scheme, or with a file scheme, is dropped.
		if (srcURI.scheme() == null
				|| srcURI.scheme().equals("file") == true) {
			
			// we don't want user system-specific file images in the model
			return;
		}
	
		ImageType image = RichtextFactory.eINSTANCE.createImageType();		

		FlowContainer container = getCurrentFlowContainer();
		if (container.acceptsChild(image)){
			container.getChildren().add(image);
		}
		else {
			Paragraph paragraph = RichtextFactory.eINSTANCE.createParagraph();
			paragraph.getChildren().add(image);
			
			if (container.acceptsChild(paragraph)){
				container.getChildren().add(paragraph);
			}
			else {
				RDMPlatform.log(RichTextPlugin.getPluginId(), 
						"Richtext Paste Operation: HTMLConverter could not add an image to a " + container.getDisplayName() + "....skipping", null, 1);
			}
		}
		
		// URI, alt and size are set even when the image could not be attached.
		image.setUri(srcURI);

		String alt = (String) node.getAttributeValue("alt");
		image.setAlt(alt);

		String width = (String) node.getAttributeValue("width");
		
		if (width != null && width.equals("") == false){
			// A trailing percent sign is removed, so width "50%" and width "50" both store 50.
			if (width.endsWith("%")){
				width = width.substring(0, width.length()-1);
			}
			// Integer.valueOf throws NumberFormatException for any non-integer value, such as
			// "50px".
			image.setWidth(Integer.valueOf(width));
		}
		
		String height = (String) node.getAttributeValue("height");
		if (height != null && height.equals("") == false){			
			if (height.endsWith("%")){
				height = height.substring(0, height.length()-1);
			}
			image.setHeight(Integer.valueOf(height));
		}
		
		parseChildren(node);
	}


	/**
	 * A list item that starts with a p tag, or has no children, goes through the general handler;
	 * otherwise its inline children are parsed into a new ListItem.
	 */
	private void handleListItem(TagModel model) {

		List<HTMLModel> children = model.getChildren();

		if (hasFlowLeaf(model) == false) {
			return;
		}

		// if the first sub-tag is a <p> we
		// want to handle this listitem as
		// a standard "tag handle".
		if (children.size() <= 0 
				|| ("p".equals(children.get(0).getValue().toLowerCase()))) {
			
			this.handle(model, RichtextPackage.Literals.LIST_ITEM);
			return;
		}

		// else we want to delegate to parsing the children
		else {
			
			// If this item cannot be placed in the current container, its whole content is
			// skipped.
			ListItem item = RichtextFactory.eINSTANCE.createListItem();
			
			FlowContainer container = getCurrentFlowContainer();
			if (container.acceptsChild(item)){
				container.getChildren().add(item);
				
				stack.push(item);
				parseChildren(model);
				stack.pop();
			}
			else {
				RDMPlatform.log(RichTextPlugin.getPluginId(), 
						"Richtext Paste Operation: HTMLConverter could not add a list item to a " + container.getDisplayName() + "....skipping", null, 1);
			}
		}
	}

	/*
	 * Ignore runs only composed
	 * of whitespace and line breaks
	 */
	private void handleText(TextModel node) {
		
		TextRun tr = RichtextFactory.eINSTANCE.createTextRun();

		String value = node.getValue();
		// A text run made only of whitespace is dropped without being decoded.
		if (value.trim().length() > 0) {
			
			value = decodeValue(value);
			tr.setText(value);
			
			FlowContainer container = getCurrentFlowContainer();
			
			if (container.acceptsChild(tr)){
				container.getChildren().add(tr);
			}
			else {
				//we need to wrap it with a paragraph in order to satisfy the richtext model
				Paragraph paragraph = RichtextFactory.eINSTANCE.createParagraph();
				paragraph.getChildren().add(tr);
				if (container.acceptsChild(paragraph)){
					container.getChildren().add(paragraph);
				}
				else {
					RDMPlatform.log(RichTextPlugin.getPluginId(), 
							"Richtext Paste Operation: HTMLConverter could not add a text run to a " + container.getDisplayName() + "....skipping", null, 1);
				}
			}
		}
	}

	private void load() {
		
		// The HTML is first turned into a tree of TagModel and TextModel nodes, then walked from
		// the root.
		WellFormer former = new WellFormer(new StringReader(htmlContents));
		HTMLModel model = former.wellForm();
		parseNode(model);
	}

	
	private void parseChildren(TagModel node) {
		
		List<HTMLModel> children = node.getChildren();
		HTMLModel child;

		for (int i = 0; i < children.size(); i++) {
			child = children.get(i);
			parseNode(child);
		}
	}
	
	/*
	 * Dispatches a node to the handler for its tag.
	 * Our primary goal in creating content here is
	 * to create a completely well formed richtext
	 * as would be defined by a schema validation.
	 */
	private void parseNode(HTMLModel node) {
		
		// Tag names from the parser are compared case-insensitively for some tags and
		// case-sensitively from "pre" onwards.
		String nodeName = node.getValue();
		
		if (node instanceof TextModel) {
			this.handleText((TextModel)node);
		}
		else if (nodeName.equalsIgnoreCase("a")) {
			this.handleA((TagModel)node);
		}
		else if (nodeName.equalsIgnoreCase("b")
					|| nodeName.equalsIgnoreCase("STRONG")) {
			this.handle((TagModel)node, RichtextPackage.Literals.BOLD);
		}
		else if (nodeName.equalsIgnoreCase("blockquote")) {
			this.handle((TagModel)node,  RichtextPackage.Literals.BLOCK_QUOTE);
		}
		else if (nodeName.equalsIgnoreCase("br")) {
			// A br always has no children, so hasFlowLeaf is false and it produces nothing.
			this.handle((TagModel)node,  RichtextPackage.Literals.PARAGRAPH);
		}
		else if (nodeName.equalsIgnoreCase("del")) {
			this.handle((TagModel)node, RichtextPackage.Literals.STRIKE_THROUGH);
		}
		else if (nodeName.equalsIgnoreCase("em")) {
			this.handle((TagModel)node, RichtextPackage.Literals.ITALICS);
		}
		else if (nodeName.equalsIgnoreCase("h1")) {
			this.handle((TagModel)node,  RichtextPackage.Literals.HEADING1);
		}
		else if (nodeName.equalsIgnoreCase("h2")) {
			this.handle((TagModel)node,  RichtextPackage.Literals.HEADING2);
		} 
		else if (nodeName.equalsIgnoreCase("h3")) {
			this.handle((TagModel)node, RichtextPackage.Literals.HEADING3);
		}
		else if (nodeName.equalsIgnoreCase("h4")) {
			this.handle((TagModel)node, RichtextPackage.Literals.HEADING4);
		}
		else if (nodeName.equalsIgnoreCase("h5")) {
			// h5 and h6 are mapped to the same level as h4.
			this.handle((TagModel)node, RichtextPackage.Literals.HEADING4);
		}
		else if (nodeName.equalsIgnoreCase("h6")) {
			this.handle((TagModel)node, RichtextPackage.Literals.HEADING4);
		}
		else if (nodeName.equalsIgnoreCase("i")) {
			this.handle((TagModel)node, RichtextPackage.Literals.ITALICS);
		}
		else if (nodeName.equalsIgnoreCase("img")) {
			this.handleImg((TagModel)node);
		}
		else if (nodeName.equalsIgnoreCase("li")) {
			this.handleListItem((TagModel)node);
		}
		else if (nodeName.equalsIgnoreCase("ol")) {
			this.handle((TagModel)node, RichtextPackage.Literals.ORDERED_LIST);
		}
		else if (nodeName.equalsIgnoreCase("p")) {
			this.handle((TagModel)node, RichtextPackage.Literals.PARAGRAPH);
		}
		else if (nodeName.equals("pre")) { //we don't let 'pre' have a structure
										 //other than that of 'p'
			this.handle((TagModel)node, RichtextPackage.Literals.PARAGRAPH);
		}
		else if (nodeName.equals("script")) {
			// Script content is skipped completely, including its text.
			return;
		}
		else if (nodeName.equals("span")) {
			this.handle((TagModel)node, RichtextPackage.Literals.SPAN);			
		}
		else if (nodeName.equals("table")) {
			this.handle((TagModel)node, RichtextPackage.Literals.TABLE);
		}
		else if (nodeName.equals("td")) {
			this.handleTD((TagModel)node);
		}
		else if (nodeName.equals("th")) {
			//a table heading is treated as an ordinary TableData
			this.handleTD((TagModel)node);
		}
		else if (nodeName.equals("tr")) {
			this.handleTR((TagModel)node);
		}
		else if (nodeName.equals("u")) {
			this.handle((TagModel)node, RichtextPackage.Literals.UNDERLINE);
		}
		else if (nodeName.equalsIgnoreCase("ul")) {
			this.handle((TagModel)node, RichtextPackage.Literals.UNORDERED_LIST);
		}
		else {
			
			//we don't recognize a particular tag...maybe we'll parse the children in
			//case that content has action on the richtext model.  For example: <font>
			this.parseChildren((TagModel)node);
		}
	}	
 
	/**
	 * True when the tag contains, at any depth, non-blank text or an img; an empty td or tr also
	 * counts.
	 */
	private boolean hasFlowLeaf(TagModel model) {
		
		List<HTMLModel> children = model.getChildren();
		
		if (children.size() == 0){
			//an empty <td> or <tr> still counts as content
			String nodeName = model.getValue();
			if (nodeName.equals("td") || nodeName.equals("tr")){
				return true;
			}
		}
		
		for (int i=0; i<children.size(); i++){
			if (children.get(i) instanceof TextModel){
				if(children.get(i).getValue().trim().length() > 0){
					return true;
				}
			}
			else if (children.get(i).getValue().equals("img")){
				return true;
			}
			else {
				if (hasFlowLeaf((TagModel)children.get(i)))
					return true;
				}
		}
		
		return false;
	}  


	public List<BlockEntity> getResults() {
		return results;
	}
}
