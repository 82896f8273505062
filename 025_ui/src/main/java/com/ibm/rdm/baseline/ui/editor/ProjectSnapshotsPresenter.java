/*
 * Builds the sidebar list of project snapshots inside a vertical ToolbarLayout figure. The
 * collapsed state shows a "more" link. The expanded state shows links for the baselines from index
 * 1 on, followed by a "less" link. Users with the create-snapshot permission also get a create
 * link at the end. showAll holds the state. expandBaselineList and collapseBaselineList rewrite
 * the front children of the figure str made by createFigure, then notify every registered
 * CollapseExpandListener. Both therefore require createFigure to have run first.
 */
package com.ibm.rdm.baseline.ui.editor;

import com.ibm.rdm.baseline.ui.Messages;
import com.ibm.rdm.baseline.ui.utils.BaselineEntry;
import com.ibm.rdm.baseline.ui.utils.BaselineUtil;
import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.ui.search.figures.ResourceNameFigure;
import com.ibm.rdm.ui.sidebar.PropertyFigure;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.ToolbarLayout;

public class ProjectSnapshotsPresenter implements PropertyFigure.ValuePresenter {
   
	private Project project;
	private List<BaselineEntry> baselines;
	private Figure str;
	private ResourceNameFigure moreFigure;
	/**
	 * Replaced each time the list is expanded.
	 */
	public ResourceNameFigure lessFigure;
	private boolean showAll;
	
	private class ShowMoreHandler implements ResourceNameFigure.ActionHandler {
		public void handleAction() {
		    expandBaselineList();
		}
	}
	
	private class ShowLessHandler implements ResourceNameFigure.ActionHandler {
		public void handleAction() {
		    collapseBaselineList();
		}
	}
	
	private List<ProjectSnapshotsPresenter.CollapseExpandListener> collapseExpandListeners = new ArrayList<ProjectSnapshotsPresenter.CollapseExpandListener>();
	
	public ProjectSnapshotsPresenter(Project project, List<BaselineEntry> baselines, boolean showAll) {
		this.project = project;
		this.baselines = baselines;
		this.showAll = showAll;
	}
	
	/**
	 * Removes the "more" link, then inserts the baseline links and the "less" link at the front.
	 * Listeners are told only after the figure has changed.
	 */
	public void expandBaselineList(){ 
	    showAll = true;
		str.remove(moreFigure);
		addBaselineList(str);
		for (CollapseExpandListener listener : collapseExpandListeners){
		   listener.listExpanded();	     
		}
	}
	
	
	public void collapseBaselineList(){
		showAll = false;
		// Removes the first child once per baseline. With n baselines the expanded front holds n-1
		// links plus "less", which is n children. For example, 3 baselines means 2 links plus
		// "less", so 3 removals, after which the "more" link is inserted.
		for (int j = 0; j < baselines.size(); j++) {
			str.remove((IFigure) str.getChildren().get(0));
		}
		addBaselineList(str);
		for (CollapseExpandListener listener : collapseExpandListeners) {
		   listener.listCollapsed();     
		}
	}
	
	
	public void addBaselineList(Figure parentFigure){
		if (showAll) {
			// Starts at index 1, so baselines.get(0) never gets a link here. Each link goes to
			// position i-1, keeping them in list order ahead of any create link, and "less" lands
			// at position n-1 right after them.
			for (int i = 1; i < baselines.size(); i++) {
				BaselineEntry baselineEntry = baselines.get(i);
				str.add(BaselineUtil.createBaselineLink(baselineEntry), i-1);
			}
			lessFigure = new ResourceNameFigure(Messages.OverviewSection_Less, new ShowLessHandler());
			str.add(lessFigure, baselines.size()-1);
		} else {
			moreFigure = new ResourceNameFigure(Messages.OverviewSection_More, new ShowMoreHandler());
			str.add(moreFigure, 0);
		} 
	}

	public IFigure createFigure() {
		str = new Figure();
		ToolbarLayout manager = new ToolbarLayout();
		str.setLayoutManager(manager);

		// With zero or one baseline there are no more/less controls at all, only the optional
		// create link.
		if (baselines.size() > 1) {
			addBaselineList(str);
		}

		// The create link is added last, so it stays after the baseline list in every state.
		if (project.getPermission("com.ibm.rrs.createProjectSnapshot").getIsAllowed()) {
			str.add(new ResourceNameFigure(Messages.OverviewSection_CreateShapshot, new CreateSnapshotHandler(project)));
		}

		return str;
	}

	public void setValue(Object value) {
		// Nothing to do
	}
	
	public boolean isShowingAllBaselines () {
		return showAll;
	}
	
	public void addCollapseExpandListener(ProjectSnapshotsPresenter.CollapseExpandListener listener){
	   collapseExpandListeners.add(listener); 
	}
	
	public interface CollapseExpandListener {
	   void listCollapsed();
	   void listExpanded();
	}
	
}
