/*
 * Copies one selected Comment to the system clipboard in three flavours at once: the editor's rich
 * text form, plain text and HTML. run() gets the comment's body through toBody, which parses the
 * comment's stored text as rich text XML in getRtResource. It then copies the whole body, from its
 * first leaf to the end of its last. calculateEnabled enables the action only for a selection of
 * exactly one Comment, and the unchecked casts in getComment rely on that.
 */
package com.ibm.rdm.commenting.actions;

import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.ui.RDMCommentsPlugin;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.richtext.model.ex.util.RichExtensionsXMLProcessor;
import com.ibm.rdm.ui.richtext.Messages;
import com.ibm.rdm.ui.richtext.RichTextTransfer;
import com.ibm.rdm.ui.richtext.actions.CopyTextAction;
import com.ibm.rdm.ui.richtext.commands.CopyContents;
import com.ibm.rdm.ui.richtext.commands.SmartCopier;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.gef.ui.actions.SelectionAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.HTMLTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

public class CommentCopyAction extends SelectionAction {

	public CommentCopyAction(IWorkbenchPart part) {
		super(part);
	}

	/**
	 * Uses the id of the workbench's standard Copy action and the shared copy icons, both enabled
	 * and disabled.
	 */
	@Override
	protected void init() {
		setText(Messages.CopyTextAction_Copy_Text);
		setToolTipText(Messages.CopyTextAction_Copy_Tip);
		setId(ActionFactory.COPY.getId());
		ISharedImages sharedImages = PlatformUI.getWorkbench().getSharedImages();
		setImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_COPY));
		setDisabledImageDescriptor(sharedImages
				.getImageDescriptor(ISharedImages.IMG_TOOL_COPY_DISABLED));
	}

	/**
	 * Casts without checking, so it is only valid while calculateEnabled holds, that is, with
	 * exactly one Comment selected.
	 */
	private Comment getComment() {
		IStructuredSelection structuredSelection = (IStructuredSelection) getSelection();
		return (Comment) structuredSelection.getFirstElement();
	}
	
	@Override
	public void run() {
		
		Body body = toBody();
		
		StringBuilder text = new StringBuilder();
				
		// Appends the characters from offset 0 up to the body's length, which is the full plain
		// text of the comment.
		body.getText(text, 0, body.getTextLength());
		String plainText = text.toString();

		// Offset 0 in the first leaf and the end leaf's size as the end offset make the copy span
		// the entire body.
		FlowLeaf beginLeaf = body.getFollowingLeafNode(true, true);
		int beginOffset = 0;
		FlowLeaf endLeaf = body.getPrecedingLeafNode(true, true);
		int endOffset = endLeaf.size();

		// The first copy keeps its enclosing block and becomes the rich text flavour; the copier
		// is then reused for the HTML flavour.
		SmartCopier smartCopier = new SmartCopier(beginLeaf, beginOffset, endLeaf, endOffset);
		CopyContents contents = smartCopier.copy();
		// the HTML flavour is copied without the enclosing block
		smartCopier.setRequiresBlock(false);
		String html = CopyTextAction.getTextAsHtml(smartCopier.copy().getFullBlock());
		
		// The data and transfer arrays are parallel: contents goes with RichTextTransfer,
		// plainText with TextTransfer and html with HTMLTransfer, pairing each value with the
		// transfer at the same index.
		Clipboard clipboard = new Clipboard(null);
		clipboard.setContents(
				new Object[] {contents, plainText, html},
				new Transfer[] {RichTextTransfer.getInstance(), TextTransfer.getInstance(), HTMLTransfer.getInstance()});
		clipboard.dispose();

	}

	/**
	 * Decodes the comment's text as UTF-8 and loads it with the rich extensions XML processor; on
	 * an IOException it logs the error and returns null.
	 */
	private Resource getRtResource() {
		Comment comment = getComment();
		org.eclipse.emf.common.util.URI resourceURI = comment.getGroup().resourceURI;
		RichExtensionsXMLProcessor processor = new RichExtensionsXMLProcessor();
		Resource rtResource = null;
		try {
			rtResource = processor.load(new ByteArrayInputStream(comment.text.getBytes("UTF-8")), null);
		} catch (IOException e) {
			RDMPlatform.log(RDMCommentsPlugin.getPluginId(), e);
			return null;
		}
		// Gives the parsed resource the URI of the comment group's resource.
		rtResource.setURI(resourceURI);
		return rtResource;
	}
	
	/**
	 * Expects the resource's first root to hold a Text as its first child, and returns that Text's
	 * body.
	 */
	public Body toBody() {
		EObject richDocument = getRtResource().getContents().get(0);
		Text text = (Text) richDocument.eContents().get(0);
		return text.getBody();
	}

	@Override
	protected boolean calculateEnabled() {
		boolean enabled = false;
		ISelection selection = getSelection();
		if ((selection instanceof IStructuredSelection)
				&& (((IStructuredSelection) selection).size() == 1)) {
			Object firstSelection = ((IStructuredSelection) getSelection())
					.getFirstElement();
			if (firstSelection instanceof Comment) {
				enabled = true;
			}
		}
		return enabled;
	}

}
