/*
 * Shows a one-page wizard listing workspace connections from a MultiRepoConnectionQuery in a
 * checkable paged table, and collects the checked rows into a map of connection to owner text.
 * Each table row is a Map.Entry of connection to owner string. The page builds the table, a pane
 * showing the clicked row's description, a streams-first toggle that reorders the query, and
 * buttons that check workspaces, streams, all or none. Check changes, button presses and query
 * updates rebuild the selection map and the count label. Query changes and viewer busy changes
 * recompute which of the workspace and stream buttons are enabled. getSelection returns the map
 * from the latest rebuild, which Finish refreshes.
 */
package com.ibm.team.internal.filesystem.ui.views.flowvis.dialogs;

import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.TableOrTreeResizer;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.rcp.common.collection.SetDiff;
import com.ibm.team.repository.rcp.ui.internal.query.PagedTable;
import com.ibm.team.repository.rcp.ui.internal.utils.BaseLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetListener;
import com.ibm.team.repository.rcp.ui.internal.viewers.LabelColumn;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.parts.IBusyHandler;
import com.ibm.team.repository.rcp.ui.utils.LayoutConstants2;
import com.ibm.team.repository.rcp.ui.utils.WidgetFactoryContext;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IFlowEntry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

public class AddConnectionDialog  extends Wizard {
	/**
	 * Shared by the page and the wizard-level methods; it stays null until the page's
	 * createControl runs, which updateEnablement checks for.
	 */
	private PagedTable<Map.Entry<IWorkspaceConnection, String>> pagedTable;
    Button fSelectWorkspacesButton, fSelectStreamsButton;
	/**
	 * Replaced with a fresh map on every updateSelection call rather than cleared, so a map
	 * returned earlier keeps its old contents.
	 */
	private Map<IWorkspaceConnection, String> selection;
	/**
	 * Passed to the query, and its size is also the total used for the workspace count: workspaces
	 * = handles.size() - queried streams.
	 */
	private Collection<IFlowEntry> handles;
	private ITeamRepository repo;
	private IOperationRunner runner;
	/**
	 * When true, the page turns on streams-first ordering and ticks the toggle before the table
	 * input is set.
	 */
	private boolean streamsFirstDefault;
	public AddConnectionDialog(Collection<IFlowEntry> handles, ITeamRepository repo, IOperationRunner runner, boolean streamsFirstDefault) {
		super();
		setWindowTitle(Messages.AddConnectionDialog_0);
		this.handles = handles;
		this.repo = repo;
		this.runner = runner;
		this.streamsFirstDefault = streamsFirstDefault;
	}
	@Override
	public void addPages() {
		addPage(new Page());
	}
	
	private class Page extends WizardPage {
		
		private MultiRepoConnectionQuery query;
		private Label selectedCount;

		public Page() {
			super(Page.class.getName());
			setTitle(Messages.AddConnectionDialog_0);
			setDescription(Messages.AddConnectionDialog_2);
		}
		
