/*
 * Lays out one dashboard column as a vertical stack of section edit parts, with 10 pixels between
 * sections and a 5 pixel margin. The built-in sections come from the subclass's getSections.
 * Plugin-contributed providers whose column number matches this column are spliced into that list.
 * createChild builds a ContributedSectionEditPart for each provider and leaves the built-in models
 * to the subclass.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.RDMUIExplorerPlugin;
import com.ibm.rdm.ui.explorer.userdashboard.IUserDashboardSectionProvider;

import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.ToolbarLayout;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.EditPart;

public abstract class ColumnEditPart extends DashboardRefreshEditpart {

	protected Repository repo;
	
	/**
	 * 1-based column index passed by each subclass; compared with each provider's getColumnNumber.
	 */
	private int columnNum;
	public ColumnEditPart(Repository repo, int columnNum){
		this.repo = repo;
		this.columnNum = columnNum;
	}
	
	public IFigure createFigure() {
		Figure figure = new Figure(){
			public Dimension getPreferredSize(int wHint, int hHint) {
				Dimension dim = super.getPreferredSize(wHint, hHint);
				// Forces the preferred width to the width hint so the column fills the width it is
				// offered, while the height still comes from the stacked sections.
				dim.width = wHint;
				return dim;
			}
		};
		ToolbarLayout layout = new ToolbarLayout();
		layout.setSpacing(10);
		
		figure.setLayoutManager(layout);
		
		MarginBorder border = new MarginBorder(5);
		figure.setBorder(border);
		return figure;
	}

	protected abstract List getSections();
	
	protected List getModelChildren() {
		List sections = getSections();
		// find the list of contributed sections
		List<IUserDashboardSectionProvider> contributedSections =
			RDMUIExplorerPlugin.getDefault().loadContributedUserHomePageSections();
		for (IUserDashboardSectionProvider sectionProvider : contributedSections) {
			if (columnNum == sectionProvider.getColumnNumber()) {
				// Inserts at the provider's order index, so getSections must return a mutable list
				// and the index must lie between 0 and the current size. For example, built-ins
				// [A, B, C, D] and a provider with order 1 give [A, P, B, C, D]. Each insert
				// shifts the later entries.
				sections.add(sectionProvider.getOrder(),sectionProvider);
			}
		}
		return sections;
	}
	
	protected EditPart createChild(Object model) {
		if (model instanceof IUserDashboardSectionProvider) {
			IUserDashboardSectionProvider sectionProvider =
				(IUserDashboardSectionProvider)model;
			return new ContributedSectionEditPart(sectionProvider, repo);
		}
		return super.createChild(model);
	}
}
