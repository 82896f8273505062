package com.ibm.team.repository.service.verifiers;

import com.ibm.team.repository.service.AbstractService;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Base of the repository verifiers: an extension service (its required services are looked up
 * with getService) with helpers for the statuses of its checks.
 */
public abstract class AbstractRepositoryVerifier extends AbstractService implements IRepositoryVerifier {

    /**
     * The status of a check that found nothing wrong.
     */
    protected IStatus createOKStatus() {
        return Status.OK_STATUS;
    }

    /**
     * One status holding the statuses of the checks (null slots, checks not run, are skipped); its
     * severity is the most severe of theirs.
     */
    protected IStatus createMultiStatus(IStatus[] statuses) {
        // Starts at OK with an empty message, so an array of only nulls gives OK; each add raises
        // the severity to the worst child.
        MultiStatus status = new MultiStatus(getComponentId(), IStatus.OK, "", null); //$NON-NLS-1$
        for (IStatus child : statuses) {
            // A null slot is a check that was not run, not a failure.
            if (child != null) {
                status.add(child);
            }
        }
        return status;
    }
}
