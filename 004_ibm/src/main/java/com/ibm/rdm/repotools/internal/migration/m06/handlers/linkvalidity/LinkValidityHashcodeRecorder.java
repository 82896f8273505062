package com.ibm.rdm.repotools.internal.migration.m06.handlers.linkvalidity;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Uninterruptibles;
import com.ibm.rdm.fronting.server.concurrent.JazzContext;
import com.ibm.rdm.fronting.server.services.types.ITypeInformationProvider;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.repotools.internal.migration.m06.handlers.types.Migration06TypeInfoProvider;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs the link validity migration in two phases:
 * Phase One: the link validity data is split into partitions and a phase one worker is submitted for each.
 *
 * Phase Two: once phase one has finished, a phase two worker is submitted for each partition. When all of them
 * have finished without errors, the migration information is saved and the output CSV file is generated.
 */
public class LinkValidityHashcodeRecorder implements ILinkValidityHashcodeRecorder 
{
    private static final char NEWLINE = '\n';
	private static final char COMMA = ',';

	private static final Log logger = LogFactory.getLog(LinkValidityHashcodeRecorder.class);
	 
	private ILinkValidityMigrationDAO linkValidityMigrationDAO;
	
	private List<LinkValidityMigrationMappingInfo> linkValidityJTSData = null;

    private LinkValidityDataLoader linkValidityDataLoader;

	/**
	 * Number of worker threads; the data is divided into this many partitions
	 */
	private int migrationWorkerThreadCount = 1;
	
	/**
	 * Runs the worker callables of both phases.
	 */
	private ExecutorService migrationExecutorService = null;
	
	private LinkValidityMigrationStatus status = LinkValidityMigrationStatus.NOT_INITIALIZED;
	
	/**
	 * Number of worker callables still running; each finishing worker decrements it
	 */
	private AtomicInteger workerThreadsActive = new AtomicInteger(0);

    /**
     * Counted down once per finished worker of the current phase; the calling thread waits on it
     * before starting phase two and before saving the results.
     */ 
	private CountDownLatch phaseCountDownLatch = new CountDownLatch(1);
	
	private boolean childFinishedErrors = false;
	
	private ITypeInformationProvider type06InfoProvider;

	private File linkValidityMigrationOutputFile;
	
	@SuppressWarnings("unused")
	private LinkValidityHashcodeRecorder()
	{
	}

	/**
	 * Constructor should be used
	 * 
	 * @param dao
	 * @param linkValidityCSVFile
	 * @param linkValidityMigrationOutputFile
	 */
	public LinkValidityHashcodeRecorder(ILinkValidityMigrationDAO dao, File linkValidityCSVFile, File linkValidityMigrationOutputFile)
	{
		this.linkValidityMigrationDAO = dao;

		this.linkValidityDataLoader = new LinkValidityDataLoader(linkValidityCSVFile);
		this.linkValidityMigrationOutputFile = linkValidityMigrationOutputFile;
		
		// All pool threads are created in this thread group.
		final ThreadGroup tg = new ThreadGroup("ValidityM-");
		
		ThreadFactory threadFactory = new ThreadFactory(){
		    @Override
		    public Thread newThread(final Runnable r) {
		        return new Thread(tg,r);
		    }
		};

			
		// The pool is sized from migrationWorkerThreadCount, which is 1, so the workers of a phase
		// run one after another on a single thread.
		migrationExecutorService = Executors.newFixedThreadPool(this.migrationWorkerThreadCount, threadFactory);
	}

	
	@Override
	public boolean loadLinkValidityData_Part1()
	{
        try
        {

            List<LinkValidityMigrationMappingInfo> linkValidityData = linkValidityDataLoader.getLinkValidityData();
            
            this.linkValidityJTSData = linkValidityData;
            
            // A null result from the loader falls through to ERROR. An empty list counts as a
            // successful load and is only logged as a warning.
            if (this.linkValidityJTSData != null)
            {
                status = LinkValidityMigrationStatus.INITIALIZED_1;
                
                if (this.linkValidityJTSData.size() == 0)
                {
                    logger.warn("There is no link validity data to migrate. Link validity migration terminating.");
                }

                return true;
            }
                
            
        }
        catch (Exception e)
        {
           logger.error("Unable to load the CSV file required by the link validity migration", e);             
        }
        
        
        status = LinkValidityMigrationStatus.ERROR;
        return false;
	}

	
	/**
	 * Now that the types have been resolved, this can be called
	 * @throws TeamRepositoryException 
	 */
	@Override
	public boolean loadLinkValidityData_Part2() throws TeamRepositoryException
	{
	    
	    // With no data there is nothing to resolve, so the status stays INITIALIZED_1 and the call
	    // still reports success.
	    if (linkValidityJTSData.size() == 0)
	    {
	        return true;
	    }
	   
	    boolean operationSuccess = 
	    JazzContext.runAsAdmin( 
	        new ITransactionRunnable<Boolean>() {
	            @Override
	            public Boolean run() throws TeamRepositoryException {

	                boolean success = false;
	                boolean versionMappingDataPopulationPassed = linkValidityMigrationDAO.determineConceptsAndVersionedResourcesURITypes(linkValidityJTSData);
	           
	                // The optimization runs after the URI types have been determined, because it
	                // relies on each entry's versionedResourcesType. It runs even when that step
	                // reports failure, and its changes happen inside the admin transaction.
	                applyBadVersionedResourceURIOptimization();

	                if (versionMappingDataPopulationPassed)
	                {
	                    status = LinkValidityMigrationStatus.INITIALIZED_2;
	                    success = true;
	                }
	                return success;
	            }
	        }
	    ); // end of jazz context block
	    
	    if (operationSuccess)
	    {
	        return operationSuccess;
	    }
	    else
	    {
	        status = LinkValidityMigrationStatus.ERROR;
	        return false;
	    }
	}


