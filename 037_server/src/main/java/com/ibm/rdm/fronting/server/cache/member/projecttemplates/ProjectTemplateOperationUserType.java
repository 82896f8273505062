/*
 * Simple cache type keyed by "RDM_ProjectTemplateUser"; ProjectTemplateUserService stores its
 * per-user counts under this key and sets its affinity to local only.
 */
package com.ibm.rdm.fronting.server.cache.member.projecttemplates;

import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheType;

public class ProjectTemplateOperationUserType extends SimpleCacheType{
	public static String LICENSE_KEY = "RDM_ProjectTemplateUser";
	public static ProjectTemplateOperationUserType INSTANCE = new ProjectTemplateOperationUserType();
	
	@Override
	public String getTypeKey() {
		return LICENSE_KEY;
	}

}
