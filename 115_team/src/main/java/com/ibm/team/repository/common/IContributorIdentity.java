package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ContributorIdentity;
import com.ibm.team.repository.common.model.RepositoryFactory;

/**
 * One identity of a contributor record: the item id of a contributor that stands for the user.
 */
public interface IContributorIdentity {
    /**
     * Creates contributor identities.
     */
    interface Factory {
        /**
         * Returns a new identity naming the contributor with the given item id.
         */
        IContributorIdentity create(UUID contributorId);
    }

    /**
     * The factory for contributor identities.
     */
    Factory FACTORY = new Factory() {
        public IContributorIdentity create(UUID contributorId) {
            // Made by the repository model's EMF factory, so the identity is a model object.
            ContributorIdentity identity = RepositoryFactory.eINSTANCE.createContributorIdentity();
            // The id is stored as given; this method does not reject a null id.
            identity.setId(contributorId);
            return identity;
        }
    };


    UUID getId();
}
