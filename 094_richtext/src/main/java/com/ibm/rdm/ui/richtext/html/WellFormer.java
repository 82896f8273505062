package com.ibm.rdm.ui.richtext.html;

import com.ibm.rdm.core.RDMPlatform;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Stack;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

/**
 * The purpose of this class is to transform
 * a form of HTML into a well-formed version
 * so that it can be more easily parsed and resolved
 * into a heirarchical model.  
 */  
public class WellFormer {  

	private StringReader reader;
	private Stack<TagModel> stack;
	private TagModel root;
	
	/**
	 * The reader is consumed by a single wellForm call.
	 */
	public WellFormer(StringReader reader) {
		this.reader = reader;
		this.stack = new Stack<TagModel>();
	}
	
	
	protected void parse() {
		HTMLEditorKit.ParserCallback callback = new HTMLEditorKit.ParserCallback() {
		
			public void handleEndTag(HTML.Tag t, int pos) {
				// Relies on the Swing parser balancing end tags, so every pop matches an earlier
				// push.
				stack.pop();
			}
			
			public void handleError(String errorMsg, int pos) {}
			
			public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
				
				/*
				 * simple tags such as <br> have no end tag,
				 * so the new model is popped right away
				 */
				this.handleStartTag(t, a, pos);
				// Simple tags reuse the start-tag logic, so they become childless nodes with their
				// attributes.
				stack.pop();
			}
			
			public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {				
				/*
				 * Create a new TagModel for the tag that has hit...we want to
				 * push this on the stack so it can recieve any combination
				 * of text nodes and/or attributes that may follow.
				 */
				TagModel newChild = new TagModel(t.toString());
				
	             
				// The root pushed by wellForm guarantees the stack is never empty here.
				TagModel parent = stack.peek();   
				parent.addChild(newChild);
				stack.push(newChild);
				
				/*
				 * Gather attributes and apply those to any target
				 * that was just hit...that was just added onto the stack
				 */
				Enumeration enums = a.getAttributeNames();
				while (enums.hasMoreElements()) {
					Object element = enums.nextElement();
					Object value = a.getAttribute(element);
										
					// Attribute names come from the Swing attribute keys via toString.
					newChild.addAttribute(element.toString(), value);
				}
			}
			
			public void handleText(char[] data, int pos) {
				TextModel model = new TextModel(new String(data));
				stack.peek().addChild(model);
			}
		};
		
		try {
		    final ParserDelegator del = new ParserDelegator();	
			// The last argument makes the parser ignore any charset declared in the document.
			del.parse(reader, callback, true);
		}
		catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui.richtext", e);
		}
	}
	
	//cheat: depending on the parser to fix things up with start tags, end tags, etc
	public HTMLModel wellForm() {
		// Every parsed node hangs off a synthetic "root" tag, which the converter treats as an
		// unknown tag and descends through.
		root = new TagModel("root");
		stack.push(root);
		parse();
		stack.clear();
		return root;
	}


}
