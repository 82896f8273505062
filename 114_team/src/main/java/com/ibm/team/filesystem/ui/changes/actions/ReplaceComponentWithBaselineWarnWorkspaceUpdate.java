/*
 * Handles the replace-component-with-baseline warning callbacks. Both overrides forward to the
 * superclass's replace-specific handlers, and the multiple-hierarchy case passes the namespace
 * given at construction as the only target.
 */
package com.ibm.team.filesystem.ui.changes.actions;

import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.utils.ConfigurationFacade;
import com.ibm.team.internal.filesystem.ui.util.WarnWorkspaceUpdate;
import com.ibm.team.repository.rcp.ui.utils.UIContext;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

class ReplaceComponentWithBaselineWarnWorkspaceUpdate extends WarnWorkspaceUpdate {
	final private ReplaceComponentWithBaselineAction$2 owner;
	/**
	 * The single namespace being replaced; it is the only entry of the list passed in the
	 * multiple-hierarchy callback.
	 */
	private final WorkspaceNamespace toReplace;

	ReplaceComponentWithBaselineWarnWorkspaceUpdate(ReplaceComponentWithBaselineAction$2  owner, UIContext context, String titleText, String messageText, String yesText, String noText, WorkspaceNamespace namespace) {
		super(context, titleText, messageText, yesText, noText);
		this.owner=owner;
		toReplace=namespace;
	}

	/**
	 * Forwards the components without a backup baseline unchanged and returns the handler's
	 * result.
	 */
	public int noBackupBaselineForComponent(Collection<ConfigurationFacade> unmatchedComps, IProgressMonitor monitor) {
		return noBackupBaselineForReplace(unmatchedComps, monitor);
	}

	public int componentInMultipleHierarchies(IWorkspaceConnection empty, Collection<IComponentHandle> multiHir, Collection<IComponentHandle> componentsToIgnore,IProgressMonitor monitor) {
		// singletonList gives an immutable one-element list, so the handler sees exactly this
		// namespace as the replacement target.
		return componentInMultipleHierarchiesForReplace(empty, multiHir, componentsToIgnore,Collections.singletonList(toReplace), monitor);
	}
};
