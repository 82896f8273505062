/*
 * Rich-text editor that gets its edit models from the shared RichTextModelManager and gives each
 * rich-text model a URL redirector built from the editor input before the base class takes the
 * model.
 */
package com.ibm.rdm.ui.richtext.ex.parts;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.gef.contexts.RootContextEditor;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.richtext.ex.model.RichTextEditModel;
import com.ibm.rdm.ui.richtext.ex.model.RichTextModelManager;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;

import org.eclipse.swt.widgets.Composite;

/**
 * This class is responsible for managing the integration between Eclipse Editors and Contexts
 */
public class RichTextEditor extends RootContextEditor {

	public RichTextEditor() {
      setRootContext(new RootTextContext(this));
	}
	
    protected ModelManager getModelManager(){
        return RichTextModelManager.INSTANCE;
    }

    @Override
    public void createPartControl(Composite parent) {
        super.createPartControl(parent);
        // Decorates the title image using the current edit model, once the base controls are
        // created.
        setTitleImage(EditorUtil.decorateTitleImage(this, getEditModel(), resourceManager));
    }

	@Override
	protected void setEditModel(EditModel em){
		if (em instanceof RichTextEditModel) {
			try {
				// If the redirector cannot be built, the error is logged and the model is still
				// set, with no redirector on it or on the root context.
				URLRedirector redirector = EditorUtil.createURLRedirector(getEditorInput(), em);
				((RichTextEditModel)em).setURLRedirector(redirector);
				getRootContext().putAdapter(URLRedirector.class, redirector);
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.ui.richtext.ex", e);
			} 
			
		}
        super.setEditModel(em);
	}
}
