/*
 * Shows a dashboard section listing at most seven recent artifacts whose last modifier is the
 * current user. createJob builds a feed job from the repository's projects, the recent date and
 * the user id. The job reads the list already gathered by the ResourceFetcher stored as a viewer
 * property, keeps the matching entries, and truncates the list. Each RecentArtifactInfo child
 * becomes a MyRecentArtifactEditPart, and any other model is handed to the superclass.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractReadFeedJob;
import com.ibm.rdm.ui.explorer.userdashboard.ResourceFetcher;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.gef.EditPart;

public class MyRecentArtifactsEditPart extends SectionEditPart {

	/**
	 * Cap applied by filter, which keeps the first seven matches in the order the fetcher returned
	 * them.
	 */
	public static final int MAX_RESULTS = 7;

	public MyRecentArtifactsEditPart(Object model, Repository repo) {
		super(repo);
		setModel(model);
	}

	protected String getSectionName() {
		return ExplorerMessages.MyRecentArtifactsEditPart_0; 
	}

	protected EditPart createMyRecentArtifactPart(RecentArtifactInfo model) {
		return new MyRecentArtifactEditPart(model, getViewer().getResourceManager());
	}
	
	/**
	 * Only RecentArtifactInfo models get the recent-artifact part; everything else, such as
	 * loading or placeholder models, is built by the superclass.
	 */
	protected EditPart createChild(Object model) {
		if (model instanceof RecentArtifactInfo) {
			return createMyRecentArtifactPart((RecentArtifactInfo)model);
		} else return super.createChild(model);
	}
	
	protected void superRefreshChildren() {
		super.superRefreshChildren();
	}
	
	public void refreshResources() {
		refreshChildren();
	}

	@Override
	protected AbstractReadFeedJob createJob() {
		List projects = UserDashboardUtil.getProjects(getRepository());
		Date date = getRecentDate();
		String userId = getRepository().getUserId();
		return new MyRecentArtifactsJob(date, projects, userId);
	}

	class MyRecentArtifactsJob extends UserDashboardFeedReadJob<RecentArtifactInfo> {		
		
		private String userId;

		public MyRecentArtifactsJob(Date date, List<Project> projects, String userId) {
			super(ExplorerMessages.MyRecentArtifactsEditPart_1, projects, date);
			this.userId = userId;
		}
		
		protected List doReadResults() {
			
			// only keep artifacts last modified by the current user
			ResourceFetcher fetcher = (ResourceFetcher)getViewer().getProperty(ResourceFetcher.class.getName());
			// Reads the fetcher's existing result instead of querying the repository;
			// RecentlyUpdatedEditPart reads the same fetcher.
			List<RecentArtifactInfo> list = fetcher.getResult();
			List result = new ArrayList();
			for (RecentArtifactInfo resource: list) {
				// Entries with no last modifier are dropped instead of being compared.
				if (resource.getLastModifiedBy() != null ) {
					// The modifier value is reduced to its last path segment and decoded before
					// comparing. For example, "x/y/a%20b" becomes "a b" and matches only the user
					// id "a b".
					if (userId.equals(strip(resource.getLastModifiedBy().toString()))) {
						result.add(resource);
					}
				}
			}
			

			result = filter(result);

			return result;
		}

		protected List<RecentArtifactInfo> filter(List<RecentArtifactInfo> list) {

			// With ten matches, subList(0, 7) keeps indices 0 to 6. The returned list is a view
			// backed by the input list, not a copy.
			if (list.size() > MAX_RESULTS) {
				list = list.subList(0, MAX_RESULTS);
			}
			return list;
		}

		/**
		 * Takes the text after the final '/', or the whole string when there is none, then
		 * URI-decodes it.
		 */
		private String strip(String userId) {
			int index = userId.lastIndexOf('/');
			if (index != -1) {
				userId = userId.substring(index + 1);
			}
			userId = URI.decode(userId);
			return userId;
		}
	}

}
