/*
 * Converts between contributor handles and mapping URIs made of the server URI,
 * "contributorIdentity/" and the item UUID. getMappingURIForContributor builds such a URI, and
 * getContributorForMappingURI reverses it by checking the same prefix and parsing the rest. Both
 * read the server URI afresh from the server description service on each call.
 */
package com.ibm.team.repository.service.internal.contributor;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class ContributorMappingService extends AbstractService implements IContributorMappingService {

    private static final String CONTRIBUTOR_IDENTITY_URL_SECTION = "contributorIdentity/"; //$NON-NLS-1$

    public String getMappingURIForContributor(IContributorHandle contributorHandle) throws TeamRepositoryException {
        if (contributorHandle == null) {
            throw new IllegalArgumentException("contributorHandle must not be null");
        }

        // The segment is appended directly, so any separating slash has to come from the server
        // URI; String.valueOf renders a null URI as "null".
        return new StringBuilder(String.valueOf(getServerDescriptionService().getJazzTeamServerURI()))
                .append(CONTRIBUTOR_IDENTITY_URL_SECTION).append(contributorHandle.getItemId().getUuidValue())
                .toString();
    }

    public IContributorHandle getContributorForMappingURI(String uri) throws TeamRepositoryException {
        if (uri == null) {
            throw new IllegalArgumentException("uri must not be null");
        }

        String expectedUriBase = new StringBuilder(String.valueOf(getServerDescriptionService().getJazzTeamServerURI()))
                .append(CONTRIBUTOR_IDENTITY_URL_SECTION).toString();

        // A URI with another server or path gives null, not an exception.
        if (!uri.startsWith(expectedUriBase)) {
            return null;
        }

        String identityId = uri.substring(expectedUriBase.length());
        try {
            identityId = URLDecoder.decode(identityId, "UTF-8"); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            throw new TeamRepositoryException(e);
        }

        // Everything after the prefix, including further slashes, is parsed as the UUID; the
        // handle is built with a null state id.
        UUID identityUUID = UUID.valueOf(identityId);
        return (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(identityUUID, null);
    }

    private IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }

}
