/*
 * Dialog that lists the templates available for a project and mime type, lets the user narrow them
 * by name prefix, and returns the chosen TemplateEntry. The constructor loads the list once, and
 * createResultsArea fills the table through addEntries. Each change in the search field rebuilds
 * the table from that full list via handleSearchStringChanged and refreshTable. The selection
 * drives the OK button, and okPressed copies the selected entry into result before the dialog
 * closes. Row icons come from a local resource manager that is disposed together with the shell.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.template.util.TemplateUtil;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.utils.DocumentUtil;
import com.ibm.rdm.ui.widget.CustomText;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class TemplateSelectionDialog extends Dialog {

	protected List<TemplateEntry> templates;
	private String shellText = RDMUIMessages.TemplateSelectionDialog_Select_Template;
	/**
	 * Owns the row icons, which stay valid until the shell is disposed.
	 */
	private ResourceManager resourceManager = new LocalResourceManager(JFaceResources.getResources());
	private CustomText searchText;
    private Table resultsTable = null;
    private TemplateEntry result = null;
    /**
     * Short name of the template to select whenever the table is filled; when it is empty, the "no
     * template" row is selected instead.
     */
    private String initialSelection = "";
    /**
     * Trimmed, lower-cased filter text last applied; it starts empty, which matches the unfiltered
     * table.
     */
    private String curInput = "";
    
	public TemplateSelectionDialog(Shell parentShell, Project project, String mimeType, String... additionalOptions) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);		
		// The sorted list is fetched once here and stays the source for every later filtering.
		templates = TemplateUtil.getInstance().getAllSortedTemplates(project, mimeType, additionalOptions); 		
	}
	
	@Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);        
        newShell.setText(getShellText());
        // Disposing the manager also frees every image created through getImage.
        newShell.addListener(SWT.Dispose, new Listener(){
            public void handleEvent(Event event)
            {
                resourceManager.dispose();
            }});	
    }
	
	@Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite)super.createDialogArea(parent);
        
        // The results table is created before the search field, so it sits above it.
        createResultsArea(composite);
        createSearchFieldArea(composite);
        
        applyDialogFont(composite);
        return composite;
    }
	
	@Override
    protected Point getInitialSize() {
        return new Point(400, 450);
    }

    protected void createSearchFieldArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
    
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        GridData gd = new GridData(SWT.FILL);
        gd = new GridData(GridData.FILL_HORIZONTAL);

        searchText = new CustomText(composite, SWT.BORDER, RDMUIMessages.TemplateSelectionDialog_Search);
        searchText.setLayoutData(gd);
        searchText.selectAll();        

        
        searchText.addFocusListener(new FocusListener() {
            public void focusGained(FocusEvent e) {
            }
            
            public void focusLost(FocusEvent e) {
            }
        });

        // Every edit refilters the table; handleSearchStringChanged ignores edits that only change
        // case or surrounding blanks.
        searchText.addModifyListener(new ModifyListener() {
                public void modifyText(ModifyEvent e) {
                	handleSearchStringChanged(searchText.getText());
                }
            });

        
    }

    protected void createResultsArea(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        composite.setLayout(layout);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        

        Label label = new Label (composite, SWT.BEGINNING);
        GridData gd = new GridData(SWT.FILL);
        label.setLayoutData(gd);
        label.setText(RDMUIMessages.TemplateSelectionDialog_Templates);

        resultsTable = new Table(composite, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        gd = new GridData(GridData.FILL_BOTH);
        gd.horizontalSpan = 2;
        gd.grabExcessHorizontalSpace = true;
        gd.grabExcessVerticalSpace = true;
        gd.heightHint = 300;
        gd.widthHint = 300;
        resultsTable.setLayoutData(gd);
        
        resultsTable.addSelectionListener(new SelectionAdapter(){
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Enables OK when exactly one row is selected, and sets the selected row's text
                // back to the entry's short name.
                updateButtons();
                int[] index = resultsTable.getSelectionIndices();
                for(int i : index) {
                	TableItem ti = resultsTable.getItem(i);
                	TemplateEntry entry = (TemplateEntry)ti.getData();
                	String name = entry.getShortName();
                	ti.setText(name);
                }
            }});

        resultsTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseDoubleClick(MouseEvent e) {
                // A double-click acts like OK, but only when a row is selected.
                if (getSelectedEntry() != null)
                    okPressed();
            }
        });
        
        // Fills the table with the full list and applies the initial selection; focus moves to the
        // table only when that leaves a row selected.
        addEntries(templates);
        
        if (getSelectedEntry() != null) {
        	resultsTable.forceFocus();
        }
    }
    
    @Override
    protected void okPressed() {
    	// The selection is read here, before the table is disposed on close. If the dialog is
    	// cancelled, result stays null.
    	this.result = getSelectedEntry();
        super.okPressed();
    }

    protected void updateButtons() {
        TemplateEntry entry = getSelectedEntry(); 
        getButton(IDialogConstants.OK_ID).setEnabled(entry != null);
    }

    /**
     * Returns an entry only when exactly one row is selected. The "no template" row carries its
     * own TemplateEntry, so selecting it enables OK and makes that placeholder the result.
     */
    protected TemplateEntry getSelectedEntry() {
        if (resultsTable.getSelectionCount() == 1) {
            TableItem[] selection = resultsTable.getSelection();
            Object listEntry = selection[0].getData();
            if (listEntry instanceof TemplateEntry)
                return (TemplateEntry)listEntry;
        }
        return null;
    }

    protected void handleSearchStringChanged(String text) {
    	// The check ignores case and surrounding blanks, so changing "Use" to "use " keeps the
    	// current table. A real change keeps only entries whose short name starts with the new
    	// text, ignoring case: "use" keeps "Use Case" and "user story" but not "Misuse".
    	if(!curInput.equalsIgnoreCase(text.trim())) {		
    		curInput = text.trim().toLowerCase();
    		List<TemplateEntry> updatedEntry = new ArrayList<TemplateEntry>();
    		for(TemplateEntry temp: templates) {
    			String name = temp.getShortName();
    			if(name.toLowerCase().startsWith(curInput)) {
    				updatedEntry.add(temp);
    			}
    		}  	
        	refreshTable(updatedEntry);
    	}
    }
    
    protected void refreshTable(List<TemplateEntry> entries) {
        // Redraw is off while rows are removed and re-added, so the table repaints once; the
        // finally block turns it back on even if filling fails.
        resultsTable.setRedraw(false);
        try {
            resultsTable.removeAll();
            addEntries(entries);
        } finally {
            resultsTable.setRedraw(true);
        }
        // The rebuilt table may have lost its selection, so the OK state is computed again.
        updateButtons();
     }
    
    protected void addEntries(List<TemplateEntry> entries){
    	// A null list adds no rows at all, not even the "no template" row.
    	if (entries != null) {
        	// The "no template" row always comes first and survives every filter, because it is
        	// added here rather than taken from the list.
        	TableItem none = new TableItem(resultsTable, SWT.NONE);
    		none.setText(RDMUIMessages.TemplateSelectionDialog_NoTemplate);
    		none.setData(new TemplateEntry(RDMUIMessages.TemplateSelectionDialog_NoTemplate, null, null));
    		
    		
    		for (TemplateEntry entry: entries) {
    			TableItem item = new TableItem(resultsTable, SWT.NONE);
    			String itemName = entry.getShortName();
    			item.setText(entry.getShortName());
    			item.setData(entry);   
    			ImageDescriptor icon = null;
    			// Project templates get the project folder icon; other entries are looked up by
    			// mime type and name, and an entry with no icon is shown without one.
    			if(entry.getMimeType().equalsIgnoreCase(MimeTypeRegistry.PROJECT.getMimeType())) {
    				icon = Icons.PROJECT_FOLDER_ICON;	
    			}
    			else {
    				icon = DocumentUtil.lookupImageDescriptor(entry.getMimeType(), entry.getShortName());	
    			}				
                if (icon != null) {
                	item.setImage(getImage(icon));
                }	
              // Each row whose name equals initialSelection replaces the selection, so with
              // several matches the last one stays selected.
              if(initialSelection.equals(itemName)) {
            	  resultsTable.setSelection(item);
              }
    		}
    		// With no initial selection, the "no template" row is selected; a set name that
    		// matches no row after filtering leaves nothing selected.
    		if(initialSelection.equals("")) {
    		resultsTable.setSelection(none);
    		}
    	  }
    }


	public void setInitialSelection(String selectedTemplate) {
		this.initialSelection = selectedTemplate;
	}	
	
	public void setShellText(String shellText) {
		this.shellText = shellText;		
	}

	public TemplateEntry getResult() {
		return this.result;
	}

	public String getShellText() {
		return shellText;
	}
	
	/**
	 * Images come from the dialog's manager and are freed with it when the shell is disposed.
	 */
	private Image getImage(ImageDescriptor imageDesc) {
        return resourceManager.createImage(imageDesc);
	}
 
}
