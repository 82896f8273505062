/*
 * Holds the single registry that reads link wizard contributions from extensions of
 * com.ibm.rdm.ui.gef.linking through LinkWizardBinding.
 */
package com.ibm.rdm.ui.gef.linking;

import com.ibm.rdm.ui.gef.extensions.ExtensionPointRegistry;

public class LinkWizardRegistry extends ExtensionPointRegistry<String, LinkWizardContribution> {
	
	static final LinkWizardRegistry INSTANCE = new LinkWizardRegistry();
	
	private LinkWizardRegistry() {
		init(newBindingConfig("com.ibm.rdm.ui.gef.linking", LinkWizardBinding.class));
	}



}
