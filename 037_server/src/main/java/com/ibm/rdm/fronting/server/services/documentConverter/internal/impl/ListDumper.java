/*
 * Prints the list id, list level, outline level and trimmed text of each list-item paragraph a
 * document visitor reaches to standard output.
 */
package com.ibm.rdm.fronting.server.services.documentConverter.internal.impl;

import com.aspose.words.DocumentVisitor;
import com.aspose.words.Paragraph;

class ListDumper extends DocumentVisitor {
	public int visitParagraphStart(Paragraph paragraph)  throws Exception{
		String x = "visitParagraphStart ";
		// Paragraphs that are not list items are skipped and print nothing.
		if (paragraph.isListItem()) {
			x += "id="+paragraph.getListFormat().getList().getListId();
			x += ", level="+paragraph.getListFormat().getListLevelNumber();
			x += ", out="+paragraph.getParagraphFormat().getOutlineLevel();
			x += "("+paragraph.getText().trim()+")";
			System.out.println(x);
		}
		return 0;
	}
}
