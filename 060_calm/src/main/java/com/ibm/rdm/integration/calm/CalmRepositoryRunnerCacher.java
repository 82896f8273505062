/*
 * Fills the CalmUtil links-document cache for the project's JFS project ahead of use; the fetched
 * document is discarded.
 */
package com.ibm.rdm.integration.calm;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.gef.utils.RepositoryRunnerCacher;

public class CalmRepositoryRunnerCacher implements RepositoryRunnerCacher{

	public void populateCache(Repository repository, Project project)
			throws Exception {
		CalmUtil.getInstance().getLinksDocument(project.getJFSProject());
	}

}
