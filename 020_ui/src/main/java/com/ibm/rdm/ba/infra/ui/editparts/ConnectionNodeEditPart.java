/*
 * Shows a notation edge as a draw2d polyline and keeps it in step with the model. Model queries,
 * listener bookkeeping, element registration and adapter lookup are delegated to a private
 * EditPartSupport that wraps this part. Activation registers listeners on the edge's view, its
 * styles and its semantic element before the superclass activates. Notifications then come in
 * through notifyChanged and are routed by feature in handleNotificationEvent. With edit mode off,
 * every request except open is refused, and direct edit is handed to the first label child.
 */
package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.editpolicies.ConnectionEditPolicy;
import com.ibm.rdm.ba.infra.ui.editpolicies.SemanticEditPolicy;
import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.infra.ui.figures.PolylineConnectionEx;
import com.ibm.rdm.ba.infra.ui.notification.NotificationListener;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractConnectionEditPart;
import org.eclipse.gef.editpolicies.ConnectionEndpointEditPolicy;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gmf.runtime.notation.LineStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.swt.graphics.Color;

/**
 * The edit part of an edge: a connection between the edit parts of the edge's source and target
 * views. Its children are the edit parts of the edge's labels.
 */
public abstract class ConnectionNodeEditPart extends AbstractConnectionEditPart implements IGraphicalEditPart,
		IPrimaryEditPart {

	/** The id of the semantic element this part is registered under in the viewer. */
	protected String elementGuid;

	/**
	 * Each part owns its own support, which holds this part's listener registrations and edit-mode
	 * flag.
	 */
	private final EditPartSupport support = new EditPartSupport(this);

	public ConnectionNodeEditPart(View view) {
		setModel(view);
	}

	@Override
	protected IFigure createFigure() {
		return createConnectionFigure();
	}

	/**
	 * Makes the line of the connection.
	 */
	protected Connection createConnectionFigure() {
		return new PolylineConnectionEx();
	}

	public View getNotationView() {
		return support.getNotationView();
	}

	/**
	 * The diagram the connection's view belongs to.
	 */
	public Diagram getDiagramView() {
		View view = getNotationView();
		// Null when the model is not a View, because the support only casts View models.
		return view == null ? null : view.getDiagram();
	}

	public View getPrimaryView() {
		return support.getPrimaryView();
	}

	public EObject resolveSemanticElement() {
		return support.resolveSemanticElement();
	}

	public TransactionalEditingDomainImpl getEditingDomain() {
		return support.getEditingDomain();
	}

	public PreferencesHint getDiagramPreferencesHint() {
		return support.getDiagramPreferencesHint();
	}

	public IGraphicalEditPart getChildBySemanticHint(String semanticHint) {
		return support.getChildBySemanticHint(semanticHint);
	}

	public TopGraphicEditPart getTopGraphicEditPart() {
		return support.getTopGraphicEditPart();
	}

	/**
	 * The first label of the connection, or null.
	 */
	public EditPart getPrimaryChildEditPart() {
		// Children are built from getModelChildren, so index 0 is the part for the first visible
		// child view of the edge.
		return getChildren().isEmpty() ? null : (EditPart) getChildren().get(0);
	}

	public boolean isEditModeEnabled() {
		return support.isEditModeEnabled();
	}

	public void enableEditMode() {
		support.setEditModeEnabled(true);
	}

	public void disableEditMode() {
		support.setEditModeEnabled(false);
	}

	public Object getStructuralFeatureValue(EStructuralFeature feature) {
		return support.getStructuralFeatureValue(feature);
	}

	public EditPolicy getPrimaryDragEditPolicy() {
		EditPolicy policy = getEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE);
		// With no primary drag policy installed, a new NonResizableEditPolicy is returned on each
		// call; it is not installed on the part.
		return policy != null ? policy : new NonResizableEditPolicy();
	}

	@Override
	protected final void createEditPolicies() {
		// Final so that subclasses cannot skip the default policies; they override
		// createDefaultEditPolicies and call super first.
		createDefaultEditPolicies();
	}

	/**
	 * Installs the edit policies of the connection; subclasses add theirs after calling this.
	 */
	protected void createDefaultEditPolicies() {
		installEditPolicy("SemanticPolicy", new SemanticEditPolicy()); //$NON-NLS-1$
		installEditPolicy(EditPolicy.CONNECTION_ROLE, new ConnectionEditPolicy());
		installEditPolicy(EditPolicy.CONNECTION_ENDPOINTS_ROLE, new ConnectionEndpointEditPolicy());
	}

	@Override
	public void activate() {
		// Returns early when already active, so listeners are registered only on the first
		// activation.
		if (isActive()) {
			return;
		}
		// Listeners are in place before the superclass activates the policies and children, so
		// changes made during that activation are heard.
		addNotationalListeners();
		addSemanticListeners();
		super.activate();
	}

	@Override
	public void deactivate() {
		if (!isActive()) {
			return;
		}
		// Mirrors activate: listeners are removed before the superclass deactivates the children.
		removeNotationalListeners();
		removeSemanticListeners();
		super.deactivate();
	}

	protected void addNotationalListeners() {
		support.addNotationalListeners();
	}

	protected void removeNotationalListeners() {
		support.removeNotationalListeners();
	}

	protected void addSemanticListeners() {
		support.addSemanticListeners();
	}

	protected void removeSemanticListeners() {
		support.removeSemanticListeners();
	}

	protected void addListenerFilter(String key, NotificationListener listener, EObject target) {
		support.addListenerFilter(key, listener, target);
	}

	protected void removeListenerFilter(String key) {
		support.removeListenerFilter(key);
	}

	public void notifyChanged(Notification notification) {
		// Notifications reaching an inactive part, or one without a viewer, are dropped, since
		// refreshing needs both.
		if (isActive() && getViewer() != null) {
			handleNotificationEvent(notification);
		}
	}

	/**
	 * Updates the connection for a change of its edge, the edge's styles or its semantic element.
	 */
	protected void handleNotificationEvent(Notification notification) {
		Object feature = notification.getFeature();
		if (feature == NotationPackage.Literals.VIEW__PERSISTED_CHILDREN
				|| feature == NotationPackage.Literals.VIEW__TRANSIENT_CHILDREN) {
			// The edge's child list changed, so the label parts are re-synced with the visible
			// children.
			refreshChildren();
		} else if (feature == NotationPackage.Literals.VIEW__VISIBLE) {
			// A visibility change on the edge itself toggles the figure. A change on a child view
			// alters which children are visible, so the children are refreshed instead.
			if (notification.getNotifier() == getNotationView()) {
				getFigure().setVisible(notification.getNewBooleanValue());
			} else {
				refreshChildren();
			}
		} else if (feature == NotationPackage.Literals.VIEW__STYLES) {
			// A style was added or removed: listeners are re-registered so the new style objects
			// are heard, then the line is repainted.
			support.refreshListenedObjects();
			refreshVisuals();
		} else if (feature == NotationPackage.Literals.VIEW__ELEMENT) {
			// The edge now refers to another semantic element, so the semantic listener moves to
			// it before a full refresh.
			removeSemanticListeners();
			addSemanticListeners();
			refresh();
		} else {
			refreshVisuals();
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected List getModelChildren() {
		View view = getNotationView();
		// A fresh list is returned so GEF's child reconciliation does not work on the view's own
		// list; with no view there are no children.
		return view == null ? new ArrayList() : new ArrayList(view.getVisibleChildren());
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		View view = getNotationView();
		if (view != null) {
			getFigure().setVisible(view.isVisible());
			LineStyle style = (LineStyle) view.getStyle(NotationPackage.Literals.LINE_STYLE);
			if (style != null) {
				// The line colour is kept as an int in the LineStyle and turned into an SWT Color
				// by FigureUtilities before it is set as the foreground.
				setForegroundColor(FigureUtilities.integerToColor(Integer.valueOf(style.getLineColor())));
			}
		}
	}

	protected void setForegroundColor(Color color) {
		getFigure().setForegroundColor(color);
	}

	@Override
	protected void registerModel() {
		super.registerModel();
		// The id is computed once at registration and kept, so unregistration uses the same key
		// even if the element changes or goes away later.
		elementGuid = support.getElementGuid();
		support.registerElement(elementGuid);
	}

	@Override
	protected void unregisterModel() {
		support.unregisterElement(elementGuid);
		super.unregisterModel();
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Object getAdapter(Class key) {
		Object adapter = support.getAdapter(key);
		return adapter != null ? adapter : super.getAdapter(key);
	}

	@Override
	public Command getCommand(Request request) {
		// With edit mode off, only open requests can produce a command; every other request gets
		// null.
		if (!isEditModeEnabled() && !RequestConstants.REQ_OPEN.equals(request.getType())) {
			return null;
		}
		return super.getCommand(request);
	}

	@Override
	public void performRequest(Request request) {
		if (!isEditModeEnabled() && !RequestConstants.REQ_OPEN.equals(request.getType())) {
			return;
		}
		if (RequestConstants.REQ_DIRECT_EDIT.equals(request.getType())) {
			// Direct edit goes to the first label; with no label the request is ignored.
			EditPart label = getPrimaryChildEditPart();
			if (label != null) {
				label.performRequest(request);
			}
		} else if (RequestConstants.REQ_OPEN.equals(request.getType())) {
			Command command = getCommand(request);
			// The open command runs on the viewer's command stack only when one exists and it can
			// execute.
			if (command != null && command.canExecute()) {
				getViewer().getEditDomain().getCommandStack().execute(command);
			}
		} else {
			super.performRequest(request);
		}
	}
}
