/*
 * Builds the contributor part of an SCM refresh: it reads the authenticated contributor's SCM
 * record through the transaction context and copies its lock, pending and suspend times into a
 * parameter or result object. The two getContributorState overloads compare those times with the
 * ones the caller supplies. For each time that differs, they call the matching private add helper
 * to attach data; with nothing to compare, all three helpers run. When no record exists, a result
 * with times of 1 and no attached data is returned. Lock lookups go through a per-transaction
 * cache on the ScmTransactionContext, so repeated calls in one transaction reuse the first query's
 * locks.
 */
package com.ibm.team.scm.service.internal.utils;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.ContributorHandle;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.dto.ILockSearchCriteria;
import com.ibm.team.scm.common.internal.ContributorSCMRecord;
import com.ibm.team.scm.common.internal.ContributorSCMRecordHandle;
import com.ibm.team.scm.common.internal.IScmQueryService;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshParameter;
import com.ibm.team.scm.common.internal.dto.ContributorRefreshResult;
import com.ibm.team.scm.common.internal.dto.LockSearchResult;
import com.ibm.team.scm.common.internal.dto.ScmDtoFactory;
import com.ibm.team.scm.common.internal.dto.WorkspaceLocks;
import com.ibm.team.scm.common.internal.dto.WorkspaceRefreshParameter;
import com.ibm.team.scm.service.internal.ScmTransactionContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

public class ContributorUtils {

    /**
     * Result returned when the contributor has no SCM record: it names the logged-in contributor
     * and sets each of the three times to 1, with no locks or change sets attached.
     */
    private static ContributorRefreshResult createSentinel(IContributorHandle contributorHandle) {
        ContributorRefreshResult result = ScmDtoFactory.eINSTANCE.createContributorRefreshResult();
        result.setContributor(contributorHandle);
        result.setLockTime(1L);
        result.setSuspendTime(1L);
        result.setPendingTime(1L);
        return result;
    }

    /**
     * Produces a ContributorRefreshParameter holding the record's current times, the same type the
     * second getContributorState overload compares against.
     */
    public static ContributorRefreshParameter getContributorParameter(ScmTransactionContext rtc) throws TeamRepositoryException {
        ContributorSCMRecordHandle recordHandle = rtc.getContributorSCMRecordForAuthenticatedContributor();
        ContributorRefreshParameter result = ScmDtoFactory.eINSTANCE.createContributorRefreshParameter();
        // Without a record, the parameter comes back from the factory with no contributor or times
        // set by this method.
        if (recordHandle == null) {
            return result;
        } else {
            ContributorSCMRecord record = (ContributorSCMRecord) rtc.fetchLatest((ISimpleItemHandle) recordHandle);
            result.setContributor(rtc.getLoggedInContributorHandle());
            result.setLockTime(record.getLockTime());
            result.setPendingTime(record.getPendingTime());
            result.setSuspendTime(record.getSuspendTime());
            return result;
        }
    }

    /**
     * Compares the contributor state nested in a workspace refresh parameter with the latest
     * record. For example, if the expected lock time is 5, the record's is 7, and the suspend and
     * pending times match, only locks are attached. The three times in the result are copied from
     * the record in every case.
     */
    public static ContributorRefreshResult getContributorState(WorkspaceRefreshParameter expectedState, ScmTransactionContext rtc) throws TeamRepositoryException {
        ContributorSCMRecordHandle recordHandle = rtc
                .getContributorSCMRecordForAuthenticatedContributor();
        if (recordHandle == null) {
            // looks like the contributor is not registered, return default
            return createSentinel(rtc.getLoggedInContributorHandle());
        }

        ContributorSCMRecord record = (ContributorSCMRecord) rtc.fetchLatest((ISimpleItemHandle) recordHandle);

        ContributorRefreshResult result = ScmDtoFactory.eINSTANCE.createContributorRefreshResult();
        ContributorHandle contrib = rtc.getLoggedInContributorHandle();

        result.setLockTime(record.getLockTime());
        result.setPendingTime(record.getPendingTime());
        result.setSuspendTime(record.getSuspendTime());
        result.setContributor(contrib);

        // No comparable contributor state: fetch everything
        if (expectedState == null || expectedState.getContributorState() == null
                || !expectedState.getContributorState().getContributor().sameItemId(contrib)) {
            // Reached when the expected state is missing, or belongs to a different contributor
            // than the logged-in one, so its times cannot be compared and every category is
            // handled.
            addSuspended(rtc, result, contrib);
            addPending(rtc, result, contrib);
            addLocks(rtc, result, contrib);
            return result;
        }

        // Each category is checked on its own; the != test on the times means any difference,
        // older or newer, triggers that category's add helper.
        if (expectedState.getContributorState().getLockTime() != record.getLockTime()) {
            addLocks(rtc, result, contrib);
        }

        if (expectedState.getContributorState().getSuspendTime() != record.getSuspendTime()) {
            addSuspended(rtc, result, contrib);
        }

        if (expectedState.getContributorState().getPendingTime() != record.getPendingTime()) {
            addPending(rtc, result, contrib);
        }

        return result;
    }

