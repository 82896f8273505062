package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.integration.ReqProIntegrationHandler;
import com.ibm.rdm.integration.common.resource.ImportedRequirementWrapper;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.integration.ui.widget.SelectionPanel;
import com.ibm.rdm.integration.ui.widget.StatusLine;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

/**
 * The page that lets the user select which requirements to import.
 */
public class RequirementSelectionPage extends WizardPage implements PanelChangeListener {
    
    /**
     * The name of the page as used by the wizard container.
     * Note:  DO NOT CHANGE THIS VALUE
     */
    public static final String PAGE_NAME = "ReqSelection";	//$NON-NLS-1$
    
	/**
	 * The panel that holds the list of well formed requirements.
	 */
	private SelectionPanel selectionPanel;
	
	/**
	 * The list of wrapped requirements.
	 */
	private List<ImportedRequirementWrapper> entries;
	
	/**
	 * Indexes into entries, taken from the panel's checked rows. It stays null until the first
	 * panelChanged call, so getSelectedEntries must not be called before that.
	 */
	private List<Integer> selectedValues;
	
	private ReqProIntegrationHandler integration = null;
	
	private StatusLine statusLine;

	private Text textDescription;
	
	public RequirementSelectionPage(ReqProIntegrationHandler integration) {
		super(PAGE_NAME, Messages.SelectionPage_title, null); 
		this.integration = integration;
		setDescription(Messages.SelectionPage_description);
		entries = new ArrayList<ImportedRequirementWrapper>(); 
	}
	
	/**
	 * Replaces the list and refreshes the table. The panel must already exist, so this works only
	 * after createControl.
	 */
	public void addEntries(List<ImportedRequirementWrapper> entries) {
		this.entries = entries;
		addItemsToTable(entries);
	}

	
	/**
	 * Fill the table with the labels of the given requirements.
	 */
	private void addItemsToTable(List<ImportedRequirementWrapper> entries){
		
		List<String> items = new ArrayList<String>();
		for (ImportedRequirementWrapper entry : entries) {
			items.add(entry.getDisplayName());
		}
		selectionPanel.setItems(items);
	}
	
	
	public List<ImportedRequirementWrapper> getSelectedEntries()
	{
		List<ImportedRequirementWrapper> selectedEntries = new ArrayList<ImportedRequirementWrapper>();
		for(Integer value : selectedValues)
		{
			// Assumes the checked indexes still refer to the current entries list.
			selectedEntries.add(entries.get(value));
		}
		return selectedEntries;
	}

	/**
	 * Create the UI layout for the page.
	 */
	public void createControl(Composite parent) {

		
	    Composite composite = new Composite(parent, SWT.NONE);
	    composite.setLayout(new GridLayout());
	    
	    createSelectionPanel(composite);
	    
	    statusLine = new StatusLine(composite);
	    statusLine.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	    
	    setControl(composite);
	}
	
	/**
	 * Create the panel used to show the list of requirements for the user to select.
	 */
    protected void createSelectionPanel(Composite composite){
    	selectionPanel = new SelectionPanel(composite);
    	selectionPanel.addPanelListener(this);
    	
    	//add the description box
    	textDescription = new Text(composite, SWT.V_SCROLL | SWT.BORDER | SWT.WRAP);
    	GridData gridData = new GridData();
    	gridData.horizontalAlignment = GridData.FILL;
    	gridData.heightHint = 30;
    	textDescription.setLayoutData(gridData);
    	//user should not be able to modify text
    	textDescription.setEditable(false);
    	
    	// Fills the table with whatever entries exist at creation time, which may be the empty
    	// list from the constructor.
    	addItemsToTable(entries);
	}
    
    public void panelChanged(PanelChangeEvent event) {
    	selectedValues = selectionPanel.getCheckedValues();
    	updateDescription();
    	updateStatus();
    	if (event.isComplete()) {
    		setPageComplete(true);
    	}else{
    		setPageComplete(false);
    	}
	}
    
