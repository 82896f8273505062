package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.counters.ICounterService;
import com.ibm.team.repository.service.internal.counters.IScalarCounter;
import com.ibm.team.repository.service.vvc.IVVCConfigurationCacheService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * These tests generate and read VVC configuration cache data. Read tests assume
 * testGenerateEnterpriseConfigurationData has already run with the same sizing fields.
 */
public class VVCCacheDataGenerationTests extends AbstractVVCServiceTest
{
    /**
     * Tag used to decorate the version number for a given concept.
     */
    private static final String VERSION_TAG = "_version"; //$NON-NLS-1$

    private static final String CONCEPT_TAG = "concept"; //$NON-NLS-1$

    /**
     * Underscore constant used for part of concept/version name construction.
     */
    private static final String UNDERSCORE = "_"; //$NON-NLS-1$

    /**
     * Snapshot name uses a slightly different form than non-snapshots, and this allows us to
     * potentially prevent incorrect data during data gathering.
     */
    private static final String SNAPSHOT_ROOT = "ENTERPRISE_TEST_snapshot"; //$NON-NLS-1$

    /**
     * Workspace root name used in construction above.
     */
    private static final String WORKSPACE_ROOT = "ENTERPRISE_TEST_workspace"; //$NON-NLS-1$

    /**
     * Root component number tag.
     */
    private static final String ROOT_NUM_TAG = "_R"; //$NON-NLS-1$

    /**
     * Root component depth tag.
     */
    private static final String DEPTH_NUM_TAG = "_D"; //$NON-NLS-1$

    /**
     * Concept number tag.
     */
    private static final String CONCEPT_NUM_TAG = "_C"; //$NON-NLS-1$

    /**
     * Max time to wait for all threads to finish generation in seconds.
     */
    private static final int GENERATION_TIMEOUT = 3600; //an hour

    /**
     * VVC counter service group for data generation.
     */
    public static final String VVC_DATA_GEN_SERVICE_GROUP = "VVC Cache Test Data Generation"; //$NON-NLS-1$

    /**
     * Counts number of workspaces created.
     */
    private IScalarCounter workspaceCounter;

    /**
     * Counts number of snapshots created.
     */
    private IScalarCounter snapshotCounter;

    /**
     * Counts number of concepts created.
     */
    private IScalarCounter conceptCounter;

    /**
     * Counts number of versions created.
     */
    private IScalarCounter versionCounter;

    /**
     * Counts number of times data gen has run.
     */
    private IScalarCounter executionCounter;

    public VVCCacheDataGenerationTests(String name)
    {
        super(name);
    }

    /**
     * Sets up the counters to be used in data generation.
     */
    @Override
    public void setUp()
    {
        // This does not call super.setUp(), so only the counters are set up here.
        createCounters();
    }

    /**
     * Creates all counters for counting steps during generation.
     */
    private void createCounters()
    {
        workspaceCounter = getCounterService().createScalarCounter(VVC_DATA_GEN_SERVICE_GROUP, "Workspaces", "Count"); //$NON-NLS-1$ //$NON-NLS-2$
        snapshotCounter = getCounterService().createScalarCounter(VVC_DATA_GEN_SERVICE_GROUP, "Snapshots", "Count"); //$NON-NLS-1$ //$NON-NLS-2$
        conceptCounter = getCounterService().createScalarCounter(VVC_DATA_GEN_SERVICE_GROUP, "Concepts", "Count"); //$NON-NLS-1$ //$NON-NLS-2$
        versionCounter = getCounterService().createScalarCounter(VVC_DATA_GEN_SERVICE_GROUP, "Versions", "Count"); //$NON-NLS-1$ //$NON-NLS-2$
        executionCounter = getCounterService().createScalarCounter(VVC_DATA_GEN_SERVICE_GROUP, "Data Gen Executions", //$NON-NLS-1$ 
                "Count"); //$NON-NLS-1$
    }

