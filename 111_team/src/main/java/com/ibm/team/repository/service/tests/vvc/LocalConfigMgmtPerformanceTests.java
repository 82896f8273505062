/*
 * Performance tests that build streams, baselines, dependencies and change sets through the local
 * and internal configuration management services, time the service calls with
 * System.currentTimeMillis, print the timings and assert on the results. Data generation is
 * layered: addBulkUniqueConcepts commits one batch of new concepts to a configuration,
 * createConfigDependencies builds a tree of dependency streams under it, and createConfigHierarchy
 * chains child streams from baselines while collecting every created id and version into
 * caller-owned collections. Test work is packaged as ITransactionRunnable instances. The tests
 * either run these directly in the test thread or hand them to executeRunnables, which runs each
 * one on its own thread as admin. The timed updates inside the runnables go through
 * updateConfiguration, which sleeps before and after each update, so those timings include that
 * delay.
 */
package com.ibm.team.repository.service.tests.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.vvc.VersionInfoInternal;
import com.ibm.team.repository.service.internal.vvc.vvcmodel.ChangeSet;
import com.ibm.team.repository.service.vvc.IQueryFilterExecutor;
import com.ibm.team.repository.service.vvc.IVersionInfo;
import com.ibm.team.repository.service.vvc.VersionInfo;
import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

@SuppressWarnings("nls")
public class LocalConfigMgmtPerformanceTests extends AbstractVVCServiceTest {

    public LocalConfigMgmtPerformanceTests(String name) {
        super(name);
    }
    
    /**
     * Generates noOfConcepts new concept names, maps each to a VersionInfo whose two arguments are
     * the same generated version name, and commits them all in a single updateConfiguration call
     * with no removals. The committed map is returned so callers can merge it into their own
     * record of what exists. With noOfConcepts 0 the update is still issued, with an empty map.
     */
    protected Map<String, IVersionInfo> addBulkUniqueConcepts(String configurationId, int noOfConcepts) throws TeamRepositoryException {
        Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
        for (int x = 0; x < noOfConcepts; x++) {
            String newConcept = getUniqueName(getName() + x + "_concept");
            String newVersion = getUniqueName(getName() + x + "_version");
            addedVersions.put(newConcept, new VersionInfo(newVersion, newVersion));
        }
        getLocalConfigurationMgmtService().updateConfiguration(configurationId, 
                "Adding bulk versions: " + configurationId, addedVersions, null, null);
        return addedVersions;
    }
    
    /**
     * Creates numberOfDependencies new root streams, each in its own new component and filled with
     * numberOfConceptsInEachConfig concepts. It attaches them all as dependencies of
     * parentConfigId, then recurses into each new stream with the depth reduced by one. Depth 0
     * still builds one level, so depth d yields d+1 levels. For example, with 2 dependencies and
     * depth 1 the parent gets 2 streams and each of those gets 2 more, 6 in all. Depth must start
     * at zero or more.
     */
    protected void createConfigDependencies(String parentConfigId, ArrayList<String> configIds, int numberOfConceptsInEachConfig, 
            int numberOfDependencies, int depthOfDependencies, Map<String, IVersionInfo> addedVersions) throws TeamRepositoryException {
        
        // Only this level's streams are tracked here; deeper levels reach configIds through the
        // recursive calls but are never linked to parentConfigId directly.
        List<String> dependencyIds = new ArrayList<String>(1);
        for (int dependencyIndex = 0; dependencyIndex < numberOfDependencies; dependencyIndex++) {
            String rootComponentName = getUniqueName(getName() + "_component");
            String rootComponent = getLocalConfigurationMgmtService().createComponent(rootComponentName, rootComponentName, null);
            
            String configName = getUniqueName(getName() + dependencyIndex + "_Dependency");
            String configId = getLocalConfigurationMgmtService().createRootStream(rootComponent, configName, configName);
            configIds.add(configId);
            dependencyIds.add(configId);
           
            addedVersions.putAll(addBulkUniqueConcepts(configId, numberOfConceptsInEachConfig));
        }
        
        // With numberOfDependencies 0 the list stays empty, so nothing is linked or asserted and
        // the recursion ends whatever the depth.
        if (!dependencyIds.isEmpty()) {
            for (String dependency : dependencyIds) {
                getLocalConfigurationMgmtService().addDependency(parentConfigId, dependency);
            }
            
            // The count read back is the parent's whole dependency set, so this assertion holds
            // only when the parent had no dependencies before this call.
            Collection<String> committedDependencies = getLocalConfigurationMgmtService().getDependencies(parentConfigId);
            assertTrue(committedDependencies.size() == dependencyIds.size());
            
            // Returning only after the links are made is what makes depth 0 mean one level rather
            // than none.
            if (depthOfDependencies == 0) {
                return;
            }
            for (String dependency : dependencyIds) {
                createConfigDependencies(dependency, configIds, numberOfConceptsInEachConfig, numberOfDependencies, depthOfDependencies - 1, addedVersions);
            }
        }
    }
    
