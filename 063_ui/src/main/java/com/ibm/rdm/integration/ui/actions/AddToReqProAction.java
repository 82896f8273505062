package com.ibm.rdm.integration.ui.actions;

import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.integration.ui.ReqProIntegration;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.requirement.Requirement;

import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.ui.IEditorPart;

/**
 * Creates the requirement of an editor in ReqPro, so that it becomes managed there.
 */
public class AddToReqProAction extends Action {

	public static final String ID = "com.ibm.rdm.integration.ui.actions.AddToReqProAction"; //$NON-NLS-1$

	private Requirement requirement;
	private List<Entry> entries;
	private IEditorPart editor;

	/**
	 * @param entries the entry of the requirement's resource, or none when it has no URL
	 */
	public AddToReqProAction(Requirement requirement, List<Entry> entries, IEditorPart editor) {
		super(Messages.AddToReqProAction_text);
		setId(ID);
		this.requirement = requirement;
		this.entries = entries;
		this.editor = editor;
	}

	/**
	 * Enabled for a requirement of the repository that is not managed yet.
	 */
	@Override
	public boolean isEnabled() {
		// Disabled once a managed requirement exists. It is also disabled when the entry list is
		// empty, meaning the resource has no URL and there is nothing to send.
		return requirement.getManagedRequirement() == null && !entries.isEmpty();
	}

	@Override
	public void run() {
		// The editor's shell parents whatever manageRequirements opens.
		ReqProIntegration.getInstance().manageRequirements(editor.getSite().getShell(), entries, true);
	}
}
