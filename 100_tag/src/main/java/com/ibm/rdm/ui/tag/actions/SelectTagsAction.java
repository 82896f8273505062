/*
 * Lets the user choose the full set of tags for a single resource and applies the difference. run
 * opens TagSelectionDialog with the current tags, works out which tags to add and which to remove,
 * and runs one ApplyTagsCommand while resource change events are queued. The queued events are
 * flushed afterwards, even on failure.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.Icons;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.commands.ApplyTagsCommand;
import com.ibm.rdm.ui.tag.dialogs.TagSelectionDialog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

public class SelectTagsAction extends Action {

	
	/**
	 * Both url and project stay null if the resource URL cannot be parsed or the project cannot be
	 * resolved; the error is only logged.
	 */
	private URL url;
	
	private Project project;
	
	/**
	 * Holds the tags the resource had when the dialog opened; after a confirmed run it holds only
	 * the tags that were removed.
	 */
	private List<Tag> currentTags = new ArrayList<Tag>();
	
	public SelectTagsAction(Entry resource, List<Tag> tags) {
		setCurrentTags(tags);
		setToolTipText(TagUIMessages.SelectTagsAction_Select);
		try {
			url = new URL(resource.getResourceUrl());
			project = ProjectUtil.getInstance().getProject(url);
		} catch (Exception e) {
			RDMPlatform.log(RDMPlatform.getPluginId(), e);
		}
	}
	
	public void run() {
		TagSelectionDialog dialog = new TagSelectionDialog(getShell(), project, currentTags,TagUIMessages.SelectTagsAction_Update);
		if (dialog.open() == 0) {
			try {
				
				List<Tag> selectedTags = dialog.getSelectedTags();
				List<Tag> tagsToAdd = new ArrayList<Tag>();
				for (Tag tag : selectedTags) {
					// Tags are compared with equals. For example, with current {A, B} and selected
					// {B, C}, tagsToAdd becomes {C}.
					if (!currentTags.contains(tag)) {
						tagsToAdd.add(tag);
					}
				}
				// This removes the kept tags from currentTags itself, leaving {A} in the example
				// as the tags to remove. Callers should reset the list with setCurrentTags before
				// running the action again.
				currentTags.removeAll(selectedTags);

				try {
					// Events are queued so that listeners get the command's changes together, in
					// the finally block.
					ResourceChangeNotifier.getInstance().queueEvents();
					// When the selection matches the current tags exactly, no command runs.
					if (!tagsToAdd.isEmpty() || !currentTags.isEmpty()) {
						List<URL> list = Arrays.asList(new URL[]{url});
						ApplyTagsCommand command = new ApplyTagsCommand(project, list);
						command.setTagsToAdd(tagsToAdd);
						command.setTagsToRemove(currentTags);
						command.execute();
					}
				} finally {
					ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
	}

	protected Shell getShell() {
		return PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
	}
	
	public ImageDescriptor getDisabledImageDescriptor() {
		return Icons.ADD_TAG_ICON;
	}
	
	public ImageDescriptor getImageDescriptor() {
		return Icons.ADD_TAG_ICON;
	}
	
	public void setCurrentTags(List<Tag> tags){
		// A null list is ignored and keeps the previous tags.
		if(tags!=null){
			currentTags.clear();
			currentTags.addAll(tags);
		}
	}
	
	public List<Tag> getCurrentTags(){
		// Returns the live list, so changes made by the caller or by run show through.
		return currentTags;
	}
}