    /**
     * Returns the {@link ICounterService}.
     * 
     * @return The {@link ICounterService}.
     */
    private ICounterService getCounterService()
    {
        return getService(ICounterService.class);
    }

    /**
     * Get the Version name to be used from just the configuration, concept name, and index number
     * 
     * {concept}__version_{configuration}_{version}
     * 
     * @param configuration String
     * @param concept String
     * @param version int
     * @return String where the parameters are used to create unique version names.
     */
    public static String getVersionNameForLocation(String configuration, String concept, int version)
    {
        StringBuilder sb = new StringBuilder();
        // For example, configuration "W", concept "C" and version 3 give "C__version_W_3", with
        // two underscores because VERSION_TAG already starts with one.
        sb.append(concept).append(UNDERSCORE).append(VERSION_TAG).append(UNDERSCORE).append(configuration).append(
                UNDERSCORE).append(version);
        return sb.toString();
    }

    /**
     * Generates the name for a concept using the information about where it is on the tree.
     * 
     * @param rootNumber int indicating its position on the top level of root elements
     * @param depth int indicating at what depth in the hierarchy it lies
     * @param conceptNum indicating its unique number in a set of client concepts
     * @return String with the name for a client concept based upon location
     */
    public static String getConceptNameForLocation(int rootNumber, int depth, int conceptNum)
    {
        StringBuilder sb = new StringBuilder();
        // For example, root 2, depth 0 and concept 7 give "concept_R2_D0_C7".
        sb.append(CONCEPT_TAG).append(ROOT_NUM_TAG).append(rootNumber).append(DEPTH_NUM_TAG).append(depth).append(CONCEPT_NUM_TAG).append(conceptNum);
        return sb.toString();
    }

    /**
     * Generate the name for a configuration like a snapshot or workspace based upon location.
     * 
     * @param rootNumber int indicating its position on the top level of root elements
     * @param depth int indicating at what depth in the hierarchy it lies
     * @param snapshot boolean true for a snapshot configuration or false for a workspace
     * @return String with the name for a configuration
     */
    public static String getConfigurationNameForLocation(int rootNumber, int depth, boolean snapshot)
    {
        StringBuilder sb = new StringBuilder();
        if(snapshot)
        {
            sb.append(SNAPSHOT_ROOT);
        }
        else
        {
            sb.append(WORKSPACE_ROOT);
        }
        // For example, root 5, depth 0 and snapshot=false give "ENTERPRISE_TEST_workspace_R5_D0".
        sb.append(ROOT_NUM_TAG).append(rootNumber).append(DEPTH_NUM_TAG).append(depth);
        return sb.toString();
    }

    /**
     * Number of root concepts to generate.
     */
    private int rootConfigurations = 500;

    /**
     * Number of hierarchy levels beneath each root concept.
     */
    private int hierarchyDepth = 1;

    /**
     * Number of concepts to add to each data configuration in the hierarchy.
     */
    private int numberOfConcepts = 5000;

    /**
     * Whether or not to create data that is suppose to update the concepts/versions as opposed to
     * creating new data.
     */
    private boolean updateConcepts = false;

    /**
     * Number of concepts and versions to add as a batch to each configuration.
     */
    private int bulkVersionSaves = 200;

    /**
     * Thread Cap for workspace/snapshot creation.
     */
    private int threadCap = 16;

    /**
     * Value to warmpup the system before the multi-threaded/contention tests run.
     */
    public static final int warmupThreads = 2;

    /**
     * The number of test read threads to activate.
     */
    public static final int readThreadCount = 10;

    /**
     * Number of times the read threads do the reads that they are supposed to measure for timings.
     */
    public static final int readLoops = 100;

    /**
     * Number of concepts to get for each call.
     */
    public static final int conceptsPerCall = 10;

    /**
     * Get the number of root configurations to be created across all of the hierarchy.
     * 
     * @return the rootConfigurations int
     */
    public int getRootConfigurations()
    {
        return rootConfigurations;
    }

