/*
 * Selection flag that SkinnedSelectionBorder reads to choose its background.
 */
package com.ibm.rdm.ui.forms.figures;

public interface Selectable {
	public boolean isSelected();
	public void setSelected(boolean selected);
}
