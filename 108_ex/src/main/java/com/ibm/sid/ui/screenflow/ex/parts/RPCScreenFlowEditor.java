package com.ibm.sid.ui.screenflow.ex.parts;

import com.ibm.rdm.client.sid.xmi.RepoSketchingEditModel;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.utils.EditorUtil;
import com.ibm.sid.ui.screenflow.ScreenFlowEditor;
import com.ibm.sid.ui.screenflow.ex.contexts.RPCRootScreenFlowContext;

import java.net.MalformedURLException;

public class RPCScreenFlowEditor extends ScreenFlowEditor {

	public RPCScreenFlowEditor() {
		
		//replace the root context
		setRootContext(new RPCRootScreenFlowContext(this));
	}

	@Override
	protected void setEditModel(final EditModel em) {
		
		//attach a URLRedirector to the edit model and the root context before the edit model is set
		try {
			// The redirector is built from the edit model's URI, so a URI that is not a valid URL
			// skips all three steps and only logs the exception.
			URLRedirector redirector = EditorUtil.createURLRedirector(getEditorInput(), em);
			((RepoSketchingEditModel)em ).setURLRedirector(redirector);
			getRootContext().putAdapter(URLRedirector.class, redirector);
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.sid.ui.screenflow.ex", e); //$NON-NLS-1$
		}

		// Runs even when the redirector could not be created, so the editor still opens without
		// one.
		super.setEditModel(em);
	}

}
