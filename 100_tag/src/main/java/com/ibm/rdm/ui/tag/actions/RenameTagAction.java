/*
 * Starts in-place renaming of the focused tag in a tag viewer. It opens a text direct-edit editor
 * over the TagFigure, prefilled with the tag's current name and drawn in the figure's font. A
 * validator rejects names that TagUtil considers invalid.
 */
package com.ibm.rdm.ui.tag.actions;

import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.gef.contexts.NoContextTextDirectEditManager;
import com.ibm.rdm.ui.tag.TagUIMessages;
import com.ibm.rdm.ui.tag.editparts.TagPart;
import com.ibm.rdm.ui.tag.editparts.TagViewer;
import com.ibm.rdm.ui.tag.figures.TagFigureLocator;

import org.eclipse.jface.viewers.ICellEditorValidator;
import org.eclipse.swt.SWT;

public class RenameTagAction extends TagViewerAction {
	
	public static final String ID = "rdm.ui.tag.rename"; //$NON-NLS-1$
	
	public RenameTagAction(TagViewer tagViewer) {
		super(tagViewer, TagUIMessages.RenameTagAction_Name);
		setId(ID);
		// F2 starts the rename when the accelerator is bound in the viewer.
		setAccelerator(SWT.F2);
	}

	@Override
	public void run() {
		 // Needs a viewer, since this class has only the viewer constructor; other focused parts
		 // are ignored.
		 if (tagViewer.getFocusEditPart() != null && tagViewer.getFocusEditPart() instanceof TagPart) {
			 TagPart tagPart = (TagPart)tagViewer.getFocusEditPart();
			 NoContextTextDirectEditManager.show(tagPart, 
					 new TagFigureLocator(tagPart.getTagFigure()), 
					 tagPart.getModel().getName(), 
					 tagPart.getTagFigure().getFont(), 
					 new ICellEditorValidator() {
						public String isValid(Object value) {
							if(value instanceof String){
								String newText = (String)value;
								// Returning the message marks the entry as invalid, and returning
								// null accepts it. A value that is not a String is always
								// accepted.
								if(!TagUtil.getInstance().isTagNameValid(newText)){
									return TagUIMessages.NewPublicTagDialog_invalid_name;
								}
							}
							return null;
						}
					 });
		 }
	}

}