    /**
     * Groups the mapping entries by their legacy hashcode. When a group contains an entry bound to an artifact
     * version as well as entries with a bad version URI, each bad entry takes over the versioned resource
     * data of the good entry and the latest modification date of the group.
     */
    public void applyBadVersionedResourceURIOptimization() 
    {

        // 0. First put all the hashcodes into a search structure

        ArrayListMultimap<String,LinkValidityMigrationMappingInfo> hashcodeToMappingInfoMulti = ArrayListMultimap.create();
       
        for (LinkValidityMigrationMappingInfo currentMappingInfo : linkValidityJTSData)
        {
            hashcodeToMappingInfoMulti.put(currentMappingInfo.legacyHashcode, currentMappingInfo);
        }
        
        Set<String> multiMapHashKeys = hashcodeToMappingInfoMulti.keySet();
        
        for (String currentMultiHashKey : multiMapHashKeys)
        {
            List<LinkValidityMigrationMappingInfo> setWithSameHash = hashcodeToMappingInfoMulti.get(currentMultiHashKey);

            if (setWithSameHash.size() < 2)
            {
                // can't improve 1 entry!
                continue;
            }
            
            if (logger.isDebugEnabled())
            {
               StringBuilder builder = new StringBuilder(500);
               builder.append(String.format("Hashcode %s has %s versionedResource URIs. Entries are below:\n", currentMultiHashKey, setWithSameHash.size()));
               
                for (LinkValidityMigrationMappingInfo current : setWithSameHash)
                {
                    builder.append(current.toStringAbbrev());
                    builder.append("\n");
                }
                logger.debug(builder.toString());
            }  
 
            LinkValidityMigrationMappingInfo[] setWithSameHashArr = setWithSameHash.toArray(new LinkValidityMigrationMappingInfo[0]);
          
            LinkValidityMigrationMappingInfo youngestAssertionInfo = null;
            LinkValidityMigrationMappingInfo aGoodAssertionInfo = null;
            
            boolean oneIsCase2Good = false;
            boolean oneIsCase3Bad = false;
            
            List<LinkValidityMigrationMappingInfo> membersWithBadURICase3 = new ArrayList<LinkValidityMigrationMappingInfo>();

            for (int i = 0; i < setWithSameHashArr.length; i++)
            {
                LinkValidityMigrationMappingInfo current = setWithSameHashArr[i];
                
                // track the most recently modified entry of the group
                if (youngestAssertionInfo == null)
                {
                    youngestAssertionInfo = setWithSameHashArr[i]; // initial pass
                }
                else if (current.legacyModified.after(youngestAssertionInfo.legacyModified))
                {
                    youngestAssertionInfo = current;
                }
                
                // has an add'l binding been seen with a good versionedResource URL?
                if (current.versionedResourcesLegacyURIInfo.versionedResourcesType 
                        == VERSIONED_RESOURCES_URI_TYPE.BINDING_BOUND_ARTIFACT_VERSION)
                {
                    // If several entries in the group are bound artifact versions, the last one in
                    // list order becomes the source that bad entries copy from.
                    aGoodAssertionInfo = current;
                    oneIsCase2Good = true;
                }
                else if (current.versionedResourcesLegacyURIInfo.versionedResourcesType 
                        == VERSIONED_RESOURCES_URI_TYPE.BINDING_VERSION_BAD)
                {
                    oneIsCase3Bad = true;
                    membersWithBadURICase3.add(current);
                }
            }
            
            // Entries are changed only when the group has both a bound artifact version and at
            // least one bad version URI. Groups with only good entries, or only bad ones, are left
            // as they are.
            if (oneIsCase2Good && oneIsCase3Bad)
            {
              if (logger.isDebugEnabled())
              {
                logger.debug(String.format("Optimization case detected for %s entries with hashcode %s; Change Details Follow: \n",
                    membersWithBadURICase3.size(), currentMultiHashKey));
              }
              
              int index = 0;
              
              for (LinkValidityMigrationMappingInfo currentBadMappingInfo : membersWithBadURICase3)
              {
                  String newLine = "\n";
                  
                  // The newline is left off after the last changed entry, so that the debug output
                  // does not end with a blank line.
                  if (index == membersWithBadURICase3.size() - 1)
                  {
                      newLine = "";
                  }
                  
                  String from = "";
                  
                  if (logger.isDebugEnabled())
                  {
                      from = currentBadMappingInfo.toStringAbbrev(); // the abbreviated form keeps the debug output short
                  }
                  
                  // re-point the bad entry at the versioned resource of the good entry
                  
                  currentBadMappingInfo.versionedResourcesLegacyURIInfo.versionedResourcesType = VERSIONED_RESOURCES_URI_TYPE.BINDING_BOUND_ARTIFACT_VERSION;
                  
                  currentBadMappingInfo.legacyVersionedResourceURL = aGoodAssertionInfo.legacyVersionedResourceURL;
                  
                  // use the latest modification date of the group
                  currentBadMappingInfo.legacyModified = youngestAssertionInfo.legacyModified; 
                  
                  currentBadMappingInfo.versionedResourcesLegacyURIInfo.coreArtifactConceptURI = aGoodAssertionInfo.versionedResourcesLegacyURIInfo.coreArtifactConceptURI;
                  currentBadMappingInfo.versionedResourcesLegacyURIInfo.coreArtifactVersionURI = aGoodAssertionInfo.versionedResourcesLegacyURIInfo.coreArtifactVersionURI;
                  currentBadMappingInfo.versionedResourcesLegacyURIInfo.coreArtifactResourceType = aGoodAssertionInfo.versionedResourcesLegacyURIInfo.coreArtifactResourceType;
                  currentBadMappingInfo.versionedResourcesLegacyURIInfo.itemType = aGoodAssertionInfo.versionedResourcesLegacyURIInfo.itemType;
                  
                  // keep the first version URI, take the second one from the good entry
                  String[] newVersionURIs = new String[2];
                  // The code assumes versionURIs has at least two elements in both entries. Index
                  // 0 keeps the bad entry's own first URI, and index 1 is taken from the good
                  // entry.
                  newVersionURIs[0] = currentBadMappingInfo.versionedResourcesLegacyURIInfo.versionURIs[0];
                  newVersionURIs[1] = aGoodAssertionInfo.versionedResourcesLegacyURIInfo.versionURIs[1];
                  
                  currentBadMappingInfo.versionedResourcesLegacyURIInfo.versionURIs = newVersionURIs; 
                  
                  String to = "";
                  if (logger.isDebugEnabled())
                  {
                      to = currentBadMappingInfo.toStringAbbrev();
                  }
                  
                  if (logger.isDebugEnabled())
                  {                  
                    logger.debug(String.format("Changing From: %s; To: %s%s", from, to, newLine));
                  }
                  
                  index++;
              }
            }
        }        
    }
	
