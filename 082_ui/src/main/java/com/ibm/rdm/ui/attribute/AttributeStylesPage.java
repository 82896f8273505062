/*
 * Provides a wizard page that starts incomplete and then follows the completion state reported by
 * each panel change event. Its control is a one-column grid composite, passed to
 * createAttributeGroupsPanel before setControl registers it.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class AttributeStylesPage extends WizardPage implements PanelChangeListener {

	/**
	 * Creates a new attribute styles wizard page.
	 */
	public AttributeStylesPage() {
		super("Attribute Styles Page"); //$NON-NLS-1$
		setTitle(RDMUIMessages.AttributeStylesPage_title); 
		setDescription(RDMUIMessages.AttributeStylesPage_description); 
		// Starts incomplete, so the wizard cannot advance or finish until a panel change event
		// reports completion.
		setPageComplete(false);
	} 
	
	/* (non-Javadoc)
	 * @see com.ibm.rdm.ui.widget.PanelChangeListener#panelChanged(com.ibm.rdm.ui.widget.PanelChangeEvent)
	 */
	public void panelChanged(PanelChangeEvent event) {
		// Mirrors the event's state each time, so a later incomplete event makes the page
		// incomplete again.
		setPageComplete(event.isComplete());
	}
	/* (non-Javadoc)
	 * @see org.eclipse.jface.wizard.WizardPage#setVisible(boolean)
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	/**
	 * Create the page contents.
	 * 
	 * @param parent org.eclipse.swt.widgets.Composite
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		// Fills the parent cell in both directions, but takes extra space only horizontally.
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		composite.setLayout(new GridLayout());

		createAttributeGroupsPanel(composite);
		
		// JFace requires createControl to register the page's top-level control this way.
		setControl(composite);
	}

	/**
	 * Create the attribute groups widgets.
	 * @param parent  org.eclipse.swt.widgets.Composite
	 */
	protected void createAttributeGroupsPanel(Composite parent) {
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.IDialogPage#dispose()
	 */
	@Override
	public void dispose() {
		super.dispose();
	}
	
}
