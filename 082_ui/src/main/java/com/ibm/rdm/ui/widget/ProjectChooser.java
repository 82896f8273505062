/*
 * Shows the current project as "repository name, slash constant, project name" in a folder-chooser
 * style row, and its browse button opens a project selection dialog. If no repository is
 * configured, the button first prompts for one. The chosen project is stored with setProject,
 * which also refreshes the shown value and the tooltip.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.core.util.RDMConstants;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.ProjectSelectionDialog;
import com.ibm.rdm.ui.dialogs.RepositoryDialogChecker;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;

/**
 * Show a label and value for the project and provide a button that pops up a dialog to 
 * choose a project.
 */
public class ProjectChooser extends FolderChooser {
	Project project;
	/**
	 * Passed to the selection dialog on each click; set it before the button is pressed.
	 */
	private boolean filterByPermission = false;
	
	public ProjectChooser(Composite parent, int style, int labelWidth, Project project) {
		this(parent, style, labelWidth, project, true);
	}
	
	public ProjectChooser(Composite parent, int style, int labelWidth, Project project, boolean isEnabled) {
		super(parent, style, labelWidth, ""); //$NON-NLS-1$
		setLabelValue(RDMUIMessages.ProjectChooser_project);
		chooserButton.setText(""); //$NON-NLS-1$
		chooserButton.setImage(Icons.BROWSE_PROJECT_ICON.createImage());
		// A disabled button leaves the project fixed at the value given here.
		chooserButton.setEnabled(isEnabled);
		
		this.project = project;
		if (this.project != null) {
			setResourceValue(getProjectDisplayName());
		}
	}
	
	@Override
	protected SelectionListener getButtonSelectionListener() {
		SelectionListener selectionListener = new SelectionAdapter() {
			
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				super.widgetSelected(e);
				
				if (RepositoryList.getInstance().getRepositories().size() == 0)  //If there are no repositories configured, prompt the user with a dialog
					RepositoryDialogChecker.showRepositoryDialog(getShell());

				// Checked again because the repository dialog may have added a repository; if
				// there is still none, no selection dialog opens.
				if (RepositoryList.getInstance().getRepositories().size() != 0) {

					ProjectSelectionDialog dialog = new ProjectSelectionDialog(getShell(),project,filterByPermission);
					if (dialog.open() == Window.OK) {
						// Compared by identity, so only a different Project object triggers
						// setProject.
						if (project != dialog.getProject())
							setProject(dialog.getProject());
					}

				}
			}
			
		};
		return selectionListener;
	}
	
	public void setProject(Project project) {
		
		this.project = project;
		// A null project clears the tooltip but leaves the previously shown value in place.
		if (this.project != null) {
		    String displayName = getProjectDisplayName();
			setResourceValue(displayName);
			setToolTipText(displayName);
		}
		else setToolTipText(""); //$NON-NLS-1$

	}
	
	public Project getProject() {
		return project;
	}

	protected String getProjectDisplayName() {
		// Assumes project is non-null; callers in this class check for null first.
		return project.getRepository().getName() + RDMConstants.FORWARD_SLASH + project.getName();
	}
	
	public void setFilterByPermission(boolean filterByPermission) {
		this.filterByPermission = filterByPermission;
	}
}