    /**
     * For a null parent this builds a root workspace; otherwise it takes a baseline of the parent
     * and creates a stream from it. It then fills that stream with concepts, attaches a dependency
     * tree, and chains numberOfChildWorkspaces children, each built from the one before. Children
     * are built with a child count of 0, so the result is a single line of streams, and the
     * deepest one is returned. In testSearchManyThreadsManyConceptAndManyConfig (1 dependency,
     * depth 1, 10 children) the root level adds 3 ids and each child level adds 4 (baseline,
     * stream, 2 dependency streams), 43 ids in total.
     */
    protected String createConfigHierarchy(String parentConfigId, ArrayList<String> configIds, int numberOfConceptsInEachConfig,
            int numberOfDependencies, int depthOfDependencies, int numberOfChildWorkspaces, Map<String, IVersionInfo> addedVersions) throws TeamRepositoryException {
        
        String parent = null;
        // A null parent marks the top of the hierarchy, which needs its own component and root
        // stream; baselines can only be taken from an existing configuration.
        if (parentConfigId == null) {
            String rootComponentName = getUniqueName(getName() + "_component");
            String rootComponent = getLocalConfigurationMgmtService().createComponent(rootComponentName, rootComponentName, null);
            
            String configName = getUniqueName(getName() + "_rootWorkspace");
            String configId = getLocalConfigurationMgmtService().createRootStream(rootComponent, configName, configName);
            configIds.add(configId);
            parent = configId;
        } else {
            String configName = getUniqueName(getName() + "_childSnap");
            // The baseline id is recorded in configIds too, but concepts are only added to the
            // stream created from it.
            String baselineId = getLocalConfigurationMgmtService().createBaseline(parentConfigId, configName, configName);
            configIds.add(baselineId);
            
            String childConfig = getUniqueName(getName() + "_childWorkspace");
            String newStreamId = getLocalConfigurationMgmtService().createStreamFromBaseline(baselineId, childConfig, childConfig);
            configIds.add(newStreamId);
            parent = newStreamId;
        }
        
        // The new stream gets its own batch here, and each dependency stream gets a separate batch
        // inside createConfigDependencies; all of them accumulate in the caller's addedVersions.
        Map<String, IVersionInfo> newCreations = addBulkUniqueConcepts(parent, numberOfConceptsInEachConfig);
        addedVersions.putAll(newCreations);
        
        createConfigDependencies(parent, configIds, numberOfConceptsInEachConfig, numberOfDependencies, depthOfDependencies, addedVersions);
        
        // parentId advances on every pass, so child c is branched from child c-1 rather than from
        // the top stream; with 0 children the loop is skipped.
        String parentId = parent;
        for (int c = 0; c < numberOfChildWorkspaces; c++) {
            parentId = createConfigHierarchy(parentId, configIds, numberOfConceptsInEachConfig, numberOfDependencies, depthOfDependencies, 0, addedVersions);
        }
        
        return parentId; //if we do not generate any child workspaces, the parent id will be returned
    }

    /**
     * Builds one hierarchy per thread (numberOfThreads is 1 here) and times the data generation.
     * It then runs numberOfSearchAttempts scope checks and version lookups against that
     * hierarchy's deepest workspace, each runnable on its own thread through executeRunnables.
     */
    public void testSearchManyThreadsManyConceptAndManyConfig() throws TeamRepositoryException {
        int numberOfConceptsInEachConfig = 50;
        int numberOfThreads = 1;
        
        
        int numberOfDependencies = 1;
        int numberOfChildWorkspaces = 10;
        int numberOfSearchAttempts = 10;
        int depthOfDependencies = 1;

        List<ITransactionRunnable<Object>> runnables = new ArrayList<ITransactionRunnable<Object>>(1);
        for (int y = 0; y < numberOfThreads; y++) {
            // configurationIds holds only the searched workspace and becomes the scope given to
            // the query executor. configIds collects every created id and is used here only for
            // the printed count.
            ArrayList<String> configurationIds = new ArrayList<String>(1);
            Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
            ArrayList<String> configIds = new ArrayList<String>(1);    
            
            // The measured span covers the whole recursive generation, including every component,
            // baseline, stream and bulk update.
            long start = System.currentTimeMillis();
            String workspaceToSearch = createConfigHierarchy(null, configIds, numberOfConceptsInEachConfig,
                    numberOfDependencies, depthOfDependencies, numberOfChildWorkspaces, addedVersions);
            long end = System.currentTimeMillis() - start;
            
            System.out.println("Number of configurations created for thread " + y + " is "  + configIds.size());
            System.out.println("Time taken for data generation for thread " + y + " is " + end + " millisecs");
            
            configurationIds.add(workspaceToSearch);
            runnables.add(createSearchRunnable(configurationIds, addedVersions, workspaceToSearch, numberOfSearchAttempts));
        }
        // The result is false if any runnable threw, including a failed assertion inside the
        // search loop, since it is caught as a Throwable on the worker thread.
        assertTrue(executeRunnables(runnables));
    }
    