    /**
     * Set the number of root configurations to be created across all of the hierarchy.
     * 
     * @param rootConfigurations the rootConfigurations to set
     */
    public void setRootConfigurations(int rootConfigurations)
    {
        this.rootConfigurations = rootConfigurations;
    }

    /**
     * Get the depth of the hierarchy.
     * 
     * @return the hierarchyDepth
     */
    public int getHierarchyDepth()
    {
        return hierarchyDepth;
    }

    /**
     * Set the depth of the hierarchy to be created.
     * 
     * @param hierarchyDepth the hierarchyDepth to set
     */
    public void setHierarchyDepth(int hierarchyDepth)
    {
        this.hierarchyDepth = hierarchyDepth;
    }

    /**
     * Retrieve the number of concepts to be added to each item in the hierarchy.
     * 
     * @return the numberOfConcepts
     */
    public int getNumberOfConcepts()
    {
        return numberOfConcepts;
    }

    /**
     * Set the number of concepts to be added to each item in the hierarchy.
     * 
     * @param numberOfConcepts the numberOfConcepts to set
     */
    public void setNumberOfConcepts(int numberOfConcepts)
    {
        this.numberOfConcepts = numberOfConcepts;
    }

    /**
     * Get whether the data generation should add new versions or update versions .
     * 
     * @return the updateConcepts
     */
    public boolean isUpdateConcepts()
    {
        return updateConcepts;
    }

    /**
     * Set whether the data generation should add new versions or update versions.
     * 
     * @param updateConcepts the updateConcepts to set
     */
    public void setUpdateConcepts(boolean updateConcepts)
    {
        this.updateConcepts = updateConcepts;
    }

    /**
     * Get the number of concept/versions to be added to a configuration at a time.
     * 
     * @return the bulkVersionSaves
     */
    public int getBulkVersionSaves()
    {
        return bulkVersionSaves;
    }

    /**
     * Set the number of concept/versions to be added to a configuration at a time.
     * 
     * @param bulkVersionSaves the bulkVersionSaves to set
     */
    public void setBulkVersionSaves(int bulkVersionSaves)
    {
        this.bulkVersionSaves = bulkVersionSaves;
    }

    /**
     * Get the cap on the number of threds in the thread pool.
     * 
     * @return the threadCap
     */
    public int getThreadCap()
    {
        return threadCap;
    }

    /**
     * Set the cap on the number of threds in the thread pool.
     * 
     * @param threadCap the threadCap to set
     */
    public void setThreadCap(int threadCap)
    {
        this.threadCap = threadCap;
    }

    /**
     * Generate a set of configurations and version information according to the number of root
     * concepts/configurations, the depth of the hierarchy to create, and the number of concept and
     * version data to add to the configurations in a hierarchy.
     * 
     * @throws InterruptedException exception
     */
    public void testGenerateEnterpriseConfigurationData() throws InterruptedException
    {
        // There is one runnable per root, and each one touches only names built from its own root
        // number.
        List<ITransactionRunnable<Object>> runnables = new ArrayList<ITransactionRunnable<Object>>(rootConfigurations);
        for(int configuration = 0; configuration < rootConfigurations; configuration++)
        {
            ITransactionRunnable<Object> generationRunnable = createGenerationRunnable(configuration);
            runnables.add(generationRunnable);
        }

        // executionCounter is raised by the number of runnables here and again by 1 inside each
        // runnable when it finishes.
        getCounterService().incrementCounter(executionCounter, runnables.size());

        boolean completed = executeRunnables(runnables, threadCap);

        if(!completed)
        {
            fail("Not all generation threads completed successfully"); //$NON-NLS-1$
        }
    }