		@Override
		public void createControl(Composite parent) {
			Shell shell = getShell();
			// The dialog is sized only when a shell is available.
			if(shell != null)
				shell.setSize(600, 600);
			Composite composite = new Composite(parent, SWT.NONE);
			final WidgetFactoryContext context = WidgetFactoryContext
			.forWizardPage(this);
			final SashForm sash = new SashForm(composite, SWT.VERTICAL);
			final Composite viewerComposite = new Composite(sash, SWT.NONE);
			
			// SWT.CHECK gives each row a checkbox; updateSelection reads those check states rather
			// than the viewer's row selection.
			pagedTable = new PagedTable<Map.Entry<IWorkspaceConnection, String>>(viewerComposite, context, SWT.CHECK | SWT.BORDER | SWT.FULL_SELECTION | SWT.H_SCROLL | SWT.V_SCROLL, null, null);
			final Table table = pagedTable.getViewer().getTable();
			
			BaseLabelProvider nameProvider = new BaseLabelProvider() {
				@Override
				public void updateLabel(ViewerLabel label, Object element) {
					if(element instanceof Map.Entry) {
						@SuppressWarnings("unchecked")
						Map.Entry<IWorkspaceConnection, String> entry = (Map.Entry<IWorkspaceConnection, String>)element;
						IWorkspaceConnection connection = entry.getKey();
						label.setText(connection.getName());
						// The icon follows isStream, so streams and workspaces are told apart in
						// the name column.
						if(connection.isStream())
							label.setImage(getResources().createImage(ImagePool.STREAM));
						else
							label.setImage(getResources().createImage(ImagePool.WORKSPACE));
					}
				}
			};
			
			BaseLabelProvider ownerProvider = new BaseLabelProvider() {
				@Override
				public void updateLabel(ViewerLabel label, Object element) {
					if(element instanceof Map.Entry) {
						@SuppressWarnings("unchecked")
						Map.Entry<IWorkspaceConnection, String> entry = (Map.Entry<IWorkspaceConnection, String>)element;
						String owner = entry.getValue();
						// A null owner shows blank here, but updateSelection skips entries whose
						// value is not a String, so a checked row with no owner never reaches the
						// selection.
						if(owner != null)
							label.setText(entry.getValue());
						else
							label.setText(""); //$NON-NLS-1$
					}
				}
			};
			
			LabelColumn nameColumn = new LabelColumn(pagedTable.getViewer(), Messages.AddConnectionDialog_6, 150);
			nameColumn.setLabelProvider(nameProvider);
			
			LabelColumn ownerColumn = new LabelColumn(pagedTable.getViewer(), Messages.AddConnectionDialog_7, 150);
			ownerColumn.setLabelProvider(ownerProvider);
			
			table.setHeaderVisible(true);
			TableOrTreeResizer.addResizeListener(table);
			
			GridDataFactory.fillDefaults().grab(true, true).applyTo(pagedTable.getControl());
			
			Composite descriptionComposite = new Composite(sash, SWT.NONE);
			
			// A 3:7 split gives the table 30% of the sash height and the description pane 70%.
			sash.setWeights(new int[] {3, 7});
			final Button streamsFirst = context.getToolkit().createButton(descriptionComposite, Messages.AddConnectionDialog_3, SWT.CHECK);
			streamsFirst.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				@Override
				public void widgetSelected(SelectionEvent e) {
					// query is assigned further down, before input is set, so it already exists by
					// the time the user can click this toggle.
					query.setQueryStreamsFirst(streamsFirst.getSelection());
				}
			});
			context.getToolkit().createLabel(descriptionComposite, Messages.AddConnectionDialog_1);
			final Text description = context.getToolkit().createText(descriptionComposite, "", SWT.MULTI|SWT.READ_ONLY|SWT.WRAP|SWT.V_SCROLL); //$NON-NLS-1$
			
			selectedCount = context.getToolkit().createLabel(descriptionComposite, ""); //$NON-NLS-1$
			
