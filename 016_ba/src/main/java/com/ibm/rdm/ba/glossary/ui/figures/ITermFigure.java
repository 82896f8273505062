/*
 * Operations a term figure offers: updateTerm, selection, showing status, definition and details,
 * and background colour.
 */
package com.ibm.rdm.ba.glossary.ui.figures;

import org.eclipse.swt.graphics.Color;

public interface ITermFigure 
{
	public void updateTerm();
	public void setSelected(boolean selected);
    void showStatus(boolean b);
    void showDefinition(boolean b);
    void showDetails(boolean b);
    void setColorBackground(Color color);

}
