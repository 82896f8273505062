/*
 * Gives a project overview two property rows about baselines: a latest-snapshot row and a row
 * holding a snapshot menu. loadValues must run before update, because update reads the loaded
 * list. Index 0 must be updated before index 1, since row 1 reuses the presenter that row 0
 * builds. handleRepositoryChangeEvent keeps the list in step with baselines created or deleted in
 * this project and redraws both rows.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.explorer.projectdashboard.IProjectOverviewSectionProperty;
import com.ibm.rdm.ui.sidebar.OverviewSection;
import com.ibm.rdm.ui.sidebar.PropertyFigure;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.draw2d.IFigure;

public class BaselineProjectOverviewSectionProperty implements IProjectOverviewSectionProperty {

	private Project project;
	private List<BaselineEntry> baselines;
	private PropertyFigure latestFigure;
	private PropertyFigure menuFigure;
	/**
	 * Rebuilt on every row-0 update, carrying over whether all baselines were being shown.
	 */
	private ProjectSnapshotsPresenter menuFigureValue;
	
	public BaselineProjectOverviewSectionProperty(Project project) {
		this.project = project;
	}

	public void loadValues() {
		// Sorted with the creation-date comparator, so index 0 is the entry row 0 presents as the
		// latest snapshot.
		baselines = BaselineUtil.loadBaselines(project, BaselineUtil.CreationDateComparator.INSTANCE);
	}

	public IFigure[] createPropertyFigures( OverviewSection.LayoutManagerFactory layout)
	{	
		return new IFigure[] {
		
		latestFigure = new PropertyFigure( 
				Messages.OverviewSection_LatestShapshot, 
				RDMUIMessages.Loading, 
				layout.createLayout() ),
		menuFigure = new PropertyFigure( 	
				null,
				PropertyFigure.ValuePresenter.DEFAULT, 
				layout.createLayout() )
		};
	}

	public void update(IFigure figure, int index) {
		switch (index) {
		case 0:
			// With no baselines, row 0 shows NoSnapshotsPresenter and row 1 falls back to the
			// default presenter.
			if (baselines.isEmpty()) {
				((PropertyFigure) figure).replaceValueFigure(new NoSnapshotsPresenter(project));
			} else {
				menuFigureValue = new ProjectSnapshotsPresenter(project, baselines, menuFigureValue != null ? menuFigureValue.isShowingAllBaselines() : false);
				((PropertyFigure) figure).replaceValueFigure(new ProjectSnapshotValuePresenter(baselines.get(0), menuFigureValue));
			}
			break;
		case 1:
			if (baselines.isEmpty()) {
				((PropertyFigure) figure).replaceValueFigure(PropertyFigure.ValuePresenter.DEFAULT);
			} else {
				((PropertyFigure) figure).replaceValueFigure(menuFigureValue);
			}
			break;
		default:
			break;
		}
	}

	public void handleRepositoryChangeEvent(ResourceEvent event) {
		boolean update = false;
		if(MimeTypeRegistry.BASELINE.getMimeType().equals(event.contentType) &&
				project.getName().equals(event.projectName)) {
			// handle delete and new events
			switch (event.eventType) {
			case 1: // deleted
				// Matches on the resource URL as a string and removes only the first hit. With no
				// match, update stays false and nothing is redrawn.
				for(Iterator<BaselineEntry> iter = baselines.iterator();iter.hasNext();) {
					BaselineEntry baseline = iter.next();
					if(baseline.getResourceUrl().equals(event.url.toString())) {
						update = true;
						iter.remove();
						break;
					}
				}
				break;
			case 2: // created
				update = true;
				// event.data must be a BaselineEntry, and the list must accept insertion as well
				// as removal.
				baselines.add(0,(BaselineEntry)event.data);
				break;
			}
		}
		// Resorting and redrawing happen only after an actual insert or removal; row 0 goes first
		// so that row 1 receives the fresh presenter.
		if(update) {
			// a new or deleted baseline needs resorting
			Collections.sort(baselines, BaselineUtil.CreationDateComparator.INSTANCE);
			update(latestFigure, 0);
			update(menuFigure, 1);
		}
	}
}
