package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.service.SimpleServerDescription;

import junit.extensions.TestDecorator;
import junit.framework.Test;
import junit.framework.TestResult;

/**
 * Test decorator class that will set a Java system property to enable running tests for a single 
 * configuration in a multi-configuration server environment.
 * @see OkForSingleConfig
 */
public class SingleConfigTestDecorator extends TestDecorator {

    /**
     * Wraps a test so it runs with single-configuration-only mode forced on.
     */
    private static final String SINGLE_CONFIGURATION_ONLY = "com.ibm.team.repository.service.internal.singleConfigurationOnly"; //$NON-NLS-1$

    public SingleConfigTestDecorator(Test test) {
        super(test);
    }
    
    @Override
    public void run(TestResult result) {
        String originalValue = System.setProperty(SINGLE_CONFIGURATION_ONLY, "true");
        // The cached multiple-configurations flag must be reset after the property changes, or the
        // server keeps its old answer for the wrapped test.
        SimpleServerDescription.INSTANCE.resetMutlipleConfigurationsEnabled();
        try {
            super.run(result);
        } finally  {
            // An originally absent property is cleared instead of set, since setProperty rejects
            // null.
            if (originalValue == null) {
                System.clearProperty(SINGLE_CONFIGURATION_ONLY);
            } else {
                System.setProperty(SINGLE_CONFIGURATION_ONLY, originalValue);
            }
            // Reset again after restoring so tests run later do not keep the single-configuration
            // answer.
            SimpleServerDescription.INSTANCE.resetMutlipleConfigurationsEnabled();
        }
    }


    @Override
    public String toString() {
        return super.toString() + " (single config)"; //$NON-NLS-1$
    }

}
