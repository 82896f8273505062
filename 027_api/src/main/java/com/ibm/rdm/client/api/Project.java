package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.discovery.JFSMemberResource;
import com.ibm.rdm.fronting.server.common.discovery.JFSRoleResource;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsMemberResourceHandler;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsRoleResourceHandler;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.UserOperationsUtil;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * A project area of a repository, as listed by {@link Repository#getProjects()}. Its roles and
 * members are read from the JFS process resources named by the project area.
 */
public class Project {

	private final Repository repository;
	private final String url;
	private final String name;
	private final String rolesUrl;
	private final String linksUrl;
	private final String membersUrl;

	private Role[] roles;
	private ProjectServiceDocument serviceDocument;

	protected Project(Repository repository, String url, String name, String rolesUrl, String linksUrl, String membersUrl) {
		this.repository = repository;
		this.url = url;
		this.name = name;
		this.rolesUrl = rolesUrl;
		this.linksUrl = linksUrl;
		this.membersUrl = membersUrl;
	}

	public Repository getRepository() {
		return repository;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getLinksUrl() {
		return linksUrl;
	}

	public String getMembersUrl() {
		return membersUrl;
	}

	/**
	 * The signed-in user's permission for the operation in this project, as the repository
	 * client's project of the same name answers it; denied where the client has no such project.
	 */
	public UserOperationsUtil.Permission getPermission(String operationId) {
		com.ibm.rdm.repository.client.Project project = ProjectUtil.getInstance().getProject(this);
		return project != null ? project.getPermission(operationId) : new UserOperationsUtil.Permission(operationId, false);
	}

	/**
	 * The roles defined in this project area, read once from its roles resource; a failed read
	 * gives no roles and is tried again on the next call.
	 */
	public synchronized Role[] getRoles() {
		// Only a successful parse assigns roles, so the empty array from a failure is never
		// cached; a reply listing no roles caches a zero-length array.
		if (roles != null) {
			return roles;
		}
		try {
			RestResponse response = new RRCRestClient().performGet(repository.getJfsRepository(), rolesUrl, null);
			// Any other status or a missing body falls through to an empty array without an error.
			if (response.getResponseCode() == 200 && response.getStream() != null) {
				SAXJfsRoleResourceHandler handler = new SAXJfsRoleResourceHandler();
				SAXParserUtil.getDocumentBuilder().parse(response.getStream(), handler);
				List<Role> retrievedRoles = new ArrayList<Role>();
				for (JFSRoleResource role : handler.getParsedMembers()) {
					retrievedRoles.add(new Role(role.getUrl(), role.getId(), role.getLabel()));
				}
				roles = retrievedRoles.toArray(new Role[retrievedRoles.size()]);
				return roles;
			}
		} catch (IOException e) {
			// Failures are only printed; the caller gets the same empty array as for a non-200
			// reply.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return new Role[0];
	}

	/**
	 * The members of this project area with their role URLs; each member's name, mail and image
	 * come from the repository's user cache or, on a miss, from the member's user resource.
	 */
	public User[] getUsers() {
		// Nothing is cached here: each call reads the member list again and makes one more request
		// per member missing from the user cache.
		List<User> users = new ArrayList<User>();
		RRCRestClient client = new RRCRestClient();
		IRequirementsRepository jfsRepository = repository.getJfsRepository();
		try {
			RestResponse response = client.performGet(jfsRepository, membersUrl, null);
			if (response.getResponseCode() == 200 && response.getStream() != null) {
				SAXJfsMemberResourceHandler handler = new SAXJfsMemberResourceHandler();
				SAXParserUtil.getDocumentBuilder().parse(response.getStream(), handler);
				Map<String, String> accept = new HashMap<String, String>();
				accept.put("Accept", HttpContentTypes.RdfXml.getMimeType()); //$NON-NLS-1$
				for (JFSMemberResource member : handler.getParsedMembers()) {
					User user = new User(this, member.getUrl(), member.getRoleUrls());
					if (!repository.loadUserPropertiesFromCache(user, member.getUrl())) {
						RestResponse userResponse = client.performGet(jfsRepository, member.getUrl(), accept);
						// A member whose user resource cannot be read is still listed, with only
						// its URL and role URLs set.
						if (userResponse.getResponseCode() == 200 && userResponse.getStream() != null) {
							repository.loadUserProperties(user, member.getUrl(), userResponse.getStream());
						}
					}
					users.add(user);
				}
			}
		} catch (IOException e) {
			// An error partway through returns the members gathered so far rather than an empty
			// array.
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return users.toArray(new User[users.size()]);
	}

	/**
	 * The project service document, fetched once; a failure to read it is thrown unchecked.
	 */
	public synchronized ProjectServiceDocument getServiceDocument() {
		if (serviceDocument == null) {
			try {
				// The project URL is encoded as a query value so its own '?', '&' and '/' do not
				// break the request URL.
				serviceDocument = new ProjectServiceDocument(repository, new URL(repository.getProjectServiceDocumentUrl()
						+ "?resourceContext=" + URLEncoder.encode(url, "UTF-8"))); //$NON-NLS-1$ //$NON-NLS-2$
			} catch (Exception e) {
				// serviceDocument stays null after a failure, so the next call tries again.
				throw new RuntimeException(e);
			}
		}
		return serviceDocument;
	}
}
