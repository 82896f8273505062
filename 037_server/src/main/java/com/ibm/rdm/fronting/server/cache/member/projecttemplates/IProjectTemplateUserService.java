/*
 * Adds, checks and removes user ids in a cache; implementations decide how repeated adds are
 * counted.
 */
package com.ibm.rdm.fronting.server.cache.member.projecttemplates;

public interface IProjectTemplateUserService {
		
	public void addUserToCache(String userId);
	
	public boolean isUserInCache(String userId);
	 
	public void removeUserFromCache(String userId);


}
