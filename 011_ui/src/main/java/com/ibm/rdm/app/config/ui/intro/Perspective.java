package com.ibm.rdm.app.config.ui.intro;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Layout is empty, so the window shows no views.
 */
public class Perspective implements IPerspectiveFactory 
{
	public void createInitialLayout(IPageLayout layout) 
	{
		// no views are added to the layout
	}
}
