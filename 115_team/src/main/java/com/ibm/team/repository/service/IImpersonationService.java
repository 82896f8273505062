package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorRecordHandle;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Runs work on the current thread as another user: while the task runs, the services see the
 * given contributor as the authenticated user.
 */
public interface IImpersonationService {

    /**
     * Work to run as another user.
     */
    public interface ImpersonationRunnable {
        /**
         * May throw any exception, checked ones too. runAs hands it back inside an
         * ExecutionException.
         */
        void run() throws Exception;
    }

    /**
     * Runs the task as the contributor; whatever the task throws comes out wrapped in an
     * ExecutionException.
     */
    void runAs(IContributorHandle runAsUser, ImpersonationRunnable task) throws TeamRepositoryException, ExecutionException;

    /**
     * Runs the task as the contributor of the record.
     */
    void runAsContributorRecord(IContributorRecordHandle runAsUser, ImpersonationRunnable task)
            throws TeamRepositoryException, ExecutionException;

    /**
     * Calls the task as the contributor and returns its result.
     */
    <T> T callAs(IContributorHandle runAsUser, Callable<T> task) throws TeamRepositoryException, ExecutionException;

    /**
     * Calls the task as the contributor of the record and returns its result.
     */
    <T> T callAsContributorRecord(IContributorRecordHandle runAsUser, Callable<T> task)
            throws TeamRepositoryException, ExecutionException;
}
