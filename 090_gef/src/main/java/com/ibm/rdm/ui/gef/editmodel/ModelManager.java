/*
 * Every public method is synchronized on the single shared instance, so the map and the usage
 * counts change together across threads. createEditModel is the overridable point that decides
 * which EditModel class is built.
 */
package com.ibm.rdm.ui.gef.editmodel;

import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorInput;

/**
 * Maintains one shared EditModel per model URI. Each checkout increments the
 * model's usage count and each checkin decrements it; the model is disposed
 * and removed from the map when the count reaches zero.
 */
public class ModelManager {
	protected ModelManager() {	}
	public static final ModelManager INSTANCE = new ModelManager();	
	private final Map<URI, EditModel> URI_TO_MODEL = new HashMap<URI, EditModel>();
	
	public synchronized void checkinEditModel(EditModel doc) {
		URI uri = doc.getURI();
		checkinEditModel(uri);
	}
	
	protected synchronized void checkinEditModel(URI uri) {
		EditModel model = URI_TO_MODEL.get(uri);
		// The URI must currently be checked out; otherwise the lookup returns null.
		--model.usageCount;
		// E.g. two checkouts followed by two checkins take the count from 2 to 1 and then to 0,
		// which disposes the model; a later checkout builds a fresh model.
		if (model.usageCount == 0) {
			model.dispose();
			URI_TO_MODEL.remove(uri);
		}
	}

	public synchronized EditModel checkoutEditModel(IEditorInput input) {
		// The map is keyed by the input's URI, so the input and URI overloads share one model for
		// the same URI.
		URI uri = EditorInputHelper.getURI(input);
		EditModel model = URI_TO_MODEL.get(uri);
		if (model == null) {
			model = createEditModel(input);
			URI_TO_MODEL.put(uri, model);
		}
		++model.usageCount;
		return model;
	}
	
	public synchronized EditModel checkoutEditModel(URI uri) {
		EditModel model = URI_TO_MODEL.get(uri);
		if (model == null) {
			model = createEditModel(uri);
			URI_TO_MODEL.put(uri, model);
		}
		++model.usageCount;
		return model;
	}

	protected EditModel createEditModel(IEditorInput input) {
		return createEditModel(EditorInputHelper.getURI(input));
	}

	/**
	 * Both create paths end here, so a subclass overrides this method to supply its own EditModel
	 * type.
	 */
	protected EditModel createEditModel(URI uri) {
		return new EditModel(uri);
	}
	
	public synchronized boolean isInUnsavedState(URI uri) {
	  EditModel model = URI_TO_MODEL.get(uri);
	  // A URI that is not checked out counts as saved.
	  if ( model == null )
	    return false;
	  return model.isDirty();
	}
}
