/*
 * Opens one version of an artifact from its URL and memento, then closes the editor that was
 * active when the action ran, showing a wait cursor meanwhile.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.draw2d.Cursors;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class ViewVersionAction extends Action {

	private String url;
	private Object memento;

	public static final String id = "com.ibm.rdm.ui.versioning.viewversion";

	public ViewVersionAction(String url, String text, Object memento) {
		super(text);
		this.url = url;
		this.memento = memento;
	}
	
	public boolean isEnabled() {
		return true;
	}
	
	public String getId() {
		return id;
	}
	
	public void run() {
		URI uri = URI.createURI(url);
		
		// The active editor is captured before the new editor opens, so the close below targets
		// the previous editor rather than the new one. That editor is closed without saving.
		IEditorPart editorPart = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().getActiveEditor();

		editorPart.getSite().getShell().setCursor(Cursors.WAIT);

		// Open a single version
		EditorInputHelper.openEditor(uri, memento);
		
		editorPart.getSite().getPage().closeEditor(editorPart, false);
		editorPart.getSite().getShell().setCursor(null);
	}
}
