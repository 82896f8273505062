/*
 * Extends text paste with clipboard images and with keeping element ids from a cut. run() uploads
 * image-only clipboard contents through ImageDataUploadWizard and inserts the returned URL through
 * doRun(); all other contents go to the inherited paste. When the contents carry ids,
 * createCopier() drops each copied id already used in the editor's resource.
 * getObjectInsertionEdits() gives an empty target block the cut block's id when that id is free.
 */
package com.ibm.rdm.ui.richtext.ex.actions;

import com.ibm.rdm.gef.text.AppendableCommandStack;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.richtext.model.BlockEntity;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowLeaf;
import com.ibm.rdm.richtext.model.RichtextPackage;
import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.richtext.actions.PasteTextAction;
import com.ibm.rdm.ui.richtext.commands.AppendableEditCommand;
import com.ibm.rdm.ui.richtext.commands.CopyContents;
import com.ibm.rdm.ui.richtext.commands.InsertImage;
import com.ibm.rdm.ui.richtext.commands.MiniEdit;
import com.ibm.rdm.ui.richtext.commands.RemoveRange2;
import com.ibm.rdm.ui.richtext.ex.Messages;
import com.ibm.rdm.ui.richtext.ex.commands.ChangeIDEdit;
import com.ibm.rdm.ui.upload.ImageDataUploadWizard;

import java.net.URL;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.ImageTransfer;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.ui.IWorkbenchPart;

public class RPCPasteTextAction extends PasteTextAction
{
	public RPCPasteTextAction(IWorkbenchPart part) 
	{
		super(part);
	}

	/**
	 * A non-empty selection is removed first and executed at once so the selection collapses to
	 * the insertion point. If the removal cannot execute, nothing is pasted.
	 */
	protected void doRun(URL imageUrl)
	{		
		SelectionRange range = getSelectionRange();
				
		AppendableEditCommand cmd = new AppendableEditCommand(Messages.RPCPasteTextAction_Paste);
		cmd.setUndoRange(range);
		
		boolean commandExecuted = false; 
		if(!range.isEmpty())
		{
			RemoveRange2 remove = new RemoveRange2((FlowLeaf) range.begin.part.getModel(), range.begin.offset,
                (FlowLeaf) range.end.part.getModel(), range.end.offset);
			cmd.appendEdit(remove);
			if (!cmd.canExecute())
				return;
			
			execute(cmd);
			commandExecuted = true;
			
			range = getSelectionRange();
			// After the removal the selection must be collapsed, since its begin is where the
			// image goes.
			assert range.isEmpty();
		}
		
		//insert the image
		InsertImage image = new InsertImage((FlowLeaf) range.begin.part.getModel(), 
				range.begin.offset, URI.createURI(imageUrl.toString()));
		cmd.appendEdit(image);
		
		// Without a removal the command runs once; otherwise the already executed command, now
		// holding the image edit as well, is handed to the command stack's executePending.
		if (!commandExecuted) {
			execute(cmd);
		}
		else {
			((AppendableCommandStack)getCommandStack()).executePending(cmd);
		}
	}
	
	/**
	 * Applies only to single-block contents that carry ids, and only when the caret leaf is empty.
	 * Example: a whole paragraph was cut (so its old block got a new UUID), then pasted into an
	 * empty paragraph; the cut id is no longer found in the resource, so a ChangeIDEdit gives it
	 * to the current block.
	 */
	protected MiniEdit[] getObjectInsertionEdits(CopyContents contents, SelectionRange range) {
		MiniEdit[] objectInsertionEdits = super.getObjectInsertionEdits(contents, range);
		
		if(contents.isIntraBlock())
		{
			if(contents.hasIDs())
			{
				FlowLeaf currentLeaf = (FlowLeaf) range.begin.part.getModel();
				FlowContainer currentBlock = currentLeaf.getContainingBlock();
				if(currentLeaf.getTextLength() == 0)
				{
					String id = contents.getFullBlock().getId();
					IWorkbenchPart part = getWorkbenchPart();
					EditModel editModel = part.getAdapter(EditModel.class);
					if(editModel != null)
					{
						Resource resource = editModel.getResource();
						EObject eObject = resource.getEObject(id);
						// The id is also treated as free when the lookup finds a BlockEntity whose
						// own id differs from the looked-up string.
						if(eObject == null || (eObject instanceof BlockEntity && 
								!id.equals(((BlockEntity)eObject).getId())))
						{
							//give the current block the id of the copied block first

							ChangeIDEdit edit = new ChangeIDEdit((BlockEntity)currentBlock,id);
							// The id change goes first so it runs before the inherited insertions,
							// which keep their order shifted by one place.
							MiniEdit[] newEdits = new MiniEdit[objectInsertionEdits.length +1];
							newEdits[0] = edit;
							System.arraycopy(objectInsertionEdits, 0, newEdits, 1, objectInsertionEdits.length);
							objectInsertionEdits = newEdits;
						}
					}
				}
			}
		}
		
		return objectInsertionEdits;		
	}
	
