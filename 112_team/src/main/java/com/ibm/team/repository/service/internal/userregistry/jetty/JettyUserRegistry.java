/*
 * Backs the repository user registry with a Jetty realm whose users live in a properties file
 * edited through JettyConfigHelper. Lookups of principals, roles and credentials go to
 * TeamRealmProxy. Changes made here read the realm's config path, rewrite the file through a
 * ConfigModifier and hand the new path to the realm. Most methods hold the realm's monitor, so a
 * check such as findUser and the rewrite that follows are not interleaved with other such calls.
 * Nested synchronized blocks on that monitor are allowed because Java monitors are reentrant.
 */
package com.ibm.team.repository.service.internal.userregistry.jetty;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.userregistry.provider.AbstractUserRegistry;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class JettyUserRegistry extends AbstractUserRegistry {

	/**
	 * Password stored for a user that updateExternalUser must create because the file lacks an
	 * entry for it.
	 */
	private static String MAGIC_PASSWORD = "password";
	private static String[] ATTRIBUTES= { IContributor.USERID_PROPERTY };
	/**
	 * List form of ATTRIBUTES, passed to createExternalUser by the lookup methods.
	 */
	private static final List<String> ATTRIBUTES_LIST = new ArrayList<String>(1);
	static {
		ATTRIBUTES_LIST.add(IContributor.USERID_PROPERTY);
	}
	private TeamRealmProxy realm;
	
	public JettyUserRegistry(TeamRealmProxy realm) {
		this.realm = realm;
	}
	
	/**
	 * Reads the realm's config path, edits that file through the modifier and points the realm at
	 * the path written back. If getConfig yields null, the helper starts from an empty temporary
	 * file, whose path the realm then keeps. An IOException becomes a TeamRepositoryException.
	 */
	private void modifyConfig(JettyConfigHelper.ConfigModifier modifier) throws TeamRepositoryException {
		String config = realm.getConfig();
		try {
			String newConfig = JettyConfigHelper.modifyConfig(config, modifier);
			realm.setConfig(newConfig);
		} catch (IOException e) {
			throw new TeamRepositoryException("An error occurred while updating the Jetty user configuration,", e);
		}
	}

	private Set<String> arrayToSet(String... elements) {
		Set<String> set = new HashSet<>();
		for (String element : elements) {
			set.add(element);
		}
		return set;
	}

	public void addExternalUser(final String userId, final String password, 
			final String name, String emailAddress, final String[] groups, boolean passwordIsDigested)
			throws TeamRepositoryException {
		synchronized(realm) {
			modifyConfig(new JettyConfigHelper.ConfigModifier() {
				@Override
				public void modify(JettyConfigHelper current) {
					// addUser overwrites any existing entry, so re-adding a user replaces its
					// password and groups; name and email are not stored.
					current.addUser(userId, password, arrayToSet(groups));
				}
			});
		}
	}

	public void changePassword(final String userId, String oldPassword,
			final String password, boolean newPasswordIsDigested)
			throws TeamRepositoryException {
		synchronized(realm) {
			// findUser reports an unknown user before the old password is checked. A null result
			// from authenticate means the old password did not match, and nothing is written.
			findUser(userId);
			if (realm.authenticate(userId, oldPassword, null) == null) {
				throw new PermissionDeniedException("Password incorrect");
			}
			modifyConfig(new JettyConfigHelper.ConfigModifier() {
				@Override
				public void modify(JettyConfigHelper current) {
					current.changePassword(userId, password);
				}
			});
		}
	}

	public void addToGroup(final String userId, final String group_name)
			throws TeamRepositoryException {
		synchronized(realm) {
			findUser(userId);
			modifyConfig(new JettyConfigHelper.ConfigModifier() {
				@Override
				public void modify(JettyConfigHelper current) {
					current.addUserToRole(userId, group_name);
				}
			});
		}
	}
	
	private Principal findUser(String userId) throws UnknownUserException {
		Principal user;
		synchronized(realm) {
			user = realm.getPrincipal(userId);
			if (user == null) {
				throw new UnknownUserException(userId);
			}
		}
		return user;
	}

	public String resetPassword(final String userId) throws TeamRepositoryException {
		String newPassword;
		synchronized (realm) {
			findUser(userId);
			newPassword = generatePassword (8);
			// Copied into a final local so the anonymous modifier can capture it; the same
			// password is returned to the caller once the file is written.
			final String generatedPassword = newPassword;
			modifyConfig(new JettyConfigHelper.ConfigModifier() {
				@Override
				public void modify(JettyConfigHelper current) {
					current.changePassword(userId, generatedPassword);
				}
			});
		}
		return newPassword;
	}

	public String[] fetchGroupsForUser(String userId)
			throws TeamRepositoryException {
		synchronized(realm) {
			List<String> result = new ArrayList<String>(4);
			// Uses getPrincipal directly, so an unknown ID raises no UnknownUserException here.
			// Only group names listed in IPermissionService.ALL_GROUPS are tested, so other groups
			// in the file are never returned.
			Principal user = realm.getPrincipal(userId);
			for (String roleName : IPermissionService.ALL_GROUPS) {
				if (realm.isUserInRole(user, roleName)) {
					result.add(roleName);
				}
			}
			return result.toArray(new String[result.size()]);
		}
	}

	public IExternalUser fetchUser(String userId) throws TeamRepositoryException {
		synchronized(realm) {
			Principal user = findUser(userId);
			if (user != null) {
				// The principal's name becomes the display name, and the email argument is null.
				return createExternalUser(userId, user.getName(), null, ATTRIBUTES_LIST);
			}
			return null;
		}
	}

	public IExternalUser[] findUsersByAnyName(String searchAttribute)
			throws TeamRepositoryException {
		return findUsersByName(searchAttribute, false);
	}

	public IExternalUser[] findUsersByName(String searchAttribute)
			throws TeamRepositoryException {
		return findUsersByName(searchAttribute, true);
	}
	
	/**
	 * Lists user IDs from the file itself rather than the realm. anyname true matches any
	 * substring and false only a prefix: searching "min" finds "admin" through findUsersByName,
	 * which passes true, but not through findUsersByAnyName, which passes false.
	 */
	private IExternalUser[] findUsersByName(String searchAttribute, boolean anyname)
			throws TeamRepositoryException {
		List<IExternalUser> result = new ArrayList<IExternalUser>();
		Set<String> userIds;
		synchronized (realm) {
			try {
				String config = realm.getConfig();
				JettyConfigHelper helper = new JettyConfigHelper(config);
				userIds = helper.getAllUsers();
			} catch (IOException e) {
				throw new TeamRepositoryException("An error occurred while reading the Jetty user configuration,", e);
			}
			for (String id : userIds) {
				if (anyname) {
					if (id.contains(searchAttribute)) {
						result.add(createExternalUser(id, id, null, ATTRIBUTES_LIST));
					}
				} else {
					if (id.startsWith(searchAttribute)) {
						result.add(createExternalUser(id, id, null, ATTRIBUTES_LIST));
					}
				}
			}
		}
		return result.toArray(new IExternalUser[result.size()]);
	}

	public boolean isMember(String userId, String groupId)
			throws TeamRepositoryException {
		synchronized(realm) {
			// Unknown users raise UnknownUserException instead of returning false.
			Principal user = findUser(userId);
			return realm.isUserInRole(user, groupId);
		}
	}

	public boolean isQueryable() {
		return true;
	}

	public boolean isWriteable() {
		return true;
	}

	public String[] listAllReadOnlyAttributes() throws TeamRepositoryException {
		return ATTRIBUTES;
	}

	public void removeExternalUser(final String userId) throws TeamRepositoryException {
		synchronized(realm) {
			modifyConfig(new JettyConfigHelper.ConfigModifier() {
				@Override
				public void modify(JettyConfigHelper current) {
					current.removeUser(userId);
				}
			});
		}
	}

	public void removeFromGroup(final String userId, final String groupName)
			throws TeamRepositoryException {
		synchronized(realm) {
			findUser(userId);
			modifyConfig(new JettyConfigHelper.ConfigModifier() {
				@Override
				public void modify(JettyConfigHelper current) {
					current.removeUserFromRole(userId, groupName);
				}
			});
		}
	}

	public void updateExternalUser(final String userId, final String name,
			String emailAddress, final String[] groups) throws TeamRepositoryException {
		synchronized(realm) {
			findUser(userId);
			try {
				// The realm may know a principal whose ID is absent from the file; such a user is
				// added with MAGIC_PASSWORD. An existing entry keeps its stored password and has
				// its groups replaced by the given array. An IOException is rethrown with only its
				// message.
				if (new JettyConfigHelper(realm.getConfig()).userExists(userId)) {
					modifyConfig(new JettyConfigHelper.ConfigModifier() {
						@Override
						public void modify(JettyConfigHelper current) {
							String password = current.getPassword(userId);
							current.addUser(userId, password, arrayToSet(groups));
						}
					});
				} else {
					addExternalUser(userId, MAGIC_PASSWORD, name, emailAddress, groups);
				}
			} catch (IOException ex) {
				throw new TeamRepositoryException(ex.getMessage());
			}
		}
	}

	public void updateExternalUser2(String userId, String name, String emailAddress) throws TeamRepositoryException {
		synchronized(realm) {
			// Only confirms the user exists; name and email are not recorded.
			findUser(userId);
		}
		// Nothing to do
	}

	@Override
	public boolean validateUserCredentials(String userId, String password) {
		synchronized(realm) {
			// Delegates to the realm, and any non-null result counts as valid.
			Object authAttempt = realm.authenticate(userId, password, null);
			return (authAttempt != null);
		}
	}

	public String getPassword(String userId) throws TeamRepositoryException {
		String password = null;
		try {
			// Reads the file without holding the realm's monitor. A user absent from the file
			// yields null, because the helper's IllegalArgumentException is swallowed.
			password = new JettyConfigHelper(realm.getConfig()).getPassword(userId);
		} catch (IllegalArgumentException ex) {
			// We don't have a password for the user
		} catch (IOException ex) {
			throw new TeamRepositoryException(ex.getMessage());
		}
		return password;
	}
}
