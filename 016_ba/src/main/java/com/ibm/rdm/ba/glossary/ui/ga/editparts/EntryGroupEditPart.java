/*
 * Displays an EntryGroup as a non-selectable container, with one child edit part per entry of the
 * group. The group is held in a typed field instead of the inherited model, so getModel and
 * setModel are overridden together to read and write it. Child figures go into the figure's
 * description area rather than its root.
 */
package com.ibm.rdm.ba.glossary.ui.ga.editparts;

import com.ibm.rdm.ba.glossary.ui.ga.figures.EntryGroupFigure;
import com.ibm.rdm.repository.client.query.EntryGroup;

import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public class EntryGroupEditPart extends AbstractGraphicalEditPart {

	private EntryGroup group;

	public EntryGroupEditPart(EntryGroup group) {
		this.group = group;
	}

	@Override
	public EntryGroup getModel() {
		return group;
	}

	@Override
	public void setModel(Object model) {
		assert model instanceof EntryGroup;
		group = (EntryGroup) model;
	}

	@Override
	protected void createEditPolicies() {
	}

	@Override
	protected IFigure createFigure() {
		return new EntryGroupFigure(getModel());
	}

	@Override
	public boolean isSelectable() {
		return false;
	}

	@Override
	protected List<?> getModelChildren() {
		return group.getEntries();
	}

	@Override
	public IFigure getContentPane() {
		return ((EntryGroupFigure) getFigure()).getDescriptionFigure();
	}
}