    /**
     * Same comparison as the overload above, but the expected times sit directly on the parameter
     * and no contributor check is made, so a parameter for another contributor is still compared
     * by its times alone.
     */
    public static ContributorRefreshResult getContributorState(
            ContributorRefreshParameter expectedState, ScmTransactionContext rtc) throws TeamRepositoryException {
        ContributorSCMRecordHandle recordHandle = rtc
                .getContributorSCMRecordForAuthenticatedContributor();
        if (recordHandle == null) {
            // looks like the contributor is not registered, return default
            return createSentinel(rtc.getLoggedInContributorHandle());
        }

        ContributorSCMRecord record = (ContributorSCMRecord) rtc.fetchLatest((ISimpleItemHandle) recordHandle);

        ContributorRefreshResult result = ScmDtoFactory.eINSTANCE.createContributorRefreshResult();
        ContributorHandle contrib = rtc.getLoggedInContributorHandle();

        result.setContributor(contrib);
        result.setLockTime(record.getLockTime());
        result.setPendingTime(record.getPendingTime());
        result.setSuspendTime(record.getSuspendTime());

        // A null parameter means there is nothing to compare, so all categories are handled.
        if (expectedState == null) {
            // default processing
            addSuspended(rtc, result, contrib);
            addPending(rtc, result, contrib);
            addLocks(rtc, result, contrib);
            return result;
        }

        if (expectedState.getLockTime() != record.getLockTime()) {
            addLocks(rtc, result, contrib);
        }

        if (expectedState.getSuspendTime() != record.getSuspendTime()) {
            addSuspended(rtc, result, contrib);
        }

        if (expectedState.getPendingTime() != record.getPendingTime()) {
            addPending(rtc, result, contrib);
        }

        return result;
    }

    private static void addPending(ScmTransactionContext rtc, ContributorRefreshResult result, ContributorHandle contrib) {
        // XXX What about pending?
        Map<UUID, IChangeSet> pending = new HashMap<UUID, IChangeSet>();
        result.getPendingChangeSets().addAll(pending.values());
    }

    /**
     * Attaches the contributor's suspended change sets in one of two shapes, chosen by client
     * compatibility level.
     */
    private static void addSuspended(ScmTransactionContext rtc, ContributorRefreshResult result,
            ContributorHandle contrib) throws TeamRepositoryException {
        // When isPreClientLevel reports true for CLIENT_CONFIG_403, full IChangeSet objects go
        // into getSuspendedChangeSets; otherwise only handles go into
        // getSuspendedChangeSetHandles.
        if (CompatibilityUtil.isPreClientLevel(CompatibilityUtil.CLIENT_CONFIG_403)) {
            Map<UUID, IChangeSet> suspended = SuspendUtils.getFullSuspendedChangeSets(contrib, rtc);
            result.getSuspendedChangeSets().addAll(suspended.values());
        } else {
            // Start time for the trace message below, which reports the count, the contributor's
            // UUID and the elapsed milliseconds.
            long startTime = System.currentTimeMillis();
            Collection<IChangeSetHandle> suspended = SuspendUtils.getSuspendedStates(contrib, rtc);
            result.getSuspendedChangeSetHandles().addAll(suspended);
            if (rtc.isTraceEnabled()) {
                rtc.trace(NLS
                        .bind("Fetching {0} suspended change sets for contributor with id {1} took {2} milliseconds. ", //$NON-NLS-1$
                                new Object[] { suspended.size(), contrib.getItemId().getUuidValue(), System.currentTimeMillis() - startTime }));
            }
        }
    }

    /**
     * Attaches the contributor's workspace locks, querying only when the transaction context has
     * none cached for this contributor.
     */
    private static void addLocks(ScmTransactionContext rtc, ContributorRefreshResult result, ContributorHandle contrib) throws TeamRepositoryException {
        Collection<WorkspaceLocks> locks = rtc.getContributorLocks(contrib);
        // Only null triggers a query; an empty cached collection is used as is, so a contributor
        // with no locks is not searched twice in one transaction.
        if (locks == null) {
            // Lets look up the locks for the contributor
            long startTime = System.currentTimeMillis();
            ILockSearchCriteria criteria = ILockSearchCriteria.FACTORY.newInstance();
            criteria.setContributor(contrib);
            // Integer.MAX_VALUE as the limit lets a single search return all locks the contributor
            // holds.
            LockSearchResult lockSearchResult = (LockSearchResult) rtc.
                    service(IScmQueryService.class).findLocks(criteria, Integer.MAX_VALUE, null);
            locks = lockSearchResult.getStreamReports();
            // cache these locks in the transaction context
            rtc.cacheContributorLocks(contrib, locks);
            if (rtc.isTraceEnabled()) {
                rtc.trace(NLS.bind("Fetching {0} locks for contributor with id {1} took {2} milliseconds. ",//$NON-NLS-1$
                        new Object[] { locks.size(), contrib.getItemId().getUuidValue(), System.currentTimeMillis() - startTime }));
            }
        }
        // Whether cached or freshly queried, the collection's elements are added to the result's
        // lock list.
        result.getLocks().addAll(locks);
    }

}