    /**
     * Creates numberOfChangeSetsToCreate change sets on streamId through
     * internalUpdateConfiguration and returns their ids in creation order. The first change set
     * adds every initial concept. Each later one gives numberOfRandomConceptsToUpdate distinct,
     * randomly picked initial concepts a new version. Only the service calls are timed, and the
     * total is printed, not returned.
     */
    private List<String> createChangeSets(String streamId, int numberOfChangeSetsToCreate, int numberOfInitialConceptsInSourceStream,
            int numberOfRandomConceptsToUpdate) throws TeamRepositoryException {
        List<String> sourceChangeSets = new ArrayList<String>(1);
        // The initial names are generated once, so every later change set updates concepts
        // introduced by the first one instead of adding new ones.
        Map<String, IVersionInfo> initialAddedVersions = new HashMap<String, IVersionInfo>(1);
        //add initial versions
        for (int x = 0; x < numberOfInitialConceptsInSourceStream; x++) {
            String newConcept = getUniqueName(getName() + x + "_concept");
            String newVersion = getUniqueName(getName() + x + "_version");
            initialAddedVersions.put(newConcept, new VersionInfo(newVersion, newVersion));
        }
        
        long totalTimeToCreateChangeSets = 0;
        for (int y = 0; y < numberOfChangeSetsToCreate; y++) {
            Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
            // y == 0 is the seeding change set, which reuses the initial map as its content; all
            // later iterations take the random-update branch.
            if (y != 0) {
                //add random versions
                ArrayList<String> concepts = new ArrayList<String>();
                // Copying the keys into a list allows index-based random picks; HashMap key order
                // is unspecified, which does not matter here because the picks are random.
                concepts.addAll(initialAddedVersions.keySet());
                addedVersions.clear();
                int counter = 0;
                for (int z = 0; z < numberOfRandomConceptsToUpdate; z++) {
                    // nextInt(n - 1) draws indices 0 to n - 2, giving n - 1 candidates; with 50
                    // initial concepts there are 49 candidates for 10 picks. The redraw loop below
                    // repeats until the concept is new to this change set, so the requested count
                    // must not exceed n - 1 or the loop never ends. n must also be at least 2,
                    // because nextInt rejects a bound of 0.
                    String concept = concepts.get(new Random().nextInt(numberOfInitialConceptsInSourceStream - 1));
                    //first random
                    while (concept != null && addedVersions.containsKey(concept)) {
                        concept = concepts.get(new Random().nextInt(numberOfInitialConceptsInSourceStream - 1));
                    }
                    // counter restarts at 0 for each change set, so the name prefixes repeat
                    // across change sets and any difference between the names comes from
                    // getUniqueName.
                    String newVersion = getUniqueName(getName() + counter + "_updatedVersion");
                    counter++;
                    addedVersions.put(concept, new VersionInfo(newVersion, newVersion));
                }
               
                // Only the service call is timed; building the map and the random picks are
                // excluded from the total.
                long start = System.currentTimeMillis();
                String changeSet = getInternalConfigurationMgmtService().internalUpdateConfiguration(streamId,
                        addedVersions, null, null, "Updating new versions for " + streamId);
                totalTimeToCreateChangeSets += (System.currentTimeMillis() - start);
                sourceChangeSets.add(changeSet);
            } else {
                //add initial versions for the first changeset
                addedVersions.putAll(initialAddedVersions);

                long start = System.currentTimeMillis();
                String changeSet = getInternalConfigurationMgmtService().internalUpdateConfiguration(streamId,
                        addedVersions, null, null, "Adding new versions for " + streamId);
                totalTimeToCreateChangeSets += (System.currentTimeMillis() - start);
                sourceChangeSets.add(changeSet);
            }
        }
        
        System.out.println("Time taken to generate " + numberOfChangeSetsToCreate + " changesets is (ms) " + totalTimeToCreateChangeSets);
        return sourceChangeSets;
    }

