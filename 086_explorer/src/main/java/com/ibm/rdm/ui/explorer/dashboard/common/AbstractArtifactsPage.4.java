package com.ibm.rdm.ui.explorer.dashboard.common;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.dialogs.SaveFiltersDialog;
import com.ibm.rdm.ui.explorer.editparts.DashboardFilterListContainerPart;
import com.ibm.rdm.ui.explorer.model.DashboardFilter;
import com.ibm.rdm.ui.explorer.model.SavedFilter;
import com.ibm.rdm.ui.explorer.projectdashboard.ProjectEditorContextMenuProvider;
import com.ibm.rdm.ui.search.RDMUISearchMessages;
import com.ibm.rdm.ui.search.URLArrayDragSourceListener;
import com.ibm.rdm.ui.search.URLDragSourceListener;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.EntryHeaderFigure;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Viewport;
import org.eclipse.draw2d.text.FlowPage;
import org.eclipse.draw2d.text.TextFlow;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.Request;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;

public abstract class AbstractArtifactsPage
				implements ISelectionChangedListener,
							IArtifactListControlFigureListener,
							DisposeListener {

	/**
	 * foreground color of the folder tree links
	 */
	protected static final Color FOLDER_TREE_FOREGROUND = new Color(null, 48, 105, 199);

	/**
	 * background color of the artifacts viewer
	 */
	public static Color CLR_BG = ColorConstants.white;

	/**
	 * Folder tree viewer
	 */
	protected FolderTreeViewer folderViewer;
	
	/**
	 * column list to hold factory default attributes configuration for the artifacts list
	 */
	protected DashboardColumnList factoryDefaultDashboardListColumns = new DashboardColumnList();
	
	/**
	 * column list to hold attributes configuration for artifacts list
	 * This list can hold only base column (Name, Modified,..) identifiers, only attribute columns 
	 * identifiers or a mixture of base and attribute, in case the column order changed.
	 * The method applyColumnPropertiesChangesToDashboardList takes into account the user defined
	 * order
	 */
	protected DashboardColumnList dashboardListColumns = new DashboardColumnList();
	
	/**
	 * column list to hold attributes configuration for artifacts thumbnails
	 */
	protected DashboardColumnList dashboardThumnailsColumns = new DashboardColumnList();
	
	/**
	 * the scrolledform containing reqs viewer and properties section(s)
	 */
	protected ScrolledForm form;
		
	/**
	 * current grouping option
	 */
	protected ArtifactControlListEvent.GroupBy groupBy = ArtifactControlListEvent.GroupBy.noGroup;

	/**
	 * saved filters by name
	 */
	protected Map<String, SavedFilter> savedFilterCache = new HashMap<String, SavedFilter>();
	
	/**
	 * map of currently applied filters
	 */
	protected Map<String, DashboardFilter> dashboardFilterMap = new HashMap<String, DashboardFilter>();
	
	/**
	 * list of attribute filters
	 */
	protected List<FilterByAttribute> attributeFilters;
	protected int minimumFilterSectionWidth;
	
	/**
	 * the gef viewer for the artifact headers
	 */
	protected GraphicalViewer artifactsHeaderViewer;
	
	/**
	 * the gef viewer for the artifacts
	 */
	protected GraphicalViewer artifactsViewer;
	
	/**
	 * container of the folder filter section
	 */
	private CustomSectionContainer cscFolder;
	
	/**
	 * status label of the folder viewer
	 */
	private Label foldersStatusLabel;
	private Link dashboardClearBtn;
	
	protected abstract FilterByAttribute createFilterByValueArea(CustomSectionContainer cscValueFilter, Image icon, String title);
	
	protected void createFilterByFolderArea(Composite parent, FormToolkit toolkit) {
		cscFolder = new CustomSectionContainer(parent,
				null, null, null, ExplorerMessages.ProjectEditor_11, form,true);
		// The filter area keeps the widest minimum width among its sections.
		minimumFilterSectionWidth = Math.max(minimumFilterSectionWidth, cscFolder.getMinimumWidth(primGetShell()));

		
		folderViewer = new FolderTreeViewer();
		folderViewer.createControl(cscFolder.content, toolkit);
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.horizontalSpan = 2;
		// The width hint of 180 sets the preferred width of the folder tree, and the span of 2
		// covers both columns of the section content.
		gd.widthHint = 180;
		
		folderViewer.getControl().setLayoutData(gd);
		
		// reflow the filter sections when the folder tree is resized
		folderViewer.getControl().addControlListener(new ControlAdapter() {
			@Override
			public void controlResized(ControlEvent e) {
				refreshFilterSections();
			}
		});
		
		
		foldersStatusLabel = new Label(cscFolder.footer, SWT.LEFT);
		gd = new GridData(SWT.LEFT, GridData.CENTER, true, true);
		foldersStatusLabel.setLayoutData(gd);
		foldersStatusLabel.setBackground(ColorConstants.white);
		
		Link lnkFolderClear = createClearFiltersButton(cscFolder, ExplorerMessages.ProjectEditor_10);
		lnkFolderClear.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseUp(MouseEvent e) {
				// Clearing the folder selection also clears the saved filter selection, then the
				// list is reloaded with the remaining filters.
				folderViewer.clearSelection();
				resetSavedFiltersSelection();
				reloadArtifactsList();
			}
			
		});		
	}

	private Link createClearFiltersButton(CustomSectionContainer csc, String buttonText) {
		Link clearFilters = new Link(csc.footer, SWT.NO_FOCUS|SWT.RIGHT); 	
		clearFilters.setText(buttonText);
		clearFilters.setBackground(ColorConstants.white);
		clearFilters.setForeground(FOLDER_TREE_FOREGROUND);
		GridData gd = new GridData(SWT.RIGHT, GridData.CENTER, true, true);
		clearFilters.setLayoutData(gd);
		clearFilters.addMouseTrackListener(new ReqComposerLinkHoverListener(clearFilters));
		return clearFilters;
	}
	
	/**
	 * open the dialog to save filters on server
	 */
	protected void uiSaveSavedFilter() {
		// Passing the existing names to the dialog lets it know which names are already used.
		SaveFiltersDialog saveFiltersDlg = new SaveFiltersDialog(Display.getDefault().getActiveShell(), ExplorerMessages.ArtifactsPage_SavedSettingsEnterAName
			, ExplorerMessages.ArtifactsPage_SavedSettingsEnterANameMessage, savedFilterCache.keySet().toArray(new String[0]));
			
		if (saveFiltersDlg.open() == Window.OK){
			SavedFilter savedFilter = new SavedFilter(saveFiltersDlg.getValue(), getSavedFiltersType());
			try {
				boolean replace = false;
				// A URL found for this name and type means a filter already exists on the server;
				// when the user agrees to overwrite it, that URL is reused so the save replaces
				// the filter instead of adding a new one.
				String existingFilterUrl = getSavedFilterURL(savedFilter.getName(), savedFilter.getType().name());
				// ask before overwriting an existing saved filter
				if (existingFilterUrl != null) {
					boolean answer = MessageDialog.openQuestion(primGetShell(),
							ExplorerMessages.AbstractArtifactsPage_Overwrite_Title,
							NLS.bind(ExplorerMessages.AbstractArtifactsPage_Overwrite_Question, savedFilter.getName()));
					if (!answer) {
						// Declining the overwrite drops the save; nothing is written.
						return;
					}
					replace = true;
					savedFilter.setUrl(existingFilterUrl);
				}
				saveSavedFilter(savedFilter, replace);
	
			} catch (Exception ex) {
				RDMPlatform.log(RDMUIExplorerPlugin.getPluginId(), ex);
			}
		}
		
	}
	
	/**
	 * forces a refresh of the main FilterSections container to adjust the size of the
	 * controls
	 */
	protected void refreshFilterSections() { 
		// The resize listener can fire while the page is being disposed, so a disposed form is
		// skipped.
		if (!form.isDisposed())
			form.reflow(true);
	}
	
	/**
	 * update the dashboard viewer with the new filters
	 */
	protected void refreshAppliedFilters() {
		
		// The map is rebuilt from scratch each time, so filters that are no longer selected drop
		// out; keys come from toString, so equal filters stored under one key collapse into one
		// entry.
		dashboardFilterMap.clear();
		
		// UI for selected folders and root
		FolderTreeViewer folderViewer = getFolderViewer();
		if (folderViewer != null) {
			List<EditPart> selectedParts = folderViewer.getSelectedEditParts();
			if (selectedParts != null) {
				for (EditPart part : selectedParts) {
					// Selecting the folder root gives a single filter whose URL and name are both
					// the literal "root".
					if (part instanceof FilterByFolderRootPart) {
						DashboardFilter rootFilter = new DashboardFilter(DashboardFilter.DashboardFilterTypes.Folder, "root", "root"); //$NON-NLS-1$ //$NON-NLS-2$
						dashboardFilterMap.put(rootFilter.toString(), rootFilter);
					} else if (part instanceof FilterFolderPart) {
						DashboardFilter folderFilter = new DashboardFilter(DashboardFilter.DashboardFilterTypes.Folder, ((FilterFolderPart) part).getModel().getURL().toString(), ((FilterFolderPart) part).getModel().getName());
						dashboardFilterMap.put(folderFilter.toString(), folderFilter);
					}
				}
			}
		}
		
		//UI for selected tags
		List<FilterTagPart> selectedTags = getSelectedTags();
		if (selectedTags != null) {
			for (FilterTagPart tagPart : selectedTags) {
				DashboardFilter tagFilter = new DashboardFilter(DashboardFilter.DashboardFilterTypes.Tag, tagPart.getModel().getURL().toString(), tagPart.getModel().getName());
				dashboardFilterMap.put(tagFilter.toString(), tagFilter);
			}
		}
				
		//UI for attributes filter
		for (FilterByAttribute attrFilter : attributeFilters) {
			List<DashboardFilter> dashFilters = attrFilter.getDashboardFilters();
			for (DashboardFilter filter : dashFilters) {
				dashboardFilterMap.put(filter.toString(), filter);
			}
		}
		
		DashboardFilterViewer dashViewer = getDashboardFilterViewer();
		if (dashViewer != null) {
			DashboardFilterListContainerPart dashList = ((DashboardFilterListContainerPart)dashViewer.getContents());
			if (dashList != null) {
				dashList.refresh(dashboardFilterMap);
			}
		}
		
		if (dashboardClearBtn != null) {
			// The dashboard clear link is enabled only while at least one filter is applied.
			dashboardClearBtn.setEnabled(dashboardFilterMap.size()>0);
			dashboardClearBtn.redraw();
		}
		
	}

	protected MenuManager getContextMenu() {
		return new ProjectEditorContextMenuProvider(artifactsViewer, getActionRegistry());
	}
	
	protected void initializeArtifactsViewer() {
		artifactsViewer.getControl().setBackground(CLR_BG);
		artifactsViewer.setProperty("actionRegistry", getActionRegistry()); //$NON-NLS-1$
		artifactsViewer.setProperty(IWorkbenchPart.class.toString(), this);
		artifactsViewer.setContextMenu(getContextMenu());
		artifactsViewer.addDragSourceListener(new URLDragSourceListener(artifactsViewer));
		artifactsViewer.addDragSourceListener(new URLArrayDragSourceListener(artifactsViewer,false));
		artifactsViewer.addDragSourceListener(new URLArrayDragSourceListener(artifactsViewer,true));
		artifactsViewer.addSelectionChangedListener(this);
		createArtifactsViewerActions();
		// The root part returns no drag tracker, so dragging on empty space in the viewer does
		// nothing.
		artifactsViewer.setRootEditPart(new ScalableRootEditPart() {
			public DragTracker getDragTracker(Request req) {
				return null;
			}

			protected Viewport createViewport() {
				Viewport viewport = super.createViewport();
				// The contents track both the viewport width and height, so the list resizes with
				// the viewer and does not scroll on its own.
				viewport.setContentsTracksHeight(true);
				viewport.setContentsTracksWidth(true);
				return viewport;
			}
		});

		updateArtifactsViewerEditPartFactory();
		// The edit part factory is set before the contents are set, so the first edit parts come
		// from the current factory.
		primInitializeArtifactsViewerContents();

		// keyboard support in the artifacts viewer
		EditDomain domain = primCreateEditDomain();
		artifactsViewer.setEditDomain(domain);
		KeyHandler handler = getArtifactsKeyHandler();
		artifactsViewer.setKeyHandler(handler);
		// This replaces the context menu set earlier in this method with a new provider of the
		// same kind.
		artifactsViewer.setContextMenu(new ProjectEditorContextMenuProvider(artifactsViewer, getActionRegistry()));
		// Delete and Enter are bound to the delete action and to the "rdm.explorer.open" action of
		// the action registry.
		handler.put(KeyStroke.getPressed(SWT.DEL, '\u007f', 0), getActionRegistry().getAction(ActionFactory.DELETE.getId()));
		handler.put(KeyStroke.getPressed((char)SWT.CR, SWT.CR, 0), getActionRegistry().getAction("rdm.explorer.open")); //$NON-NLS-1$
	}
	
	/**
	 * A non-null list replaces the stored list as the same object, so later changes by the caller
	 * show up here; null means factory default and resets the header figure and the edit part
	 * factory to the factory default column order.
	 */
	public void applyColumnPropertiesChangesToDashboardList(DashboardColumnList columnsList) {
		// apply to the dashboard store
		if (columnsList != null) {
			// if not null, will be passed by reference
			dashboardListColumns = columnsList;
			// Calm columns are added only to a list that already has columns; an empty list is
			// left empty so getDashboardListColumns rebuilds it from the header figure.
			if (dashboardListColumns.size() > 0) {
				addCalmColumns();
			}
			updateFactoryColumnProperties();
		} else {
			// factory default pressed
			// clear all columns from the store and sync with real list
			dashboardListColumns.clear();
			
			EditPart ep = artifactsHeaderViewer.getContents();
			if (ep instanceof GraphicalEditPart) {
				IFigure fig = ((GraphicalEditPart)ep).getFigure();
				if (fig instanceof EntryHeaderFigure) {
					// fix the viewer
					ColumnIdentifier skipColumnIdentifier = getSkipColumnIdentifier(groupBy);
					((EntryHeaderFigure)fig).reorderColumns(factoryDefaultDashboardListColumns.getColumnsOrder(skipColumnIdentifier, true));
					((EntryHeaderFigure)fig).setCustomOffsets(null);
				}
			}

			// This cast throws if the viewer has a different factory, unlike
			// updateFactoryColumnProperties, which checks the type first.
			ArtifactListTableEditPartFactory factory = (ArtifactListTableEditPartFactory) artifactsViewer.getEditPartFactory();
			ColumnIdentifier skipColumnIdentifier = getSkipColumnIdentifier(groupBy);
			// Base and attribute descriptors and custom offsets are nulled so the factory lays out
			// columns only from the factory default order.
			factory.setCalmDescriptors(Collections.EMPTY_MAP);
			factory.setColumnsOrder(factoryDefaultDashboardListColumns.getColumnsOrder(skipColumnIdentifier, true));
			factory.setCustomOffsets(null);
			factory.setBaseColumnDescriptors(null);
			factory.setAttributeDescriptors(null);
			refreshArtifactsListVisual();
		}
	}

	protected void updateFactoryColumnProperties() {
		ColumnIdentifier skipColumnIdentifier = getSkipColumnIdentifier(groupBy);
		// Widths and order are both computed with the grouping column skipped, so the offsets
		// array lines up index for index with the column order.
		int [] customOffsets = dashboardListColumns.getWidths(skipColumnIdentifier, true, true);
		Map<ColumnIdentifier, Integer> columnsOrder = dashboardListColumns.getColumnsOrder(skipColumnIdentifier, true); 
		if (artifactsViewer.getEditPartFactory() instanceof ArtifactListTableEditPartFactory) {
			ArtifactListTableEditPartFactory factory = (ArtifactListTableEditPartFactory)artifactsViewer.getEditPartFactory();
			factory.setBaseColumnDescriptors(dashboardListColumns.getBaseColumnIdentifiers(true));
			factory.setAttributeDescriptors(dashboardListColumns.getAttributeColumnIdentifiers(true));
			factory.setCalmDescriptors(dashboardListColumns.getCalmColumnIdentifiers(true));
			factory.setCustomOffsets(customOffsets);
			factory.setColumnsOrder(columnsOrder);
		}
	}

	
	public void applyColumnPropertiesChangesToDashboardThumbnails(DashboardColumnList columnsList) {
		// apply to the dashboard store
		if (columnsList != null) {
			// if not null, will be passed by reference
			dashboardThumnailsColumns = columnsList;
		} else {
			// factory default pressed
			// clear all columns from the store
			dashboardThumnailsColumns.clear();
			// The thumbnail list is cleared and then refilled with the project attribute columns,
			// so factory default still shows the current attributes.
			dashboardThumnailsColumns.synchronizeAttributesList(getProjectAttributeColumns());
			
			refreshArtifactsListVisual();
		}
	}

	public DashboardColumnList getDashboardThumbnailsColumns() {
		// Every read syncs the thumbnail columns with the current project attributes before
		// returning the stored list.
		dashboardThumnailsColumns.synchronizeAttributesList(getProjectAttributeColumns());
		return dashboardThumnailsColumns;
	}
	
	/**
	 * A non-empty list is returned after syncing with the server attributes; an empty list is
	 * first rebuilt from the header figure, so the first call fills it.
	 */
	public DashboardColumnList getDashboardListColumns() {
		if (dashboardListColumns.size() > 0) {
			addCalmColumns();
			int existingAttributesNo = dashboardListColumns.getAttributeColumnIdentifiers(false).keySet().size(); 
			// do synch with attributes from server
			DashboardColumnList updatedAttributes = getProjectAttributeColumns(); 
			if (updatedAttributes != null) {
				dashboardListColumns.synchronizeAttributesList(updatedAttributes);
				// Compares the attribute count from before the sync with the count from the
				// server; a difference means columns were added or removed, so order gaps are
				// closed and the list is redrawn.
				if (existingAttributesNo != updatedAttributes.size()) {
					dashboardListColumns.correctGapsInOrder();
					refreshArtifactsListVisual();
				}
			}
			return dashboardListColumns;
		}
		
		// build the column list from the header figure
		EditPart ep = artifactsHeaderViewer.getContents();
		if (ep instanceof GraphicalEditPart) {
			IFigure f = ((GraphicalEditPart)ep).getFigure();
			if (f instanceof EntryHeaderFigure) {
				EntryHeaderFigure eh = (EntryHeaderFigure)f;
				List<IFigure> children = eh.getOrderedChildren();
				
				// Index i must match both getSortableFigure(i) and getCustomOffsets()[i], so the
				// ordered children and the offsets array are assumed to be in the same order.
				for(int i=0;i<children.size();i++ ) {
					Object o1 = children.get(i);
					if (o1 instanceof FlowPage) {
						FlowPage fp = (FlowPage) o1;
						// A header cell with no children has no text, so it gives no column; the
						// index still moves on so later cells keep their positions.
						if (fp.getChildren().size()==0) {
							// skip header cells without text
							continue;
						}
						Object o2 = fp.getChildren().get(0);
						if (o2 instanceof TextFlow) {
							TextFlow textFlow = (TextFlow)o2;
							DashboardColumn dc = new DashboardColumn(((EntryHeaderFigure) f).getSortableFigure(i).getIdentifier(), textFlow.getText());
							// The Name column is always visible and read-only, whatever the state
							// of its figure.
							if (RDMUISearchMessages.Name.equals(textFlow.getText())) {
								dc.setReadOnly(true);
								dc.setVisible(true);
							} else {
								dc.setVisible(textFlow.isVisible() && fp.isVisible());
							}
							// Saved custom offsets take priority over the laid-out width; an empty
							// offsets array counts as having none.
							if (eh.getCustomOffsets() != null && eh.getCustomOffsets().length > 0) {
								dc.setWidth(((EntryHeaderFigure) f).getCustomOffsets()[i]);
							} else {
								dc.setWidth(fp.getBounds().width);
							}
							dashboardListColumns.addColumn(dc, false);
						}
					}
				}
			}
		}
		
		addCalmColumns();

		// add the column of the current grouping
        switch (groupBy) {
			case type :
				dashboardListColumns.addColumn(new DashboardColumn(getSkipColumnIdentifier(groupBy), RDMUISearchMessages.Type, false), false).setWidth(100);
				break;
			case lastModifiedBy :
				dashboardListColumns.addColumn(new DashboardColumn(getSkipColumnIdentifier(groupBy), RDMUISearchMessages.LastModifiedBy, false), false).setWidth(100);
				break;
			default:
				break;
        }
        // do synch with attributes from server
        dashboardListColumns.synchronizeAttributesList(getProjectAttributeColumns());
		return dashboardListColumns;
	}
	
}