	/**
	 * Starts phase one: divides the data into partitions and submits a phase one worker for each of them.
	 * Returns without waiting for the workers to finish.
	 */
	@Override
	public boolean startLinkValidityHashcodeMigrationPhase1(ITypeInformationProvider typeInfo)
	{	    
        // Empty data returns before the phase status changes. Phase two then only writes an empty
        // output file.
        if (linkValidityJTSData.size() == 0)
        {
            return true;
        }
        
         logger.info("Starting JFS Link Validity Migration Phase One at " + System.currentTimeMillis());
         
         try
         {
             this.type06InfoProvider = new Migration06TypeInfoProvider(typeInfo, linkValidityMigrationDAO);
             
            this.linkValidityMigrationDAO.set06TypeInfoProvider(type06InfoProvider);
             
            this.updateStatus(LinkValidityMigrationStatus.PHASE_1_REQUESTED);
            
            // This check repeats the empty-data check at the top of the method and is not reached
            // with empty data.
            if (this.linkValidityJTSData.size() == 0)
            {
                logger.warn("There is no link validity data to migrate. Continuing ");
                
                return true;
            }
            
            List<List<LinkValidityMigrationMappingInfo>> workPartitions = divideDataIntoEvenPartitions();

            // The latch count must equal the number of submitted workers, because each completion
            // callback counts it down exactly once. Phase two waits on this latch and then
            // replaces it, so it has to be created before any worker is submitted.
            this.phaseCountDownLatch = new CountDownLatch(workPartitions.size());

            LinkValidityMigrationCore linkValidityMigrationCore = LinkValidityMigrationCore.getInstance();
                    
            // Set before any worker is submitted, so that it cannot overwrite the PHASE_1_FINISHED
            // recorded by a worker that finishes early.
            updateStatus(LinkValidityMigrationStatus.PHASE_1_PROCESSING);
            
            // submit some callables        
            for (List<LinkValidityMigrationMappingInfo> currentWorkPartition : workPartitions)
            {
                ILinkValidityChildWorkCallable childWorkCallable = linkValidityMigrationCore.createPhaseOneWorkerCallable(childFinishedCallback(LinkValidityPhase.PHASE_ONE), currentWorkPartition, linkValidityMigrationDAO);
                // The counter is incremented before the worker is submitted, so a worker that
                // finishes at once cannot bring it below 0; it is decremented again as each
                // worker finishes.
                workerThreadsActive.incrementAndGet();
                
                migrationExecutorService.submit(childWorkCallable);
            }
            
            return true;
         }
         catch (Exception e)
         {
             updateStatus(LinkValidityMigrationStatus.ERROR);
             logger.error("Internal error during link validity migration", e);
             return false;
         } 
	}
	
	

