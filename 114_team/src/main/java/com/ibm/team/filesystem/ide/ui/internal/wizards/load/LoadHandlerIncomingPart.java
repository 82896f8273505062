/*
 * Builds a wizard panel with a checkbox table of load elements and a column of bulk-selection
 * buttons. The elements come from the load input's dilemma handler configuration. Each checkbox
 * change writes through to the element's new-load flag, revalidates, and notifies registered
 * change listeners with SELECTION and ERROR_MESSAGE. The part also listens to the load input: when
 * the configuration property changes, it reloads the table from element state, re-enables buttons
 * and revalidates. Its registration on the input ends when the composite is disposed.
 */
package com.ibm.team.filesystem.ide.ui.internal.wizards.load;

import com.ibm.team.filesystem.client.operations.ICollision;
import com.ibm.team.filesystem.ui.UiPlugin;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.PreparedLoadHandler;
import com.ibm.team.repository.rcp.common.ChangeListenerList;
import com.ibm.team.repository.rcp.common.IChangeListener;

import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.osgi.util.TextProcessor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.IWorkbenchAdapter;

public class LoadHandlerIncomingPart implements IPropertyChangeListener {

	private LoadWizardInput loadOp;
	private PreparedLoadHandler loadHandler;
	private Composite composite;
	private CheckboxTableViewer viewer;
	/**
	 * Null when the current selection can be loaded; otherwise the first problem found by
	 * calculateIsFinished.
	 */
	private String errorMessage;
	/**
	 * Listeners added through add get two kinds of notification: this part as source with
	 * SELECTION, or the error message (possibly null) as source with ERROR_MESSAGE.
	 */
	private ChangeListenerList changeListenerList = new ChangeListenerList();

	/**
	 * The selection state of the selected elements to load changed. 
	 */
	public static final String SELECTION = "LoadHandlerIncomingPart SELECTION"; //$NON-NLS-1$
	/**
	 * The not able to be loaded error message changed. 
	 */
	public static final String ERROR_MESSAGE = "LoadHandlerIncomingPart ERROR_MESSAGE"; //$NON-NLS-1$
	/**
	 * Kept as fields because refresh enables or disables them according to which kinds of element
	 * are present.
	 */
	private Button selectAllNewButton;
	private Button selectAllExistingButton;
	private Button selectAllOutOfSyncButton;

