/*
 * First page of the upload chooser, offering two radio buttons: upload a single file or upload an
 * archive. Selecting one installs a wizard node whose getWizard builds a new UploadWizard or
 * UploadArchiveWizard and initialises it with the selection held by the owning
 * UploadResourceWizard. The page is then marked complete, and WizardSelectionPage moves on to the
 * chosen nested wizard's pages. getSelection casts the owning wizard, so the page works only
 * inside an UploadResourceWizard.
 */
package com.ibm.rdm.ui.wizards;

import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;

public class UploadResourcePage extends WizardSelectionPage {

	protected UploadResourcePage(String pageName) {
		super(pageName);
	}
	
	/**
	 * Uses the page name "Upload" and sets the chooser's own title and description.
	 */
	protected UploadResourcePage() {
		this("Upload");
		setTitle(RDMUIMessages.UploadWizardResourcePage_Title);
		setDescription(RDMUIMessages.UploadWizardResourcePage_Description);
	}	

	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		container.setLayout(new GridLayout());

		createUploadResourcePanel(container);
		setControl(container);

		PlatformUI.getWorkbench().getHelpSystem().setHelp(container, RDMUIPlugin.UPLOAD_TO_SERVER_CSH);
	}

	protected void createUploadResourcePanel(Composite container) {

		Composite pane = new Composite(container, SWT.LEFT);
		GridLayout dl =new GridLayout(2,false); 
		pane.setLayout(dl); 
		pane.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
	

		// A single GridData is shared by both radio buttons; spanning the two columns puts each
		// button on its own row.
		GridData buttonGridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
		buttonGridData.horizontalSpan = 2;
		buttonGridData.grabExcessHorizontalSpace = true;

		Button b = new Button(pane, SWT.RADIO);
		b.setText(RDMUIMessages.UploadResourcePage_upload_file);
		b.setLayoutData(buttonGridData);
		b.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				// Default selection goes through the same handler as a normal click.
				widgetSelected (e);
			}
			public void widgetSelected(SelectionEvent e) {
				final Button button = (Button)e.getSource();
				// SWT also fires a selection event on the radio button being deselected, so only
				// the newly selected button replaces the node.
				if(button.getSelection()){
					setSelectedNode(new IWizardNode(){
						public void dispose() { }
						public Point getExtent() {return null;}
						// Each call builds a fresh UploadWizard with no workbench, seeded with the
						// outer wizard's selection.
						public IWizard getWizard() {
							UploadWizard uploadWizard = new UploadWizard();
							uploadWizard.init(null, UploadResourcePage.this.getSelection());
							return uploadWizard;
						}
						public boolean isContentCreated() {
							return false;
						}
					});
					// Once either option is chosen, the page stays complete; nothing sets it back
					// to incomplete.
					setPageComplete(true);
				}
			}
		});
		
		
		b = new Button(pane, SWT.RADIO);
		b.setText(RDMUIMessages.UploadResourcePage_upload_archive);
		b.setLayoutData(buttonGridData);
		b.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected (e);
			}
			public void widgetSelected(SelectionEvent e) {
				final Button button = (Button)e.getSource();
				if(button.getSelection()){
					setSelectedNode(new IWizardNode(){
						public void dispose() { }
						public Point getExtent() {return null;}
						public IWizard getWizard() {
							UploadArchiveWizard uploadWizard = new UploadArchiveWizard();
							uploadWizard.init(null, UploadResourcePage.this.getSelection());
							return uploadWizard;
						}
						public boolean isContentCreated() {
							return false;
						}
					});
					setPageComplete(true);
				}
			}
		});
	}
	
	/**
	 * Returns the selection that UploadResourceWizard stored in its init.
	 */
	public IStructuredSelection getSelection(){
		return ((UploadResourceWizard)getWizard()).getSelection();
	}
}
