/*
 * Lets the user pick a repository artifact of one of several content types and embeds it at the
 * caret of the rich-text editor. The inherited run() calls getURI() to show the query dialog,
 * getCommand() wraps the edit from getInsertObject() in an undoable command, and execute() here
 * runs it. A command failure is shown as an error dialog rather than propagating.
 * getInsertObject() chooses the kind of embed from the picked resource's content type and refuses
 * to embed the open document itself or anything EmbedHelper reports as a nested embed.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ResourceQueryUtil;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.ui.dialogs.ResourceQueryDialog;
import com.ibm.rdm.ui.gef.commands.CommandExecutionException;
import com.ibm.rdm.ui.gef.editor.input.EditorInputHelper;
import com.ibm.rdm.ui.gef.palette.PaletteUtil;
import com.ibm.rdm.ui.richtext.commands.InsertObject;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.ex.RichTextExPlugin;
import com.ibm.rdm.ui.richtext.ex.commands.EmbedCollection;
import com.ibm.rdm.ui.richtext.ex.commands.EmbedDiagram;
import com.ibm.rdm.ui.richtext.ex.commands.EmbedRichtext;
import com.ibm.rdm.ui.richtext.ex.commands.EmbedStory;
import com.ibm.rdm.ui.richtext.ex.helpers.EmbedHelper;

import java.util.Arrays;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

public class EmbedDiagramAction   extends InsertImageAction {
	
	public EmbedDiagramAction(IEditorPart editor)
	{
		super(editor);
	}
		
	/**
	 * Only CommandExecutionException is caught; its message is shown under that exception's fixed
	 * error title, and any other exception still propagates.
	 */
	protected void execute(Command command) {
  		try {
  			super.execute(command);
		} 
  		catch(CommandExecutionException ex)
  		{
  			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
  					CommandExecutionException.ERROR_TITLE,
  					ex.getMessage());
  		}
  	}
	
	/**
	 * Rich text, use case, actor and requirement map to EmbedRichtext, collections to
	 * EmbedCollection, stories to EmbedStory, and any other type (including a null one, since
	 * every equals check fails) to EmbedDiagram. The self and cycle checks apply only to the four
	 * rich-text-like types; on either refusal an information dialog is shown and null is returned
	 * to the caller.
	 */
	private static InsertObject getMiniEditForContentURI(URI uri, URI documentUri, FlowLeaf node, int offset) {
		InsertObject retEdit = null;
		String type = EditorInputHelper.getContentType(uri);
		if (MimeTypeRegistry.RICHTEXT.getMimeType().equals(type) ||
				MimeTypeRegistry.USECASE.getMimeType().equals(type) ||
				MimeTypeRegistry.ACTOR.getMimeType().equals(type) ||
				MimeTypeRegistry.REQUIREMENT.getMimeType().equals(type)) {
			//If embedding the current document don't allow it.
			if (uri.equals(documentUri)) {
				MessageDialog.openInformation(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						Messages.RPCBodyEditPolicy_CannotInsertArtifactTitle, 
						Messages.RPCBodyEditPolicy_CannotInsertSelfArtifactMessage);
				return null;
			}
			//If embedding this would cause a cycle in the currently opened document don't allow it.
			else if (EmbedHelper.isDeeplyNestedEmbed(documentUri, uri)) {
				MessageDialog.openInformation(
						PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
						Messages.RPCBodyEditPolicy_CannotInsertArtifactTitle, 
						Messages.RPCBodyEditPolicy_CannotInsertNestedArtifactMessage);
				return null;
			}
			retEdit = new EmbedRichtext(node, offset, uri);
		}	
		else if (MimeTypeRegistry.COLLECTION.getMimeType().equals(type)) {
			retEdit = new EmbedCollection(node, offset, uri);
		}
		else if (MimeTypeRegistry.STORY.getMimeType().equals(type)) {
			retEdit = new EmbedStory(node, offset, uri);
		}
		else {
			retEdit = new EmbedDiagram(node, offset, uri);
		}
		return retEdit;
	}
	
	
	protected IEditorPart getEditorPart() {
		// The cast relies on the action having been built with an editor part, which the
		// constructor's parameter type requires.
		return (IEditorPart)getWorkbenchPart();
	}
	protected InsertObject getInsertObject(FlowLeaf node, int offset, URI uri) {
		// Passes the URI of the editor's own input so getMiniEditForContentURI can tell when the
		// picked artifact is the open document.
		return getMiniEditForContentURI(uri, EditorInputHelper.getURI(getEditorPart().getEditorInput()), node, offset);
	}
	
	/**
	 * Replaces the image picker with a query limited to eleven content types; the picked type then
	 * decides the embed kind in getMiniEditForContentURI, with types outside the named branches
	 * falling through to EmbedDiagram.
	 */
	protected URI getURI() {
		URI uri = null;
		ResourceQueryUtil.ResourceQueryCriteria queryCriteria = ResourceQueryUtil.getInstance().newResourceQueryCriteria();
		queryCriteria.setMimeTypes(Arrays.asList(new String[]{
		    MimeTypeRegistry.SKETCH.getMimeType(),
		    MimeTypeRegistry.STORY.getMimeType(),
		    MimeTypeRegistry.PART.getMimeType(),
		    MimeTypeRegistry.REQUIREMENT.getMimeType(),
		    MimeTypeRegistry.FLOW.getMimeType(),
		    MimeTypeRegistry.PROCESS.getMimeType(),
		    MimeTypeRegistry.USECASE_DIAGRAM.getMimeType(),
		    MimeTypeRegistry.ACTOR.getMimeType(),
		    MimeTypeRegistry.USECASE.getMimeType(),
		    MimeTypeRegistry.RICHTEXT.getMimeType(),
		    MimeTypeRegistry.COLLECTION.getMimeType()
		}));
		
		ResourceQueryDialog dialog = new ResourceQueryDialog(getWorkbenchPart().getSite().getShell(), queryCriteria, false, getDefaultProject());
		dialog.setDefaultSearchFieldText("");
		dialog.setShellText(Messages.EmbedDiagramAction_SelectSingleFile);
		dialog.setSearchFieldLabel(Messages.EmbedDiagramAction_SelectSingleFileLabel);
		dialog.create();
		// Only the first result is used; on cancel uri stays null and getCommand returns null
		// instead of building a command.
		if (dialog.open() == Window.OK) {
			uri = dialog.getResult()[0];
		}
		return uri;
	}

	
	/**
	 * Sets its own id, a diagram icon and labels; the action definition id and disabled icon that
	 * InsertImageAction.init sets are not set here.
	 */
	protected void init() {
		setId("com.ibm.rdm.ui.richtext.ex.embeddiagram"); //$NON-NLS-1$
		setImageDescriptor(PaletteUtil.loadImage(RichTextExPlugin.getDefault().getBundle(), "icons/", "diagramfile")); //$NON-NLS-1$ //$NON-NLS-2$
		setToolTipText(Messages.EmbedDiagramAction_InsertArtifact);
		setText(Messages.EmbedDiagramAction_InsertArtifactWithAccelerator);
	}

}
