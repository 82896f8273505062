/*
 * Editor for part documents: installs an RPCRootPartContext, attaches a URL redirector to each
 * edit model, and titles itself with the part diagram's name.
 */
package com.ibm.sid.ui.sketch.ex.parts;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.base.resource.BaseResource;
import com.ibm.rdm.client.sid.xmi.RepoSketchingEditModel;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.gef.contexts.RootContextEditor;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.sid.model.parts.PartDocument;
import com.ibm.sid.model.widgets.UIDiagram;
import com.ibm.sid.ui.editmodel.SketchingModelManager;
import com.ibm.sid.ui.sketch.ex.contexts.RPCRootPartContext;

import java.net.MalformedURLException;

public class RPCPartEditor extends RootContextEditor {
	public RPCPartEditor() {
		setRootContext(new RPCRootPartContext(this));
	}

	protected ModelManager getModelManager() {
		return SketchingModelManager.eINSTANCE;
	}

	@Override
	protected void setEditModel(EditModel editModel) {
		try {
			// The redirector is stored on the edit model and on the root context; a
			// MalformedURLException is only logged, and the model is still set without one. The
			// cast fails unless the model is a RepoSketchingEditModel.
			URLRedirector urlRedirector = EditorUtil.createURLRedirector(getEditorInput(), editModel);
			((RepoSketchingEditModel) editModel)
					.setURLRedirector(urlRedirector);
			getRootContext().putAdapter(URLRedirector.class, urlRedirector);
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.sid.ui.sketch.ex", e); //$NON-NLS-1$
		}
		super.setEditModel(editModel);
	}

	@Override
	protected String getModelName() {
		EditModel em = getEditModel();
		Element rootElement = ((BaseResource) em.getResource()).getRootElement();
		// Uses the part diagram's name when the root element is a PartDocument; otherwise the base
		// name.
		if (rootElement != null && rootElement instanceof PartDocument) {
			UIDiagram diagram = ((PartDocument)rootElement).getDiagram();
			return diagram.getName();
		}
		return super.getModelName();
	}

}
