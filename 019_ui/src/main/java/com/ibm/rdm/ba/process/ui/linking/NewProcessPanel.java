/*
 * Placeholder panel for creating a new process. Its constructor keeps none of the description,
 * repository or folder arguments, and every query reports incomplete, failed creation or null.
 */
package com.ibm.rdm.ba.process.ui.linking;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.widget.Panel;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.widgets.Composite;

public class NewProcessPanel extends Panel {

	public NewProcessPanel(Composite parent, int style,
			String defaultLinkDescription, Repository repository,
			FolderTag defaultFolder) {
		super(parent, style);
	}

	@Override
	public boolean isComplete() {
		return false;
	}

	public void init() {
		
	}

	/**
	 * Always false, so the new-resource path in LinkToSubprocessDialog records nothing.
	 */
	public boolean createNewResource() {
		return false;
	}

	public URI getNewURI() {
		return null;
	}

	public Repository getRepository() {
		return null;
	}

}