    private void resetRequirements()
    {
		ImportRequirementWizard wizard = (ImportRequirementWizard) getWizard();
		wizard.resetRequirements();
    }
    
    /**
     * Returns a list of all requirement types that will need a doc type mapping
     */
    protected List<String> getNewReqTypes(List<ImportedRequirementWrapper> selectedRequirements) throws Exception{
    	
    	// Each requirement type appears at most once, in the order it is first met, and only when
    	// it has no mapped doc type.
    	List<String> newReqTypes = new ArrayList<String>();
    	
    	//determine which requirement types are new
        for (ImportedRequirementWrapper selectedRequirement : selectedRequirements) {
        	String reqType = selectedRequirement.getRequirementType();
            
            String docType = integration.getMappedDocType(reqType);

            if (docType == null){
            	//reqtype needs a doctype specified
            	if (!newReqTypes.contains(reqType)){
            		newReqTypes.add(reqType);
            	}
            }
        }
        
        return newReqTypes;
    }
    
    /**
     * Sets the text of the requirement description.
     */
    protected void updateDescription(){
    	
		int[] selectionValues = selectionPanel.getSelectionValues();
		// The description is shown only when exactly one row is selected; any other count clears
		// the box.
		if (selectionValues.length == 1){
			ImportedRequirementWrapper req = entries.get(selectionValues[0]);
			textDescription.setText(req.getContent());
		}else{
			//clear the value of the description box
			textDescription.setText(""); //$NON-NLS-1$
		}
    }
    
    /**
     * Update the status line.
     */
    protected void updateStatus(){
    	
    	if (statusLine == null){
    		//this method will be called before the error line component is instantiated
    		return;
    	}
    	
    	IStatus status;
    	
    	try {
	    	
    		List<ImportedRequirementWrapper> selectedRequirements = getSelectedEntries();
    		List<String> newReqTypes = getNewReqTypes(selectedRequirements);
    		
    		
    		if (entries.size() == 0){
    			//there are no requirements
    			String message = Messages.SelectionPage_no_requirements;
    			status = new Status(IStatus.ERROR, RDMUIPlugin.getPluginId(), message);
		        
    		} else if (selectedRequirements.size() == 0){
    			//a requirement must be selected
    			String message = Messages.SelectionPage_select_one;
		        status = new Status(IStatus.ERROR, RDMUIPlugin.getPluginId(), message);
		    
    		} else if (newReqTypes.size() != 0){
    			//new types will be created
    			StringBuffer typesString = new StringBuffer();
    			for (String reqType : newReqTypes){
    				if (typesString.length() != 0){
    					typesString.append(", "); //$NON-NLS-1$
    				}
    				typesString.append(reqType);
    			}
    			
    			String pattern;
    			if (newReqTypes.size() == 1){
    				pattern = Messages.SelectionPage_type_created;
    			}else{
    				pattern = Messages.SelectionPage_types_created;
    			}
    			
    			String message = MessageFormat.format(pattern, typesString);
    			status = new Status(IStatus.INFO, RDMUIPlugin.getPluginId(), message);
    	        
    		}else{
    			//everything is ok
    			String message = ""; //$NON-NLS-1$
		        // CANCEL is used for the "all fine" case, with an empty message.
		        status = new Status(IStatus.CANCEL, RDMUIPlugin.getPluginId(), message);
    		}
    		
    	}catch (Exception ex){
    		//most likely a problem with mapping document types
    		String message = Messages.SelectionPage_mapping_error;
	        status = new Status(IStatus.ERROR, RDMUIPlugin.getPluginId(), message);
    	}
    	
    	statusLine.setStatus(status);
    }
    
	/**
	 * When the page becomes visible, reload the requirements list.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible){	
			// Reloads through ImportRequirementWizard every time the page is shown, so this page
			// only works inside that wizard.
			resetRequirements();
		}
	}
}
