package com.ibm.team.repository.service.tests.license;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IContributorLicenseType;
import com.ibm.team.repository.common.IDefaultLicenseProviderService;
import com.ibm.team.repository.common.ILicenseAdminService;
import com.ibm.team.repository.common.ILicenseAdminService2;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.model.ILicensesInfo;
import com.ibm.team.repository.common.model.ILicensesInfo2;
import com.ibm.team.repository.common.model.LicenseLeaseDTO;
import com.ibm.team.repository.common.model.RepositoryRoot;
import com.ibm.team.repository.common.model.UsedLicenseInfoDTO;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.tests.utils.ConfigUpdate;
import com.ibm.team.repository.common.tests.utils.ConfigValidation;
import com.ibm.team.repository.common.tests.utils.EliminateExpectedLogs;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.ILicenseChecker;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.tests.api.AbstractRepositoryServiceTest;
import com.ibm.team.repository.service.tests.api.IUnlockedRepositoryItemService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.core.runtime.FileLocator;

public abstract class AbstractLicenseTest extends AbstractRepositoryServiceTest {
    private static final String LICENSE_SERVICE = "com.ibm.team.repository.service.internal.license.LicenseService"; //$NON-NLS-1$

    private static final String FLOATING_LICENSE_SERVICE = "com.ibm.team.repository.service.internal.license.FloatingLicenseService"; //$NON-NLS-1$

    /**
     * The contributor license product jar
     */
    protected final static String TEST_CONTRIBUTOR_PRODUCT_1_JAR = "good-contributor.jar"; //$NON-NLS-1$

    /**
     * The developer licenses product id to run as tests
     */
    protected final static String TEST_DEVELOPER_PRODUCT_1_JAR = "test-developer.jar"; //$NON-NLS-1$
    protected final static String TEST_DEVELOPER_PRODUCT_2_JAR = "test-product-2.jar"; //$NON-NLS-1$
    /**
     * The developer licenses product id to run as tests
     */
    protected final static String TEST_DEVELOPER_PRODUCT_1_EXPIRED_JAR = "expired-developer.jar"; //$NON-NLS-1$

    /**
     * The test developer license id for this test
     */
    protected final static String TEST_DEVELOPER_LICENSE_ID = "com.ibm.team.repository.test.developer"; //$NON-NLS-1$

    /**
     * The test old developer license id for this test.
     */
    protected final static String TEST_OLD_DEVELOPER_LICENSE_ID = "com.ibm.team.repository.test.developer.old"; //$NON-NLS-1$

    /**
     * The limited better license id for this test
     */
    protected final static String TEST_DEVELOPER_BETTER_LIMITED_LICENSE_ID = "com.ibm.team.repository.test.developer.better.limited"; //$NON-NLS-1$

    /**
     * The better test license id for this test
     */
    protected final static String TEST_DEVELOPER_BETTER_LICENSE_ID = "com.ibm.team.repository.test.developer.better"; //$NON-NLS-1$

    /**
     * The best test license id for this test
     */
    protected final static String TEST_DEVELOPER_BEST_LICENSE_ID = "com.ibm.team.repository.test.developer.best"; //$NON-NLS-1$ 

    /**
     * The test contributor license id for this test
     */
    protected final static String TEST_CONTRIBUTOR_LICENSE_ID = "com.ibm.team.repository.test.contributor"; //$NON-NLS-1$

    /**
     * The test unlimited contributor license id for this test
     */
    protected final static String TEST_UNLIMITED_CONTRIBUTOR_LICENSE_ID = "com.ibm.team.repository.test.unlimited.contributor"; //$NON-NLS-1$

    /**
     * The test default license id for this test
     */
    protected final static String TEST_DEFAULT_LICENSE_ID = "com.ibm.team.repository.test.default"; //$NON-NLS-1$

    /**
     * The non-expired floating license IDs for this test.
     */
    protected final static String TEST_FLOATING_DEVELOPER_GOOD_LICENSE_ID = "com.ibm.team.repository.test.developer.floating.good"; //$NON-NLS-1$

    protected final static String TEST_FLOATING_DEVELOPER_BETTER_LICENSE_ID = "com.ibm.team.repository.test.developer.floating.better"; //$NON-NLS-1$

    protected final static String TEST_FLOATING_DEVELOPER_BEST_LICENSE_ID = "com.ibm.team.repository.test.developer.floating.best"; //$NON-NLS-1$

