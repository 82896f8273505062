package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.editparts.DescriptionCompartmentEditPart;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.parser.IParser;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;
import com.ibm.rdm.base.BasePackage;
import com.ibm.rdm.base.Element;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The edit part of the name of a diagram element (the "Name" child view of its shape): shows the
 * name of the semantic element and edits it in place. When its shape's figure has a name label,
 * that label is handed in (setLabel) and used as this part's figure.
 */
public class ElementNameEditPart extends DescriptionCompartmentEditPart {

	/**
	 * The name of the semantic element of a view.
	 */
	public static class NameParser implements IParser {

		private static final NameParser INSTANCE = new NameParser();

		protected NameParser() {
		}

		public static NameParser getInstance() {
			return INSTANCE;
		}

		private static Element getElement(EObject object) {
			// Takes either a View (its semantic element is used) or the element itself. Anything
			// that is not an Element gives null.
			EObject element = object instanceof View ? ((View) object).getElement() : object;
			return element instanceof Element ? (Element) element : null;
		}

		public String getPrintString(EObject object) {
			Element element = getElement(object);
			// A missing element or a missing name prints as the empty string, never as null.
			return element == null || element.getName() == null ? "" : element.getName(); //$NON-NLS-1$
		}

		public String getEditString(EObject object) {
			return getPrintString(object);
		}

		/**
		 * A command setting the name of the view's semantic element.
		 */
		public ICommand getParseCommand(EObject object, final String newString) {
			final Element element = getElement(object);
			if (element == null) {
				// Without an Element there is nothing to rename, so no command is offered.
				return null;
			}
			// The name is set inside a transaction of the element's editing domain. The new text
			// is stored as given, even when it is empty.
			return new AbstractTransactionalCommand(TransactionUtil.getEditingDomain(element), "Set Name") { //$NON-NLS-1$
				@Override
				protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
					element.setName(newString);
					return Status.OK_STATUS;
				}
			};
		}

		public boolean isAffectingEvent(Object event) {
			// Only changes to the Element name feature count. All other notifications are left to
			// the caller.
			return event instanceof Notification
					&& ((Notification) event).getFeature() == BasePackage.Literals.ELEMENT__NAME;
		}
	}

	private WrapLabel label;

	public ElementNameEditPart(View view) {
		super(view);
	}

	/**
	 * Hands in the name label of the shape's figure, used as this part's figure.
	 */
	public void setLabel(WrapLabel label) {
		// This must be called before the figure is created, because createFigure reads the field
		// only at that time.
		this.label = label;
	}

	@Override
	protected IFigure createFigure() {
		// When no label was handed in, the superclass makes the figure.
		return label != null ? label : super.createFigure();
	}

	@Override
	public IParser getParser() {
		return NameParser.getInstance();
	}

	/**
	 * The property helpers of the elements of this kind of diagram.
	 */
	protected ElementPropertiesUtil getPropertiesUtil() {
		return ElementPropertiesUtil.INSTANCE;
	}

	/**
	 * Whether the name may be edited in place: only where there is a semantic element.
	 */
	protected boolean isEditable() {
		// This matches getParseCommand, which returns null when there is no Element, so editing is
		// never started without a command to apply it.
		return NameParser.getElement(getPrimaryView()) != null;
	}

	@Override
	protected void performDirectEdit(Point eventLocation) {
		if (isEditable()) {
			super.performDirectEdit(eventLocation);
		}
	}
}
