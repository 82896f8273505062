/*
 * Shared helper that node, compartment, label and connection edit parts each own one of,
 * delegating to it. It reads the part's model as a notation View, resolves the semantic element,
 * finds the editing domain, and walks parents to find the primary view and the top part. It keeps
 * a keyed map of registrations with the diagram event broker, so each can be removed later by the
 * same key. addListenerFilter replaces any earlier entry under a key. The broker comes from the
 * domain found at the first registration.
 */
package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.notification.DiagramEventBroker;
import com.ibm.rdm.ba.infra.ui.notification.NotificationListener;
import com.ibm.rdm.ba.infra.ui.parts.DiagramGraphicalViewer;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gmf.runtime.notation.View;

/**
 * What the node, compartment, label and connection edit parts have in common: their model
 * listeners, their semantic element, their editing domain and their registration by element id.
 */
final class EditPartSupport {

	/**
	 * The part served; its model, parents, viewer and children are read again on each call.
	 */
	private final IGraphicalEditPart part;

	/** The listened objects by key: the view, the element and those added by filters. */
	private final Map<String, Object[]> listeners = new HashMap<String, Object[]>();

	/**
	 * Edit mode starts enabled.
	 */
	private boolean editModeEnabled = true;

	/** The domain the listeners were registered with. */
	private TransactionalEditingDomainImpl listenedDomain;

	EditPartSupport(IGraphicalEditPart part) {
		this.part = part;
	}

	View getNotationView() {
		Object model = part.getModel();
		return model instanceof View ? (View) model : null;
	}

	EObject resolveSemanticElement() {
		View view = getNotationView();
		if (view == null) {
			return null;
		}
		EObject element = view.getElement();
		if (element != null && element.eIsProxy()) {
			// A proxy element is resolved against the view, so callers get the loaded object.
			element = EcoreUtil.resolve(element, view);
		}
		return element;
	}

	TransactionalEditingDomainImpl getEditingDomain() {
		View view = getNotationView();
		// The view's domain is tried first, then the semantic element's; the result is null if
		// neither has one.
		TransactionalEditingDomainImpl domain = view == null ? null : TransactionUtil.getEditingDomain(view);
		if (domain == null) {
			EObject element = resolveSemanticElement();
			domain = element == null ? null : TransactionUtil.getEditingDomain(element);
		}
		return domain;
	}

	View getPrimaryView() {
		// Walks from this part up through its parents. The first part that is both primary and
		// graphical supplies the view, so a label or compartment reports the view of its enclosing
		// node or edge.
		for (EditPart p = part; p != null; p = p.getParent()) {
			if (p instanceof IPrimaryEditPart && p instanceof IGraphicalEditPart) {
				return ((IGraphicalEditPart) p).getNotationView();
			}
		}
		return null;
	}

	PreferencesHint getDiagramPreferencesHint() {
		EditPart root = part.getRoot();
		if (root instanceof DiagramRootEditPart) {
			return ((DiagramRootEditPart) root).getPreferencesHint();
		}
		return PreferencesHint.DEFAULT;
	}

	IGraphicalEditPart getChildBySemanticHint(String semanticHint) {
		for (Object child : part.getChildren()) {
			if (child instanceof IGraphicalEditPart) {
				View view = ((IGraphicalEditPart) child).getNotationView();
				// Matches on the view type and returns the first match; a null hint matches
				// nothing.
				if (view != null && semanticHint != null && semanticHint.equals(view.getType())) {
					return (IGraphicalEditPart) child;
				}
			}
		}
		return null;
	}

	TopGraphicEditPart getTopGraphicEditPart() {
		for (EditPart p = part; p != null; p = p.getParent()) {
			if (p instanceof TopGraphicEditPart) {
				return (TopGraphicEditPart) p;
			}
		}
		return null;
	}

	Object getStructuralFeatureValue(EStructuralFeature feature) {
		View view = getNotationView();
		// Lookup order is the view itself, then its styles in list order, then the semantic
		// element; the first whose class declares the feature wins. For example, a FontStyle
		// feature is not on the view's class, so the first FontStyle in the styles supplies it.
		if (view != null && feature.getEContainingClass().isSuperTypeOf(view.eClass())) {
			return view.eGet(feature);
		}
		if (view != null) {
			for (Object style : view.getStyles()) {
				if (feature.getEContainingClass().isSuperTypeOf(((EObject) style).eClass())) {
					return ((EObject) style).eGet(feature);
				}
			}
		}
		EObject element = resolveSemanticElement();
		if (element != null && feature.getEContainingClass().isSuperTypeOf(element.eClass())) {
			return element.eGet(feature);
		}
		return null;
	}

