/*
 * Binds a viewer to the fixed context id rdm.context.graphical, which the context manager
 * activates when the viewer's control is activated, without changing any global actions.
 */
package com.ibm.rdm.ui.gef.editor;

import org.eclipse.gef.EditPartViewer;
import org.eclipse.ui.IEditorSite;

public class GraphicalContext extends EditorContext {

    
    String CONTEXT_GRAPHICAL = "rdm.context.graphical";
    
    @Override
    public String getContextId() {
        return CONTEXT_GRAPHICAL;
    }

    public GraphicalContext(EditPartViewer viewer) {
        super(viewer);
    }
    
  

    @Override
    public void restoreGlobalActions(IEditorSite site) {
    }
    
    @Override
    public void updateGlobalActions(IEditorSite editorSite) {
    }



}
