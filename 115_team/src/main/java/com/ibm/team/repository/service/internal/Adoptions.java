package com.ibm.team.repository.service.internal;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.ibm.team.repository.service.internal.property.IRepositoryServicePropertyConstants;

/**
 * Reports components that have not yet adopted a required change. The reports go to their own
 * log; they only fail the component when adoptions are enforced (system property
 * {@value #ENFORCE_PROPERTY} set to true).
 */
public final class Adoptions {

    public static final Log LOGGER = LogFactory.getLog("com.ibm.team.repository.adoptions"); //$NON-NLS-1$

    public static final String ENFORCE_PROPERTY = IRepositoryServicePropertyConstants.PREFIX + "adoptions.enforce"; //$NON-NLS-1$

    private Adoptions() {
    }

    /**
     * Tells whether a component that has not adopted a required change is to fail rather than
     * only be reported.
     */
    public static boolean shouldFailForNonAdoptions() {
        // Boolean.getBoolean is true only when the property is set to "true", in any case; unset
        // or any other value means non-adoptions are only reported.
        return Boolean.getBoolean(ENFORCE_PROPERTY);
    }
}
