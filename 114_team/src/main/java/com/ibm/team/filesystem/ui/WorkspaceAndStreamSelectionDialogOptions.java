package com.ibm.team.filesystem.ui;

import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.List;

import org.eclipse.jface.viewers.IFilter;

/**
 * Fluent option holder; each setter returns this so calls can be chained.
 */
public class WorkspaceAndStreamSelectionDialogOptions {

	private IWorkspaceConnection target;
	private List<IComponentHandle> components;
	/**
	 * The defaults are streams only, radio buttons shown, forceRepo on and single selection.
	 */
	private WORKSPACES_OR_STREAMS showWorkspaces = WORKSPACES_OR_STREAMS.STREAMS;
	private boolean showWorkspacesRadio = true;
	private String exactOwnerName;
	private IAuditableHandle ownerHandle;
	/**
	 * toIgnore and filter share one slot: whichever of setToIgnore and setFilter is called last
	 * decides what getFilter returns.
	 */
	private List<? extends IWorkspaceHandle> toIgnore;
	private IFilter filter;
	private boolean forceRepo = true;
	private boolean allowMultiSelect = false;

	public WorkspaceAndStreamSelectionDialogOptions() {
		// nothing to do.  use the setters to set options
	}

	public IWorkspaceConnection getTarget() {
		return target;
	}

	/**
	 * @param target The workspace connection to use when showing components for
	 * 		the selection, either the specified target or same workspaces in other streams.
	 * 		If a target is specified, the components should be null.
	 */
	public WorkspaceAndStreamSelectionDialogOptions setTarget(IWorkspaceConnection target) {
		this.target = target;
		return this;
	}

	public List<IComponentHandle> getComponents() {
		return components;
	}

	/**
	 * @param components List of IComponentHandles to use when showing workspaces or streams
	 */
	public WorkspaceAndStreamSelectionDialogOptions setComponents(List<IComponentHandle> components) {
		this.components = components;
		return this;
	}

	public WORKSPACES_OR_STREAMS getShowWorkspaces() {
		return showWorkspaces;
	}

	/**
	 * @param showWorkspaces Indicates which panes (if allowed) should be shown in the dialog
	 */
	public WorkspaceAndStreamSelectionDialogOptions setShowWorkspaces(WORKSPACES_OR_STREAMS showWorkspaces) {
		this.showWorkspaces = showWorkspaces;
		return this;
	}

	public boolean isShowWorkspacesRadio() {
		return showWorkspacesRadio;
	}

	/**
	 * @param showWorkspacesRadio Indicates if the workspaces and streams filter radio buttons
	 * 		should be shown in the dialog.
	 */
	public WorkspaceAndStreamSelectionDialogOptions setShowWorkspacesRadio(boolean showWorkspacesRadio) {
		this.showWorkspacesRadio = showWorkspacesRadio;
		return this;
	}

	public String getExactOwnerName() {
		return exactOwnerName;
	}

	/**
	 * @param exactOwnerName Only show stream that this user owns, or streams for the target of
	 * 		this user.
	 */
	public WorkspaceAndStreamSelectionDialogOptions setExactOwnerName(String exactOwnerName) {
		this.exactOwnerName = exactOwnerName;
		return this;
	}

	public IAuditableHandle getOwnerHandle() {
		return ownerHandle;
	}

	/**
	 * @param ownerHandle Only show stream that this user owns, or streams for the target of
	 * 		this user.
	 */
	public WorkspaceAndStreamSelectionDialogOptions setOwnerHandler(IAuditableHandle ownerHandle) {
		this.ownerHandle = ownerHandle;
		return this;
	}

	public boolean isForceRepo() {
		return forceRepo;
	}

	/**
	 * @param forceRepo If true, when no workspaces are found for the specified
	 * 		target, override the target and use all workspaces available in the repo.
	 */
	public WorkspaceAndStreamSelectionDialogOptions setForceRepo(boolean forceRepo) {
		this.forceRepo = forceRepo;
		return this;
	}

	public List<? extends IWorkspaceHandle> getToIgnore() {
		return toIgnore;
	}

	/**
	 * @param toIgnore List of workspaces that should not be shown
	 */
	public WorkspaceAndStreamSelectionDialogOptions setToIgnore(final List<? extends IWorkspaceHandle> toIgnore) {
		this.toIgnore = toIgnore;
		// A non-null list replaces any existing filter with one that rejects wrappers whose
		// workspace has the same item id as a listed handle; objects that are not wrappers always
		// pass. Passing null clears any filter set earlier.
		if (toIgnore != null) {
			filter = new IFilter() {
				public boolean select(Object toTest) {
					if (toTest instanceof AbstractPlaceWrapper) {
						AbstractPlaceWrapper wrapper = (AbstractPlaceWrapper)toTest;
						// The list is read each time the filter runs, so later changes to it take
						// effect.
						for (IWorkspaceHandle handle : toIgnore) {
							if (handle.sameItemId(wrapper.getWorkspace())) {
								return false;
							}
						}
					}
					return true;
				}
			};
		} else
			filter = null;
		return this;
	}

	public IFilter getFilter() {
		return filter;
	}

	/**
	 * @param filter A filter applied to all workspaces and streams shown
	 */
	public WorkspaceAndStreamSelectionDialogOptions setFilter(IFilter filter) {
		this.filter = filter;
		return this;
	}

	public boolean isAllowMultiSelect() {
		return allowMultiSelect;
	}

	/**
	 * @param allowMultiSelect If true, allow multiple selections, otherwise single
	 */
	public WorkspaceAndStreamSelectionDialogOptions setAllowMultiSelect(boolean allowMultiSelect) {
		this.allowMultiSelect = allowMultiSelect;
		return this;
	}
}
