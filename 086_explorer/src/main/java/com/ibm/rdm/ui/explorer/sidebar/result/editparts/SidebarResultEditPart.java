/*
 * Wraps one model object of type T as a GEF edit part for a sidebar section. The subclass builds
 * the figure in doCreateEntrySidebarEntryFigure from the model and the section given to the
 * constructor. A selection feedback policy turns that figure's selected look on and off. Adapter
 * lookups try the model itself first, then the model's own adapters, then the part's defaults.
 */
package com.ibm.rdm.ui.explorer.sidebar.result.editparts;

import com.ibm.rdm.platform.ui.sidebar.SidebarSection;
import com.ibm.rdm.ui.explorer.sidebar.result.figures.SidebarResultFigure;
import com.ibm.rdm.ui.search.figures.ArtifactControlListEvent;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPolicy;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.gef.editpolicies.SelectionEditPolicy;

/**
 * One result of a sidebar section (an artifact, a review, ...). Subclasses give the result's
 * figure; the part shows the result selected when it is.
 */
public abstract class SidebarResultEditPart<T> extends AbstractGraphicalEditPart {

	/**
	 * Kept for subclasses; this class does not read it.
	 */
	protected ArtifactControlListEvent.GroupBy groupBy;
	protected SidebarSection sidebarSection;

	public SidebarResultEditPart(T model, ArtifactControlListEvent.GroupBy groupBy, SidebarSection sidebarSection) {
		setModel(model);
		this.groupBy = groupBy;
		this.sidebarSection = sidebarSection;
	}

	/**
	 * The cast is unchecked, but the constructor is where this class sets the model, and it takes
	 * a T.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public T getModel() {
		return (T) super.getModel();
	}

	@Override
	protected IFigure createFigure() {
		return doCreateEntrySidebarEntryFigure(getModel(), sidebarSection);
	}

	/**
	 * The figure of the result.
	 */
	protected abstract SidebarResultFigure doCreateEntrySidebarEntryFigure(T model, SidebarSection sidebarSection);

	@Override
	protected void createEditPolicies() {
		installEditPolicy(EditPolicy.SELECTION_FEEDBACK_ROLE, new SelectionEditPolicy() {
			// The casts hold because createFigure returns what doCreateEntrySidebarEntryFigure
			// gives, and that is declared as a SidebarResultFigure.
			protected void showSelection() {
				((SidebarResultFigure) getFigure()).setSelected(true);
			}

			protected void hideSelection() {
				((SidebarResultFigure) getFigure()).setSelected(false);
			}
		});
	}

	/**
	 * A result that adapts answers for the part.
	 */
	@Override
	public Object getAdapter(Class key) {
		// A request for the model's own type, or a supertype of it, returns the model itself.
		if (key.isInstance(getModel())) {
			return getModel();
		}
		// The model's adapter wins over the part's default whenever it gives a non-null answer.
		if (getModel() instanceof IAdaptable) {
			Object adapter = ((IAdaptable) getModel()).getAdapter(key);
			if (adapter != null) {
				return adapter;
			}
		}
		return super.getAdapter(key);
	}
}
