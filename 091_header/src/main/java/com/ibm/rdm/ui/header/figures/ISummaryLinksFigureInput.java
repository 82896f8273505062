/*
 * Supplies link and comment counts and an editor part to a summary figure.
 */
package com.ibm.rdm.ui.header.figures;

import org.eclipse.ui.IEditorPart;

public interface ISummaryLinksFigureInput {
	
	int getLinksCount();
	int getRequirementLinksCount();
	int getCommentCount();
	IEditorPart getEditPart();

}
