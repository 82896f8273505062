/*
 * Sets up the authoring perspective's starting layout: a visible editor area plus three fast
 * views, namely the content outline, the properties sheet and the view whose ID is held in
 * SEARCH_PERSPECTIVE_ID.
 */
package com.ibm.rdm.ui;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Creates the new user authoring perspective
 * 
 */
public class AuthoringPerspectiveFactory implements IPerspectiveFactory {

    public static final String ID_PERSPECTIVE = "com.ibm.rdm.ui.perspective";
    public static final String SEARCH_PERSPECTIVE_ID = "com.ibm.rdm.ui.search.views.SearchBrowserView"; 
    
    /*
     * (non-Javadoc)
     * @see org.eclipse.ui.IPerspectiveFactory#createInitialLayout(org.eclipse.ui.IPageLayout)
     */
	public void createInitialLayout(IPageLayout layout) {
        layout.setEditorAreaVisible(true);
        
		// add fast Views
        layout.addFastView("org.eclipse.ui.views.ContentOutline", 0.3f); //$NON-NLS-1$
        layout.addFastView(IPageLayout.ID_PROP_SHEET, 0.3f); 
        // A ratio of 0.5 gives this fast view half the window width, against 0.3 for the other
        // two.
        layout.addFastView(SEARCH_PERSPECTIVE_ID, 0.5f);
    }
}
