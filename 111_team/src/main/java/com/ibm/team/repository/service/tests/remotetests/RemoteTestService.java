/*
 * Runs a named JUnit test method inside the server and acts as the test's host, giving it access
 * to server services and transactions. run builds the test reflectively, hands it this service,
 * applies property overrides declared by annotations on the test method or its class, runs
 * runBare, and in a finally block sets every changed property back to its recorded old value. Load
 * and construction problems become a test case that throws when run, so they surface as test
 * errors rather than from getTest. Activation also sets a JVM-wide test-mode system property.
 */
package com.ibm.team.repository.service.tests.remotetests;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.tests.ModifiedProperties;
import com.ibm.team.repository.common.tests.ModifiedProperty;
import com.ibm.team.repository.common.tests.ModifiedRepositoryServiceProperty;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.internal.registry.ExtensionServiceRegistry;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IPrimitiveTransactionService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.tests.AbstractRemoteServiceTestCase;
import com.ibm.team.repository.service.tests.ITestHostService;
import com.ibm.team.repository.service.tests.utils.PropertyUpdaterHelper;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import junit.framework.Test;

public class RemoteTestService extends AbstractService implements IRemoteTestService, ITestHostService {

    public static final String SERVER_TEST_MODE_PROPERTY = "com.ibm.team.repository.testMode"; //$NON-NLS-1$

    /**
     * {@inheritDoc}
     * 
     * @see com.ibm.team.repository.service.AbstractService#activate()
     */
    @Override
    protected void activate() {
        super.activate();
        // System properties are JVM-wide, so the flag set here is seen by all code in the server
        // process; a value given at startup, even false, is kept.
        String testModePropertyValue = System.getProperty(SERVER_TEST_MODE_PROPERTY);
        if (testModePropertyValue == null) {
           // only set property if not already set
           System.setProperty(SERVER_TEST_MODE_PROPERTY, "true"); //$NON-NLS-1$
        }
    }
    
    /**
     * Records one property changed by a ModifiedProperty annotation together with the value it had
     * before, so the finally block in run can restore it.
     */
    private class OldProperty {

        public Class serviceClass;

        public String propertyName;

        public String propertyValue;

        public OldProperty(Class serviceClass, String propertyName, String propertyValue) {
            this.serviceClass = serviceClass;
            this.propertyName = propertyName;
            this.propertyValue = propertyValue;
        }
    }

