package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.LabelEditPart;
import com.ibm.rdm.ba.infra.ui.figures.WrapLabel;
import com.ibm.rdm.ba.ui.diagram.preferences.BAPreferenceConstants;
import com.ibm.rdm.ba.ui.diagram.preferences.ConnectionVisibilityPreference;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * The edit part of the name label of a connection (the "Name" child view of its edge): shows the
 * name of the semantic element at the middle of the connection. Whether it is shown follows the
 * connection label visibility preference: never, always, or (manual) the visibility of its view.
 */
public class ConnectionNameEditPart extends LabelEditPart {

	public ConnectionNameEditPart(View view) {
		super(view);
	}

	/**
	 * The store holding the connection label visibility preference: the diagram's.
	 */
	protected IPreferenceStore getPreferenceStore() {
		// With no preferences hint, or a store that is not an IPreferenceStore, this returns null,
		// and refreshVisibility then treats the preference as MANUAL.
		Object store = getDiagramPreferencesHint() == null ? null : getDiagramPreferencesHint().getPreferenceStore();
		return store instanceof IPreferenceStore ? (IPreferenceStore) store : null;
	}

	protected WrapLabel getLabel() {
		return (WrapLabel) getFigure();
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		// The text comes from the shared NameParser. It is empty when the view has no Element or
		// the Element has no name.
		getLabel().setText(ElementNameEditPart.NameParser.getInstance().getPrintString(getPrimaryView()));
	}

	@Override
	protected void refreshVisibility() {
		View view = getNotationView();
		if (view == null) {
			return;
		}
		IPreferenceStore store = getPreferenceStore();
		// With no store, and for any unknown stored value (through get), the label follows its own
		// view's visibility.
		ConnectionVisibilityPreference pref = store == null ? ConnectionVisibilityPreference.MANUAL
				: ConnectionVisibilityPreference.get(store.getInt(BAPreferenceConstants.PREF_CONNECTION_LABEL_VISIBLE));
		switch (pref) {
		case NEVER:
			setVisibility(false);
			break;
		case ALWAYS:
			setVisibility(true);
			break;
		default:
			setVisibility(view.isVisible());
		}
	}

	@Override
	protected void handleNotificationEvent(Notification notification) {
		// A change of the Element name only resets the text. Every other notification, such as a
		// visibility change, goes to the superclass.
		if (ElementNameEditPart.NameParser.getInstance().isAffectingEvent(notification)) {
			refreshVisuals();
		} else {
			super.handleNotificationEvent(notification);
		}
	}
}
