package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.notification.NotificationListener;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.transaction.impl.TransactionalEditingDomainImpl;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.IFigure;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gmf.runtime.notation.View;

/**
 * An edit part of a diagram: it shows a notation view and, through it, a semantic element.
 */
public interface IGraphicalEditPart extends org.eclipse.gef.GraphicalEditPart, IAdaptable, NotificationListener {

	/**
	 * The view this part shows.
	 */
	View getNotationView();

	/**
	 * The view of the nearest primary edit part (this part or an ancestor): the view of the shape
	 * or connection this part belongs to.
	 */
	View getPrimaryView();

	/**
	 * The semantic element of the view (resolved), or null.
	 */
	EObject resolveSemanticElement();

	/**
	 * The editing domain of the view's model.
	 */
	TransactionalEditingDomainImpl getEditingDomain();

	/**
	 * The hint naming the preference store of the diagram.
	 */
	PreferencesHint getDiagramPreferencesHint();

	/**
	 * The child part whose view has the given type, or null.
	 */
	IGraphicalEditPart getChildBySemanticHint(String semanticHint);

	/**
	 * The nearest top graphic part (this part or an ancestor), or null.
	 */
	TopGraphicEditPart getTopGraphicEditPart();

	/**
	 * The child part that stands for this part (for example its name label), or null.
	 */
	EditPart getPrimaryChildEditPart();

	/**
	 * The figure that the figures of child parts are added to. ShapeCompartmentEditPart returns
	 * the inner pane of its compartment figure here, not the figure itself.
	 */
	IFigure getContentPane();

	/**
	 * Whether edit mode is on. enableEditMode and disableEditMode switch it.
	 */
	boolean isEditModeEnabled();

	void enableEditMode();

	void disableEditMode();

	/**
	 * The value of a feature of the view or, when the view has none, of its semantic element.
	 */
	Object getStructuralFeatureValue(EStructuralFeature feature);

	/**
	 * The policy installed as primary drag policy on this part by its parent's layout.
	 */
	EditPolicy getPrimaryDragEditPolicy();
}