    public void run(String testClassName, final String testMethod) throws InvocationTargetException {
        // getTest returns an error test case instead of throwing when the class cannot be loaded
        // or constructed, so such problems are reported when runBare runs.
        final IRemoteServiceTestCase test = getTest(testClassName, testMethod);
        // Send the host to the test
        test.setTestHostService(this);
        List<OldProperty> oldProperties = new ArrayList<OldProperty>(0);
        ModifiedProperty[] mpAnnotations = new ModifiedProperty[0];
        ModifiedRepositoryServiceProperty mrsAnnotation = null;
        String oldRepositoryProperty = null;
        // A null method, when the class cannot be loaded or has no public no-argument method of
        // that name, skips all property overrides, but the test still runs.
        Method method = getMethod(testClassName, testMethod);
        if (method != null) {

            // Collect all the property updates to set them before we run
            ModifiedProperties mpsAnnotation = findAnnotation(method, ModifiedProperties.class);
            // The container annotation wins over a single one: with a ModifiedProperty on the
            // method and a ModifiedProperties on its class, findAnnotation returns the class-level
            // container and the method's single annotation is never applied.
            if (mpsAnnotation == null) {
                ModifiedProperty singleAnnotation = findAnnotation(method, ModifiedProperty.class);
                if (singleAnnotation != null) {
                    mpAnnotations = new ModifiedProperty[] { singleAnnotation };
                }
            } else {
                mpAnnotations = mpsAnnotation.value();
            }
            for (ModifiedProperty mpAnnotation : mpAnnotations) {
                try {
                    // An update that throws is skipped and not recorded, so the restore loop only
                    // touches properties that were actually changed.
                    String oldValue =
                        PropertyUpdaterHelper.updateProperty(mpAnnotation.serviceClass(), mpAnnotation.propertyName(), mpAnnotation.propertyValue());
                    OldProperty oldProperty = new OldProperty(mpAnnotation.serviceClass(), mpAnnotation.propertyName(), oldValue);
                    oldProperties.add(oldProperty);
                } catch (TeamRepositoryException e) {
                }
            }

            // Set the ModifiedRepositorServiceProperty values
            mrsAnnotation = findAnnotation(method, ModifiedRepositoryServiceProperty.class);
            if (mrsAnnotation != null) {
                try {
                    // If this update throws, the stack trace is printed and the test still runs
                    // with the property unchanged.
                    oldRepositoryProperty =
                        updateRepositoryServiceProperty(mrsAnnotation.propertyName(), mrsAnnotation.propertyValue(), mrsAnnotation.postSetRunnable());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        try {
            // call may only throw Exception, so any Throwable from runBare, including an
            // AssertionFailedError or an Error, is wrapped in a TeamRepositoryException.
            Callable<Object> c = new Callable<Object>() {
                public Object call() throws Exception {
                    try {
                        test.runBare();
                        return null;
                    } catch (Throwable t) {
                        throw new TeamRepositoryException(t);
                    }
                }
            };
            runAllowingReleaseOfOptionalServices(c);
        } catch (ThreadDeath ex) {
            // ThreadDeath passes through unwrapped; every other throwable reaches the caller as
            // the cause of an InvocationTargetException.
            throw ex;
        } catch (Throwable ex) {
            throw new InvocationTargetException(ex);
        } finally {
            // Undo all property updates
            for (OldProperty oldProperty : oldProperties) {
                try {
                    PropertyUpdaterHelper.updateProperty(oldProperty.serviceClass, oldProperty.propertyName, oldProperty.propertyValue);
                } catch (TeamRepositoryException e) {
                }
            }
            if (mrsAnnotation != null) {
                try {
                    // The repository property is restored last, and postSetRunnable runs again
                    // after the old value is set back.
                    updateRepositoryServiceProperty(mrsAnnotation.propertyName(), oldRepositoryProperty, mrsAnnotation.postSetRunnable());
                } catch (Exception e) {
                }
            }

        }
    }

    /**
     * Sets the property, then runs a fresh instance of postSetRunnable if one is given, which
     * needs an accessible no-argument constructor; it returns the previous value so run can pass
     * it back through this same method to restore it.
     */
    protected String updateRepositoryServiceProperty(String propertyName, String propertyValue, Class<? extends Runnable> postSetRunnable) throws Exception {
        String oldValue = RepositoryServiceProperties.INSTANCE.setProperty(propertyName, propertyValue);
        if (postSetRunnable != null) {
            postSetRunnable.newInstance().run();
        }
        return oldValue;
    }

    private Method getMethod(String testClassName, String testMethod) {

        Class testClass;
        try {
            testClass = loadTestClass(testClassName);
            // Class.getMethod finds only public methods with no parameters, including inherited
            // ones; any failure yields null.
            return testClass.getMethod(testMethod);
        } catch (Exception e) {
            return null;
        }

    }

    private Class<?> loadTestClass(String testClassName) throws ClassNotFoundException {
        // The class is loaded without being initialized and must implement both Test and
        // IRemoteServiceTestCase; otherwise a ClassNotFoundException is thrown, which getTest
        // turns into an error test case.
        Class<?> testClass = Class.forName(testClassName, false, RemoteTestService.class.getClassLoader());
        if (!Test.class.isAssignableFrom(testClass) || !IRemoteServiceTestCase.class.isAssignableFrom(testClass)) {
            throw new ClassNotFoundException("Not a remote test case: " + testClassName); //$NON-NLS-1$
        }
        return testClass;
    }

    protected <T extends Annotation> T findAnnotation(Method method, Class<T> annotationClass) {
        T annotation = method.getAnnotation(annotationClass);
        // A method annotation takes precedence; the fallback looks only at the class that declares
        // the method, so for an inherited test method an annotation on the running subclass is not
        // seen.
        if (annotation == null) {
            annotation = method.getDeclaringClass().getAnnotation(annotationClass);
        }
        return annotation;
    }

    private IRemoteServiceTestCase getTest(String testClassName, String testMethod) {

        Test test = null;
        try {
            @SuppressWarnings("unchecked")
            Class testClass = loadTestClass(testClassName);
            // A null method name uses the no-argument constructor; otherwise the String
            // constructor receives the method name, which in JUnit 3 selects the test method to
            // run.
            if (testMethod == null) {
                test = (Test) testClass.newInstance();
            } else {
                // A class without a public String constructor makes getConstructor throw
                // NoSuchMethodException, which is caught below like the other reflective failures.
                Constructor testCon = testClass.getConstructor(String.class);
                if (testCon == null) {
                    test = errorTestCase(testClassName, testMethod, new RuntimeException("Unable to instantiate testcase"));
                } else {
                    test = (Test) testCon.newInstance(testMethod);
                }
            }
        } catch (ClassNotFoundException exception) {
            test = errorTestCase(testClassName, testMethod, exception);
        } catch (InstantiationException exception) {
            test = errorTestCase(testClassName, testMethod, exception);
        } catch (IllegalAccessException exception) {
            test = errorTestCase(testClassName, testMethod, exception);
        } catch (SecurityException exception) {
            test = errorTestCase(testClassName, testMethod, exception);
        } catch (IllegalArgumentException exception) {
            test = errorTestCase(testClassName, testMethod, exception);
        } catch (InvocationTargetException exception) {
            test = errorTestCase(testClassName, testMethod, exception);
        } catch (NoSuchMethodException exception) {
            test = errorTestCase(testClassName, testMethod, exception);
        }
        return (IRemoteServiceTestCase) test;
    }

    private Test errorTestCase(String testClassName, String testMethod, final Exception ex) {
        // The error test case is named class.method, built with String.valueOf so that a null
        // class name becomes the text null; class a.B and method testX give a.B.testX.
        return new AbstractRemoteServiceTestCase(new StringBuilder(String.valueOf(testClassName)).append(".").append(testMethod).toString()) { //$NON-NLS-1$
            @Override
            protected void runTest() throws Exception {
                throw ex;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public <T> T getExtensionServiceToTest(Class<T> interfaceClass, Class<? extends T> implementationClass) throws TeamServiceRegistryException {
        // Asks ExtensionServiceRegistry for the given implementation of the interface; the cast to
        // T is unchecked.
        return (T) ExtensionServiceRegistry.INSTANCE.getExtensionService(interfaceClass, implementationClass);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.service.tests.ITestHostService#getServiceToTest(java.lang.Class)
     */
    @SuppressWarnings("unchecked")
    public <T> T getServiceToTest(Class<T> serviceInterface) {
        // Names are compared rather than Class objects, so an IRepositoryItemService interface
        // loaded by another class loader is also refused; callers must use getRepoItemService
        // instead.
        if (IRepositoryItemService.class.getName().equals(serviceInterface.getName())) {
            throw new IllegalArgumentException("Invalid access: use #getRepoItemService()");
        }
        return (T) TeamServiceRegistry.INSTANCE.getService(serviceInterface);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.service.tests.ITestHostService#getRepoItemService()
     */
    public IRepositoryItemService getRepoItemService() {
        // Obtained through AbstractService.getService rather than TeamServiceRegistry, the path
        // that getServiceToTest refuses for this interface.
        return (IRepositoryItemService) super.getService(IRepositoryItemService.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.service.tests.ITestHostService#getQueryService()
     */
    public IQueryService getQueryService() {
        return (IQueryService) super.getService(IQueryService.class);
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.repository.service.tests.ITestHostService#getServerQueryService()
     */
    public IServerQueryService getServerQueryService() {
        return (IServerQueryService) super.getService(IServerQueryService.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.service.tests.ITestHostService#runTestTransaction(boolean, com.ibm.team.repository.service.ITransactionRunnable)
     */
    public <T> T runTestTransaction(boolean readOnly, ITransactionRunnable<T> block) throws TeamRepositoryException {
        IPrimitiveTransactionService transactionService;
        // The transaction service is looked up through getServiceToTest on every call, and the
        // readOnly flag is passed through unchanged.
        transactionService = getServiceToTest(IPrimitiveTransactionService.class);
        return transactionService.runInTransaction(readOnly, block);
    }
    
    public <T> T runTestReadUncommittedTransaction(ITransactionRunnable<T> block) throws TeamRepositoryException {
        IPrimitiveTransactionService transactionService;
        transactionService = getServiceToTest(IPrimitiveTransactionService.class);
        return transactionService.runReadUncommittedTransaction(block);
    }

    public void printMessage(String message) {
        // Messages go to the server process's standard output.
        System.out.println(message);     
    }
}
