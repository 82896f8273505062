/*
 * Lets the user choose a project through an ExistingProjectPanel in a status dialog. It can
 * restrict the list to projects where saving resources is allowed. The constructor picks the
 * default project's repository, or the default repository when no project is given.
 * createDialogArea builds the panel, then initialize sets the repository and preselects the
 * default project. OK follows the panel's completeness, and getProject reads the panel's current
 * project.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.Resource;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.widget.ExistingProjectPanel;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ProjectSelectionDialog extends StatusDialog {

	ExistingProjectPanel panel;
	Project project;
	Repository repository;
	boolean filterByCreatePermission=false;

	public ProjectSelectionDialog(Shell parentShell, Project defaultProject, boolean filterByCreatePermission) {
		super(parentShell);

		this.project = defaultProject;
		this.filterByCreatePermission=filterByCreatePermission;

		// With no default project, the repository list's default repository is used.
		if (project == null)
			repository = RepositoryList.getInstance().getDefaultRepository();
		else
			repository = project.getRepository();

		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle(RDMUIMessages.ProjectSelectionDialog_title);
		setStatusLineAboveButtons(false);
	}

	@Override
	protected Control createDialogArea(Composite composite) {
		createWorkArea(composite);
		applyDialogFont(composite);
		initialize();

		return composite;
	}

	@Override
	protected Point getInitialSize() {
		return new Point(400, 450);
	}

	protected void createWorkArea(Composite composite) {

		panel = new ExistingProjectPanel(composite, project, SWT.NONE) {
			@Override
			protected boolean doShowProject(Resource resource) {
				// When filtering is off, every project the panel offers is shown.
				if (ProjectSelectionDialog.this.filterByCreatePermission) {
					return canCreateInProject(resource);
				} else
					return true;
			}
			
			private boolean canCreateInProject(Resource resource) {
				String projectName = resource.getProjectName();
				// Resolves the resource's project by name in the resource's own repository, then
				// shows it only if the "com.ibm.rrs.saveResource" permission is allowed.
				Project project = resource.getRepository().getProject(projectName);
				return project.getPermission("com.ibm.rrs.saveResource").getIsAllowed();
			}
		};
		
		panel.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				getButton(IDialogConstants.OK_ID).setEnabled(event.isComplete());
			}
		}); 
	}

	protected void initialize() {
		panel.setRepository(repository);
		// The default project is preselected by a URI built from its URL string. When there is no
		// project, nothing is preselected.
		if (project != null)
			panel.setDefaultSelectedURI(URI.createURI(project.getURL().toString()));
	}

	public Project getProject() {
		return panel.getCurrentProject();
	}

	/**
	 * Create Ok and Cancel buttons
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL, false);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		// OK stays disabled until the panel reports a complete selection, and is made the default
		// button for Enter.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		getShell().setDefaultButton(getButton(IDialogConstants.OK_ID));

	}

}
