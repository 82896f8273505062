/*
 * Second wizard page, where the user enters the base URL, an authentication type and a user and
 * password. The URL field is prefilled from the resource group, and the page counts as complete
 * only after that field has been modified to a non-empty value. On finish, the entered values and
 * the encoded credentials are written both to the resource group and to the wizard helper. The
 * resource group is shared with the wizard and with the code that opened it.
 */
package com.ibm.rational.rpe.xdc.wizard;

import com.ibm.rational.dataservices.client.util.AuthenticationUtil;
import com.ibm.rational.etl.data.model.ResourceGroup;
import com.ibm.rational.etl.dataextraction.ui.wizards.internal.BaseDataExtractionWizardPage;

import java.io.UnsupportedEncodingException;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class XDCConfigurationPage extends BaseDataExtractionWizardPage {
	
	private Text textURL = null;
	private Text textUser = null;
	private Text textPassword = null;
	/**
	 * Items are indexed 0 None, 1 Basic, 2 Form, and that index is stored as the authentication
	 * type.
	 */
	private Combo authenticationType = null;
	public static final String pageName = "Welcome page"; //$NON-NLS-1$
	private ResourceGroup resourceGrp = null;
	
	 public XDCConfigurationPage(ResourceGroup resourceGrp) {
	    	 super(pageName);
	    	 this.resourceGrp = resourceGrp;
	    }

	 @Override
	 protected PageData collectPageData() {
		// Returns no page data; the values are written out in performPageFinish instead.
		return null;
	}

	    @Override
	    public void createControl(Composite parent) {
	    	 super.createControl(parent);
	    	 
	    	 composite.setLayout(new GridLayout(2, false)); 
	    	 composite.setLayoutData(new GridData(GridData.FILL_BOTH));

	    	 Label lbl = new Label(composite, SWT.NONE);
	    	 lbl.setText("URL"); //$NON-NLS-1$
	    	 lbl.setLayoutData(new GridData(SWT.BEGINNING)); 
	    	 lbl.setEnabled(true);
	    	 textURL = new Text(composite, SWT.BORDER);
	    	 textURL.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    	 // A null group URL is shown as an empty field.
	    	 textURL.setText(resourceGrp.getUrl()!=null? resourceGrp.getUrl():""); //$NON-NLS-1$
	    	 textURL.setEnabled(true);
	    	 textURL.addModifyListener(new ModifyListener() {
				@Override
				public void modifyText(ModifyEvent e) {
					// Any non-empty text, whitespace included, makes the page complete; clearing
					// the field makes it incomplete again.
					XDCConfigurationPage.this.setPageComplete(!textURL.getText().isEmpty());
				}
			 });
             
	    	 lbl = new Label(composite, SWT.NONE);
	    	 lbl.setText("Authentication type"); //$NON-NLS-1$
	    	 authenticationType = new Combo(composite,SWT.READ_ONLY);
	    	 authenticationType.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    	 authenticationType.setItems(new String [] {"None", "Basic", "Form"} ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	    	 authenticationType.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetSelected(SelectionEvent e) {
					int index = authenticationType.getSelectionIndex();
					// Credentials apply only to Basic and Form, so None disables both fields.
					// These fields are assigned later in this method, which works because the
					// listener runs only on a user selection after createControl returns.
					textUser.setEnabled(index != 0);
					textPassword.setEnabled(index != 0);
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
				}
			});
	    	 
	    	 lbl = new Label(composite, SWT.NONE);
	    	 lbl.setText("User"); //$NON-NLS-1$
	    	 lbl.setLayoutData(new GridData(SWT.BEGINNING)); 
	    	 lbl.setEnabled(true);
	    	 textUser = new Text(composite, SWT.BORDER);
	    	 textUser.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    	 textURL.setText(resourceGrp.getUrl()!=null? resourceGrp.getUrl():""); //$NON-NLS-1$
	    	 textUser.setEnabled(false);
	    	
	    	 lbl = new Label(composite, SWT.NONE);
	    	 lbl.setText("Password"); //$NON-NLS-1$
	    	 lbl.setLayoutData(new GridData(SWT.BEGINNING)); 
	    	 lbl.setEnabled(true);
	    	 textPassword = new Text(composite, SWT.BORDER | SWT.PASSWORD);
	    	 textPassword.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    	 textPassword.setText(""); //$NON-NLS-1$
	    	 textPassword.setEnabled(false);
	    	 // A programmatic select does not fire the selection listener, which is why the user
	    	 // and password fields are created disabled to match None.
	    	 authenticationType.select(0);
	    }

    @Override
    protected void enterPage() 
    {
	    // Resets completion on entry, so the URL field must be modified again, even if it was
	    // prefilled, before the page becomes complete.
	    setPageComplete(false); 
    }

    @Override
    public IWizardPage findNextPage() {
		// Index 2 is the first page appended by the base wizard, after the welcome and
		// configuration pages.
		return getWizard().getPages()[2];
	}

    @Override
    protected void initializePage() {
    	setTitle("Base configuration"); //$NON-NLS-1$
    	setDescription("Define the base URL for the resource discovery process and the credentials for accessing protected resources."); //$NON-NLS-1$
    }
  
    @Override
    public void performPageFinish() {
    	//set url , authentication type and authentication 
    	String url = textURL.getText();
    	// Because select(0) runs in createControl, there is always a selection: 0 None, 1 Basic or
    	// 2 Form.
    	int authtype = authenticationType.getSelectionIndex();
    	String user = textUser.getText();
    	String password = textPassword.getText();
    	String authentication = ""; //$NON-NLS-1$
    	try {
			// Credentials are encoded for every type, including None. If encoding fails, the stack
			// trace is printed and the group receives an empty authentication string.
			authentication = AuthenticationUtil.encodeAuthentication(user, password);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	//update resource
    	resourceGrp.setUrl(url);
    	resourceGrp.setAuthentication(authentication);
    	resourceGrp.setAuthtype(authtype);
    	
    	//update helper
    	getWizard().getHelper().setDataSource(resourceGrp);
    	getWizard().getHelper().setDataSourceUrl(textURL.getText());
    	getWizard().getHelper().setUserId(user);
    	getWizard().getHelper().setPassword(password);
		getWizard().getHelper().setAuthenticationType(authtype);
		getWizard().getHelper().setResourceName(resourceGrp.getName()); 
		getWizard().getHelper().setResourceDescription(resourceGrp.getDescription());
     
    }

}
