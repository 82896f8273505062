/*
 * History view input for a single versionable that offers nothing to widen to: it has no catch-all
 * flow-target input, no all-states input and no bigger input, so each of those methods returns
 * null. Its name combines the focus item's name with the namespace context's name, which
 * getNamespaceName fetches through the monitor.
 */
package com.ibm.team.internal.filesystem.ui.views.history.inputs;

import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.TeamRepositoryException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.osgi.util.NLS;

public class VersionableInRepositoryHistoryViewInput extends AbstractVersionableHistoryViewInput {

	protected VersionableInRepositoryHistoryViewInput(AbstractFileSystemItemWrapper itemWrapper) {
		super(itemWrapper);
	}

	@Override
	public AbstractHistoryViewInput getHistoryInputForCurrentFlowTarget(ItemNamespace namespace) {
		return null;
	}

	@Override
	public AbstractHistoryViewInput getAllStatesInput() {
		return null;
	}

	@Override
	public String getBiggerInputDescription() {
		return null;
	}

	@Override
	public AbstractHistoryViewInput getBiggerInput() {
		// Returning null here matches getBiggerInputDescription, which must be non-null only when
		// this method is.
		return null;
	}
	
	@Override
	public String computeInputName(IProgressMonitor monitor) throws TeamRepositoryException {
		return NLS.bind(Messages.FileHistoryInput_0, getFocusItem().getName(), getNamespaceName(monitor));
	}
}