    /**
     * Create an {@link ITransactionRunnable} for execution that creates a set of configurations in
     * a given root-concept grouping. Keeping things within a root-concept grouping will prevent
     * contention between thread execution. The number of concepts and hierarchy levels created is
     * controlled by the available fields in this test's instance.
     * 
     * @param configuration int number representing the configuration number for data gen
     * @return {@link ITransactionRunnable} to execute to generate a hierarchy of data with versions
     *         added.
     */
    public ITransactionRunnable<Object> createGenerationRunnable(final int configuration)
    {
        final ICounterService counterService = getCounterService();

        ITransactionRunnable<Object> generateHierarchy = new ITransactionRunnable<Object>()
        {
            public Object run() throws TeamRepositoryException
            {
                boolean created = false;
                // The depth runs from 0 to hierarchyDepth-1, which is the same range
                // rand.nextInt(hierarchyDepth) draws from in the read test.
                for(int depth = 0; depth <= hierarchyDepth - 1; depth++)
                {
                    String configName = getConfigurationNameForLocation(configuration, depth, false);
                    boolean exists = getConfigurationService().doesConfigurationExist(configName);

                    // Versions are added only when the workspace did not exist, so rerunning the
                    // test does not add the data twice.
                    if(!exists)
                    {
                        created = createPossiblyExistingConfiguration(configName, null,
                                IVVCConfigurationCacheService.CONFIG_TYPE_WORKSPACE);
                        if(created)
                        {
                            counterService.incrementCounter(workspaceCounter, 1);
                        }
                        try
                        {
                            addVersionsToConfiguration(configuration, depth, configName);
                        }
                        catch(InterruptedException e)
                        {
                            throw new TeamRepositoryException(e);
                        }
                    }

                    // depth never reaches hierarchyDepth inside the loop, so every depth gets a
                    // snapshot whose parent is that depth's workspace.
                    if(depth != hierarchyDepth)
                    {
                        // The snapshot is taken after the versions are added, so it includes them.
                        String snapshotName = getConfigurationNameForLocation(configuration, depth, true);
                        created = createPossiblyExistingConfiguration(snapshotName, configName,
                                IVVCConfigurationCacheService.CONFIG_TYPE_SNAPSHOT);
                        if(created)
                        {
                            counterService.incrementCounter(snapshotCounter, 1);
                        }
                    }
                }
                getCounterService().incrementCounter(executionCounter, 1);
                return null;
            }
        };

        return generateHierarchy;
    }

    /**
     * Create a configuration if it does not already exist. Return whether it was created.
     * 
     * @param configId ID of the configuration to create
     * @param parentId ID of the configuration to inherit from
     * @param ccFlag Transient/snapshot/workspace
     * @return boolean true if it was created
     * @throws TeamRepositoryException thrown if any problems
     */
    private boolean createPossiblyExistingConfiguration(String configId, String parentId, String ccFlag)
            throws TeamRepositoryException
    {
        boolean created = false;
        IVVCConfigurationCacheService configService = getConfigurationService();
        boolean exists = configService.doesConfigurationExist(configId);
        // Checking and then creating are two separate calls. Unique names per root keep concurrent
        // runnables from racing on the same id.
        if(!exists)
        {
            configService.createConfiguration(configId, parentId, ccFlag);
            created = true;
        }
        return created;
    }

    /**
     * Add versions to a configuration
     * 
     * @param configuration
     * @param depth
     * @param configName
     * @throws TeamRepositoryException
     * @throws InterruptedException
     */
    private void addVersionsToConfiguration(int configuration, int depth, String configName)
            throws TeamRepositoryException, InterruptedException
    {
        IVVCConfigurationCacheService configService = getConfigurationService();
        ICounterService counterService = getCounterService();
        Map<String, IVVCConfigurationCacheService.VersionAndStorage> addedVersions = new HashMap<String, IVVCConfigurationCacheService.VersionAndStorage>(1);

        for(int newConcept = 0; newConcept < numberOfConcepts; newConcept++)
        {
            // In update mode, concepts are counted only at depth 0, because deeper levels reuse
            // the depth-0 concept names.
            if(!updateConcepts || depth == 0)
            {
                getCounterService().incrementCounter(conceptCounter, 1);
            }

            // In update mode, depth 0 is used in the name, so every level versions the same
            // concepts.
            String newConceptName = getConceptNameForLocation(configuration, (updateConcepts ? 0 : depth), newConcept);
            String newVersionName = getVersionNameForLocation(configName, newConceptName, newConcept);

            addedVersions.put(newConceptName, getVS(newVersionName));
            counterService.incrementCounter(versionCounter, 1);

            // A batch is flushed once it holds bulkVersionSaves+1 entries. With the defaults, 5000
            // concepts give 24 flushes of 201 and then a final 176.
            if(addedVersions.size() > bulkVersionSaves)
            {
                configService.updateConfiguration(configName, addedVersions, null);

                // There is a 100 ms pause after each batch write, and an interrupt here becomes a
                // TeamRepositoryException in the caller.
                Thread.sleep(100);
                addedVersions.clear();
            }
        }

        // This writes what is left below the batch threshold and skips the call when nothing is
        // left.
        if(addedVersions.size() > 0)
        {
            configService.updateConfiguration(configName, addedVersions, null);
        }
    }

