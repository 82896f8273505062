package com.ibm.rdm.ui.utils;

import org.eclipse.jface.text.IInformationControl;
import org.eclipse.swt.widgets.Shell;

/**
 * Interface to be implemented by classes to create custom
 * tooltips for a supplied element.  The implemented class needs to know how
 * to handle the element.
 *  
 */
public interface IToolTipProvider {
	
	/**
	 * Returns true if the given element is supported by this tooltip
	 * @param element the element for which the tooltip would be shown
	 * @return true if the providers know what to do with this element
	 */
	boolean providesTooltipFor(Object element);

	/**
	 * This method should not be called unless providesTooltipFor(element) == true
	 * @param parent Shell that will be the parent of the tooltip
	 * @param element element to represent the tooltip
	 * @return IInformationControl object
	 */
	IInformationControl getTooltipFor(Shell parent, Object element);

}
