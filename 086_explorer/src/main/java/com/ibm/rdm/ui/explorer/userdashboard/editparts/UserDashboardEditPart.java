/*
 * Top-level GEF part of the dashboard contents, with the repository as its model. Its children are
 * always the three columns ONE, TWO and THREE, each built as its own column part. Each refresh
 * notice goes to every child, and each child is cast to DashboardRefresh, so every part made by
 * createChild must implement it.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.userdashboard.DashboardRefresh;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;
import com.ibm.rdm.ui.explorer.userdashboard.figures.UserDashboardFigure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;

/**
 * The contents of a user dashboard: its three columns side by side. Change notices of the
 * repository are handed on to the columns.
 */
public class UserDashboardEditPart extends DashboardRefreshEditpart {

	/**
	 * These are the models of the column parts; their order in getModelChildren fixes the order of
	 * the child parts.
	 */
	private enum Columns { ONE, TWO, THREE }

	private Repository repo;
	private UserDashboard dashboard;

	public UserDashboardEditPart(Repository repo, UserDashboard dashboard) {
		this.repo = repo;
		this.dashboard = dashboard;
		setModel(repo);
	}

	protected IFigure createFigure() {
		return new UserDashboardFigure();
	}

	/**
	 * A new list is built on each call; the enum constants compare equal each time, so a refresh
	 * keeps the existing column parts.
	 */
	protected List getModelChildren() {
		List<Columns> columns = new ArrayList<Columns>();
		columns.add(Columns.ONE);
		columns.add(Columns.TWO);
		columns.add(Columns.THREE);
		return columns;
	}

	protected EditPart createChild(Object model) {
		switch ((Columns) model) {
		case ONE:
			return new ColumnOneEditPart(repo, dashboard);
		case TWO:
			return new ColumnTwoEditPart(repo, dashboard);
		// THREE ends up here; unlike the other two columns, its part gets no dashboard.
		default:
			return new ColumnThreeEditPart(repo);
		}
	}

	/**
	 * Hands the notice to every column in child order; the next two methods do the same for
	 * resources and projects.
	 */
	public void refreshComments() {
		for (Object child : getChildren()) {
			((DashboardRefresh) child).refreshComments();
		}
	}

	public void refreshResources() {
		for (Object child : getChildren()) {
			((DashboardRefresh) child).refreshResources();
		}
	}

	public void refreshProjects() {
		for (Object child : getChildren()) {
			((DashboardRefresh) child).refreshProjects();
		}
	}
}
