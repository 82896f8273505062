/*
 * Editor for storyboards, rooted in an RPCRootStoryboardContext and backed by the sketching model
 * manager. When an edit model is assigned, it builds a URL redirector from the editor input and
 * attaches it to the model and to the root context. After the controls are created, it sets a
 * decorated title image.
 */
package com.ibm.sid.ui.storyboard.ex.parts;

import com.ibm.rdm.client.sid.xmi.RepoSketchingEditModel;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.gef.contexts.RootContextEditor;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.sid.ui.editmodel.SketchingModelManager;
import com.ibm.sid.ui.storyboard.ex.contexts.RPCRootStoryboardContext;

import java.net.MalformedURLException;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class RPCStoryboardEditor extends RootContextEditor {

	public RPCStoryboardEditor() {
		super();

		setRootContext(new RPCRootStoryboardContext(this));
	}

	protected ModelManager getModelManager() {
		return SketchingModelManager.eINSTANCE;
	}

	protected void setEditModel(EditModel em) {
		try {
			// If the URL is malformed, the error is logged and the edit model is still set,
			// without a redirector.
			URLRedirector redirector = EditorUtil.createURLRedirector(getEditorInput(), em);
			((RepoSketchingEditModel)(Object)em).setURLRedirector(redirector);
			getRootContext().putAdapter(URLRedirector.class, redirector);
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.sid.ui.storyboard.ex", e); //$NON-NLS-1$
		}
		super.setEditModel(em);
	}

	public void createPartControl(Composite parent) {
		super.createPartControl(parent);	
		// The decorated image is built from the edit model, so it must follow
		// super.createPartControl, which sets up the editor controls.
		Image decoratedImage = EditorUtil.decorateTitleImage(this, getEditModel(), resourceManager);
		setTitleImage(decoratedImage);
	}	
}
