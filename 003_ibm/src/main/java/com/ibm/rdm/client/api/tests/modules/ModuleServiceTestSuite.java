/*
 * Builds a JUnit 3 suite of module service test classes by turning each class's public,
 * zero-argument methods whose names start with "test" into test instances. When cacheOnAndOff is
 * set, each method of a ModuleServiceTestCase subclass runs twice: once with the module cache
 * enabled, and once in a sibling suite named with a " [cache off]" suffix. Before any child whose
 * name ends in ModuleLinksTest runs, the suite expires a serialized view test model cache. After
 * the whole run, even a failing one, it calls BasicViewServiceExecutionTest.cleanup.
 */
package com.ibm.rdm.client.api.tests.modules;

import com.ibm.rdm.client.api.tests.model.RRMTestModelCache;
import com.ibm.rdm.client.api.tests.modules.bulk.AllModuleBulkUnitLevelTests;
import com.ibm.rdm.client.api.tests.modules.bulk.ModuleBulkUpdateServiceTest_Complete;
import com.ibm.rdm.client.api.tests.modules.bulk.ModuleMultiDeleteServiceTest;
import com.ibm.rdm.client.api.tests.views.ViewTestCase;
import com.ibm.rdm.client.api.tests.views.execution.BasicViewServiceExecutionTest;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestResult;
import junit.framework.TestSuite;

import org.apache.tools.ant.taskdefs.optional.junit.JUnitVersionHelper;

public class ModuleServiceTestSuite extends TestSuite {
    
    /**
     * With the default of true, every suite built through the no-argument entry points runs
     * ModuleServiceTestCase methods both with and without the module cache.
     */
    private static final boolean CACHE_ON_AND_OFF_DEFAULT = true;
    
    boolean cacheOnAndOff;
	
	public static Test suite() {
	    return suite(CACHE_ON_AND_OFF_DEFAULT);
	}
	public static Test suite(boolean cacheOnAndOff) {			
		// Sets this static flag before any test instance is constructed, so it is already true for
		// every test built by this suite.
		ModuleServiceTestCase.suiteRun = true;
		return new ModuleServiceTestSuite(cacheOnAndOff);
	}
	
	public ModuleServiceTestSuite() {
	    this(CACHE_ON_AND_OFF_DEFAULT);
	}
	
	@SuppressWarnings("unchecked")
	public ModuleServiceTestSuite(boolean cacheOnAndOff) {
	    this.cacheOnAndOff = cacheOnAndOff;

		// Children run in the order they are added here, so ModuleLinksTest runs second and the
		// model reset in runTest happens early in the run.
		addTestSuite(ModuleSubHierarchyCreationTest.class);
		addTestSuite(ModuleLinksTest.class);
		addTestSuite(ModuleProjectTemplateTest.class);
		addTestSuite(ModuleMultiUserTest.class);
		addTestSuite(ModuleHeadingTest.class);
		addTestSuite(ModuleStoryTest.class);
		addTestSuite(ModuleUncontrolledReuseTest.class);
		addTestSuite(ModuleFilterByModuleTest.class);
		addTestSuite(ModuleCompactRenderingTest.class);
		addTestSuite(ModuleRecentFeedsTest.class);
		addTestSuite(ModuleImportExportTest.class);
		addTestSuite(ModuleAssociatedViewsTest.class);
		addTestSuite(ModuleUpdateAllBindingsTest.class);
		addTestSuite(ModuleUpdateTest.class);
		addTestSuite(ModuleReparentTest.class);
		addTestSuite(ModuleDeleteTest.class);
		addTestSuite(ModuleValidationTest.class);
		addTestSuite(ModuleFailureTest.class);
		addTestSuite(ModuleConcurrencyTest.class);
		addTestSuite(ModuleWrappedResourcesTest.class);
		addTestSuite(ModuleTemplateTest.class);
		addTestSuite(ModuleCopyTest.class);
		addTestSuite(ModuleCreationTest.class);
		addTestSuite(ModuleSplitResourceVerificationTest.class);
		addTestSuite(ModuleHistoryTest.class);
		addTestSuite(ModuleFindTest.class);

		addTestSuite(ModuleBulkUpdateServiceTest_Complete.class);
		addTestSuite(ModuleMultiDeleteServiceTest.class);
		addTestSuite(ModuleStructureAnnotationServiceTest.class);

		// Added through the inherited addTest, so this prebuilt suite gets no cache-on/cache-off
		// split.
		addTest(AllModuleBulkUnitLevelTests.suite());
	        
	}
	
