/*
 * Turns the shared tag chooser into a private one: the scope becomes PRIVATE, and the new-tag
 * button opens the general-tag dialog with its own tooltip. initialize fills the private tag map
 * through populatePrivateTag.
 */
package com.ibm.rdm.ui.tag.widget;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.tag.TagUIMessages;

import java.util.ArrayList;

import org.eclipse.swt.widgets.Composite;

public class ExistingGeneralTagPanel extends ExistingPublicTagPanel {

	/**
	 * Construct the tag chooser panel.
	 */
	public ExistingGeneralTagPanel(Composite parent, Project project,
			ArrayList<Tag> defaultSelectedTags, int style) {
		super(parent, project, defaultSelectedTags, style);
	}

	protected void createSelectionTextBox()
	{
		super.createSelectionTextBox();
		this.createTagButton.setToolTipText(TagUIMessages.TagDialog_New_General_Title);
	}
	
	protected boolean isPrivate() {
		return true;
	}

	protected void populatePrivateTag() {
		ArrayList<Tag> privateTags = TagUtil.getInstance().getPrivateTags(
				currentProject);
		// Clearing first means a repeated initialize leaves only the project's current private
		// tags, keyed by URL string.
		privateTagMap.clear();
		for (Tag tag : privateTags) {
			privateTagMap.put(tag.getURL().toString(), tag);
		}
	}
}