	protected boolean hasValidTransfer() 
	{
		// Also valid when the clipboard holds only an image; the temporary clipboard is disposed
		// in finally even if the query throws.
		if( super.hasValidTransfer() )
		{
			return true;
		}
		else
		{
			Clipboard cb = new Clipboard(null);
			try 
			{
				return cb.getContents(ImageTransfer.getInstance()) != null;
			}
			finally 
			{
				cb.dispose();
			}
		}
	}
	
	public void run()
	{
		Clipboard cb = new Clipboard(null);
		
		if( shouldUploadImage(cb) )
		{
			ImageData data = (ImageData)cb.getContents(ImageTransfer.getInstance());
			// The upload wizard gets the selected leaf parts as its selection; a null URL leaves
			// the document unchanged.
			IStructuredSelection selection = new StructuredSelection(getSelectionRange().getLeafParts());
			URL imageUrl = ImageDataUploadWizard.upload(data,selection);
			
			if (imageUrl != null)
				doRun(imageUrl); 
		}
		else
		{			
			super.run();
		}

		cb.dispose();
	}
	
	/**
	 * Uploads only when there is image data, no plain text and getHtmlElements yields null or an
	 * empty list; an image that comes with text is pasted by the inherited text path.
	 */
	protected boolean shouldUploadImage(Clipboard cb)
	{
		boolean hasImage = cb.getContents(ImageTransfer.getInstance()) != null;
		boolean hasString = cb.getContents(TextTransfer.getInstance()) != null;
		
		List<BlockEntity> htmlElements = getHtmlElements();
		
		if(hasImage)
		{
			if(!hasString && (htmlElements == null || htmlElements.size() <= 0) )
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	protected EcoreUtil.Copier createCopier(CopyContents contents) 
	{
		// Falls back to the inherited copier when the contents carry no ids or no edit model or
		// resource is available.
		if(contents.hasIDs())
		{
			IWorkbenchPart part = getWorkbenchPart();
			EditModel editModel = part.getAdapter(EditModel.class);
			if(editModel != null)
			{
				final Resource resource = editModel.getResource();
				if(resource != null)
				{
					return new EcoreUtil.Copier()
					{
						protected void copyAttribute(EAttribute eAttribute,EObject eObject,EObject copyEObject) 
						{
							// Only the id attribute is filtered; every other attribute is copied
							// normally.
							if(RichtextPackage.Literals.FLOW_TYPE__ID.equals(eAttribute))
							{
								String id = (String)eObject.eGet(eAttribute);
								if( id != null )
								{
									EObject eID = resource.getEObject(id);
									if(eID != null)
									{
										if(eID instanceof BlockEntity)
										{
											// The id already names a block in the document, so it
											// is left unset on the copy rather than duplicated.
											if(id.equals(((BlockEntity)eID).getId()))
											{
												//the id is already used by a block in the document, so drop it
												return;
											}
										}
										else
										{
											// An id that resolves to an object that is not a block
											// also counts as in use and is dropped.
											return;
										}
									}
								}
							}
							
							super.copyAttribute(eAttribute, eObject, copyEObject);
						}
					};
				}
			}
		}
		
		return super.createCopier(contents);
	}
	
}
