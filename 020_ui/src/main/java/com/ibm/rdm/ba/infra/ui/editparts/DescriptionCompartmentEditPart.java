/*
 * Shows the description text of the primary view in a wrapping label and lets the user edit it in
 * place. A shared DescriptionParser reads the text from the view's DescriptionStyle and builds a
 * transactional command that writes it back, creating the style if it is missing. Notifications
 * about the description attribute only refresh the label; all other notifications go to the
 * superclass. A direct edit request builds a new TextDirectEditManager, seeded with the current
 * text, and shows it.
 */
package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.editpolicies.LabelDirectEditPolicy;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.infra.ui.parser.IParser;
import com.ibm.rdm.ba.infra.ui.tools.TextDirectEditManager;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.requests.LocationRequest;
import org.eclipse.gef.tools.DirectEditManager;
import org.eclipse.gmf.runtime.notation.DescriptionStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The edit part of a compartment showing the description of its shape's view (the text of notes,
 * texts and other annotations) in a wrapping label that can be edited in place.
 */
public class DescriptionCompartmentEditPart extends CompartmentEditPart {

	/**
	 * The text of a view's description style.
	 */
	public static class DescriptionParser implements IParser {

		/**
		 * The parser keeps no state, so one instance serves every compartment.
		 */
		private static final DescriptionParser INSTANCE = new DescriptionParser();

		protected DescriptionParser() {
		}

		public static DescriptionParser getInstance() {
			return INSTANCE;
		}

		public String getPrintString(EObject element) {
			if (element instanceof View) {
				DescriptionStyle style = (DescriptionStyle) ((View) element).getStyle(NotationPackage.Literals.DESCRIPTION_STYLE);
				if (style != null && style.getDescription() != null) {
					return style.getDescription();
				}
			}
			// A non-view element, a missing style and a null description all give the empty
			// string, so the label never receives null.
			return ""; //$NON-NLS-1$
		}

		public String getEditString(EObject element) {
			return getPrintString(element);
		}

		/**
		 * A command setting the description of the view (adding a description style if it has
		 * none).
		 */
		public ICommand getParseCommand(final EObject element, final String newString) {
			// The command runs in the editing domain of the element being edited, so the change
			// goes through that domain's transaction.
			return new AbstractTransactionalCommand(TransactionUtil.getEditingDomain(element), "Set Description") { //$NON-NLS-1$
				@Override
				@SuppressWarnings("unchecked")
				protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
					if (!(element instanceof View)) {
						// For a non-view element nothing is changed and the command reports
						// cancel.
						return Status.CANCEL_STATUS;
					}
					View view = (View) element;
					DescriptionStyle style = (DescriptionStyle) view.getStyle(NotationPackage.Literals.DESCRIPTION_STYLE);
					if (style == null) {
						// The first edit of a view with no description style adds one, so later
						// reads through getPrintString find the text.
						style = (DescriptionStyle) view.createStyle(NotationPackage.Literals.DESCRIPTION_STYLE);
					}
					style.setDescription(newString);
					return Status.OK_STATUS;
				}
			};
		}

		public boolean isAffectingEvent(Object event) {
			// Only changes to the description attribute count; a font change, for example, falls
			// through to the superclass handler.
			return event instanceof Notification
					&& ((Notification) event).getFeature() == NotationPackage.Literals.DESCRIPTION_STYLE__DESCRIPTION;
		}
	}

	/**
	 * Built lazily by getManager and discarded before each direct edit.
	 */
	private DirectEditManager manager;

	public DescriptionCompartmentEditPart(EObject model) {
		super(model);
	}

	@Override
	protected IFigure createFigure() {
		return createWrapLabel();
	}

	/**
	 * Makes the label of the compartment.
	 */
	protected WrapLabel createWrapLabel() {
		WrapLabel label = new WrapLabel();
		label.setTextWrap(true);
		return label;
	}

	public WrapLabel getLabel() {
		return (WrapLabel) getFigure();
	}

	public IParser getParser() {
		return DescriptionParser.getInstance();
	}

	/**
	 * The text shown: the description of the primary view.
	 */
	protected String getLabelText() {
		return getParser().getPrintString(getPrimaryView());
	}

	/**
	 * The text edited.
	 */
	public String getEditText() {
		return getParser().getEditString(getPrimaryView());
	}

	@Override
	protected void createDefaultEditPolicies() {
		super.createDefaultEditPolicies();
		installEditPolicy(EditPolicy.DIRECT_EDIT_ROLE, new LabelDirectEditPolicy());
	}

	@Override
	protected void addNotationalListeners() {
		super.addNotationalListeners();
		View primary = getPrimaryView();
		// When the primary view is an enclosing node's view rather than this compartment's own,
		// the default listeners do not watch its description style. An extra filter is added on
		// that style so that edits of the text are heard.
		if (primary != null && primary != getNotationView()) {
			EObject style = primary.getStyle(NotationPackage.Literals.DESCRIPTION_STYLE);
			if (style != null) {
				addListenerFilter("PrimaryViewDescription", this, style); //$NON-NLS-1$
			}
		}
	}

	@Override
	protected void removeNotationalListeners() {
		super.removeNotationalListeners();
		// Removing by key does nothing when no filter was added under it.
		removeListenerFilter("PrimaryViewDescription"); //$NON-NLS-1$
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		// The text is read again from the primary view on every refresh, including after each
		// description notification.
		getLabel().setText(getLabelText());
	}

	@Override
	protected void handleNotificationEvent(Notification notification) {
		// A description change only repaints; it skips the listener re-registration that the
		// superclass does for style changes.
		if (getParser().isAffectingEvent(notification)) {
			refreshVisuals();
		} else {
			super.handleNotificationEvent(notification);
		}
	}

	protected DirectEditManager getManager() {
		if (manager == null) {
			manager = new TextDirectEditManager(this, getLabel(), getEditText());
		}
		return manager;
	}

	@Override
	protected void performDirectEditRequest(Request request) {
		Point location = request instanceof LocationRequest ? ((LocationRequest) request).getLocation() : null;
		performDirectEdit(location);
	}

	/**
	 * Starts editing the text in place.
	 */
	protected void performDirectEdit(Point eventLocation) {
		// Cleared so the manager is built with the current label and text, not the ones from an
		// earlier edit.
		manager = null;
		getManager().show();
	}
}
