/*
 * Builds the page that shows the result of comparing two versions of a collection: a non-scrolling
 * graphical header above a white, scrollable area of hyperlinks, titled sections and four tables.
 * The tables list added, removed, modified and other changes, read from lists held by the compare
 * editor. The constructor builds every widget at once. Creation order matters because the content
 * area is a two-column grid that fills cells in call order. Clicks on link cells open artifacts in
 * an editor, and hover switches the cursor. An action registry and a list of selection-dependent
 * action ids are created lazily and refreshed by a selection listener. dispose clears the viewers,
 * releases the form colors and disposes the root composite.
 */
package com.ibm.rdm.collection.ui.editor;

import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.actions.CompareCollectionAction;
import com.ibm.rdm.collection.ui.editparts.CompareHeaderEditPart;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.header.HeaderContext;
import com.ibm.rdm.ui.gef.contexts.UIContext;
import com.ibm.rdm.ui.gef.editor.CustomGraphicalKeyHandler;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.header.CustomRootEditPart;
import com.ibm.rdm.ui.search.actions.OpenArtifactAction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.draw2d.FigureCanvas;
import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.DefaultEditDomain;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gef.KeyHandler;
import org.eclipse.gef.KeyStroke;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.UpdateAction;
import org.eclipse.gef.ui.parts.ScrollingGraphicalViewer;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.forms.FormColors;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Hyperlink;
import org.eclipse.ui.forms.widgets.Section;

/**
 * One instance owns every widget it creates under the parent passed to its constructor, and
 * releases them in dispose.
 */
public class ComparePage implements CompareEditor.CompareEditorContents {
	
	/**
	 * Supplies the repository, the four change lists, the snapshot names, the revision entries and
	 * the two selected indices that the builders below read.
	 */
	private CompareEditor compareEditor;

	private GraphicalViewer headerViewer;
	/**
	 * setFocus and dispose check this for null before they use it; getKeyHandler passes it on as
	 * it is.
	 */
	private GraphicalViewer contentsViewer;
	/**
	 * Root composite returned by createContents; setFocus falls back to it, and disposing it
	 * disposes every child widget built here.
	 */
	private Composite contents;

	/** an action registry */
	private ActionRegistry actionRegistry;
	
	/** a list of action id's for actions that depend on selection */
	private List selectionActions;

	/**
	 * Refreshes the selection-dependent actions on each selection change. It reads the
	 * selectionActions field directly, so the list must already have been created through
	 * getSelectionActions.
	 */
	ISelectionChangedListener actionUpdater = new ISelectionChangedListener ()
	{
		public void selectionChanged(SelectionChangedEvent event) {
			updateActions(selectionActions);
		}
	};
	
	/**
	 * Created in createDashboardContents before any hyperlink or section, because createLabels and
	 * the three header builders create those widgets through it.
	 */
	private FormToolkit toolkit;
	/**
	 * Backs the toolkit's colors and is disposed in dispose.
	 */
	private FormColors formColors;

	/**
	 * Taken from the editor; the link and grayed-text colors used by the tables and descriptions
	 * are requested through it.
	 */
	private ResourceManager localResourceManager;
	

	/**
	 * Widgets are built here, so the editor's change lists, snapshot names, revision entries and
	 * indices must already be filled when this runs.
	 */
	public ComparePage(Composite parent, CompareEditor compareEditor) {
		this.compareEditor = compareEditor;
		localResourceManager = compareEditor.getResourceManager();
		
		contents = createContents(parent);
	}

	/**
	 * Gives focus to the contents viewer's control when a viewer exists, otherwise to the page's
	 * root composite.
	 */
	public void setFocus() {
		if (contentsViewer != null)
		{
			contentsViewer.getControl().forceFocus();
		}
		else
		{
			contents.forceFocus();
		}
	}
	
	public CompareEditor getUserDashboard() {
		return compareEditor;
	}

