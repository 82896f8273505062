/*
 * Offers two check boxes for whether to push to and pull from ReqPro, both checked when created
 * and reset from the wizard's connection each time the page is shown.
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.integration.common.ReqProConnection;
import com.ibm.rdm.integration.ui.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class SyncOptionsPage extends WizardPage {
	public static final String PAGE_NAME = "SyncOptions"; //$NON-NLS-1$
	private Button pushButton;
	private Button pullButton;
	
    public SyncOptionsPage() {
	    super(PAGE_NAME, Messages.SyncOptionsPage_title, null);
	    
	    setDescription(Messages.SyncOptionsPage_description);
    }
  
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout());
        
        pushButton = new Button(composite, SWT.CHECK);
        pushButton.setText(Messages.SyncOptionsPage_push);
        pushButton.setSelection(true);
        
        pullButton = new Button(composite, SWT.CHECK);
        pullButton.setText(Messages.SyncOptionsPage_pull);
        pullButton.setSelection(true);
        
        setControl(composite);
    }
    
    /**
     * Reads the check box directly, so it needs createControl to have run first.
     */
    public boolean getPushToReqPro() {
    	return pushButton.getSelection();
    }
    
    public boolean getPullFromReqPro() {
    	return pullButton.getSelection();
    }
    
    public void setVisible (boolean visible) {
		super.setVisible (visible);
		// Every show overwrites the check boxes with the connection's values, so the checked
		// defaults from createControl last only until the first show.
		if(visible){
			ReqProConnection connection = ((RequirementsWizard) getWizard()).getConnection();

			pushButton.setSelection(connection.getPushToReqPro());
			pullButton.setSelection(connection.getPullFromReqPro());
		}
	}
}
