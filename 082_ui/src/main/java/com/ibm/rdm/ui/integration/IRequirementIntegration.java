package com.ibm.rdm.ui.integration;

import com.ibm.rdm.repository.client.query.model.Entry;

import java.util.List;

import org.eclipse.swt.widgets.Shell;

/**
 * Base interface that must be implemented by all integration plugins
 * 
 */
public interface IRequirementIntegration {
	/**
	 * The flag is a boxed Boolean, so callers may pass null as well as true or false.
	 */
	public void manageRequirements(Shell parentShell, List<Entry> entries, Boolean connectionToBeImported);	
	public void manageRequirements(Shell parentShell, List<Entry> selectedRequirements);
}
