package com.ibm.rdm.ui.explorer.sidebar.result;

import com.ibm.rdm.repository.client.query.model.Group;
import com.ibm.rdm.ui.search.editparts.ChildProvider;

import java.util.List;

/**
 * The results a sidebar section lists: its children and, once grouped, their groups.
 */
public class ChildrenResults<T> implements ChildProvider<Group> {

	private List<T> children;
	/**
	 * Null until setGroups is called.
	 */
	private List<Group> groups;

	public ChildrenResults(List<T> children) {
		// The list is kept as given, not copied.
		this.children = children;
	}

	public List<T> getChildren() {
		return children;
	}

	public List<Group> getGroups() {
		return groups;
	}

	public void setGroups(List<Group> groups) {
		this.groups = groups;
	}
}