    /**
     * Breaks the work into evenly-divided N partitions, where N is the migration worker thread count
     */
    private List<List<LinkValidityMigrationMappingInfo>> divideDataIntoEvenPartitions()
    {
        // Ceiling division, so that at most migrationWorkerThreadCount partitions are made and no
        // entry is left over. For example, 10 entries over 3 threads gives ceil(10/3) = 4 per
        // partition, which makes partitions of 4, 4 and 2. With no entries the size would be 0,
        // which Lists.partition rejects, so callers return early on empty data before getting
        // here.
        int workPerThread = (int)Math.ceil((double) this.linkValidityJTSData.size() / this.migrationWorkerThreadCount);
        
        // Lists.partition returns consecutive views over linkValidityJTSData, not copies. Workers
        // that change an entry therefore change the same objects that are later saved and written
        // to the CSV file.
        List<List<LinkValidityMigrationMappingInfo>> workPartitions = Lists.partition(this.linkValidityJTSData, workPerThread);
        
        return workPartitions;
    }
	
	/**
	 * Waits for phase one to finish, then runs the phase two workers and waits for them. If everything succeeded,
	 * the migration information is saved and the output CSV file is generated.
	 * 
	 * @param uriToHandle
	 * @return true if the migration finished successfully
	 */
	@Override
	public boolean startLinkValidityHashcodeMigrationPhase2(IUriToModelItemHandleConverter uriToHandle) {

        if (linkValidityJTSData.size() == 0)
        {
            // still produce the (empty) output file
            generateOutputCSVFile(); 
            
            return true;
        }

         logger.info("JFS Link Validity Migration Phase Two requested to start at " + System.currentTimeMillis());
 
         this.linkValidityMigrationDAO.setUriToHandle(uriToHandle);
         
         try
         {
             // don't start operation until the latch reach zero
             Uninterruptibles.awaitUninterruptibly(this.phaseCountDownLatch);
             
             logger.info("Starting JFS Link Validity Migration Phase Two at " + System.currentTimeMillis());
             
             // don't start operation if one of the work-splitting threads has an error
             if (status != LinkValidityMigrationStatus.PHASE_1_FINISHED)
             {
                 logger.error(String.format("Link Validity Phase 2 not starting due to errors during phase 1. Status: %s", status));
                 return false;
             }
             
             List<List<LinkValidityMigrationMappingInfo>> workPartitions = divideDataIntoEvenPartitions();

             // A fresh latch for phase two. The phase one latch has already reached zero and
             // cannot be reused.
             this.phaseCountDownLatch = new CountDownLatch(workPartitions.size());
             
             for (List<LinkValidityMigrationMappingInfo> currentWorkPartition : workPartitions)
             {
                 ILinkValidityChildWorkCallable childWorkCallable = LinkValidityMigrationCore.getInstance().createPhaseTwoWorkerCallable(childFinishedCallback(LinkValidityPhase.PHASE_TWO), 
                         currentWorkPartition,
                         linkValidityMigrationDAO);
                 // incremented before the submit and decremented again as each worker finishes
                 workerThreadsActive.incrementAndGet();
                 
                 migrationExecutorService.submit(childWorkCallable);
             }
             
             // now block again for the latch
             Uninterruptibles.awaitUninterruptibly(this.phaseCountDownLatch);
             
            // don't save up data if one of the work-splitting threads has an error
             if (status != LinkValidityMigrationStatus.PHASE_2_FINISHED)
             {
                 logger.error(String.format("Link Validity Phase 2 is not updating DNG tables due to error in prior steps. Status: %s", status));
                 return false;
             }
             
             boolean tableUpdateSucceeded = linkValidityMigrationDAO.saveLinkValidityMigrationInfo(this.linkValidityJTSData);
             
             if (tableUpdateSucceeded) 
             {
               logger.info("RM Link Validity Migration Tables Populated Successfully at " + System.currentTimeMillis());
             }
             
             // if the data hasn't been saved, do NOT create a CSV file
             if (tableUpdateSucceeded == false)
             {
                 return false;
             }
             
             logger.info("Starting Link Validity CSV file generation " + System.currentTimeMillis());
             
             generateOutputCSVFile();
             
             logger.info("Finished Link Validity CSV file generation " + System.currentTimeMillis());
             
             
             logger.info("RM Link Validity Migration Finished Successfully at " + System.currentTimeMillis());
             
             return true;
         }
         catch (Exception e)
         {
             updateStatus(LinkValidityMigrationStatus.ERROR);
             logger.error("Internal error during link validity migration", e);
             return false;
         } 
    }
	
