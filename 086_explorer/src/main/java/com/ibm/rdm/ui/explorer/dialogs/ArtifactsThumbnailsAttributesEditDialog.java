/*
 * A JFace dialog that lets the user choose which dashboard columns appear in thumbnails view and
 * in what order, editing a working copy of the given column list. createDialogArea builds an
 * instruction label, a TableViewer over the working list, and a column of move and reset buttons.
 * Selection changes drive updateMovingPosibilities, and each edit, move or header click goes
 * through setPropertiesUpdated, which records the dirty state and enables Apply. Apply hands the
 * working list to the page and reloads it. Reset asks for confirmation, tells the page to apply
 * null and re-reads its thumbnails columns. Subclasses customise through the protected factory
 * methods.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.explorer.userdashboard.util.DashboardColumnLabelProvider;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;

public class ArtifactsThumbnailsAttributesEditDialog extends Dialog
{
	private AbstractArtifactsPage page;
	private String title;
	/**
	 * Baseline list: the one passed to the constructor, replaced by the page's current columns on
	 * reset.
	 */
	protected DashboardColumnList originalColumnsList;
	/**
	 * A single reusable slot that is passed to TableViewer.update as the changed-properties array;
	 * setUpdatedColumn overwrites it before each update.
	 */
	protected String [] updatedColumn = new String [1];
	protected DashboardColumnList columnsList;
	/**
	 * Dirty flag read by callers through arePropertiesUpdated and mirrored in the Apply button's
	 * enabled state.
	 */
	private boolean propertiesUpdated;

	public ArtifactsThumbnailsAttributesEditDialog(Shell parentShell, AbstractArtifactsPage page, String title, DashboardColumnList columnsList)
	{
		super(parentShell);
		this.page = page;
		this.title = title;
		this.originalColumnsList = columnsList;
		// Edits, moves and Apply all act on this copy; originalColumnsList is only read again on
		// reset.
		this.columnsList = columnsList.getCopy();
	}
	
	protected AbstractArtifactsPage getArtifactsPage() {
		return page;
	}
	
	public boolean arePropertiesUpdated() {
		return propertiesUpdated;
	}
	protected void setPropertiesUpdated(boolean propertiesUpdated) {
		this.propertiesUpdated = propertiesUpdated;
		
		// Dialog builds the dialog area before the button bar, so applyButton can still be null
		// when this runs.
		if(applyButton != null)
		{
			applyButton.setEnabled(propertiesUpdated);
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite parentComposite = (Composite) super.createDialogArea(parent);

		// Two grid columns: the label row spans both, then the table sits in the first column and
		// the button stack in the second.
		GridLayout gl = new GridLayout(2, false);
		gl.marginBottom = 0;
		parentComposite.setLayout(gl);

		Composite labelComposite = new Composite(parentComposite, 4);
		GridData gd = new GridData();
		gd.horizontalSpan = 2;
		labelComposite.setLayoutData(gd);
		createLabel(labelComposite);
		
		Composite listComposite = new Composite(parentComposite, 4);
		createColumnsList(listComposite);

		Composite buttonsComposite = new Composite(parentComposite, 4);
		createButtons(buttonsComposite);
		return parentComposite;
	}
	protected void createLabel(Composite parent)
	{
		parent.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Label labelText = new Label(parent, SWT.HORIZONTAL | SWT.WRAP);
		labelText.setText(NLS.bind(ExplorerMessages.ArtifactsThumbsAttrDlg_0, ExplorerMessages.ArtifactsThumbsAttrDlg_MvUp, ExplorerMessages.ArtifactsThumbsAttrDlg_MvDwn));
	}

	public static final String VISIBILITY = "visibility";
	public static final String NAME = "name";
	protected TableViewer columnsTableViewer;
	/**
	 * The viewer pairs this array with the cell editors and table columns by index: 0 is the
	 * checkbox, 1 is the name.
	 */
	protected String [] getColumnProperties() {
		return new String [] { VISIBILITY, NAME };
	}
	protected void createColumnsList(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		GridData listGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		listGridData.widthHint = 320;
		listGridData.heightHint = 220;
		parent.setLayoutData(listGridData);
		
		Table columnsTable = createTable(parent);
		TableColumn column = new TableColumn(columnsTable, SWT.CENTER, 0);
		column.setWidth(25);
		// Clicking this column's header marks the dialog dirty.
		column.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
				// Do nothing
			}

			public void widgetSelected(SelectionEvent e)
			{
				setPropertiesUpdated(true);
			}
		});
		
		column = new TableColumn(columnsTable, SWT.LEFT, 1);
		column.setText(ExplorerMessages.ArtifactsThumbsAttrDlg_ColName);
		column.setWidth(275);
		
		createTableViewer(columnsTable);
	}
	
	protected void createTableViewer(Table columnsTable) {
		columnsTableViewer = new TableViewer(columnsTable) {
			protected void doUpdateItem(Widget widget, Object element, boolean fullMap) {
				// After the standard label update, read-only columns have their name cell (index
				// 1) drawn in gray.
				super.doUpdateItem(widget, element, fullMap);
				
				if(element instanceof DashboardColumn)
				{
					if(widget instanceof TableItem)
					{
						if(((DashboardColumn)element).isReadOnly())
						{
							((TableItem)widget).setForeground(1, ColorConstants.gray);
						}
					}
				}
			}
		};
		// Properties and editors share index order with the table columns, so both are set here
		// from the overridable factories before the input is assigned.
		columnsTableViewer.setColumnProperties(getColumnProperties());
		
		CellEditor [] cellEditors = getCellEditors(columnsTable);
		columnsTableViewer.setCellEditors(cellEditors);
		columnsTableViewer.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				if(inputElement instanceof DashboardColumnList) {
					// Rows are the columns of the DashboardColumnList input, in list order, which
					// is the order the move buttons change.
					return ((DashboardColumnList)inputElement).getColumns().toArray();
				}
				// Any input that is not a DashboardColumnList yields null.
				return null;
			}
			
			public void dispose() {
			}
			
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}
		});
		
		columnsTableViewer.setLabelProvider(new DashboardColumnLabelProvider());
		
		columnsTableViewer.setCellModifier(getColumnCellModifier());
		
		columnsTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				if(event == null)
					return;
				
				// Each selection change re-evaluates the move buttons for the first selected
				// column, or disables both when none is selected.
				updateMovingPosibilities(getTableSelection());
			}
		});
		
		columnsTableViewer.setInput(columnsList);
	}
	
	protected DashboardColumn getTableSelection() {
		// The table is created with SWT.SINGLE, so the first element is the whole selection; null
		// means nothing is selected.
		StructuredSelection selection = (StructuredSelection) columnsTableViewer.getSelection();
		
		Object selectedObj = selection.getFirstElement();
		
		if(selectedObj instanceof DashboardColumn) {
			return (DashboardColumn) selectedObj;
		}
		
		return null;
	}
	protected void updateMovingPosibilities(DashboardColumn columnToCheck) {
		if(columnToCheck != null) {
			// Enabling uses the column's order number against the row count; for example, with 5
			// rows, order 0 allows only down and order 4 allows only up.
			int columnPosition = columnToCheck.getOrderNo();
			
			moveUp.setEnabled(columnPosition > 0);
			moveDown.setEnabled(columnPosition < columnsTableViewer.getTable().getItemCount()-1); 
		} else {
			moveUp.setEnabled(false);
			moveDown.setEnabled(false);
		}
	}

	protected ICellModifier getColumnCellModifier() {
		return new ColumnCellModifier();
	}
	public class ColumnCellModifier implements ICellModifier
	{
		
		/**
		 * Only the visibility checkbox can be edited, and only for columns that are not read-only;
		 * the name cell always returns false despite having a text editor.
		 */
		public boolean canModify(Object element, String property)
		{
			if(!(element instanceof DashboardColumn))
			{
				return false; 
			}
			if(VISIBILITY.equals(property))
			{
				boolean readOnly = ((DashboardColumn)element).isReadOnly();
				return !readOnly;
			}
			return false;
		}

		
		public Object getValue(Object element, String property)
		{
			if(!(element instanceof DashboardColumn))
			{
				return null; 
			}

			DashboardColumn column = (DashboardColumn)element;
			if(VISIBILITY.equals(property))
			{
				// CheckboxCellEditor works with Boolean values, matching the cast in modify.
				return new Boolean(column.isVisible());
			}
			if(NAME.equals(property))
			{
				return column.getName();
			}
			return null; 
		}

		
		public void modify(Object element, String property, Object value)
		{
			// JFace passes the TableItem here rather than the model element, so the column is
			// taken from the item's data.
			if(!(element instanceof TableItem))
			{
				return; 
			}
			Object data = ((TableItem)element).getData();
			if(!(data instanceof DashboardColumn))
			{
				return; 
			}
			
			DashboardColumn column = (DashboardColumn)data;
			
			if(VISIBILITY.equals(property))
			{
				column.setVisible(((Boolean)value).booleanValue());
				setUpdatedColumn(VISIBILITY);
				// Updating only the visibility property refreshes just this row instead of the
				// whole table.
				columnsTableViewer.update(column, updatedColumn);
			}
			
			// Any edit that reaches this point marks the dialog dirty, whatever the property.
			setPropertiesUpdated(true);
		}
	}

	protected Table createTable(Composite columnsList) {
		// SWT.SINGLE keeps at most one row selected, which getTableSelection and the move handlers
		// rely on.
		Table columnsTable = new Table(columnsList, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		columnsTable.setLayoutData(gridData);
		columnsTable.setLinesVisible(true);
		columnsTable.setHeaderVisible(true);
		return columnsTable;
	}

	protected Button moveUp;
	protected Button moveDown;
	protected void createButtons(Composite buttonsList) {
		buttonsList.setLayout(new GridLayout(1, true));
		
		moveUp = new Button(buttonsList, SWT.PUSH);
		moveUp.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));
		moveUp.setText(ExplorerMessages.ArtifactsThumbsAttrDlg_MvUp);
		moveUp.setEnabled(false);
		moveUp.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{
				// The button is enabled only while a column is selected, so the selection is
				// expected to be non-null here.
				DashboardColumn columnToMove = getTableSelection();
								
				columnsList.moveToBeginning(columnToMove.getOrderNo());
				
				// After the list is reordered, refresh redraws the rows, and the same column
				// object is re-checked, so its order number after the move decides the button
				// states.
				columnsTableViewer.refresh();
				updateMovingPosibilities(columnToMove);
				
				setPropertiesUpdated(true);
			}
		});
		
		moveDown = new Button(buttonsList, SWT.PUSH);
		moveDown.setLayoutData(new GridData(SWT.FILL, SWT.TOP, true, true));		
		moveDown.setText(ExplorerMessages.ArtifactsThumbsAttrDlg_MvDwn);
		moveDown.setEnabled(false);
		moveDown.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e)
			{
			}

			public void widgetSelected(SelectionEvent e)
			{		
				// Same sequence as move up, but through moveToEnd.
				DashboardColumn columnToMove = getTableSelection();
				
				columnsList.moveToEnd(columnToMove.getOrderNo());

				
				columnsTableViewer.refresh();
				updateMovingPosibilities(columnToMove);
				
				setPropertiesUpdated(true);
			}
		});
		// Two empty composites fill grid rows so the reset button sits below the move buttons,
		// aligned to the bottom.
		new Composite(buttonsList, 4);
		new Composite(buttonsList, 4);
		
		Button defaultSelected = new Button(buttonsList, SWT.PUSH);
		defaultSelected.setLayoutData(new GridData(SWT.FILL, SWT.BOTTOM, true, true));
		defaultSelected.setText(ExplorerMessages.ArtifactsThumbsAttrDlg_6);
		// Reset is triggered on mouse press through a mouse listener rather than a selection
		// listener.
		defaultSelected.addMouseListener(new MouseListener()
		{
			public void mouseDoubleClick(MouseEvent e)
			{
				// Do nothing			
			}

			public void mouseDown(MouseEvent e)
			{
				performReset();				
			}

			public void mouseUp(MouseEvent e)
			{
				// Do nothing			
			}
		});
	}

	/**
	 * Reset asks first and changes nothing when the user declines.
	 */
	protected void performReset()
	{
		boolean res = MessageDialog.openQuestion(
						getShell(),
						ExplorerMessages.ArtifactsListAttributesEditDialog_Reset_Column_Properties_Title,
						ExplorerMessages.ArtifactsListAttributesEditDialog_Reset_Column_Properties_Message);
		if(res)
		{
			// While the page resets, the active shell shows a wait cursor that is set back to an
			// arrow afterwards.
			Shell topLevel = Display.getCurrent().getActiveShell();		
			
			if(topLevel != null)
			{
				topLevel.setCursor(Cursors.WAIT);
			}

			// The page is given null instead of a list, and its thumbnails columns are then read
			// back as the new baseline.
			getArtifactsPage().applyColumnPropertiesChangesToDashboardThumbnails(null);
			
			originalColumnsList = getArtifactsPage().getDashboardThumbnailsColumns();	
			// The viewer gets a fresh copy, and the dirty flag is cleared because the table now
			// matches the page.
			columnsList = originalColumnsList.getCopy();
			columnsTableViewer.setInput(columnsList);
			columnsTableViewer.refresh();
			
			setPropertiesUpdated(false);
			
			if(topLevel != null)
			{
				topLevel.setCursor(Cursors.ARROW);
			}
		}
	}
	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		// The window title is the one passed to the constructor.
		newShell.setText(this.title);
	}
	
	protected CellEditor [] getCellEditors(Table columnsTable) {
		// Two editors, matching VISIBILITY and NAME by index; subclasses that add properties must
		// return an array of the same length.
		CellEditor [] cellEditors = new CellEditor[2];
		cellEditors[0] = new CheckboxCellEditor(columnsTable);
		cellEditors[1] = new TextCellEditor(columnsTable);
		return cellEditors;
	}
	
	protected void setUpdatedColumn(String columnId) {
		this.updatedColumn[0] = columnId; 
	}
	
	public DashboardColumnList getModifiedColumnList() {
		// Returns the live working list that the table edits, which Apply also passes to the page.
		return columnsList;
	}
	 
	/**
	 * Null until createButtonsForButtonBar runs; setPropertiesUpdated checks for this.
	 */
	private Control applyButton;
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		// Creating Apply before calling super places it ahead of the standard buttons in the
		// button bar.
		applyButton = createApplyButton(parent);
		super.createButtonsForButtonBar(parent);
	}
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButton(Composite, int, String, boolean)
	 */
	protected Button createApplyButton(Composite parent) {
		// Apply sends the working list to the page's thumbnails columns, reloads the artifacts
		// list, and clears the dirty flag, which disables this button until the next edit.
		Button apply = createButton(parent, 999, ExplorerMessages.ArtifactsAttrDlg_Apply, false);
		apply.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				getArtifactsPage().applyColumnPropertiesChangesToDashboardThumbnails(columnsList);
				
				getArtifactsPage().reloadArtifactsList();
				
				setPropertiesUpdated(false);
			}
		});
		apply.setEnabled(false);
		
		return apply;
	}

}