    /**
     * Seeds two independent streams with 1000 change sets each. It then makes 250 randomly chosen
     * source change sets, plus all their dependencies, available in the target through one
     * delivery session update. For two iterations it then times the outgoing and incoming delta
     * calculations, the dependency closure of the outgoing change sets, and the versions those
     * change sets contain.
     */
    public void testCalculateDeltaChangeSetsBetweenStreams() throws TeamRepositoryException {
        int numberOfInitialConceptsInSourceStream = 50;
        int numberOfRandomConceptsToUpdate = 10;
        int numberOfChangeSetsToCreate = 1000;
        int numberOfChangeSetsToBeAvailableInTarget = 250;
        int numberOfIterations = 2;
        
        System.out.println("Number of initial concepts in source stream is " + numberOfInitialConceptsInSourceStream);
        System.out.println("Number of random concepts to update in source stream is " + numberOfRandomConceptsToUpdate);
        System.out.println("Number of source and target changesets to create is " + numberOfChangeSetsToCreate);
        System.out.println("Number of source changesets to be available in target is " + numberOfChangeSetsToBeAvailableInTarget);
        System.out.println("Number of iterations to calculate dependencies, delta chanegsets and changeset versions is " + numberOfIterations);
        
        String rootComponentName1 = getUniqueName(getName() + "_component1");
        String rootComponent1 = getLocalConfigurationMgmtService().createComponent(rootComponentName1, rootComponentName1, null);
        String rootStream1 = getLocalConfigurationMgmtService().createRootStream(rootComponent1, "Stream1", "Stream1");
        
        String rootComponentName2 = getUniqueName(getName() + "_component2");
        String rootComponent2 = getLocalConfigurationMgmtService().createComponent(rootComponentName2, rootComponentName2, null);
        String rootStream2 = getLocalConfigurationMgmtService().createRootStream(rootComponent2, "Stream3", "Stream2");
        
        List<String> sourceChangeSets = createChangeSets(rootStream1, numberOfChangeSetsToCreate, numberOfInitialConceptsInSourceStream,
                numberOfRandomConceptsToUpdate);
        
        // The target's own change sets only give it a history of its own; their ids are discarded.
        createChangeSets(rootStream2, numberOfChangeSetsToCreate, numberOfInitialConceptsInSourceStream,
                numberOfRandomConceptsToUpdate);
        
        List<String> targetChangeSets = new ArrayList<String>(1);
        Set<String> targetChangeSetsWithAllDependencies = new HashSet<String>(1);
        
        for (int z = 0; z < numberOfChangeSetsToBeAvailableInTarget; z++) {
            // Picks distinct source change sets with the same redraw-until-new approach as
            // createChangeSets. Candidates are indices 0 to size - 2, so 999 of the 1000 ids, and
            // the 250 requested must stay within that.
            String changeSetId = sourceChangeSets.get(new Random().nextInt(sourceChangeSets.size() - 1));
            //first random
            while (changeSetId != null && targetChangeSets.contains(changeSetId)) {
                changeSetId = sourceChangeSets.get(new Random().nextInt(sourceChangeSets.size() - 1));
            }
            targetChangeSets.add(changeSetId);
        }
        
        //delivery/deliver from source to target first
        long start;
        // start and end are reused for every measurement below; end holds an elapsed duration, not
        // a timestamp.
        long end;
       
        start = System.currentTimeMillis();
        // The result maps to collections of ChangeSet objects; only their ids are used, flattened
        // into one list below.
        Map<String, Collection<ChangeSet>> info = 
            getInternalConfigurationMgmtService().getAllChangeSetDependencies(targetChangeSets, true);
        end = System.currentTimeMillis() - start;
        System.out.println("Time to calculate all changeset dependencies for available changesets( " + targetChangeSets.size() + " ) is(ms) " + end);
        
        // Merges every dependency collection into one duplicate-free id list; this runs outside
        // the timed span, so it does not affect the printed figure.
        ArrayList<String> uniqueChangeSetIds = new ArrayList<String>();
        for (Map.Entry<String, Collection<ChangeSet>> entry : info.entrySet()) {
            Collection<ChangeSet> value = entry.getValue();
            for (ChangeSet changeSet : value) {
                if (!uniqueChangeSetIds.contains(changeSet.getId())) {
                    uniqueChangeSetIds.add(changeSet.getId());
                }
            }
        }
        
        System.out.println("Total dependencies calculated for target changesets is " + uniqueChangeSetIds.size());
        
        // The set merges the chosen change sets with their dependencies, so an id present in both
        // is delivered only once.
        targetChangeSetsWithAllDependencies.addAll(targetChangeSets);
        targetChangeSetsWithAllDependencies.addAll(uniqueChangeSetIds);
        
        //deliver the changesets and their dependencies to the target
        ArrayList<IChangeSetHandle> deliverChangeSetHandles = new ArrayList<IChangeSetHandle>(1);
        // Each id is turned into a handle before the single delivery call to rootStream2.
        for (String id : targetChangeSetsWithAllDependencies) {
            deliverChangeSetHandles.add(getInternalConfigurationMgmtService().getInternalChangeSet(id));
        }
        // Delivery happens once, outside the loop, and the loop below makes no updates of its own,
        // so every iteration runs against the same stream contents.
        getInternalConfigurationMgmtService().handleDeliverySessionUpdates(deliverChangeSetHandles, rootStream2);
        System.out
            .println("Total changesets being initially made available in target (changesets + all dependencies) is "
                + targetChangeSetsWithAllDependencies.size());
        
        //now perform calculations
        for (int n = 0; n < numberOfIterations; n++) {
            // Each iteration repeats the same four calls with the same inputs, so the printed
            // figures show how repeated runs differ in time.
            System.out.println("Starting iteration " + n + " *******************************");

            start = System.currentTimeMillis();
            // The source-to-target delta is reported as outgoing and the reverse as incoming; only
            // the outgoing ids feed the later steps.
            Collection<ChangeSet> outgoingChangeSets = getInternalConfigurationMgmtService().
                calculateDeltaChangeSetsBetweenStreams(rootStream1, rootStream2);
            end = System.currentTimeMillis() - start;
            System.out.println("Number of outgoing changesets is " + outgoingChangeSets.size());
            System.out
                .println("Time to calculate all outgoingChangeSets from source to target is(ms) " + end);

            start = System.currentTimeMillis();
            Collection<ChangeSet> incomingChangeSets = getInternalConfigurationMgmtService()
                .calculateDeltaChangeSetsBetweenStreams(rootStream2, rootStream1);
            end = System.currentTimeMillis() - start;
            System.out.println("Number of incoming changesets is " + incomingChangeSets.size());
            System.out
                .println("Time to calculate all incomingChangeSets from target to source is(ms) "
                    + end);
            
            ArrayList<String> outgoingChangeSetIds = new ArrayList<String>(1);
            for (ChangeSet changeSet : outgoingChangeSets) {
                outgoingChangeSetIds.add(changeSet.getId());
            }
            
            start = System.currentTimeMillis();
            info = getInternalConfigurationMgmtService().getAllChangeSetDependencies(outgoingChangeSetIds, true);
            end = System.currentTimeMillis() - start;
            System.out.println("Time to calculate all changeset dependencies for outgoing changesets( " + outgoingChangeSetIds.size() + " ) is(ms) " + end);
            
            // Rebuilt fresh for each iteration, using the same flattening as before the delivery.
            uniqueChangeSetIds = new ArrayList<String>();
            for (Map.Entry<String, Collection<ChangeSet>> entry : info.entrySet()) {
                Collection<ChangeSet> value = entry.getValue();
                for (ChangeSet changeSet : value) {
                    if (!uniqueChangeSetIds.contains(changeSet.getId())) {
                        uniqueChangeSetIds.add(changeSet.getId());
                    }
                }
            }
            
            System.out.println("Total dependencies calculated for outgoing changesets is " + uniqueChangeSetIds.size());
            
            //add the outgoingChangeSets and their dependencies to get full set for calculating the versions
            Set<String> outGoingChangeSetIds = new HashSet<String>(1);
            // Merging the outgoing change sets with their dependencies gives the versions call the
            // full set, with each id once.
            outGoingChangeSetIds.addAll(outgoingChangeSetIds);
            outGoingChangeSetIds.addAll(uniqueChangeSetIds);
            
            System.out.println("Total changesets being delivered to target (changesets + all dependencies) is " + outGoingChangeSetIds.size());
           
            start = System.currentTimeMillis();
            // Timed last, on the merged set; only the size of the returned map is reported.
            Map<String, VersionInfoInternal> sourceVersions = getInternalConfigurationMgmtService().getVersionsInChangeSet(outGoingChangeSetIds, true, true);
            end = System.currentTimeMillis() - start;
            System.out.println("Number of versions in outgoing changesets is " + sourceVersions.size());
            System.out
                .println("Time to calculate all versions in outgoing changesets is(ms) " + end);
        }
    }

