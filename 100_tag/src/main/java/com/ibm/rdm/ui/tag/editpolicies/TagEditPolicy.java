/*
 * Turns a committed direct edit on a tag into a rename command; no live preview is drawn while the
 * user is still typing.
 */
package com.ibm.rdm.ui.tag.editpolicies;

import com.ibm.rdm.ui.tag.commands.RenameTagCommand;
import com.ibm.rdm.ui.tag.editparts.TagPart;
import com.ibm.rdm.ui.tag.editparts.TagViewer;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

public class TagEditPolicy extends DirectEditPolicy {
	
	TagViewer viewer;
	TagPart tagPart;

	public TagEditPolicy(TagViewer viewer, TagPart tagPart) {
		this.viewer = viewer;
		this.tagPart = tagPart;
	}

	protected Command getDirectEditCommand(DirectEditRequest request) {
		// The cell editor's value is cast to String, so the editor installed for this policy must
		// yield text; the viewer and part are passed on so the command can find and update the
		// tag.
		return new RenameTagCommand(viewer, tagPart, (String) request.getCellEditor().getValue());
	}

	protected void showCurrentEditValue(DirectEditRequest request) {}

}
