/*
 * Holds a project member as a plain value: identity, contact details, roles and a single role.
 * Everything except the role list is fixed at construction. Equality depends on the user id and
 * the project.
 */
package com.ibm.rdm.repository.client.impl;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;

import java.util.ArrayList;
import java.util.List;

/**
 * A member of a project: who the user is (id, name, mail, picture, the URL of the user resource)
 * and the roles the user has in the project.
 */
public class UserImpl implements User {

	private final Project project;
	private final String name;
	private final String url;
	private final String userId;
	private final String email;
	private final String photo;
	/**
	 * The only mutable field; getRoles hands back this same list, and setRoles replaces it.
	 */
	private List<Role> roles;
	private final Repository.Role role;

	public UserImpl(Project project, String name, String url, String userId, String email, String photo) {
		// Gives an empty, modifiable role list and no role.
		this(project, name, url, userId, email, photo, new ArrayList<Role>(), null);
	}

	public UserImpl(Project project, String name, String url, String userId, String email, String photo, List<Role> roles,
			Repository.Role role) {
		this.project = project;
		this.name = name;
		this.url = url;
		this.userId = userId;
		this.email = email;
		this.photo = photo;
		this.roles = roles;
		this.role = role;
	}

	public Project getProject() {
		return project;
	}

	public String getName() {
		return name;
	}

	/**
	 * The URL of the user resource.
	 */
	public String getURL() {
		return url;
	}

	public String getUserId() {
		return userId;
	}

	public String getEmail() {
		return email;
	}

	public String getPhoto() {
		return photo;
	}

	public List<Role> getRoles() {
		return roles;
	}

	public void setRoles(List<Role> roles) {
		this.roles = roles;
	}

	public Repository.Role getRole() {
		return role;
	}

	public boolean equals(Object o) {
		// Needs a non-null userId, so a user without an id equals nothing, not even itself;
		// projects are compared by their string form.
		return o instanceof User && userId != null && userId.equals(((User) o).getUserId())
				&& String.valueOf(project).equals(String.valueOf(((User) o).getProject()));
	}

	public int hashCode() {
		// Uses the id only, which stays consistent with equals because equal users share an id.
		return String.valueOf(userId).hashCode();
	}

	public String toString() {
		// Falls back to the id when there is no name, which may itself be null.
		return name != null ? name : userId;
	}
}
