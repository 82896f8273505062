/*
 * Lets the user join the first selected item when it adapts to an IWorkspace: the item's origin
 * becomes the repository, and a join wizard is seeded with that repository, the item and a new
 * private read scope. The wizard then runs in a modal dialog on the given shell.
 */
package com.ibm.team.filesystem.ui.actions.teamplace;

import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.internal.filesystem.ui.wizards.join.JoinWizard;
import com.ibm.team.internal.filesystem.ui.wizards.join.NewWorkspaceSeedData;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.dto.IReadScope;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class JoinAction extends AbstractActionDelegate {

	@Override
	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection sel) {
		IWorkspace streamWS = (IWorkspace)Adapters.getAdapter(sel.getFirstElement(), IWorkspace.class);

		// A selection whose first element does not adapt to IWorkspace does nothing, and no dialog
		// opens.
		if (streamWS != null) {
			ITeamRepository repo = (ITeamRepository)streamWS.getOrigin();
			JoinWizard wizard = new JoinWizard(new NewWorkspaceSeedData(repo, streamWS, IReadScope.FACTORY.createPrivateScope()), getContext());
			WizardDialog dialog = new WizardDialog(shell, wizard);

			// open() blocks until the wizard closes. Nothing runs after it whatever the result.
			if (dialog.open() != Window.OK)
				return;
		}
	}
}
