/*
 * Offers Word export for the entry open in the active editor. selectionChanged tracks the active
 * editor and recomputes enablement only when that editor changes, using a fetch of the MIME type
 * alone. run fetches all properties of the same entry and opens the Word wizard through
 * ExportAction.openExportWizard.
 */
package com.ibm.rdm.ui.export.word.actions;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.actions.AbstractActionDelegate;
import com.ibm.rdm.ui.export.word.provider.ExportProviderRegistry;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IEditorPart;

public class ExportActionDelegate extends AbstractActionDelegate {

	public static final String ID = "com.ibm.rdm.ui.export.word.ExportActionDelegate";
	
	private IEditorPart activeEditor;
	
	public ExportActionDelegate() {
	}
	
	private boolean calculateEnabled() {
		
		Entry resource = getResourceEntry(ResourceProperties.MIME_TYPE);
		
		if(resource == null)
			return false;
		
		String mimeType = resource.getMimeType();
		
		if(ExportProviderRegistry.getInstance().getProvider(mimeType, "doc") != null) {
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Turns the active editor's input URI into a URL and fetches the given properties. It returns
	 * null when there is no editor, no URI, a revision URI or a URI that is not a valid URL.
	 */
	private Entry getResourceEntry(QueryProperty ...properties) {
		
		if(activeEditor == null)
			return null;
		
		URI uri = EditorUtil.getEditorInputURI(activeEditor);
		
		if(uri != null && !ResourceUtil.isRevision(uri.toString())) {
			
			try {
				URL url = new URL(uri.toString());
				return FetchProperties.fetch(url, null, properties);
			}
			catch(MalformedURLException e) {
				return null;
			}
		}
		
		return null;
	}
	
	public void run(IAction action) {
		
		// Fetches again with ALL_PROPERTIES, so the wizard gets full metadata and not only the
		// MIME type used for enablement.
		StructuredSelection sel = new StructuredSelection(getResourceEntry(ResourceProperties.ALL_PROPERTIES));
		ExportAction.openExportWizard(window.getWorkbench(), window.getShell(), sel);
	}
	
	public void selectionChanged(IAction action, ISelection selection) {
		
		IEditorPart newEditor = window.getActivePage().getActiveEditor();
		
		// Comparing by identity skips the repository fetch when the selection changes within the
		// same editor.
		if(newEditor != activeEditor) {
		
			activeEditor = newEditor;
			action.setEnabled(calculateEnabled());
		}
	}
}
