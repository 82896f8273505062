package com.ibm.team.repository.jndi;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Naming access of the server: the container's initial context (data sources, user databases) and
 * directory contexts of LDAP registries.
 */
public interface IJNDIService {

    /**
     * @return the initial naming context of the container, or null when there is none
     */
    Context getInitialContext() throws NamingException;

    /**
     * @param location the LDAP URL of the registry
     * @param user the principal to bind with, null for an anonymous bind
     * @param password its credentials
     * @return a directory context bound to the registry
     */
    DirContext getLDAPDirContext(String location, String user, String password) throws NamingException;
}