	boolean isEditModeEnabled() {
		return editModeEnabled;
	}

	void setEditModeEnabled(boolean enabled) {
		editModeEnabled = enabled;
	}

	/**
	 * The id the part is registered under for its element: the element's id attribute, or its
	 * fragment in its resource; null without an element.
	 */
	String getElementGuid() {
		EObject element = resolveSemanticElement();
		if (element == null) {
			return null;
		}
		String id = EcoreUtil.getID(element);
		// Falls back to the resource fragment when the element has no ID attribute; the result is
		// null if the element has neither.
		if (id == null && element.eResource() != null) {
			id = element.eResource().getURIFragment(element);
		}
		return id;
	}

	void registerElement(String guid) {
		EditPartViewer viewer = part.getViewer();
		// Only a DiagramGraphicalViewer keeps the element registry; other viewers and null ids are
		// skipped.
		if (guid != null && viewer instanceof DiagramGraphicalViewer) {
			((DiagramGraphicalViewer) viewer).registerEditPartForElement(guid, part);
		}
	}

	void unregisterElement(String guid) {
		EditPartViewer viewer = part.getViewer();
		if (guid != null && viewer instanceof DiagramGraphicalViewer) {
			((DiagramGraphicalViewer) viewer).unregisterEditPartForElement(guid, part);
		}
	}

	private DiagramEventBroker getBroker() {
		// The domain is cached on first use so that removals go to the same broker as the
		// additions, even if the view later leaves its domain.
		if (listenedDomain == null) {
			listenedDomain = getEditingDomain();
		}
		return DiagramEventBroker.getInstanceFor(listenedDomain);
	}

	void addListenerFilter(String key, NotificationListener listener, EObject target) {
		if (target == null) {
			return;
		}
		// Removing first means adding again under the same key replaces the old entry instead of
		// duplicating it.
		removeListenerFilter(key);
		getBroker().addNotificationListener(target, listener);
		listeners.put(key, new Object[] { target, listener });
	}

	void removeListenerFilter(String key) {
		Object[] entry = listeners.remove(key);
		if (entry != null) {
			getBroker().removeNotificationListener((EObject) entry[0], (NotificationListener) entry[1]);
		}
	}

	void addNotationalListeners() {
		View view = getNotationView();
		if (view != null) {
			addListenerFilter("View", part, view); //$NON-NLS-1$
			for (Object style : view.getStyles()) {
				// Keys use identity hash codes so each style object gets its own entry;
				// refreshListenedObjects clears and re-adds them when the style list changes.
				addListenerFilter("Style" + System.identityHashCode(style), part, (EObject) style); //$NON-NLS-1$
			}
			if (view instanceof org.eclipse.gmf.runtime.notation.Node
					&& ((org.eclipse.gmf.runtime.notation.Node) view).getLayoutConstraint() != null) {
				addListenerFilter("LayoutConstraint", part, ((org.eclipse.gmf.runtime.notation.Node) view).getLayoutConstraint()); //$NON-NLS-1$
			}
		}
	}

	void addSemanticListeners() {
		EObject element = resolveSemanticElement();
		if (element != null) {
			addListenerFilter("SemanticModel", part, element); //$NON-NLS-1$
		}
	}

	void removeNotationalListeners() {
		// The keys are copied because removeListenerFilter changes the map during the loop. Every
		// key except the semantic one is treated as notational, including filters added by
		// subclasses such as the description filter.
		for (String key : listeners.keySet().toArray(new String[0])) {
			if (!key.equals("SemanticModel")) { //$NON-NLS-1$
				removeListenerFilter(key);
			}
		}
	}

	void removeSemanticListeners() {
		removeListenerFilter("SemanticModel"); //$NON-NLS-1$
	}

	/**
	 * Follows the layout constraint and styles when they are replaced.
	 */
	void refreshListenedObjects() {
		View view = getNotationView();
		if (view != null) {
			removeNotationalListeners();
			addNotationalListeners();
		}
	}

	@SuppressWarnings("rawtypes")
	Object getAdapter(Class key) {
		View view = getNotationView();
		// Matches a View request, or any type the view is an instance of, except Object, which
		// every view would match.
		if (key == View.class || (view != null && key.isInstance(view) && key != Object.class)) {
			return view;
		}
		EObject element = resolveSemanticElement();
		if (element != null && (key == EObject.class || key.isInstance(element))) {
			return element;
		}
		if (key.isInstance(part)) {
			return part;
		}
		// Last resort is the platform adapter manager; when that gives null, the parts fall back
		// to their superclass.
		return Platform.getAdapterManager().getAdapter(part, key);
	}
}
