/*
 * Event saying which project was chosen: either a named project or the all-projects entry, built
 * only through the two factory methods.
 */
package com.ibm.rdm.ui.repository;

public abstract class ProjectControlEvent {
	
	/**
	 * The base class returns null and false; each private subclass overrides just one of these.
	 */
	public String getProjectName() {
		return null;
	}
	
	public boolean isAllProjects() {
		return false;
	}
	
	public static ProjectControlEvent create (String name) {
		return new ProjectNameProjectControlEvent(name);
	}
	
	public static ProjectControlEvent createForAllProjects() {
		return new AllProjectsProjectControlEvent();
	}
	
	private static class ProjectNameProjectControlEvent extends ProjectControlEvent {
		private String projectName;
		
		private ProjectNameProjectControlEvent(String name) {
			projectName = name;
		}
		
		public String getProjectName () {
			return projectName;
		}
	}
	
	private static class AllProjectsProjectControlEvent extends ProjectControlEvent {
		
		public boolean isAllProjects() {
			return true;
		}
		
	}

}
