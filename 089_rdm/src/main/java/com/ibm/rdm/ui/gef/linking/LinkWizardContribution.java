/*
 * Models one linkWizardContribution extension element: its name is read when init runs, its wizard
 * class is instantiated from the wizard attribute on each createLinkWizard call, and its icon
 * comes from the icon24 attribute.
 */
package com.ibm.rdm.ui.gef.linking;

import com.ibm.rdm.ui.gef.extensions.ModeledConfigurationElement;

import java.net.URL;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.jface.resource.ImageDescriptor;

public class LinkWizardContribution extends ModeledConfigurationElement {

	String name;

	public LinkWizard createLinkWizard() throws CoreException {
		return (LinkWizard) config.createExecutableExtension("wizard");
	}
	
	public ImageDescriptor getIcon() {
		URL url = getResourceFromAttribute("icon24");
		// An icon that cannot be resolved gives null, and the dialog then uses a blank default.
		if (url == null) {
			return null;
		}
		return ImageDescriptor.createFromURL(url);
	}
	
	public String getName() {
		return name;
	}
	
	@Override
	protected void init(IConfigurationElement config) {
		super.init(config);
		name = config.getAttribute("name");
	}
}
