/*
 * Wizard page for editing an attribute group style resource: it lays out a group panel, a style
 * panel and a save button. The page listens to both panels, so their completeness decides whether
 * the page is complete. setAttributeGroupStyleURL loads the resource through AttributeUtil and
 * hands that one resource to both panels, so edits in either land in the same model; createControl
 * must have run first so the panels exist. Saving writes the resource and logs an IOException
 * instead of reporting it to the user.
 */
package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.document.AttributeUtil;
import com.ibm.rdm.emf.resource.attribute.style.AttributeGroupStyleResource;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.attributegrouplist.AttributeGroupsComposite;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.io.IOException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class AttributeGroupPage extends WizardPage implements PanelChangeListener {

	private AttributeGroupPanel attributeGroupPanel;
	private AttributeStylePanel attributeStylePanel;
	
	private URL attributeGroupStyleURL;
	private AttributeGroupStyleResource attributeGroupStyleResource;
	
	private AttributeGroupsComposite parent;
	private Project project;
	
	/**
	 * Minimum column width passed to both panels.
	 */
	private static final int MIN_COLUMN_WIDTH = 135;

	public AttributeGroupPage(AttributeGroupsComposite parent, Project project) {
		super("Attribute Group Page"); //$NON-NLS-1$
		setTitle(RDMUIMessages.AttributeGroupPage_title); 
		setDescription(RDMUIMessages.AttributeGroupPage_description); 
		// The page starts complete; after that, panelChanged sets it to whatever the latest panel
		// event reports.
		setPageComplete(true);
		this.parent = parent;
		this.project = project;
	}

	public void panelChanged(PanelChangeEvent event) {
		setPageComplete(event.isComplete());
	}
	
	public void setVisible(boolean visible) {
		super.setVisible(visible);
	}
	
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent,SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		composite.setLayout(new GridLayout());
		createAttributeGroupPanel(composite);
		createAttributeStylePanel(composite);
		createSaveButton(composite);
		setControl(composite);
	}

	protected void createAttributeGroupPanel(Composite parent) {
		attributeGroupPanel = new AttributeGroupPanel(null,parent,MIN_COLUMN_WIDTH,project);
		attributeGroupPanel.addPanelListener(this);
	}	

	protected void createAttributeStylePanel(Composite parent) {
		attributeStylePanel = new AttributeStylePanel(null,parent,MIN_COLUMN_WIDTH);
		attributeStylePanel.addPanelListener(this);
	}	

	private void createSaveButton(Composite composite) {
		Button saveButton = new Button(composite, SWT.PUSH);
		saveButton.setText(RDMUIMessages.AttributeGroupPage_save); 
		GridData gd = new GridData(SWT.BEGINNING,SWT.BEGINNING,false,false,4,1);
		gd.widthHint=50;
		saveButton.setLayoutData(gd);
		
		saveButton.addSelectionListener(new SelectionListener() {

			public void widgetDefaultSelected(SelectionEvent e) {
			}

			// Unlike saveAttributeGroupStyleResource, the button only writes the resource and does
			// not refresh the parent composite; the resource exists only after
			// setAttributeGroupStyleURL has run.
			public void widgetSelected(SelectionEvent e) {
				try {
					attributeGroupStyleResource.save(null);
				} catch (IOException ex) {
					RDMPlatform.log(RDMUIPlugin.getPluginId(),ex);
				}
			}});
	}

	public void dispose() {
		// Listeners are removed before super.dispose, so the panels no longer call back into this
		// page.
		attributeGroupPanel.removePanelListener(this);
		attributeStylePanel.removePanelListener(this);		
		super.dispose();
	}

	public void setAttributeGroupStyleURL(URL attributeGroupStyleURL) {
		this.attributeGroupStyleURL = attributeGroupStyleURL;
		// The URL is converted to an EMF URI from its string form.
		URI attributeGroupStyleURI = URI.createURI(attributeGroupStyleURL.toString());
		attributeGroupStyleResource = AttributeUtil.getInstance().getAttributeGroupStyleResource(attributeGroupStyleURI);
		attributeGroupPanel.inputChanged(attributeGroupStyleResource);
		attributeStylePanel.inputChanged(attributeGroupStyleResource);
	}

	public void saveAttributeGroupStyleResource() {
		try {
			attributeGroupStyleResource.save(null);
			// parent.populateResults runs only when a parent composite exists and the save did not
			// throw.
			if (parent != null) {
				parent.populateResults();
			}
		} catch (IOException e) {
			RDMPlatform.log(RDMUIPlugin.getPluginId(),e);
		}
	}
}
