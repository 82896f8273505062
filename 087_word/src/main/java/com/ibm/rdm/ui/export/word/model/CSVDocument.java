/*
 * Collects CSV lines as strings and, on save, passes each one through a CSVWriter over a UTF-8
 * file stream, followed by a line ending.
 */
package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a CSV export, kept until {@link #save(File)} writes them, one a line.
 */
public class CSVDocument {

	private final List<String> lines = new ArrayList<String>();

	public void addLine(CharSequence line) {
		lines.add(line.toString());
	}

	public List<String> getLines() {
		return lines;
	}

	/**
	 * Protected so a subclass can supply a different CSVWriter; save calls this once for each
	 * save.
	 */
	protected CSVWriter createCSVWriter(PrintWriter writer) {
		return new CSVWriter(writer);
	}

	public void save(File file) throws IOException {
		PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")); //$NON-NLS-1$
		try {
			CSVWriter writer = createCSVWriter(printWriter);
			for (String line : lines) {
				writer.write(line);
				writer.newLine();
			}
		} finally {
			printWriter.close();
		}
		// PrintWriter swallows I/O errors, so checking after close is how a failed write reaches
		// the caller as an IOException.
		if (printWriter.checkError())
			throw new IOException(file.toString());
	}
}
