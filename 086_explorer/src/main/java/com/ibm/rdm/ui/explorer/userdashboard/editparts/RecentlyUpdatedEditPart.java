/*
 * Lists recently updated resources in five fixed time-frame groups, from today to earlier. One
 * RecentlyUpdatedFeedJob, created in the constructor, is shared by every TimeGroupEditPart child
 * along with the current display state. The job turns the shared ResourceFetcher's result, capped
 * at 50, into entries that are reused until the fetcher's timestamp changes. In detailed-list mode
 * it also fills folder and tag caches for the projects of those entries. A listener registered on
 * the global dashboard settings pushes display-state changes to the children and is removed in
 * removeNotify.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.ExtendedEntryWithCommentCount;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.userdashboard.ResourceFetcher;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboard;
import com.ibm.rdm.ui.explorer.userdashboard.UserDashboardSettings;
import com.ibm.rdm.ui.explorer.userdashboard.figures.RecentlyUpdatedFigure;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalEditPart;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;
import org.eclipse.swt.graphics.Font;

/**
 * An edit part that lists recently updated resources in a list organized by filters
 * 
 */
public class RecentlyUpdatedEditPart extends AbstractGraphicalEditPart {

	/**
	 * Cap on the artifacts taken from the fetcher before they are converted to entries.
	 */
	public static final int MAX_RESULTS = 50;
	
	Repository repo;
	/**
	 * Passed to each child when it is created; changeDisplay keeps it current for later children
	 * and for refreshCaches.
	 */
	UserDashboardSettings.RecentUpdateDisplayState displayState;
	/**
	 * Created once, and every time-group child receives this same instance.
	 */
	UserDashboardFeedReadJob job;
	/**
	 * Casts the new value to RecentUpdateDisplayState, so a value of any other type throws
	 * ClassCastException.
	 */
	private UserDashboardSettings.DisplayStateListener displayStateListener = new UserDashboardSettings.DisplayStateListener(){
		public void displayStateChanged(Object newValue) {
			changeDisplay((UserDashboardSettings.RecentUpdateDisplayState)newValue);
		}
	};
	private UserDashboard editorPart;
	
	/**
	 * Entries built the last time the fetcher timestamp changed; they are returned unchanged while
	 * the timestamp stays the same.
	 */
	public List<Entry> cachedEntries;
	/**
	 * Fetcher timestamp that cachedEntries was built for; starts at 0.
	 */
	public long cacheTimestamp;
	
	public RecentlyUpdatedEditPart(Repository repo, UserDashboard dashboard) {
		this.repo = repo;
		editorPart = dashboard;
		// Built after repo is set, because createJob reads the projects from it.
		job = createJob();
		displayState = UserDashboardSettings.getInstance().getRecentUpdatDisplayState();
		UserDashboardSettings.getInstance().addRecentUpdateStateListener(displayStateListener);
	}

	@Override
	public IFigure createFigure() {
		// Needs the parent to be set already, since the bold font is derived from the parent's
		// figure.
		IFigure parentFigure = ((GraphicalEditPart) getParent()).getFigure();
		Font boldFont = UserDashboardUtil.getBoldFont(parentFigure, getViewer().getResourceManager());
		return new RecentlyUpdatedFigure(this, boldFont);
	}

	@Override
	protected void createEditPolicies() {
		// we don't want this to be editable. 
	}
	
	public IFigure getContentPane(){
		// Child figures go into the section contents, not into the outer section figure.
		return ((SectionFigure) getFigure()).getSectionContents();
	}

	/**
	 * Returns a new list in fixed order on each call, and createChild turns each time frame into a
	 * TimeGroupEditPart.
	 */
	protected List getModelChildren() {
		
		List list = new ArrayList();
		list.add(RecentActivityUtil.RecentActivityTimeFrame.TODAY);
		list.add(RecentActivityUtil.RecentActivityTimeFrame.YESTERDAY);
		list.add(RecentActivityUtil.RecentActivityTimeFrame.PAST_WEEK);
		list.add(RecentActivityUtil.RecentActivityTimeFrame.PAST_MONTH);
		list.add(RecentActivityUtil.RecentActivityTimeFrame.EARLIER);
		
		return list;
	}

	@Override
	protected EditPart createChild(Object model) {
		
		// The child receives the display state as it is at creation time; later changes reach it
		// through changeDisplay.
		return new TimeGroupEditPart(repo, (RecentActivityUtil.RecentActivityTimeFrame) model, displayState, job, editorPart);
	}
	
	/**
	 * Refreshes each existing time-group child without rebuilding the list of model children.
	 */
	public void refreshResources() {
		List children = getChildren();
		for (int i = 0; i < children.size(); i++) {
			EditPart child = (EditPart) children.get(i);
			child.refresh();
		}
	}

