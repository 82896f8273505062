/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

import java.util.ArrayList;

/** A list definition, shared by the paragraphs that are items of the list. */
public class List {

	final int listId;
	final java.util.List<ListLevel> levels = new ArrayList<ListLevel>();

	List(int listId) {
		this.listId = listId;
	}

	public int getListId() {
		return listId;
	}

	/** The definitions of the list's levels, from level 0. */
	public java.util.List<ListLevel> getListLevels() {
		return levels;
	}

	ListLevel level(int number) {
		// Levels appear on demand; Aspose.Words always has nine.
		while (levels.size() <= number) {
			levels.add(new ListLevel());
		}
		return levels.get(number);
	}
}
