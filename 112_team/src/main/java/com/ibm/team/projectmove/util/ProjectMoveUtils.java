package com.ibm.team.projectmove.util;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;

import java.net.URI;

/**
 * Converts between items and the URLs a project move records for them (their item locations).
 */
public final class ProjectMoveUtils {

    private ProjectMoveUtils() {
    }

    /**
     * @return the URL of the item in the repository of the given URL
     */
    public static String getURLFromItemHandle(IItemHandle itemHandle, String repositoryURL) {
        // The result is an absolute URI string of the item location under repositoryURL.
        return Location.itemLocation(itemHandle, repositoryURL).toAbsoluteUri().toString();
    }

    /**
     * @return the handle of the item the URL names, or null if it names none by id
     * @throws IllegalArgumentException if the URL is no item location
     */
    public static IItemHandle getItemHandleFromURL(String url) {
        // URI.create throws IllegalArgumentException for a malformed URL before Location parses
        // it.
        return Location.location(URI.create(url)).getItemHandle();
    }
}
