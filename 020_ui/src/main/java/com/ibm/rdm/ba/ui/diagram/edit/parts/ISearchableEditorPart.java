/*
 * Editor part that supports text search with next and previous navigation.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

public interface ISearchableEditorPart {
	void search(String searchString);
	void searchNext();
	void searchPrevious();
	
}
