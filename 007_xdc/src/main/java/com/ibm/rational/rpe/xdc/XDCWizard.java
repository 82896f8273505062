/*
 * Resource discovery wizard that shows a welcome page, then a configuration page bound to the
 * given resource group, then the pages added by the base resource wizard. Both custom pages
 * navigate by fixed indexes into this page order.
 */
package com.ibm.rational.rpe.xdc;

import com.ibm.rational.etl.data.model.ResourceGroup;
import com.ibm.rational.etl.dataextraction.ui.wizards.ResourceWizard;
import com.ibm.rational.etl.dataextraction.ui.wizards.internal.BaseDataExtractionWizardPage;
import com.ibm.rational.rpe.xdc.wizard.XDCConfigurationPage;
import com.ibm.rational.rpe.xdc.wizard.XDCWelcomePage;

import org.eclipse.jface.wizard.IWizardPage;

public class XDCWizard extends ResourceWizard {

	private ResourceGroup resourceGrp = null;
	
	public XDCWizard(ResourceGroup grp) {
		super(grp);
		resourceGrp = grp;
	}
	  
	@Override
	public void addPages() {
		BaseDataExtractionWizardPage  page = null ;
		page = new XDCWelcomePage();
		addPage(page) ;
		addLastPage(page) ;
		
		page = new XDCConfigurationPage(resourceGrp);
		addPage(page);
		addLastPage(page) ;
		
		// Runs last so the base wizard's pages come after indexes 0 and 1; the configuration page
		// moves on to index 2.
		super.addPages();
	}
	
    public IWizardPage getStartingPage()
    {
	    // Index 0 is the welcome page, added first in addPages.
	    return getPages()[0] ;
    }
}
