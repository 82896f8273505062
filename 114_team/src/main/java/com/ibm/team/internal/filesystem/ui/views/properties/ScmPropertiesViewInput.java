/*
 * Wraps one file-system item wrapper and gives the properties view what it needs from it: the
 * repository, a display name, the versionable handle, the complete stored state as a FileState,
 * and the workspace's component handle. The fetch methods reach the repository through the
 * workspace manager and report on the given monitor; computeName ignores its monitor and returns
 * the wrapper's fully qualified name.
 */
package com.ibm.team.internal.filesystem.ui.views.properties;

import com.ibm.team.filesystem.client.internal.ClientFileStateFactory;
import com.ibm.team.filesystem.common.changemodel.FileState;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IVersionableManager;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import org.eclipse.core.runtime.IProgressMonitor;

public class ScmPropertiesViewInput {

	private final AbstractFileSystemItemWrapper wrapper;

	public static ScmPropertiesViewInput createFor(AbstractFileSystemItemWrapper wrapper) {
		return new ScmPropertiesViewInput(wrapper);
	}

	public ScmPropertiesViewInput(AbstractFileSystemItemWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public ITeamRepository getRepository() {
		return wrapper.getRepository();
	}

	public String computeName(IProgressMonitor monitor) {
		return wrapper.getFQName();
	}

	public FileState fetchState(boolean forceRefresh, IProgressMonitor monitor) throws TeamRepositoryException {
    	IVersionableHandle handle = getVersionableHandle();
    	IVersionableManager versionableManager = SCMPlatform.getWorkspaceManager(getRepository()).versionableManager();
    	IVersionable state = versionableManager.fetchCompleteState(handle, monitor);
    	// The fetched state's item type is passed to the factory, and the view later branches on
    	// that type to choose which rows to add.
    	return ClientFileStateFactory.create(getRepository(), state.getItemType(), state);
    }

	public IVersionableHandle getVersionableHandle() {
		return (IVersionableHandle) wrapper.getFileItem().toHandle();
	}

	public IComponentHandle fetchComponentHandle(IProgressMonitor monitor) throws TeamRepositoryException {
		// The component id comes from the wrapper's workspace and is turned into a handle for the
		// permission-context lookup.
		ItemId<IComponent> componentId = wrapper.getWorkspace().fetchComponentId(monitor);
		return (IComponentHandle) componentId.toHandle();
	}
}
