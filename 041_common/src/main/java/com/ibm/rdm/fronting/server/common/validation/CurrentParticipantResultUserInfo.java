/*
 * Extends the review user information with the participant named by an updated review Result. The
 * constructor takes the first hasParticipant value of the updated resource, keeps its last path
 * segment and appends it to the base of the current user URL to form participantUrl. It then walks
 * every hasParticipant object in the review's model and takes reviewRole from a node whose
 * contributor is that participant. isParticipant compares the superclass's resolved current user
 * URL with participantUrl.
 */
package com.ibm.rdm.fronting.server.common.validation;

import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.rdm.fronting.server.common.diff.IResourceDiffDescriptor;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReviews;

public class CurrentParticipantResultUserInfo extends CurrentReviewUserInfo implements
        ICurrentParticipantResultUserInfo {

    private String participantUrl;

    private String reviewRole;

    public CurrentParticipantResultUserInfo(IResourceDiffDescriptor changes,
            String currentUserUrl, Resource reviewResource,
            boolean userHasModifyAnyReviewRole) {
        super(changes, currentUserUrl, reviewResource, userHasModifyAnyReviewRole);

        // find the participant provided in the updated resource
        NodeIterator nodeIter = changes.getUpdatedResource().listObjectsOfProperty(
                RRMReviews.hasParticipant);
        if (!nodeIter.hasNext()) {
            throw new RuntimeException("The updated Result did not assert the property: <"
                    + RRMReviews.hasParticipant.getURI() + ">");
        }
        // the participant id is the last path segment of the participant URL
        String participantUrl = nodeIter.nextNode().toString();
        // For a value ending in "/users/bob" this gives "bob"; with no slash, lastIndexOf gives -1
        // and the whole string is kept.
        String participantId = participantUrl.substring(participantUrl.lastIndexOf("/") + 1);
        // the users base URL is the current user URL without its last path segment
        String jtsUsersUrl = currentUserUrl.substring(0, currentUserUrl.lastIndexOf("/") + 1);

        this.participantUrl = jtsUsersUrl + participantId;

        Resource participantAsJenaResource = reviewResource.getModel().createResource(
                this.participantUrl);

        NodeIterator participantInfoNodes = reviewResource.getModel().listObjectsOfProperty(
                RRMReviews.hasParticipant);
        while (participantInfoNodes.hasNext()) {
            RDFNode hasParticipantNode = participantInfoNodes.nextNode();
            if (hasParticipantNode.isResource()) {
                Resource hasParticipantBNodeResource = (Resource) hasParticipantNode;
                if (hasParticipantBNodeResource.hasProperty(DC.contributor,
                        participantAsJenaResource)
                        && hasParticipantBNodeResource.hasProperty(RRMReviews.reviewRole)) {
                    Statement dcContribProperty = hasParticipantBNodeResource
                            .getProperty(DC.contributor);
                    // getProperty gives one contributor statement, and the node is used only when
                    // that statement names the participant.
                    if (!dcContribProperty.getObject().equals(participantAsJenaResource)) {
                        continue;
                    }
                    Statement reviewRoleProperty = hasParticipantBNodeResource
                            .getProperty(RRMReviews.reviewRole);
                    // When several nodes match, the last one visited wins; with no match the role
                    // stays null.
                    reviewRole = reviewRoleProperty.getObject().toString();
                }
            }
        }
    }

    public boolean isParticipant() {
        return super.getCurrentUserUrl().equals(participantUrl);
    }

    public String getParticipantUrl() {
        return participantUrl;
    }

    public String getReviewRole() {
        return reviewRole;
    }

}
