/*
 * Supplies the history view with a project's baselines. The revisions are all baselines of the
 * current entry's project ordered by creation date, each dated by its creation date. Tooltips show
 * the name with the creation date, plus the description when there is one. Left click opens a
 * baseline. Right click pops up a context menu offering open (outside diff mode) and delete (with
 * the create-snapshot permission). setBaseline replaces the entry whose project is loaded and
 * which matches reports as the current one.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.actions.DeleteSnapshotAction;
import com.ibm.rdm.baseline.ui.actions.OpenSnapshotAction;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.gef.figures.TooltipFigure;
import com.ibm.rdm.ui.history.HistoryInput;

import java.util.Date;
import java.util.List;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.MouseEvent;
import org.eclipse.draw2d.geometry.Point;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;

public class ProjectSnapshotsHistoryInput extends HistoryInput.Stub<BaselineEntry> {
	private BaselineEntry baselineEntry;

	public ProjectSnapshotsHistoryInput(BaselineEntry baselineEntry) {
		super();
		this.baselineEntry = baselineEntry;
	}

	@Override
	public List<BaselineEntry> getRevisionObjects() {
		// Reloads on every call, sorted with the creation-date comparator, from the project of the
		// current baselineEntry.
		return BaselineUtil.loadBaselines(baselineEntry.getProject(), BaselineUtil.CreationDateComparator.INSTANCE);
	}

	@Override
	public boolean matches(BaselineEntry thisObject) {
		// Compares resource URLs rather than object identity, so a freshly loaded entry for the
		// same baseline still counts as the current one.
		return baselineEntry.getResourceUrl().equals(thisObject.getResourceUrl());
	}

	@Override
	public Date getLastModifiedDate(BaselineEntry object) {
		return object.getCreatedDate();
	}

	@Override
	public IFigure createTooltipFigure(BaselineEntry object, ResourceManager r) {
		TooltipFigure tooltipFigure = new TooltipFigure(r);
		// Lines are cleared before adding, so the tooltip holds only the name/date line and the
		// optional description.
		tooltipFigure.clearLines();
		tooltipFigure.addLine(null, "", BaselineUtil.getBaselineNameAndCreationDateString(object)); //$NON-NLS-1$
		String description = object.getDescription();
		// The description line is added only when the baseline has a non-null description.
		if (description != null)
			tooltipFigure.addLine(null, "", description); //$NON-NLS-1$
		return tooltipFigure;
	}

	@Override
	public void doRightClick(MouseEvent me, final BaselineEntry entity, final boolean isDiff, final Control control, final IFigure entryFigure) {
		showMenu(me, new ShowMenuHelper() {
			
			@Override
			public void fillMenuManager(MenuManager manager, Control control) {
				// Open is left out when the history view is showing a diff.
				if (!isDiff) {
					manager.add(new OpenSnapshotAction(entity.getResourceUrl(), entity.getName(), entity.getCreatedDate()));
				}
				// Delete is offered only to users granted the same createProjectSnapshot
				// permission used for creating snapshots.
				if (entity.getProject().getPermission("com.ibm.rrs.createProjectSnapshot").getIsAllowed()){
					manager.add(new DeleteSnapshotAction(entity));
				} 
			}
		}, control, entryFigure);
	}
	
	/**
	 * Fills a fresh menu through the helper, creates it as a context menu on the control, then
	 * places it at the click point converted to screen coordinates.
	 */
	private void showMenu(MouseEvent me, ShowMenuHelper helper, Control control, IFigure entryFigure) {
		MenuManager mmgr = new MenuManager();
		helper.fillMenuManager(mmgr, control);
		Menu menu = mmgr.createContextMenu(control);
		// The mouse location is relative to the entry figure. translateToAbsolute changes p in
		// place to absolute figure coordinates, and control.toDisplay turns those into the screen
		// coordinates that Menu.setLocation takes.
		Point p = me.getLocation();
		entryFigure.translateToAbsolute(p);
		org.eclipse.swt.graphics.Point p2 = control.toDisplay(p.x, p.y);
		menu.setLocation(p2.x, p2.y);
		menu.setVisible(true);
	}
	
	private static interface ShowMenuHelper {
		void fillMenuManager(MenuManager manager, Control control);
	}

	@Override
	public void doLeftClick(MouseEvent me, BaselineEntry element, boolean isDiff, Control control, IFigure entryFigure) {
		BaselineUtil.openBaseline(element);
	}

	public void setBaseline(BaselineEntry baselineEntry) {
		this.baselineEntry = baselineEntry;
	}
}
