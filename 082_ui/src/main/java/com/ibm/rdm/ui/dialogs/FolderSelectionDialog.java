/*
 * Wraps an ExistingFolderPanel tree in a status dialog so the user can pick a folder in a
 * repository, or within one project. The constructors only store the repository, the project and
 * the showProjects flag. createDialogArea builds the panel, and initialize then pushes the
 * project, repository, default URI and hidden URLs into it. For that reason, setSelectedURI and
 * setHiddenUrls take effect only if called before the dialog area is created. Panel change events
 * enable or disable OK. The getters delegate to the panel, so they are valid only after the panel
 * exists.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.widget.ExistingFolderPanel;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.net.URL;
import java.util.ArrayList;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.StatusDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class FolderSelectionDialog extends StatusDialog {

	protected ExistingFolderPanel panel;
	protected Repository defaultRepository;

	protected URI defaultSelectedURI;
	protected Project project;
	/**
	 * URLs the panel is told to hide. Empty by default and replaced wholesale by setHiddenUrls.
	 */
	protected ArrayList<URL> hiddenUrls = new ArrayList<URL>();

	protected boolean showProjects = true;

	public FolderSelectionDialog(Shell parentShell, Project project) {
		// The project form hides the project level (showProjects false) and stores the project
		// after the delegating constructor returns.
		this(parentShell, project.getRepository(), false);
		this.project = project;
	}

	FolderSelectionDialog(Shell parentShell, Repository repository,
			boolean showProjects) {
		super(parentShell);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		defaultRepository = repository;
		setTitle(RDMUIMessages.FolderSelectionDialog_title);
		setStatusLineAboveButtons(false);
		this.showProjects = showProjects;
	}

	public FolderSelectionDialog(Shell parentShell, Repository repository) {
		this(parentShell, repository, true);
	}

	@Override
	protected Control createDialogArea(Composite composite) {
		createWorkArea(composite);
		applyDialogFont(composite);
		// Must follow createWorkArea, because initialize writes into the panel created there.
		initialize();

		return composite;
	}

	@Override
	protected Point getInitialSize() {
		// Fixed starting size of 400 by 450 pixels.
		return new Point(400, 450);
	}

	public URI getSelectedURI() {
		return panel.getSelectedURI();
	}

	public void setSelectedURI(URI uri) {
		// Only stored here. It reaches the panel in initialize, so a later call does not change
		// the displayed selection.
		defaultSelectedURI = uri;
	}

	public String getSelectResourceName() {
		return panel.getResourceName();
	}

	public ArrayList<Tag> getSelectedTags() {
		return panel.getSelectedTags();
	}

	public FolderTag getNearestSelectedFolder() {
		return panel.getNearestSelectedFolder();
	}

	protected void initialize() {

		panel.setProject(project);
		panel.setRepository(defaultRepository);
		panel.setDefaultSelectedURI(defaultSelectedURI);
		panel.setHiddenUrls(hiddenUrls);
	}

	protected void createWorkArea(Composite composite) {

		panel = new ExistingFolderPanel(composite, SWT.NONE, showProjects) {
			// Hooks a double-click on the repository tree so that it presses OK, but only when
			// something is selected and the panel reports itself complete.
			@Override
			protected void initializeControls() {
				/* handle double click on tree as the ok action */
				repositoryTreeViewer.getTree().addMouseListener(
						new MouseAdapter() {
							@Override
							public void mouseDoubleClick(MouseEvent e) {
								if (repositoryTreeViewer.getTree()
										.getSelection().length > 0
										&& isComplete()) {
									FolderSelectionDialog.this.okPressed();
								}
							}
						});
			}
		};

		panel.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				// OK tracks the panel's completeness on each change event.
				getButton(IDialogConstants.OK_ID).setEnabled(event.isComplete());
			}
		});
	}

	/**
	 * Create Ok and Cancel buttons
	 */
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				false);
		createButton(parent, IDialogConstants.CANCEL_ID,
				IDialogConstants.CANCEL_LABEL, false);
		// OK starts disabled until the panel reports completion. It is also made the default
		// button, so Enter triggers it.
		getButton(IDialogConstants.OK_ID).setEnabled(false);
		getShell().setDefaultButton(getButton(IDialogConstants.OK_ID));
	}

	public void setHiddenUrls(ArrayList<URL> hiddenUrls) {
		this.hiddenUrls = hiddenUrls;
	}
}
