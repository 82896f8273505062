/*
 * Extends the thumbnails column-settings dialog for the artifacts list view by adding a third,
 * editable Width column. Column properties, cell editors and table columns stay index-aligned as
 * visibility, name, width, and the overridden cell modifier handles width itself while passing
 * visibility and name to the inherited modifier. Apply sends the working copy to the page's list
 * columns and refreshes the list visual. Reset tells the page to apply null, then re-reads the
 * page's list columns as the new baseline.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractArtifactsPage;
import com.ibm.rdm.ui.search.utils.DashboardColumn;
import com.ibm.rdm.ui.search.utils.DashboardColumnList;

import org.eclipse.draw2d.Cursors;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ArtifactsListAttributesEditDialog extends ArtifactsThumbnailsAttributesEditDialog {

	public ArtifactsListAttributesEditDialog(Shell parentShell, AbstractArtifactsPage page, String title, DashboardColumnList dashboardColumnList) {
		super(parentShell, page, title, dashboardColumnList);
	}
	
	Text width;
	
	protected void createWidthEditingArea(Composite parent) {
		parent.setLayout(new RowLayout(SWT.HORIZONTAL));
		
		Label label = new Label(parent, SWT.HORIZONTAL | SWT.WRAP);
		label.setText(ExplorerMessages.ArtifactsLstAttrDlg_0);

		width = new Text(parent, SWT.BORDER | SWT.SINGLE | SWT.H_SCROLL);
		
		width.addVerifyListener(new VerifyListener() {
			
			// e.text holds only the text being inserted, so a keystroke or paste containing any
			// non-digit is rejected whole, while deletions (empty text) still pass.
			public void verifyText(VerifyEvent e) {
				e.doit = e.text.matches("[0-9]*");
				
			}
		});
	}
	/**
	 * Property key for the width cells; it must stay at index 2 of getColumnProperties so it pairs
	 * with editors[2] and table column 2.
	 */
	public static final String WIDTH = "width";
	@Override
	protected String [] getColumnProperties() {
		// The viewer pairs properties with cell editors and table columns by position, so
		// reordering this array would attach the width editor to the wrong column.
		return new String [] { VISIBILITY, NAME, WIDTH };
	}

	protected void createColumnsList(Composite parent) {
		parent.setLayout(new GridLayout(1, false));
		GridData listGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The same size hints as the base dialog, but the name column is narrowed from 275 to 215
		// so the 50-pixel width column fits.
		listGridData.widthHint = 320;
		listGridData.heightHint = 220;
		parent.setLayoutData(listGridData);
		
		Table columnsTable = createTable(parent);
		TableColumn column = new TableColumn(columnsTable, 4, 0);
		column.setWidth(25);
		// Clicking this column's header marks the dialog dirty, which enables Apply.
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
		column.setWidth(215);
		
		column = new TableColumn(columnsTable, SWT.LEFT, 2);
		column.setText(ExplorerMessages.ArtifactsLstAttrDlg_Width);
		column.setWidth(50);
		
		createTableViewer(columnsTable);
	}
	
	
	protected CellEditor[] getCellEditors(Table table)
	{
		CellEditor[] editors = new CellEditor[3];
		editors[0] = new CheckboxCellEditor(table);
		editors[1] = new TextCellEditor(table);
		// Limiting this editor to four digits means typed width text parses in modify without
		// overflow or a format error; the largest value it can hold is 9999.
		TextCellEditor tce = new TextCellEditor(table);
		((Text)tce.getControl()).setTextLimit(4);
		((Text)tce.getControl()).addVerifyListener(new VerifyListener() {
			
			public void verifyText(VerifyEvent e) {
				e.doit = e.text.matches("[0-9]*");
				
			}
		});

		editors[2] = tce;
		return editors;
	}
	
	protected ICellModifier getColumnCellModifier() {
		return new ColumnCellModifier()
		{
			@Override
			public boolean canModify(Object element, String property)
			{
				if(WIDTH.equals(property))
				{
					return true;
				}
				return super.canModify(element, property);
			}

			@Override
			public Object getValue(Object element, String property)
			{
				// The type check runs before the WIDTH test, so an element that is not a
				// DashboardColumn yields null for every property.
				if(!(element instanceof DashboardColumn))
				{
					return null; 
				}
				
				if(WIDTH.equals(property))
				{
					return ((DashboardColumn)element).getWidthString();
				}
				return super.getValue(element, property);
			}

			@Override
			public void modify(Object element, String property, Object value)
			{
				// Visibility and name edits go to the base modifier unchanged; only width is
				// handled below.
				if(!WIDTH.equals(property))
				{
					super.modify(element, property, value);
					
					return;
				}
				
				// JFace passes the TableItem to modify, whereas canModify and getValue receive the
				// model element, so the DashboardColumn is recovered through getData().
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
				
				String widthText = (String)value;
				// an emptied width cell leaves the column unchanged
				if(widthText == null || widthText.length() == 0)
				{
					return;
				}
				column.setWidth(Integer.parseInt(widthText));
				
				// The shared one-element array names width as the changed property, so the viewer
				// refreshes only this row's labels.
				setUpdatedColumn(WIDTH);
				columnsTableViewer.update(column, updatedColumn);
				
				setPropertiesUpdated(true);
			}
		};
	}
	
	protected void createLabel(Composite parent) {
		parent.setLayout(new RowLayout(SWT.HORIZONTAL));
		Label labelText = new Label(parent, SWT.HORIZONTAL | SWT.WRAP);
		labelText.setText(NLS.bind(ExplorerMessages.ArtifactsLstAttrDlg_2, ExplorerMessages.ArtifactsThumbsAttrDlg_MvUp, ExplorerMessages.ArtifactsThumbsAttrDlg_MvDwn));
	}
	
	
	/**
	 * @see org.eclipse.jface.dialogs.Dialog#createButton(Composite, int, String, boolean)
	 */
	@Override
	protected Button createApplyButton(Composite parent) {
		// Button id 998 differs from the base's 999. Apply sends the working copy to the page's
		// list columns, refreshes the list visual, and then clears the dirty flag, which disables
		// this button again.
		Button apply = createButton(parent, 998, ExplorerMessages.ArtifactsAttrDlg_Apply, false);
		apply.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				getArtifactsPage().applyColumnPropertiesChangesToDashboardList(getModifiedColumnList());
				
				getArtifactsPage().refreshArtifactsListVisual();
				
				setPropertiesUpdated(false);
			}
		});
		apply.setEnabled(false);
		
		return apply;
	}

	protected void performReset() {
		// Mirrors the base reset but targets the list columns instead of the thumbnails columns.
		boolean res = MessageDialog.openQuestion(
				getShell(),
				ExplorerMessages.ArtifactsListAttributesEditDialog_Reset_Column_Properties_Title,
				ExplorerMessages.ArtifactsListAttributesEditDialog_Reset_Column_Properties_Message);
		if(res)
		{
			Shell topLevel = Display.getCurrent().getActiveShell();		
			
			if(topLevel != null)
			{
				topLevel.setCursor(Cursors.WAIT);
			}

			// The page is given null rather than a column list before its list columns are read
			// back as the new baseline.
			getArtifactsPage().applyColumnPropertiesChangesToDashboardList(null);
			
			originalColumnsList = getArtifactsPage().getDashboardListColumns();	
			// The viewer is pointed at a getCopy() result, so later edits act on that object and
			// not on originalColumnsList until Apply.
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

}
