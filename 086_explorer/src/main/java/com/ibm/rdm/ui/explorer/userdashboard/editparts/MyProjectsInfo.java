/*
 * Holds one project's name with its recent change, requirement and comment counts, all starting at
 * zero. A feed read raises the change and requirement counts one artifact at a time, while the
 * comment count is set once. getURL looks the project up in the repository on every call.
 */
package com.ibm.rdm.ui.explorer.userdashboard.editparts;

import com.ibm.rdm.repository.client.Repository;

import java.net.URL;

/**
 *Wrapper class for the info in the My Projects figure
 * 
 * 
 */
public class MyProjectsInfo {
	private int commentCount = 0;
	private int requirementCount = 0;
	private int recentChangesCount = 0;
	private Repository repo;
	private String project;
	
	public MyProjectsInfo(String projectName, Repository repo) {
		this.repo = repo;
		this.project = projectName;
	}
	
	public void incrementChangeCount() {
		recentChangesCount++;
	}
	
	public void setCommentCount(int count) {
		commentCount = count;
	}
	
	public void incrementRequirementCount() {
		requirementCount++;
	}
	
	
	public int getRecentChangesCount() {
		return recentChangesCount;
	}
	
	public int getRecentCommentCount() {
		return commentCount;
	}
	
	public int getRecentRequirementCount() {
		return requirementCount;
	}
	public String getProjectName() {
		return project;
	}
	
	public URL getURL() {
		return repo.getProject(project).getURL();
	}
}