    public void testUpdateOneThreadUniqueConceptAndConfig() throws TeamRepositoryException {
        // 1 thread, many versions of one concept, one configuration
        int numberOfVersions = 1000;

        // configId first serves as the stream name and is then overwritten with the id returned by
        // the service; only that id is passed on.
        String configId = getUniqueName(getName() + "_config");
        String newConcept = getUniqueName(getName() + "_concept");

        String rootComponentName = getUniqueName(getName() + "_component");
        String rootComponent = getLocalConfigurationMgmtService().createComponent(rootComponentName, rootComponentName, null);
        configId = getLocalConfigurationMgmtService().createRootStream(rootComponent, configId, configId);
        
        ITransactionRunnable<Object> runnable = createRunnable(configId, newConcept, numberOfVersions);
        // The runnable runs directly in the test thread rather than through executeRunnables. It
        // returns Boolean.TRUE on success, and a failed assertion inside it throws instead of
        // returning false.
        Boolean result = (Boolean) runnable.run();
        assertTrue(result != null && result.booleanValue());
    }

    public void testUpdateOneThreadManyConceptAndManyConfig() throws TeamRepositoryException {
        // 1 thread, many concepts, multiple configurations
        int numberOfConfigs = 5;
        // Runs in the test thread: 5 root streams in one component, each taken through the add,
        // update, read, change set and remove of 500 concepts by createBulkRunnable.
        int numberOfConcepts = 500;

        ITransactionRunnable<Object> runnable = createBulkRunnable(numberOfConfigs, numberOfConcepts);
        Boolean result = (Boolean) runnable.run();
        assertTrue(result != null && result.booleanValue());
    }

