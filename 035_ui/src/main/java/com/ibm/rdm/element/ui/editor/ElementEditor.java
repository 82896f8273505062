/*
 * Rich text editor that, on construction, gets a root context bound to itself and always uses the
 * shared ElementModelManager singleton. Whenever an edit model is set, it builds a URL redirector
 * from the editor input and that model. It stores the redirector on the model and registers it as
 * a root context adapter before handing the model to the superclass.
 */
package com.ibm.rdm.element.ui.editor;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.element.ui.contexts.ElementRootContext;
import com.ibm.rdm.element.ui.editmodel.ElementEditModel;
import com.ibm.rdm.element.ui.editmodel.ElementModelManager;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.richtext.ex.parts.RichTextEditor;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;

public class ElementEditor extends RichTextEditor {

	public static final String ID = "com.ibm.rdm.element.ui.editor.ElementEditorID"; //$NON-NLS-1$

	public ElementEditor() {
		setRootContext(new ElementRootContext(this));
	}
	
	@Override
	protected ModelManager getModelManager() {
		return ElementModelManager.INSTANCE;
	}

	@Override
	protected void setEditModel(EditModel em) {
		try {
			// A malformed URL is only logged, and the model still reaches super.setEditModel
			// without a redirector; the cast below requires em to be an ElementEditModel.
			URLRedirector redirector = EditorUtil.createURLRedirector(getEditorInput(), em); 
			((ElementEditModel) em).setURLRedirector(redirector);
			getRootContext().putAdapter(URLRedirector.class, redirector);
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.element.ui", e); //$NON-NLS-1$
		}
		super.setEditModel(em);
	}
}
