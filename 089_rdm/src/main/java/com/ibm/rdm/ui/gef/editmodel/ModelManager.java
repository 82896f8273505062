/*
 * Keeps one shared EditModel per URI and counts how many users have checked it out. Checking out
 * creates and registers the model on first use and raises its count. Checking in lowers the count,
 * and at zero the model is disposed and dropped from the map. Each checkout should therefore be
 * matched by exactly one checkin.
 */
package com.ibm.rdm.ui.gef.editmodel;

import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;

public class ModelManager {
	
	public static final ModelManager INSTANCE = new ModelManager();
	
	protected ModelManager() { }
	
	private final Map<URI, EditModel> URI_TO_MODEL = new HashMap<URI, EditModel>();

	public synchronized void checkinEditModel (EditModel doc) {
		URI uri = doc.getURI();
		checkinEditModel(uri);
	}
	
	protected synchronized void checkinEditModel (URI uri) {
		EditModel doc = URI_TO_MODEL.get(uri);
		doc.usageCount--;
		// Only the last checkin disposes the model; a later checkout of the same URI creates a
		// fresh one.
		if (doc.usageCount==0) {
			doc.dispose();
			URI_TO_MODEL.remove(uri);
		}
	}

	public synchronized EditModel checkoutEditModel(IEditorInput input) {
		URI uri = EditorInputHelper.getURI(input);
		return checkoutEditModel(uri);
	}

	public synchronized EditModel checkoutEditModel(URI uri) {
		EditModel doc = URI_TO_MODEL.get(uri);
		if (doc==null) {
			doc = createEditModel(uri);
			URI_TO_MODEL.put(uri, doc);
		}
		doc.usageCount++;
		return doc;
	}

	protected EditModel createEditModel(URI uri) {
		return new EditModel(uri);
	}
	
	/**
	 * URIs with no checked-out model count as saved.
	 */
	public synchronized boolean isInUnsavedState(URI uri) {
		EditModel doc = URI_TO_MODEL.get(uri);
		if (doc == null) {
			return false;
		}
		else {
			return doc.isDirty();
		}
	}
}