	/**
	 * The header context is stored under the UIContext class name as the property key. The edit
	 * domain ties the header viewer to the compare editor.
	 */
	protected void initializeHeaderViewer() {
		headerViewer.setProperty(UIContext.class.getName(), new HeaderContext());
		headerViewer.setContents(new CompareHeaderEditPart(compareEditor.getRepository()));
		DefaultEditDomain domain = new DefaultEditDomain(compareEditor);
		headerViewer.setEditDomain(domain);
	}

	/**
	 * Header first, then dashboard. The single-column GridLayout stacks them top to bottom in that
	 * order, and zero margins and spacing make the two parts touch.
	 */
	public Composite createContents(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createHeader(composite);
		
		createDashboardContents(composite);
		
		return composite;

	}

	/**
	 * Shows one label whose text is the error message with the repository name bound into it.
	 */
	protected void createErrorContents(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout());

		String message = ExplorerMessages.UserDashboardPage_0;
		String labelText = NLS.bind(message, compareEditor.getRepository().getName());

		Label label = new Label(composite, SWT.NONE);
		label.setLayoutData(new GridData());
		label.setText(labelText);
		
	}

	/**
	 * The header grabs horizontal space only, so all extra vertical space goes to the dashboard
	 * area created after it.
	 */
	protected void createHeader(Composite parent) {

		Composite header = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		layout.verticalSpacing = 0;
		header.setLayout(layout);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		header.setLayoutData(gd);

		headerViewer = new ScrollingGraphicalViewer();
		headerViewer.setRootEditPart(new CustomRootEditPart());

		FigureCanvas canvas = (FigureCanvas) headerViewer.createControl(header);
		// Scrollbars are turned off, so the header canvas takes its size from the layout instead
		// of scrolling.
		canvas.setScrollBarVisibility(FigureCanvas.NEVER);
		gd = new GridData(SWT.FILL, SWT.FILL, true, false);
		canvas.setLayoutData(gd);

		// Runs after createControl, so the viewer already has its canvas when its contents and
		// edit domain are set.
		initializeHeaderViewer();
		
	}

	/**
	 * Wraps a two-column grid in a ScrolledComposite so the stacked tables can scroll when the
	 * editor is smaller than their combined size.
	 */
	protected void createDashboardContents(Composite parent) {

		Composite contentsComposite = new Composite(parent, SWT.NONE);
		contentsComposite.setBackground(ColorConstants.white);

		FillLayout fillLayout = new FillLayout();
		fillLayout.type = SWT.HORIZONTAL;
		fillLayout.marginHeight = 0;
		fillLayout.marginWidth = 0;
		contentsComposite.setLayout(fillLayout);
		contentsComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		ScrolledComposite scrolledArea = new ScrolledComposite(contentsComposite, SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
		scrolledArea.setLayout(fillLayout);	
	
		
		Composite compareContents = new Composite(scrolledArea, SWT.NONE);
		// Two columns: the added and removed sections and tables sit side by side, and every other
		// block spans both columns.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.marginHeight = 30;
		gridLayout.marginWidth = 20;
		gridLayout.verticalSpacing = 5;
		gridLayout.horizontalSpacing = 20;

		compareContents.setBackground(ColorConstants.white);
		compareContents.setLayout(gridLayout);
		compareContents.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
		
		
		// Must come before the builders below, which all use toolkit or formColors.
		formColors = new FormColors(compareContents.getDisplay());
		toolkit = new FormToolkit(formColors);
		
		// The call order decides cell placement. The labels span both columns. The first headers
		// fill four cells: two titles, then two descriptions. The added and removed tables take
		// the left and right cells of the next row. Each later header, description and table spans
		// both columns.
		createLabels(compareContents);
		createFirstTableHeaders(compareContents);
		createAddedTable(compareContents);
		createRemovedTable(compareContents);
		createSecondTableHeaders(compareContents);
		createModifiedTable(compareContents);
		createThirdTableHeaders(compareContents);
		createOtherTable(compareContents);
		
		scrolledArea.setContent(compareContents);		
		// Computed only after every child exists, so the minimum size includes all tables. Below
		// this size scrollbars appear.
		scrolledArea.setMinSize(compareContents.computeSize(SWT.DEFAULT,SWT.DEFAULT));
		// With both expansions on, the content is stretched to the visible area whenever that area
		// is larger than the minimum size.
		scrolledArea.setExpandHorizontal(true);
		scrolledArea.setExpandVertical(true);
	}
	
	/**
	 * Created on first use, so callers and actionUpdater share one list.
	 */
	protected List getSelectionActions() {
		if (selectionActions == null) {
			selectionActions = new ArrayList();
		}
		return selectionActions;
	}

	/**
	 * Registers an open-artifact action for the viewer. Its id is recorded as selection-dependent,
	 * so actionUpdater refreshes it when the selection changes.
	 */
	protected void contributeActions(GraphicalViewer viewer) {
		ActionRegistry registry = getActionRegistry();
		IAction action;

		action = new OpenArtifactAction(compareEditor, viewer);
		registry.registerAction(action);
		getSelectionActions().add(action.getId());

		// Stores the registry on the viewer under the "actionRegistry" key, so code holding only
		// the viewer can look up these actions.
		viewer.setProperty(
				"actionRegistry", registry); //$NON-NLS-1$

	}

	/**
	 * Only actions that are UpdateAction instances are refreshed. An id with no registered action
	 * yields null, which fails the instanceof test and is skipped.
	 */
	protected void updateActions(List actionIds) {
		ActionRegistry registry = getActionRegistry();
		Iterator iter = actionIds.iterator();
		while (iter.hasNext()) {
			IAction action = registry.getAction(iter.next());
			if (action instanceof UpdateAction) {
				((UpdateAction)action).update();
			}
		}
	}

	/**
	 * Created on first use; getKeyHandler, contributeActions and updateActions all share this
	 * single registry.
	 */
	protected ActionRegistry getActionRegistry() {
		if (actionRegistry == null) {
			actionRegistry = new ActionRegistry();
		}
		return actionRegistry;
	}
	
	protected KeyHandler getKeyHandler() {
		KeyHandler handler = new CustomGraphicalKeyHandler(contentsViewer);
		// Binds Enter, given as both character and key code with no modifiers, to the action
		// registered as "rdm.explorer.open". If no action has that id, the binding holds null.
		handler.put(KeyStroke.getPressed(SWT.CR, SWT.CR, 0), getActionRegistry().getAction("rdm.explorer.open")); //$NON-NLS-1$
		return handler;
	}


	/**
	 * Contents viewer contents are cleared only when a header viewer exists. Disposing contents
	 * last also disposes every table, label and section beneath it.
	 */
	public void dispose() {
		if (headerViewer != null) {
			headerViewer.setContents(null);
			if (contentsViewer != null) {
				contentsViewer.setContents(null);
			}
		}
		
		if (formColors != null)
		{
			formColors.dispose();
		}
		
		contents.dispose();
	}
	
	/**
	 * This page reports that it cannot process queued events.
	 */
	public boolean canProcessQueuedEvents() {
		return false;
	}
	
	/**
	 * Fills the left table with one row per added entry, in list order, so row index equals list
	 * index. The click handler depends on that to find each row's url1.
	 */
	private void createAddedTable(Composite parent) {
		
		final List<CompareCollectionAction.ChangeEntry> addedList = compareEditor.addedList;
		GridData gridData = new GridData();
		final Table newTable = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		
		
		gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalIndent = 5;
		gridData.minimumHeight = 100;
		gridData.heightHint = 150;
		
		newTable.setLayoutData(gridData);
		newTable.setLayout(new GridLayout());
		
		newTable.setLinesVisible(false);
		newTable.setHeaderVisible(true);
		
		// Walks rows from the first visible one and opens the entry's url1 when the click lands in
		// the name column, left of where column 1 begins.
		newTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Rectangle clientArea = newTable.getClientArea();
				Point pt = new Point(event.x, event.y);
				
				// Starting at the top index skips rows scrolled out of view, since they cannot
				// contain the click point.
				int index = newTable.getTopIndex();
				while (index < newTable.getItemCount()) {
					boolean visible = false;
					final TableItem item = newTable.getItem(index);
					for (int i = 0; i < 3; i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							if (i == 0) {
								if (pt.x < item.getBounds(1).x)
								{
									// Uses the row index as the list index. For example, a click
									// on the third visible row with top index 4 opens
									// addedList.get(6).url1.
									EditorInputHelper.openEditor(URI.createURI(addedList.get(index).url1));
								}
							} 
						}
						// A row counts as visible if any of its three cells overlaps the client
						// area.
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					// The first row with no visible cell ends the walk, because every row after it
					// lies below the visible area too.
					if (!visible)
						return;
					index++;
				}
			}
		});
		// Shows a hand cursor over the name column between the top of the first row and the bottom
		// of the last row, and an arrow elsewhere. With no rows the cursor is left unchanged.
		newTable.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent (Event event) {		
				Point pt = new Point(event.x, event.y);
				if (newTable.getItemCount() > 0)
				{
					Rectangle firstItem = newTable.getItem(0).getBounds(0);
					Rectangle lastItem = newTable.getItem(newTable.getItemCount()-1).getBounds(0);
					
					if (pt.y > firstItem.y && 
							pt.y < lastItem.y + lastItem.height &&
							pt.x < firstItem.x + firstItem.width){
						
						newTable.setCursor(Cursors.HAND);
							
					}
					else {
						newTable.setCursor(Cursors.ARROW);
					}
				}			
			}
		});
		
	    // Add the columns
		TableColumn column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(CollectionUIMessages.Compare_Artifact);
		column.setWidth(150);
		
		column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(CollectionUIMessages.Compare_Date_Added);
		column.setWidth(150);
		
		column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(CollectionUIMessages.Compare_Who_Added);
		column.setWidth(150);
		
		// Column 0 holds the name, and columns 1 and 2 hold the entry's col2 and col3 texts under
		// the date and who headers.
		for (int i=0;i<addedList.size();i++)
		{
			TableItem item = new TableItem(newTable, SWT.NONE);
			item.setText(0, addedList.get(i).name);
			item.setText(1, addedList.get(i).col2);
			item.setText(2, addedList.get(i).col3);
			// Every name cell gets the link color because every row is clickable through url1.
			item.setForeground(0, localResourceManager.createColor(com.ibm.rdm.collection.ui.ColorConstants.LINK_COLOR));
		}
		
	}

	/**
	 * Same layout and click handling as the added table, reading removedList. The layout data is
	 * assigned after the listeners and has no horizontal indent, since this table sits in the
	 * right column.
	 */
	private void createRemovedTable(Composite parent) {

		final List<CompareCollectionAction.ChangeEntry> removedList = compareEditor.removedList;
		final Table newTable = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.minimumHeight = 100;
		gridData.heightHint = 150;
		
		newTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Rectangle clientArea = newTable.getClientArea();
				Point pt = new Point(event.x, event.y);
				
				int index = newTable.getTopIndex();
				while (index < newTable.getItemCount()) {
					boolean visible = false;
					final TableItem item = newTable.getItem(index);
					for (int i = 0; i < 3; i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							if (i == 0) {
								if (pt.x < item.getBounds(1).x)
								{
									// Row index maps directly to removedList, which holds because
									// rows are added in list order below.
									EditorInputHelper.openEditor(URI.createURI(removedList.get(index).url1));
								}
							} 
						}
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible)
						return;
					index++;
				}
			}
		});
		
		newTable.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent (Event event) {				
				Point pt = new Point(event.x, event.y);
				if (newTable.getItemCount() > 0)
				{
					Rectangle firstItem = newTable.getItem(0).getBounds(0);
					Rectangle lastItem = newTable.getItem(newTable.getItemCount()-1).getBounds(0);
					
					if (pt.y > firstItem.y && 
							pt.y < lastItem.y + lastItem.height &&
							pt.x < firstItem.x + firstItem.width){
						
						newTable.setCursor(Cursors.HAND);
							
					}
					else {
						newTable.setCursor(Cursors.ARROW);
					}
				}			
			}
		});
		
		newTable.setLayoutData(gridData);
		newTable.setLayout(new GridLayout());
		
		newTable.setLinesVisible(false);
		newTable.setHeaderVisible(true);
		
	    // Add the columns
		TableColumn column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(CollectionUIMessages.Compare_Artifact);
		column.setWidth(150);
		
		column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(CollectionUIMessages.Compare_Date_Removed);
		column.setWidth(150);
		
		column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(CollectionUIMessages.Compare_Who_Removed);
		column.setWidth(150);

		for (int i=0;i<removedList.size();i++)
		{
			TableItem item = new TableItem(newTable, SWT.NONE);
			item.setText(0, removedList.get(i).name);
			item.setText(1, removedList.get(i).col2);
			item.setText(2, removedList.get(i).col3);
			item.setForeground(0, localResourceManager.createColor(com.ibm.rdm.collection.ui.ColorConstants.LINK_COLOR));
		}

	}

	/**
	 * Spans both columns and has four columns: the artifact, the two version cells and who changed
	 * it. Only the version cells act as links.
	 */
	private void createModifiedTable(Composite parent) {
		
		final List<CompareCollectionAction.ChangeEntry> modifiedList = compareEditor.modifiedList;
		
		final Table newTable = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalIndent = 5;		
		gridData.horizontalSpan = 2;
		gridData.minimumHeight = 100;
		newTable.setLayoutData(gridData);
		newTable.setLayout(new GridLayout());
		
		newTable.addListener(SWT.MouseDown, new Listener() {
			public void handleEvent(Event event) {
				Rectangle clientArea = newTable.getClientArea();
				Point pt = new Point(event.x, event.y);
				
				int index = newTable.getTopIndex();
				while (index < newTable.getItemCount()) {
					boolean visible = false;
					final TableItem item = newTable.getItem(index);
					// All four cell bounds are checked, both for the click test and for the
					// visibility check that ends the walk.
					for (int i = 0; i < 4; i++) {
						Rectangle rect = item.getBounds(i);
						if (rect.contains(pt)) {
							// A click strictly inside column 1 opens url2, and one strictly inside
							// column 2 opens url3. Clicks on the name or who columns do nothing.
							if (pt.x > item.getBounds(1).x && 
									pt.x < item.getBounds(1).x + item.getBounds(1).width)
							{
								// Entries may lack a version URL. A null url2 or url3 makes that
								// cell inert, matching the plain color it gets below.
								if (modifiedList.get(index).url2 != null)
								{
									EditorInputHelper.openEditor(URI.createURI(modifiedList.get(index).url2));
								}
							} 
							else if (pt.x > item.getBounds(2).x && 
									pt.x < item.getBounds(2).x + item.getBounds(2).width)
							{
								if (modifiedList.get(index).url3 != null)
								{
									EditorInputHelper.openEditor(URI.createURI(modifiedList.get(index).url3));
								}
							} 
						}
						if (!visible && rect.intersects(clientArea)) {
							visible = true;
						}
					}
					if (!visible)
						return;
					index++;
				}
			}
		});
		
		newTable.addListener(SWT.MouseMove, new Listener() {
			public void handleEvent (Event event) {
				
				Point pt = new Point(event.x, event.y);
				if (newTable.getItemCount() > 0)
				{
					TableItem firstItem = newTable.getItem(0);
					TableItem lastItem = newTable.getItem(newTable.getItemCount()-1);
					
					// Hand cursor spans from the left edge of column 1 to the left edge of column
					// 3, covering both version cells, even those without a URL.
					if (pt.y > firstItem.getBounds().y && 
							pt.y < lastItem.getBounds().y + lastItem.getBounds().height &&
							pt.x > firstItem.getBounds(1).x &&
							pt.x < firstItem.getBounds(3).x){
						
						newTable.setCursor(Cursors.HAND);
							
					}
					else {
						newTable.setCursor(Cursors.ARROW);
					}
				}			
			}
		});

		
		newTable.setLinesVisible(false);
		newTable.setHeaderVisible(true);
		
	    // Add the columns
		TableColumn column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(CollectionUIMessages.Compare_Artifact);
		column.setWidth(150);
		column.setAlignment(SWT.LEFT);
		
		column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		// Both version headers use the same message with a different suffix bound in, "(1)" or
		// "(2)".
		column.setText(NLS.bind(CollectionUIMessages.Compare_Version, "(1)")); //$NON-NLS-1$
		column.setWidth(150);
		
		column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(NLS.bind(CollectionUIMessages.Compare_Version, "(2)")); //$NON-NLS-1$
		column.setWidth(150);

		column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(CollectionUIMessages.Compare_Who_Changed);
		column.setWidth(150);
		column.setAlignment(SWT.LEFT);
		
		for (int i=0;i<modifiedList.size();i++)
		{
			TableItem item = new TableItem(newTable, SWT.NONE);
			item.setText(0, modifiedList.get(i).name);
			item.setText(1, modifiedList.get(i).col2);
			item.setText(2, modifiedList.get(i).col3);
			item.setText(3, modifiedList.get(i).col4);
			
			// Link color is applied per cell, only where a URL exists, so a row can show one
			// linked version and one plain one.
			if (modifiedList.get(i).url2 != null)
			{
				item.setForeground(1, localResourceManager.createColor(com.ibm.rdm.collection.ui.ColorConstants.LINK_COLOR));
			}
			
			if (modifiedList.get(i).url3 != null)
			{
				item.setForeground(2, localResourceManager.createColor(com.ibm.rdm.collection.ui.ColorConstants.LINK_COLOR));
			}
		}

	}

	/**
	 * Spans both columns and lists attribute changes as plain text. It has no mouse listeners, so
	 * nothing here opens an editor.
	 */
	private void createOtherTable(Composite parent) {
		
		final List<CompareCollectionAction.ChangeEntry> otherChanges = compareEditor.otherList;
		final Table newTable = new Table(parent, SWT.BORDER | SWT.FULL_SELECTION);
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.grabExcessHorizontalSpace = true;
		gridData.grabExcessVerticalSpace = true;
		gridData.verticalAlignment = SWT.FILL;
		gridData.horizontalIndent = 5;		
		gridData.horizontalSpan = 2;
		gridData.minimumHeight = 100;
		newTable.setLayoutData(gridData);
		newTable.setLayout(new GridLayout());
		
		newTable.setLinesVisible(false);
		newTable.setHeaderVisible(true);
		
	    // Add the columns
		TableColumn column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(CollectionUIMessages.Compare_Attribute);
		column.setWidth(200);
		column.setAlignment(SWT.LEFT);
		
		column = new TableColumn(newTable, SWT.NONE);
		// The first value column has a fixed width of 200; the other two columns can still be
		// resized.
		column.setResizable(false);
		column.setMoveable(false);
		column.setText(NLS.bind(CollectionUIMessages.Compare_Value, "(1)")); //$NON-NLS-1$
		column.setWidth(200);
		
		column = new TableColumn(newTable, SWT.NONE);
		column.setMoveable(false);
		column.setText(NLS.bind(CollectionUIMessages.Compare_Value, "(2)")); //$NON-NLS-1$
		column.setWidth(200);

		for (int i=0;i<otherChanges.size();i++)
		{
			TableItem item = new TableItem(newTable, SWT.NONE);
			item.setText(0, otherChanges.get(i).name);
			item.setText(1, otherChanges.get(i).col2);
			item.setText(2, otherChanges.get(i).col3);
		}

	}
	
	/**
	 * Three-column grid: version 1 label, its hyperlink and the compare-different link fill the
	 * first row. The version 2 label and link start the second row.
	 */
	private void createLabels(Composite parent) {

		Composite labelsComposite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout(3, false);
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		gridLayout.verticalSpacing = 10;
		gridLayout.horizontalSpacing = 10;

		labelsComposite.setBackground(ColorConstants.white);
		GridData gridData = new GridData(128, 128, false, false);
		// Spans both columns of the parent grid so the labels sit above both tables.
		gridData.horizontalSpan = 2;
		labelsComposite.setLayout(gridLayout);
		labelsComposite.setLayoutData(gridData);
				
		Label version_1_label = new Label(labelsComposite, SWT.NONE);
		version_1_label.setText(NLS.bind(CollectionUIMessages.Compare_Version, "1:")); //$NON-NLS-1$
		gridData = new GridData();
		version_1_label.setLayoutData(gridData);
		version_1_label.setBackground(ColorConstants.white);
				
		// Text comes from snapshotNames at firstIndex, and activation opens the revision entry at
		// the same index. Both lists must be indexed alike.
		final Hyperlink version_1_link = toolkit.createHyperlink(labelsComposite, compareEditor.snapshotNames.get(compareEditor.firstIndex), SWT.NONE); 
		version_1_link.setCursor(Cursors.HAND);
		version_1_link.setUnderlined(false); 
		version_1_link.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent e) {
				EditorInputHelper.openEditor(URI.createURI(compareEditor.revisionEntries.get(compareEditor.firstIndex).getURI()));
			} 
			public void linkEntered(HyperlinkEvent e) {
				version_1_link.setUnderlined(true);
			}
			public void linkExited(HyperlinkEvent e) {
				version_1_link.setUnderlined(false);
			}
		});
		
		final Hyperlink compare_diff_label = toolkit.createHyperlink(labelsComposite, CollectionUIMessages.Compare_Different+"...", SWT.NONE); //$NON-NLS-1$
		compare_diff_label.setCursor(Cursors.HAND);
		compare_diff_label.setUnderlined(false); 
		compare_diff_label.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent e) {
				CompareCollectionAction compareDiff = new CompareCollectionAction(compareEditor);
				// Appends "?compare" to the text of the first revision's URI and runs a new
				// compare action for it.
				compareDiff.setResourceURI(URI.createURI(compareEditor.revisionEntries.get(compareEditor.firstIndex).getURI())+"?compare"); //$NON-NLS-1$
				compareDiff.run();
			} 
			public void linkEntered(HyperlinkEvent e) {
				compare_diff_label.setUnderlined(true);
			}
			public void linkExited(HyperlinkEvent e) {
				compare_diff_label.setUnderlined(false);
			}
		});
		gridData = new GridData();
		// Pushes the compare-different link 100 pixels right of the version 1 link.
		gridData.horizontalIndent = 100;
		compare_diff_label.setLayoutData(gridData);
		
		
		
		Label version_2_label = new Label(labelsComposite, SWT.NONE);
		version_2_label.setText(NLS.bind(CollectionUIMessages.Compare_Version, "2:")); //$NON-NLS-1$
		gridData = new GridData();
		version_2_label.setLayoutData(gridData);
		version_2_label.setBackground(ColorConstants.white);
		
		final Hyperlink version_2_link = toolkit.createHyperlink(labelsComposite, compareEditor.snapshotNames.get(compareEditor.secondIndex), SWT.NONE); 
		version_2_link.setCursor(Cursors.HAND);
		version_2_link.setUnderlined(false); 
		version_2_link.addHyperlinkListener(new IHyperlinkListener() {
			public void linkActivated(HyperlinkEvent e) {
				// For index 0 the part of the URI from the first '?' on is dropped before opening;
				// for example, "res?x" becomes "res". That URI must contain '?', since indexOf
				// returns -1 otherwise and substring then throws.
				if (compareEditor.secondIndex == 0) {
					String tempUri = compareEditor.revisionEntries.get(compareEditor.secondIndex).getURI();
					tempUri = tempUri.substring(0, tempUri.indexOf('?'));
					EditorInputHelper.openEditor(URI.createURI(tempUri));
				} else {
					EditorInputHelper.openEditor(URI.createURI(compareEditor.revisionEntries.get(compareEditor.secondIndex).getURI()));
				}				
			} 
			public void linkEntered(HyperlinkEvent e) {
				version_2_link.setUnderlined(true);
			}
			public void linkExited(HyperlinkEvent e) {
				version_2_link.setUnderlined(false);
			}
		});

	}
	
	/**
	 * Adds four cells to the two-column grid in order: the added title, the removed title, then
	 * the description under each. This puts each title and description above the table created
	 * next in the same column.
	 */
	private void createFirstTableHeaders(Composite parent) {
		
		Color descriptionColor = localResourceManager.createColor(com.ibm.rdm.collection.ui.ColorConstants.GRAYED_TEXT);
		
		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText(CollectionUIMessages.Compare_Added);
		section.setLayout(new GridLayout());
		
		GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		gridData.verticalIndent = 20;
		gridData.horizontalIndent = 5;
		gridData.verticalAlignment = SWT.BOTTOM;
		section.setLayoutData(gridData);
		
		section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText(CollectionUIMessages.Compare_Removed);
		section.setLayout(new GridLayout());
		
		gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		gridData.verticalIndent = 20;
		section.setLayoutData(gridData);
		
		Label description = new Label(parent, SWT.NONE);		
		// The removed description below reuses this added-detail message with the two version
		// arguments swapped.
		description.setText(NLS.bind(CollectionUIMessages.Compare_Added_Detail, "2", "1")); //$NON-NLS-1$ //$NON-NLS-2$
		description.setBackground(ColorConstants.white);
		description.setForeground(descriptionColor);
		
		gridData = new GridData();
		gridData.horizontalIndent = 5;		
		gridData.verticalIndent = 5;
		description.setLayoutData(gridData);
		
		description = new Label(parent, SWT.NONE);		
		description.setText(NLS.bind(CollectionUIMessages.Compare_Added_Detail, "1", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		description.setBackground(ColorConstants.white);
		description.setForeground(descriptionColor);
		
		gridData = new GridData();
		gridData.verticalIndent = 5;
		description.setLayoutData(gridData);
				
	}

	/**
	 * Title and description both span two columns, so they sit above the modified table.
	 */
	private void createSecondTableHeaders(Composite parent) {
				
		Color descriptionColor = localResourceManager.createColor(com.ibm.rdm.collection.ui.ColorConstants.GRAYED_TEXT);
		
		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText(CollectionUIMessages.Compare_Changed);
		section.setLayout(new GridLayout());
		
		GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		gridData.verticalIndent = 20;
		gridData.horizontalIndent = 5;		
		gridData.horizontalSpan = 2;
		section.setLayoutData(gridData);
		
		Label description = new Label(parent, SWT.NONE);		
		description.setText(NLS.bind(CollectionUIMessages.Compare_Changed_Detail, "1", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		description.setBackground(ColorConstants.white);
		description.setForeground(descriptionColor);
		
		gridData = new GridData();
		gridData.horizontalIndent = 5;		
		gridData.verticalIndent = 5;
		gridData.horizontalSpan = 2;
		description.setLayoutData(gridData);
				
	}
	
	/**
	 * Same layout as the second headers, placed above the other-changes table.
	 */
	private void createThirdTableHeaders(Composite parent) {
		
		Color descriptionColor = localResourceManager.createColor(com.ibm.rdm.collection.ui.ColorConstants.GRAYED_TEXT);
		
		Section section = toolkit.createSection(parent, Section.TITLE_BAR);
		section.setText(CollectionUIMessages.Compare_Other_Changes);
		section.setLayout(new GridLayout());
		
		GridData gridData = new GridData(SWT.FILL, SWT.BOTTOM, true, false);
		gridData.verticalIndent = 20;
		gridData.horizontalIndent = 5;		
		gridData.horizontalSpan = 2;
		section.setLayoutData(gridData);
		
		Label description = new Label(parent, SWT.NONE);		
		description.setText(NLS.bind(CollectionUIMessages.Compare_Other_Changes_Detail, "1", "2")); //$NON-NLS-1$ //$NON-NLS-2$
		description.setBackground(ColorConstants.white);
		description.setForeground(descriptionColor);
		
		gridData = new GridData();
		gridData.horizontalIndent = 5;		
		gridData.verticalIndent = 5;
		gridData.horizontalSpan = 2;
		description.setLayoutData(gridData);
				
	}
	
}
