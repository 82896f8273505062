package com.ibm.rdm.integration.ui.doors.wizard;

import com.ibm.rdm.integration.ui.doors.Messages;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * 
 * Page used to name a DOORS module in a wizard.
 *
 */
public class NameDoorsModulePage extends WizardPage {
	
	/*------------------------ Instance Variables ------------------------------ */
	public static final String PAGE_NAME = "NameDoorsModulePage"; //$NON-NLS-1$
	
	private String docName;
	private String description;
	
	private Text name;
	private Text desc;
	/*------------------------ Constructor----------------------------*/
	
	protected NameDoorsModulePage() {
		super(PAGE_NAME, Messages.NameDoorsModulePage_Module_Name, null);
		setDescription(Messages.NameDoorsModulePage_Type_Module_Name);
		setPageComplete(false);
	}
	
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		
		//If we are being made visible select the text.
		if(visible) {
			// Reselects the name each time the page is shown so typing replaces the default.
			name.selectAll();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setLayout(new GridLayout(2, false));
		
		//Create the name label and text field.
		new Label(composite, SWT.CENTER).setText(Messages.NameDoorsModulePage_Name);
		name = new Text(composite, SWT.SINGLE|SWT.BORDER);
		// Both fields cap input at 245 characters.
		name.setTextLimit(245);
		name.setLayoutData( new GridData( SWT.FILL, SWT.NONE, true, false ) );
		name.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Fields are copied into docName and description on every edit, so getters reflect
				// the text without touching the widgets.
				docName = name.getText();
				checkCompletion();
			}});
		
		//Default to the Name of the Resource.
		Entry entry = ((AssociationWizard)getWizard()).getEntry();
		// Setting the text fires the modify listener, so docName is filled and completion checked
		// before the user types.
		name.setText(entry.getShortName());
		name.selectAll();
		
		//Create the description field and label
		new Label(composite, SWT.CENTER).setText(Messages.NameDoorsModulePage_Description);
		desc = new Text(composite, SWT.MULTI|SWT.BORDER|SWT.WRAP);
		desc.setTextLimit(245);
		desc.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, false, 1, 4 ) );
		desc.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				description = desc.getText();
				checkCompletion();
			}});
		
		//Default the description from the Resource.
		String description = entry.getProperty(ResourceProperties.DESCRIPTION);
		if(description != null) {
			// Trimmed default; a null property leaves the description empty and the field null.
			desc.setText(description.trim());
		}
		
		//Blank lines
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		new Label(composite, SWT.NONE);
		
		setControl(composite);
	}
	
	/**
	 * Return the name for the module.
	 * @return name of the module.
	 */
	public String getDocumentName() {
		return docName;
	}
	
	/**
	 * Return the description for the module.
	 * @return description of the resource.
	 */
	public String getDocumentDescription() {
		return description;
	}
	
	/**
	 * 
	 * Enable the next button.
	 */
	protected void checkCompletion() {
		setPageComplete(isDoorsNameValid());
	}
	
	/**
	 * Is the name of the doors object valid. 
	 * 
	 * @return true if valid.
	 */
	private boolean isDoorsNameValid() {
	
		// Only emptiness is checked; a name of only spaces counts as valid.
		if(name.getText() != null && name.getText().length() > 0) {
			return true;
		}
		
		return false;
	}
}
