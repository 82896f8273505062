package com.ibm.rdm.repository.client;

import java.net.URL;
import java.util.Collection;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;

/**
 * A project (team area) of a repository.
 */
public interface Project extends IProject {

	/**
	 * The plain name. The one for URLs is getEncodedName, which RepositoryClient.postToCollection
	 * passes to Repository.getProject.
	 */
	String getName();

	/**
	 * The name as it appears in URLs.
	 */
	String getEncodedName();

	URL getURL();

	Repository getRepository();

	/**
	 * The client API project of the same name, or null if the server does not know it.
	 */
	com.ibm.rdm.client.api.Project getJFSProject();

	/**
	 * The project's own type for a well-known type URI (e.g. the artifact format attribute).
	 */
	Resource getWellKnownType(String wellKnownTypeUri);

	/**
	 * Whether the attribute definition is one the system maintains (created, modified, ...).
	 */
	boolean isSystemType(String attributeDefinitionUrl);

	/**
	 * Whether the signed-in user may perform the process operation (e.g.
	 * {@link UserOperationsUtil#MODIFY_RESOURCE}) in this project; asked of the server once and
	 * kept until {@link #refresh()}.
	 */
	UserOperationsUtil.Permission getPermission(String operationId);

	/**
	 * Asks the server for all the operations the client checks, so later calls of
	 * {@link #getPermission(String)} need no request.
	 */
	Collection<UserOperationsUtil.Permission> getPermissions();

	/**
	 * Whether the permissions have been read already, so getPermission answers without a request.
	 */
	boolean arePermissionsLoaded();

	/**
	 * Whether the members of the project and their roles have been read (so getUsers needs no
	 * request).
	 */
	boolean areRolesLoaded();

	/**
	 * The members of the project with their roles.
	 */
	User[] getUsers();

	/**
	 * The member with the user id, or null for one who is no member.
	 */
	User getUser(String userId);

	/**
	 * The role the member with the user id has in the project, or null for one who is no member.
	 */
	Repository.Role getRole(String userId);

	/**
	 * Forgets what was read of the project (permissions, members, types), so it is read anew.
	 */
	void refresh();
}
