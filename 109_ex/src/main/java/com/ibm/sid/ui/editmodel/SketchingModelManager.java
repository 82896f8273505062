package com.ibm.sid.ui.editmodel;

import com.ibm.rdm.client.sid.xmi.RepoSketchingEditModel;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;

import org.eclipse.emf.common.util.URI;

/**
 * Shares one edit model per sketching document among the editors open on it.
 */
public class SketchingModelManager extends ModelManager {

	/**
	 * This is the only instance, because the constructor is private, so every editor asks the same
	 * manager.
	 */
	public static final SketchingModelManager eINSTANCE = new SketchingModelManager();

	private SketchingModelManager() {
	}

	/**
	 * Every shared edit model is a repository-backed RepoSketchingEditModel.
	 */
	protected EditModel createEditModel(URI uri) {
		return new RepoSketchingEditModel(uri);
	}
}
