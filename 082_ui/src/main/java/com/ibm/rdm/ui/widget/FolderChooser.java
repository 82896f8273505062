/*
 * A chooser field whose button opens a folder selection dialog for a repository, or for one named
 * project in it when projects are hidden, and which remembers the chosen folder tag. Callers set
 * the repository URL and project name first, because the button will not open the dialog until
 * they are present and the repository is reachable. setFolder shows a loading text while a
 * background job walks the folder's parents to build a slash-separated path, which it posts back
 * to the UI thread. validateFolder drops the folder when it no longer matches the repository or
 * project.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.ui.Icons;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.dialogs.FolderSelectionDialog;

import java.net.URL;
import java.util.ArrayList;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Browse and select a folder
 *
 */
public class FolderChooser extends AbstractResourceChooser {
	protected URL repositoryURL;
	protected String projectName;
	/**
	 * When false, the dialog is bound to projectName and the button is enabled only while a
	 * non-empty project name is set.
	 */
	protected boolean showProjects = true;

	private FolderTag folder;
	
	public static final String RESOURCE_PATH = "resources/rdm/"; //$NON-NLS-1$

	public FolderChooser(Composite parent, int style, int labelWidth) {
		this(parent, style, labelWidth, null);
	}

	/**
	 * With projects hidden, the button starts disabled because no project name is set yet. The
	 * text field gets fixed white and dark-gray colors, and the button shows an icon instead of
	 * text.
	 */
	public FolderChooser(Composite parent, int style, final int labelWidth, final String defaultFolder, boolean isShowProjects) {
		super(parent, style, labelWidth, defaultFolder);
		showProjects = isShowProjects;
		if (!showProjects) {
			setButtonEnabled(false);
		}
		Color bg =  Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		Color fg =  Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		resourceText.setBackground(bg);
		resourceText.setForeground(fg);
		setLabelValue(RDMUIMessages.FolderChooser_folder);
		chooserButton.setText(""); //$NON-NLS-1$
		chooserButton.setImage(Icons.BROWSE_FOLDER_ICON.createImage());
	}

	public FolderChooser(Composite parent, int style, final int labelWidth, final String defaultFolder) {
		this(parent, style, labelWidth, defaultFolder, true);
	}
	
	
	public void setRepository(Repository repo) {
		// A null repository is ignored and any earlier URL is kept.
		if (repo == null)
			return;
		setRepositoryURL(repo.getUrl());
	}

	public void setRepositoryURL(URL repositoryURL) {
		this.repositoryURL = repositoryURL;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
		// Only toggles the button when projects are hidden; with projects shown, the button is
		// left as it was.
		if (!showProjects) {
			if ( this.projectName != null && this.projectName.length() > 0) {
				setButtonEnabled(true);
			}
			else {
				setButtonEnabled(false);
			}
		}
	}
	
	public void setFolder(final FolderTag folder) {
		this.folder = folder;
		if (this.folder != null) {
			// The placeholder shows at once while the path is computed off the UI thread; a null
			// folder leaves the displayed text as it is.
			setResourceValue(RDMUIMessages.FolderChooser_Loading_Folder_Path);
			Job job = new Job("Get Folder Label") { //$NON-NLS-1$
				
				protected IStatus run(IProgressMonitor monitor) {
					ArrayList<FolderTag> folders = new ArrayList<FolderTag>();
					folders.add(folder);
					FolderTag parent = folder.getParent();
					while (parent != null) {
						folders.add(parent);
						parent = parent.getParent();
					}
					StringBuffer sb = new StringBuffer();
					// folders runs from the chosen folder up to the topmost parent. Starting at
					// size-2 skips that topmost entry and walks back down. For c under b under
					// root, folders is [c, b, root] and the text becomes "b/c". A folder with no
					// parent yields an empty string.
					for (int j = folders.size()-2; j>-1; j--) {
						FolderTag folderPath = folders.get(j);
						if (sb.toString().length() > 0) {
							sb.append("/"); //$NON-NLS-1$
						}
						sb.append(folderPath.getName());
					}
					String result = sb.toString();
					// Widgets may only be touched on the UI thread, so the result is handed over
					// with asyncExec.
					Display.getDefault().asyncExec(new Runnable() {
						public void run() {
							setResourceValue(result);
						}
					});
					return Status.OK_STATUS;
				}
			};
			job.schedule();
		}
	}

	protected SelectionListener getButtonSelectionListener() {
		SelectionListener selectionListener = new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				
				// The checks run in order: a repository URL must be set, then, with projects
				// hidden, a project name, then the repository must be accessible. Each failure
				// returns without opening the dialog, and only the first two show a message here.
				if (repositoryURL == null) {	
					showErrorMessage(RDMUIMessages.FolderChooser_add_repo,
							RDMUIMessages.FolderChooser_add_repo_description);
					return;
				} else if (!showProjects
						&& (projectName == null || projectName.length() < 1)) {

					showErrorMessage(RDMUIMessages.FolderChooser_select_project,
							RDMUIMessages.FolderChooser_select_project_description);
					return;
				} else if (repositoryURL == null || !isRepositoryAccessible(repositoryURL)) {
					return;
				}
			
				FolderSelectionDialog dialog = null;
				// With projects shown, the dialog covers the whole repository; otherwise it is
				// scoped to a project object built from the repository and projectName.
				if (showProjects) {
					dialog = new FolderSelectionDialog(
							getShell(),
							com.ibm.rdm.repository.client.utils.RepositoryList
									.getInstance().findRepository(
											repositoryURL.toString()));
				} else {
					dialog = new FolderSelectionDialog(
							getShell(),
							com.ibm.rdm.repository.client.impl.Factory
									.createProject(
											com.ibm.rdm.repository.client.utils.RepositoryList
													.getInstance()
													.findRepository(
															repositoryURL
																	.toString()),
											projectName));
				}
				// Preselects the current folder so that reopening the dialog starts from it.
				if (folder != null) {
					dialog.setSelectedURI(URI.createURI(folder.getURL()
							.toString()));
				}
				if ( dialog.open() == Window.OK) {
					// Cancelling keeps the previous folder and text.
					folder = dialog.getNearestSelectedFolder();
					resourceText.setText( dialog.getSelectResourceName());
				}
			}
			
		};
		return selectionListener;
	} 
	
	/**
	 * Validate that the folder is in line with any repository or project name changes
	 */
	public void validateFolder() {
		// The folder is cleared if none is set, or if its repository URL or project name differs
		// from the current ones. The field then shows the no-folder label when projects are shown,
		// or the root-folder label when they are hidden. A matching folder is kept unchanged.
		if (folder == null || !folder.getRepository().getUrl().equals(repositoryURL) || !folder.getProjectName().equals(projectName)) {
			folder = null;
			if (showProjects) {
				setResourceValue(RDMUIMessages.FolderChooser_no_folder_label);
			} else {
				setResourceValue(RDMUIMessages.FolderChooser_root_folder_label);
			}
		}
	}

	public FolderTag getFolder() {
		return folder;
	}
}
