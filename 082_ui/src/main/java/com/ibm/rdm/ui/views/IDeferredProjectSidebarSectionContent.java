package com.ibm.rdm.ui.views;

import com.ibm.rdm.tag.FolderTag;

import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;

/**
 * Provides the view sidebar section the ability to lazy load controls that are
 * contained inside
 * 
 *
 */
public interface IDeferredProjectSidebarSectionContent {
	
	/**
	 * sets the section context
	 * @param context
	 */
	public void setSidebarContext(FolderTag context);
	
	/**
	 * set the layout data
	 * @param layoutData
	 */
	public void setLayoutData(Object layoutData);
	
	/**
	 * returns the control for the section if it exists
	 * @return the control, this may return null if the control hasn't 
	 * been created
	 */
	public Control getControl();
	
	/**
	 * Actual creation of the control
	 */
	public void createControl();
	
	/**
	 * The size preferences for this section content
	 * @return the size of this control
	 */
	public Point getSize();
	
	/**
	 * Returns true if the control(s) have been initialized
	 * @return true if initialized, false otherwise
	 */
	public boolean isInitialized();
	
}
