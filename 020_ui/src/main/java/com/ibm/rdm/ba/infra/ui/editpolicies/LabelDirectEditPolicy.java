/*
 * Lets the user edit a description label in place. While the cell editor is open the label shows
 * the typed text; the prior text is saved first and put back when the feedback is erased. The
 * final text becomes a parse command from the host's parser.
 */
package com.ibm.rdm.ba.infra.ui.editpolicies;

import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.DirectEditPolicy;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * Edits the text of a label: the edited text is parsed into the model by the host's parser, and
 * the label shows the text while it is edited.
 */
public class LabelDirectEditPolicy extends DirectEditPolicy {

	/**
	 * The label text saved before editing began; only revertOldEditValue reads it, and it is
	 * cleared there.
	 */
	private String oldText;

	@Override
	protected Command getDirectEditCommand(DirectEditRequest request) {
		Object value = request.getCellEditor() == null ? null : request.getCellEditor().getValue();
		if (!(value instanceof String) || !(getHost() instanceof DescriptionCompartmentEditPart)) {
			return null;
		}
		DescriptionCompartmentEditPart host = (DescriptionCompartmentEditPart) getHost();
		// Text equal to the host's current edit text yields no command, so an unchanged edit makes
		// no command.
		if (value.equals(host.getEditText())) {
			return null;
		}
		ICommand command = host.getParser().getParseCommand(host.getPrimaryView(), (String) value);
		// A parser that gives no command leaves the edit without one; otherwise its command is
		// wrapped as a GEF command.
		return command == null ? null : new ICommandProxy(command);
	}

	private WrapLabel getLabel() {
		IFigure figure = getHostFigure();
		return figure instanceof WrapLabel ? (WrapLabel) figure : null;
	}

	@Override
	protected void showCurrentEditValue(DirectEditRequest request) {
		WrapLabel label = getLabel();
		if (label != null && request.getCellEditor() != null) {
			Object value = request.getCellEditor().getValue();
			label.setText(value == null ? "" : value.toString()); //$NON-NLS-1$
			// Repaints at once, so the label tracks each keystroke rather than waiting for the
			// next update cycle.
			getHostFigure().getUpdateManager().performUpdate();
		}
	}

	@Override
	protected void storeOldEditValue(DirectEditRequest request) {
		WrapLabel label = getLabel();
		oldText = label == null ? null : label.getText();
	}

	@Override
	protected void revertOldEditValue(DirectEditRequest request) {
		WrapLabel label = getLabel();
		if (label != null && oldText != null) {
			label.setText(oldText);
		}
		oldText = null;
	}
}
