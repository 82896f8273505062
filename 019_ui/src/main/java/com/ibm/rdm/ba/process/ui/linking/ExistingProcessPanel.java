/*
 * Placeholder SWT composite for choosing an existing process: it draws nothing, ignores every
 * setter and listener, and reports no selection or repository.
 */
package com.ibm.rdm.ba.process.ui.linking;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import org.eclipse.emf.common.util.URI;
import org.eclipse.swt.widgets.Composite;

public class ExistingProcessPanel extends Composite {

	public ExistingProcessPanel(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * Always null, so LinkToSubprocessDialog.performLinkToExistingResource returns false and
	 * builds no FinalStateInfo.
	 */
	public URI getSelectedURI() {
		return null;
	}

	public Repository getRepository() {
		return null;
	}

	public void setRepository(Repository defaultRepository) {
		
	}

	public void setDefaultSelectedURI(final URI defaultExistingLinkURI) {
		
	}

	public void addPanelListener(final PanelChangeListener panelChangeListener) {
		
	}

}