	private void changeDisplay(UserDashboardSettings.RecentUpdateDisplayState state) {
		List children = getChildren();
		for (int i = 0; i < children.size(); i++) {
			if (children.get(i) instanceof TimeGroupEditPart){
				TimeGroupEditPart timePart = (TimeGroupEditPart)children.get(i);
				timePart.changeDisplayState(state);
			}
		}
		// Updated after the children so parts created later start with the new state.
		displayState = state;
	}
	
	public void addNotify() {
		super.addNotify();
	}

	public void removeNotify() {
		// Unregisters before the superclass removal so the settings singleton stops calling a
		// removed part.
		UserDashboardSettings.getInstance().removeRecentUpdateListener(displayStateListener);
		super.removeNotify();
	}

	protected UserDashboardFeedReadJob createJob() {
		return new RecentlyUpdatedFeedJob(UserDashboardUtil.getProjects(repo), getRecentDate());
	}
	
	/**
	 * Returns the moment six months before now at the same time of day. Calendar.add clamps the
	 * day, so the 31st maps to the 30th when the target month has only 30 days.
	 */
	protected Date getRecentDate(){
		Calendar calendar = Calendar.getInstance();
		Date currentDate = calendar.getTime();
		currentDate = RecentActivityUtil.parseDate(RecentActivityUtil.formattedDate(currentDate));
		calendar.add(Calendar.MONTH, -6); // look back 6 months
	
		return calendar.getTime();
	}
	
	class RecentlyUpdatedFeedJob extends UserDashboardFeedReadJob<Entry> {
		
		public RecentlyUpdatedFeedJob(List<Project> projects, Date date) {
			super(ExplorerMessages.RecentlyUpdatedEditPart_0, projects, date);
		}

		@Override
		protected List<Entry> doReadResults() {
			
			// A part detached from the tree returns an empty list instead of reading viewer
			// properties.
			if (getParent() == null || getParent().getRoot() == null) {
				return Collections.emptyList();
			} else {
				ResourceFetcher fetcher = (ResourceFetcher)getViewer().getProperty(ResourceFetcher.class.getName());
				
				long fetcherTimestamp = fetcher.getTimestamp();
				// Rebuilds when the timestamp is zero or differs from the last build. Fetcher
				// timestamps 5 then 5 rebuild once and then reuse the cache, while 0 then 0
				// rebuild both times.
				if( 0 == fetcherTimestamp || cacheTimestamp != fetcherTimestamp ) {
					cacheTimestamp = fetcherTimestamp;
					List<RecentArtifactInfo> list = fetcher.getResult();
					list = filter(list);
					// Entries are converted with FORCE_REFRESH and as
					// ExtendedEntryWithCommentCount, and the attribute style cache is then primed
					// for exactly these entries.
					cachedEntries = RecentActivityUtil.convertInfosToEntries( list, FetchProperties.CachingPolicy.FORCE_REFRESH, ExtendedEntryWithCommentCount.class );
					
					AttributeGroupStyleQueryManager.getInstance().primeStyleCache( cachedEntries );
				}
				
				return cachedEntries;
			}
		}

		protected List<RecentArtifactInfo> filter(List<RecentArtifactInfo> list) {
			
			// With 80 artifacts, subList(0, 50) returns a view of the first fifty.
			if (list.size() > MAX_RESULTS) {
				list = list.subList(0, MAX_RESULTS);
			}
			
			return list;
		}
		
		@Override
		protected void refreshCaches(List<Entry> results) {
			
			super.refreshCaches(results);
			
			// Only the detailed list needs folders and tags for badging; in other modes the caches
			// are left as the superclass leaves them.
			if( UserDashboardSettings.RecentUpdateDisplayState.DETAILED_LIST == displayState) {
				// we will need to look up and cache the folders/tags for badging
				folderCache.clear();
				
				tagCache.clear();
				
				List<Project> projects = getProjects(results);
				for (Project project: projects) {
					folderCache.putAll(FolderUtil.getFolders(project));
					// Public and private tags share one map, so for a duplicate key the private
					// entry wins because putAll overwrites.
					tagCache.putAll(TagUtil.getInstance().getPublicTagsMap(project));
					tagCache.putAll(TagUtil.getInstance().getPrivateTagsMap(project));
				}
			}			
		}

		private List<Project> getProjects(List<Entry> results) {
			
			Set<String> projectUrls = new HashSet<String>();
			List<Project> result = new ArrayList<Project>();
			
			for (Entry info : results) {
				
				// Fully qualified because this client Project type clashes with the imported
				// repository Project.
				com.ibm.rdm.client.api.Project jfsProject = info.getProject();
				if (jfsProject != null) {
					// Deduplicates by URL and resolves the project by name. A URL is recorded even
					// when the repository returns no project, so it is not looked up again.
					if (!projectUrls.contains(jfsProject.getUrl())) {
						projectUrls.add(jfsProject.getUrl());
						Project project = repo.getProject(jfsProject.getName());
						if (project != null) {
							result.add(project);
						}
					}
				}
			}
			
			return result;
		}
	}
}
