/*
 * Stand-in for the Aspose.Words document library (com.aspose.words), which is not served on
 * Maven Central: a document object model read from Word 2007+ (.docx, WordprocessingML) files.
 */
package com.aspose.words;

/** How a paragraph takes part in a list: the list and its level in it. */
public class ListFormat {

	List list;
	int listLevelNumber;

	public boolean isListItem() {
		return list != null;
	}

	/** The list, or null when the paragraph is no list item. */
	public List getList() {
		return list;
	}

	public int getListLevelNumber() {
		return listLevelNumber;
	}

	/** The definition of the paragraph's level, or null when it is no list item. */
	public ListLevel getListLevel() {
		return list == null ? null : list.level(listLevelNumber);
	}
}
