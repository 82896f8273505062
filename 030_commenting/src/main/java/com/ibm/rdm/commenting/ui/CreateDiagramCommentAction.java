/*
 * Adds a comment to a resource. run uses the editor's comments sidebar when the editor adapts to
 * one; otherwise it opens a CreateCommentDialog listing the project's users and builds the comment
 * from the dialog's result. In both cases the location id comes from SidebarContentComposite.
 * commentAdded reports whether the last run produced a comment.
 */
package com.ibm.rdm.commenting.ui;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentsList;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.widget.SidebarContentComposite;

import java.net.URL;
import java.util.Arrays;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.IEditorPart;

/**
 * Performs the Add Comment action on a diagram.
 */
public class CreateDiagramCommentAction extends Action
{

	/**
	 * The action id
	 */
	public static String ID = "com.ibm.rdm.commenting.creatediagramcomment"; //$NON-NLS-1$

	private URL resourceURL;

	private URI resourceURI;

	private IEditorPart editorPart;

	private boolean commentAdded;
	
	public CreateDiagramCommentAction(URL resourceURL, IEditorPart editorPart)
	{
		this.resourceURL = resourceURL;
		// The URL is converted to an EMF URI once here; only the dialog path uses it, when it
		// creates the comment.
		this.resourceURI = URI.createURI(resourceURL.toString(), true);
		this.editorPart = editorPart;
	}

    public String getId()
    {
        return ID;
    }
    
	@Override
	public void run()
	{
		Comment comment = null;
		
		
		// Create the sidebar comment if the sidebar is active, dialog otherwise
		CommentsSidebarSection section = editorPart.getAdapter(CommentsSidebarSection.class);
		// Sidebar path: the composite creates the comment itself, and a null result leaves
		// commentAdded false.
		if (section != null)
		{
			CommentSidebarComposite content = section.getContent();
			comment = content.createCommentFor(SidebarContentComposite.getArtifactLocationId());
		}
		else
		{
			// Dialog path: the project found from the resource URL supplies the users the dialog
			// offers.
			Project project = ProjectUtil.getInstance().getProject(resourceURL);
			CreateCommentDialog createCommentDialog = new CreateCommentDialog(editorPart.getSite().getShell(), Arrays.asList(project.getUsers()), editorPart);
			int result = createCommentDialog.open();
			// Cancelling the dialog leaves comment null, so no comment is recorded as added.
			if(result == Dialog.OK) {
				comment = CommentsList.createComment(resourceURI, SidebarContentComposite.getArtifactLocationId(), createCommentDialog.getComment());
			}
		}
		
		// Overwritten on every run, so it describes only the most recent run.
		commentAdded = (comment != null);
	}
	
	/**
	 * Returns true if a comment was added as a result of having run (called) this action.
	 */
	public boolean commentAdded()
	{
		return commentAdded;
	}

}
