/*
 * Builds a reusable SWT part that lists the baselines of one component in a paged table,
 * optionally limited to baselines scoped to chosen workspaces or streams. Every change to the
 * component or the workspace filter goes through updateInput, which swaps the table's query and
 * refreshes the filter label and the clear button. The filter button lets the user pick a stream
 * through a dialog, and the clear button empties the filter so all baselines show again. Callers
 * set the component after construction, then read the selection or attach a double-click handler
 * through the viewer.
 */
package com.ibm.team.filesystem.ui;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.namespace.ItemLocator;
import com.ibm.team.filesystem.ui.changes.actions.DialogUtil;
import com.ibm.team.filesystem.ui.queries.ComponentScopedBaselinesQuery;
import com.ibm.team.filesystem.ui.views.TeamViewSorter;
import com.ibm.team.filesystem.ui.wrapper.AbstractPlaceWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.views.search.baseline.BaselineSearchCriteria;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.ui.internal.query.PagedTable;
import com.ibm.team.repository.rcp.ui.internal.utils.IRunnableWithSelection;
import com.ibm.team.repository.rcp.ui.internal.viewers.EmptySetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.internal.viewers.SimpleTableViewer;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.IStatusCollector;
import com.ibm.team.repository.rcp.ui.operations.OperationFailedException;
import com.ibm.team.repository.rcp.ui.operations.RepositoryOperation;
import com.ibm.team.repository.rcp.ui.parts.WidgetToolkit;
import com.ibm.team.repository.rcp.ui.utils.MnemonicGenerator;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.internal.layout.LayoutUtil;

/**
 * This class is a part containing a list of baselines for selection
 */
public final class BaselineSelectionPart {

	/**
	 * This is the top-level composite returned by getControl for the caller to lay out.
	 */
	private Control control;

	private SimpleTableViewer<BaselineWrapper> viewer;

	/**
	 * The background runner is used both by the baseline queries and by the job that looks up the
	 * filtered workspace's name.
	 */
	private IOperationRunner runner;

	/**
	 * Null until setComponent is called; while null the table shows an empty set and the filter
	 * button does nothing.
	 */
	private ItemLocator<IComponent> component = null;

	/**
	 * An empty collection means no filter, so all baselines of the component are listed.
	 */
	private Collection<ItemId<IWorkspace>> workspaces = NewCollection.hashSet();

	private PagedTable<BaselineWrapper> pt;

	private Label filterLabel;

	private Button clearFilterButton;

