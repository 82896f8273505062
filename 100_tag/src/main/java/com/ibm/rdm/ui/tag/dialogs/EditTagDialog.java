package com.ibm.rdm.ui.tag.dialogs;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.ui.tag.TagUIMessages;

import org.eclipse.swt.widgets.Shell;

/**
 * 
 * This is the edit dialog for tag. It is a child class of the NewPublicTagDialog.
 * We reuse layout from NewPublicTagDialog so the implementation is very simple.
 * Just validate the tag name and update the name and description field based on
 * the tag passed in.
 */
public class EditTagDialog extends NewPublicTagDialog
{
	protected Tag tag;

	/**
	 * @param parentShell
	 */
	public EditTagDialog(Shell parentShell, Project project, Tag tag)
	{
		super(parentShell, project, tag.getScope());
		this.tag = tag;		
		setTitle(TagUIMessages.EditTagDialog_title);
	}
	
	protected boolean tagNameExists(String tagName)
	{
		// Keeping the tag's own current name is not treated as a clash, so an unchanged name
		// passes validation without the overwrite question.
		return tag.getName().equals(tagName) ? false : super.tagNameExists(tagName);
	}	
	
	protected void initializeValues()
	{
		// Called from createDialogArea before the text controls exist, so the controls start with
		// the existing name and description.
		this.tagName = tag.getName();
		this.tagDescription = tag.getDescription();
	}
	


}
