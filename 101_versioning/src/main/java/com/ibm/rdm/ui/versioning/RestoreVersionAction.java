/*
 * Restores the resource to the revision held in an Entry and reopens it. run strips the revision,
 * maps wrapper-resource URLs to their reference URL, and confirms and saves an editor with unsaved
 * changes. With redraw off and change notifications queued, it restores the revision, closes the
 * resource's editors, flushes the queued events and reopens the editor.
 */
package com.ibm.rdm.ui.versioning;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.DocumentDeleteUtil;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.versioning.util.EditorsUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

public class RestoreVersionAction extends Action {
	
	private Entry entry;
	private Shell shell;
	
	private static final String message = Messages.RestoreVersionAction_Unsaved_Changes; 
	
	public static final String id = "com.ibm.rdm.ui.versioning.restoreversion";
	
	public RestoreVersionAction(Entry entry, Shell shell) {
		// The label embeds the revision's last-modified time in the default locale's medium
		// date-time format.
		super(NLS.bind(Messages.RestoreVersionAction_Restore, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(entry.getLastModifiedDate())));
		this.entry = entry;
		this.shell = shell;
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}
	
	public String getId() {
		return id; 
	}
	
	@Override
	public void run() {

		// On a malformed URL the error is logged and baseUrl stays null, and the later editor
		// calls receive that null.
		String baseUrlStr = ResourceUtil.getUriWithoutRevision(entry.getUrl().toString());
		URL baseUrl = null;
		try {
			baseUrl = new URL(baseUrlStr);
		} catch (MalformedURLException e1) {
			RDMPlatform.log("com.ibm.rdm.ui.versioning", e1); //$NON-NLS-1$
		}
		
		URL editorUrl = baseUrl;
		// Wrapper resources are edited through a referencing document, so the editor URL is
		// resolved through DocumentDeleteUtil.
		if (baseUrlStr.indexOf("/rdm/wrapper-resources/") > -1) { //$NON-NLS-1$
			editorUrl = DocumentDeleteUtil.getReferenceURL(baseUrl);
		} 
		
		// Declining the confirmation cancels the whole restore before anything changes; accepting
		// saves the editor first.
		if(EditorsUtil.isEditorDirty(editorUrl)){
			if (!shouldContinueWithOverwrite()) { 
				return;
			}
			
			//save the editor
			EditorsUtil.saveEditor(editorUrl);
		}
		
		// disable redrawing in current editor
		IEditorPart editorPart = EditorsUtil.getEditor(editorUrl); 
		if( editorPart!=null ) {
			editorPart.getSite().getShell().setRedraw(false);
		}
		
		// The outer finally turns redraw back on for the shell of the editor found before the
		// restore, even when the restore throws.
		try {
			try {
				// queue all model changed notifications until the restore operation is complete
				ResourceChangeNotifier.getInstance().queueEvents();
				//restore version
				EditorsUtil.restoreVersion(entry);
				
				//close the editors for the restored resource
				EditorsUtil.closeEditorsForUrl(editorUrl);
	        } finally {
	            // Runs even if restoring or closing throws, so queued listeners always get their
	            // events before the editor is reopened.
	            ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
	        }
			
			URI uri = URI.createURI(editorUrl.toString());
			EditorInputHelper.openEditor(uri);
		} finally {
			// enable redrawing in current editor
			if( editorPart!=null ) {
				editorPart.getSite().getShell().setRedraw(true);
			}
		}

	}
	
	protected boolean shouldContinueWithOverwrite() {
		return displayMessageDialog();
	}

	/**
	 * With no shell the overwrite goes ahead without asking; otherwise the user's OK in the
	 * confirm dialog returns true.
	 */
	protected boolean displayMessageDialog() {
		if( this.shell==null ) {
			return true;
		}
		return MessageDialog.openConfirm(this.shell, 
				RDMUIMessages.DownloadHelper_Overwrite_Title, message);
	}
}
