/*
 * Represents one repository project and keeps three server reads cached on the instance: the type
 * system model, the member array and the permission map. getWellKnownType and isSystemType both go
 * through getTypeSystem. getUsers, getUser and getRole share the member array loaded by
 * getJFSUsers. getPermissions fills the permission map through getPermission and then records
 * whether every checked operation is cached. Each method that reads or writes a cache is
 * synchronized on the instance, so refresh cannot clear a cache while it is being filled.
 */
package com.ibm.rdm.repository.client.impl;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.OWL;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.repository.client.IRepository;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;
import com.ibm.rdm.fronting.server.common.process.SAXJFSOperationReportHandler;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A project of a repository, by name and URL. Its type system (the project's types, each linked
 * by owl:sameAs to the well-known type it stands for) is read from the repository once, when
 * first needed. So are the members and the signed-in user's permissions, which
 * {@link #refresh()} forgets.
 */
public class ProjectImpl implements Project {

	private final Repository repository;
	private final String name;
	private final URL url;
	/**
	 * Null until getTypeSystem first runs, and again after refresh; once set, it is never re-read
	 * until then, even if it was left empty.
	 */
	private Model typeSystem;
	/**
	 * Null means the members have not been read yet; areRolesLoaded reports exactly this.
	 */
	private com.ibm.rdm.client.api.User[] jfsUsers;
	/**
	 * Holds only permissions the server answered, keyed by the operation id as the caller passed
	 * it, in the order they were first read.
	 */
	private final Map<String, UserOperationsUtil.Permission> permissions = new LinkedHashMap<String, UserOperationsUtil.Permission>();
	/**
	 * Set only by getPermissions: a lone getPermission call never changes it, and refresh resets
	 * it.
	 */
	private boolean permissionsLoaded;

	/**
	 * The operations getPermissions asks for.
	 */
	private static final String[] CHECKED_OPERATIONS = { UserOperationsUtil.MODIFY_RESOURCE,
			UserOperationsUtil.MODIFY_TEMPLATE, UserOperationsUtil.MODIFY_ATT_GROUP, UserOperationsUtil.MODIFY_PRIVATE_TAG,
			UserOperationsUtil.MODIFY_REVIEW, UserOperationsUtil.MODIFY_REVIEW_APPROVAL, UserOperationsUtil.MODIFY_COMMENT,
			UserOperationsUtil.MODIFY_REQPRO_CON, UserOperationsUtil.MODIFY_DOORS_CON,
			UserOperationsUtil.MODIFY_PROJECT_USERS, UserOperationsUtil.CREATE_SNAPSHOT };

	/**
	 * Nothing is read here; every server call is deferred to the first getter that needs it.
	 */
	public ProjectImpl(Repository repository, String name, URL url) {
		this.repository = repository;
		this.name = name;
		this.url = url;
	}

	public String getName() {
		return name;
	}

	public String getEncodedName() {
		return ProjectUtil.getEncodedProjectName(name);
	}

	public URL getURL() {
		return url;
	}

	public Repository getRepository() {
		return repository;
	}

	public IRepository getRepositoryBase() {
		return repository;
	}

	public com.ibm.rdm.client.api.Project getJFSProject() {
		// Looked up by name on each call, not cached; the shown callers treat a null result as an
		// unknown project.
		return repository.getJFSRepository().getProject(name);
	}

	/**
	 * The project type linked to the well-known type; the well-known type itself when the
	 * project has none of its own.
	 */
	public Resource getWellKnownType(String wellKnownTypeUri) {
		Model model = getTypeSystem();
		Resource wellKnown = model.createResource(wellKnownTypeUri);
		// Finds subjects whose owl:sameAs points at the well-known URI; when several project types
		// link to it, the iterator's first one is returned.
		ResIterator types = model.listResourcesWithProperty(OWL.sameAs, wellKnown);
		try {
			if (types.hasNext()) {
				return types.nextResource();
			}
		} finally {
			// Closes the iterator on both paths, including the early return inside the try.
			types.close();
		}
		return wellKnown;
	}

	/**
	 * A system type is a known system property (created, creator, contributor, modified,
	 * identifier) or a project type linked to one, or one marked as system maintained.
	 */
	public boolean isSystemType(String attributeDefinitionUrl) {
		// Checked before the type system is touched, so a known system property never triggers the
		// server read.
		if (RRMType.KNOWN_SYSTEM_PROPERTIES.contains(attributeDefinitionUrl)) {
			return true;
		}
		Model model = getTypeSystem();
		Resource definition = model.createResource(attributeDefinitionUrl);
		// toList reads all statements up front, so returning early from the loop leaves no
		// iterator open; only URI objects are compared, so literal sameAs values are skipped.
		for (Statement statement : definition.listProperties(OWL.sameAs).toList()) {
			RDFNode object = statement.getObject();
			if (object.isURIResource() && RRMType.KNOWN_SYSTEM_PROPERTIES.contains(((Resource) object).getURI())) {
				return true;
			}
		}
		Statement systemMaintained = definition.getProperty(RRMType.isSystemMaintained);
		// Missing, non-literal or false values all give false; only a literal boolean true marks
		// the type as system maintained.
		return systemMaintained != null && systemMaintained.getObject().isLiteral()
				&& systemMaintained.getLiteral().getBoolean();
	}

	/**
	 * The types of the repository with this project as owning context; an empty model when they
	 * cannot be read.
	 */
	private synchronized Model getTypeSystem() {
		// Because the method is synchronized, concurrent first callers wait and only one performs
		// the read.
		if (typeSystem == null) {
			Model model = ModelFactory.createDefaultModel();
			com.ibm.rdm.client.api.Repository jfsRepository = repository.getJFSRepository();
			com.ibm.rdm.client.api.Project jfsProject = getJFSProject();
			// With no project, an empty model is cached and kept until refresh.
			if (jfsProject != null) {
				String typesUrl = jfsRepository.getTypesUrl();
				Map<String, String> headers = new HashMap<String, String>();
				// This header makes the types endpoint return the types of this project rather
				// than of the whole repository.
				headers.put("net.galbenia.jfs.owning-context", jfsProject.getUrl()); //$NON-NLS-1$
				headers.put("Accept", "application/rdf+xml"); //$NON-NLS-1$ //$NON-NLS-2$
				try {
					RestResponse response = RRCRestClient.INSTANCE.performGet(jfsRepository, typesUrl, headers);
					// A non-200 answer or a missing body leaves the model empty, and it is still
					// cached below.
					if (response.getResponseCode() == 200 && response.getStream() != null) {
						model.read(response.getStream(), typesUrl);
					}
				} catch (IOException e) {
					// The failure is only logged; callers then see the well-known types unchanged
					// and no project-specific system types.
					RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
				}
			}
			typeSystem = model;
		}
		return typeSystem;
	}

	/**
	 * A permission the server could not be asked for is denied, with the reason as its message,
	 * and is asked for again on the next call.
	 */
	public synchronized UserOperationsUtil.Permission getPermission(String operationId) {
		UserOperationsUtil.Permission permission = permissions.get(operationId);
		if (permission == null) {
			try {
				permission = readPermission(operationId);
				// Only a successful read is stored; the failure path below returns a permission
				// without caching it.
				permissions.put(operationId, permission);
			} catch (Exception e) {
				RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
				permission = new UserOperationsUtil.Permission(operationId, false);
				permission.setMessage(e.getLocalizedMessage());
			}
		}
		return permission;
	}

	public synchronized Collection<UserOperationsUtil.Permission> getPermissions() {
		List<UserOperationsUtil.Permission> result = new ArrayList<UserOperationsUtil.Permission>();
		// The result follows the order of CHECKED_OPERATIONS, one entry per operation, whether
		// allowed, denied or failed.
		for (String operationId : CHECKED_OPERATIONS) {
			result.add(getPermission(operationId));
		}
		// Any operation that failed to be read keeps this false, so the next getPermissions call
		// asks the server for it again.
		permissionsLoaded = permissions.keySet().containsAll(java.util.Arrays.asList(CHECKED_OPERATIONS));
		return result;
	}

	public synchronized boolean arePermissionsLoaded() {
		return permissionsLoaded;
	}

	/**
	 * Asks the process security service for the operation's report in this project (its "/report"
	 * address): the operation is allowed when the report's overall status is OK.
	 */
	private UserOperationsUtil.Permission readPermission(String operationId) throws IOException, SAXException {
		com.ibm.rdm.client.api.Project jfsProject = getJFSProject();
		if (jfsProject == null) {
			throw new IOException("Unknown project: " + name); //$NON-NLS-1$
		}
		com.ibm.rdm.client.api.IRequirementsRepository jfs = repository.getJFSRepository().getJfsRepository();
		// Accepts ids with or without the suffix: "op" becomes "op/report", while "op/report" is
		// used as it is.
		String report = operationId.endsWith("/report") ? operationId : operationId + "/report"; //$NON-NLS-1$ //$NON-NLS-2$
		// The project URL goes in the context query parameter, URL-encoded so its slashes and
		// colons survive.
		String url = jfs.getUrlString() + UserOperationsUtil.PROCESS_SECURITY_URL + report
				+ "?context=" + URLEncoder.encode(jfsProject.getUrl(), "UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
		RestResponse response = new RRCRestClient().performGet(jfs, url, new HashMap<String, String>());
		if (response.getResponseCode() != 200 || response.getStream() == null) {
			// The status code and URL become the exception message, which getPermission passes on
			// as the denial message.
			throw new IOException(response.getResponseCode() + " " + url); //$NON-NLS-1$
		}
		SAXJFSOperationReportHandler handler = new SAXJFSOperationReportHandler();
		SAXParserUtil.getDocumentBuilder().parse(response.getStream(), handler);
		// Any other overall status, null included, denies the operation.
		boolean allowed = "OK".equals(handler.getOverallStatus()); //$NON-NLS-1$
		UserOperationsUtil.Permission permission = new UserOperationsUtil.Permission(operationId, allowed);
		// Messages are attached only to denials.
		if (!allowed) {
			permission.setMessage(handler.getMessagesString());
		}
		return permission;
	}

	public synchronized boolean areRolesLoaded() {
		return jfsUsers != null;
	}

	public User[] getUsers() {
		com.ibm.rdm.client.api.User[] members = getJFSUsers();
		// Builds fresh UserImpl objects on every call, in member order; each gets its own copy of
		// the member's roles.
		User[] users = new User[members.length];
		for (int i = 0; i < members.length; i++) {
			com.ibm.rdm.client.api.User member = members[i];
			users[i] = new UserImpl(this, member.getName(), member.getUrl(), member.getUserId(), member.getEmail(),
					member.getImageUrl(), new ArrayList<com.ibm.rdm.client.api.Role>(member.getRoles()), toRole(member));
		}
		return users;
	}

	public User getUser(String userId) {
		for (User user : getUsers()) {
			// A null userId matches no one; the first member with that id wins.
			if (userId != null && userId.equals(user.getUserId())) {
				return user;
			}
		}
		return null;
	}

	public Repository.Role getRole(String userId) {
		// Works on the raw members, so no UserImpl objects are built just to find one role.
		for (com.ibm.rdm.client.api.User member : getJFSUsers()) {
			if (userId != null && userId.equals(member.getUserId())) {
				return toRole(member);
			}
		}
		return null;
	}

	private static Repository.Role toRole(com.ibm.rdm.client.api.User member) {
		com.ibm.rdm.client.api.Repository.Role role = member.getRole();
		// Maps by enum constant name; a name missing from Repository.Role makes valueOf throw
		// IllegalArgumentException.
		return role == null ? null : Repository.Role.valueOf(role.name());
	}

	private synchronized com.ibm.rdm.client.api.User[] getJFSUsers() {
		if (jfsUsers == null) {
			com.ibm.rdm.client.api.Project jfsProject = getJFSProject();
			if (jfsProject == null) {
				// An unknown project gives an empty array that is not cached, so the next call
				// asks again.
				return new com.ibm.rdm.client.api.User[0];
			}
			jfsUsers = jfsProject.getUsers();
		}
		return jfsUsers;
	}

	/**
	 * Clearing all four fields makes the next getter re-read from the server; no read happens
	 * here.
	 */
	public synchronized void refresh() {
		permissions.clear();
		permissionsLoaded = false;
		jfsUsers = null;
		typeSystem = null;
	}

	public boolean equals(Object o) {
		// Projects are equal when their URLs print the same, whatever their names; two null URLs
		// both print "null" and compare equal.
		return o instanceof Project && String.valueOf(url).equals(String.valueOf(((Project) o).getURL()));
	}

	public int hashCode() {
		// Uses the same string as equals, so equal projects always share a hash code.
		return String.valueOf(url).hashCode();
	}

	public String toString() {
		return name;
	}
}
