package com.ibm.rdm.ui.export.word.model;

import com.ibm.rdm.ui.export.word.writer.WordWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * The root of a Word document: its elements are kept until {@link #save(File)} writes the whole
 * document as WordML (Word 2003 XML).
 */
public class WordDocument extends ContainerWordElement {

	private int masterParagraphIndentation = 0;

	public WordDocument() {
		super(null);
	}

	/**
	 * Indentation (twips) added to every paragraph created from now on, e.g. for comment replies.
	 */
	public void setMasterParagraphIndentation(int indentation) {
		this.masterParagraphIndentation = indentation;
	}

	public int getMasterParagraphIndentation() {
		return masterParagraphIndentation;
	}

	protected WordWriter createWordWriter(PrintWriter writer) {
		return new WordWriter(writer);
	}

	/**
	 * Writes the document into the given file (UTF-8, as the prolog declares).
	 */
	public void save(File file) throws IOException {
		// Explicit UTF-8 so the bytes match the prolog whatever the platform default is.
		PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")); //$NON-NLS-1$
		try {
			write(createWordWriter(printWriter));
		} finally {
			printWriter.close();
		}
		// PrintWriter hides IOExceptions; checkError reports a failed write or close, turned here
		// into an exception naming the file.
		if (printWriter.checkError())
			throw new IOException(file.toString());
	}

	public void write(WordWriter writer) {
		writer.startWordDocument();
		ArrayList<List> lists = new ArrayList<List>();
		// List definitions come before the body, so every list, however deeply nested, is
		// collected first.
		collectLists(this, lists);
		if (!lists.isEmpty()) {
			writer.startLists();
			for (int i = 0; i < lists.size(); i++) {
				// Ids run from 1 in document order and must be set before the body, since items
				// read them from their list.
				lists.get(i).setListId(i + 1);
				writer.writeListDef(lists.get(i));
			}
			writer.endLists(lists);
		}
		writer.startBody();
		for (WordElement block : getBlockChildren(false))
			block.write(writer);
		writer.endWordDocument();
	}

	private static void collectLists(ContainerWordElement container, java.util.List<List> lists) {
		for (WordElement child : container.getChildren()) {
			// contains keeps the same list object from being defined twice.
			if (child instanceof List && !lists.contains(child))
				lists.add((List) child);
			if (child instanceof ContainerWordElement)
				collectLists((ContainerWordElement) child, lists);
		}
	}

	/**
	 * The document that the given element belongs to, or <code>null</code>.
	 */
	static WordDocument getDocument(WordElement element) {
		WordElement e = element;
		while (e != null && !(e instanceof WordDocument))
			e = e.getParent();
		return (WordDocument) e;
	}
}