    protected final static String TEST_FLOATING_DEVELOPER_ULTIMATE_LICENSE_ID = "com.ibm.team.repository.test.developer.floating.ultimate"; //$NON-NLS-1$

    /**
     * The floating license ID for this test.
     */
    protected final static String FLOATING_LICENSE_ID = "com.ibm.team.repository.test.developer.floating"; //$NON-NLS-1$

    /**
     * The floating license IDs used for this test. n.b. these IDs must match exactly those in the licence files otherwise things don't work
     * correctly.
     */
    protected final static String TEST_DEVELOPER_BETTER_FLOATING_LICENSE_ID = "com.ibm.team.repository.test.developer.better.float"; //$NON-NLS-1$

    protected final static String TEST_DEVELOPER_GOOD_FLOATING_LICENSE_ID = "com.ibm.team.repository.test.developer.good.float"; //$NON-NLS-1$

    protected final static String TEST_DEVELOPER_BEST_FLOATING_LICENSE_ID = "com.ibm.team.repository.test.developer.best.float"; //$NON-NLS-1$

    protected final static String TEST_DEVELOPER_ULTIMATE_FLOATING_LICENSE_ID = "com.ibm.team.repository.test.developer.ultimate.float"; //$NON-NLS-1$

    protected final static String TEST_DEVELOPER_GOOD_BETTER_LICENSE_ID = "com.ibm.team.repository.test.developer.good.best"; //$NON-NLS-1$

    /**
     * The token license id for this test
     */
    protected final static String TEST_TOKEN_DEVELOPER_LICENSE_ID = "com.ibm.team.repository.test.developer.token"; //$NON-NLS-1$

    /**
     * The best token developer license id for this test
     */
    protected final static String TEST_TOKEN_BEST_DEVELOPER_LICENSE_ID = "com.ibm.team.repository.test.developer.token.best"; //$NON-NLS-1$

    /**
     * The token license id with limited (1) user creation
     */
    protected final static String TEST_TOKEN_DEVELOPER_1_USER_LICENSE_ID = "com.ibm.team.repository.test.developer.good.token.one.user"; //$NON-NLS-1$

    /**
     * The functional test license id for this test
     */
    protected final static String TEST_FUNCTIONAL_LICENSE_ID = "com.ibm.team.repository.test.functional"; //$NON-NLS-1$

    /**
     * The test2 developer license id for this test
     */
    protected final static String TEST_DEVELOPER_2_LICENSE_ID = "com.ibm.team.repository.test2.developer"; //$NON-NLS-1$

    /**
     * The license service
     */
    protected ILicenseService licenseService;

    /**
     * The service to get default licenses
     */
    protected IDefaultLicenseProviderService defaultLicenseProviderService;

    /**
     * The service for managing operations on license items
     */
    protected ILicenseAdminService2 licenseAdminService;

    /**
     * Contributor service
     */
    protected IContributorService contribService;

    /**
     * Service for checking various license operations
     */
    protected ILicenseChecker licenseChecker;

    /**
     * Filtered log for dev license expired messages only
     */
    private EliminateExpectedLogs.ILogFilter logFilter;

    /**
     * Filters we installed but may need to uninstall in tearDown()
     */
    private Stack<EliminateExpectedLogs.ILogFilter> filters = new Stack<EliminateExpectedLogs.ILogFilter>();

    /**
    * The message ID string for the developer expired license message
    */
    private static final String EXIRED_LICENSE_MESSAGE_ID = "CRJAZ1299I"; //$NON-NLS-1$

    private static final String LICENSE_EXPIRES_MESSAGE_ID = "CRJAZ0956I"; //$NON-NLS-1$

    private static final String DEV_LICENSE_MESSAGE_ID = "CRJAZ1236I"; //$NON-NLS-1$

    protected static final int MAX_SERVICE_GET_TRIES = 10;

    protected static final long WAIT_BETWEEN_SERVICE_GET_TRIES = 500;

    public AbstractLicenseTest(String name) {
        super(name);
    }

