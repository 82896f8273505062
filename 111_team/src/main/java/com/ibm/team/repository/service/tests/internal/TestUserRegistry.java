/*
 * Keeps an in-memory user registry for tests. Each user object maps to a mutable list of group
 * names, and passwords sit in a separate map keyed by user id. Most methods that touch these maps
 * hold one private lock and resolve ids through fetchUser, which scans the users linearly and
 * throws UnknownUserException when none matches. Updates remove the old user entry and re-add it
 * through the inherited five-argument addExternalUser, reusing the stored password.
 */
package com.ibm.team.repository.service.tests.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IExternalUser;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UnknownUserException;
import com.ibm.team.repository.service.userregistry.provider.AbstractUserRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestUserRegistry extends AbstractUserRegistry {

    /**
     * Values are ArrayLists built in addExternalUser, so addToGroup and removeFromGroup can edit
     * them in place. Lookups use the key object that fetchUser returns from this same key set.
     */
    private Map<IExternalUser,List<String>> allUsers = new HashMap<IExternalUser,List<String>>(20);
    /**
     * Passwords by user id, kept apart from allUsers. removeExternalUser leaves the entry here,
     * and getPassword reads it whether or not the user still exists.
     */
    private Map<String, String> credentials = new HashMap<String, String>(20);
    /**
     * Returned as is by listAllReadOnlyAttributes. It holds the same three properties as
     * ATTRIBUTES_LIST, in a different order.
     */
    private static String[] ATTRIBUTES = new String[] {
                                                       IContributor.NAME_PROPERTY,
                                                       IContributor.EMAIL_ADDRESS_PROPERTY,
                                                       IContributor.USERID_PROPERTY
    };
    /**
     * Attribute list handed to createExternalUser for every added user, filled once by the static
     * block below.
     */
    private final static List<String> ATTRIBUTES_LIST = new ArrayList<String>(3);
    static
    {
        ATTRIBUTES_LIST.add(IContributor.USERID_PROPERTY);
        ATTRIBUTES_LIST.add(IContributor.NAME_PROPERTY);
        ATTRIBUTES_LIST.add(IContributor.EMAIL_ADDRESS_PROPERTY);
    }
    private static Log LOGGER = LogFactory.getLog(TestUserRegistry.class);
    /**
     * Single monitor guarding both maps. Java monitors are re-entrant, so locked methods can call
     * fetchUser or primFetchGroupsForUser while already holding it.
     */
    private Object lock = new Object();

    /**
     * Copies the user's stored group list into a newly sized array, so changes to the returned
     * array don't reach the registry.
     */
    public String[] fetchGroupsForUser(String userId) throws TeamRepositoryException {
        synchronized (lock) {
            List<String> roles = primFetchGroupsForUser(userId);
            return roles.toArray(new String[roles.size()]);
        }
    }

    /**
     * Returns the stored list itself, not a copy, and every caller here already holds lock. An
     * unknown id surfaces as UnknownUserException from fetchUser.
     */
    private List<String> primFetchGroupsForUser(String userId) throws TeamRepositoryException {
        IExternalUser user = fetchUser(userId);
        return allUsers.get(user);
    }

    /**
     * Matching uses String.equals, so ids are case-sensitive. The exception is thrown after the
     * synchronized block ends, and only when the scan found no user.
     */
    public IExternalUser fetchUser(String userId) throws TeamRepositoryException {
        synchronized (lock) {
            for (IExternalUser externalUser : allUsers.keySet()) {
                if (userId.equals(externalUser.getUserId())) {
                    return externalUser;
                }
            }
        }
        throw new UnknownUserException(userId);
    }

    public IExternalUser[] findUsersByAnyName(String name) throws TeamRepositoryException {
        synchronized (lock) {
            List<IExternalUser> result = new ArrayList<IExternalUser>(20);
            for (IExternalUser externalUser : allUsers.keySet()) {
                // A user matches when any word of the full name starts with the query, ignoring
                // case. For "Jane Doe", "do" matches through " do" and "JA" matches through the
                // prefix, but "oe" does not. An empty query matches every user.
                if (externalUser.getFullName().toLowerCase().contains(' ' + name.toLowerCase()) || externalUser.getFullName().toLowerCase().startsWith(name.toLowerCase()) ) {
                    result.add(externalUser);
                }
            }
            return result.toArray(new IExternalUser[result.size()]);
        }
    }

    public IExternalUser[] findUsersByName(String name) throws TeamRepositoryException {
        synchronized (lock) {
            List<IExternalUser> result = new ArrayList<IExternalUser>(20);
            for (IExternalUser externalUser : allUsers.keySet()) {
                // Prefix-only match, ignoring case. "Jane Doe" matches "ja" but not "doe".
                if (externalUser.getFullName().toLowerCase().startsWith(name.toLowerCase())) {
                    result.add(externalUser);
                }
            }
            return result.toArray(new IExternalUser[result.size()]);
        }
    }

    /**
     * Group names are compared exactly with equals. An unknown user throws rather than returning
     * false.
     */
    public boolean isMember(String userId, String groupName) throws TeamRepositoryException {
        synchronized (lock) {
            List<String> groups = primFetchGroupsForUser(userId);
            return groups.contains(groupName);
        }
    }

    public String[] listAllReadOnlyAttributes() throws TeamRepositoryException {
        return ATTRIBUTES;
    }

    /**
     * Unknown ids are ignored. Only the allUsers entry goes; the password stays in credentials.
     */
    public void removeExternalUser(String userId) {
        synchronized (lock) {
            IExternalUser user;
            try {
                user = fetchUser(userId);
            } catch (TeamRepositoryException e) {
                return;
            }
            allUsers.remove(user);
        }
    }

    /**
     * The groups argument replaces the old groups entirely. Removing the old entry first keeps the
     * registry from holding the old user alongside the re-added one.
     */
    public void updateExternalUser(String userId, String name, String emailAddress, String[] groups)
        throws TeamRepositoryException
    {
        synchronized (lock) {
            IExternalUser oldUser = fetchUser(userId);
            allUsers.remove(oldUser);
            addExternalUser(userId, credentials.get(oldUser.getUserId()), name, emailAddress, groups);
        }
    }

    /**
     * Like updateExternalUser, but it carries over the user's current groups, which are read
     * before the old entry is removed.
     */
    public void updateExternalUser2(String userId, String name, String emailAddress)
            throws TeamRepositoryException
    {
        synchronized (lock) {
            IExternalUser oldUser = fetchUser(userId);
            List<String> groups = allUsers.get(oldUser);
            allUsers.remove(oldUser);
            addExternalUser(userId, credentials.get(oldUser.getUserId()), name, emailAddress, groups.toArray(new String[groups.size()]));
        }
    }

    public void addExternalUser(String userId, String password, String name, String emailAddress, String[] groups, boolean passwordIsDigested)
        throws TeamRepositoryException
    {
        synchronized (lock) {
            IExternalUser user = createExternalUser(userId, name, emailAddress, ATTRIBUTES_LIST);
            // The new ArrayList matters: the Arrays.asList view is fixed-size, while addToGroup
            // and removeFromGroup later add to and remove from this list.
            allUsers.put(user, new ArrayList<String>(Arrays.asList(groups)));
            credentials.put(userId, password);
            LOGGER.debug(String.format("Added external user - userId: %s, name: %s", userId, name));
        }
    }

    public void changePassword(String userId, String oldPassword, String newPassword, boolean passwordIsDigested)
        throws TeamRepositoryException
    {
        synchronized (lock) {
            // Checking the user first makes an unknown id fail with UnknownUserException before
            // any password comparison. On a mismatch, PermissionDeniedException leaves the stored
            // password unchanged.
            fetchUser(userId); // validate that user exists
            String currentPassword = credentials.get(userId);
            if (!matches(currentPassword, oldPassword)) {
                throw new PermissionDeniedException("Old and new passwords do not match"); //$NON-NLS-1$
            }
            credentials.put(userId, newPassword);
            LOGGER.debug(String.format("Changed password for %s", userId));
        }
    }

    public String resetPassword(String userId)
        throws TeamRepositoryException
    {
        synchronized (lock) {
            fetchUser(userId); // validate that user exists
            // Stores the value from the inherited generatePassword(8) and returns it to the
            // caller.
            String password = generatePassword(8);
            credentials.put(userId, password);
            return password;
        }
    }

    public boolean isQueryable() {
        return true;
    }

    public void addToGroup(String userId, String groupName) throws TeamRepositoryException {
        synchronized (lock) {
            IExternalUser user = fetchUser(userId);
            List<String> groups = allUsers.get(user);
            // Adding a group the user already has does nothing, so this path never creates
            // duplicate entries.
            if (!groups.contains(groupName)) {
                groups.add(groupName);
            }
        }
    }

    public boolean isWriteable() {
        return true;
    }

    public void removeFromGroup(String userId, String groupName) throws TeamRepositoryException {
        synchronized (lock) {
            IExternalUser user = fetchUser(userId);
            List<String> groups = allUsers.get(user);
            // Removes the first occurrence. A group the user lacks leaves the list unchanged.
            groups.remove(groupName);
        }
    }

    /**
     * An unknown id yields false instead of an exception. Otherwise the stored password must equal
     * the given one exactly.
     */
    public boolean validateUserCredentials(String userId, String password) {
        synchronized (lock) {
            try {
                fetchUser(userId);
            } catch (TeamRepositoryException e) {
                return false;
            }

            return credentials.get(userId).equals(password);
        }
    }

    public String getPassword(String userId)
            throws TeamRepositoryException {
        String password = null;
        synchronized (lock) {
            try {
                fetchUser(userId);
            } catch (TeamRepositoryException e) {
                // fall through and just get the password
            }
            // The lookup failure above is swallowed, so this returns whatever is stored for the
            // id, or null if nothing is.
            password = credentials.get(userId);
        }
        return password;
    }

    /**
     * Collects users whose group list contains groupName, then returns one page. Order follows
     * HashMap iteration, so pages have no defined ordering.
     */
    public IExternalUser[] fetchUsersInRole(String groupName, int start, int pageSize) {
        List<IExternalUser> users = new ArrayList<IExternalUser>();
        for(Map.Entry<IExternalUser, List<String>> entry: allUsers.entrySet()) {
            boolean inRole = false;
            for(String role : entry.getValue()) {
                if (role.equals(groupName)) {
                    inRole = true;
                    break;
                }
            }
            if (inRole) {
                IExternalUser user = entry.getKey();
                users.add(user);
            }
        }
        int end = start + pageSize;
        List<IExternalUser> subList = null;
        // Example: with 5 matching users, start 3 and pageSize 10 give end 13, clamped to 5, which
        // returns users 3 and 4. A start of 5 or below 0 gives an empty array.
        if (start >= 0 && start < users.size()) {
            subList = users.subList(start, end < users.size() ? end : users.size());
        } else {
            subList = new ArrayList<IExternalUser>();
        }
        return subList.toArray(new IExternalUser[subList.size()]);
    }
}
