package com.ibm.team.enterprise.build.ui.subset.editors;

import com.ibm.team.build.common.model.IBuildDefinition;
import com.ibm.team.build.internal.common.helper.ItemHandleAwareHashMap;
import com.ibm.team.build.internal.ui.jobs.TeamBuildJob;
import com.ibm.team.enterprise.build.common.DependencyBuildPropertyFactory;
import com.ibm.team.enterprise.build.ui.Activator;
import com.ibm.team.enterprise.build.ui.actions.OpenLocalFileDescAction;
import com.ibm.team.enterprise.build.ui.data.export.TableData;
import com.ibm.team.enterprise.build.ui.subset.dnd.BuildSubsetFilesDragSourceAdapter;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableFileDesc;
import com.ibm.team.enterprise.buildablesubset.common.IBuildableSubsetCriteria;
import com.ibm.team.enterprise.buildablesubset.common.util.BuildableSubsetUtil;
import com.ibm.team.enterprise.common.utils.StringMatcher;
import com.ibm.team.enterprise.internal.build.ui.nls.Messages;
import com.ibm.team.enterprise.internal.build.ui.utils.BuildUtils;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.common.IFileItem;
import com.ibm.team.filesystem.common.IFileItemHandle;
import com.ibm.team.filesystem.ui.editors.component.ComponentEditor;
import com.ibm.team.filesystem.ui.editors.component.ComponentEditorInput;
import com.ibm.team.filesystem.ui.wrapper.ComponentWrapper;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.jface.tooltip.TooltipSupport;
import com.ibm.team.jface.util.UIUpdaterJob;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.ComponentNotInWorkspaceException;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IAncestorReport;
import com.ibm.team.scm.common.dto.INameItemPair;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.rcp.ui.WorkItemUI;
import com.ibm.team.workitem.rcp.ui.internal.explorer.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.fieldassist.FieldDecoration;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.WorkbenchMessages;

/**
 * Table viewer showing the buildable files of a build subset.
 * 
 */
public class BuildableFilesViewer {

	/*
	 * Repository used to access the Team Repository.
	 */
	protected ITeamRepository repository;
	protected IBuildDefinition buildDefinition;
	protected boolean useFilterControl;
	protected boolean readOnly;
	protected IWorkbenchPartSite partSite;

	/*
	 * UI Controls
	 */
	protected Composite tableComposite;
	protected TableViewer buildFileTableViewer;
	protected ITableLabelProvider labelProvider;
	protected Text filterText;
	protected ViewerFilter viewerFilter;
	protected StringMatcher matcher;

	/*
	 * Map to capture the SCM locations of files. Keys are component UUID
	 * strings and values are maps of file UUID objects to SCM path strings.
	 */
	private Map<String, Map<UUID, String>> scmPathMap;

	/**
	 * Map to capture the component names of files. Keys are component UUID
	 * strings and the values are component names.
	 */
	private Map<String, String> componentNameMap;

	/*
	 * Contains the current list of buildable files for the contents page.
	 */
	protected final List<IBuildableFileDesc> fBuildableFileDescs;

	/*
	 * Contains only newly added buildable files when invoking the
	 * add/edit/remove contents actions.
	 */
	private List<IBuildableFileDesc> fAddedBuildableFileDescs;

	/*
	 * Buildable subset criteria used for determining if contents elements are
	 * referenced by criteria elements.
	 */
	private List<IBuildableSubsetCriteria> fCriteria;

	/*
	 * Listeners to notify if any buildable file information changes.
	 */
	@SuppressWarnings("deprecation")
	private List<IBuildableFilesListener> buildableFilesListeners;

	public static interface IBuildableFilesListener {

		void inputChanged(Viewer viewer, Object oldInput, Object newInput);

		void filePathsChanged();

		void filesModified();

		void removeFiles(List<IBuildableFileDesc> files);

		void addFiles(Collection<IBuildableFileDesc> files);

	}

	private String initialFilterText;
	private boolean criteriaChanged;

	/*
	 * A table that maps the buildable file descriptors to a comma-separated
	 * list of work items provided by the criteria list.
	 */
	protected Map<IBuildableFileDesc, String> fileBackRefs;
	
	/**
	 * Similar to {@link #fileBackRefs}, except that the values of this map
	 * consist of arrays of work item numbers (Integer objects).
	 */
	protected Map<IBuildableFileDesc, Integer[]> fileIntegerBackRefs;

	/**
	 * A list of UUIDs corresponding to buildable file entries that represent
	 * files that were found in a local sandbox.
	 */
	protected List<UUID> locallyResolvedUUIDs = new ArrayList<UUID>();

	// column indexes of the table
	private static final int COLUMN_COMPONENT = 0;
	private static final int COLUMN_PATH = 1;
	private static final int COLUMN_WORK_ITEMS = 2;
	private static final int COLUMN_ALWAYS_BUILD = 3;

	// constructors
	public BuildableFilesViewer(ITeamRepository repository, IBuildDefinition buildDefinition, 
	        IWorkbenchPartSite partSite, boolean useFilterControl, boolean readOnly) {
		this.repository = repository;
		this.buildDefinition = buildDefinition;
		this.partSite = partSite;
		this.useFilterControl = useFilterControl;
		this.readOnly = readOnly;
		fBuildableFileDescs = new ArrayList<IBuildableFileDesc>();
		setInitialFilterText(WorkbenchMessages.FilteredTree_FilterMessage);
	}

	public void setSite(IWorkbenchPartSite partSite) {
		this.partSite = partSite;
	}
	
	/**
	 * Creates the contents of the files section. If the
	 * {@link #useFilterControl} variable is set to true, a {@link Text} will be
	 * created above the table, for filtering table contents.
	 * 
	 * @param parent
	 *            the parent composite
	 */
	public void createContents(Composite parent) {
		
		// Create the uncommon controls first
		if (useFilterControl) {
			filterText = createFilterText(parent);
		}

		tableComposite = new Composite(parent, SWT.NONE);
		
		int tableStyle = SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION
				| SWT.MULTI;
		buildFileTableViewer = new TableViewer(tableComposite, tableStyle);
		
		// content provider can have only variables that are initialized at the 
		// beginning, otherwise you have to manually update them
		buildFileTableViewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				return fBuildableFileDescs.toArray();
			}

			public void dispose() {
			}

