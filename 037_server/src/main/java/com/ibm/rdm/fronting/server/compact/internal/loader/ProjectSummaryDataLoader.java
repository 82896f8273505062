/*
 * Fills the title, description and summary of a project's compact info. It converts the info's
 * front-side project URI to a JFS project-area URL, then asks the project area service for that
 * area. The same info object is updated in place and returned.
 */
package com.ibm.rdm.fronting.server.compact.internal.loader;

import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.compact.internal.info.ProjectCompactInfo;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;

public class ProjectSummaryDataLoader extends DataLoader<ProjectCompactInfo> {

	private ProjectCompactInfo info;

	public static ProjectSummaryDataLoader getInstance( ProjectCompactInfo info){
		return new ProjectSummaryDataLoader(info);
	}

	protected ProjectSummaryDataLoader(ProjectCompactInfo info) {
		this.info = info;
	}

	@Override
	public ProjectCompactInfo load(IInternalHttpServiceExecutionContext context) throws Exception {

		// toJfsUrl throws for any URI that does not start with the front-side projects prefix, so
		// load fails for such infos.
		String jfsProjectUrl = ProjectDataLoader.toJfsUrl(info.getUri());

		JFSProjectAreaResource projectArea = context.getService(IProjectAreaService.class).getProjectArea(context, jfsProjectUrl);

		info.setTitle(projectArea.getName());
		info.setDescription(projectArea.getDescription());
		info.setSummary(projectArea.getSummary());

		return info;
	}
}
