package com.ibm.team.repository.common;

import com.ibm.team.repository.common.model.ContributorUserId;
import com.ibm.team.repository.common.model.RepositoryFactory;

/**
 * One user id of a contributor record.
 */
public interface IContributorUserId {
    /**
     * Creates contributor user ids.
     */
    interface Factory {
        /**
         * Returns a new user id entry holding the given user id.
         */
        IContributorUserId create(String userId);
    }

    /**
     * The factory for contributor user ids.
     */
    Factory FACTORY = new Factory() {
        public IContributorUserId create(String userId) {
            // Made by the repository model's EMF factory, so the result is a model object.
            ContributorUserId result = RepositoryFactory.eINSTANCE.createContributorUserId();
            // The user id is stored unchanged; this method makes no check for a null, empty or
            // duplicate id.
            result.setUserId(userId);
            return result;
        }
    };


    String getUserId();
}
