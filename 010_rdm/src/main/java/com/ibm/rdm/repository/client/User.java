package com.ibm.rdm.repository.client;

import com.ibm.rdm.client.api.Role;

import java.util.List;

/**
 * A member of a project.
 */
public interface User extends IUser {

	/**
	 * ProjectImpl matches members on this id with equals. A null id never matches.
	 */
	String getUserId();

	Project getProject();

	String getName();

	String getEmail();

	/**
	 * The URL of the member's picture, or null.
	 */
	String getPhoto();

	/**
	 * The member's roles in the project; the list may be changed to set new roles.
	 */
	List<Role> getRoles();

	/**
	 * Sets the member's roles in the project.
	 */
	void setRoles(List<Role> roles);

	/**
	 * The URL of the user resource.
	 */
	String getURL();

	/**
	 * The member's role in the project as the client tells roles apart, or null when not known.
	 */
	Repository.Role getRole();
}
