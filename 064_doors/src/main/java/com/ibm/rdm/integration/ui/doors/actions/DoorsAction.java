/*
 * Serves as the base for the DOORS editor actions. It adapts the editor to a repository Resource,
 * and it answers whether that resource already has a DOORS association. It also supplies a shell,
 * fetches the resource's entry, and asks the user to save a dirty editor before an action
 * proceeds. Subclasses pass a possibly null editor and association and build their run method on
 * these helpers.
 */
package com.ibm.rdm.integration.ui.doors.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.doors.DoorsAssociation;
import com.ibm.rdm.integration.doors.DoorsIntegrationPlugin;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.QueryProperty;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.ui.RDMUIMessages;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.ui.actions.WorkbenchPartAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;

public abstract class DoorsAction extends WorkbenchPartAction  {

	protected IEditorPart editor;

	/**
	 * This stays null when no editor is given, or when the editor does not adapt to Resource.
	 */
	protected Resource res;

	protected DoorsAssociation assoc;

	public DoorsAction(DoorsAssociation assoc, IEditorPart editor) {
		super(editor);
		this.assoc = assoc;
		this.editor = editor;
		if (editor != null) {
			this.res = editor.getAdapter(Resource.class);
		}
	}

	/**
	 * By default actions are enabled only for associated documents. AssociateAction overrides
	 * isEnabled to use the opposite rule.
	 */
	@Override
	protected boolean calculateEnabled() {
		return isAlreadyAssociated();
	}


	/**
	 * Has the selected Resource been associated with Doors
	 */
	protected boolean isAlreadyAssociated() {
		if (assoc != null && assoc.exists()) {
			return true;
		}
		return false;
	}

	protected Shell getShell() {
		if (editor != null) {
			return editor.getSite().getShell();
		}
		// With no editor, the active shell of the current display is used, which assumes the call
		// is made on the UI thread.
		return Display.getCurrent().getActiveShell();
	}

	/**
	 * Fetches only the ETAG property, passing null as the first argument. It returns null when
	 * there is no resource.
	 */
	protected Entry getEntry() {
		if (res != null) {
			Resource r = res;
			return r.fetchProperties2(null, new QueryProperty[]{ResourceProperties.ETAG});
		}
		return null;
	}

	/**
	 * Returns true only when there is no editor or the editor is clean afterwards. Answering No to
	 * the prompt leaves the editor dirty, so the method returns false. A save that throws is
	 * logged and also returns false.
	 */
	protected boolean saveOpenEditor() {
		if (this.editor != null && this.editor.isDirty()) {
			boolean wasSaved = MessageDialog.openQuestion(getShell(),
					RDMUIMessages.CreateTemplateAction_Save_changes_title,
					RDMUIMessages.bind(
							RDMUIMessages.CreateTemplateAction_Save_changes_question,
							this.editor.getTitle()));
			if (wasSaved) {
				try {
					this.editor.doSave(new NullProgressMonitor());
				} catch (Exception e) {
					RDMPlatform.log(DoorsIntegrationPlugin.getPluginId(),e);
					return false;
				}
			}
		}
		return this.editor == null || !this.editor.isDirty();
	}

}
