/*
 * Exposes a ReqPro Project and its ProjectStructure, plus a loadProjectStructure step that may
 * throw any Exception.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Project;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.ProjectStructure;

public interface ReqProDataProvider {
	Project getProject();
	ProjectStructure getProjectStructure();
	void loadProjectStructure() throws Exception;
}
