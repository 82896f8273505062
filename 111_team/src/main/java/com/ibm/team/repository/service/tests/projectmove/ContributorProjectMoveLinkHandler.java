/*
 * A project-move link handler that, before a link is copied, rewrites the link when both of its
 * ends are URI references. Each URI is reduced to its repository-relative path and re-rooted under
 * the target repository's resource path. The link is then copied as a literal, and all other links
 * are ignored.
 */
package com.ibm.team.repository.service.tests.projectmove;

import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.internal.links.AuditableLink;
import com.ibm.team.projectmove.handler.AbstractProjectMoveLinkHandler;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.LinkCopyStatusCode;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

/**
 * Sample project move contributor handler that rewrites the URIs of links whose
 * source and target are URI references so they point into the target repository.
 *
 */
public class ContributorProjectMoveLinkHandler extends AbstractProjectMoveLinkHandler {

    /**
     * The link is made mutable before its source and target references are replaced, and both ends
     * are rewritten with the same targetRepoUrl. If either end is not a URI reference, the link is
     * left untouched and an ignore status is returned.
     */
    @Override
    public LinkCopyStatus preCopyLinkToTarget(AuditableLink link, List<IItemHandle> projectAreasMoved,
            String targetRepoUrl) throws TeamRepositoryException {
        IReference source = link.getSourceRef();
        IReference target = link.getTargetRef();
        if (source.isURIReference() && target.isURIReference()) {
            link.setImmutable(false);
            IReference newSource = createNewReference((IURIReference)source, targetRepoUrl);
            link.setSourceRef(newSource);
            IReference newTarget = createNewReference((IURIReference)target, targetRepoUrl);
            link.setTargetRef(newTarget);
            return createLinkStatus(link, LinkCopyStatusCode.COPY_LINK_LITERAL);
        } else {
            return createIgnoreLinkCopyStatus();
        }
    }

    private IReference createNewReference(IURIReference uriReference, String targetRepoUrl) throws TeamRepositoryException {
        URI oldURI = uriReference.createURI();
        URI newURI = constructNewURI(oldURI, targetRepoUrl);
        Location.location(newURI);
        return IReferenceFactory.INSTANCE.createReferenceFromURI(newURI);
    }

    /**
     * Builds the string targetRepoUrl + "/resource/" + the relative URI's path. For example,
     * target "T" and relative path "p" give "T/resource/p". URI.getPath omits any query or
     * fragment of the old URI. A string that does not parse as a URI is rethrown wrapped in
     * TeamRepositoryException.
     */
    private URI constructNewURI(URI oldURI, String targetRepoUrl) throws TeamRepositoryException {
        Location location = Location.location(oldURI);
        URI relativeURI = location.toRelativeUri();
        String fullPath = targetRepoUrl + "/resource/" + relativeURI.getPath(); //$NON-NLS-1$
        try {
            return new URI(fullPath);
        } catch (URISyntaxException e) {
            throw new TeamRepositoryException(e);
        }
    }
}
