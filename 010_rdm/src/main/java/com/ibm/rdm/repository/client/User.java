package com.ibm.rdm.repository.client;

/**
 * A member of a project.
 */
public interface User extends IUser {

	String getUserId();

	Project getProject();
}