    @Override
    protected void setUp() throws Exception {
        this.licenseService = getService(ILicenseService.class);
        this.licenseAdminService = getService(ILicenseAdminService2.class);
        this.defaultLicenseProviderService = getService(IDefaultLicenseProviderService.class);
        this.contribService = getService(IContributorService.class);
        this.licenseChecker = getService(ILicenseChecker.class);

        String filteredMessages[] = {
            LICENSE_EXPIRES_MESSAGE_ID,
            DEV_LICENSE_MESSAGE_ID
        };

        // These filters are kept on a stack so that tearDown can pop and uninstall each one
        // exactly once. Assigning the stack replaces the empty one made at construction.
        filters = installMessageFilters(filteredMessages);

        // The refresh rate "1000" and checkout time "5" are passed as strings because they go
        // straight into the config. This runs before super.setUp, so the server starts each test
        // with these floating-license settings.
        updateLicenseServiceConfig(getJazzServerUrl(), "1000", "5"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
        enableCALLogging(true);

        // The services above are fetched before the base setUp runs. The license config and CAL
        // logging are also updated first, so the base fixture sees them.
        super.setUp();

        // Filter out any messages about user <xyz> has a dev license...
        logFilter = EliminateExpectedLogs.filterIfMessageContains(DEV_LICENSE_MESSAGE_ID, null);
        logFilter = EliminateExpectedLogs.filterIfMessageContains(LICENSE_EXPIRES_MESSAGE_ID, logFilter);
        EliminateExpectedLogs.installFilter(logFilter);

        IUnlockedRepositoryItemService unlockedRepoService = getService(IUnlockedRepositoryItemService.class);
        IRepositoryItemService repoItemService = getRepoItemService();
        RepositoryRoot repositoryRoot = (RepositoryRoot) repoItemService.getRepositoryRoot();
        repositoryRoot = (RepositoryRoot) repoItemService.fetchItem(repositoryRoot, IRepositoryItemService.COMPLETE);
        // check out the repo root for write
        repositoryRoot = (RepositoryRoot) repositoryRoot.getWorkingCopy();
        // Clearing the stored license state on the repository root lets each test start without
        // license state left over from an earlier test. The root must be fetched completely and
        // checked out as a working copy before it can be saved.
        repositoryRoot.setLicenseState(null);
        // save the repo root
        unlockedRepoService.saveItem(repositoryRoot);

        // Automatic license assignment is switched on for every test. tearDown sets the same key
        // to null again.
        updateConfig(new ConfigUpdate("licenseService.autoAssignLicense", "true", LICENSE_SERVICE)); //$NON-NLS-1$ //$NON-NLS-2$

        // install good developer and policy licenses
        installDefaultLicenses();
    }

    protected void installDefaultLicenses() throws Exception {
        // IOException cannot cross the ITransactionRunnable boundary, which only declares
        // TeamRepositoryException. The runnable therefore returns the exception as its value, and
        // it is rethrown after the admin transaction ends.
        IOException ioe = (IOException) TeamServiceContext.runAsAdmin(new ITransactionRunnable<IOException>() {
            @Override
            public IOException run() throws TeamRepositoryException {
                ILicenseAdminService licenseAdminSvc = getService(ILicenseAdminService.class);

                try {
                    // The policy license is added before the developer license.
                    // uninstallDefaultLicenses removes them in the same order.
                    byte[] licenseBytes = getLicenseBytes("good-policy.jar"); //$NON-NLS-1$
                    licenseAdminSvc.addLicense(licenseBytes);

                    licenseBytes = getLicenseBytes("good-developer.jar"); //$NON-NLS-1$
                    licenseAdminSvc.addLicense(licenseBytes);

                    return null;
                } catch (IOException e) {
                    return e;
                }

            }
        });

        if (ioe != null) {
            throw ioe;
        }
    }

    protected void uninstallDefaultLicenses() throws Exception {
        IOException ioe = (IOException) TeamServiceContext.runAsAdmin(new ITransactionRunnable<IOException>() {
            @Override
            public IOException run() throws TeamRepositoryException {
                ILicenseAdminService licenseAdminSvc = getService(ILicenseAdminService.class);

                try {
                    byte[] licenseBytes = getLicenseBytes("good-policy.jar"); //$NON-NLS-1$
                    licenseAdminSvc.removeLicense(licenseBytes);

                    licenseBytes = getLicenseBytes("good-developer.jar"); //$NON-NLS-1$
                    licenseAdminSvc.removeLicense(licenseBytes);

                    return null;
                } catch (IOException e) {
                    return e;
                }

            }
        });

        if (ioe != null) {
            throw ioe;
        }
    }

    protected void enableCALLogging(boolean enable) throws URISyntaxException, IOException, TeamRepositoryException {
        // we need to turn on CAL logging
        updateConfig(new ConfigUpdate("licenseService.calEnableLogging", Boolean.valueOf(enable).toString(), LICENSE_SERVICE)); //$NON-NLS-1$
    }

    protected void enableFloatingLicenseLogging() throws URISyntaxException, IOException, TeamRepositoryException {
        // we need to turn on floating license logging for the functional tests
        floatingLogFile = File.createTempFile("floatingLog", "log"); //$NON-NLS-1$ //$NON-NLS-2$
        floatingLogFile.deleteOnExit();
        updateConfig(
            new ConfigUpdate("floatingLicenseEnableLogging", Boolean.TRUE.toString(), FLOATING_LICENSE_SERVICE), //$NON-NLS-1$
            new ConfigUpdate("floatingLicenseLogFile", floatingLogFile.getPath(), FLOATING_LICENSE_SERVICE) //$NON-NLS-1$
        );
    }

    protected void disableFloatingLicenseLogging() throws URISyntaxException, IOException, TeamRepositoryException {
        // turn off floating license logging
        updateConfig(
            new ConfigUpdate("floatingLicenseEnableLogging", Boolean.FALSE.toString(), FLOATING_LICENSE_SERVICE) //$NON-NLS-1$
        );
    }

    @Override
    protected void tearDown() throws Exception {
        // remove good licenses
        uninstallDefaultLicenses();

        if (logFilter != null) {
            EliminateExpectedLogs.uninstallFilter(logFilter);
            logFilter = null;
        }

        uninstallAllFilters(filters);

        // disable CAL logging.
        enableCALLogging(false);
        // Setting the value to null clears the autoAssignLicense override that setUp made.
        updateConfig(new ConfigUpdate("licenseService.autoAssignLicense", null, LICENSE_SERVICE)); //$NON-NLS-1$

        // The file is only set when enableFloatingLicenseLogging ran during this test.
        // deleteOnExit is a second chance in case this delete does not happen.
        if (floatingLogFile != null) {
            floatingLogFile.delete();
        }
        super.tearDown();
    }

    protected byte[] getLicenseBytes(String name) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // This class's own package is searched first, then the package of the concrete subclass. A
        // subclass can therefore add its own jars but cannot override a jar of the same name that
        // lives next to this class.
        InputStream licenseStream = AbstractLicenseTest.class.getResourceAsStream(name);
        if (licenseStream == null) {
            licenseStream = this.getClass().getResourceAsStream(name);
        }

        if (licenseStream == null) {
            // A missing resource is reported by name with an unchecked exception, rather than by
            // returning null or empty bytes.
            throw new IllegalArgumentException(NLS.bind("The license key named \"{0}\" could not be found.", name));
        }

        try {
            // The 500-byte buffer only sets the chunk size. Files of any length are read in full
            // until read returns -1, and the stream is closed even if a read fails.
            byte[] bytes = new byte[500];
            int count;
            while ((count = licenseStream.read(bytes)) != -1) {
                output.write(bytes, 0, count);
            }
        } finally {
            licenseStream.close();
        }

        byte[] licenseBytes = output.toByteArray();

        return licenseBytes;
    }

