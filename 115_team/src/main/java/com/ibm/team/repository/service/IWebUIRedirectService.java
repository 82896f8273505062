package com.ibm.team.repository.service;

import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * An extension service that sends browsers asking for an item's location to the web UI page that
 * shows it.
 */
public interface IWebUIRedirectService {

    /**
     * @return whether this service has a web UI page for the location
     */
    boolean hasWebUI(Location location);

    /**
     * @return the URI of the web UI page for the location, or null
     */
    String getWebUIURI(Location location) throws TeamRepositoryException;
}
