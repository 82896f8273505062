package com.ibm.rdm.ui.search.editparts;

import java.util.List;

/**
 * The model of an artifact list: its flat children and, when the list is grouped, its groups.
 * 
 * @param <GroupType> the type of the groups
 */
public interface ChildProvider<GroupType> {

	/**
	 * The children of the list, in display order when the list is not grouped.
	 */
	public List<?> getChildren();

	/**
	 * The groups of the list, or null when the list is not grouped.
	 */
	public List<GroupType> getGroups();

	/**
	 * Setting null ungroups the list: ArtifactListEditPart then shows getChildren() instead.
	 */
	public void setGroups(List<GroupType> groups);
}
