/*
 * Wizard page that lets the user pick a destination folder in a repository project, and falls back
 * to a default requirements folder. The chooser's modify listener reports every change through
 * setSelectedFolder, which also raises the folderSelected flag. getSelectedFolder uses that flag
 * to tell a page that was never touched from one that was touched but reported no folder. Only in
 * the untouched case does it look up the default-named folder under the project root, and create
 * it if it is absent.
 */
package com.ibm.rdm.integration.ui.wizards;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.integration.ui.Activator;
import com.ibm.rdm.integration.ui.Messages;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.ui.widget.FolderChooser;

import java.io.IOException;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class FolderSelectionPage extends WizardPage {

	public static final String PAGE_NAME = "FolderSelection"; //$NON-NLS-1$

	private Repository repository = null;

	private FolderChooser folderChooser;

	/**
	 * Becomes true once the chooser fires a change, even if the folder it reported was null.
	 */
	private boolean folderSelected;
	
	private FolderTag folder;
	
	private String projectName;

	public FolderSelectionPage(Repository repository, String projectName) {
		super(PAGE_NAME, Messages.FolderPage_title, null);
		setDescription(Messages.FolderPage_description);
		this.repository = repository;
		this.projectName = projectName;
	}

	public void createControl(Composite parent) {

		Composite composite = new Composite(parent, SWT.BORDER);
		composite.setLayout(new GridLayout());

		// A temporary GC measures the folder label in the dialog font so the chooser can size its
		// label column. It is disposed right away because a GC holds native resources.
		GC gc = new GC(parent);
		gc.setFont(JFaceResources.getDialogFont());
		int currentLabel = gc.textExtent(Messages.FolderPage_folder).x;
		gc.dispose();

		folderChooser = new FolderChooser(composite, SWT.NONE, currentLabel, "", false); //$NON-NLS-1$
		GridData gridData = new GridData(SWT.FILL,SWT.FILL,true,false);
		gridData.horizontalSpan = 2;
		folderChooser.setLayoutData(gridData);
		folderChooser.setRepository(repository);
		folderChooser.setProjectName(projectName);
		// Replaces the empty initial value with the default folder name.
		folderChooser.setResourceValue(Messages.FolderPage_requirements_folder_name);
		folderChooser.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				
				// Null or empty text is replaced with the select-location prompt before the folder
				// is read.
				if (folderChooser.getResourceValue() == null
						|| folderChooser.getResourceValue().length() <= 0){
					folderChooser.setResourceValue(Messages.FolderPage_select_location);
				}

				setSelectedFolder(folderChooser.getFolder());
				
			}
			
		});
		
		setControl(composite);
	}

	private void setSelectedFolder(FolderTag folder){
		this.folderSelected = true;
		this.folder = folder;
	}
	
	/**
	 * If the user changed the chooser and it reported null, this returns null and makes no
	 * default. If the lookup finds nothing and creation fails, the IOException is logged and null
	 * is returned. Because folderSelected is still false, the next call then tries the lookup
	 * again.
	 */
	public FolderTag getSelectedFolder(){
		
		// Need to create default folder in case page has been visited and nothing selected (the default)
		if(folder == null && !folderSelected) {
		
			Project project = Factory.createProject(repository, projectName);
			FolderTag root = FolderUtil.getRootProjectFolder(project);
			this.folder = FolderUtil.findFolder(project, root, Messages.FolderPage_requirements_folder_name);
			
			if (folder == null) {
				try {
					// The new folder takes the default name and description and is scoped to
					// projectName.
					FolderTag requirementsFolder = new FolderTag(null, Tag.Term.FOLDER, projectName, Messages.FolderPage_requirements_folder_name,
							Messages.FolderPage_requirements_folder_description);
					folder = FolderUtil.createFolder(project, requirementsFolder);
				} catch (IOException e) {
					RDMPlatform.log(Activator.getPluginId(), e);
				}
			} 
		}
		return this.folder;
	}
	
}
