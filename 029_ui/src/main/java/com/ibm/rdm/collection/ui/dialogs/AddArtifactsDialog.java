/*
 * Dialog in which the user picks repository resources to add to a collection. It opens a
 * CollectionArtifactsPanel for the collection's project that excludes resources already in the
 * collection by their revision-free URLs. The panel turns OK on or off through
 * updateOKButtonState, and okPressed copies the selected URIs so callers can read them from
 * getCollectionURIs after the dialog closes.
 */
package com.ibm.rdm.collection.ui.dialogs;

import com.ibm.rdm.collection.Artifact;
import com.ibm.rdm.collection.ArtifactCollection;
import com.ibm.rdm.collection.ui.CollectionUIMessages;
import com.ibm.rdm.collection.ui.CollectionUIPlugin;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ListIterator;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog enabling users to select artifacts for adding to a collection
 * 
 *
 */
public class AddArtifactsDialog extends Dialog {
	
	private ArtifactCollection collection;
	private CollectionArtifactsPanel panel;
	private URI[] uris;

	public AddArtifactsDialog(Shell parent, ArtifactCollection collection) {
		super(parent);
		this.collection = collection;		
	}

	/**
	 * Derives the project from the URL of the resource holding the collection, so the collection
	 * must belong to a resource; a malformed URL is logged and yields null.
	 */
	private Project getProject(){
		URI uri = collection.eResource().getURI();
		Project project = null;
		try {
			project = ProjectUtil.getInstance().getProject(new URL(uri.toString()));
		} catch (MalformedURLException e) {
			RDMPlatform.log(CollectionUIPlugin.getPluginId(), CollectionUIMessages.AddArtifactsDialog_Could_Not_Load_Project, e, IStatus.ERROR);
			return null;
		}
		return project;
	}
	
	/**
	 * Get URLs for all of the resources that have already been added to the collection
	 */
	protected URL[] getExistingResources(){
		EList<Artifact> artifacts = collection.getArtifacts();
		URL[] urls = new URL[artifacts.size()];
		int i = 0;
		for(ListIterator<Artifact> iter = artifacts.listIterator(); iter.hasNext();){
			Artifact artifact = iter.next();
			URI uri = artifact.getUri();
			int index = uri.toString().indexOf("?revision"); //$NON-NLS-1$
			if(index > -1){
				uri = URI.createURI(uri.toString().substring(0, index));
			}
			// A URI that is not a valid URL leaves a null slot, and the array keeps the artifact
			// list's length.
			try {
				urls[i] = new URL(uri.toString());
			} catch (MalformedURLException e) {
			}
			i++;
		}
		return urls;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite)super.createDialogArea(parent);
		Label label = new Label(composite, SWT.NONE);
		label.setText(CollectionUIMessages.AddArtifactsDialog_Select_Artifacts_To_Include);
		// getProject is called twice here, so the URL lookup and any error log happen twice.
		panel = new CollectionArtifactsPanel(composite, SWT.NONE, getProject(), getExistingResources(), this);
		panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		panel.setProject(getProject());
		return composite;
	}
	
	protected void configureShell(final Shell shell) {
		super.configureShell(shell);
		shell.setSize(300, 400);
		shell.setText(CollectionUIMessages.AddArtifactsDialog_Select_Artifacts);
	}		
	
	protected int getShellStyle() {
  		return super.getShellStyle() | SWT.RESIZE;
    }
	
	/**
	 * Selection is read before super.okPressed closes the dialog and disposes the panel.
	 */
	protected void okPressed() {
		uris = panel.getCollectionURIs();
		super.okPressed();
	}
	
	/**
	 * Null until OK is pressed, and stays null after cancel.
	 */
	public URI[] getCollectionURIs(){
		return uris;
	}
	
	void updateOKButtonState(boolean enabled) {
		getButton(IDialogConstants.OK_ID).setEnabled(enabled);		
	}
	
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// OK starts disabled because nothing is selected yet; the panel enables it later.
		updateOKButtonState(false);
	}
}
