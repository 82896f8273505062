/*
 * Streams XML text into the wrapped Writer piece by piece, logging any IOException instead of
 * throwing it. Start tags are left open so attributes can follow. Indentation depth is shared
 * state that subclasses raise and lower around nested elements.
 */
package com.ibm.rdm.ui.export.word.writer;

import com.ibm.rdm.core.RDMPlatform;

import java.io.IOException;
import java.io.Writer;

public class XMLWriter implements XMLConstants {

	private Writer writer;
	private int indentation = 0;
	
	public XMLWriter(Writer writer) {
		this.writer = writer;
	}
	
	protected void prolog() {
		writeWithNewLine("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"); //$NON-NLS-1$
	}
		
	protected void write(CharSequence string) {
		try {
			writer.append(string);
		} catch (IOException e) {
			// The failure is logged and swallowed, so callers keep writing and later pieces are
			// still attempted.
			RDMPlatform.log("com.ibm.rdm.ui.export.word", e); //$NON-NLS-1$
		}
	}

	
	protected void newLine() {
		write("\n"); //$NON-NLS-1$
	}
	
	protected void writeWithNewLine(CharSequence string) {
		write(string);
		newLine();
	}
	
	protected void space() {
		write(" "); //$NON-NLS-1$
	}
	
	public void simpleTag(String tag, boolean indent) {
		// startTag leaves the tag open, so closing it here at once means no attributes can be
		// added.
		startTag(tag, indent);
		write(">"); //$NON-NLS-1$
	}

	
	protected void indent() {
		newLine();
		// For example, depth 2 yields a newline followed by two tabs; a depth of zero or below
		// yields only the newline.
		for (int i = 0; i < indentation; i++) 
			write("\t"); //$NON-NLS-1$
	}
	
	protected void nameSpaceAttribute(String prefix, String namespace) {
		write("xmlns"); //$NON-NLS-1$
		write(":");	 //$NON-NLS-1$	
		// No space is written first, so callers must call space() before it to separate it from
		// the tag name.
		attribute(prefix, namespace);
	}
	
	protected void attribute(String name, String value) {
		write(name);
		write("="); //$NON-NLS-1$
		write("\""); //$NON-NLS-1$
		write(value);
		write("\""); //$NON-NLS-1$
	}
	
	protected void endTag(String string, boolean indent) {
		if (indent) 
			indent();

		write("<"); //$NON-NLS-1$
		write("/"); //$NON-NLS-1$
		write(string);
		write(">"); //$NON-NLS-1$
	}
	
	protected void endTag(String string) {
		endTag(string, true);
	}

	
	protected void startTag(String string, boolean indent) {
		if (indent)
			this.indent();
		
		write("<"); //$NON-NLS-1$
		write(string);
	}

	protected void decrementIndent() {
		indentation--;		
	}

	protected void incrementIndent() {
		indentation++;		
	}
	
}
