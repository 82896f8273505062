package com.ibm.rdm.ui.gef.utils;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * Helpers for editors.
 */
public class EditorUtils {

	private EditorUtils() {
	}

	/**
	 * Closes the given editor, without saving, once it has finished opening. Meant for an editor
	 * that finds during its own initialization that it cannot show its input.
	 */
	public static void closeEditorAfterItsOpened(IEditorPart editor) {
		// The editor must have its input set already; otherwise pass the input it was given to the
		// other form.
		closeEditorAfterItsOpened(editor, editor.getEditorInput());
	}

	/**
	 * Closes, without saving, the editors of the given editor's page that show the given input,
	 * once the editor has finished opening. The input is compared by identity, so an editor that
	 * has not set its input yet can pass the input it was given.
	 */
	public static void closeEditorAfterItsOpened(IEditorPart editor, final IEditorInput input) {
		final IWorkbenchPage page = editor.getSite().getPage();
		// The editor is still being opened here; the page can only close it afterwards.
		Display.getDefault().asyncExec(new Runnable() {
			public void run() {
				for (IEditorReference ref : page.getEditorReferences()) {
					try {
						// Identity, not equals: another editor open on an equal input must stay
						// open.
						if (ref.getEditorInput() == input) {
							// false closes without prompting to save.
							page.closeEditors(new IEditorReference[] { ref }, false);
						}
					} catch (PartInitException e) {
						// an editor whose input cannot be restored is not ours
					}
				}
			}
		});
	}
}