	/**
	 * Construct a baseline selection part
	 * 
	 * @param parent
	 * @param context
	 */
	public BaselineSelectionPart(Composite parent, WidgetFactoryContext context) {

		WidgetToolkit toolkit = context.getToolkit();
		MnemonicGenerator generator = context.getMnemonics();
		Composite mainControl = context.getToolkit().createComposite(parent);

		runner = context.getBackgroundOperationRunner();
		filterLabel = toolkit.createLabel(mainControl, "", SWT.WRAP); //$NON-NLS-1$
		// The wrapping label takes the spare width of the first row; its width hint of 100 lets
		// long filter text wrap rather than set the row's preferred width.
		GridDataFactory.fillDefaults().align(SWT.FILL, SWT.CENTER).hint(100, -1).grab(true, false).applyTo(filterLabel);
		clearFilterButton = toolkit.createButton(mainControl, generator.generate(Messages.BaselineSelectionPart_clearFilterButton), SWT.PUSH);
		clearFilterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				clearFilter();
				super.widgetSelected(e);
			}
		});

		Button filterButton = toolkit.createButton(mainControl, generator.generate(Messages.BaselineSelectionPart_filterButton), SWT.PUSH);
		filterButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				changeFilter();
				super.widgetSelected(e);
			}
		});

		// The table sits below the label and both buttons, spanning all three columns of the grid
		// set up below.
		pt = new PagedTable<BaselineWrapper>(mainControl, context, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL, null, null);
		viewer = pt.getViewer();
		DialogUtil.setFocusControl(filterLabel, pt.getControl());
		Table table = viewer.getTable();
		table.setHeaderVisible(false);
		table.setFont(parent.getFont());
		// A single column ordered by the baseline comparator; the header is hidden above.
		new LabelColumn(viewer, Messages.BaselineSelectionPart_baselinesColumn, -1).setComparator(TeamViewSorter.getBaselineComparator());
		GridDataFactory.fillDefaults().hint(300, 300).grab(true, true).span(3, 1).applyTo(pt.getControl());
		GridLayoutFactory.fillDefaults().numColumns(3).generateLayout(mainControl);
		this.control = mainControl;
		// This runs while component is still null, so the table starts with an empty input.
		updateInput();
	}
	protected void clearFilter() {
		// An empty set selects the show-all branch in updateInput.
		workspaces = Collections.<ItemId<IWorkspace>>emptySet();
		updateInput();
	}
	protected void changeFilter() {
		if (component == null)
			return;
		// Only streams are offered; a null result means the dialog was cancelled and the filter is
		// left unchanged.
		AbstractPlaceWrapper selection = WorkspaceAndStreamSelectionDialog.getWorkspaceOrStream(
				getControl().getShell(),
				component.getRepository(),
				null,
				null,
				WORKSPACES_OR_STREAMS.STREAMS,
				true,
				null,
				null,
				false);
		if (selection == null)
			return;
		ItemId<IWorkspace> workspace = ItemId.forItem(selection.getWorkspace());
		// The component keeps its handle but is relocated to the repository of the chosen stream,
		// so the scoped query runs against that repository.
		component = ItemLocator.create(selection.getRepository(), (IComponentHandle) component.toHandle());
		setWorkspaces(Collections.singleton(workspace));
	}
	/**
	 * Set the component from which the baselines are listed
	 * 
	 * @param component
	 */
	public void setComponent(ItemLocator<IComponent> component) {
		this.component = component;
		updateInput();
	}

	/**
	 * Set the workspaces to filter the baseline list with.
	 * 
	 * If no workspaces are provided, then all baselines from the selected
	 * component are shown.
	 * 
	 * @param workspaces
	 */
	public void setWorkspaces(Collection<ItemId<IWorkspace>> workspaces) {
		// The collection is stored as given and read again by every later updateInput call.
		this.workspaces = workspaces;
		updateInput();
	}

	private void updateInput() {
		if (component == null) {
			pt.setInput(EmptySetWithListeners.<BaselineWrapper> createInstance());
		} else {
			ISetWithListeners<BaselineWrapper> query;
			if (workspaces.isEmpty()) {
				// With no filter, the baselines come from a component search and the clear button
				// is disabled because there is nothing to clear.
				query = BaselineSearchCriteria.create(component.getRepository()).setComponent(component.getItemId()).getQuery(runner, false);
				filterLabel.setText(Messages.BaselineSelectionPart_showAllFilterName);
				clearFilterButton.setEnabled(false);
			} else {
				query = new ComponentScopedBaselinesQuery(component, workspaces, runner);
				clearFilterButton.setEnabled(true);
				// For one workspace the label first shows a computing message, then the
				// workspace's name once it is fetched in the background; with several workspaces a
				// generic message is shown.
				if (workspaces.size() == 1) {
					filterLabel.setText(Messages.BaselineSelectionPart_computingFilterLabel);
					final ItemId<IWorkspace> workspaceId = workspaces.iterator().next();
					final ITeamRepository repo = component.getRepository();
					// The display is captured here on the calling UI thread, because repositoryRun
					// executes on the runner's thread.
					final Display display = Display.getCurrent();
					runner.enqueue(Messages.BaselineSelectionPart_computingFilterProgress, new RepositoryOperation() {

						@Override
						public void repositoryRun(IProgressMonitor monitor, IStatusCollector problems) throws TeamRepositoryException, FileSystemException,
							OperationFailedException {
							final IWorkspace workspace = RepoFetcher.fetchCurrent(repo, workspaceId, monitor);
							display.asyncExec(new Runnable() {
								@Override
								public void run() {
									// The part may have been disposed before the fetch finished,
									// in which case the update is skipped.
									if (filterLabel.isDisposed())
										return;
									filterLabel.setText(NLS.bind(Messages.BaselineSelectionPart_showingOneBaselineFilter, workspace.getName()));
									// The label wraps, so its size is recomputed after the text
									// changes.
									LayoutUtil.resize(filterLabel);
								}
							});
						}
					});
					
				} else {
					filterLabel.setText(Messages.BaselineSelectionPart_showingMultipleWorkspacesFilter);
				}
			}
			LayoutUtil.resize(filterLabel);
			// The new query replaces the table's input, which reloads the listed baselines.
			pt.setInput(query);
		}
	}

	/**
	 * Return the control for the part. Use this to lay it out
	 * 
	 * @return the control for the part
	 */
	public Control getControl() {
		return control;
	}

	/**
	 * Return the selection provider of the part
	 * 
	 * @return the selection provider of the part
	 */
	public ISelectionProvider getSelectionProvider() {
		return viewer.getSelectionProvider();
	}

	/**
	 * Set a handler for double-clicks on a baseline.
	 * 
	 * @param runnableWithSelection
	 */
	public void setDoubleClickHandler(IRunnableWithSelection runnableWithSelection) {
		viewer.setDoubleClickHandler(runnableWithSelection);
	}

	/**
	 * Return the viewer selection
	 * 
	 * @return the viewer selection
	 */
	public IStructuredSelection getSelection() {
		return viewer.getSelection();
	}

	/**
	 * Set the table that allows the selection of baselines to have focus.
	 */
	public void setFocusOnTable() {
		pt.getControl().setFocus();
	}
}
