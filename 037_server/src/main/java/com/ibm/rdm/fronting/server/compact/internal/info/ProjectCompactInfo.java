/*
 * Compact info for a project. It adds a summary text, a member list and a member total to the
 * generic resource data, and uses fixed small-preview dimensions. Initialization runs the generic
 * resource steps first and then the project summary loader. Full data comes only from the project
 * data loader, which replaces the generic full load rather than extending it.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.compact.internal.loader.ProjectDataLoader;
import com.ibm.rdm.fronting.server.compact.internal.loader.ProjectSummaryDataLoader;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.util.List;

public class ProjectCompactInfo extends ResourceCompactInfo {

	private static final int PROJECT_SMALL_PREFERRED_WIDTH = 400;
	private static final int PROJECT_SMALL_PREFERRED_HEIGHT = 200;
	protected static final String PROJECT_IMG = "project.gif";

	private String summary;
	private List<UserDetails> members;
	private Integer totalMembers;
	
	public String getIconName() {
		return PROJECT_IMG;
	}

	@Override
	public void initialize(boolean summaryOnly, boolean large,
			String uri, Model resourceGraph, IInternalHttpServiceExecutionContext context,
			String contentType)
			throws Exception {
		
		// Sets uri, model and content type. When summaryOnly is false, it also calls this class's
		// loadFullData, so the project data loader runs before the project summary loader below.
		super.initialize(summaryOnly, large, uri, resourceGraph, context, contentType);
		
		//Load project specific summary data
		ProjectSummaryDataLoader.getInstance(this).load(context);
		
	}
	
	/**
	 * Does not call super, so the generic ResourceDataLoader never runs for projects.
	 */
	@Override
	public void loadFullData(IInternalHttpServiceExecutionContext context) throws Exception {
		ProjectDataLoader.getInstance(this).load(context);
	}
	
	public String getTitle() {
		return title;
	}

	public String getCompactTitle() {
		return title;
	}
	
	public String getSummary(){
		return summary;
	}
	
	public void setSummary(String summary){
		this.summary = summary;
	}
	
	public void setMembers(List<UserDetails> members) {
		this.members = members;
	}
	
	public List<UserDetails> getMembers(){
		return this.members;
	}
	
	public Integer getTotalMembers(){
		return this.totalMembers;
	}
	
	public void setTotalMembers(Integer totalMembers){
		this.totalMembers = totalMembers;
	}
	
	/**
	 * Unlike the base class, projects report that they support a large preview.
	 */
	public boolean getSupportsLargePreview(){
		return true;
	}
	
	public int getSmallPreferredWidth() {
		return PROJECT_SMALL_PREFERRED_WIDTH;
	}

	public int getSmallPreferredHeight() {
		return PROJECT_SMALL_PREFERRED_HEIGHT;
	}
}
