package com.ibm.rdm.ui.gef.linking;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;

public class LinkWizard extends Wizard {

    @Override
	public final boolean canFinish() {
		return internalGetContainer().canFinish();
	}

	@Override
	public final void createPageControls(Composite pageContainer) {
		// The margins must be cleared before the pages are created inside the container.
		internalGetContainer().fixPageContainerLayout(pageContainer);
		super.createPageControls(pageContainer);
	}

	@Override
	public LinkWizardContainer getContainer() {
		return (LinkWizardContainer) super.getContainer();
	}
	
	/**
	 * Requires the container to be a LinkWizardDialog; any other container throws
	 * ClassCastException.
	 */
	LinkWizardDialog internalGetContainer() {
		return (LinkWizardDialog) super.getContainer();
	}

	/**
	 * Finishing needs no further work; the collected link info is read by the caller.
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish() {
		return true;
	}

}