	/**
	 * This is an alternative to adding a TestCaseWithCaching objects here added 
	 * TestSuites of the cache off/on kind.
	 *
	 */
	@SuppressWarnings("unchecked")
    public void addTestSuite(Class clazz) {	
        TestSuite s1 = new TestSuite(clazz.getName());
        TestSuite s2 = new TestSuite(clazz.getName() + " [cache off]");
		Method[] methods = clazz.getMethods();
		for (Method method : methods) {
		    String name = method.getName();
		    // Bit 0x01 is the Java public modifier flag.
		    boolean isPublic = (method.getModifiers() & 0x01) == 0x01;
		    boolean zeroArgs = method.getParameterTypes().length == 0;
		    if (isPublic && zeroArgs && name.startsWith("test")) {
		        try {
                    // Each test class must have a public constructor taking the test name;
                    // otherwise the reflective call throws and the handler below wraps the error.
                    Constructor constructor = clazz.getConstructor(String.class);
                    TestCase testCase = (TestCase)constructor.newInstance(name);
                    // NOTE I should replace this with something which deals
                    // with the general case of anything tagged as cachedsensitive
                    // or insensitive.
                    if (cacheOnAndOff) {
                        if (testCase instanceof ModuleServiceTestCase) {
                            ModuleServiceTestCase moduleTestCase = (ModuleServiceTestCase)testCase;
                            moduleTestCase.setModuleCacheEnabled(true);
                            s1.addTest(moduleTestCase);
                            // Builds a second instance rather than reusing the first, because each
                            // instance keeps its own cache flag and this one must stay false.
                            moduleTestCase = (ModuleServiceTestCase)constructor.newInstance(name);
                            moduleTestCase.setModuleCacheEnabled(false);
                            s2.addTest(moduleTestCase);    
                        } else {
                            s1.addTest(testCase);
                        }                        
                    } else {
                        s1.addTest(testCase);    
                    }
                    
                } catch (Exception e) {
                    // Any reflection failure aborts building the entire suite instead of skipping
                    // a single method.
                    throw new RuntimeException(e);
                }
		    }		    
		}	
		// Empty suites are not added; s2 stays empty when cacheOnAndOff is false or the class is
		// not a ModuleServiceTestCase.
		if (s1.countTestCases() > 0) {
		    super.addTest(s1);
		}
		if (s2.countTestCases() > 0) {
		    super.addTest(s2);
		}
	}
	
	@Override
    public void run(TestResult result) {
		try {
		    super.run(result);
		} finally {
			// Runs in a finally block, so cleanup happens even when a test throws out of the run.
			BasicViewServiceExecutionTest.cleanup();
		}
	}
	
	@Override
	public void runTest(Test test, TestResult result) {
        try {
            // The children here are the per-class suites. The cache-on suite's name,
            // "...ModuleLinksTest", matches, but "...ModuleLinksTest [cache off]" does not, so the
            // reset runs only before the cache-on links suite.
            if (JUnitVersionHelper.getTestCaseName(test) != null &&
                    JUnitVersionHelper.getTestCaseName(test).endsWith("ModuleLinksTest")) {
                RRMTestModelCache cache = new RRMTestModelCache("viewtestmodelWithComponentsOptIn.ser");                    
                // Start the links tests with a fresh view test model
                cache.expireCache();
                // Clearing this flag presumably makes the view tests rebuild their model rather
                // than reuse the one from the expired cache.
                ViewTestCase.suiteRun = false;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        super.runTest(test, result);
	}
	
}
