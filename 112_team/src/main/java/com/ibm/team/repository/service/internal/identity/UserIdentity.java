/*
 * Holds the user id and a private, unmodifiable copy of the roles a request acts for. Equality,
 * hash and text all combine both parts, so two identities match only when the id and the whole
 * role set match.
 */
package com.ibm.team.repository.service.internal.identity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Who a request acts for: the user id and the groups (J2EE roles) the user is in.
 */
public class UserIdentity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String userId;
    private final Set<String> roles;

    public UserIdentity(String userId, Set<String> roles) {
        this.userId = userId;
        // Copying into a new HashSet keeps later changes to the caller's set out of this identity.
        // A null set becomes the empty set, so roles is never null and isInRole, equals and
        // hashCode need no null check on it.
        this.roles = roles == null ? Collections.<String> emptySet() : Collections.unmodifiableSet(new HashSet<String>(roles));
    }

    public String getUserId() {
        return userId;
    }

    /**
     * @return the groups of the user; unmodifiable
     */
    public Set<String> getRoles() {
        return roles;
    }

    public boolean isInRole(String role) {
        return roles.contains(role);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserIdentity)) {
            return false;
        }
        UserIdentity other = (UserIdentity) obj;
        return (userId == null ? other.userId == null : userId.equals(other.userId)) && roles.equals(other.roles);
    }

    @Override
    public int hashCode() {
        // The id's hash is scaled by 31 before the roles' hash is added. A null id with no roles
        // gives 0 * 31 + 0 = 0, since an empty set hashes to 0.
        return (userId == null ? 0 : userId.hashCode()) * 31 + roles.hashCode();
    }

    @Override
    public String toString() {
        // userId is a String, so the char joins by string concatenation. Id u1 with role r1 gives
        // "u1 [r1]", and a null id gives "null []".
        return userId + ' ' + roles;
    }
}
