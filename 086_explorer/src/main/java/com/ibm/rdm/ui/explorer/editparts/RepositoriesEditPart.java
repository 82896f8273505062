package com.ibm.rdm.ui.explorer.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.editparts.AbstractTreeEditPart;

/**
 * The contents of the repository explorer's tree: one item per repository of the repository list.
 */
public class RepositoriesEditPart extends AbstractTreeEditPart {

	public RepositoriesEditPart() {
		setModel(RepositoryList.getInstance());
	}

	@Override
	protected List getModelChildren() {
		// A copy, so later changes to the repository list do not alter this child list.
		return new ArrayList<Repository>(RepositoryList.getInstance().getRepositories());
	}

	@Override
	protected EditPart createChild(Object model) {
		return new RepositoryEditPart((Repository) model);
	}

	/**
	 * Shows a repository added to the list.
	 */
	public void addRepository(Repository repository) {
		// Children are read again from RepositoryList, so the repository must already be in it.
		refreshChildren();
	}

	/**
	 * Takes a repository removed from the list away.
	 */
	public void removeRepository(Repository repository) {
		// Children are read again from RepositoryList, so the repository must already be removed
		// from it.
		refreshChildren();
	}

	/**
	 * Shows the changed settings of a repository (name, URL, user), reading its projects again when
	 * they are needed.
	 */
	public void refreshRepository(Repository repository) {
		// The edit part registry is keyed by model. When no part is found for the repository, all
		// children are read again.
		EditPart part = (EditPart) getViewer().getEditPartRegistry().get(repository);
		if (part instanceof RepositoryEditPart) {
			((RepositoryEditPart) part).modelChanged();
		} else {
			refreshChildren();
		}
	}
}
