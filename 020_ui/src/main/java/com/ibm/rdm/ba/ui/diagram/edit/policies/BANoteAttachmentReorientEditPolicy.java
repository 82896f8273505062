/*
 * Reorient policy that keeps the superclass's reconnect commands for both connection ends, but
 * turns a null result into an unexecutable command for any connection that is not a note
 * attachment, so the reconnect cannot run.
 */
package com.ibm.rdm.ba.ui.diagram.edit.policies;

import com.ibm.rdm.ba.infra.ui.editparts.NoteAttachmentEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.NoteAttachmentReorientEditPolicy;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.ReconnectRequest;

public class BANoteAttachmentReorientEditPolicy extends
		NoteAttachmentReorientEditPolicy {
	
	@Override
	protected Command getReorientConnectionSourceCommand(ReconnectRequest req) {
		Command cmd = super.getReorientConnectionSourceCommand(req);
		//block reconnecting other connections the superclass gave no command for
		if (cmd == null && !(req.getConnectionEditPart() instanceof NoteAttachmentEditPart))
			cmd = UnexecutableCommand.INSTANCE;
		// A null result is returned only for note attachment connections, for which the superclass
		// result is passed through as is.
		return cmd;
	}
	
	@Override
	protected Command getReorientConnectionTargetCommand(ReconnectRequest req) {
		Command cmd = super.getReorientConnectionTargetCommand(req);
		//block reconnecting other connections the superclass gave no command for
		if (cmd == null && !(req.getConnectionEditPart() instanceof NoteAttachmentEditPart))
			cmd = UnexecutableCommand.INSTANCE;
		return cmd;
	}

}
