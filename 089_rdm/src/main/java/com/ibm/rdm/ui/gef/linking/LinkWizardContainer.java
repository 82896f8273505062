package com.ibm.rdm.ui.gef.linking;

import org.eclipse.jface.wizard.IWizardContainer2;

/**
 * Facade on top of wizard dialog for information gathering link wizard
 */
public interface LinkWizardContainer extends IWizardContainer2 {

	/**
	 * Shared, mutable link data that pages update as the user works.
	 */
	public LinkInfo getLinkInfo();

}