    private void generateOutputCSVFile() 
    {
            File csvOutputFile = linkValidityMigrationOutputFile;
            
            boolean isError = false;
            
            // Any earlier output is deleted, so the file contains only the rows from this run.
            if (csvOutputFile.exists())
            {
                csvOutputFile.delete(); // start fresh
            }
            
            try
            {
                if (csvOutputFile.createNewFile())
                {

                    logger.info(String.format("Created file: %s to store the link validity information", csvOutputFile));
                }
                else
                {
                    // When createNewFile returns false, the failure is only recorded. Writing
                    // still goes ahead and opens the file through FileOutputStream.
                    isError = true;
                }
            }
            catch (Exception e)
            {
                isError = true;
                // A failure to create the file is thrown as an unchecked exception. In phase two
                // this is caught and turns the status into ERROR.
                throw new RuntimeException(String.format("Failed to create file %s to store the link validity information", csvOutputFile), e);
            }
          
            long rowsCreated = 0;
            
            StringBuffer buffer = new StringBuffer(1000);

            // one row per mapping: legacy hashcode, post-migration versioned resource URL
            try (OutputStream fileOutputStream = new FileOutputStream(csvOutputFile);
                 Writer outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");)
            {
                
               try (Writer writer = new BufferedWriter(outputStreamWriter))
               {
                  // loops for data size, create buffer, output to file, clear buffer; repeat
                  for (LinkValidityMigrationMappingInfo currentMappingInfo : this.linkValidityJTSData)
                  {      
                      buffer.append(currentMappingInfo.legacyHashcode);
                      buffer.append(COMMA);
                      buffer.append(currentMappingInfo.postMigrationVersionResourceURL);
                      buffer.append(NEWLINE);
                      rowsCreated++;
                      
                      writer.write(buffer.toString());
                     
                      // The buffer is reset after each row so that each write holds exactly one
                      // row.
                      buffer.delete(0, buffer.length());
                  }                  
               } 
            }
            catch (Exception e)
            {
                isError = true;
                throw new RuntimeException("Error generating link validity file for import to JTS. Migration will terminate", e);
            }
            
            if (isError == false)
            {
                logger.info(String.format("%d link validity rows added to the CSV file", rowsCreated));
            }
                

    }


    @Override
    public LinkValidityMigrationStatus getLinkValidityMigrationStatus() {
       return this.status;
    }

    /**
     * Synchronized because both the worker callbacks and the calling thread update the status.
     * An ERROR status is never overwritten.
     * @param newStatus
     */
    synchronized private void updateStatus(LinkValidityMigrationStatus newStatus)
    {
        // ERROR is terminal. Once it is set, a later PHASE_x_FINISHED coming from a worker
        // callback cannot hide it.
        if (status == LinkValidityMigrationStatus.ERROR)
        {
            return; // always keep this one!
        }
     
        this.status = newStatus;   
    }

    /**
     * There is one callback per submitted worker, tied to the phase it reports for. It reads the
     * shared counter, error flag and latch of the enclosing recorder.
     */
    public class LinkValidityChildCompleteCallback implements Callable<Integer>
    {
        private ILinkValidityChildWorkCallable childWorkCallable = null;
        
        // phase whose outcome is recorded when the last worker finishes
        private LinkValidityPhase migrationPhase = null;
        
        public LinkValidityChildCompleteCallback(LinkValidityPhase phase)
        {
            this.migrationPhase = phase;
        }

        /**
         * Sets the worker whose result this callback reports.
         * @param childWorkCallable
         */
        public void setChildWorkCallable(ILinkValidityChildWorkCallable childWorkCallable)
        {
            this.childWorkCallable = childWorkCallable;
        }
        
        @Override
        public Integer call() throws Exception
        {
            // The count is decremented before this worker's result is examined. Only the callback
            // that brings it to 0 records the phase outcome, and that outcome relies on
            // childFinishedErrors already holding the results of earlier workers.
            int workersStillRunning = workerThreadsActive.decrementAndGet();
          
            // childWorkCallable must be set through setChildWorkCallable before this runs, or this
            // line throws a NullPointerException.
            boolean childFinishedSuccessfully = childWorkCallable.getChildCompletionStatus();
            
            if (childFinishedSuccessfully)
            {
                logger.debug(String.format("Child finished processing link validity data successfully; %s child threads still remain", workersStillRunning));
            }
            else
            {
                Throwable exceptionIfAvail = childWorkCallable.getException();
                logger.error(String.format("Child finished processing link validity data with errors; %s child threads still remain", workersStillRunning), exceptionIfAvail);
                // This flag is set and never cleared, so an error in phase one also marks phase
                // two as finished with errors.
                childFinishedErrors = true;
            }
           
            
            // the last worker of the phase records whether the phase finished with or without errors
            if (workersStillRunning == 0)
            {
                if (childFinishedErrors == false)
                {
                    logger.info(String.format("Finished Initial Link Validity Processing"));

                    if (this.migrationPhase == LinkValidityPhase.PHASE_ONE)
                    {
                        updateStatus(LinkValidityMigrationStatus.PHASE_1_FINISHED);
                    }
                    else
                    {
                        updateStatus(LinkValidityMigrationStatus.PHASE_2_FINISHED);
                    }
                }
                else
                {
                    logger.info(String.format("Finished Initial Link Validity Processing with Errors. Migration will terminate."));
                
                    if (this.migrationPhase == LinkValidityPhase.PHASE_ONE)
                    {
                        updateStatus(LinkValidityMigrationStatus.PHASE_1_FINISHED_ERRORS);
                    }
                    else
                    {
                        updateStatus(LinkValidityMigrationStatus.PHASE_2_FINISHED_ERRORS);
                    }
                }
            }
            
            // The latch is counted down last, so that the waiting thread sees the final phase
            // status once it wakes up.
            phaseCountDownLatch.countDown(); // releases the thread waiting for this phase once all workers are done
            
            return workersStillRunning;
        }
    }

    LinkValidityChildCompleteCallback childFinishedCallback(LinkValidityPhase phase)
    {
        return new LinkValidityChildCompleteCallback(phase);
    }


    public interface ILinkValidityChildWorkCallable extends Callable<Boolean>
    {
        boolean getChildCompletionStatus();
        
        /**
         * Only valid when getChildCompletionStatus() returns false  
         */
        Throwable getException();
        
    }
}
