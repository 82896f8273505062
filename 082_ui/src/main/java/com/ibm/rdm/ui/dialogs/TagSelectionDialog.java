/*
 * Folder-selection dialog adapted to pick tags for one project. Its work area is a tag panel: the
 * general panel when private tags are allowed, otherwise the public one, and the title follows the
 * same flag. The panel's change events enable OK only when the panel reports itself complete, and
 * initialize loads the repository, project, default URI and current tags into it.
 */
package com.ibm.rdm.ui.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.widget.ExistingGeneralTagPanel;
import com.ibm.rdm.ui.widget.ExistingPublicTagPanel;
import com.ibm.rdm.ui.widget.PanelChangeEvent;
import com.ibm.rdm.ui.widget.PanelChangeListener;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class TagSelectionDialog extends FolderSelectionDialog {
	protected Project project;


	protected ArrayList<Tag> tags;
	protected boolean allowPrivateTags = false;


	public TagSelectionDialog(Shell parent, Project project, ArrayList<Tag> tags) {
		// Defaults to shared tags only: the public tag panel and the shared title.
		this(parent, project, tags, false);
	}


	public TagSelectionDialog(Shell parent, Project project, ArrayList<Tag> tags, boolean allowPrivateTags) {
		// The repository is taken from the project, so the project must be non-null.
		super(parent, project.getRepository());
		this.project = project;
		this.tags = tags;
		this.allowPrivateTags = allowPrivateTags;
		setTitle(allowPrivateTags ? TagUIMessages.TagSelectionDialog_Global_Title : TagUIMessages.TagSelectionDialog_Shared_Title);
	}


	protected void initialize() {
		panel.setRepository(defaultRepository);
		panel.setProject(project);
		panel.setDefaultSelectedURI(defaultSelectedURI);
		// The tags list given to the constructor is handed to the panel as its initial selection.
		panel.setSelectedTags(tags);
	}


	protected void createRepositoryControl(Composite composite) {
		// do not show repository widget
	}


	protected void initializeControls() {
		// nothing to do as there is no repository widget
	}


	/**
	 * The panel is built here, so initialize can only run after the work area has been created.
	 */
	protected void createWorkArea(Composite composite) {

		if (allowPrivateTags) {
			panel = new ExistingGeneralTagPanel(composite, project, SWT.NONE);
		}
		else {
			panel = new ExistingPublicTagPanel(composite, project, SWT.NONE);
		}


		panel.addPanelListener(new PanelChangeListener() {
			public void panelChanged(PanelChangeEvent event) {
				// OK follows the panel's completeness on every change event, so it can also be
				// turned off again.
				getButton(IDialogConstants.OK_ID).setEnabled(event.isComplete());
			}
		});

	}


}
