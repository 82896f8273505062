/*
 * Turns a committed edit of the header title into an artifact rename, carried out on the spot. It
 * looks up the repository entry from the model resource's URI and has the user save a dirty editor
 * first. It then checks the new name and runs the rename inside a progress dialog.
 * getDirectEditCommand returns null on every path, so nothing reaches the command stack.
 */
package com.ibm.rdm.ui.header.editpolicies;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.actions.RenameArtifactCommand;
import com.ibm.rdm.ui.gef.editpolicies.TextualLiveFeedbackDirectEditPolicy;
import com.ibm.rdm.ui.gef.figures.TextFigure;
import com.ibm.rdm.ui.header.HeaderUIPlugin;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

public class HeaderTextualLiveFeedbackDirectEditPolicy extends
		TextualLiveFeedbackDirectEditPolicy {
	
	/**
	 * Repository entry for the host's resource, fetched on the first edit and reused after that.
	 */
	private Entry entry;

	public HeaderTextualLiveFeedbackDirectEditPolicy(
			EStructuralFeature feature, TextFigure fig) {
		super(feature, fig);
	}
	
	protected Command getDirectEditCommand(DirectEditRequest request) {		
		Resource res = ((Element)getHost().getModel()).eResource();
		// The entry is fetched once and cached for later edits. If the URI is not a valid URL,
		// entry stays null and no rename is made.
		if(entry == null){
			URI uri = res.getURI();
			try {
				URL url = new URL(uri.toString()); 
				entry = FetchProperties.fetch(url, null, new QueryProperty[0]);
			} catch (MalformedURLException e) {
				RDMPlatform.log("com.ibm.rdm.ui.header", e); //$NON-NLS-1$
			}
		}
		if(entry == null)
			return null;
		Shell shell = HeaderUIPlugin.getDefault().getWorkbench().getActiveWorkbenchWindow().getShell();
		// Without an editor adapter there is nothing to save or check, so the edit is dropped.
		IEditorPart editor = getHost().getAdapter(IEditorPart.class);
		if(editor == null)
			return null;
		//check if document is dirty and prompt to save		
		if(editor.isDirty()) {
			boolean save = MessageDialog.openQuestion(shell, 
					RDMUIMessages.CreateTemplateAction_Save_changes_title, 
					NLS.bind(RDMUIMessages.CreateTemplateAction_Save_changes_question, entry.getShortName()));
			if(save) {
				editor.doSave(null);				
			}
			
			// If the editor is still dirty, the user declined or the save did not complete, so the
			// rename is skipped rather than run over unsaved changes.
			if(editor.isDirty())
				return null;
		}
		
		String newText = (String)request.getCellEditor().getValue();
		if(newText == null || newText.equals(getHostFigure().getText()))				
			return null;

		RenameArtifactCommand c = new RenameArtifactCommand(entry, newText);
		// The command must be initialised with the resource before isValidRename is asked.
		c.init(res);
		if(!c.isValidRename())
			return null;
		
		try {
			// Forked and not cancelable, so the rename runs off the UI thread while the dialog
			// blocks input. Failures are only logged.
			new ProgressMonitorDialog(shell).run(true, false, c);
		} catch (InvocationTargetException e) {
			RDMPlatform.log("com.ibm.rdm.ui.header", e); //$NON-NLS-1$
		} catch (InterruptedException e) {
			RDMPlatform.log("com.ibm.rdm.ui.header", e); //$NON-NLS-1$
		}
		
		return null;
	}
	
}
