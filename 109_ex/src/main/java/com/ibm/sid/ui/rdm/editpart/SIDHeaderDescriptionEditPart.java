/*
 * Shows an element's description as a left-aligned label in the header and lets the user edit it
 * in place. A left click or a direct-edit request opens a text editor over the label, unless the
 * parent header forbids editing. The direct-edit policy turns the typed text into a command that
 * sets the description. A listener attached while the part is active refreshes the label whenever
 * the description changes, and a prompt stands in for a blank description.
 */
package com.ibm.sid.ui.rdm.editpart;

import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.gef.commands.SetStructuralFeatureCommand;
import com.ibm.rdm.ui.gef.editpolicies.DescriptionDirectEditPolicy;
import com.ibm.rdm.ui.gef.editpolicies.TextDirectEditManager;
import com.ibm.rdm.ui.gef.editpolicies.TextFigureLocator;
import com.ibm.rdm.ui.gef.figures.ExLabel;
import com.ibm.rdm.ui.gef.figures.TextFigure;
import com.ibm.rdm.ui.header.HeaderEditPart;
import com.ibm.sid.ui.rdm.Messages;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.MouseListener;
import org.eclipse.draw2d.PositionConstants;
import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.requests.DirectEditRequest;

/**
 * The description of a sketching document shown (and edited in place) under its header's title.
 */
public class SIDHeaderDescriptionEditPart extends AbstractGraphicalEditPart {

	/**
	 * Ignores changes to other features of the element.
	 */
	private final Adapter modelListener = new AdapterImpl() {
		public void notifyChanged(Notification notification) {
			if (notification.getFeature() == BasePackage.Literals.ELEMENT__DESCRIPTION && isActive())
				refreshVisuals();
		}
	};

	public SIDHeaderDescriptionEditPart(Object model) {
		setModel(model);
	}

	protected Element getElement() {
		return (Element) getModel();
	}

	protected IFigure createFigure() {
		ExLabel label = new ExLabel();
		label.setLabelAlignment(PositionConstants.LEFT);
		label.addMouseListener(new MouseListener.Stub() {
			public void mousePressed(MouseEvent me) {
				// Only the first mouse button opens the editor; consuming the event keeps other
				// listeners from also handling the press.
				if (me.button != 1)
					return;
				me.consume();
				performDirectEdit(null);
			}
		});
		return label;
	}

	public TextFigure getTextFigure() {
		// Relies on the label made by createFigure being a TextFigure; the cast fails otherwise.
		return (TextFigure) getFigure();
	}

	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new DescriptionDirectEditPolicy(getTextFigure()) {
			public String getCommandTitle() {
				return Messages.SIDHeaderDescriptionEditPart_Edit_Description;
			}

			protected Command getDirectEditCommand(DirectEditRequest request) {
				String text = (String) request.getCellEditor().getValue();
				// A cancelled or unchanged edit yields an unexecutable command, so nothing is run
				// or added to the undo stack.
				if (text == null || text.equals(getElement().getDescriptionAsText()))
					return UnexecutableCommand.INSTANCE;
				Body body = makeBody(text);
				return new SetStructuralFeatureCommand(getCommandTitle(), getElement(), BasePackage.Literals.ELEMENT__DESCRIPTION, body);
			}
		});
	}

	public void performDirectEdit(Request request) {
		// The parent header decides whether editing is allowed; any other kind of parent never
		// blocks it.
		if (getParent() instanceof HeaderEditPart && !((HeaderEditPart<?>) getParent()).canPerformDirectEdit())
			return;
		TextDirectEditManager.show(this, new TextFigureLocator(getTextFigure()), getElement().getDescriptionAsText(), getFigure().getFont());
	}

	public void refreshVisuals() {
		String description = getElement().getDescriptionAsText();
		// A null or whitespace-only description shows the prompt text instead.
		getTextFigure().setText(description == null || description.trim().length() == 0
				? Messages.SIDHeaderDescriptionEditPart_Enter_Description : description);
	}

	public void activate() {
		super.activate();
		// The listener is added after super.activate and removed before super.deactivate, so it
		// exists only while the part is active and is not left on the element afterwards.
		getElement().eAdapters().add(modelListener);
	}

	public void deactivate() {
		getElement().eAdapters().remove(modelListener);
		super.deactivate();
	}
}