    protected URL getLicenseFileUrl(String name) throws IOException {
        URL url = AbstractLicenseTest.class.getResource(name);
        if (url == null) {
            url = this.getClass().getResource(name);
        }

        if (url != null) {
            // toFileURL turns a bundle-relative URL into a local file URL. When the resource is
            // not found, null is returned and no conversion is tried.
            url = FileLocator.toFileURL(url);
        }

        return url;
    }

    @Override
    protected void runTest() throws Throwable {

        // This list records only the licenses this method added itself, so the finally block
        // removes nothing that setUp or the test put in.
        List<byte[]> installedLicenses = new ArrayList<byte[]>(1);
        // The test method is looked up by its JUnit name with no parameters, so an
        // @InstallLicenses annotation is honoured only on a public no-argument method of the
        // concrete test class.
        Method method = this.getClass().getMethod(getName());
        InstallLicenses annotation = method.getAnnotation(InstallLicenses.class);

        ILicenseAdminService licenseAdminSvc = getService(ILicenseAdminService.class);

        try {
            if (annotation != null) {
                String[] licenseNames = annotation.value();
                for (String license : licenseNames) {

                    byte[] bytes = getLicenseBytes(license);

                    // A fresh expired-license filter is made for each license and removed in the
                    // finally block. Expired test jars can then be installed without their expiry
                    // message failing the run, while the message stays visible outside the install
                    // call.
                    EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs
                            .filterIfMessageContains(EXIRED_LICENSE_MESSAGE_ID, null);
                    EliminateExpectedLogs.installFilter(filter);

                    try {
                        licenseAdminSvc.addLicense(bytes);
                    } finally {
                        EliminateExpectedLogs.uninstallFilter(filter);
                    }

                    installedLicenses.add(bytes);
                }
            }

            super.runTest();
        } finally {
            // Every license that was added before a failure is removed again, including those
            // added before a later addLicense call threw. A license whose addLicense call threw
            // was never added to the list, so it is not removed.
            for (byte[] bytes : installedLicenses) {
                licenseAdminSvc.removeLicense(bytes);
            }
        }
    }

