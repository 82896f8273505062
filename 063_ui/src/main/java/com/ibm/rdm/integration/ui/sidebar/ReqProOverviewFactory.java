package com.ibm.rdm.integration.ui.sidebar;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.sidebar.OverviewExtension;
import com.ibm.rdm.ui.sidebar.OverviewExtensionFigure;

import org.eclipse.draw2d.IFigure;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;

/**
 * Sidebar factory for the ReqPro integration
 * 
 */
public class ReqProOverviewFactory implements OverviewExtension {

    /**
     * Create the ReqPro Overview extension in the sidebar, if the editor being shown is a requirement page.
     */
    public OverviewExtensionFigure contributeOverviewExtension(String contentType, 
    		Project project, 
    		IEditorPart editor, 
    		Composite parentComposite, 
    		IFigure parentFigure, 
    		Font titleFont) {
    	
        // The overview is contributed only for requirement pages; any other content type gets
        // null.
        if (MimeTypeRegistry.REQUIREMENT.getMimeType().equals(contentType)) {
        	
        	// A connection is looked up per repository and project name and may be null when the
        	// project has no ReqPro connection.
        	ReqProConnection con = ReqProConnection.getReqProConnection(project.getRepository(), project.getName());
        	
        	// don't create the overview if the requirement project is not connected
        	if (con != null && con.isValidConnection()) {
        		ReqProSidebarFigure reqPro = new ReqProSidebarFigure(parentComposite, parentFigure, editor, titleFont);
        		// The figure is added to the sidebar here as well as returned.
        		parentFigure.add(reqPro);
        		return reqPro;
        	}
        }

        // Null means no ReqPro section is shown for this editor.
        return null;
    }

}
