/*
 * Binds each link wizard extension's configuration element to the LinkWizardContribution list that
 * multiValuedElement builds from its linkWizardContribution entries, which the registry returns
 * per context tree.
 */
package com.ibm.rdm.ui.gef.linking;

import com.ibm.rdm.ui.gef.extensions.ExtensionBinding;

import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

public class LinkWizardBinding extends
		ExtensionBinding.ContextBased<LinkWizardContribution> {

	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.gef.extensions.ExtensionBinding#bindTo(org.eclipse.core.runtime.IConfigurationElement)
	 */
	@Override
	protected List<LinkWizardContribution> bindTo(IConfigurationElement config) {
		return multiValuedElement("linkWizardContribution" , LinkWizardContribution.class); //$NON-NLS-1$
	}

}
