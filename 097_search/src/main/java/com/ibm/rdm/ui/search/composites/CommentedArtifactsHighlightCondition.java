/*
 * Highlight condition that matches entries whose resource URL received a comment within the last
 * daysOld days. The first call to matches fetches recent comment information, for one project if
 * one was given or else for every project of the repository. It resolves each comment's resource
 * URI against the repository's resources URL and caches the results in a set. setRepository clears
 * the initialized flag so the next match rebuilds the set.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.RecentCommentInfo;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.query.model.Entry;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CommentedArtifactsHighlightCondition implements HighlightEntriesJob.IHighlightEntryCondition {
	
	private Set resourceURLs;
	boolean initialized;
	private int daysOld;
	private Repository repository;
	private Project project;
	
	/**
	 * Takes the repository from the project, so the project must not be null; setting project here
	 * makes initialize query only this project.
	 */
	public CommentedArtifactsHighlightCondition(Project project, int daysOld) {
		this(project.getRepository(), daysOld);
		this.project = project;
	}
	
	public CommentedArtifactsHighlightCondition(Repository repo, int daysOld) {
		this(daysOld);
		repository = repo;
		this.daysOld = daysOld;
	}
	
	/**
	 * With no repository set, initialize builds an empty set and matches always returns false
	 * until setRepository is called.
	 */
	public CommentedArtifactsHighlightCondition(int daysOld){
		this.daysOld = daysOld;
	}

	/**
	 * Lazy: the first call runs the repository query, and later calls only look up the cached set
	 * until setRepository resets the flag.
	 */
	public boolean matches(Entry entry) {
		if(!initialized){
			initialize();
		}
		return resourceURLs.contains(entry.getResourceUrl());
	}	

	public void setRepository(Repository repository) {
		this.repository = repository;
		initialized = false;
	}
	
	private void initialize(){
		resourceURLs = new HashSet();
		Calendar cal = Calendar.getInstance();
		// Cutoff is now minus daysOld days; for example daysOld 7 keeps comments from the last
		// week only.
		cal.add(Calendar.DAY_OF_YEAR, -1*daysOld);
		if (repository != null){
			List<RecentCommentInfo> recentCommentInfos = null;
			if (this.project != null){
				recentCommentInfos = RecentActivityUtil.getRecentCommentInfos(this.project, cal.getTime());
			} else if (repository != null){
				com.ibm.rdm.client.api.Project[] projects = repository.getJFSRepository().getProjects();
				List<Project> projectList = new ArrayList<Project>(projects.length);
				for (com.ibm.rdm.client.api.Project project : projects) {
					// Projects listed by the JFS repository with no matching client project are
					// skipped rather than passed on as null.
					Project repoProject = repository.getProject(project.getName());
					if (repoProject != null)
						projectList.add(repoProject);
				}
				recentCommentInfos = RecentActivityUtil.getRecentCommentInfos(projectList.toArray(new Project[] {}), cal.getTime());
			}
			if (recentCommentInfos != null){
				for (RecentCommentInfo recentCommentInfo : recentCommentInfos) {
					// The trailing slash makes the relative comment URI resolve beneath the
					// resources URL, giving the same absolute form that entry.getResourceUrl() is
					// compared against.
					resourceURLs.add(RelativeUriUtil.resolveRelativeUri(repository.getJFSRepository().getResourcesUrl() + '/', recentCommentInfo.getResourceURI()));
				}
			}
		}
		initialized = true;
	}
	
}
