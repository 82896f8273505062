/*
 * A tree edit part shows a folder whose children are its subfolders, found by a repository query
 * that runs in the background. refreshChildren builds the query once and schedules it. The query
 * listener passes the ResultSet to the UI thread, stores it and runs the GEF child refresh only
 * while the part is active. Each result entry becomes a new SearchEditPart on a folder made from
 * the entry URL, so the tree fills in level by level. Opening a node opens an editor on the folder
 * URI, and URL drop requests target the node itself.
 */
package com.ibm.rdm.ui.search.editparts;

import com.ibm.rdm.repository.client.Folder;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryListener;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResourceQuery;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.requests.URLDropRequest;
import com.ibm.rdm.ui.search.icons.Icons;

import java.net.URL;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.editparts.AbstractTreeEditPart;
import org.eclipse.gef.tools.DragTreeItemsTracker;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * <p>
 * Provides a tree edit part for a Folder model.
 * 
 */
public class SearchEditPart extends AbstractTreeEditPart {

	/**
	 * Created on the first refreshChildren and reused afterwards, so only one listener is ever
	 * registered.
	 */
	Query query;
	/**
	 * Assigned only by the query listener; getModelChildren needs it to be set.
	 */
	private ResultSet queryResults;

	public SearchEditPart(Folder folder) {
		setModel(folder);
	}

	@Override
	protected EditPart createChild(Object model) {
		Entry result = (Entry) model;

		// Each entry is used only for its URL, from which Factory builds the child folder.
		Folder f = Factory.createFolder(result.getUrl());
		return new SearchEditPart(f);
	}


	private Query createQuery() {
		ResourceQuery query = new ResourceQuery();
		// The conditions pair the folder MIME type with this folder as resource path, sorted by
		// path and then name.
		QueryParameter<String> mimeQuery = ResourceQuery
				.newMimeTypesParameter();
		mimeQuery.is(new String[] { "application/x-com.ibm.rdm.folder" });
		QueryParameter<Folder> directChildOf = ResourceQuery
				.newResourcePathParameter();
		directChildOf.is(new Folder[] { getModel() });
		query.setRepository(getModel().getRepository());
		query.setConditions(new QueryParameter[] { mimeQuery, directChildOf});
		query.setSortBy(new QueryProperty[] { ResourceProperties.PATH,
				ResourceProperties.NAME });
		query.addProperty(new QueryProperty[] { ResourceProperties.URL,
				ResourceProperties.NAME, ResourceProperties.CONTENT_TYPE,
				ResourceProperties.LAST_MODIFIED_BY,
				ResourceProperties.LAST_MODIFIED });
		query.addQueryListener(new QueryListener() {
			public void queryFinished(final ResultSet results) {
				// The result is stored and the refresh started on the display thread, so
				// queryFinished may be called from another thread.
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						queryResults= results;
						superRefreshChildren();
					}
				});
			}
		});
		return query;
	}

	public Object getAdapter(Class adapter) {
		if (Folder.class == adapter) {
			return getModel();
		}
		if (adapter == URL.class) {
			return getModel().getURL();
		}
		return super.getAdapter(adapter);
	}

	public DragTracker getDragTracker(Request req) {
		return new DragTreeItemsTracker(this);
	}


	public Folder getModel() {
		return (Folder) super.getModel();
	}

	@SuppressWarnings("unchecked")
	protected List getModelChildren() {
		// Valid only after the query has finished at least once.
		return queryResults.getEntries();
	}

	private void performOpen() {
		Folder folder = getModel();
		java.net.URL folderUrl = folder.getURL();
		org.eclipse.emf.common.util.URI uri = org.eclipse.emf.common.util.URI
				.createURI(folderUrl.toString());

		EditorInputHelper.openEditor(uri);
	}

	public void performRequest(Request req) {
		// Only REQ_OPEN is handled; other request types are ignored.
		if (req.getType() == RequestConstants.REQ_OPEN) {
			performOpen();
		}
	}

	protected void refreshChildren() {
		if (query == null) {
			query = createQuery();
		}
		query.schedule();
	}

	protected String getText() {
		return getModel().getName();
	}

	protected Image getImage() {
		return getViewer().getResourceManager().createImage(
				Icons.EXPLORER_FOLDER);
	}

	protected void superRefreshChildren() {
		// A part deactivated while its query ran skips the refresh.
		if(isActive()){
			super.refreshChildren();
		}
	}

	public EditPart getTargetEditPart(Request request) {
		// Any URLDropRequest targets this node directly.
		if(request instanceof URLDropRequest){
		   return this;	
		}
		return super.getTargetEditPart(request);
	}

}
