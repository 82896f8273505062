package com.ibm.team.repository.service.internal.license;

import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.ILicenseChecker;

/**
 * The licence check of the server. No licence can be installed in this build (the licence
 * service and its keys are not part of it), so no operation is granted: every check refuses.
 */
public class LicenseChecker extends AbstractService implements ILicenseChecker {

    /**
     * Always false, for any operation id, null included.
     */
    public boolean isOperationAllowed(String operationId) {
        return false;
    }

    public void assertLicense(String operationId) throws LicenseNotGrantedException {
        // Always throws, so code guarded by assertLicense never runs past this call.
        throw new LicenseNotGrantedException(NLS.bind("No installed licence grants the operation {0}", operationId)); //$NON-NLS-1$
    }
}
