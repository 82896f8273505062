/*
 * Fills the My Projects section with one child for each project the current user belongs to. The
 * feed job, built once by createJob, counts each project's recent artifacts and requirement-typed
 * artifacts, reading them from the ResourceFetcher stored as a viewer property. It then counts
 * each project's comments since the job's date. The inherited feed handling passes these results
 * through filter, which sorts them by name. createChild turns each info into a MyProjectEditPart,
 * and other models, such as the loading and no-result markers, fall back to the superclass.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.RecentArtifactInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.ui.explorer.ExplorerMessages;
import com.ibm.rdm.ui.explorer.dashboard.common.AbstractReadFeedJob;
import com.ibm.rdm.ui.explorer.userdashboard.ResourceFetcher;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionFigure;
import com.ibm.rdm.ui.explorer.userdashboard.figures.SectionHeader;
import com.ibm.rdm.ui.explorer.userdashboard.figures.ShowInfoFigure;
import com.ibm.rdm.ui.explorer.userdashboard.util.UserDashboardUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPart;

/**
 * The edit part for the list of my projects
 *
 */
public class MyProjectsEditPart extends SectionEditPart  {

	/**
	 * Mime type that marks an artifact as a requirement while counting.
	 */
	private static final String REQ_MIME_TYPE = MimeTypeRegistry.REQUIREMENT.getMimeType();

	
	public MyProjectsEditPart(Object model, Repository repo) {
		super(repo);
		setModel(model);
	}
	
	protected String getSectionName() {
		return ExplorerMessages.MyProjectsEditPart_0;
	}
	
	protected EditPart createChild(Object model) {
		if (model instanceof MyProjectsInfo)
			return new MyProjectEditPart((MyProjectsInfo) model);
		
		return super.createChild(model);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.ui.explorer.userdashboard.editparts.SectionEditPart#createFigure()
	 */
	protected IFigure createFigure() {
		// Reuses the section figure from the superclass and puts an info button at index 0 in its
		// header.
		SectionFigure sectionFigure = (SectionFigure) super.createFigure();
		
		SectionHeader header = sectionFigure.getSectionHeader();
		ShowInfoFigure infoFigure = 
			new ShowInfoFigure(getViewer().getResourceManager());
		
		header.addButton(infoFigure, 0);
		
		return sectionFigure;
	}
	
	/*
	 * (non-Jsdoc)
	 * @see com.ibm.rdm.ui.explorer.userdashboard.editparts.SectionEditPart#refreshResources()
	 */
	public void refreshResources() {
		// Reruns the feed read; the job made on the first refresh is reused, so the since date
		// fixed by that first createJob call stays in effect.
		refreshChildren();
	}

	/**
	 * Manually sort the set of projects so that they show up in alphabetical order
	 */
	protected List filter(List projectInfos) {
		// Sorts in place and ignores case: "alpha" comes before "Beta" because both names are
		// lower-cased before compareTo. The read builds the list from a HashMap, whose order is
		// not alphabetical.
		Collections.sort(projectInfos, new Comparator<MyProjectsInfo>() {
			public int compare(MyProjectsInfo o1, MyProjectsInfo o2) {
				return o1.getProjectName().toLowerCase().compareTo(o2.getProjectName().toLowerCase());
			}
		});
		
		return projectInfos;
	}
	
	protected AbstractReadFeedJob createJob() {
		// Called once, on the first refresh; getRecentDate gives a since date six months before
		// that moment.
		return new MyProjectsFeedJob(UserDashboardUtil.getProjects(getRepository()), getRecentDate());
	}

	class MyProjectsFeedJob extends UserDashboardFeedReadJob<MyProjectsInfo> {

		public MyProjectsFeedJob(List<Project> projects, Date date) {
			super(ExplorerMessages.MyProjectsEditPart_1, projects, date);
		}

		/**
		 * Builds new MyProjectsInfo objects on each read, so every count starts at zero and
		 * nothing accumulates across refreshes.
		 */
		protected List doReadResults() {
			ResourceFetcher fetcher = (ResourceFetcher) MyProjectsEditPart.this.getViewer().getProperty(ResourceFetcher.class.getName());
			
			List<RecentArtifactInfo> extendedResult = fetcher.getResult();
			Map<String, MyProjectsInfo> myProjectInfoMap = getMyProjectInfoMap();
			
			//Update the change and req counts for each project in myProjects
			for(RecentArtifactInfo resource : extendedResult) {
				MyProjectsInfo projectInfo = myProjectInfoMap.get(resource.getProject());
				projectInfo.incrementChangeCount();
				if(REQ_MIME_TYPE.equals(resource.getMimeType()))
					projectInfo.incrementRequirementCount();
			}
			
			//Now just add the updated info to a new list and return that info 
			List result = new ArrayList();
			Set<String> keys = myProjectInfoMap.keySet();
			// Each project runs its own comment query since the job's since date, and only the
			// size of the result is kept.
			for(String projectName : keys) {
				MyProjectsInfo projectInfo = myProjectInfoMap.get(projectName);
				Project project = MyProjectsEditPart.this.getRepository().getProject(projectName);
				List comments = RecentActivityUtil.getRecentCommentInfos(project, getSinceDate());
				projectInfo.setCommentCount(comments.size());
				result.add(projectInfo);
			}

			return result;
		}
		
		
		/**
		 * Keys are project names. Projects whose user lookup for the current user id returns null
		 * are skipped, and a later project with the same name replaces an earlier one.
		 */
		private HashMap<String, MyProjectsInfo> getMyProjectInfoMap(){
			HashMap<String, MyProjectsInfo> myProjectInfoMap = new HashMap<String, MyProjectsInfo>();
            Repository repo = MyProjectsEditPart.this.getRepository();
            String userId = repo.getUserId();
            
			List<Project> myProjectNames = UserDashboardUtil.getProjects(repo);
			
			for(int i=0; i<myProjectNames.size(); i++){
				//Get all projects that user is involved in
				if (myProjectNames.get(i).getUser(userId) == null)
					continue;
				
				//Initialize a MyProjectInfo for that project and place it in the HashMap
				String projectName = myProjectNames.get(i).getName();
				MyProjectsInfo projectInfo = new MyProjectsInfo(projectName, repo);
				myProjectInfoMap.put(projectName, projectInfo);
			}
			
			return myProjectInfoMap;
		
		}
	}

}