			pagedTable.getViewer().getTable().addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}

				@SuppressWarnings("unchecked")
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Any row event updates the description pane, but the counts are recomputed
					// only when detail is SWT.CHECK, meaning the checkbox itself was toggled.
					Object data = e.item.getData();
					if(data instanceof Map.Entry) {
						Map.Entry<IWorkspaceConnection, String> entry = (Entry<IWorkspaceConnection, String>) data;
						String descriptionText = entry.getKey().getDescription();
						if(descriptionText != null)
							description.setText(descriptionText);
						else
							description.setText(""); //$NON-NLS-1$
					}
					if(e.detail == SWT.CHECK)
						updateSelectionCount();
				}
			});
			// The busy flag is ignored. Each busy change simply re-runs the button enablement scan
			// over the rows now loaded.
			pagedTable.getViewer().setProgressService(new IBusyHandler() {
				@Override
				public void setBusy(boolean isBusy) {
					updateEnablement();
				}
			});
			// The query must exist before updateSelectionCount, which calls query.numStreams().
			query = new MultiRepoConnectionQuery(handles, repo, runner);
			updateSelectionCount();
			// The streams-first setter is called only for true; otherwise the query keeps its own
			// default ordering.
			if (streamsFirstDefault) {
				query.setQueryStreamsFirst(streamsFirstDefault);
				streamsFirst.setSelection(true);
			}
			query.addListener(new ISetListener<Map.Entry<IWorkspaceConnection, String>>() {
				@Override
				public void changed(SetDiff<Map.Entry<IWorkspaceConnection, String>> diff) {
					updateEnablement();
					// The query may notify after the page's widgets are disposed, so the toggle
					// and labels are touched only while the toggle is alive.
					if(! streamsFirst.isDisposed()){
						// A negative numStreams is the same signal updateSelectionCount treats as
						// an unknown total. The toggle stays usable only while that count is
						// unknown.
						streamsFirst.setEnabled(query.numStreams() < 0);
						updateSelectionCount();
					}
				}
			});
			// The input is set last so that the query ordering and all listeners are in place
			// before rows arrive.
			pagedTable.setInput(query);
			
			Composite buttonsComposite = new Composite(composite, SWT.NONE);
			fSelectWorkspacesButton = new Button(buttonsComposite, SWT.PUSH);
			fSelectWorkspacesButton.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Passing false checks the rows that are not streams. It adds checks only, so
					// rows already checked stay checked.
					setWorkspacesChecked(pagedTable.getViewer().getTable().getItems(), false);
					updateSelectionCount();
				}
			});
			fSelectWorkspacesButton.setText(Messages.AddConnectionDialog_12);
			fSelectStreamsButton = new Button(buttonsComposite, SWT.PUSH);
			fSelectStreamsButton.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				@Override
				public void widgetSelected(SelectionEvent e) {
					// Passing true checks the stream rows. Earlier workspace checks are kept, so
					// pressing both buttons checks every row.
					setWorkspacesChecked(pagedTable.getViewer().getTable().getItems(), true);
					updateSelectionCount();
				}
			});
			fSelectStreamsButton.setText(Messages.AddConnectionDialog_13);
			Button selectAll = new Button(buttonsComposite, SWT.PUSH);
			selectAll.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				@Override
				public void widgetSelected(SelectionEvent e) {
					setChecked(pagedTable.getViewer().getTable().getItems(), true);
					updateSelectionCount();
				}
			});
			selectAll.setText(Messages.AddConnectionDialog_14);
			Button selectNone = new Button(buttonsComposite, SWT.PUSH);
			selectNone.setText(Messages.AddConnectionDialog_15);
			selectNone.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				@Override
				public void widgetSelected(SelectionEvent e) {
					setChecked(pagedTable.getViewer().getTable().getItems(), false);
					updateSelectionCount();
				}
			});
			Dialog.applyDialogFont(composite);
			
			GridDataFactory.defaultsFor(descriptionComposite).grab(true, true).applyTo(descriptionComposite);
			GridDataFactory.defaultsFor(viewerComposite).span(2, 1).grab(true, true).applyTo(sash);
			GridDataFactory.defaultsFor(table).grab(true, true).applyTo(table);
			GridDataFactory.defaultsFor(description).grab(true, true).applyTo(description);
			GridDataFactory.defaultsFor(sash).grab(true, true).applyTo(sash);
			
			GridLayoutFactory.fillDefaults().generateLayout(descriptionComposite);
			GridLayoutFactory.fillDefaults().generateLayout(viewerComposite);
			GridLayoutFactory.fillDefaults().generateLayout(buttonsComposite);
			GridLayoutFactory.fillDefaults().extendedMargins(LayoutConstants2.getWizardPageMargins()).numColumns(2).generateLayout(composite);
			setControl(composite);
			final IWorkbench workbench = PlatformUI.getWorkbench();
			workbench.getHelpSystem().setHelp(parent, getHelpId());
			// Earlier enablement calls found the buttons still null and skipped them, so this pass
			// sets their first real state.
			updateEnablement();
		}

		/**
		 * Check the items whose connection is a stream (isStream) or a workspace (!isStream)
		 * @param items
		 * @param isStream
		 */
		@SuppressWarnings("unchecked")
		private void setWorkspacesChecked(TableItem[] items, boolean isStream) {
			for(TableItem item : items) {
				Object data = item.getData();
				if(data instanceof Map.Entry) {
					Entry entry = (Map.Entry) data;
					Object key = entry.getKey();
					if(key instanceof IWorkspaceConnection) {
						IWorkspaceConnection connection = (IWorkspaceConnection)key;
						// Rows that do not match are left in whatever checked state they had.
						if(isStream == connection.isStream())
							item.setChecked(true);
					}
				}
			}
		}
		
		/**
		 * Set the checked state of all items.
		 * @param items
		 * @param checked
		 */
		private void setChecked(TableItem[] items, boolean checked) {
			// This acts only on the TableItems currently created in the table, meaning the rows
			// loaded so far.
			for(TableItem item : items) {
				item.setChecked(checked);
			}
		}
		
		/**
		 * Tally up and update selection counts
		 */
		private void updateSelectionCount() {
			// Example: 3 checked rows, 1 of them a stream, numStreams 4 and 10 handles. The counts
			// are streamsSize 1 and workspacesSize 2, with totals "4" and "6", bound as {2, "6",
			// 1, "4"}.
			int streamsSize = 0, workspacesSize = 0;
			String streamsString = null, workspacesString = null;
			// This also replaces the wizard's selection field, so getSelection follows every check
			// change without waiting for Finish.
			Map<IWorkspaceConnection, String> selection = updateSelection();
			Set<IWorkspaceConnection> keys = selection.keySet();
			for(IWorkspaceConnection connection : keys)
				if(connection.isStream())
					streamsSize++;
			workspacesSize = keys.size() - streamsSize;
			int queriedStreams = query.numStreams();
			// A negative stream count means the totals are unknown, so both totals show the
			// placeholder message instead of numbers.
			if(queriedStreams < 0)
				streamsString = workspacesString = Messages.AddConnectionDialog_8;
			else {
				streamsString = Integer.toString(queriedStreams);
				workspacesString = Integer.toString(handles.size() - queriedStreams);
			}
			selectedCount.setText(NLS.bind(Messages.AddConnectionDialog_9,
					new Object[] { workspacesSize, workspacesString, streamsSize, streamsString}));
		}
		
		private String getHelpId() {
			return "com.ibm.team.filesystem.ide.ui.wizard_flowbrowser_addrepositoryworkspacesandstreams"; //$NON-NLS-1$
		}

		@Override
		public void performHelp() {
			PlatformUI.getWorkbench().getHelpSystem().displayHelp(getHelpId());
		}
	}

	public Map<IWorkspaceConnection, String> getSelection() {
		return selection;
	}

	@Override
	public boolean performFinish() {
		updateSelection();
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private Map<IWorkspaceConnection, String> updateSelection() {
		selection = new HashMap<IWorkspaceConnection, String>();
		// Only checked rows with a connection key and a String value are kept. If two rows share a
		// connection, the later row's owner wins.
		for(TableItem item : pagedTable.getViewer().getTable().getItems()) {
			if(item.getChecked()) {
				Object data = item.getData();
				if(data instanceof Map.Entry) {
					Entry entry = (Map.Entry) data;
					Object key = entry.getKey();
					if(key instanceof IWorkspaceConnection) {
						IWorkspaceConnection connection = (IWorkspaceConnection)key;
						Object value = entry.getValue();
						if(value instanceof String) {
							String name = (String)value;
							selection.put(connection, name);
						}
					}
				}
			}
		}
		return selection;
	}

	/**
	 * Scans the loaded rows to see whether any workspaces or streams exist, and enables the
	 * matching check button only if they do.
	 */
	private void updateEnablement() {
		boolean containsWorkspaces = false;
		boolean containsStreams = false;
		// The table is null before createControl runs and disposed after the dialog closes; in
		// either case both flags stay false.
		if(pagedTable != null && ! pagedTable.getViewer().getTable().isDisposed()) {
			for(TableItem item : pagedTable.getViewer().getTable().getItems()) {
				Object data = item.getData();
				if(data instanceof Map.Entry) {
					Entry entry = (Map.Entry) data;
					Object key = entry.getKey();
					if(key instanceof IWorkspaceConnection) {
						IWorkspaceConnection connection = (IWorkspaceConnection)key;
						if(connection.isStream())
							containsStreams = true;
						else
							containsWorkspaces = true;
					}
				}
				// The scan stops early once both kinds have been seen, since nothing further can
				// change either flag.
				if(containsWorkspaces && containsStreams)
					break;
			}
		}
		if(fSelectWorkspacesButton != null && ! fSelectWorkspacesButton.isDisposed())
			fSelectWorkspacesButton.setEnabled(containsWorkspaces);
		if(fSelectStreamsButton != null && ! fSelectStreamsButton.isDisposed())
			fSelectStreamsButton.setEnabled(containsStreams);
	}
}
