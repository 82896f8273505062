package com.ibm.team.repository.common;

import java.util.List;

/**
 * A user of the external user registry. A registry entry may carry several user ids and full names; the first of each
 * is the user's.
 */
public interface IExternalUser {

    /**
     * @return the user's (first) user id, or null
     */
    String getUserId();

    /**
     * @return the user's (first) full name, or null
     */
    String getFullName();

    /**
     * @return the user's full names (Strings)
     */
    List getFullNames();

    /**
     * @return the user's e-mail addresses (Strings)
     */
    List getEmailAddresses();
}
