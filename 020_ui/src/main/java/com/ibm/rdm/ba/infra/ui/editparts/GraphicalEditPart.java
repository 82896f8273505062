/*
 * Base edit part for nodes, compartments and labels: it shows a notation view in a draw2d figure
 * and updates it from model notifications. Model queries, listener keys and element registration
 * are delegated to a per-part EditPartSupport. Activation adds listeners on the view, its styles,
 * its layout constraint and its semantic element. notifyChanged then routes each notification by
 * feature to a refresh of children, connections or visuals. refreshVisuals reapplies visibility,
 * font and colours from the view's styles. The part owns the font it creates and releases it when
 * the font is replaced or the part deactivates. Edit mode spreads to child parts and gates
 * commands and requests.
 */
package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.editpolicies.SemanticEditPolicy;
import com.ibm.rdm.ba.infra.ui.figures.FigureUtilities;
import com.ibm.rdm.ba.infra.ui.notification.NotificationListener;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.NonResizableEditPolicy;
import org.eclipse.gmf.runtime.notation.FillStyle;
import org.eclipse.gmf.runtime.notation.FontStyle;
import org.eclipse.gmf.runtime.notation.LineStyle;
import org.eclipse.gmf.runtime.notation.NotationPackage;
import org.eclipse.gmf.runtime.notation.View;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;

/**
 * The edit part of a notation view: it shows the view (and its semantic element) in a figure and
 * follows the changes of both. Its children are the edit parts of the view's visible children.
 */
public abstract class GraphicalEditPart extends AbstractGraphicalEditPart implements IGraphicalEditPart {

	/** The id of the semantic element this part is registered under in the viewer. */
	protected String elementGuid;

	/**
	 * Each part owns its own support, which holds the listener registrations and the edit-mode
	 * flag.
	 */
	private final EditPartSupport support = new EditPartSupport(this);

	/**
	 * The font last made from the view's FontStyle, kept so it can be destroyed when replaced or
	 * on deactivation; null until a FontStyle has been applied.
	 */
	private Font font;

	public GraphicalEditPart(EObject model) {
		setModel(model);
	}

