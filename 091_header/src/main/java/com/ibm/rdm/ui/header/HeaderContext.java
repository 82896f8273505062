/*
 * Sets up a header viewer context whose graphical viewer uses CustomRootEditPart and whose edit
 * domain shares the context's command stack.
 */
package com.ibm.rdm.ui.header;

import com.ibm.rdm.ui.gef.contexts.GraphicalViewerContext;

import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.ui.parts.GraphicalViewerImpl;

public class HeaderContext<T> extends GraphicalViewerContext<T> {

    protected void hookViewer() {
    	// The domain gets no editor part, and its command stack is replaced by the CommandStack
    	// adapter the context already holds, so header commands run on that shared stack.
    	DefaultEditDomain domain = new DefaultEditDomain(null);
    	domain.setCommandStack(findAdapter(CommandStack.class));
    	putAdapter(EditDomain.class, domain);
    	super.hookViewer();
    }
    
	@Override
	protected GraphicalViewer createGraphicalViewer() {
		GraphicalViewer viewer = new GraphicalViewerImpl();
		viewer.setRootEditPart(new CustomRootEditPart());
		return viewer;
	}
	
}
