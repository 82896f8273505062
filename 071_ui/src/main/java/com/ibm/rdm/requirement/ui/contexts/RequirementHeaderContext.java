/*
 * Supplies the graphical viewer context that draws a requirement's header. The constructor stores
 * a header customization, which hookViewer hands to a new edit part factory before the base class
 * hooks the viewer. init expects IEditorPart and CommandStack adapters to be findable: it builds
 * an edit domain from them and registers it as the EditDomain adapter before the base init runs.
 * Edit model events refresh the viewer's contents only for event types 16 and 2.
 */
package com.ibm.rdm.requirement.ui.contexts;

import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.editor.header.RequirementHeaderPartFactory;
import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;
import com.ibm.rdm.ui.gef.editmodel.EditModelEvent;
import com.ibm.rdm.ui.header.CustomRootEditPart;
import com.ibm.rdm.ui.header.customizations.IHeaderCustomization;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;
import org.eclipse.ui.IEditorPart;

public class RequirementHeaderContext extends GraphicalViewerContext<Requirement> {
	public final static String CONTEXT_REQ_HEADER = "rdm.context.requirement.header";//$NON-NLS-1$

    /**
     * Passed unchanged to the RequirementHeaderPartFactory that hookViewer creates.
     */
    private IHeaderCustomization headerCustomization;
    
    public RequirementHeaderContext( IHeaderCustomization customization ){
    	headerCustomization = customization;
    }
    
	@Override
	protected void handleEditModelChanged(EditModelEvent event) {
		// Any other event type leaves the header as drawn.
		if(event.type == 16 || event.type == 2)
		getGraphicalViewer().getContents().refresh();
	}

    public String getContextId() {
        return CONTEXT_REQ_HEADER;
    }

    @Override
    protected GraphicalViewer createGraphicalViewer() {
        GraphicalViewer viewer = new GraphicalViewerImpl( );
        viewer.setRootEditPart( new CustomRootEditPart());
        return viewer;
    }

    @Override
    protected boolean doRegisterContextMenu() {
	   return false;
    }
    
    @Override 
    protected void hookViewer(){
    	// The factory is set before the superclass hooks the viewer, so it is already in place for
    	// anything that hook does.
    	getGraphicalViewer().setEditPartFactory( new RequirementHeaderPartFactory(headerCustomization));
    	super.hookViewer();
    }
    
    @Override
    public void init(Requirement input) {	
		DefaultEditDomain domain = new DefaultEditDomain(findAdapter (IEditorPart.class));
		domain.setCommandStack(findAdapter (CommandStack.class));
		// Registered before super.init, so the edit domain can already be found as an adapter
		// while the base class initialises.
		putAdapter(EditDomain.class, domain );
    	super.init(input);
    }
    
}
