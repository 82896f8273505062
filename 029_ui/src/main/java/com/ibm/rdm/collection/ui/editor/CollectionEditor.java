/*
 * The editor for artifact collections, built on a root context that owns the page, header and
 * sidebar. Setting the edit model wires up a URL redirector that the model and the root context
 * both use. Saved-filter requests from the explorer are passed to the CollectionRootContext.
 * Dispose saves the page's current filter before the context is torn down.
 */
package com.ibm.rdm.collection.ui.editor;

import com.ibm.rdm.collection.ui.editmodel.CollectionEditModel;
import com.ibm.rdm.collection.ui.editmodel.CollectionModelManager;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.explorer.ISavedFilterHandler;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.gef.contexts.RootContextEditor;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;

import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class CollectionEditor extends RootContextEditor implements ISavedFilterHandler {

	/**
	 * The root context is created here with a reference back to this editor. Its constructor also
	 * registers its own local resource manager as an adapter.
	 */
	public CollectionEditor() {
		setRootContext(new CollectionRootContext(this));
	}
	
	protected ModelManager getModelManager() {
		return CollectionModelManager.getInstance();
	}
	
	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	@Override
	public void createPartControl(Composite parent) {
		super.createPartControl(parent);
		
		// This runs after super.createPartControl, so the edit model and resource manager it uses
		// already exist.
		Image titleImage = EditorUtil.decorateTitleImage(this, getEditModel(), resourceManager);
		setTitleImage(titleImage);
	}

	/**
	 * Only a CollectionEditModel gets a redirector. It is built from the editor input, given to
	 * the model and registered on the root context before super.setEditModel, so it is ready when
	 * the model is installed. A MalformedURLException is logged, and the model is then set without
	 * a redirector.
	 */
	@Override
	protected void setEditModel(EditModel editModel) {
		if(editModel instanceof CollectionEditModel) {
			CollectionEditModel ceModel = (CollectionEditModel)editModel;
			try {
				URLRedirector redirector = EditorUtil.createURLRedirector(getEditorInput(), editModel);
				ceModel.setURLRedirector(redirector);

				getRootContext().putAdapter(URLRedirector.class, redirector);
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.collection.ui", e);
			}
		}
		super.setEditModel(editModel);
	}

	/**
	 * Each saved-filter method below casts the root context set in the constructor and forwards
	 * the call unchanged.
	 */
	public void loadSavedFilterAndUpdateDashboard(String savedFilterName, AbstractArtifactsPage hostPage) {
		((CollectionRootContext)getRootContext()).loadSavedFilterAndUpdateDashboard(savedFilterName, hostPage);
	}

	public void deleteSavedFilterAndUpdateSavedFilterViewer(String savedFilterName, AbstractArtifactsPage hostPage) {
		((CollectionRootContext)getRootContext()).deleteSavedFilterAndUpdateSavedFilterViewer(savedFilterName, hostPage);
	}

	public void renameSavedFilter(String savedFilterName, String newSavedFilterName, AbstractArtifactsPage hostPage) {
		((CollectionRootContext)getRootContext()).renameSavedFilter(savedFilterName, newSavedFilterName, hostPage);
	}

	public boolean savedFilterAlreadyDefined(String savedFilterName, AbstractArtifactsPage hostPage) {
		return ((CollectionRootContext)getRootContext()).savedFilterAlreadyDefined(savedFilterName, hostPage);
	}

	/**
	 * The filter linked to the artifacts page is saved with true as the second argument. Any
	 * exception, including a null page, is logged so that super.dispose still runs.
	 */
	@Override
	public void dispose() {
		try {
			CollectionRootContext rootContext = (CollectionRootContext)getRootContext();
			SavedFilter transSavedFilter = rootContext.getArtifactsPage().getAssociatedFilter();
			rootContext.getArtifactsPage().saveSavedFilter(transSavedFilter, true);
		} catch (Exception e) {
			RDMPlatform.log("com.ibm.rdm.collection.ui", e);
		}
		super.dispose();
	}

}
