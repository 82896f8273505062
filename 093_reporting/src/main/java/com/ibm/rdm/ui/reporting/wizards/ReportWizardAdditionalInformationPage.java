/*
 * Builds a wizard page with a table of the report template's external variables, where each row
 * has an editable text box, plus a field and browse button for a logo image. Each time the page
 * becomes visible, setVisible does up to four things in order: refreshTable rebuilds the rows from
 * the runner's selected template while applyRefresh is set, saved values are restored once, the
 * page is marked complete, and the output path is prepared if it is not yet set. textList holds
 * the editors in table-row order, and updateVariableList turns them into "name|value" strings.
 * savePageSettings and restorePageSettings store those values and the logo path, keyed by the
 * selected report type.
 */
package com.ibm.rdm.ui.reporting.wizards;

import com.ibm.rational.rpe.api.docspec.RPETemplate;
import com.ibm.rational.rpe.api.docspec.RPEVariable;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.reporting.Messages;
import com.ibm.rdm.ui.reporting.ui.CreateBrowseImageDialog;
import com.ibm.rdm.ui.reporting.utils.ReportingException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class ReportWizardAdditionalInformationPage extends ReportWizardPage
{
	private Label specifyInfoLabel;
	private Label companylogo;
	private Text textImage;
	private Button buttonBrowseImage;
	private Composite composite;
	private Display display;
	/**
	 * The logo path: the browse dialog result passes through setImageURI, while restore and save
	 * assign or clear this field directly.
	 */
	private String imageURI;
	private Table table;
	/**
	 * One "name|value" entry per table row, rebuilt by updateVariableList; it stays null until the
	 * first rebuild.
	 */
	private List<String> refinedList;
	/**
	 * Editors in the same order as the table rows, so entry i edits row i; updateVariableList and
	 * restorePageSettings rely on this.
	 */
	private List<Text> textList = null;
	private RPETemplate rpeTemplate = null;
	/**
	 * When true, the next refreshTable rebuilds the rows from the template; refreshTable then
	 * clears it, so later visits keep user edits until setRefresh(true) is called.
	 */
	private boolean applyRefresh = true;
	private List<RPEVariable> variables;
	
	
	public ReportWizardAdditionalInformationPage(String pageName) {
		super(pageName); 
		// The page starts incomplete; setVisible or any edit in a value box marks it complete.
		setPageComplete (false);

		}
	public void setRefresh(boolean value)
	{
		this.applyRefresh = value;
	}


	public List<String> getVariableList() {
		return refinedList;
	} 

	public String getImageURI() {
		return imageURI;
	}

	public String setImageURI(String imageURI) {
		// The suffix is appended before storing and returning, e.g. "logo.png" becomes
		// "logo.png?accept=none".
		imageURI += "?accept=none";
		return (this.imageURI = imageURI);
	}

	/*
	 * Creates the page surface, 
	 * @see com.ibm.rdm.ui.reporting.wizards.ReportWizardPage#createControl(org.eclipse.swt.widgets.Composite)
	 */

	public void createControl(Composite parent) {

		composite = new Composite(parent, SWT.NULL);

		display = getShell().getDisplay();

		new Color(display, new RGB(224, 224, 224)); // grey

		GridLayout gridLayoutComposite = new GridLayout();

		//This specifies whether all controls in this layout are given the same width
		gridLayoutComposite.makeColumnsEqualWidth = false;

		//Returns or sets the number of columns in the grid.
		gridLayoutComposite.numColumns = 4;

		composite.setLayout (gridLayoutComposite);
		specifyInfoLabel = new Label (composite,SWT.NONE);

		GridData gridDataSpecifyInfoLabel= 	new GridData(SWT.LEFT, SWT.CENTER, true, false);

		gridDataSpecifyInfoLabel.horizontalSpan = 4;
		specifyInfoLabel.setLayoutData(gridDataSpecifyInfoLabel);
		specifyInfoLabel.setText (Messages.ReportWizardAdditionalInformationPage_ReportCustomizationInformation);

		
      
	table = new Table (composite, SWT.BORDER | SWT.V_SCROLL);
        GridData gridDataTable = new GridData(SWT.LEFT, SWT.TOP, true, true);
		gridDataTable.horizontalAlignment = SWT.FILL;
		gridDataTable.verticalAlignment = SWT.FILL;
		gridDataTable.horizontalSpan = 4;
		table.setLayoutData(gridDataTable);
		table.setLinesVisible(true);
		
		// Create the table columns. 
		
		String[] titles = { 
				Messages.ReportWizardAdditionalInformationPage_Information,
				Messages.ReportWizardAdditionalInformationPage_Type, 
				Messages.ReportWizardAdditionalInformationPage_Value,
				};
		// Column 0 has zero width and can't be resized; it holds the variable name that
		// updateVariableList and restorePageSettings read, while column 1 shows the description.
		TableColumn column = new TableColumn (table, SWT.NONE);
		column.setWidth(0);
		column.setResizable(false); 
		column = new TableColumn (table, SWT.NONE);
		column.setWidth(300);
		column.setText (titles [0]);

		// Column 2 holds the text editors placed by TableEditor; its header uses titles[2].
		column = new TableColumn (table, SWT.NONE);
		column.setWidth (125);
		column.setText (titles [2]);
		table.setHeaderVisible (true);


		

     companylogo = new Label (composite, SWT.NONE);
     companylogo.setText(Messages.ReportWizardAdditionalInformationPage_CompanyLogo);
     textImage = new Text(composite, SWT.BORDER);
    

	// The logo row fills three of the four grid columns: label, stretching text, and browse
	// button.
	GridData gridDataTextImage = new GridData (SWT.LEFT, SWT.CENTER, true, false);
	gridDataTextImage.horizontalAlignment = GridData.FILL;
	gridDataTextImage.grabExcessHorizontalSpace = true;
	textImage.setLayoutData(gridDataTextImage);
	 

	buttonBrowseImage = new Button(composite, SWT.NULL);
	GridData gridDataButtonBrowseImage = new GridData (SWT.RIGHT, SWT.CENTER, false, false);
	buttonBrowseImage.setImage(Icons.BROWSE_PROJECT_ICON.createImage());
	buttonBrowseImage.setLayoutData(gridDataButtonBrowseImage);
	buttonBrowseImage.addSelectionListener(browseImageListener);
	
	
	
	

		// Only textList is created here; the arguments only size its initial capacity.
		initializeLists(10,10);


		setControl(composite);
		
	}


	protected void refreshTable(){  
		if(applyRefresh){
			// The template is fetched again on each applied refresh, so a template chosen on an
			// earlier page is picked up.
			rpeTemplate = ((ReportClientWizard)getWizard()).getRunner().getSelectedRPETemplate();
			String varName = null;
			String varDescription = null;
			String varValue = null;			
			String varAccess = null;
			// Old editors are disposed before the rows go, so no text box stays on the table
			// without its row.
			clearLists();
			table.removeAll();

				variables = rpeTemplate.getVariables();	 

				for (int i = 0; i<variables.size(); i++){ 

					// get the variable
					RPEVariable var =  variables.get(i); 
					
					
					if (var != null){ 
						
						varName = var.getProperty("name").getValue().getRawValue(); 
						varDescription = var.getProperty("description").getValue().getRawValue(); 
						varAccess = var.getProperty("access").getValue().getRawValue();
						varValue = var.getProperty("default").getValue().getRawValue(); 
						// A name such as "a_b" is skipped, and access "external" passes because
						// the comparison ignores case.
						if (!varName.contains("_") && varAccess.equalsIgnoreCase("External")){
						//Skip variables containing an underscore and keep only externally accessible ones
						boolean include = true; 

						if (include){
							// The new item is always the last one, so its index is length - 1.
							new TableItem (table, SWT.NONE);
							TableItem[] items = table.getItems(); 
							int i2 = items.length -1;
							items[i2].setText (0, varName); 
							items[i2].setText (1, varDescription);

							// add text controls for inputting data
							Text text = new Text(table, SWT.NONE);
							// The editor is added right after its row, which keeps textList index
							// i matched to row i.
							textList.add(text);
							if(varValue != null)
								text.setText(varValue);

							final TableEditor ed1 = new TableEditor(table);
							ed1.grabHorizontal = true; 
							ed1.setEditor(text, items[i2], 2);

							// Every keystroke rebuilds the "name|value" list and marks the page
							// complete.
							ModifyListener modifyListener = new ModifyListener(){
								public void modifyText(ModifyEvent e){ 
									updateVariableList(); 
									setPageComplete (true);
								}
							};  
							text.addModifyListener(modifyListener);
							// Rebuilding after each row means refinedList holds the template
							// defaults even if the user never edits.
							updateVariableList();
						}

					}
				}
			}
			// Later visits keep the rows and the user's edits unless setRefresh(true) is called
			// first.
			setRefresh(false);
		}
	}




	/**
	 * Updates the list containing report metadata variables and their values
	 */
	public void updateVariableList() {

		// A new list is made each call, so a list got earlier from getVariableList does not see
		// later edits.
		refinedList = new ArrayList<String>();
		
         for(int i = 0; i < table.getItems().length; i++)
         {
        	 TableItem item = table.getItem(i);
        	 // For a row named "author" whose box holds "draft", the entry is "author|draft".
        	 String details = item.getText(0) + "|" + textList.get(i).getText();
        	 refinedList.add(details);
         }
	}
	/**
	 * 
	 * Initialize combo and text boxes for the table.
	 * @param numCombos
	 * @param numTexts
	 */
	private void initializeLists(int numCombos, int numTexts) {

		textList = new ArrayList<Text>(numTexts);
	} 
    /**
     * Clears all the combos and text boxes in the table.
     */
	private void clearLists() {
		// Each editor is disposed before the list is emptied, so no text boxes are left behind.
		for (int i=0; i<textList.size();i++){
			Text text = textList.get(i);
			text.dispose();
		}
		textList.clear();
	}
	/**
	 * Add Listener for Browse Image Type
	 */
	protected SelectionListener browseImageListener = new SelectionListener() {
		public void widgetDefaultSelected(SelectionEvent e) {
			widgetSelected(e);
		}
		public void widgetSelected(SelectionEvent e) {
			// The dialog opens only for the browse button.
			if (e.getSource().equals(buttonBrowseImage))
			{
				// If Image Browse Button is clicked, open the BrowseImageDialog
				
	            CreateBrowseImageDialog dialog = new CreateBrowseImageDialog(composite.getShell());
	            FolderTag folder = null;
	            // The dialog starts from the repository chosen on the location page.
	            Repository defaultRepo = ((ReportClientWizard)getWizard()).getLocationPage().getSelectedRepository();
	            
	            // if a initializing URL has been initialized than set the it's repository as the default repository
	            // and set the folder as the initial folder
	            URL sourceURL = defaultRepo.getUrl();
	            // With a repository URL, the repository is resolved again from that URL and the
	            // location page's folder is used; otherwise the folder stays null.
	            if (sourceURL != null){
	                defaultRepo = RepositoryList.getInstance().findRepositoryForResource(sourceURL);
	            	folder = ((ReportClientWizard)getWizard()).getLocationPage().getFolder();
	            }        			
		
			

				dialog.setDefaultFolder(folder);
				dialog.setDefaultRepository(defaultRepo);

				dialog.setDefaultCreateType(CreateBrowseImageDialog.ImageBrowseCreateType.EXISTING);
			    dialog.open();
			   	// The dialog result goes through setImageURI, so the logo text box shows the path
			   	// with the "?accept=none" suffix.
			   	setImageURI(dialog.getSelectedImagePath());
				textImage.setText(getImageURI());
			}
		}
	};
	
	/**
     * The variable name of selecting report logo image
     */
    private static final String COMPANY_LOGO_VAR_NAME = "_logoImage";
	
    /**
     * Get name label width.
     * @return int - name label width
     */
    protected int getNameLabelWidth() {
        // Measures the name label text in the dialog font; the GC is disposed before returning the
        // width.
        GC gc = new GC ( getShell() );  
        gc.setFont ( JFaceResources.getDialogFont() );
        int result = gc.textExtent( Messages.ReportWizardLocationPage_LableName ).x;
        gc.dispose();
        return result;
    }
	

    @Override
    public void setVisible(boolean visible) {
    	super.setVisible(visible);
    	if(visible) {
    		// The table is refreshed before restoring, so restorePageSettings finds the rows to
    		// fill.
    		refreshTable();
    		// restorePageSettings sets the restored flag, so saved values are applied only on the
    		// first visit.
    		if (!isRestored()) {
    			restorePageSettings();
    		}
        	setPageComplete(true);
            try {
				// The output path is prepared only while the static folder is null; failures from
				// preparing are caught, and the page still shows.
				if (ReportClientWizard.getOutPathFolder() == null) {
					
					((ReportClientWizard)getWizard()).prepareOutputPath(); 
				}
			} catch (ReportingException e) {  
			} catch (IOException e) {
			}
    	}
    }
	@Override
	protected void restorePageSettings() {
		setRestored(true);
		// The logo is stored under "_logoImage" for the selected report type; a blank or
		// whitespace value is ignored.
		String url = get(getSelectedReportType(), COMPANY_LOGO_VAR_NAME);
		if (url != null && !"".equals(url.trim())) {
			textImage.setText(url);
			this.imageURI = url;
		}
		TableItem[] items = table.getItems();

		// Each row's saved value is looked up by the name in hidden column 0, and is written to
		// the editor at the same index.
		for(int i = 0; i < items.length; i++){
			if (items[i] != null) {
				if (items[i].getText(0) != null){
					String varValue = get(getSelectedReportType(), items[i].getText(0));
					if (varValue != null)
						(textList.get(i)).setText(varValue);  
				}
			}
		}

		// Rebuilt so getVariableList reflects the restored values.
		updateVariableList();

	}
	@Override
	protected void savePageSettings() {
		List<String> tempRed = getVariableList();
		if (tempRed != null){
			for (int i = 0; i < tempRed.size(); i++){ 
				String str = tempRed.get(i);
				// The split is at the first "|", so a value may itself contain "|": "a|b|c" gives
				// name "a" and value "b|c".
				int splitPoint = str.indexOf("|");

				String varName = str.substring(0, splitPoint);
				String varValue = str.substring(splitPoint + 1);
				put(getSelectedReportType(), varName, varValue);
			}
		}
		String url = textImage.getText();

		if (url != null && !"".equals(url.trim()))
			put(getSelectedReportType(), COMPANY_LOGO_VAR_NAME, url);
		
		else { 
			// A blank logo field stores null for the logo key and clears imageURI.
			put (getSelectedReportType(), COMPANY_LOGO_VAR_NAME, null);
			imageURI = null;
		 
		}
	}

}
