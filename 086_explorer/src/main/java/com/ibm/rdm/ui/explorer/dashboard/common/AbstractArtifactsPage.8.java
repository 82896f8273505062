package com.ibm.rdm.ui.explorer.dashboard.common;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.EntryGroup;
import com.ibm.rdm.repository.client.query.model.Results;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.actions.ActionableDashboardFilterContextMenuProvider;
import com.ibm.rdm.ui.explorer.actions.ClearDashboardFilterAction;
import com.ibm.rdm.ui.explorer.actions.CustomizeColumnPropertiesAction;
import com.ibm.rdm.ui.explorer.editparts.DashboardFilterPart;
import com.ibm.rdm.ui.search.editparts.ArtifactDetailsEditPart;
import com.ibm.rdm.ui.search.editparts.ArtifactListEditPart;
import com.ibm.rdm.ui.search.editparts.ArtifactThumbnailsEditPart;
import com.ibm.rdm.ui.search.editparts.ChildProvider;
import com.ibm.rdm.ui.search.editparts.EntryGroupDetailsPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupPart;
import com.ibm.rdm.ui.search.editparts.EntryGroupThumbnailsPart;
import com.ibm.rdm.ui.search.editparts.ResultsChildProvider;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;
import com.ibm.rdm.ui.search.figures.IArtifactListControlFigureListener;
import com.ibm.rdm.ui.search.utils.ColumnIdentifier;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import com.ibm.rdm.ui.utils.MessageEditPart;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.eclipse.draw2d.Border;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ImageFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartFactory;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.editparts.AbstractEditPart;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.EditorPart;

