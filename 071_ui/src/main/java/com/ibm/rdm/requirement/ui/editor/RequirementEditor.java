/*
 * Rich-text editor for requirements. It installs a requirement root context at construction and
 * takes edit models from the shared requirement model manager. Whenever an edit model is attached,
 * it builds a URL redirector from the editor input and that model, then publishes it on the model
 * and as an adapter of the root context.
 */
package com.ibm.rdm.requirement.ui.editor;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.requirement.ui.contexts.RequirementRootContext;
import com.ibm.rdm.requirement.ui.editmodel.RequirementEditModel;
import com.ibm.rdm.requirement.ui.editmodel.RequirementModelManager;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.richtext.ex.parts.RichTextEditor;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;

public class RequirementEditor extends RichTextEditor {
    public final static String ID = "com.ibm.rdm.requirement.ui.editor.RequirementEditorID"; //$NON-NLS-1$
  
    public RequirementEditor() {
        setRootContext( new RequirementRootContext(this) );
    }
    
    protected ModelManager getModelManager() {
    	return RequirementModelManager.INSTANCE;
    }

    protected void setEditModel(EditModel em) {
        try {
            URLRedirector redirector = EditorUtil.createURLRedirector(getEditorInput(), em); 
			(( RequirementEditModel )em).setURLRedirector(redirector);
			getRootContext().putAdapter(URLRedirector.class, redirector);			
        } catch ( MalformedURLException e ) {
        	RDMPlatform.log("com.ibm.rdm.requirement.ui", e); //$NON-NLS-1$
        }  
        // Runs even after a MalformedURLException, so the model is still installed, just without a
        // redirector.
        super.setEditModel(em);
    }
}