	public View getNotationView() {
		return support.getNotationView();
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

	public EditPart getPrimaryChildEditPart() {
		// Nodes have no primary child by default, unlike connections, which return their first
		// label.
		return null;
	}

	public boolean isEditModeEnabled() {
		return support.isEditModeEnabled();
	}

	public void enableEditMode() {
		support.setEditModeEnabled(true);
		// Every child implementing IGraphicalEditPart gets the same call, so the flag spreads down
		// the child tree; connections attached to the part are not visited.
		for (Object child : getChildren()) {
			if (child instanceof IGraphicalEditPart) {
				((IGraphicalEditPart) child).enableEditMode();
			}
		}
	}

	public void disableEditMode() {
		support.setEditModeEnabled(false);
		for (Object child : getChildren()) {
			if (child instanceof IGraphicalEditPart) {
				((IGraphicalEditPart) child).disableEditMode();
			}
		}
	}

	public Object getStructuralFeatureValue(EStructuralFeature feature) {
		return support.getStructuralFeatureValue(feature);
	}

	public EditPolicy getPrimaryDragEditPolicy() {
		EditPolicy policy = getEditPolicy(EditPolicy.PRIMARY_DRAG_ROLE);
		return policy != null ? policy : new NonResizableEditPolicy();
	}

	@Override
	protected final void createEditPolicies() {
		// Final so the defaults always run; subclasses extend createDefaultEditPolicies and call
		// super first.
		createDefaultEditPolicies();
	}

	/**
	 * Installs the edit policies of the part; subclasses add theirs after calling this.
	 */
	protected void createDefaultEditPolicies() {
		installEditPolicy("SemanticPolicy", new SemanticEditPolicy()); //$NON-NLS-1$
	}

	@Override
	public void activate() {
		if (isActive()) {
			// Returns early when already active, so listeners are registered only once per
			// activation.
			return;
		}
		addNotationalListeners();
		addSemanticListeners();
		super.activate();
	}

	@Override
	public void deactivate() {
		if (!isActive()) {
			return;
		}
		removeNotationalListeners();
		removeSemanticListeners();
		super.deactivate();
		// The font is released only after the superclass has deactivated the children, and only if
		// one was created.
		if (font != null) {
			disposeFont();
		}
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

	/**
	 * Makes the listener hear the changes of the target, under a key for later removal.
	 */
	protected void addListenerFilter(String key, NotificationListener listener, EObject target) {
		support.addListenerFilter(key, listener, target);
	}

	protected void removeListenerFilter(String key) {
		support.removeListenerFilter(key);
	}

	public void notifyChanged(Notification notification) {
		if (isActive() && getViewer() != null) {
			// Notifications reaching an inactive part, or one without a viewer, are dropped.
			handleNotificationEvent(notification);
		}
	}

	/**
	 * Updates the part for a change of its view, the view's styles or layout, or its semantic
	 * element.
	 */
	protected void handleNotificationEvent(Notification notification) {
		Object feature = notification.getFeature();
		if (feature == NotationPackage.Literals.VIEW__PERSISTED_CHILDREN
				|| feature == NotationPackage.Literals.VIEW__TRANSIENT_CHILDREN) {
			refreshChildren();
		} else if (feature == NotationPackage.Literals.VIEW__VISIBLE) {
			// A visibility change on this view goes through setVisibility, which deselects the
			// part when it is hidden. A change on a child view alters the visible children, so
			// they are refreshed.
			if (notification.getNotifier() == getNotationView()) {
				setVisibility(notification.getNewBooleanValue());
			} else {
				refreshChildren();
			}
		} else if (feature == NotationPackage.Literals.VIEW__STYLES || feature == NotationPackage.Literals.NODE__LAYOUT_CONSTRAINT) {
			// A style or layout constraint was added or replaced: listeners are re-registered to
			// follow the new objects before repainting.
			support.refreshListenedObjects();
			refreshVisuals();
		} else if (feature == NotationPackage.Literals.VIEW__ELEMENT) {
			// The view now refers to another element, so the semantic listener moves to it before
			// a full refresh.
			removeSemanticListeners();
			addSemanticListeners();
			refresh();
		} else if (feature == NotationPackage.Literals.VIEW__SOURCE_EDGES) {
			// Edges were added to or removed from the view, so only the matching connection parts
			// are re-synced.
			refreshSourceConnections();
		} else if (feature == NotationPackage.Literals.VIEW__TARGET_EDGES) {
			refreshTargetConnections();
		} else {
			// Any other feature, such as a style attribute or the bounds, just repaints.
			refreshVisuals();
		}
	}

	@Override
	@SuppressWarnings("rawtypes")
	protected List getModelChildren() {
		View view = getNotationView();
		// A fresh list is returned so GEF reconciles against a copy; with no view there are no
		// children.
		return view == null ? new ArrayList() : new ArrayList(view.getVisibleChildren());
	}

	@Override
	protected void refreshVisuals() {
		super.refreshVisuals();
		// Font colour and line colour both set the figure's foreground, so when a view has both a
		// FontStyle and a LineStyle, the line colour applied later is the one shown.
		refreshVisibility();
		refreshFont();
		refreshFontColor();
		refreshForegroundColor();
		refreshBackgroundColor();
	}

	protected void refreshVisibility() {
		View view = getNotationView();
		if (view != null) {
			setVisibility(view.isVisible());
		}
	}

	protected void setVisibility(boolean visible) {
		// A selected part being hidden is deselected first, so the selection does not keep a part
		// that cannot be seen.
		if (!visible && getSelected() != SELECTED_NONE && getViewer() != null) {
			getViewer().deselect(this);
		}
		getFigure().setVisible(visible);
		// Revalidating lets the parent layout account for the figure's new visibility.
		getFigure().revalidate();
	}

	protected void refreshFont() {
		View view = getNotationView();
		FontStyle style = view == null ? null : (FontStyle) view.getStyle(NotationPackage.Literals.FONT_STYLE);
		if (style != null) {
			// Style bits are OR-ed together; for example, bold and italic give SWT.NORMAL |
			// SWT.BOLD | SWT.ITALIC.
			int fontStyle = SWT.NORMAL;
			if (style.isBold()) {
				fontStyle |= SWT.BOLD;
			}
			if (style.isItalic()) {
				fontStyle |= SWT.ITALIC;
			}
			setFont(new FontData(style.getFontName(), style.getFontHeight(), fontStyle));
		}
	}

	protected void refreshFontColor() {
		View view = getNotationView();
		FontStyle style = view == null ? null : (FontStyle) view.getStyle(NotationPackage.Literals.FONT_STYLE);
		if (style != null) {
			setFontColor(FigureUtilities.integerToColor(Integer.valueOf(style.getFontColor())));
		}
	}

	protected void refreshForegroundColor() {
		View view = getNotationView();
		LineStyle style = view == null ? null : (LineStyle) view.getStyle(NotationPackage.Literals.LINE_STYLE);
		if (style != null) {
			setForegroundColor(FigureUtilities.integerToColor(Integer.valueOf(style.getLineColor())));
		}
	}

	protected void refreshBackgroundColor() {
		View view = getNotationView();
		FillStyle style = view == null ? null : (FillStyle) view.getStyle(NotationPackage.Literals.FILL_STYLE);
		if (style != null) {
			setBackgroundColor(FigureUtilities.integerToColor(Integer.valueOf(style.getFillColor())));
		}
	}

	/**
	 * Sets the font of the figure (the font is made from the data and kept until replaced).
	 */
	protected void setFont(FontData fontData) {
		// Fonts come from the viewer's resource manager, or from the JFace global one when there
		// is no viewer.
		ResourceManager manager = getViewer() == null ? JFaceResources.getResources() : getViewer().getResourceManager();
		// The new font is created before the old one is destroyed, so equal font data keeps its
		// reference alive in the manager instead of being freed and made again.
		Font newFont = manager.createFont(FontDescriptor.createFrom(fontData));
		if (font != null) {
			disposeFont();
		}
		font = newFont;
		getFigure().setFont(newFont);
		getFigure().revalidate();
	}

	private void disposeFont() {
		ResourceManager manager = getViewer() == null ? JFaceResources.getResources() : getViewer().getResourceManager();
		// The descriptor is rebuilt from the held font to release the reference taken when it was
		// created.
		manager.destroyFont(FontDescriptor.createFrom(font));
		font = null;
	}

	protected void setFontColor(Color color) {
		getFigure().setForegroundColor(color);
	}

	protected void setForegroundColor(Color color) {
		getFigure().setForegroundColor(color);
	}

	protected void setBackgroundColor(Color color) {
		getFigure().setBackgroundColor(color);
	}

	@Override
	protected void registerModel() {
		super.registerModel();
		// The id is computed once at registration and kept, so unregistration uses the same key
		// even if the element changes later.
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

	/**
	 * Direct edit requests start a direct edit; open requests run the open command.
	 */
	@Override
	public void performRequest(Request request) {
		if (!isEditModeEnabled() && !RequestConstants.REQ_OPEN.equals(request.getType())) {
			return;
		}
		if (RequestConstants.REQ_DIRECT_EDIT.equals(request.getType())) {
			// Direct edit is left to the performDirectEditRequest hook, which subclasses with an
			// editable label override.
			performDirectEditRequest(request);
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

	/**
	 * Starts a direct edit of the part; nothing by default.
	 */
	protected void performDirectEditRequest(Request request) {
	}

	@Override
	public boolean isSelectable() {
		// A part whose figure, or any ancestor figure, is hidden cannot be selected even if the
		// superclass allows it.
		return super.isSelectable() && getFigure().isShowing();
	}

	@Override
	public IFigure getContentPane() {
		return super.getContentPane();
	}

	@Override
	public void refresh() {
		super.refresh();
	}
}
