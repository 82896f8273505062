/*
 * Runs an "open" request on the single image found in the current text selection. getPartToOpen
 * scans the leaf parts of the contracted selection range and keeps the one that canOpen accepts.
 * calculateEnabled and run both call it, so the action is enabled exactly when run would have a
 * part to open. Read-only selections are accepted.
 */
package com.ibm.rdm.ui.richtext.actions;

import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.richtext.model.ImageType;
import com.ibm.rdm.ui.richtext.Messages;

import java.util.List;

import org.eclipse.gef.Request;
import org.eclipse.ui.IWorkbenchPart;

/**
 * An action to open the selected image
 */
public class RichTextOpenAction extends SelectionRangeAction {
	
	public RichTextOpenAction(IWorkbenchPart part) {
		super(part);
	}

	public RichTextOpenAction(IWorkbenchPart part, int style) {
		super(part, style);
	}


	protected boolean calculateEnabled() {
		if (getPartToOpen() != null)
			return true;
		else
			return false;
	}

	protected boolean canOpen(TextEditPart part) {
		return part.getModel() instanceof ImageType;
	}

	protected TextEditPart getPartToOpen() {
		TextEditPart ret = null;
		SelectionRange range = getSelectionRange();
		if (range == null)
			return null;
		List<TextEditPart> leafParts = range.getContracted().getLeafParts();
		if (leafParts.size() > 0) {
			for (TextEditPart part : leafParts) {
				if (canOpen(part)) {
					// A second openable leaf makes the result null, so selecting two images
					// disables the action instead of picking one of them.
					if (ret != null) {
						return null;
					}
					ret = part;
				}
			}
			return ret;
		}
		return ret;
	}

	protected void init() {
		setId("com.ibm.rdm.ui.richtext.open");
		setText(Messages.Open); 
		setToolTipText(Messages.Open_Tooltip_Text); 
	}

	public void run() {
		TextEditPart part = getPartToOpen();
		if (part != null) {
			// The request is sent to the image's own edit part, which decides how to handle the
			// "open" type.
			Request request = new Request("open");
			part.performRequest(request);
		}
	}

	public boolean supportsReadOnly() {
		return true;
	}
}
