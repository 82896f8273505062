package com.ibm.rdm.client.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class User {
	String userId, email, name, imageUrl;

	private Project project;

	private String url;

	private List<String> roleUrls;

	public User(String identifier) {
		// this is a bit of a hack since we have no information about a user.
		// identifier is a url. eg.
		// ${repoUrl}/users/rrc_admin
		int i = identifier.lastIndexOf('/');
		userId = identifier.substring(i+1);
	}

	protected User(Project project, String url, List<String> roleUrls) {
		this.project = project;
		this.url = url;
		this.roleUrls = roleUrls;
	}

	public List<String> getProjectNames() {
		return Arrays.asList(project.getName());
	}

	public String getName() {
		return name;
	}

	public Repository.Role getRole() {
		if (roleUrls == null) {
			return null;
		}
		for (String s : roleUrls) {
			// Both conditions must hold to skip, so a "/roles/default" URL is still examined and
			// falls through the name checks below.
			if (s.endsWith("/roles/default") && s.trim().length() == 0) {
				continue;
			}
			String roleName = s.substring(s.lastIndexOf("/") + 1);
			if (Repository.Role.Administrator.name().equals(roleName)) {
				return Repository.Role.Administrator;
			} else if (Repository.Role.Author.name().equals(roleName)) {
				return Repository.Role.Author;
			} else if (Repository.Role.Reviewer.name().equals(roleName) || "Commenter".equals(roleName)) {
				return Repository.Role.Reviewer;
			}
		}
		// Returns null when no URL names a known role, including an empty list.
		return null;
	}

	public List<Role> getRoles() {
		List<Role> rolesList = new ArrayList<Role>();

		for (Role role : project.getRoles()) {
			if (roleUrls.contains(role.getUrl())) {
				rolesList.add(role);
			}
		}
		return rolesList;
	}
	
	public String getUserId() {
		return userId;
	}

	public String getEmail() {
		return email;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getUrl() {
		return url;
	}
	
	/**
	 * Equality rests only on userId; a User built with the three-argument constructor has a null
	 * userId and equals no other User.
	 */
	public boolean equals(Object o) {
		if(o instanceof User) {
			if(o == this || getUserId() != null && getUserId().equals(((User)o).getUserId())) {
				return true;
			}
		}
		return false;
	}

}
