/*
 * First wizard page, showing only an introductory label with a title and description and no
 * inputs. It collects no data and always moves on to the configuration page.
 */
package com.ibm.rational.rpe.xdc.wizard;

import com.ibm.rational.etl.dataextraction.ui.wizards.internal.BaseDataExtractionWizardPage;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class XDCWelcomePage extends BaseDataExtractionWizardPage {

	
	
	public static final String pageName = "Welcome page"; //$NON-NLS-1$

	    public XDCWelcomePage() {
	    	 super(pageName);
	    }

	    @Override
	    protected PageData collectPageData() {
		return null;
	}

	    @Override
	    public void createControl(Composite parent) {
	    	// Sets the dialog shell's minimum size to 700 by 250 pixels before the page content is
	    	// built.
	    	parent.getShell().setMinimumSize(700, 250);
	    	 super.createControl(parent);
	    	 
	    	 composite.setLayout(new GridLayout(1, false));
	    	 composite.setLayoutData(new GridData(GridData.FILL_BOTH));

	    	 Label lbl = new Label(composite, SWT.NONE);
	    	 lbl.setText("This wizard will guide you through the process of REST resource discovery."); //$NON-NLS-1$
	    	 lbl.setLayoutData(new GridData(SWT.BEGINNING)); 
	    	 lbl.setEnabled(true);
	    }

	    @Override
	    protected void enterPage() 
	    {
	    }

	    @Override
	    public IWizardPage findNextPage() {
			// Index 1 is the configuration page, added second in XDCWizard.addPages.
			return getWizard().getPages()[1];
		}

	    @Override
	    protected void initializePage() {
	    	setTitle("Welcome"); //$NON-NLS-1$
	    	setDescription("This wizard will help you discover the REST resource."); //$NON-NLS-1$
	    }
	  

	    @Override
	    public void performPageFinish() {
	    }
}
