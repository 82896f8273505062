/*
 * Opens a tag selection dialog for the repository entries in the current selection and applies the
 * tags the user picks. calculateEnabled adapts the selection to Entry objects, switches the label
 * and the multiSelect flag by how many there are, and enables the action only when the first
 * entry's project grants either save permission. run reads the multiSelect value left by that
 * check: for one entry the dialog starts from the entry's current tags and the result can add or
 * remove tags, while for several it starts empty and only adds. The changes are applied by one
 * ApplyTagsCommand while resource change events are held back.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.Icons;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.commands.ApplyTagsCommand;
import com.ibm.rdm.ui.tag.dialogs.TagSelectionDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPart;

/**
 * The Action to trigger the Tag Selection Dialog.
 * 
 */
public class SelectTagsSelectionAction extends SelectionAction {

	public final static String ID = "rdm.ui.tag.selectTags"; //$NON-NLS-1$
	/**
	 * Looked up from the first selected entry each time run executes.
	 */
	protected Project project;
	/**
	 * Written by calculateEnabled and read by run; when nothing is selected it keeps its previous
	 * value.
	 */
	protected boolean multiSelect = false;

	public SelectTagsSelectionAction(IWorkbenchPart part,
			ISelectionProvider selectionProvider) {
		super(part);
		setId(ID);
		setSelectionProvider(selectionProvider);
		setText(TagUIMessages.SelectTagsSelectAction_Name);
		setToolTipText(TagUIMessages.SelectTagsSelectAction_Name);
		setImageDescriptor(Icons.BROWSE_TAG_ICON);
	}

	protected boolean calculateEnabled() {
		List<Entry> resources = getResources();

		// With zero entries neither branch runs, so the label and multiSelect stay as they were.
		if (resources.size() == 1) {
			multiSelect = false;
			setText(TagUIMessages.SelectTagsSelectAction_Name);
			setToolTipText(TagUIMessages.SelectTagsSelectAction_Name);
		} else if (resources.size() > 1) {
			multiSelect = true;
			setText(TagUIMessages.ApplyTagsAction_Name);
			setToolTipText(TagUIMessages.ApplyTagsAction_Name);
		}

		if (!resources.isEmpty()) {
			// Only the first entry is checked, so with entries from several projects the first
			// entry's project alone decides.
			if (canCreateTag(resources.get(0)))
				return true;
		}
		return false;
	}

	/**
	 * Returns true if the current user can create a tag on the specified
	 * resource.
	 */
	private boolean canCreateTag(Entry resource) {
		Project project = RepositoryList
				.getInstance()
				.findRepositoryForResource(resource.getUrl())
				.getProject(resource.getProjectName());
		// Either permission is enough; a null project gives false.
		if (project != null)
			if (project
					.getPermission(
							"com.ibm.rrs.saveResource").getIsAllowed() || project.getPermission("com.ibm.rrs.savePrivateTag").getIsAllowed()) //$NON-NLS-1$
				return true;

		return false;
	}

	protected List<Entry> getResources() {
		List selection = getSelectedObjects();
		List<Entry> resources = new ArrayList<Entry>();
		for (int i = 0; i < selection.size(); i++) {
			// Every selected object is cast to IAdaptable, and objects that do not adapt to Entry
			// are dropped, so the result can be shorter than the selection.
			IAdaptable adaptable = (IAdaptable) selection.get(i);
			Entry resource = adaptable.getAdapter(Entry.class);
			if (resource != null) {
				resources.add(resource);
			}
		}
		return resources;
	}

	public void run() {
		List<Entry> resources = getResources();

		if (!resources.isEmpty()) {

			// The first entry's project is used for the dialog and for tagging all selected
			// resources.
			Entry entry = resources.get(0);
			project = RepositoryList.getInstance().findRepositoryForResource(
					entry.getUrl()).getProject(entry.getProjectName());
			List<Tag> currentTags;
			String title;
			if (!multiSelect) {
				currentTags = TagUtil.getInstance().getTagsForResource(project,
						entry.getUrl().toString());
				title = TagUIMessages.SelectTagsAction_Update;

			} else {
				// An empty starting list means nothing is preselected and every chosen tag counts
				// as one to add.
				currentTags = new ArrayList<Tag>();
				title = TagUIMessages.ApplyTagsDialog_title;
			}
			TagSelectionDialog dialog = new TagSelectionDialog(Display
					.getDefault().getActiveShell(), project, currentTags, title);
			if (dialog.open() == Dialog.OK) {
				try {
					List<Tag> selectedTags = dialog.getSelectedTags();
					List<URL> urls = new ArrayList<URL>();
					for (int i = 0; i < resources.size(); i++)
						urls.add(resources.get(i).getUrl());

					// determine the tags to add, and the tags to remove
					List<Tag> tagsToAdd = new ArrayList<Tag>();
					// Example: current tags {A, B} and selected {B, C} give tagsToAdd {C}.
					for (Tag tag : selectedTags) {
						if (!currentTags.contains(tag))
							tagsToAdd.add(tag);
					}
					// This turns currentTags into the removal list; in the example above it
					// becomes {A}.
					currentTags.removeAll(selectedTags);

					try {
						// defer notification to listeners until the commands are done
						ResourceChangeNotifier.getInstance().queueEvents();
						
						// The command is skipped when the selection matches the current tags
						// exactly.
						if (!tagsToAdd.isEmpty() || !currentTags.isEmpty()) {
							ApplyTagsCommand command = new ApplyTagsCommand(
									project, urls);
							command.setTagsToAdd(tagsToAdd);
							// Do not allow multiselect to remove tags.
							if (!multiSelect)
								command.setTagsToRemove(currentTags);
							command.execute();
						}
					}
					finally {
						// Runs in finally so queued events are delivered even if the command
						// throws.
						ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
					}

				} catch (Exception e) {
					// Errors are only printed; the user sees no message.
					e.printStackTrace();
				}
			}
		}
	}

}
