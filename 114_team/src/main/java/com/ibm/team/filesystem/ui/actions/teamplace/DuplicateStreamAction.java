/*
 * Opens the team place editor in duplicate mode for the first selected element, when that element
 * can be adapted to a TeamPlaceWrapper; any other selection does nothing.
 */
package com.ibm.team.filesystem.ui.actions.teamplace;

import com.ibm.team.filesystem.ui.views.TeamPlaceEditorInput;
import com.ibm.team.filesystem.ui.views.TeamPlacePart2;
import com.ibm.team.filesystem.ui.wrapper.TeamPlaceWrapper;
import com.ibm.team.foundation.common.util.Adapters;
import com.ibm.team.repository.rcp.ui.utils.AbstractActionDelegate;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

public class DuplicateStreamAction extends AbstractActionDelegate  {

	public void run(Shell shell, IWorkbenchPage page, IStructuredSelection sel) {
		// Only the first element is used; further selected elements are ignored.
		Object object = sel.getFirstElement();
		if (object != null && Adapters.hasAdapter(object, TeamPlaceWrapper.class)) {
			TeamPlaceWrapper teamPlace = (TeamPlaceWrapper) Adapters.getAdapter(object, TeamPlaceWrapper.class);
			TeamPlaceEditorInput input = TeamPlaceEditorInput.newForDuplicate(teamPlace);
			TeamPlacePart2.open(page, input);
		}
	}

}
