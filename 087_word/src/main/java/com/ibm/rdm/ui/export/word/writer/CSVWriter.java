/*
 * Appends raw strings and platform line separators directly to the Writer also passed to the
 * XMLWriter superclass, logging any IOException instead of propagating it.
 */
package com.ibm.rdm.ui.export.word.writer;

import com.ibm.rdm.core.RDMPlatform;

import java.io.IOException;
import java.io.Writer;

public class CSVWriter extends XMLWriter {
	
	private Writer writer;
	private String newLine;
	
	public CSVWriter(Writer writer) {
		super(writer);
		// Read once here, per platform.
		newLine = System.getProperty("line.separator");
		this.writer = writer;
	}
	
	public void write(String string) {
		try {
			writer.append(string);
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui.export.word",e);
		}
	}
	
	public void newLine() {
		try {
			writer.append(newLine);
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui.export.word",e);
		}
	}

}
