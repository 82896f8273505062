/*
 * Handles the replace-component-with-workspace-component warning callbacks. Each callback
 * delegates to the inherited replace variant, and the multiple-hierarchy check is scoped to the
 * namespace supplied at construction.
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

class ReplaceComponentWithWorkspaceWarnWorkspaceUpdate extends WarnWorkspaceUpdate {
	final private ReplaceComponentWithWorkspaceComponentAction$1  owner;
	/**
	 * The namespace supplied at construction; it is the sole element of the target list handed to
	 * the multiple-hierarchy handler.
	 */
	private final WorkspaceNamespace toReplace;

	ReplaceComponentWithWorkspaceWarnWorkspaceUpdate(ReplaceComponentWithWorkspaceComponentAction$1  owner, UIContext context, String titleText, String messageText, String yesText, String noText, WorkspaceNamespace namespace) {
		super(context, titleText, messageText, yesText, noText);
		this.owner=owner;
		toReplace=namespace;
	}

	/**
	 * Passes the unmatched components and monitor straight to the replace-specific handler and
	 * returns its int result.
	 */
	public int noBackupBaselineForComponent(Collection<ConfigurationFacade> unmatchedComps, IProgressMonitor monitor) {
		return noBackupBaselineForReplace(unmatchedComps, monitor);
	}

	public int componentInMultipleHierarchies(IWorkspaceConnection empty, Collection<IComponentHandle> multiHir, Collection<IComponentHandle> componentsToIgnore,IProgressMonitor monitor) {
		// Collections.singletonList wraps the namespace in an immutable one-element list, so only
		// this namespace is checked against the components found in multiple hierarchies.
		return componentInMultipleHierarchiesForReplace(empty, multiHir, componentsToIgnore,Collections.singletonList(toReplace), monitor);
	}
};
