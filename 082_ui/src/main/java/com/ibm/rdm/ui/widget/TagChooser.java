/*
 * Tag picker row built on AbstractResourceChooser, with a read-only text field that shows the
 * selection and an icon-only browse button. setProject takes the repository from the project,
 * enables the button only when there is a project, and drops selected tags that belong elsewhere.
 * The button checks the repository, then the project, then whether the repository can be reached,
 * before opening a dialog for public tags. Pressing OK replaces the tag list and the displayed
 * text.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.tag.Icons;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.dialogs.TagSelectionDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

public class TagChooser extends AbstractResourceChooser {
	private Repository repository; 
	private Project project;
	private List<Tag> tags= new ArrayList<Tag>();
	
	public TagChooser(Composite parent, int style, int labelWidth, 
			Project project) {
		super(parent, style, labelWidth,""); //$NON-NLS-1$
		setProject(project);
		setLabelValue(RDMUIMessages.TagChooser_tags);
		chooserButton.setText(""); // $NON-NLS-1$
		chooserButton.setImage(Icons.BROWSE_TAG_ICON.createImage());
		Color bg = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
		Color fg = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GRAY);
		resourceText.setBackground(bg);
		resourceText.setForeground(fg);
		setFieldEditable(false);
		setResourceValue(TagUIMessages.TagChooser_no_tags_selected_label);
	}

	public void setRepository(Repository repo) {
		if (repo == null)
			return;
	}

	protected SelectionListener getButtonSelectionListener() {
		SelectionListener selectionListener = new SelectionAdapter() {

			// The checks run in order, and only the first failing one shows its message; the
			// dialog opens only after all of them pass.
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				
				if (repository == null)
				{
					showErrorMessage(RDMUIMessages.TagChooser_add, RDMUIMessages.TagChooser_add_desc);
				} else if (project == null )
				{
					showErrorMessage(RDMUIMessages.TagChooser_select, RDMUIMessages.TagChooser_select_desc);
				}
				else if (isRepositoryAccessible(repository.getUrl()))
				{
					TagSelectionDialog dialog = new TagSelectionDialog(
							getShell(), project, getTags(),
							TagUIMessages.TagSelectionDialog_Shared_Title,
							Tag.Scope.PUBLIC);
					if (dialog.open() == Dialog.OK) {
						tags = dialog.getSelectedTags();
						setResourceValue(dialog.getSelectedTagsResourceName());
					}
				}
			}
		};

		return selectionListener;
	}

	/**
	 * setTags may store null, so the list is recreated here and callers never get null.
	 */
	public List<Tag> getTags() {
		if (tags == null) {
			tags = new ArrayList<Tag>();
		}
		return tags;
	}

	/**
	 * A null project disables the button but keeps the repository from the earlier project.
	 */
	public void setProject(Project project) {
		this.project = project;
		if (this.project != null)
		{
			repository = this.project.getRepository();
		}
		
		if (this.project != null) {
			this.setButtonEnabled(true);
		} else {
			this.setButtonEnabled(false);
		}
		validateTags();
	}

	public void setTags(List<Tag> tags) {
		this.tags = tags;
	}
	
	/**
	 * Only the first tag is compared with the current project name and repository. On a mismatch,
	 * or with no project, the whole list is cleared and the label reset.
	 */
	public void validateTags() {
		if ((tags!= null) && !tags.isEmpty()) {
			// check that tag is from current project and repository
			Tag tag= tags.get(0);
			if ((project == null) || !tag.getProjectName().equals(project.getName())
					|| !tag.getRepository().equals(repository)) {
				tags.clear();
				setResourceValue(TagUIMessages.TagChooser_no_tags_selected_label);
			}
		}
	}
}