    /**
     * Pads each update with a 10 ms sleep before and after. Callers time around this method, so
     * each measured update includes about 20 ms of sleep; for example, the 1000 updates in
     * createRunnable carry about 20 seconds of it.
     */
    protected void updateConfiguration(String configurationId, Map<String, IVersionInfo> addedVersions, Collection<String> removedConcepts)
            throws TeamRepositoryException {
        //short pause before and after the update

        try {
            // Catching InterruptedException clears the thread's interrupt status, which is not
            // restored, so the update and the second sleep still run.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        
        getLocalConfigurationMgmtService().updateConfiguration(configurationId,
                "Adding new versions for " + configurationId, addedVersions, removedConcepts, null);
        
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a runnable that creates one component with numberOfConfigs root streams. For each
     * stream it adds numberOfConcepts concepts, replaces every version, reads them back, writes a
     * third set of versions into a new change set, removes the concepts from the stream, and
     * checks each step. Each printed figure is the time of one such call for that stream, because
     * the sums are reset at the start of each stream's pass.
     */
    private ITransactionRunnable<Object> createBulkRunnable(final int numberOfConfigs, final int numberOfConcepts) {
        return new ITransactionRunnable<Object>() {

            public Object run() throws TeamRepositoryException {

                // One map is reused for every batch and cleared before each refill.
                Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);
                long createsum = 0;
                long updatesum = 0;
                long getsum = 0;
                long deletesum = 0;
                long changesetCreateSum = 0;
                List<String> configurationIds = new ArrayList<String>(numberOfConfigs);

                String rootComponentName = getUniqueName(getName() + "_component");
                String rootComponent = getLocalConfigurationMgmtService().createComponent(rootComponentName, rootComponentName, null);

                // All streams are created before any timed work, so stream creation is excluded
                // from the figures.
                for (int x = 0; x < numberOfConfigs; x++) {
                    //create each config
                    String configName = getUniqueName(getName() + x);
                    String configId = getLocalConfigurationMgmtService().createRootStream(rootComponent, configName, configName);

                    configurationIds.add(configId);
                }

                for (String config : configurationIds) {
                    addedVersions.clear();
                    createsum = 0;
                    updatesum = 0;
                    getsum = 0;
                    deletesum = 0;
                    changesetCreateSum = 0;

                    for (int x = 0; x < numberOfConcepts; x++) {
                        String newConcept = getUniqueName(getName() + x + "_concept");
                        String newVersion = getUniqueName(getName() + x + "_version");

                        addedVersions.put(newConcept, new VersionInfo(newVersion, newVersion));
                    }

                    long time = System.currentTimeMillis();
                    updateConfiguration(config, addedVersions, null);
                    long expiredTime = System.currentTimeMillis();
                    createsum += (expiredTime - time);

                    // After the add, every concept must map to a non-null version; this read is
                    // not timed.
                    Map<String, IVersionInfo> getVersions =
                            getLocalConfigurationMgmtService().getVersionsInConfiguration(config, addedVersions.keySet());
                    assertTrue(getVersions.size() == numberOfConcepts && !getVersions.values().contains(null));

                    // The keys are copied because addedVersions is cleared next, while the same
                    // concepts are still updated, read, put into the change set and removed.
                    Collection<String> concepts = new ArrayList<String>();
                    concepts.addAll(addedVersions.keySet());

                    addedVersions.clear();
                    int counter = 0;
                    for (String concept : concepts) {
                        String newVersion = getUniqueName(getName() + counter + "_updatedVersion");
                        counter++;
                        addedVersions.put(concept, new VersionInfo(newVersion, newVersion));
                    }

                    time = System.currentTimeMillis();
                    // Same concepts with new versions, so this measures replacing existing
                    // versions rather than adding new ones.
                    updateConfiguration(config, addedVersions, null);
                    expiredTime = System.currentTimeMillis();
                    updatesum += (expiredTime - time);

                    time = System.currentTimeMillis();
                    getVersions = getLocalConfigurationMgmtService().getVersionsInConfiguration(config, concepts);
                    expiredTime = System.currentTimeMillis();
                    getsum += (expiredTime - time);
                    assertTrue(getVersions.size() == numberOfConcepts && !getVersions.values().contains(null));
                    
                    String changeset = getUniqueName(getName() + config + "changeset");                    
                    // The change set is created on config, and its id is then used in place of a
                    // configuration id for the update and read that follow.
                    String changeSetId = getLocalConfigurationMgmtService().createChangeSet(config, changeset, changeset);
                    
                    //test changesets with same number and concepts
                    addedVersions.clear();
                    // nullValues maps each concept to null and is used only in the final check
                    // after removal.
                    Map<String, IVersionInfo> nullValues = new HashMap<String, IVersionInfo>(1);
                    
                    counter = 0;
                    for (String concept : concepts) {
                        String newVersion = getUniqueName(getName() + counter + "_changesetVersion");
                        counter++;
                        addedVersions.put(concept, new VersionInfo(newVersion, newVersion));
                        nullValues.put(concept, null);
                    }
                    
                    time = System.currentTimeMillis();
                    updateConfiguration(changeSetId, addedVersions, null);
                    expiredTime = System.currentTimeMillis();
                    changesetCreateSum += (expiredTime - time);
                    
                    getVersions = getLocalConfigurationMgmtService().getVersionsInConfiguration(changeSetId, concepts);
                    assertTrue(getVersions.size() == numberOfConcepts && !getVersions.values().contains(null));

                    time = System.currentTimeMillis();
                    // A null added map together with a concept collection removes those concepts
                    // from the stream.
                    updateConfiguration(config, null, concepts);
                    expiredTime = System.currentTimeMillis();
                    deletesum += (expiredTime - time);
                    
                    getVersions = getLocalConfigurationMgmtService().getVersionsInConfiguration(config, concepts);
                    // After removal the map must still have one entry per concept, with null
                    // values where versions were.
                    assertTrue(getVersions.size() == numberOfConcepts && getVersions.values().containsAll(nullValues.values()));

                    System.out.println("Average taken for operations in configuration " + config);

                    System.out.println("Average taken to add " + numberOfConcepts + " resources in thread "
                        + Thread.currentThread().getId() + " is="
                            + createsum);
                    System.out.println("Average taken to update " + numberOfConcepts + " resources in thread "
                        + Thread.currentThread().getId() + " is="
                            + updatesum);
                    System.out.println("Average taken to get " + numberOfConcepts + " resources in thread "
                        + Thread.currentThread().getId() + " is="
                            + getsum);
                    System.out.println("Average taken to add " + numberOfConcepts + " resources in thread "
                        + Thread.currentThread().getId() + "for changeset is="
                            + changesetCreateSum);
                    System.out.println("Average taken to remove " + numberOfConcepts + " resources in thread "
                        + Thread.currentThread().getId() + " is="
                            + deletesum);
                    System.out.println();
                }

                return Boolean.TRUE;
            }
        };
    }

    /**
     * Starts one thread per runnable, each running its runnable through
     * TeamServiceContext.runAsAdmin, then joins them all. It returns true only if no failure was
     * recorded. Runnable return values are ignored, and any Throwable, including a failed
     * assertion, is caught on the worker thread and appended to the shared failures list. With an
     * empty list no thread starts and the result is true.
     */
    private boolean executeRunnables(final List<ITransactionRunnable<Object>> runnables) {
        final List<Throwable> failures = new ArrayList<Throwable>(1);

        final List<Thread> threads = new ArrayList<Thread>(1);

        for (int i = 0; i < runnables.size(); i++) {
            final int index = i;
            // The loop index is captured in a final local so that the anonymous Runnable can fetch
            // its own entry from the list.
            Thread thread = new Thread(new Runnable() {

                public void run() {
                    try {
                        TeamServiceContext.runAsAdmin(runnables.get(index));

                    } catch (Throwable e) {
                        failures.add(e);
                    }
                }
            });

            // Each thread starts before the next is created, so all runnables run concurrently;
            // the joins begin only after every thread has started.
            thread.start();

            threads.add(thread);
        }

        // An interrupted join is recorded as a failure too, which turns the result false.
        for (Iterator iterator = threads.iterator(); iterator.hasNext();) {
            Thread next = (Thread) iterator.next();
            try {
                next.join();
            } catch (InterruptedException e) {
                failures.add(e);
            }
        }

        boolean result = true;
        //only the first failure is reported
        Iterator iterator = failures.iterator();
        if (iterator.hasNext()) {
            Throwable failure = (Throwable) iterator.next();
            failure.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Returns a runnable that performs numberOfVersions single-concept updates on configurationId.
     * After each update it reads the concept back and requires the version just written. The
     * printed average is integer division of the summed time; for example, 25432 ms over 1000
     * versions prints 25. numberOfVersions must be positive, since it is the divisor.
     */
    private ITransactionRunnable<Object> createRunnable(final String configurationId, final String conceptName, final int numberOfVersions) {
        return new ITransactionRunnable<Object>() {

            public Object run() throws TeamRepositoryException {
                long updatesum = 0;
                Map<String, IVersionInfo> addedVersions = new HashMap<String, IVersionInfo>(1);

                for (int x = 0; x < numberOfVersions; x++) {
                    // Clearing before each put keeps the map at one entry, so each commit carries
                    // only the current version.
                    addedVersions.clear();
                    String newVersion = getUniqueName(getName() + x + "_version");
                    addedVersions.put(conceptName, new VersionInfo(newVersion, newVersion));

                    long time = System.currentTimeMillis();
                    updateConfiguration(configurationId, addedVersions, null);
                    long expiredTime = System.currentTimeMillis();
                    updatesum += (expiredTime - time);

                    // This read falls outside the timed span, so the average covers the updates
                    // alone.
                    String currentVersion = getLocalConfigurationMgmtService().getVersionInConfiguration(configurationId, conceptName);
                    assertTrue(currentVersion != null && currentVersion.equals(newVersion));
                }

                System.out.println("Average taken to update one resource in thread " + Thread.currentThread().getId()
                        + " and config " + configurationId + " is=" + (updatesum / numberOfVersions));
                System.out.println();
                return Boolean.TRUE;
            }
        };
    }

    /**
     * Returns a runnable that repeats noOfTries times: build a query filter executor for
     * configurationIds, ask it whether each generated version's storage value is in scope, and
     * read every generated concept from workspaceToSearch. The assertions expect at least one
     * version out of scope and at least one concept without a version in the workspace. The final
     * averages divide by noOfTries, which must therefore be positive.
     */
    private ITransactionRunnable<Object> createSearchRunnable(final List<String> configurationIds, 
            final Map<String, IVersionInfo> addedVersions, final String workspaceToSearch, final int noOfTries) {
        return new ITransactionRunnable<Object>() {

            public Object run() throws TeamRepositoryException {
                long getsum = 0;
                long querysum = 0;
                // The concept names and version infos are copied into lists once, before the loop,
                // so neither copy is timed.
                ArrayList<String> testConcepts = new ArrayList<String>(1);
                testConcepts.addAll(addedVersions.keySet());
                
                ArrayList<IVersionInfo> items = new ArrayList<IVersionInfo>(1);
                items.addAll(addedVersions.values());
                
                for (int x = 0; x < noOfTries; x++) {
                    ArrayList<Boolean> results = new ArrayList<Boolean>(1);
                    long time = System.currentTimeMillis();
                    // The executor is rebuilt on every try, and its construction time is added to
                    // querysum together with the scope checks.
                    IQueryFilterExecutor queryExecutor = getInternalConfigurationMgmtService().getQueryFilterExecutor(configurationIds);
                    long expiredTime = System.currentTimeMillis();
                    
                    long timeToGatherConfigsAndCaches = (expiredTime - time);
                    
                    time = System.currentTimeMillis();
                    for (IVersionInfo storage : items) {
                        // addBulkUniqueConcepts passes the same generated name as both VersionInfo
                        // arguments, so the storage value checked here is that name whichever
                        // argument it comes from.
                        boolean result = queryExecutor.checkQueryScopeFor(storage.getStorage());   
                        results.add(result);
                    }    
                    expiredTime = System.currentTimeMillis();
                    
                    long timeToRunQuery = (expiredTime - time);
                    
                    querysum += (timeToRunQuery + timeToGatherConfigsAndCaches);
                    
                    System.out.println(" Total configs to search is " + configurationIds.size());
                    System.out.println("Time for gathering relevant configs and caches is " + timeToGatherConfigsAndCaches);
                    System.out.println("Time for query for run " + x + " for " + addedVersions.size() + " in thread " + Thread.currentThread().getId()
                            + " is=" + timeToRunQuery);
                    // Passes when any version in the list is reported out of the executor's scope.
                    assertTrue(results.contains(Boolean.FALSE));
                    
                    time = System.currentTimeMillis();
                    Map<String, IVersionInfo> getVersions = getLocalConfigurationMgmtService().getVersionsInConfiguration(workspaceToSearch, testConcepts);
                    expiredTime = System.currentTimeMillis();
                    getsum += (expiredTime - time);
                    
                    System.out.println("Time for get for run " + x + " for " + testConcepts.size() + " in thread " + Thread.currentThread().getId()
                            + " is=" + (expiredTime - time));
                    // The returned map must hold an entry for every concept requested, with null
                    // for at least one of them.
                    assertTrue(getVersions.size() == testConcepts.size() && getVersions.containsValue(null));
                    
                }
                
                System.out.println("Average time query in thread " + Thread.currentThread().getId() + " and configs " + configurationIds.size()
                        + " is=" + (querysum/ noOfTries));
                System.out.println("Average taken for getting versions in thread " + Thread.currentThread().getId()
                        + " for deepest config is=" + (getsum / noOfTries));
                System.out.println();
                return Boolean.TRUE;
            }
        };
    }
}
