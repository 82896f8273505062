/*
 * Hook taking a repository and project to populate caches; RepositoryConnectionRunner instantiates
 * implementations from extensions.
 */
package com.ibm.rdm.ui.gef.utils;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;

/**
 * Facility for populating repository caches.
 */
public interface RepositoryRunnerCacher {

	public void populateCache(Repository repository, Project project) throws Exception;

}
