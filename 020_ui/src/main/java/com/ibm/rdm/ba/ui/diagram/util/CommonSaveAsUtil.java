/*
 * Runs Save As for an editor whose input is a URIEditorInput. The user picks a target URI in a
 * dialog; if the target already exists, the user must confirm the overwrite, and the editors open
 * on that target are closed first. Inside a non-undoable EMF operation the editor's resource is
 * retargeted to the new URI and saved, and its old URI and modified flag come back if the save
 * fails. On success the editor switches to the new input.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.CommonPlugin;
import com.ibm.rdm.ba.Trace;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.workspace.AbstractEMFOperation;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.EditingDomainEditorInput;
import com.ibm.rdm.ba.ui.saveables.SaveablesUtil;
import com.ibm.rdm.ba.ui.util.CommonResourceUtil;
import com.ibm.rdm.ba.ui.util.ICommonEditorPart;
import com.ibm.rdm.ui.dialogs.SaveAsDocumentDialog;

import java.util.Collections;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.ui.URIEditorInput;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.edit.domain.EditingDomain;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.PlatformUI;

/**
 * SaveAs utilities
 * 
 */
public class CommonSaveAsUtil {
	/**
	 * Handles the save as action in the following ways:
	 * 
	 * - get the diagram's name and open the save as dialog
	 * 
	 * - if valid, create the EditingDomainEditorInput
	 * 
	 * - set Resource URI to new URI.
	 * 
	 * - Save the resource with the new uri.
	 * 
	 * - show the new input in the editor if save as was successful
	 * 
	 * @param part diagram editor
	 */
	@SuppressWarnings("unchecked")
	public static void doSaveAs( final ICommonEditorPart part ) {
	
		// Any other input type throws before a dialog opens, so callers must check the input kind
		// first.
		if( ! (part.getEditorInput() instanceof URIEditorInput ) ) {
		  throw new UnsupportedOperationException("CommonSaveAsUtil only supports URIEditorInputs"); //$NON-NLS-1$
		  }
		  
		
		String name = part.getEditorInput().getName();
	
		EditingDomain domain = part.getEditingDomain();
	
		EditingDomainEditorInput input;
		// An existing EditingDomainEditorInput is reused; otherwise one is built by parsing the
		// input's display name as a URI, bound to the part's editing domain.
		if (part.getEditorInput() instanceof EditingDomainEditorInput)
			input = (EditingDomainEditorInput) part.getEditorInput();
		else
			input = new EditingDomainEditorInput(URI.createURI(name), domain);
	
		URI oldURI = input.getURI();
	
		SaveAsDocumentDialog saveAsDialog = 
		  new SaveAsDocumentDialog(
		                PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), 
		                null,
		                URI.decode(oldURI.toString()), 
		                new String[]{"*.*"});  //$NON-NLS-1$
		if (saveAsDialog.open() == Window.OK) {
			URI newURI = saveAsDialog.getURI();
			if (newURI != null) {
				EditingDomainEditorInput newInput = new EditingDomainEditorInput(newURI, domain);
				// If the user declines the overwrite question, the method returns without saving
				// anything.
				if (newInput.exists()) {
					if (!MessageDialog.openQuestion(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
					  CommonPlugin.INSTANCE.getString("_UI_Dialog_SaveAs_title"), //$NON-NLS-1$
					  CommonPlugin.INSTANCE.getString("_UI_Dialog_SaveAsOverwrite_message", //$NON-NLS-1$
							new Object[] { newURI.toString() }))) {
						return;
					}
					// close the editors on the overwritten file before saving
					SaveablesUtil.closePrimaryEditors(newURI, PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage());
				}

				// Save file...
				final URI f_newURI = newURI;
				// The editing domain is cast to TransactionalEditingDomainImpl, so any other
				// domain type fails here with a ClassCastException.
				AbstractEMFOperation operation = new AbstractEMFOperation((TransactionalEditingDomainImpl) domain, CommonPlugin.INSTANCE.getString("_UI_Dialog_SaveAs_title")) {

					protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
						
						Resource resource = part.getResource();
						URI oldURI = resource.getURI();
						// The old URI and modified flag are captured so a failed save can put the
						// resource back exactly as it was.
						boolean oldModifiedState = resource.isModified();
						resource.setURI(f_newURI);
						// The resource is forced to count as modified before it is handed to
						// saveResources.
						resource.setModified(true);
						IStatus s = CommonResourceUtil.saveResources((TransactionalEditingDomainImpl) domain, Collections.singletonList(resource), null, PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), monitor);
						if(!s.isOK()) {
							resource.setURI(oldURI);
							resource.setModified(oldModifiedState);
						}
						return s;
					}

					// Undo and redo are both refused, so the retarget-and-save stays out of the
					// undo history.
					@Override
					public boolean canUndo() {
						return false;
					}

					@Override
					public boolean canRedo() {
						return false;
					}
				};

				// Progress is reported on the status line when the editor site has one; otherwise
				// a NullProgressMonitor swallows it.
				IProgressMonitor progressMonitor = part.getEditorSite().getActionBars().getStatusLineManager() != null ? part.getEditorSite().getActionBars().getStatusLineManager().getProgressMonitor()
						: new NullProgressMonitor();

				try {
					IStatus s = operation.execute(progressMonitor, null);
					// Only a non-null OK status switches the editor, so a failed save leaves it
					// showing the old input.
					if (s != null && s.isOK()) {
					  part.showEditorInput(newInput);
					}
						
				} catch (ExecutionException ee) {
					// Execution failures are logged, and traced when catch tracing is on, but not
					// rethrown, so the caller cannot tell the save failed.
					CommonUIPlugin.getPlugin().log(ee);	
					
					  if( CommonUIPlugin.TRACE_CATCHING_ENABLED)
					    Trace.traceCatching(CommonUIPlugin.getPlugin(), CommonSaveAsUtil.class, ee.getMessage());
				}
			}
		}
	}

	/**
	 * Determine if Save As is allowed on this save part.
	 * @return allowed
	 */
	public static boolean isSaveAsAllowed() {
		// Save As is reported as allowed for every part, without checking anything.
		return true;
	}
}