	public LoadHandlerIncomingPart(final Composite parent, final LoadWizardInput loadOperation) {
		loadOp = loadOperation;
		loadHandler = loadOp.getLoadDilemmaHandler();
		composite = new Composite(parent, SWT.NONE);
		// Unregisters on disposal, so a later configuration change cannot reach refresh and touch
		// disposed SWT widgets, which SWT rejects with an exception.
		composite.addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				loadOp.removePropertyChangeListener(LoadHandlerIncomingPart.this);
			}
		});
		loadOp.addPropertyChangeListener(LoadHandlerIncomingPart.this);
		
		viewer = CheckboxTableViewer.newCheckList(composite, SWT.BORDER | SWT.FULL_SELECTION);
		final Table table = viewer.getTable();
		
		viewer.setContentProvider(new IStructuredContentProvider() {
		
			public void dispose() {
			}

			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			}

			// Ignores the input argument and reads the map from loadOp on every call, so
			// viewer.refresh in refresh always shows the current configuration.
			public Object[] getElements(final Object inputElement) {
				return loadOp.getDilemmaHandlerConfiguration().getLoadElementsMap().values().toArray();
			}
		});
		
		final ITableLabelProvider tableLabelProvider = new ITableLabelProvider() {

			private Image projectImage;

			public void addListener(final ILabelProviderListener listener) {
			}

			// Releases the lazily created resource manager and every image it made; projectImage
			// is a workbench shared image and is not disposed here.
			public void dispose() {
				if(resources != null) {
					resources.dispose();
					resources = null;
				}
			}

			public boolean isLabelProperty(final Object element, final String property) {
				return true;
			}

			public void removeListener(final ILabelProviderListener listener) {
			}

			// Only column 0 has an icon. A collision uses its resource's workbench icon, an
			// element with something to load gets the shared project icon, and anything else falls
			// back to the default file-system descriptor.
			public Image getColumnImage(final Object element, final int columnIndex) {
				if(columnIndex != 0)
					return null;
				
				DilemmaHandlerConfiguration.LoadElement loadElement = (DilemmaHandlerConfiguration.LoadElement)element;
				ICollision collision = loadElement.getCollision();
				ImageDescriptor desc = null;
				if (collision != null) {
					desc = getImageDescriptor(collision);
				} else if (loadElement.getToLoad() != null) {
					// Shared images belong to the workbench, so the project image is cached
					// directly instead of going through the resource manager.
					if(projectImage == null)
						projectImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJ_PROJECT);
					return projectImage;
				}

				if(desc == null)
					desc = UiPlugin.getFileSystemImageDescriptor(null);
				
				// Images made here belong to the resource manager and live until dispose is
				// called.
				return getResources().createImageWithDefault(desc);
			}

			private ImageDescriptor getImageDescriptor(final ICollision collision) {
				// The shareable may not adapt to a workspace resource, or the resource may have no
				// workbench adapter; null then sends the caller to the default icon.
				IResource resource = (IResource)collision.getShareable().getAdapter(IResource.class);
				if(resource != null) {
					IWorkbenchAdapter wbAdapter = (IWorkbenchAdapter) resource.getAdapter(IWorkbenchAdapter.class);
					if (wbAdapter != null)
						return wbAdapter.getImageDescriptor(resource);
				}
				return null;
			}

			// The column index is ignored: rows to load show their local path, and all other rows
			// show their collision's status message.
			public String getColumnText(final Object element, final int columnIndex) {
				DilemmaHandlerConfiguration.LoadElement loadElement = (DilemmaHandlerConfiguration.LoadElement)element;
				if(loadElement.getToLoad() != null) {
					return loadElement.getToLoad().getShareableLocalPath();
				}
				// Relies on every element without a toLoad having a collision. TextProcessor keeps
				// the parentheses and brackets in the message in order when it is shown in
				// bidirectional locales.
				return TextProcessor.process(loadElement.getCollision().getStatus().getMessage(), "()[]"); //$NON-NLS-1$
			}

			private ResourceManager resources;
			/**
			 * @return the {@link ResourceManager} for this label provider
			 */
			protected final ResourceManager getResources()
			{
				if(resources == null)
					resources = new LocalResourceManager(JFaceResources.getResources());

				return resources;
			}
		};
		// keep the load element in step with the check box the user toggled
		table.addListener (SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {
				final TableItem item = (TableItem) event.item;
				final DilemmaHandlerConfiguration.LoadElement loadElement = (DilemmaHandlerConfiguration.LoadElement) item.getData();
				// Plain row selection also fires SWT.Selection; only a checkbox toggle has detail
				// CHECK, so only that changes the element.
				if (event.detail == SWT.CHECK) {
					final boolean checked = item.getChecked();
					loadElement.setNewLoad(checked);
					calculateIsFinished();
					changeListenerList.notifyListeners(this, SELECTION);
				}
			}			
		});
		viewer.setLabelProvider(tableLabelProvider);

		viewer.setSorter(new ViewerSorter() {
			@Override
			public int compare(final Viewer viewer, final Object e1, final Object e2) {
				// Sorts by the same text the rows display, because the label provider ignores the
				// column index, using case-sensitive String order, so "B.txt" sorts before
				// "a.txt".
				return tableLabelProvider.getColumnText(e1, 1).compareTo(tableLabelProvider.getColumnText(e2, 1));
			}
		});
		
		// Setting the input makes the viewer call getElements; the content provider never reads
		// the input object itself.
		viewer.setInput(loadOp);
		// The table claims all spare space and asks for at least 150 by 150 pixels.
		GridDataFactory.fillDefaults().grab(true, true).hint(150, 150).applyTo(table);
		
		Composite buttons = createButtons(table);
		Dialog.applyDialogFont(composite);

		GridLayoutFactory.fillDefaults().generateLayout(buttons);
		// Two columns: the table on the left, the button stack on the right.
		GridLayoutFactory.fillDefaults().numColumns(2).generateLayout(composite);
	}

	private Composite createButtons(final Table table) {	
		Composite buttons = new Composite(composite, SWT.NONE);
		Button selectAllButton = new Button(buttons, SWT.PUSH);
		selectAllButton.setText(Messages.LoadHandlerIncomingPart_3); 
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Marks every row checked and every element for new load, then revalidates once
				// after the loop.
				for (TableItem item : table.getItems()) {
					final DilemmaHandlerConfiguration.LoadElement loadElement = (DilemmaHandlerConfiguration.LoadElement) item.getData();
					item.setChecked(true);
					loadElement.setNewLoad(true);
				}
				calculateIsFinished();
				changeListenerList.notifyListeners(this, SELECTION);
			}
		});
		
		Button deselectAllButton = new Button(buttons, SWT.PUSH);
		deselectAllButton.setText(Messages.LoadHandlerIncomingPart_4);  
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// Unchecks the rows, then clears the flags in one call on the handler instead of
				// per element.
				for (TableItem item : table.getItems()) {
					item.setChecked(false);
				}
				loadHandler.clearNewLoad();
				calculateIsFinished();
				changeListenerList.notifyListeners(this, SELECTION);
			}
		});
		
		// Spacer between the select/deselect-all pair and the category buttons.
		new Label(buttons, SWT.NONE); // blank label for spacing
		
		selectAllNewButton = new Button(buttons, SWT.PUSH);
		selectAllNewButton.setText(Messages.LoadHandlerIncomingPart_5);
		selectAllNewButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				for (TableItem item : table.getItems()) {
					final DilemmaHandlerConfiguration.LoadElement loadElement = (DilemmaHandlerConfiguration.LoadElement) item.getData();
					// Like the other category buttons, this only adds rows to the selection and
					// never unchecks rows outside the category.
					if(loadElement.couldBeNewLoad()) {
						item.setChecked(true);
						loadElement.setNewLoad(true);
					}
				}
				calculateIsFinished();
				changeListenerList.notifyListeners(this, SELECTION);
			}
		});
		
		selectAllExistingButton = new Button(buttons, SWT.PUSH);
		selectAllExistingButton.setText(Messages.LoadHandlerIncomingPart_6); 
		selectAllExistingButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				for (TableItem item : table.getItems()) {
					final DilemmaHandlerConfiguration.LoadElement loadElement = (DilemmaHandlerConfiguration.LoadElement) item.getData();
					// The complement of the select-new test, so between them these two buttons
					// cover every row.
					if(!loadElement.couldBeNewLoad()) {
						item.setChecked(true);
						loadElement.setNewLoad(true);
					}
				}
				calculateIsFinished();
				changeListenerList.notifyListeners(this, SELECTION);
			}
		});
		
		selectAllOutOfSyncButton = new Button(buttons, SWT.PUSH);
		selectAllOutOfSyncButton.setText(Messages.LoadHandlerIncomingPart_7); 
		selectAllOutOfSyncButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				for (TableItem item : table.getItems()) {
					final DilemmaHandlerConfiguration.LoadElement loadElement = (DilemmaHandlerConfiguration.LoadElement) item.getData();
					if(loadElement.isOutOfSync()) {
						item.setChecked(true);
						loadElement.setNewLoad(true);
					}
				}
				calculateIsFinished();
				changeListenerList.notifyListeners(this, SELECTION);
			}
		});
		
		return buttons;
	}
	
	/**
	 * Checks run in order, and only the first failure is kept: collision readiness, then new-item
	 * readiness, then a selection rule. For example, 3 rows with none checked give {0, 3} and the
	 * "nothing selected" message, while an empty table gives {0, 0} and no message. Listeners are
	 * notified even when the message is null, so they can clear an earlier error.
	 */
	private void calculateIsFinished() {
		this.errorMessage = null;
		
		List<IStatus> stats = loadHandler.isPreparedForCollisions(loadOp.getLoadOperation());
		if(stats.size() > 0)
			errorMessage = stats.get(0).getMessage();
		if(errorMessage == null) {
			stats = loadHandler.isPreparedForNewItemsToLoad(loadOp.getLoadOperation());
			if(stats.size() > 0)
				errorMessage = stats.get(0).getMessage();
		}
		if(errorMessage == null) {
			int[] selectionCount = getSelectionCount();
			if(selectionCount[1] != 0 && selectionCount[0] == 0) {
				errorMessage = Messages.LoadHandlerIncomingPart_9;
			}
		}
		changeListenerList.notifyListeners(errorMessage, ERROR_MESSAGE);				
	}

	/**
	 * Add a property listener on this object for when things change.
	 * @param l the listener to notify
	 */
	public void add(IChangeListener l) {
		changeListenerList.add(l);
	}

	/**
	 * @return the errorMessage associated with this part or null
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * @return the control
	 */
	public Control getControl() {
		return composite;
	}	
	
	/**
	 * @return selected (select incoming) and total (files to load) count
	 */
	public int[] getSelectionCount() {
		final Table table = viewer.getTable();
		// Index 0 counts checked rows and index 1 holds the total row count.
		int[] is = new int[] { 0, table.getItemCount() };
		for (TableItem item : table.getItems()) {
			if(item.getChecked()) {
				is[0] += 1;
			}
		}
		return is;
	}
	
	/**
	 * Rebuilds the rows, then copies each element's isNewLoad into its checkbox, because the
	 * viewer alone does not restore check state. A non-empty table always enables at least one of
	 * select-new and select-existing; an empty table disables all three category buttons.
	 */
	private void refresh() {
		final Table table = viewer.getTable();
		viewer.refresh();
		
		boolean enableSelectNew = false;
		boolean enableSelectExisting = false;
		boolean enableSelectOutOfSync = false;
		
		for (TableItem item : table.getItems()) {
			final DilemmaHandlerConfiguration.LoadElement loadElement = (DilemmaHandlerConfiguration.LoadElement) item.getData();
			item.setChecked(loadElement.isNewLoad());
			if(loadElement.couldBeNewLoad()) {
				enableSelectNew = true;
			} else {
				enableSelectExisting = true;
			}
			if(loadElement.isOutOfSync()) {
				enableSelectOutOfSync = true;
			}
		}
		selectAllNewButton.setEnabled(enableSelectNew);
		selectAllExistingButton.setEnabled(enableSelectExisting);
		selectAllOutOfSyncButton.setEnabled(enableSelectOutOfSync);
		calculateIsFinished();
		changeListenerList.notifyListeners(this, SELECTION);		
	}

	public void propertyChange(final PropertyChangeEvent event) {
		// Matched by literal name; the load input's other property changes are ignored.
		if(event.getProperty().equals("com.ibm.team.filesystem.ide.ui.DilemmaHandlerConfigurationProperty")) { //$NON-NLS-1$
			refresh();
		}
	}
}
