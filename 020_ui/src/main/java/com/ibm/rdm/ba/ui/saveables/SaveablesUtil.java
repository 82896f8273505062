/*
 * Finds the editors on a page that show a given resource URI and closes them without saving. An
 * opened editor that provides saveables is matched through its primary ResourcesSaveable's
 * resource list. Any other editor, opened or not yet instantiated, is matched by a URIEditorInput
 * with the same URI.
 */
package com.ibm.rdm.ba.ui.saveables;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.ISaveablesSource;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.Saveable;

public class SaveablesUtil {

	/**
	 * Returns the first ResourcesSaveable marked primary; other Saveable types are ignored, and
	 * null means there is none.
	 */
	public static Saveable getPrimarySaveable(ISaveablesSource saveablesSource) {
		for (Saveable saveable : saveablesSource.getSaveables()) {
			if (saveable instanceof ResourcesSaveable) {
				if (((ResourcesSaveable) saveable).isPrimary()) {
					return saveable;
				}
			}
		}
		return null;
	}

	public static void closePrimaryEditors(URI uri, IWorkbenchPage page) {
		IEditorReference[] refs = page.getEditorReferences();
		ArrayList<IEditorReference> editorsToClose = new ArrayList<IEditorReference>();
		for (IEditorReference ref : refs) {
			// Passing false avoids restoring editors that are not yet instantiated; those are
			// matched by their input in the else branch instead.
			IEditorPart editor = ref.getEditor(false);
			if (editor != null) {
				if (editor instanceof ISaveablesSource) {
					Saveable primary = getPrimarySaveable((ISaveablesSource) editor);
					if (primary != null) {
						// Such editors are matched only by their primary saveable's resources,
						// never by their input, so without a primary saveable they stay open.
						List l = primary.getAdapter(List.class);
						if (l != null) {
							for (Object resource : l) {
								if (resource instanceof Resource && uri.equals(((Resource)resource).getURI())) {
									editorsToClose.add(ref);
									// One matching resource is enough, and breaking keeps the
									// reference from being added twice.
									break;
								}
							}
						}
					}
				} else {
					IEditorInput input = editor.getEditorInput();
					if (input instanceof URIEditorInput) {
						URIEditorInput iuri = (URIEditorInput) input;
						if (uri.equals(iuri.getURI())) {
							editorsToClose.add(ref);
						}
					}
				}
			}
			else {
				IEditorInput input = null;
				try {
					input = ref.getEditorInput();
				}
				catch (PartInitException e) {
				}
				// If the input could not be obtained it stays null and the editor is left open.
				if (input instanceof URIEditorInput) {
					URIEditorInput iuri = (URIEditorInput) input;
					if (uri.equals(iuri.getURI())) {
						editorsToClose.add(ref);
					}
				}
			}
		}
		// Passing false closes without saving, so unsaved changes in these editors are discarded.
		page.closeEditors(editorsToClose.toArray(new IEditorReference[editorsToClose.size()]), false);
	}
}
