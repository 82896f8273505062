/*
 * Shows and edits a process element's description label, reading the text from the view's
 * AnnotationElement annotation when one exists and otherwise through the inherited parser. A
 * direct edit produces a command only when the text changed: one command updates the view's
 * description, and when an annotation element exists a second command that sets its name is
 * chained on. Text annotations, groups and lanes are dragged through their parent part.
 */
package com.ibm.rdm.ba.process.ui.diagram.edit.parts;

import com.ibm.rdm.ba.bpmn.extensions.AnnotationElement;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.editpolicies.LabelDirectEditPolicy;
import com.ibm.rdm.ba.infra.ui.parser.IParser;
import com.ibm.rdm.ba.infra.ui.tools.DragEditPartsTrackerEx;
import com.ibm.rdm.ba.infra.ui.tools.TextDirectEditManager;
import com.ibm.rdm.ba.process.ui.diagram.elementproperties.ProcessPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.edit.parts.BADescriptionCompartmentEditPart;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.parsers.MessageFormatParser;
import com.ibm.rdm.base.BasePackage;

import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.DragTracker;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.DirectEditRequest;
import org.eclipse.gmf.runtime.notation.View;

public class ProcessDescriptionCompartmentEditPart extends
		BADescriptionCompartmentEditPart {

	private static class ProcessLabelDirectEditPolicy extends
			LabelDirectEditPolicy {

		protected Command getDirectEditCommand(DirectEditRequest edit) {
			// A null cell editor value produces no command.
			String labelText = (String) edit.getCellEditor().getValue();
			if (labelText == null) {
				return null;
			}
			ProcessDescriptionCompartmentEditPart compartment = (ProcessDescriptionCompartmentEditPart) getHost();
			View view = compartment.getPrimaryView();
			// Without an annotation element the view itself is the model being compared and
			// edited.
			EObject model = (EObject) view
					.getEAnnotation("com.ibm.rdm.ba.bpmn.extensions.AnnotationElement");
			if (model == null) {
				model = view;
			}
			String prevText = compartment.getParser().getEditString(model);
			// Unchanged text returns null, so no command runs.
			if (!prevText.equals(labelText)) {
				ICommand iCommand = DescriptionCompartmentEditPart.DescriptionParser.getInstance()
						.getParseCommand(view, labelText);
				Command cmd = new ICommandProxy(iCommand);
				if (model != view) {
					ICommand iCommand2 = compartment.getParser()
							.getParseCommand(model, labelText);
					// Chained into one command, so the view and annotation updates run and undo
					// together.
					cmd = cmd.chain(new ICommandProxy(iCommand2));
				}
				return cmd;
			}
			return null;
		}
	}

	/**
	 * Created on first use, and only for views that carry an annotation element.
	 */
	private IParser parser = null;

	public ProcessDescriptionCompartmentEditPart(EObject model) {
		super(model);
	}

	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		// Edit policy for direct edit
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE,
				new ProcessLabelDirectEditPolicy());
	}

	// Text annotations, groups and lanes are dragged through their parent
	@Override
	public DragTracker getDragTracker(Request request) {
		if (getParent() instanceof TextAnnotationEditPart
				|| getParent() instanceof GroupEditPart
				|| getParent() instanceof LaneEditPart) {
			return new DragEditPartsTrackerEx(getParent());
		} else {
			return super.getDragTracker(request);
		}
	}

	@Override
	protected void performDirectEdit(Point eventLocation) {
		// A TextDirectEditManager is simply shown; the event location is used only on the
		// inherited path.
		if ((Object) getManager() instanceof TextDirectEditManager) {
			((TextDirectEditManager) (Object) getManager()).show();
		} else {
			super.performDirectEdit(eventLocation);
		}
	}

	protected ElementPropertiesUtil getPropertiesUtil() {
		return ProcessPropertiesUtil.INSTANCE;
	}

	public IParser getParser() {
		// With an annotation element, the label is parsed from and written to the element's name
		// attribute.
		if (getAnnotationElement(getPrimaryView()) != null) {
			if (parser == null) {
				EAttribute[] features = { BasePackage.eINSTANCE
						.getElement_Name() };
				parser = new MessageFormatParser(features);
			}
			return parser;
		} else {
			return super.getParser();
		}
	}

	protected String getLabelText() {
		Object primaryView = getPrimaryView();
		// The annotation element, when present, replaces the view as the object whose text is
		// printed.
		if (getAnnotationElement((EModelElement) primaryView) != null)
			primaryView = getAnnotationElement((EModelElement) primaryView);
		return getParser().getPrintString((EObject) primaryView);
	}

	protected AnnotationElement getAnnotationElement(EModelElement obj) {
		// Null input gives null, so callers can pass a missing primary view.
		if (obj == null) {
			return null;
		}
		return (AnnotationElement) obj
				.getEAnnotation("com.ibm.rdm.ba.bpmn.extensions.AnnotationElement");
	}

	public String getEditText() {
		Object primaryView = getPrimaryView();
		if (getAnnotationElement((EModelElement) primaryView) != null)
			primaryView = getAnnotationElement((EModelElement) primaryView);
		return getParser().getEditString((EObject) primaryView);
	}

}
