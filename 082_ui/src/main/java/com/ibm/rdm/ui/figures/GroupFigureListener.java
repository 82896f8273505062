package com.ibm.rdm.ui.figures;

/**
 * This class represents a listener for a {@link GroupFigure}.
 */
public interface GroupFigureListener
{
	public void groupExpanded();

	public void groupCollapsed();

	/**
	 * Called after the child has been removed from or added to the group content.
	 */
	public void childRemoved(Object child);

	public void childAdded(Object child);
}
