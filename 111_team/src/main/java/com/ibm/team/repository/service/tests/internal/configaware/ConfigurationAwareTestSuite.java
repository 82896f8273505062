package com.ibm.team.repository.service.tests.internal.configaware;

import com.ibm.team.repository.service.SimpleServerDescription;
import com.ibm.team.repository.service.tests.internal.TopLevelServerTestSuiteDecorator;

import java.lang.reflect.Method;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

public class ConfigurationAwareTestSuite extends TestSuite {
    
    public ConfigurationAwareTestSuite() {
        addTestSuite(ConfigurationAwareCrudTests.class);
        addTestSuite(ConfigurationAwareBasicQueryTests.class);
        addTestSuite(ConfigurationAwareLibraryQueryTests.class);
        addTestSuite(CollectionUpdateTests.class);
        addTestSuite(ConfigurationManagementServiceTest.class);
        addTestSuite(DefaultConfigurationProviderTest.class);
        addTestSuite(MiscellaneousConfigurationAwareTests.class);
        addTestSuite(ConfigurationBrowserServiceTest.class);
        addTestSuite(CleanupTaskTests.class);
        
        // Run these VVC tests in both multi-config mode and also in single config mode.
        // Note that the code on the test client side is the same.
        // This gives us test coverage of the single-config-only code on the server side,
        // even though they use the multi-config test mixin, as well as test coverage of the
        // REST services with the single-config property enabled.
        addSingleConfigTestSuite(ConfigurationAwareCrudTests.class);
        addSingleConfigTestSuite(ConfigurationAwareLibraryQueryTests.class);
        addSingleConfigTestSuite(CollectionUpdateTests.class);
        addSingleConfigTestSuite(ConfigurationBrowserServiceTest.class);
    }

    /**
     * Builds a suite from only those test methods whose class or method carries OkForSingleConfig,
     * and runs it under SingleConfigTestDecorator.
     */
    private void addSingleConfigTestSuite(Class<? extends TestCase> testClass) {
    	TestSuite ts = new TestSuite(testClass.getName());
        Method[] methods = testClass.getMethods();
        OkForSingleConfig classAnnotation = testClass.getAnnotation(OkForSingleConfig.class);
    	for (Method method : methods) {
            if (!isTestMethod(method)) {
                continue;
            }
            if ((classAnnotation != null) || (method.getAnnotation(OkForSingleConfig.class) != null)) {
            	Test test = TestSuite.createTest(testClass, method.getName());
                ts.addTest(test);
            }
    	}
    	// If no method qualifies, nothing is added, so a class without the annotation adds no
    	// empty decorated suite.
    	if (ts.testCount() > 0) {
    		Test decoratedTest = new SingleConfigTestDecorator(ts);
    		super.addTest(decoratedTest);
    	}
    }

    
    public static Test suite() {
        Test test = new ConfigurationAwareTestSuite();
        test = TopLevelServerTestSuiteDecorator.decorateTest(test);
        return test;
    }

    /**
     * Ignore test methods that do not follow junit naming or signature requirements
     */
    protected boolean isTestMethod(Method m) {
        // A method is a test only if it takes no parameters, returns void and its name starts with
        // "test".
        if (m.getParameterTypes().length != 0 || !m.getName().startsWith("test") || !m.getReturnType().equals(Void.TYPE)) {
            return false;
        }
        return true;
    }

    private static final String SINGLE_CONFIGURATION_ONLY = "com.ibm.team.repository.service.internal.singleConfigurationOnly";

    /**
     * We need to set the singleConfigOnly flag to false for the multi-config tests,
     * So that we are using multi-config items
     */
	@Override
	public void runTest(Test test, TestResult result) {
		// setProperty returns the previous value, which is restored in the finally block; null
		// means it was never set.
		String originalValue = System.setProperty(SINGLE_CONFIGURATION_ONLY, "false");
		// The enabled flag is reset after changing the property and again after restoring it, so
		// the server reads the current value rather than a cached one.
		SimpleServerDescription.INSTANCE.resetMutlipleConfigurationsEnabled();
		try {
			super.runTest(test, result);
		} finally {
			if (originalValue == null) {
				// Clear rather than set to null, because System.setProperty rejects a null value.
				System.clearProperty(SINGLE_CONFIGURATION_ONLY);
			} else {
				System.setProperty(SINGLE_CONFIGURATION_ONLY, originalValue);
			}
			SimpleServerDescription.INSTANCE.resetMutlipleConfigurationsEnabled();
		}
	}

    
}
