/*
 * Declares the REST service interface for contributor groups, with two parameter wrappers made of
 * public fields. One describes a whole group by name, summary, description, ids, resource URL,
 * users and state; the other carries only a list of users.
 */
package com.ibm.team.repository.service;

import com.ibm.team.repository.common.transport.IParameterWrapper;
import com.ibm.team.repository.common.transport.ITeamRestService;

/**
 * A remote interface for interacting with contributors groups.
 *
 */
public interface IContributorGroupRestService extends ITeamRestService {

    public final class ParmsUserGroup implements IParameterWrapper {

	public String name;	
	public String summary;
	public String description;
	public String itemId;
	
	public String resourceURL;
	public String[] users;
	public String stateId;	
    }
	
	public final class ParmsAddUserList implements IParameterWrapper {
		public String[] users;
    }
	
}