    /**
     * Converts an resource name to a local test file name, allowing files to be replaced without re-editing the test
     * 
     * @param policyResourceName
     *            the resource name
     * @return the local test file name
     * @throws IOException
     */
    protected String getLocalFileName(String policyResourceName) throws IOException {
        // The resource is looked up like in getLicenseFileUrl, but here the URL is used without a
        // null check.
        URL betterPolicyURL = AbstractLicenseTest.class.getResource(policyResourceName);
        if (betterPolicyURL == null) {
            betterPolicyURL = this.getClass().getResource(policyResourceName);
        }
        URL fileURL = FileLocator.toFileURL(betterPolicyURL);
        String betterFile = fileURL.getFile();
        return betterFile;
    }

    /**
     * Looks up a IContributorLicenseType in the set of non-floating license types
     * 
     * @param calId
     *            the id of the license type to find
     * @param info
     *            the licenses info that contains the license.
     * @return the found CAL or null if not found
     */
    protected IContributorLicenseType findType(String calId, ILicensesInfo info) {
        List<IContributorLicenseType> CALs = info.getTypes();
        for (IContributorLicenseType cal : CALs) {
            if (cal.getId().equals(calId)) {
                return cal;
            }
        }
        return null;
    }

    /**
     * Find the license type for the given id (non-floating)
     * 
     * @param id
     *            the id to match
     * @return the license type
     * @throws TeamRepositoryException
     */
    protected IContributorLicenseType findType(String id) throws TeamRepositoryException {
        IContributorLicenseType[] types = getService(ILicenseAdminService.class).getLicenseTypes();
        for (IContributorLicenseType type : types) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Asserts that the before time is before the after time
     * 
     * @param message
     *            the message to include in the failure output
     * @param after
     *            the time value that should be after the before time
     * @param before
     *            the time value that should be before the after time
     */
    protected void assertBefore(String message, Timestamp after, Timestamp before) {
        // Equal timestamps pass. The check fails only when before is strictly later than after.
        // The parameters come in the order (after, before).
        if (before.compareTo(after) <= 0) {
            return;
        }
        fail(String.format("%s: A time before %s was expected but %s was seen", message, before, after));
    }

    /**
     * Asserts whether or not the given license is assigned to the user.
     * 
     * @param licenseId
     *            the id of the license to find
     * @param contrib
     *            the user to check
     * @param assigned
     *            the expected assignment state
     * @throws TeamRepositoryException
     */
    protected void assertLicenseAssigned(String licenseId, IContributorHandle contrib, boolean assigned)
            throws TeamRepositoryException {
        ILicenseAdminService licenseAdminSvc = getService(ILicenseAdminService.class);
        boolean licenseAssigned = false;
        // The search stops at the first match. The assertion passes when the presence of the
        // license equals the expected value, so passing false checks that the license is absent.
        for (String assignedId : licenseAdminSvc.getAssignedLicenses(contrib)) {
            if (assignedId.equals(licenseId)) {
                licenseAssigned = true;
                break;
            }
        }
        assertTrue(
            "License: " + licenseId + " is not assigned to user. Assigned licenses: "
                    + Arrays.asList(licenseAdminSvc.getAssignedLicenses(contrib)), licenseAssigned == assigned);
    }

    /**
     * Asserts whether the given license is assigned to the user
     * 
     * @param licenseId
     *            the id of the license
     * @param userId
     *            the id of the user
     * @param assigned
     *            if true then the assertLicenseAssigned matches that of assigned for the license and user
     * @throws TeamRepositoryException
     */
    protected void assertLicenseAssigned(String licenseId, String userId, boolean assigned)
            throws TeamRepositoryException {
        // The user ID is resolved to a contributor handle before the check, so an unknown user ID
        // is handled by fetchContributorByUserId.
        assertLicenseAssigned(licenseId, getService(IContributorService.class).fetchContributorByUserId(userId),
            assigned);
    }

    /**
     * Floating license type IDs carry this fixed suffix on the server side. Both findFloatingType
     * variants append it, so callers pass the plain license ID.
     */
    private String convertIdToLocalFloatingId(String id) {
        return id + "_b92a5960-cb65-11df-bd3b-0800200c9a66"; //$NON-NLS-1$
    }

    /**
     * Find the floating license for the given id
     * 
     * @param id
     *            the id to match
     * @return the license type
     * @throws TeamRepositoryException
     */
    protected IContributorLicenseType findFloatingType(String id) throws TeamRepositoryException {
        id = convertIdToLocalFloatingId(id);
        IContributorLicenseType[] types = getService(ILicenseAdminService2.class).getFloatingLicenseTypes();
        for (IContributorLicenseType type : types) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Looks up a IContributorLicenseType in the set of floating license types
     * 
     * @param id
     *            the id of the license type to find
     * @param info
     *            the licenses info that contains the floating license.
     * @return the found CAL or null if not found
     */
    protected IContributorLicenseType findFloatingType(String id, ILicensesInfo2 info) {
        id = convertIdToLocalFloatingId(id);
        List<IContributorLicenseType> types = info.getFloatingLicenseTypes();
        for (IContributorLicenseType type : types) {
            if (type.getId().equals(id)) {
                return type;
            }
        }
        return null;
    }

    /**
     * A client has to wait for the floating license to propagate to all the servers. These servers are periodically updated so potentially the
     * client server will not updated at the same time as the master server. Perform a poll on the licensing admin service until the requested
     * floating service is available.
     * 
     * @param licenseId
     *            the ID of the floating license to watch out for.
     * @return the IContributorLicenseType that goes with the given licenseId.
     * @throws TeamRepositoryException
     */
    protected IContributorLicenseType waitForFloatingLicense(String licenseId) throws TeamRepositoryException {
        // The lookup polls findType until the ID appears. The test fails once more than 20000 ms,
        // which is 20 seconds, have passed since the first call.
        long startTime = System.currentTimeMillis();
        IContributorLicenseType cal = null;
        while ((cal = findType(licenseId)) == null) {
            if (System.currentTimeMillis() - startTime > 20000) {
                fail("The floating license did not appear before 20 seconds had passed: " + licenseId); //$NON-NLS-1$
            }
        }
        return cal;
    }

    /**
     * Each message gets its own filter, and the filters are pushed in order. uninstallAllFilters
     * pops them, so they are removed in reverse order of installation.
     */
    protected Stack<EliminateExpectedLogs.ILogFilter> installMessageFilters(String filteredMessages[]) {
        Stack<EliminateExpectedLogs.ILogFilter> filterStack = new Stack<EliminateExpectedLogs.ILogFilter>();

        for (String message : filteredMessages) {
            EliminateExpectedLogs.ILogFilter filter = EliminateExpectedLogs.filterIfMessageContains(message, null);
            EliminateExpectedLogs.installFilter(filter);
            filterStack.push(filter);
        }

        return filterStack;
    }

    /**
     * The stack ends up empty. Calling this again on the same stack therefore does nothing.
     */
    protected void uninstallAllFilters(Stack<EliminateExpectedLogs.ILogFilter> filterStack) {
        while (!filterStack.empty()) {
            EliminateExpectedLogs.ILogFilter filter = filterStack.pop();
            EliminateExpectedLogs.uninstallFilter(filter);
        }
    }

    /**
     * The method walks soapenv:Body, then response, then returnValue, then value. It returns null
     * as soon as any level is missing, and a level of a non-object type raises a
     * ClassCastException.
     */
    JSONObject sanitizeResponse(JSONObject jsonResponse) {
        JSONObject body = (JSONObject) jsonResponse.get("soapenv:Body"); //$NON-NLS-1$
        if (body != null) {
            JSONObject response = (JSONObject) body.get("response"); //$NON-NLS-1$

            if (response != null) {
                JSONObject retVal = (JSONObject) response.get("returnValue"); //$NON-NLS-1$

                if (retVal != null) {
                    JSONObject value = (JSONObject) retVal.get("value"); //$NON-NLS-1$
                    return value;
                }
            }
        }

        return null;
    }

    /**
     * The log file to use for the floating licenses for a given test
     */
    private File floatingLogFile = null;

    /**
     * All three values are required because each one is written into the config as a string. Null
     * is rejected up front, before any update is made.
     */
    protected void updateLicenseServiceConfig(String serverURI, String timeout, String checkoutTime) throws Exception {
        if (serverURI == null) {
            throw new IllegalArgumentException("The server uri cannot be null"); //$NON-NLS-1$
        }

        if (timeout == null) {
            throw new IllegalArgumentException("The timeout value cannot be null"); //$NON-NLS-1$
        }

        if (checkoutTime == null) {
            throw new IllegalArgumentException("The checkout time value cannot be null"); //$NON-NLS-1$
        }
        // The refresh rate and server URI belong to the license service, while checkoutTime
        // belongs to the floating license service. All three are applied in one updateConfig call.
        updateConfig(
            new ConfigUpdate("licenseService.floatingLicenseRefreshRate", timeout, //$NON-NLS-1$
                LICENSE_SERVICE
            ),
            new ConfigUpdate(
                "licenseService.floatingLicenseServerURI", serverURI, //$NON-NLS-1$
                "com.ibm.team.repository.service.internal.license.LicenseService" //$NON-NLS-1$
            ),
            new ConfigUpdate(
                "checkoutTime", checkoutTime, //$NON-NLS-1$
                FLOATING_LICENSE_SERVICE
            )
        );
    }

    protected void updateCheckoutTime(long checkoutTime) throws Exception {
        updateConfig(
            new ConfigUpdate("checkoutTime", Long.toString(checkoutTime), //$NON-NLS-1$
                FLOATING_LICENSE_SERVICE
            )
        );
    }

    /**
     * The IDs are written as a bracketed, comma-separated list. For example, ("a", "b") becomes
     * "[a, b]".
     */
    protected void updateDefaultLicenses(String... licenseIds) throws Exception {
        updateConfig(
            new ConfigUpdate(
                "default.licenseid.list", //$NON-NLS-1$
                createLicenseIdString(licenseIds),
                "com.ibm.team.repository.service.internal.license.DefaultLicenseProviderService" //$NON-NLS-1$
            )
        );
    }

    protected JSONArray validateDefaultLicenses(String... licenseIds)
            throws URISyntaxException, IOException, TeamRepositoryException {
        return validateConfig(
            new ConfigValidation(
                "default.licenseid.list", //$NON-NLS-1$
                createLicenseIdString(licenseIds),
                "com.ibm.team.repository.service.internal.license.DefaultLicenseProviderService", //$NON-NLS-1$
                false
            )
        );
    }

    /**
     * Removes all default licenses from the configuration, as if the default licenses configuration value was never set
     * 
     * @throws Exception
     */
    protected void removeDefaultLicenses() throws Exception {
        // Passing one empty ID gives "[]", not the empty string. Only a call with no arguments at
        // all gives "".
        updateDefaultLicenses(""); //$NON-NLS-1$
    }

    /**
     * Asserts that no licenses are considered the default for this server: the default license ID is null or the empty string and the list of
     * default license IDs is empty
     * 
     * @throws TeamRepositoryException
     */
    protected void assertNoDefaultLicenses() throws TeamRepositoryException {
        String licenseIdRetrieved = defaultLicenseProviderService.getDefaultLicenseId();
        // The default ID counts as unset when it is either null or empty.
        assertEquals(true, licenseIdRetrieved == null || licenseIdRetrieved.length() == 0);
        List<String> licenseIdsRetrieved = Arrays.asList(defaultLicenseProviderService.getDefaultLicenseIds());
        // A single blank entry is accepted alongside an empty list. Writing "[]" through
        // removeDefaultLicenses may be read back as one empty ID.
        assertTrue(licenseIdsRetrieved.toString(),
            licenseIdsRetrieved.isEmpty()
                    || (licenseIdsRetrieved.size() == 1 && licenseIdsRetrieved.get(0).trim().isEmpty()));
    }

    /**
     * Asserts that there are no validation errors for the given complex validation result. Errors do not include "value not set" errors.
     * 
     * @param resultArray
     *            the result of a config validation result
     */
    protected void assertNoConfigValidationErrors(JSONArray resultArray) {
        if (resultArray != null) {
            for (Object obj : resultArray) {
                JSONObject result = (JSONObject) obj;
                // Only results whose code is "ERROR" fail. Other codes, such as value-not-set,
                // pass, and a null array counts as no errors.
                assertNotEquals(result.toString(), result.get("code"), "ERROR"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * If there are no IDs, the result is "". Otherwise the IDs are joined with ", " and wrapped in
     * square brackets. For example, one ID "x" gives "[x]".
     */
    private String createLicenseIdString(String... licenseIds) {
        if (licenseIds.length != 0) {
            String licenseIdString = null;
            for (String licenseId : licenseIds) {
                if (licenseIdString == null) {
                    licenseIdString = licenseId;
                } else {
                    licenseIdString = String.format("%s, %s", licenseIdString, licenseId); //$NON-NLS-1$
                }
            }

            return String.format("[%s]", licenseIdString); //$NON-NLS-1$
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Returns the number of in-use floating licenses for the given floating license ID.
     * 
     * @param licenseId
     *            the license ID
     * 
     * @return the number of in-use floating licenses
     * 
     * @throws TeamRepositoryException
     */
    protected int getUsedFloatingLicenses(String licenseId) throws TeamRepositoryException {
        // Only active leases are counted. Each lease whose license ID matches exactly adds one.
        List<LicenseLeaseDTO> leases = getLeases();

        int numLeases = 0;

        for (LicenseLeaseDTO lease : leases) {
            if (lease.getLicenseId().equals(licenseId)) {
                numLeases++;
            }
        }

        return numLeases;
    }

    protected List<LicenseLeaseDTO> getLeases() throws TeamRepositoryException {
        UsedLicenseInfoDTO dto = licenseAdminService.getUsedLicenseInfo();
        return dto.getActiveLeases();
    }

    /**
     * Asserts that _only_ the expected set of licenses (as specified by the method parameters) is installed.
     * 
     * @param expectedLicenseIdStrings
     *            the license IDs expected to be installed
     * 
     * @throws TeamRepositoryException
     */
    protected void assertOnlyLicensesInstalled(String... expectedLicenseIdStrings) throws TeamRepositoryException {
        IContributorLicenseType[] installedLicenseTypes = licenseAdminService.getLicenseTypes();

        List<String> expectedLicenseIds = Arrays.asList(expectedLicenseIdStrings);
        List<String> installedLicenseIds = new ArrayList<String>();
        for (IContributorLicenseType installedLicenseType : installedLicenseTypes) {
            installedLicenseIds.add(installedLicenseType.getId());
        }

        // The counts are compared first, then every expected ID is checked for membership.
        // Together the two checks mean the installed set equals the expected set when neither side
        // has duplicates.
        assertEquals(
            String.format("Expected license types: %s. Installed license types: %s", expectedLicenseIds, //$NON-NLS-1$
                installedLicenseIds),
            expectedLicenseIds.size(), installedLicenseIds.size());

        for (String expectedLicenseId : expectedLicenseIds) {
            assertTrue(String.format(
                "Did not find the expected license ID %s. All installed license IDs: %s. Expected license IDs: %s", //$NON-NLS-1$ 
                expectedLicenseId, installedLicenseIds, expectedLicenseIds),
                installedLicenseIds.contains(expectedLicenseId));
        }
    }

    /**
     * Services may register after the test starts, so up to MAX_SERVICE_GET_TRIES (10) lookups are
     * made. A 500 ms pause comes before every retry but not before the first lookup, giving at
     * most about 4.5 seconds of waiting in all.
     */
    protected <T> T getService(Class<T> serviceInterfaceClass, boolean required) {
        T service = null;
        int tries = 0;
        while (true) {
            if (tries > 0) {
                try {
                    Thread.sleep(WAIT_BETWEEN_SERVICE_GET_TRIES);
                } catch (InterruptedException e) {
                }
            }

            service = super.getService(serviceInterfaceClass);
            if (service != null) {
                return service;
            }

            ++tries;
            if (tries >= MAX_SERVICE_GET_TRIES) {
                break;
            }
        }

        // When the service is required, the test fails. Otherwise null is returned once the tries
        // run out.
        if (required) {
            fail("Could not get service " + serviceInterfaceClass); //$NON-NLS-1$
        }

        return null;
    }

    /**
     * Every getService call in this class and its subclasses goes through the retrying lookup and
     * fails the test when the service cannot be found. This includes the calls made in setUp
     * before super.setUp.
     */
    @Override
    protected <T> T getService(Class<T> serviceInterfaceClass) {
        return getService(serviceInterfaceClass, true);
    }
}