    /**
     * Execute the set of {@link ITransactionRunnable} in a thread pool with the given thread cap.
     * 
     * @param runnables {@link List} of {@link ITransactionRunnable} to execute
     * @param threadPoolSize size of the thread pool.
     * @return boolean true if everything executed correctly, false otherwise
     * @throws InterruptedException thrown if submission of threads is interrupted
     */
    private boolean executeRunnables(List<ITransactionRunnable<Object>> runnables, int threadPoolSize)
            throws InterruptedException
    {
        final List<Throwable> failures = Collections.synchronizedList(new ArrayList<Throwable>(1));

        // The queue is bounded by the runnable count, so it never rejects a task submitted here.
        BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>(runnables.size());
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threadPoolSize, threadPoolSize, 60, TimeUnit.SECONDS,
                queue);

        final List<Object> runnableReturns = Collections.synchronizedList(new LinkedList<Object>());

        for(ITransactionRunnable<Object> runnable : runnables)
        {
            final ITransactionRunnable<Object> theRunnable = runnable;
            executor.submit(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // Each task runs as admin. Its result or its throwable goes into the
                        // shared lists from the pool threads.
                        runnableReturns.add(TeamServiceContext.runAsAdmin(theRunnable));
                    }
                    catch(Throwable e)
                    {
                        failures.add(e);
                    }
                }
            });
        }

        runnables = null;

        executor.shutdown();
        // On a timeout the results are not read, because tasks may still be running.
        if(!executor.awaitTermination(GENERATION_TIMEOUT, TimeUnit.SECONDS))
        {
            return false;
        }

        boolean result = true;

        // Any one failure makes the result false. Only the first stack trace is printed.
        for(Throwable failure : failures)
        {
            failure.printStackTrace();
            result = false;
            break;
        }

        if(runnableReturns.size() > 0)
        {
            long avgTime = 0;
            long maxTime = 0;
            long minTime = 100000;
            for(Object obj : runnableReturns)
            {
                // Generation runnables return null, so they add no timing data but still count in
                // the divisor below.
                if(obj == null)
                {
                    continue;
                }

                ReadTimeData data = (ReadTimeData)obj;
                avgTime += data.avgReadTime;
                if(data.maxReadTime > maxTime)
                {
                    maxTime = data.maxReadTime;
                }
                if(data.minReadTime < minTime)
                {
                    minTime = data.minReadTime;
                }
            }

            // The sum of per-runnable averages is divided by the count of all returns, including
            // the null ones.
            avgTime /= runnableReturns.size();
            System.out.println("Max time: " + maxTime); //$NON-NLS-1$
            System.out.println("Min time: " + minTime); //$NON-NLS-1$
            System.out.println("Avg time: " + avgTime); //$NON-NLS-1$
        }
        return result;
    }

    /**
     * The test should get people warmed up before running contentious read testing.
     * 
     * @throws InterruptedException exception if thread sleeps are interrupted.
     */
    public void testWarmupReadTest() throws InterruptedException
    {
        runReadThreads(warmupThreads);
    }

    /**
     * Run a threaded test reading random data with the assumption that data has already been
     * generated with this test's generator.
     * 
     * @throws InterruptedException exception if thread sleeps are interrupted.
     */
    public void testRandomReadPerformance() throws InterruptedException
    {
        runReadThreads(readThreadCount);
    }

    /**
     * Runs the threaded read test that pulls data using random method calls.
     * 
     * @param threadCount int indicating the number of threads to execute reads
     * @throws InterruptedException exception if reads are interrupted.
     */
    public void runReadThreads(int threadCount) throws InterruptedException
    {
        List<ITransactionRunnable<Object>> runnables = new ArrayList<ITransactionRunnable<Object>>(threadCount);
        for(int configuration = 0; configuration < threadCount; configuration++)
        {
            ITransactionRunnable<Object> generationRunnable = createRandomReadRunnable(readLoops);
            runnables.add(generationRunnable);
        }

        boolean completed = executeRunnables(runnables, threadCount);

        if(!completed)
        {
            fail("Runnables failed to execute"); //$NON-NLS-1$
        }
    }

    /**
     * Class to deliver timing data.
     *
     */
    public static class ReadTimeData
    {
        public long avgReadTime;

        public long minReadTime;

        public long maxReadTime;
    }

    /**
     * Method to produce transactional runnables used in testing reads.
     * 
     * @param readTimes int number of times the runnable should do reads.
     * @return {@link ITransactionRunnable}
     */
    public ITransactionRunnable<Object> createRandomReadRunnable(final int readTimes)
    {
        ITransactionRunnable<Object> readRunnable = new ITransactionRunnable<Object>()
        {
            public Object run() throws TeamRepositoryException
            {
                long maxTime = 0;
                long minTime = 10000;
                long avgTime = 0;

                Random rand = new Random();
                for(int index = 0; index < readTimes; index++)
                {
                    // The depth and root ranges must match how the data was generated. Otherwise
                    // the chosen configuration may not exist and the read is skipped.
                    int randomConfigDepth = rand.nextInt(hierarchyDepth);
                    int randomRoot = rand.nextInt(rootConfigurations);
                    // This picks a snapshot or a workspace with equal odds.
                    int baseline = rand.nextInt(2);

                    String randomConfig = getConfigurationNameForLocation(randomRoot, randomConfigDepth,
                            baseline == 1);

                    if(!getConfigurationService().doesConfigurationExist(randomConfig))
                    {
                        System.out.println("config does not exist: " + randomConfig); //$NON-NLS-1$
                        continue;
                    }

                    List<String> conceptList = new ArrayList<String>(conceptsPerCall);
                    for(int conceptNum = 0; conceptNum < conceptsPerCall; conceptNum++)
                    {
                        int randomConcept = rand.nextInt(numberOfConcepts);
                        // The concept names mirror addVersionsToConfiguration, including using
                        // depth 0 in update mode, so the reads target concepts that exist.
                        String concept = getConceptNameForLocation(randomRoot, (updateConcepts ? 0 : randomConfigDepth),
                                randomConcept);
                        conceptList.add(concept);
                    }

                    long startTime = System.currentTimeMillis();
                    getConfigurationService().getVersionsInConfiguration(randomConfig, conceptList);
                    long endTime = System.currentTimeMillis();
                    long totalTime = endTime - startTime;
                    if(totalTime > maxTime)
                    {
                        maxTime = totalTime;
                    }
                    if(totalTime < minTime)
                    {
                        minTime = totalTime;
                    }
                    avgTime += totalTime;
                }

                // Skipped reads still count in readTimes, so the average is diluted when
                // configurations are missing.
                avgTime /= readTimes;

                ReadTimeData returnData = new ReadTimeData();
                returnData.avgReadTime = avgTime;
                returnData.maxReadTime = maxTime;
                returnData.minReadTime = minTime;
                return returnData;
            }
        };

        return readRunnable;
    }

}
