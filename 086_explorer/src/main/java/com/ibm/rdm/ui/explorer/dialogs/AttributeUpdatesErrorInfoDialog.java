/*
 * Modal dialog that lists the artifacts whose attribute updates failed, each beside its error
 * message, with an OK button. The constructor stores a title and a map from name to error.
 * createDialogArea builds a wrapping label and a two-column table, and createTableViewer turns the
 * map into one ArtifactErrorEntry per key. Columns, column properties and cell editors share one
 * order, name then error, and the cell modifier refuses all edits, so the table is read-only.
 */
package com.ibm.rdm.ui.explorer.dialogs;

import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.userdashboard.util.ArtifactUpdateErrorColumnLabelProvider;
import com.ibm.rdm.ui.search.utils.DashboardColumn;

import java.util.Map;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Dialog to display the artifacts in which attribute updates were not
 * successful and the respective errors.
 *
 */
public class AttributeUpdatesErrorInfoDialog extends Dialog {

	private String title;

	/**
	 * Keys are artifact names and values are error texts; the map becomes the viewer input and
	 * yields one row per key.
	 */
	private Map<String,String> artifactErrorInfo;

	public static final String ERROR = "error";  

	public static final String NAME = "name";  

	protected TableViewer columnsTableViewer;
	
	public AttributeUpdatesErrorInfoDialog(Shell parentShell, String title,
			Map<String, String> info) {
		super(parentShell);
		this.title = title;
		artifactErrorInfo = info;
	}

	/**
	 * The label is added before the table, so it sits above it in the one-column grid.
	 */
	protected Control createDialogArea(Composite parent) {

		Composite dialogArea = (Composite) super.createDialogArea(parent);
		
		// content
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.marginBottom = 0;
		dialogArea.setLayout(gridLayout);
		
		Composite labelComposite = new Composite(dialogArea, 4);
		GridData labelData = new GridData();
		labelComposite.setLayoutData(labelData);
		
		createLabel(labelComposite);
		Composite listComposite = new Composite(dialogArea, 4);

		createColumnsList(listComposite);

		return dialogArea;
	}

	
	/**
	 * This order must match the column indices 0 and 1 and the two cell editors.
	 */
	protected String[] getColumnProperties() {
		return new String[] { NAME, ERROR };

	}
	
	protected void createLabel(Composite parent) {
		parent.setLayout(new RowLayout(SWT.HORIZONTAL));
		Label label = new Label(parent, SWT.H_SCROLL | SWT.WRAP);
		label.setText(ExplorerMessages.EditAttributesCommand_8);
	}
	
	 protected void createColumnsList(Composite parent) {
	        
		 	parent.setLayout(new GridLayout(1, false));
			GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
			// The hints size the table area at 620 by 160 pixels; the two column widths below add
			// up to 600 of that width.
			data.widthHint = 620;
			data.heightHint = 160;
			parent.setLayoutData(data);
	        
	        Table table = createTable(parent);
	        TableColumn nameCol = new TableColumn(table, SWT.LEFT | SWT.WRAP, 0);
	        nameCol.setText(ExplorerMessages.EditAttributesCommand_5);
	        nameCol.setWidth(240);
	        TableColumn errorCol = new TableColumn(table, SWT.LEFT | SWT.WRAP, 1);
	        errorCol.setText(ExplorerMessages.EditAttributesCommand_7);
	        errorCol.setWidth(360);

	        
	        createTableViewer(table);

	    }
	
	
	/**
	 * One row element is built for each map entry and handed to the label provider to render the
	 * name and the error.
	 */
	public class ArtifactErrorEntry {
		private String artifactName;
		private String errorText;
		
		public ArtifactErrorEntry(String artifactName,String errorText){
			this.artifactName=artifactName;
			this.errorText=errorText;
		}
		
		public String getArtifactName(){
			return artifactName;
		}
		
		public String getErrorText(){
			return errorText;
		}
	}
		
	@SuppressWarnings("synthetic-access")
	protected void createTableViewer(Table table) {
		columnsTableViewer = new TableViewer(table);
		
		columnsTableViewer.setColumnProperties(getColumnProperties());
		columnsTableViewer.setCellEditors(getCellEditors(table));
		columnsTableViewer.setContentProvider(new IStructuredContentProvider(){

			@SuppressWarnings("hiding")
			public Object[] getElements(Object inputElement) {
				// Rows follow the map's key iteration order; any input other than a Map yields
				// null.
				if (inputElement instanceof Map)
				{
					Object[] arr = new Object[((Map)inputElement).size()];
					Set<String> keys = ((Map)inputElement).keySet();
					int i=0;
					for (String key : keys) {
						arr[i++] = new ArtifactErrorEntry(key,(String)((Map)inputElement).get(key));
					}
					return arr;
					
				}
				return null;
			}

			public void dispose() {
			}

			@SuppressWarnings("hiding")
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				
			}});
		columnsTableViewer.setLabelProvider(new ArtifactUpdateErrorColumnLabelProvider());
		

		columnsTableViewer.setCellModifier(getColumnCellModifier());

		// The input is set last, after the content and label providers, which the viewer uses to
		// build the rows.
		columnsTableViewer.setInput(artifactErrorInfo);
	}

	/**
	 * Returns the first selected element only if it is a DashboardColumn, and null otherwise,
	 * including when nothing is selected.
	 */
	protected DashboardColumn getTableSelection() {
		DashboardColumn field = null;

		StructuredSelection selection = (StructuredSelection) columnsTableViewer
				.getSelection();

		Object obj = selection.getFirstElement();

		if (obj instanceof DashboardColumn)
			field = (DashboardColumn) obj;
		return field;
	}
	
	protected ICellModifier getColumnCellModifier() {
        return new ColumnCellModifier();
    }
	
	public class ColumnCellModifier implements ICellModifier {
		
		@SuppressWarnings("hiding")
		public boolean canModify(Object element, String property) {
		
			// No cell is ever editable, so the text cell editors are never activated.
			return false;
		}

		@SuppressWarnings("hiding")
		public Object getValue(Object element, String property) {
		
			return null;
		}

		@SuppressWarnings("hiding")
		public void modify(Object element, String property, Object value) {
			
		}
		
	}
	
	 protected Table createTable(Composite parent) {
	        // SINGLE together with FULL_SELECTION lets one whole row be selected at a time.
	        int style = SWT.SINGLE | SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION|SWT.FILL;
	        Table table = new Table(parent, style);
	        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
	        table.setLayoutData(data);
	        
	        table.setLinesVisible(true);
	        table.setHeaderVisible(true);
	                
	        
	        return table;
	    }
	

	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(title);
	}
	

	/**
	 * One editor per column, in the same order as getColumnProperties.
	 */
	protected CellEditor[] getCellEditors(Table table) {
		CellEditor[] editors = new CellEditor[2];
		editors[0] = new TextCellEditor(table);
		editors[1] = new TextCellEditor(table);
		
		return editors;
	}

	protected void createButtonsForButtonBar(Composite parent) {
		
		// Only an OK button is offered, and it is the default button; the dialog has no cancel
		// button.
		createButton(parent, OK, IDialogConstants.OK_LABEL, true);
	}
	
}