			@SuppressWarnings("deprecation")
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				if (buildableFilesListeners != null) {
					for (IBuildableFilesListener listener : buildableFilesListeners) {
						listener.inputChanged(viewer, oldInput, newInput);
					}
				}
			}			
		});

		// create the table columns and the table viewer
		final String[] columnNames = new String[] {
				Messages.BuildableFilesViewer_COLUMN_COMPONENT,
				Messages.BuildableFilesViewer_COLUMN_PATH,
				Messages.BuildableFilesViewer_COLUMN_WORK_ITEMS,
				Messages.BuildableFilesViewer_COLUMN_ALWAYS_BUILD };
		
		final String[] columnToolTips = new String[] {
				null,
				null,
				null,
				Messages.BuildableFilesViewer_COLUMN_ALWAYS_BUILD_TOOLTIP};
		
		TableColumnLayout columnLayout = new TableColumnLayout();
		tableComposite.setLayout(columnLayout);

		// interate over the array, creating columns as needed
		// Select the first column as the default sort column
		TableColumn defaultSortColumn = null;
		int currIndex = 0;
		
		// The column weights are 15, 65, 10 and 10, which add up to 100 percent of the table
		// width. currIndex also serves as each column's creation index.
		defaultSortColumn = createTableColumn(columnNames[currIndex], columnToolTips[currIndex], 
				SWT.LEFT, currIndex++, 15, columnLayout);

		createTableColumn(columnNames[currIndex], columnToolTips[currIndex], SWT.LEFT, currIndex++, 65, columnLayout);

		createTableColumn(columnNames[currIndex], columnToolTips[currIndex], SWT.LEFT, currIndex++, 10, columnLayout);

		final TableColumn alwaysBuildColumn = createTableColumn(columnNames[currIndex], columnToolTips[currIndex],
				SWT.LEFT, currIndex++, 10, columnLayout);

		if (!readOnly) {
			TableViewerColumn viewerColumn = new TableViewerColumn(buildFileTableViewer, alwaysBuildColumn);
			viewerColumn.setLabelProvider(new ColumnLabelProvider());
			viewerColumn.setEditingSupport(new BuildableSubsetCriteriaPage.ComboEditSupport(buildFileTableViewer) {

				@Override
				protected void updateModel(Object element, Object value) {
					// In the combo, index 0 means always build and index 1 means not. The model
					// changes and listeners are notified only when the selected index actually
					// differs.
					if (((Integer)value).compareTo((Integer)getValue(element)) != 0) {
						((IBuildableFileDesc)element).setAlwaysBuild(((Integer)value).intValue() == 0);
						
						// notify listeners that a file has been modified
						if (buildableFilesListeners != null) {
							for (IBuildableFilesListener listener : buildableFilesListeners) {
								listener.filesModified();
							}
						}
						
						// refresh the Always Build column if sorted
						if (alwaysBuildColumn == buildFileTableViewer.getTable().getSortColumn()) {
							buildFileTableViewer.refresh(false);
						}
						
					}
				}

				@Override
				protected Object getValue(Object element) {
					return ((IBuildableFileDesc)element).isAlwaysBuild() ? 0 : 1;
				}

				@Override
				protected boolean canEdit(Object element) {
					if (readOnly || !(element instanceof IBuildableFileDesc)) {
						return false;
					}
					return true;
				}
			});
		}
		
		// Subscribe the table viewer to a drag source adapter
		BuildSubsetFilesDragSourceAdapter.installDragSupport(buildFileTableViewer);

		// Set the label provider
		labelProvider = new BuildableFilesLabelProvider();
		buildFileTableViewer.setLabelProvider(labelProvider);
		
		// set the header visible
		buildFileTableViewer.getTable().setHeaderVisible(true);
		
		// Viewer filter prevents filtered elements from appearing
		if (useFilterControl) {
			viewerFilter = new ViewerFilter() {
				@Override
				public boolean select(Viewer viewer, Object parentElement,
						Object element) {
					if (matcher == null) {
						return true;
					}
					// A row is kept if any column's text matches the pattern. Row text comes from
					// the label provider, so component names and resolved paths are searchable
					// too.
					int cols = buildFileTableViewer.getTable().getColumnCount();
					for (int i = 0; i < cols; ++i) {
						String label = labelProvider.getColumnText(element, i);
						if (label != null && matcher.match(label)) {
							return true;
						}
					}
					return false;
				}
			};
			buildFileTableViewer.addFilter(viewerFilter);
		}
		
		// handle sorting by each column
		buildFileTableViewer.getTable().setSortColumn(defaultSortColumn);
		buildFileTableViewer.getTable().setSortDirection(SWT.UP);
		buildFileTableViewer.setComparator(new BuildableFilesComparator(0, SWT.UP));
		
		if (partSite != null) {
			// create a menu manager
			MenuManager menuManager = new MenuManager("#PopupMenu");
			menuManager.setRemoveAllWhenShown(true);
			
			partSite.registerContextMenu(partSite.getId(),
					menuManager, buildFileTableViewer);					
			
			Menu menu = menuManager.createContextMenu(buildFileTableViewer.getTable());
			buildFileTableViewer.getTable().setMenu(menu);
	        
			buildFileTableViewer.addOpenListener(new IOpenListener() {
				public void open(OpenEvent event) {
					OpenLocalFileDescAction action = new OpenLocalFileDescAction();
					action.setActivePart(null, partSite.getPart());
					action.selectionChanged(null, event.getSelection());
					action.run(null);
				}
			});
			
		}
		
		installTableTooltipSupport();

		// set the input for the table viewer
		buildFileTableViewer.setInput(fBuildableFileDescs);
		buildFileTableViewer.refresh();
	}

	/*
	 * Installs tooltip support for the component, path, work items and always
	 * build columns.
	 */
	protected void installTableTooltipSupport() {
		new TooltipSupport(buildFileTableViewer.getTable(), true, false) {

			@Override
			protected Object mapElement(int x, int y) {
				// Openability is reset for every hover. Only component, path and work item cells
				// can be opened, and only when a part site exists to open editors in.
				setOpenable(false);
				Object element = super.mapElement(x, y);
				if (element instanceof IBuildableFileDesc) {
					Utils.ColumnPosition columnPosition = Utils.mapColumn(buildFileTableViewer.getTable(), x);
					if (columnPosition != null) {
						switch (columnPosition.creationIndex) {
						case COLUMN_COMPONENT:
							setOpenable(partSite != null);
							// The component cell is mapped to a component handle, so getMarkup can
							// show the name and openRequested can open the component editor.
							element = IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(((IBuildableFileDesc) element).getComponentId()), null);
							break;
						case COLUMN_PATH:
							setOpenable(partSite != null);
							break;
						case COLUMN_WORK_ITEMS:
							if (fileIntegerBackRefs != null) {
								setOpenable(partSite != null);
								element = fileIntegerBackRefs.get((IBuildableFileDesc) element);
							}
							break;
						case COLUMN_ALWAYS_BUILD:
							if (((IBuildableFileDesc) element).isAlwaysBuild()) {
								element = Messages.BuildableFilesViewer_ALWAYS_BUILD_TOOLTIP;
							} else {
								element = Messages.BuildableFilesViewer_NOT_ALWAYS_BUILD_TOOLTIP;
							}
							break;
						}
					}
				}
				return element;
			}

			@SuppressWarnings("nls")
			@Override
			protected String getMarkup(Object element, boolean isFocus) {
				if (element instanceof IComponentHandle) {
					String name = null;
					if (componentNameMap != null) {
						name = componentNameMap.get(((IComponentHandle)element).getItemId().getUuidValue());
					}
					if (name == null) {
						name = ((IComponentHandle)element).getItemId().getUuidValue();
					}
					if (name != null) {
						return XMLString.createFromXMLText(name).getXMLText();
					} else {
						return null;
					}
				} else if (element instanceof String) {
					return XMLString.createFromPlainText((String) element).getXMLText();
				} else if (element instanceof IBuildableFileDesc) {
					String label = labelProvider.getColumnText(element, COLUMN_PATH);
					return XMLString.createFromPlainText(label).getXMLText();
				} else if (element instanceof Integer[]) {
					List<IWorkItemHandle> wiHandles = BuildableSubsetCriteriaPage.resolveWorkItemsToHandles(repository, Arrays.asList((Integer[])element));	
					// A single work item falls through to the default markup for its handle.
					// Several work items are shown as a list; if fetching them fails, no tooltip
					// is shown.
					if (wiHandles.size() == 1) {
						element = wiHandles.get(0);
					} else {
						try {
							return getMultiWorkItemTooltip(wiHandles, repository, isFocus);
						} catch (TeamRepositoryException e) {
							Activator.getDefault().logError(e);
						}
						return null;
					}
				}
				return super.getMarkup(element, isFocus);
			}

			protected void openRequested(final Object element) {
				// Items are fetched in the background, and the editors are opened afterwards on
				// the UI thread.
				new UIUpdaterJob("") {
					Object resolved;
					@Override
					public IStatus runInBackground(IProgressMonitor monitor) {
						if (element instanceof Integer[]) {
							resolved = BuildableSubsetCriteriaPage.resolveWorkItemsToHandles(repository, Arrays.asList((Integer[])element));
						} else if (element instanceof IComponentHandle) {
							try {
								resolved = (IComponent)repository.itemManager()
										.fetchCompleteItem((IComponentHandle)element, 0, null);
							} catch (TeamRepositoryException e) {
								return new Status(IStatus.ERROR, "com.ibm.team.enterprise.build.ui", e.getMessage(), e);
							}
						} else {
							resolved = element;
						}
						return Status.OK_STATUS;
					}
					
					@Override
					@SuppressWarnings({ "unchecked", "rawtypes" })
					public IStatus runInUI(IProgressMonitor monitor) {
						if (resolved instanceof List) {
							for (Object object : (List)resolved) {
								if (object instanceof IWorkItemHandle) {
									WorkItemUI.open(partSite.getPage(), (IWorkItemHandle)object);
								}
							}
						} else if (resolved instanceof IComponent) {
							ComponentEditor.open(partSite.getPage(), ComponentEditorInput.newForEdit(new ComponentWrapper(repository, (IComponent)resolved)));
						} else if (resolved instanceof IBuildableFileDesc) {
							OpenLocalFileDescAction action = new OpenLocalFileDescAction();
							action.setActivePart(null, partSite.getPart());
							action.selectionChanged(null, new StructuredSelection(resolved));
							action.run(null);
						}
						return Status.OK_STATUS;
					}
				}.schedule();
			}
		};
	}

	@SuppressWarnings("nls")
	public static String getMultiWorkItemTooltip(List<IWorkItemHandle> itemHandles, ITeamRepository repository, boolean isFocus) throws TeamRepositoryException {
		List<IWorkItem> items = repository.itemManager().fetchPartialItems(itemHandles, 0, Arrays.asList((new ItemProfile<?>[] {IWorkItem.SMALL_PROFILE})), null);

		StringBuilder buf = new StringBuilder(200);
		buf.append("<b>");
		buf.append(NLS.bind(Messages.BuildableFilesViewer_WORK_ITEMS_TOOLTIP_TITLE, items.size()));
		buf.append("</b><br><ul>");
		for (IWorkItem item : items) {
			buf.append("<li>");
			if (isFocus) {
				buf.append("<a href=\"");
				Location uri = Location.itemLocation(item, repository.getRepositoryURI());
				buf.append(uri.toAbsoluteUri());
				buf.append("\">");
			}
			buf.append(NLS.bind(Messages.BuildableFilesViewer_WORK_ITEM_TOOLTIP_LABEL, item.getId(), item.getHTMLSummary().getXMLText()));
			if (isFocus) {
				buf.append("</a>");
			}
			buf.append("</li>");
		}
		buf.append("</ul>");
		return buf.toString();
	}

	/**
	 * Helper method to create table columns. This method will also handle how
	 * to sort the table via column selection
	 * 
	 * @param name
	 * @param tooltip
	 * @param flags
	 *            the style bits (not used, columns are always left aligned)
	 * @param id
	 *            the ID used to create the column within the table viewer
	 * @param weight
	 *            the percent of the table width that the column should occupy
	 * @param layout
	 *            the TableColumnLayout for resizing the table as a whole
	 * @return the {@link TableColumn} that was just created
	 */
	private TableColumn createTableColumn(String name, String tooltip, int flags, final int id, final int weight, final TableColumnLayout layout) {
		TableColumn column = new TableColumn(buildFileTableViewer.getTable(), SWT.LEFT, id);
		column.setText(name);
		column.setToolTipText(tooltip);
		column.addSelectionListener(new SelectionAdapter() {
		
			public void widgetSelected(SelectionEvent e) {
				final TableColumn tableCol = (TableColumn)e.getSource();
				// The sort update runs asynchronously on the display thread, after the selection
				// event has been handled. It reads the table's current sort column to decide
				// whether this click is a repeat click.
				PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
				
					@Override
					public void run() {
						// Only a click on the column that is already sorted flips its direction. A
						// click on any other column treats the old direction as SWT.DOWN, so that
						// column starts ascending.
						int oldSortDir = tableCol == buildFileTableViewer.getTable().getSortColumn() ? buildFileTableViewer.getTable().getSortDirection() : SWT.DOWN;
						int newSortDir = SWT.UP;
						switch (oldSortDir) {
						case SWT.UP:
							newSortDir = SWT.DOWN;
							break;
						case SWT.DOWN:
							newSortDir = SWT.UP;
							break;
						}
						buildFileTableViewer.getTable().setSortColumn(tableCol);
						buildFileTableViewer.getTable().setSortDirection(newSortDir);
						((BuildableFilesComparator)buildFileTableViewer.getComparator()).update(id, newSortDir);
						buildFileTableViewer.refresh();
					}
				});
			}
		});
		layout.setColumnData(column, new ColumnWeightData(weight));
		return column;
	}

	/**
	 * Creates the filter text box at the top of the table.
	 * 
	 * @param parent
	 *            the parent composite to create the Text in
	 * @return the filter text control
	 */
	protected Text createFilterText(Composite parent) {
		final Text filterText = new Text(parent, SWT.SINGLE | SWT.BORDER | SWT.SEARCH | SWT.ICON_CANCEL);

		GridDataFactory.fillDefaults().grab(true, false).applyTo(filterText);
		filterText.addModifyListener(new ModifyListener() {

			public void modifyText(ModifyEvent e) {
				final String text = filterText.getText();
				// Text equal to the hint message, ignoring surrounding spaces, is treated as no
				// filter. Any other text matches as a case-insensitive substring, for example
				// "abc" becomes "*abc*".
				if (text.isEmpty() || text.trim().equals(initialFilterText)) {
					matcher = null;
				} else {
					matcher = new StringMatcher("*" + text + "*", true, false);
				}
				buildFileTableViewer.refresh(true);
			}
		});
		filterText.addTraverseListener(new TraverseListener() {

			public void keyTraversed(TraverseEvent e) {
				// Return moves focus to the table and selects its first visible row instead of
				// doing the default traversal.
				if (e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = false;
					buildFileTableViewer.getTable().setFocus();
					if (buildFileTableViewer.getTable().getItemCount() > 0) {
						buildFileTableViewer.getTable().select(0);
						buildFileTableViewer.setSelection(buildFileTableViewer.getSelection(), true);
					}
				}
			}
		});
		filterText.setMessage(initialFilterText);
		return filterText;
	}

	/**
	 * Public accessor for the {@link #fAddedBuildableFileDescs} variable.
	 * 
	 * @param addedBuildableFileDescs
	 */
	public void setAddedBuildableFiles(List<IBuildableFileDesc> addedBuildableFileDescs) {
		this.fAddedBuildableFileDescs = addedBuildableFileDescs;
	}

	/**
	 * Sets the build definition and resolves the paths of all buildable files
	 * again.
	 * 
	 * @param buildDefinition
	 */
	public void setBuildDefinition(IBuildDefinition buildDefinition) {
		this.buildDefinition = buildDefinition;
		// Reprocess the paths
		resolvePaths(fBuildableFileDescs);
	}

	public IBuildDefinition getBuildDefinition() {
		return buildDefinition;
	}

	
	public void setTeamRepository(ITeamRepository repository) {
		this.repository = repository;
	}

	/*
	 * Sets the initial filter text, which is shown as the message of the
	 * filter text control and is not used as a filter.
	 */
	public void setInitialFilterText(String text) {
		if (text == null) {
			text = "";
		}
		initialFilterText = text;
	}

	/**
	 * Dispose contained controls.
	 */
	public void dispose() {
		if (buildFileTableViewer != null) {
			buildFileTableViewer.getControl().dispose();
		}
		if (filterText != null) {
			filterText.dispose();
		}
	}

	/**
	 * @return reference to the table viewer
	 */
	public TableViewer getTableViewer() {
		return buildFileTableViewer;
	}

	/**
	 * @return reference to the main page composite
	 */
	public Composite getMainComposite() {
		return tableComposite;
	}

	/**
	 * @return reference to the filter text control
	 */
	public Text getFilterText() {
		return filterText;
	}

	/**
	 * @return array list of buildable file descriptors
	 */
	public List<IBuildableFileDesc> getBuildableFiles() {
		return fBuildableFileDescs;
	}

	/**
	 * Add a new listener for modifying buildable file entries
	 * 
	 * @param listener
	 */
	@SuppressWarnings("deprecation")
	public void addBuildableFilesListener(IBuildableFilesListener listener) {
		if (buildableFilesListeners == null) {
			buildableFilesListeners = new ArrayList<IBuildableFilesListener>();
		}
		buildableFilesListeners.add(listener);
	}

	/**
	 * Remove an existing listener
	 * 
	 * @param listener
	 */
	@SuppressWarnings("deprecation")
	public void removeBuildableFilesListener(IBuildableFilesListener listener) {
		if (buildableFilesListeners != null) {
			buildableFilesListeners.remove(listener);
		}
	}

	/**
	 * Schedules a job that resolves the SCM paths of the given buildable files
	 * and maps the files to the work items of the criteria. When the job is
	 * done, the table is refreshed and the listeners are notified.
	 * 
	 * @param addedBuildableFiles
	 *            the buildable files for which to resolve paths. If this
	 *            parameter is <code>null</code>, nothing is resolved.
	 */
	@SuppressWarnings("deprecation")
	public void resolvePaths(final Collection<IBuildableFileDesc> addedBuildableFiles) {
		final Job resolveSubsetPathsJob = new TeamBuildJob(
			Messages.BuildableSubsetOverviewPage_JOB_SUBSETPATHS_TITLE,
			false, repository) {
			// attributes
			private boolean refreshList = false;
			
			@Override
			protected IStatus runProtected(IProgressMonitor monitor) throws Exception {
				refreshList = resolvePaths();
				return Status.OK_STATUS;
			}

			@Override
			protected void jobFinished(IStatus status) {
				// The job completes off the UI thread, so widget access is moved to the display
				// thread. Each widget access checks for disposal, because the editor may close
				// before the job finishes.
				Display.getDefault().asyncExec(new Runnable() {					
					public void run() {
						if (refreshList &&
								buildFileTableViewer != null && 
								!buildFileTableViewer.getControl().isDisposed()) {
							buildFileTableViewer.setInput(fBuildableFileDescs);
							buildFileTableViewer.refresh();
						}
						if (buildFileTableViewer != null && 
								!buildFileTableViewer.getControl().isDisposed()) {
							// Newly added files are selected once and then forgotten, so a later
							// resolution run selects the first row instead.
							if (fAddedBuildableFileDescs != null && fAddedBuildableFileDescs.size() > 0) {
								selectAddedBuildableFiles(fAddedBuildableFileDescs);
								fAddedBuildableFileDescs = null;
							} else {
								// select the first element in the table viewer
								Object firstElement = buildFileTableViewer.getElementAt(0);
								if (firstElement != null) {
									buildFileTableViewer.setSelection(new StructuredSelection(firstElement));
								}
							}
						}
						
						// notify listeners
						if (buildableFilesListeners != null) {
							for (IBuildableFilesListener listener : buildableFilesListeners) {
								listener.filePathsChanged();
							}
						}
					}
				});
			}
			/**
			 * @return true if the list changed
			 * @throws TeamRepositoryException
			 */
			@SuppressWarnings("nls")
            private boolean resolvePaths() throws TeamRepositoryException {
				Map<String, List<IVersionableHandle>> unresolvedUUIDs = new HashMap<String, List<IVersionableHandle>>();
				// The set of locally resolved files is rebuilt on each run. Info icons then
				// reflect only the latest resolution. The set is cleared even when the run returns
				// early.
				locallyResolvedUUIDs.clear();
				
				if (repository == null ||
						addedBuildableFiles == null) {
					return false;
				}
				
				// With no new files and unchanged criteria there is nothing to recompute.
				// Returning false keeps the table input from being reset.
				if (addedBuildableFiles.size() == 0 &&
						!criteriaChanged) {
					// return false in order NOT to refresh the file list
					return false;
				}
				
				if (addedBuildableFiles.size() > 0) {
					// initialize the component maps (componentID -> {fileID -> scmPath})
					if (scmPathMap == null) {
						scmPathMap = new HashMap<String, Map<UUID,String>>();
					}
					if (componentNameMap == null) {
						componentNameMap = new HashMap<String, String>();
					}
					
					// process only the components and files that have been just added
					// need an unique set of components mapped to their set of file handles
					Map<String, ItemHandleAwareHashMap<IVersionableHandle, IBuildableFileDesc>> componentVersionableMap = new HashMap<String, ItemHandleAwareHashMap<IVersionableHandle, IBuildableFileDesc>>();
					for (IBuildableFileDesc buildableFileDesc : addedBuildableFiles) {			
						String componentUUID = buildableFileDesc.getComponentId();
						ItemHandleAwareHashMap<IVersionableHandle, IBuildableFileDesc> handlesToDescs = componentVersionableMap.get(componentUUID);
						if (handlesToDescs == null) {
							handlesToDescs = new ItemHandleAwareHashMap<IVersionableHandle, IBuildableFileDesc>();
							componentVersionableMap.put(componentUUID, handlesToDescs);
						}
						handlesToDescs.put((IVersionableHandle) IFileItem.ITEM_TYPE.createItemHandle(
								UUID.valueOf(buildableFileDesc.getFileItemId()), null), buildableFileDesc);
					}
					
					// Locate the workspace
					IWorkspaceHandle workspaceHandle = getWorkspaceHandle();
					IWorkspace resolvedWorkspace = workspaceHandle == null ? null 
							: new BuildUtils().getWorkspaceStream(workspaceHandle, repository);
					IWorkspaceConnection wsConn = resolvedWorkspace == null ? null 
							: SCMPlatform.getWorkspaceManager(repository).getWorkspaceConnection(resolvedWorkspace, null);
					
					for (String componentId : componentVersionableMap.keySet()) {
						Map<UUID, String> componentPaths = scmPathMap.get(componentId);
						if (componentPaths == null) {
							componentPaths = new HashMap<UUID, String>();
							scmPathMap.put(componentId, componentPaths);
						}
						IComponentHandle componentHandle = (IComponentHandle)IComponent.ITEM_TYPE.createItemHandle(UUID.valueOf(componentId), null);
						if (!componentNameMap.containsKey(componentId)) {
							// find the component name
							String componentName = null;
							Object item = repository.itemManager().fetchPartialItem(componentHandle, 0, 
									Arrays.asList(new String[] {IComponent.NAME_PROPERTY}), null);
							if (item instanceof IComponent) {
								componentName = ((IComponent)item).getName();
							}
							componentNameMap.put(componentId, componentName);
						}
						ItemHandleAwareHashMap<IVersionableHandle, IBuildableFileDesc> handlesToDescs = componentVersionableMap.get(componentId);
						
						if (wsConn == null) {
							for (IVersionableHandle versionableHandle : handlesToDescs.keySet()) {
								componentPaths.put(versionableHandle.getItemId(), Messages.BuildableFilesViewer_NO_WORKSPACE);
							}
							continue;
						}
						IComponent component = null;
						List<IVersionableHandle> versionableHandles = new ArrayList<IVersionableHandle>(handlesToDescs.keySet());
						try {
							IConfiguration configuration = wsConn.configuration(componentHandle);
							List<IAncestorReport> reports = configuration.locateAncestors(versionableHandles, null);
							if (reports != null && reports.size() != 0) {
								List<IVersionableHandle> deletedVersionableHandles = new ArrayList<IVersionableHandle>();
								// Reports are matched to handles by position. This assumes
								// locateAncestors returns one report per handle, in the same order
								// as the handles passed in.
								for (int i = 0; i < versionableHandles.size(); i++) {
									IPath path = getPath(reports.get(i));
									// An empty ancestor path means the file is no longer reachable
									// in the current configuration. Such files are collected and
									// resolved in one batched history query.
									if (!path.isEmpty()) {
										componentPaths.put(versionableHandles.get(i).getItemId(), path.toString());
									} else {
										// will perform history resolution in bulk mode
										deletedVersionableHandles.add(versionableHandles.get(i));
									}
								}
								
								if (deletedVersionableHandles.size() > 0) {
									List<IAncestorReport> historyReports = configuration.determineAncestorsInHistory(deletedVersionableHandles, null);
									// History reports are also matched by index to
									// deletedVersionableHandles. An empty path here means the file
									// cannot be found in the workspace or its history.
									for (int i = 0; i < deletedVersionableHandles.size(); i++) {
										IPath path = getPath(historyReports.get(i));
										IVersionableHandle handle = deletedVersionableHandles.get(i);
									
										String pathValue;
										if (!path.isEmpty()) {
											pathValue = NLS.bind(Messages.BuildableFilesViewer_DELETED_FILE_PATH, path.toString());
											componentPaths.put(handle.getItemId(), pathValue);
										} else {
											// mark it as unresolvable
											if (component == null) {
												component = (IComponent)repository.itemManager().fetchPartialItem(componentHandle, 0, 
														Arrays.asList(new String[] {IVersionable.NAME_PROPERTY}), null);
											}
											
											// resolvedWorkspace is non-null here, because a null
											// workspace connection makes the loop continue
											// earlier. The component name is fetched lazily, at
											// most once per component.
											pathValue = NLS.bind(Messages.BuildableFilesViewer_UNRESOLVED_FILE_PATH , component.getName(), resolvedWorkspace.getName());
											IBuildableFileDesc desc = handlesToDescs.get(handle);
											// A local sandbox path takes precedence. Failing that,
											// the descriptor's stored SCM path is used as a
											// prefix; failing that, the plain unresolved message
											// is used.
											String localPathValue = resolveLocallyInSandbox(component, pathValue, desc);
											if (localPathValue != null) {
												pathValue = localPathValue;
											} else {
												if (desc.getScmPath() != null && !desc.getScmPath().isEmpty()) {
													pathValue = NLS.bind(Messages.BuildableFilesViewer_UNRESOLVED_FILE_PATH_WITH_PREFIX, desc.getScmPath(), pathValue);
												}
											}
											componentPaths.put(handle.getItemId(),pathValue);
										}
									}
								}
							}
						} catch (ComponentNotInWorkspaceException e) {
							// Mark all singles as un-resolvable
							// Collect all the UUIDs that could not be resolved
							component = (IComponent)repository.itemManager().fetchPartialItem(componentHandle, 0, 
									Arrays.asList(new String[] {IVersionable.NAME_PROPERTY}), null);
							if (!versionableHandles.isEmpty()) {
								unresolvedUUIDs.put(componentId, versionableHandles);
								for (IVersionableHandle handle : versionableHandles) {
									componentPaths.put(handle.getItemId(), 
											NLS.bind(Messages.BuildableFilesViewer_NO_COMPONENT_FILE_PATH, component.getName(), resolvedWorkspace.getName()));
								}
							}
						}
					}
					
					// now log any files that could not be resolved
					if (!unresolvedUUIDs.isEmpty()) {
						StringBuilder buf = new StringBuilder(500);
						buf.append(Messages.BuildableFilesViewer_LOG_UNRESOLVED_FILES_TITLE);
						for (Map.Entry<String, List<IVersionableHandle>> entry : unresolvedUUIDs.entrySet()) {
							buf.append('\n');
							StringBuilder filesBuf = new StringBuilder(100);
							for (IVersionableHandle v : entry.getValue()) {
								if (filesBuf.length() > 0) {
									filesBuf.append(", "); //$NON-NLS-1$
								}
								filesBuf.append(v.getItemId().getUuidValue());
							}
							buf.append(NLS.bind(Messages.BuildableFilesViewer_LOG_UNRESOLVED_FILES_LISTING, 
									entry.getKey(), filesBuf.toString()));
						}
						Activator.getDefault().getLog().log(new Status(IStatus.WARNING, "com.ibm.team.enterprise.build.ui", buf.toString()));
					}
				}
				
				// resolve places where criteria maps to files
				try {
					// When the criteria change, the back references of every file are recomputed,
					// not only those of the added files. The flag is reset first, before the
					// recomputation.
					if (criteriaChanged) {
						criteriaChanged = false;
						// completely redo the resolution of all files
						if (fileBackRefs != null) {
							fileBackRefs.clear();
						}
						if (fileIntegerBackRefs != null) {
							fileIntegerBackRefs.clear();
						}
						resolveCriteria(fBuildableFileDescs);
					} else {
						if (addedBuildableFiles.size() > 0) {
							resolveCriteria(addedBuildableFiles);
						}
					}
				} catch (Exception e) {
					Activator.getDefault().logError(e);
				}
				// Returning true makes jobFinished reset the input and refresh the table. This
				// happens even if the criteria resolution above failed and was only logged.
				return true;
			}

			private String resolveLocallyInSandbox(IComponent component, String pathValue, IBuildableFileDesc desc) 
					throws FileSystemException {
				// Check to see if the file is loaded in a local sandbox
				// search the sandbox
			    UUID fileItemId = UUID.valueOf(desc.getFileItemId());
				IFileItemHandle fileHandle = (IFileItemHandle) IFileItem.ITEM_TYPE.createItemHandle(
						fileItemId, null);
				Collection<IShareable> shareables = SharingManager.getInstance().findShareables(component, fileHandle, null);
				if (shareables != null && shareables.size() != 0) {
					// A single sandbox copy contributes its full local path. Several copies
					// contribute only the bare file name, and only when every copy has the same
					// name; otherwise null is returned.
					if (shareables.size() == 1) {
						String filename = shareables.iterator().next().getLocalPath().toString();
						locallyResolvedUUIDs.add(fileItemId);
						pathValue = NLS.bind(Messages.BuildableFilesViewer_UNRESOLVED_FILE_PATH_WITH_PREFIX, filename, pathValue);
						return pathValue;
					} else if (shareables.size() > 1) {
						// this is unlikely, one file should map to only one sandbox
						// for now, add the text only if all local files have the same name
						String filename = null;
						for (IShareable shareable : shareables) {
							String shareableName = shareable.getLocalPath().getName();
							if (filename == null) {
								filename = shareableName;
							} else {
								if (!filename.equals(shareableName)) {
									filename = null;
									break;
								}
							}
						}
						if (filename != null) {
							locallyResolvedUUIDs.add(fileItemId);
							pathValue = NLS.bind(Messages.BuildableFilesViewer_UNRESOLVED_FILE_PATH_WITH_PREFIX, filename, pathValue);
							return pathValue;
						}
					}
				}
				// the file could not be resolved in a local sandbox
				return null;
			}

			private void resolveCriteria(Collection<IBuildableFileDesc> files) {
				if (fCriteria != null) {

					if (fileBackRefs == null) {
						fileBackRefs = new HashMap<IBuildableFileDesc, String>();
					}
					if (fileIntegerBackRefs == null) {
						fileIntegerBackRefs = new HashMap<IBuildableFileDesc, Integer[]>();
					}
					for (IBuildableFileDesc file : files) {
						// map the criteria to the file
						List<Object> refs = BuildableSubsetUtil.getReferencedCriterion(file, fCriteria);
						List<Integer> wiRefs = new ArrayList<Integer>();
						// Files with no criteria result get no entry at all. Files whose result
						// contains no work item numbers get an empty string and an empty array.
						if (refs != null) {
							// need to remove duplicates from the refs array
							for (Object ref : refs) {
								if (ref instanceof Integer) {
									if (!wiRefs.contains(ref)) {
										wiRefs.add((Integer)ref);
									}
								}
							}
							String wiList = ""; //$NON-NLS-1$
							if (wiRefs.size() > 0) {
								// Ids are deduplicated and sorted numerically, then joined with
								// the localized comma pattern. For example, refs 7, 3, 7 become
								// "3, 7", and the array becomes {3, 7}.
								Collections.sort(wiRefs);
								for (Object ref : wiRefs) {
									wiList = wiList.length() == 0 ? String.valueOf(ref) : 
										NLS.bind(Messages.BuildableSubsetContentsPage_COMMA_DELIMITED, wiList, String.valueOf(ref));
								}
							}
							fileBackRefs.put(file, wiList);
							fileIntegerBackRefs.put(file, wiRefs.toArray(new Integer[wiRefs.size()]));
						}
					}
				}
			}
			
			private IWorkspaceHandle getWorkspaceHandle() {
				if (buildDefinition == null) {
					return null;
				}			
				try {
					// Any failure to read or parse the workspace UUID property is treated as "no
					// workspace". Every file then shows the no-workspace message.
					String workspaceUUIDProperty = DependencyBuildPropertyFactory.getInstance().resolvePropertyId("teamz.scm.workspaceUUID", buildDefinition);
					String workspaceUUID = buildDefinition.getPropertyValue(workspaceUUIDProperty, null);
					if (workspaceUUID == null) {
						return null;
					}
					// Locate workspace stream by its UUID
					return (IWorkspaceHandle) IWorkspace.ITEM_TYPE.createItemHandle(UUID.valueOf(workspaceUUID), null);
				} catch (Exception e) {
					return null;
				}
			}
		
			private IPath getPath(IAncestorReport report) {
				@SuppressWarnings("nls")
                IPath path = new Path("");
				List<INameItemPair> pathnamePairs = report.getNameItemPairs();
		
				for (INameItemPair pair : pathnamePairs) {
					// A segment with a null name is skipped, so a root entry adds nothing to the
					// path.
					if (pair.getName() != null) {// it could be a root
						path = path.append(pair.getName());
					}
				}
				return path;
			}
		};
		resolveSubsetPathsJob.schedule();
	}

	/*
	 * Has the table viewer select the added buildable file elements.
	 */
	private void selectAddedBuildableFiles(Collection<IBuildableFileDesc> addedBuildableFiles) {
		if (addedBuildableFiles != null && addedBuildableFiles.size() > 0 && 
				buildFileTableViewer != null && 
				buildFileTableViewer.getTable() != null && 
				!buildFileTableViewer.getTable().isDisposed()) {
			buildFileTableViewer.setSelection(new StructuredSelection(addedBuildableFiles.toArray()));
		}
	}

	/**
	 * Public accessor for the {@link #fCriteria} variable.
	 * 
	 * @param criteria
	 *            a list of criteria to use to create back-reference links
	 */
	public void setCriteria(List<IBuildableSubsetCriteria> criteria) {
		// Setting the criteria only marks them as changed. The work item references are recomputed
		// during the next resolvePaths run.
		fCriteria = criteria;
		criteriaChanged = true;
	}
	
	/**
	 * Public accessor to reverse-engineer the underlying data model back into a
	 * table data format.
	 * 
	 * @param monitor
	 * @return table data
	 */
	@SuppressWarnings("nls")
	public TableData getTableData(IProgressMonitor monitor) {
		if (monitor == null) {
			monitor = new NullProgressMonitor();
		}
		// Rows are read from the table items, so the export reflects the current filter and sort
		// order. Cancelling stops the export early and returns the rows gathered so far.
		monitor.beginTask("", buildFileTableViewer.getTable().getItemCount());
		TableData data = new TableData(buildFileTableViewer.getTable().getColumns());
		for (int i = 0; i < buildFileTableViewer.getTable().getItemCount() && !monitor.isCanceled(); ++i) {
			data.addRow(buildFileTableViewer.getTable().getItem(i));
			monitor.worked(1);
		}
		return data;
	}

	/**
	 * This method gets called to note that one or more files have changed.
	 * 
	 * @param modifiedFiles
	 */
	@SuppressWarnings("deprecation")
	public void childrenModified(List<IBuildableFileDesc> modifiedFiles) {
		// An empty list does nothing. Otherwise the table is refreshed before the listeners are
		// notified.
		if (!modifiedFiles.isEmpty()) {
			getTableViewer().refresh();
			if (buildableFilesListeners != null) {
				for (IBuildableFilesListener listener : buildableFilesListeners) {
					listener.filesModified();
				}
			}
		}
	}

	public void removeFiles(List<IBuildableFileDesc> files) {
		if (buildableFilesListeners != null) {
			for (IBuildableFilesListener listener : buildableFilesListeners) {
				listener.removeFiles(files);
			}
		}
	}
	
	public boolean isReadOnly() {
	    return readOnly;
	}
	
	/*
	 * A custom content label provider
	 */
	private class BuildableFilesLabelProvider extends ColumnLabelProvider implements ITableLabelProvider {

		public void addListener(ILabelProviderListener listener) {
			// empty method body
		}

		public void dispose() {
			// empty method body
		}

		public boolean isLabelProperty(Object element, String property) {
			return false;
		}

		public void removeListener(ILabelProviderListener listener) {
			// empty method body
		}

		public Image getColumnImage(Object element, int columnIndex) {
		    Image result = null;
            if (COLUMN_PATH == columnIndex && element instanceof IBuildableFileDesc) {
                IBuildableFileDesc buildableFile = (IBuildableFileDesc) element;
                UUID fileItemId = UUID.valueOf(buildableFile.getFileItemId());
                if (locallyResolvedUUIDs.contains(fileItemId)) {
                    result = getInfoIcon();
                }
            }
		    return result;
		}

		public String getColumnText(Object element, int columnIndex) {
			if (element == null) {
				return "";
			} else if (element instanceof IBuildableFileDesc) {
				IBuildableFileDesc buildableFile = (IBuildableFileDesc) element;
				switch (columnIndex) {
				case COLUMN_COMPONENT: {
					String name = null;
					if (componentNameMap != null) {
						name = componentNameMap.get(((IBuildableFileDesc)element).getComponentId());
					}
					if (name == null) {
						name = ((IBuildableFileDesc)element).getComponentId();
					}
					return name == null ? "" : name;
				}
				case COLUMN_PATH: {
					String path = null;
					if (scmPathMap != null) {
						Map<UUID, String> componentPaths = scmPathMap.get(((IBuildableFileDesc)element).getComponentId());
						if (componentPaths != null) {
							path = componentPaths.get(UUID.valueOf(buildableFile.getFileItemId()));
						}
					}
					if (path == null) {
						// as a backup, use the scm path
						path = ((IBuildableFileDesc) element).getScmPath();
					}
					return path == null ? "" : path;
				}
				case COLUMN_WORK_ITEMS: {
					String wiList = null;
					if (fileBackRefs != null) {
						wiList = fileBackRefs.get(buildableFile);
					}
					return wiList == null ? "" : wiList;
				}
				case COLUMN_ALWAYS_BUILD:
					return buildableFile.isAlwaysBuild() ? Messages.BuildableSubsetEditorCriteriaPage_TRUE : 
						Messages.BuildableSubsetEditorCriteriaPage_FALSE;
				}
			} 
			// Anything that is not a buildable file descriptor, in any column, is shown as an
			// invalid-file-type message.
			return Messages.BuildableSubsetOverviewPage_ERROR_INVALID_FILETYPE;
		}
		@Override
		public void update(ViewerCell cell) {
			super.update(cell);
			final Table table = buildFileTableViewer.getTable();
			final int cols = table.getColumnCount();
			// Every column is repacked each time a cell is updated, so the widths track the
			// longest label.
			for (int i = 0; i < cols; ++i) {
				table.getColumn(i).pack();
			}
		}

	}


	@SuppressWarnings("restriction")
	Image infoIcon = null;
	@SuppressWarnings({ "restriction", "deprecation" })
	private Image getInfoIcon() {
		// The shared decoration image is cached once and is not disposed here.
		if (infoIcon == null) {
			FieldDecoration fieldDecoration = FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION);
			infoIcon = fieldDecoration.getImage();
		}
		return infoIcon;
	}

	private class BuildableFilesComparator extends ViewerComparator {

		private int colIndex;
		private final Map<Integer, Integer> sortingByColumn = new HashMap<Integer, Integer>();

		public BuildableFilesComparator(int colIndex, int sortDir) {
			update(colIndex, sortDir);
		}

		public void update(int colIndex, int sortDir) {
			this.colIndex = colIndex;
			sortingByColumn.put(colIndex, sortDir);
		}
		
		@Override
		public int compare(Viewer viewer, Object e1, Object e2) {
			// Until the label provider exists, the default comparison is used. Any failure, such
			// as a cast error, is printed and then also falls back to the default comparison.
			if (labelProvider == null) {
				return super.compare(viewer, e1, e2);
			}
			try {
				IBuildableFileDesc desc1 = (IBuildableFileDesc) e1;
				IBuildableFileDesc desc2 = (IBuildableFileDesc) e2;

				int result = 0;
				switch(colIndex) {
				// Rows are compared by component and then by path, or by path and then by
				// component, so that ties are broken in a stable way.
				case COLUMN_COMPONENT:
					result = sortByColumn(desc1, desc2, COLUMN_COMPONENT);
					if (result == 0) {
						result = sortByColumn(desc1, desc2, COLUMN_PATH);
					}
					return result;
				case COLUMN_PATH:
						result = sortByColumn(desc1, desc2, COLUMN_PATH);
						if (result == 0) {
						result = sortByColumn(desc1, desc2, COLUMN_COMPONENT);
					}
					return result;
				case COLUMN_WORK_ITEMS:
					return sortByColumn(desc1, desc2, COLUMN_WORK_ITEMS);
				case COLUMN_ALWAYS_BUILD:
					return sortByColumn(desc1, desc2, COLUMN_ALWAYS_BUILD);
				default:
					break;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			return super.compare(viewer, e1, e2);
		}

		private int sortByColumn(IBuildableFileDesc desc1, IBuildableFileDesc desc2, int column) {
			int result;
			if (column == COLUMN_ALWAYS_BUILD) {
				// For the boolean column false sorts before true when ascending. A reversed
				// direction negates only non-zero results.
				result = Boolean.valueOf(desc1.isAlwaysBuild()).compareTo(Boolean.valueOf(desc2.isAlwaysBuild()));
			} else {
				result = labelProvider.getColumnText(desc1, column).compareTo(labelProvider.getColumnText(desc2, column));
			}
			if (result != 0) {
				Integer sortDir = sortingByColumn.get(column);
				result = sortDir == null || sortDir == SWT.UP ? result : result * -1;
			}
			return result;
		}
		
	}
	
	/**
	 * Returns null when paths have not been resolved yet, or when the component or file is
	 * unknown.
	 */
	public String getScmLocation(String componentId, UUID versionableUuid) {
		if (scmPathMap == null) {
			return null;
		}
		Map<UUID, String> scmLocationMap = scmPathMap.get(componentId);
		if (scmLocationMap != null) {
			return scmLocationMap.get(versionableUuid);
		}
		return null;
	}
	
}