public abstract class AbstractArtifactsPage implements ISelectionChangedListener, 
	IArtifactListControlFigureListener, DisposeListener {

	// always delegate to subclasses
	private String statusMessage = getStatusMessage();
	
	protected boolean loadingMetaData = false;
	
	protected GraphicalViewer artifactsViewer;
	protected ArtifactControlListEvent.GroupBy groupBy = ArtifactControlListEvent.GroupBy.noGroup;
	public Map<String, FolderTag> folderCache = new HashMap<String, FolderTag>();
	public Map<String, Tag> tagCache = new HashMap<String, Tag>();
	protected Map<CalmLinkUtil.CalmFilter, List<ClientLink>> filteredLinks = 
		new HashMap<CalmLinkUtil.CalmFilter, List<ClientLink>>();

	private Composite composite;
	private ActionRegistry actionRegistry;
	
	
	public IAction getColumnCustomizationAction() {
		IAction action = new CustomizeColumnPropertiesAction(primGetWorkbenchPart(),this);
		action.setText(ExplorerMessages.AbstractArtifactsPage_7);		
		return action;
	}

	public boolean isLoadingMetaData() {
		return loadingMetaData;
	}
	
	/**
	 * Let the artifact list viewer 'visit' (accept) an updated entity.
	 * The artifact list is refreshed if any of its entries changed.
	 * @param updater a visiting entity
	 */
	public void accept(final IArtifactListUpdater updater) {
		
		// Do the artifact list update visitation (which operates on the EditParts)
		if(accept(updater, artifactsViewer.getContents()))
			Display.getDefault().asyncExec(new Runnable(){
				// The refresh is posted to the display thread and runs later, so accept(updater)
				// returns before the visuals are updated.
				public void run(){
					refreshArtifactsListVisual();
				}
			});
	}
	
	/**
	 * Recursively walk through the edit part tree and let the updater visit
	 * each results list and entry.
	 * @return whether the list needs a refresh
	 */
	private boolean accept(IArtifactListUpdater updater, EditPart part){
		// The result is true if the updater reported a change on this part or on any part below
		// it, so a single hit anywhere in the tree triggers one refresh.
		boolean refresh = false;

		// get the model type of this EditPart
		Object model = part.getModel();	
		// A results list edit part holds its Results wrapped in a ResultsChildProvider, so it is
		// unwrapped first so that the Results branch below also matches it.
		if (model instanceof ResultsChildProvider)
			model = ((ResultsChildProvider)model).getResults();
		
		if(model instanceof Results)
			refresh = updater.acceptEntryList(((Results)model).getEntries());
		else if(model instanceof Entry)
			refresh = updater.acceptEntry((Entry)model);
		
		// recursively make sure we ask each node in the tree
		for(Object child : part.getChildren())
			refresh = accept(updater, (EditPart)child) || refresh;
		
		return refresh;
	}

	/**
	 * Force an update to the known Sort By / Show By options from the current
	 * Project configuration.
	 */
	private void updateSortingOptions() {
		// Both the attribute columns and the attribute group names come from the current project
		// configuration, so this has to be called again after that configuration changes.
		getArtifactListControlsFigure().setAttributeColumns(getProjectAttributeColumns().getAttributeColumnIdentifiers(false));
		getArtifactListControlsFigure().setAttributeGroupNames(getProjectAttributeGroupNames());
	}

	/**
	 * Creates the edit parts for the table layout. Every table setting stays null until its setter
	 * is called, and a null setting is simply not passed on, so the parts keep their own defaults;
	 * customOffsets is the exception and is passed on even when null.
	 */
	private class ArtifactListTableEditPartFactory implements EditPartFactory {
		int[] customOffsets;
		Map<ColumnIdentifier, Integer> columnsOrder;
		Map<ColumnIdentifier, String> attributeDescriptors;
		private Map<ColumnIdentifier, String> baseColumnDescriptors;
		Map<ColumnIdentifier, DashboardColumn> calmDescriptors;
		
		ArtifactListTableEditPartFactory(){
			
		}
		public EditPart createEditPart(EditPart context, Object model) {
			if (model instanceof Results){
				ResultsChildProvider searchResults = new ResultsChildProvider((Results)model);
				ArtifactListEditPart ep = new ArtifactListEditPart((ChildProvider)searchResults, groupBy);
				ep.setCustomOffsets(customOffsets);
				if (columnsOrder != null)
					ep.setColumnsOrder(columnsOrder);
				
				if (null != baseColumnDescriptors)
					ep.setBaseColumnDescriptors(baseColumnDescriptors);
				
				if (null != attributeDescriptors)
					ep.setAttributeDescriptors(attributeDescriptors);

				if (null != calmDescriptors)
					ep.setCalmDescriptors(calmDescriptors);
				
				return ep;
			}else if (model instanceof EntryGroup){
				EntryGroupPart grp = new EntryGroupPart((EntryGroup)model, groupBy);
				grp.setCustomOffsets(customOffsets);
				if (columnsOrder != null)
					grp.setColumnsOrder(columnsOrder);
				
				if (null != baseColumnDescriptors)
					grp.setBaseColumnDescriptors(baseColumnDescriptors);

				
				if (null != attributeDescriptors)
					grp.setAttributeDescriptors(attributeDescriptors);

				if (null != calmDescriptors)
					grp.setCalmDescriptors(calmDescriptors);
				
				return grp;
			}else if (model instanceof Entry){
				
				EditPart ep = AbstractArtifactsPage.this.createEntryPart((Entry)model, folderCache, tagCache, groupBy, filteredLinks);
				
				
				// pass the table layout on to requirement entries
				if (ep instanceof RequirementsEntryPart){
					RequirementsEntryPart entryPart = (RequirementsEntryPart)ep;
					entryPart.setCustomOffsets(customOffsets);
					if (columnsOrder != null)
						entryPart.setColumnsOrder(columnsOrder);
					
					if (null != attributeDescriptors)
						entryPart.setAttributeDescriptors(attributeDescriptors);
					
					if (null != calmDescriptors)
						entryPart.setCalmDescriptors(calmDescriptors);
				}				
				
				return ep;
			}else if (model instanceof String){
				return new MessageEditPart((String)model);
			}else
				return primCreateTableEditPart(model, groupBy, statusMessage);
		}

		public int[] getCustomOffsets() {
			return customOffsets;
		}

		public void setCustomOffsets(int[] customOffsets) {
			this.customOffsets = customOffsets;
		}
		public void setColumnsOrder(Map<ColumnIdentifier, Integer> columnsOrder) {
			this.columnsOrder = columnsOrder;
		}
		public Map<ColumnIdentifier, Integer> getColumnsOrder() {
			return columnsOrder;
		}
		public Map<ColumnIdentifier, String> getAttributeDescriptors() {
			return attributeDescriptors;
		}
		public void setAttributeDescriptors(
				Map<ColumnIdentifier, String> attributeDescriptors) {
			this.attributeDescriptors = attributeDescriptors;
		}
		public Map<ColumnIdentifier, String> getBaseColumnDescriptors() {
			return baseColumnDescriptors;
		}
		public void setBaseColumnDescriptors(
				Map<ColumnIdentifier, String> baseColumnDescriptors) {
			this.baseColumnDescriptors = baseColumnDescriptors;
		}
		public Map<ColumnIdentifier, DashboardColumn> getCalmDescriptors() {
			return calmDescriptors;
		}
		public void setCalmDescriptors(
				Map<ColumnIdentifier, DashboardColumn> calmDescriptors) {
			this.calmDescriptors = calmDescriptors;
		}
	}

	/**
	 * Creates the edit parts for the detail list layout. Unlike the table factory, it passes no
	 * column settings to the parts it creates.
	 */
	private class ArtifactListThumbnailListTableEditPartFactory implements
			EditPartFactory {
		ArtifactListThumbnailListTableEditPartFactory(){
			
		}
		public EditPart createEditPart(EditPart context, Object model) {
			if (model instanceof Results){
				ArtifactDetailsEditPart searchResultsDetailsEditPart = new ArtifactDetailsEditPart((ChildProvider)new ResultsChildProvider((Results)model), groupBy);
				return searchResultsDetailsEditPart;
			}else if (model instanceof EntryGroup){
				return new EntryGroupDetailsPart((EntryGroup)model, groupBy);
			}else if (model instanceof Entry){
				return AbstractArtifactsPage.this.createEntryDetailsPart((Entry)model, folderCache, tagCache, groupBy, filteredLinks);
			}else if (model instanceof String){
				return new MessageEditPart((String)model);
			}else
				return primCreateThumbnailListEditPart(model, groupBy, statusMessage);
		}
	};

	/**
	 * Creates the edit parts for the thumbnails layout. Entry parts here receive only the groupBy
	 * setting and not the folder, tag or link caches.
	 */
	private class ArtifactListThumbnailsPartFactory implements EditPartFactory {
		ArtifactListThumbnailsPartFactory(){
			
		}
		public EditPart createEditPart(EditPart context, Object model) {
			if (model instanceof Results){
				// The artifacts viewer control must already exist when these parts are created,
				// because its control is passed to them.
				return new ArtifactThumbnailsEditPart((Results)model, groupBy, artifactsViewer.getControl());
			}else if (model instanceof EntryGroup){
				return new EntryGroupThumbnailsPart((EntryGroup)model, groupBy, artifactsViewer.getControl());
			}else if (model instanceof Entry){
				return AbstractArtifactsPage.this.createEntryThumbnailsPart((Entry)model, groupBy);
			}else if (model instanceof String){
				return new MessageEditPart((String)model);
			}else
				return primCreateThumbnailsEditPart(model, groupBy, statusMessage, artifactsViewer.getControl());
		}
	};

	
	public class DashboardFilterViewer extends ScrollingGraphicalViewer {
		protected boolean fireSelectionChanged = true;
		
		FigureCanvas canvas;
		com.ibm.rdm.repository.client.Project project;
		ActionRegistry actionRegistry;
		
		public DashboardFilterViewer(Composite composite, com.ibm.rdm.repository.client.Project project, EditorPart editorPart, ActionRegistry actionRegistry) {
			this.project = project;
			this.actionRegistry = actionRegistry;
			// The clear action is registered before the context menu provider is created at the
			// end of this constructor, so that the action is already in the registry by then.
			createDashboardFilterViewerActions();
			GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
			// The composite is given 72 pixels of preferred height, and only vertical scrolling is
			// allowed; the viewport tracks the width so content wraps instead of scrolling
			// sideways.
			gd.heightHint = 72;
			composite.setLayoutData(gd);
			canvas = (FigureCanvas)createControl(composite);
			gd = new GridData(SWT.BEGINNING, SWT.FILL, false, true);
			canvas.setLayoutData(gd);
			canvas.getViewport().setContentsTracksWidth(true);
			canvas.setVerticalScrollBarVisibility(FigureCanvas.ALWAYS);
			canvas.setHorizontalScrollBarVisibility(FigureCanvas.NEVER);
			
			setRootEditPart(new ScalableRootEditPart());
			setEditDomain(new DashboardFilterViewerEditDomain(editorPart, actionRegistry));
			setContextMenu(new ActionableDashboardFilterContextMenuProvider(this, actionRegistry));
		}

		protected void createDashboardFilterViewerActions(){
			IAction action = new ClearDashboardFilterAction(AbstractArtifactsPage.this, this);
			actionRegistry.registerAction(action);
		}
		
		public void setCanvasLayout(GridData layoutData) {
			canvas.setLayoutData(layoutData);
		}
		
		public void setCanvasBorder(Border border) {
			canvas.setBorder(border);
		}
		
		public ArrayList<DashboardFilterPart> getSelectedDashboardFilters() {
			StructuredSelection selection = (StructuredSelection)getSelection();
			// An empty selection returns null rather than an empty list, so callers must check for
			// null.
			if (selection.size() == 0)
				return null;
			
			// When the only selected item is a DashboardFilterPart, this also returns null. A
			// single selection of any other kind goes on to the loop, which then returns an empty
			// list.
			if (selection.size() == 1){
				AbstractEditPart part = (AbstractEditPart)selection.getFirstElement(); 
				if (part instanceof DashboardFilterPart)
					return null;
			}
			
			// go through the selection and keep the dashboard filter parts
			List selectedItems = ((StructuredSelection)selection).toList();
			ArrayList<DashboardFilterPart> parts = new ArrayList<DashboardFilterPart>(selectedItems.size());
			for(Object part:selectedItems){
				if (part instanceof DashboardFilterPart){
					DashboardFilterPart dashboardFilterPart = (DashboardFilterPart)part;
					parts.add(dashboardFilterPart);
				}
			}
			return parts;
		}
		
		public void updateSelection(ISelection selection) {
			super.setSelection(selection);
		}
		
		@Override
		public void select(EditPart editpart) {
			// Only dashboard filter parts can be selected at all. Selecting a part that is already
			// selected removes it from the selection, so repeated clicks toggle the part in and
			// out.
			if (!(editpart instanceof DashboardFilterPart)){
				return;
			}
			
			// toggle the selection of the given filter part
			int selectedIndex = getSelectedEditParts().indexOf(editpart);
			if (-1 != selectedIndex)
				super.deselect(editpart); // just unselect it
			else
				super.select(editpart); // add to selection
		}
		
		public com.ibm.rdm.repository.client.Project getProject() {
			return this.project;
		}
		
		/**
		 * A specific EditDomain for handling a single click on a dashboard filter part
		 */
		public class DashboardFilterViewerEditDomain extends DefaultEditDomain {
			ActionRegistry actionRegistry; 
			public DashboardFilterViewerEditDomain(IEditorPart editorPart, ActionRegistry actionRegistry) {
				super(editorPart);
				this.actionRegistry = actionRegistry;
			}
			@Override
			public void mouseDown(MouseEvent mouseEvent, EditPartViewer viewer) {
				// Only the left button (1) and the right button (3) are handled here; every other
				// button falls through to the default behaviour.
				if (mouseEvent.button != 1 && mouseEvent.button != 3) {
					super.mouseDown(mouseEvent, viewer);
					return;
				}
				
				// make sure selection is on a dashboard filter part
				Point eventPoint = new Point(mouseEvent.x, mouseEvent.y);
				EditPart editPart = viewer.findObjectAt(eventPoint);
				
				// When a click misses every filter part, the event is not forwarded to super, so
				// the default selection handling never runs for buttons 1 and 3.
				if (editPart instanceof DashboardFilterPart){
					DashboardFilterPart dashPart = (DashboardFilterPart)editPart;
					IFigure fig = dashPart.getFigure().findFigureAt(eventPoint);
					// a click on the label only focuses the part
					if (fig instanceof org.eclipse.draw2d.Label) {
						viewer.setFocus(editPart);
						return;
					} else if (mouseEvent.button == 1) {	// left click
						
						// set focus on the part and run the clear filter action
						viewer.setFocus(editPart);
						IAction action = actionRegistry.getAction("rdm.ui.dashboardfilter.clear");
						if(action != null && action.isEnabled())
							action.run();
							
						return;
					} else
						viewer.setFocus(null);
				}
			}
			
			@Override
			public void mouseMove(MouseEvent mouseEvent, EditPartViewer viewer) {
				Point eventPoint = new Point(mouseEvent.x, mouseEvent.y);
				EditPart editPart = viewer.findObjectAt(eventPoint);
				
				if (!(editPart instanceof DashboardFilterPart)){
					viewer.setFocus(null);
				}
				else {
					DashboardFilterPart dashPart = (DashboardFilterPart)editPart;
					IFigure fig = dashPart.getFigure().findFigureAt(eventPoint);
					// The hand cursor marks the image part of a filter, which a left click acts
					// on.
					if (fig instanceof ImageFigure)
						viewer.setCursor(Cursors.HAND);
					else
						viewer.setCursor(Cursors.ARROW);
				}
				super.mouseMove(mouseEvent, viewer);
			}
		}
	}
	
	protected class FilterDashboardFilterViewer extends DashboardFilterViewer {
		public FilterDashboardFilterViewer(com.ibm.rdm.repository.client.Project project, EditorPart editor, Composite composite) {
			super(composite,project,editor,AbstractArtifactsPage.this.getActionRegistry());
		}

		/**
		 * These methods suppress the selection notifications, so that clearing or restoring the
		 * selection in code does not notify the listeners as if the user had changed it. The flag
		 * is reset only on a normal return, so if an exception is thrown in between, notifications
		 * stay switched off.
		 */
		public void clearSelection(){
			fireSelectionChanged = false;
			deselectAll();
			fireSelectionChanged = true;
		}
		
		@Override
		public void updateSelection(ISelection selection) {
			fireSelectionChanged = false;
			super.setSelection(selection);
			fireSelectionChanged = true;
		}
		
		@Override
		protected void fireSelectionChanged(){
			if(fireSelectionChanged)
				super.fireSelectionChanged();
		}
	}

}
