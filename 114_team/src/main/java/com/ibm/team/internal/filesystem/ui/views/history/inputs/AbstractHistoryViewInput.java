package com.ibm.team.internal.filesystem.ui.views.history.inputs;

import com.ibm.team.filesystem.client.internal.namespace.IItemContext;
import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.ui.wrapper.AbstractFileSystemItemWrapper;
import com.ibm.team.internal.filesystem.ui.views.history.queries.HistoryViewQuery;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.viewers.IFilter;

/**
 * Base for what a history view shows: a namespace plus an optional focus item, and a filter used
 * to test selections. Subclasses choose the related inputs and which extra columns appear.
 */
public abstract class AbstractHistoryViewInput {

	protected ItemNamespace namespace;
	private IFilter selectionTester;
	protected AbstractFileSystemItemWrapper itemId;

	/**
	 * Namespace-wide input with no focus item, so getFocusItem() returns null for it.
	 */
	public AbstractHistoryViewInput(ItemNamespace context, IFilter selectionTester) {
		this(context, null, selectionTester);
	}

	/**
	 * The namespace is taken from the item's workspace, so itemId must not be null here.
	 */
	public AbstractHistoryViewInput(AbstractFileSystemItemWrapper itemId, IFilter selectionTester) {
		this(itemId.getWorkspace(), itemId, selectionTester);
	}

	private AbstractHistoryViewInput(ItemNamespace context, AbstractFileSystemItemWrapper itemId, IFilter selectionTester) {
		this.namespace = context;
		this.itemId = itemId;
		this.selectionTester = selectionTester;
	}

	public final ItemNamespace getNamespace() {
		return namespace;
	}

	public final ITeamRepository getRepository() {
		return namespace.getRepository();
	}

	/**
	 * If this is a catch-all history view, return an input that displays
	 * history for the given item targeted by the caller's flow target. If this
	 * is not a catch-all view, return null.
	 * @param namespace
	 * @return null if this is not a catch all view, otherwise, history for the
	 *         given item targeted by the caller's flow target
	 */
	public abstract AbstractHistoryViewInput getHistoryInputForCurrentFlowTarget(ItemNamespace namespace);

	/**
	 * @return The input that should be used if all versions of the input file are desired. May be null.
	 */
    public abstract AbstractHistoryViewInput getAllStatesInput();

    /**
     * @return a descriptive string for the "bigger input," or null if none exists.  Only non-null if getBiggerInput() is non-null.
     */
    public abstract String getBiggerInputDescription();

	/**
	 * @return The input that is larger than this one, e.g. the history of the change set targeted by this input.
	 * May be null. If non-null, description and biggerInput should be non-null as well. 
	 */
    public abstract AbstractHistoryViewInput getBiggerInput();

    /**
     * Returns the name of the history view input. The name should do its best
     * to convey the content of the input, without assuming that the input is
     * currently shown in the view.
     */
    public abstract String computeInputName(IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Resolving the context may contact the repository, which is why this takes a monitor and can
     * throw.
     */
    protected String getNamespaceName(IProgressMonitor monitor) throws TeamRepositoryException {
		IItemContext context = getNamespace().getContext(monitor);
		return context.getName();
    }

	public final IFilter getSelectionTester() {
		return this.selectionTester;
	}

	public final AbstractFileSystemItemWrapper getFocusItem() {
		return itemId;
	}

	/**
	 * Each call builds a new query from the current namespace and focus item; a null focus item is
	 * passed through as it is.
	 */
	public ISetWithListeners createQuery(IOperationRunner runner, int pageSize) {
		return new HistoryViewQuery(getRepository(), getNamespace(), getFocusItem(), runner, pageSize);
	}

	/**
	 * The column flags all default to false, so a subclass turns on only the columns it supports.
	 */
	public boolean getShowMergeGraphColumn() {
		return false;
	}

	public boolean getShowBaselineDescriptionColumn() {
		return false;
	}

	public boolean getShowDateAddedColumn() {
		return false;
	}

	public boolean getShowAddedByColumn() {
		return false;
	}

	public boolean getShowVersionIdColumn() {
		return false;
	}

	/**
	 * Built from the same two fields as equals, so equal inputs hash alike. The selection tester
	 * is left out of both.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((itemId == null) ? 0 : itemId.hashCode());
		result = prime * result + ((namespace == null) ? 0 : namespace.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match, so two different subclasses over the same namespace and item are
		// never equal.
		if (getClass() != obj.getClass())
			return false;
		AbstractHistoryViewInput other = (AbstractHistoryViewInput) obj;
		if (itemId == null) {
			if (other.itemId != null)
				return false;
		} else if (!itemId.equals(other.itemId))
			return false;
		if (namespace == null) {
			if (other.namespace != null)
				return false;
		} else if (!namespace.equals(other.namespace))
			return false;
		return true;
	}
	
	
}
