package com.ibm.rdm.integration.ui.actions;

import com.ibm.rdm.integration.common.resource.RequirementProxy;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;

/**
 * Opens the ReqPro requirement that a managed requirement is linked to, in the ReqPro web client.
 */
public class OpenInReqWebAction extends Action {

	public static final String ID = "com.ibm.rdm.integration.ui.actions.OpenInReqWebAction"; //$NON-NLS-1$

	private Requirement requirement;

	public OpenInReqWebAction(Requirement requirement) {
		super(Messages.OpenInReqWebAction_text);
		setId(ID);
		this.requirement = requirement;
	}

	/**
	 * Enabled for a requirement that has a link to ReqPro.
	 */
	@Override
	public boolean isEnabled() {
		// The link is decoded on every call, so the enabled state follows later changes to the
		// managed requirement.
		return getLink(requirement) != null;
	}

	@Override
	public void run() {
		openInReqWeb(requirement);
	}

	/**
	 * Static so that callers without an action instance can open the link. It checks for a link
	 * again because it is callable without isEnabled.
	 */
	public static void openInReqWeb(Requirement requirement) {
		String link = getLink(requirement);
		// With no link nothing opens and no error is shown.
		if (link != null) {
			EditorInputHelper.openEditor(URI.createURI(link));
		}
	}

	/**
	 * The link is kept encoded in the managed requirement (see RequirementProxy).
	 */
	private static String getLink(Requirement requirement) {
		return RequirementProxy.decodeReqProLink(requirement.getManagedRequirement());
	}
}
