package com.ibm.team.repository.service.mapping;

import com.ibm.team.jfs.app.util.renameurlprovider.URLInfo;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

/**
 * Contributes a component's URLs to the list of URLs taking part in a server rename (see
 * {@link RenameURLProviderService}), by category.
 */
public interface IRenameComponentURLHandler {

    /**
     * @return URLs of the component that a rename affects (they change with the public URL)
     */
    List<URLInfo> getAffectedURLContributions() throws TeamRepositoryException;

    /**
     * @return further URLs of the component to be mapped in a rename
     */
    List<URLInfo> getAdditionalURLContributions() throws TeamRepositoryException;

    /**
     * @return URLs of the component that a rename may affect
     */
    List<URLInfo> getPotentialURLContributions() throws TeamRepositoryException;
}
