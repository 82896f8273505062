package com.ibm.rdm.fronting.server.services.trs.internal.feed;

import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.models.ITrsBaseModel;
import com.ibm.rdm.fronting.server.services.trs.internal.models.TrsChangeLogEntry;
import com.ibm.rdm.fronting.server.services.trs.internal.storage.StorageChangeSetWrapper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for rebasing a TRS base: it tracks one rebase at a time through activityCount, start
 * and end times, and maps of project URL to project name for active, completed and failed
 * projects.
 */
public abstract class TrsBaseServiceAbs
{
    private final AtomicInteger activityCount = new AtomicInteger(0);
    private long            startTime       = 0;
    private long            endTime         = 0;
    /**
     * These maps are replaced, not cleared, by initTrsRebase, so views handed out earlier keep
     * showing the previous rebase's entries.
     */
    private Map <String, String> activeProjectsInRebase = new HashMap<String, String>();
    private Map <String, String> completedProjectsInRebase = new HashMap<String, String>();
    private Map <String, String> failedProjectsInRebase = new HashMap<String, String>();
    
    private final TrsController         trsController;
    private final TrsChangeLogService   trsChangeLogService;
    
    protected TrsBaseServiceAbs(TrsChangeLogService trsChangeLogService, TrsController trsController)
    {
        this.trsController = trsController;
        this.trsChangeLogService = trsChangeLogService;
    }
    
    protected abstract PerfLog.Logger   logger();
    protected abstract PerfLog.Logger   getTrsBasePerfLogger();
    public abstract void                performFullRebase();
    protected abstract void             performRebase(final Collection<String> trsBaseMembers, final String sOrigBaseUrl,
                                            final String cutoffEvent);
    
    
    /**
     * Perform an incremental rebase operation.
     */
    public void performIncrementalRebase()
    {
        // Called before the try so that releaseTrsRebase in the finally always pairs with it, even
        // if the rebase throws.
        initTrsRebase();
        try
        {
            logger().info("Starting " + trsController.getTrsVersion() + " incremental rebase");
            PerfLog perf = PerfLog.getInstanceForLogger(getTrsBasePerfLogger(), this, "performIncrementalRebase ", false);
            perf.setShowMemoryUsage(true);
            // A threshold of -1 turns off slow-task reporting; only timing and memory usage are
            // logged.
            perf.setSlowTaskThreshold(-1); //turn off reporting slow tasks.
            if(perf.isEnabled())
            {
                perf.startTiming();
                perf.log("about to start an incremental rebase...");
            }
            
            // 1. Find base files starting with base and re-creating a set of
            // base members
            String sOriginalBaseUrl = getCurrentBaseURL();
            ITrsBaseModel modelBase = trsController.retrieveTrsBaseModel(sOriginalBaseUrl);
            // The base's cutoff event is the point in the change log this base already reflects;
            // only later entries are replayed.
            final String sOriginalBaseCutoffEvent = modelBase.getCutoffEvent();
            final Set<String> listMembers = getAllMembersFromBase(modelBase);
            
            // 2. Find change log events from base's cutoff
            final List<TrsChangeLogEntry> listChangeLogEntries = trsChangeLogService.getEntriesSinceCutoffEvent(sOriginalBaseCutoffEvent);
            
            // 3. Will apply the change entries to the list of members
            // retrieving the most recent cutoff event
            String sNewCutoffEvent = applyChangesToBaseMembers(listChangeLogEntries, listMembers);
            
            if(perf.isEnabled())
                perf.startTimingf("finished using cutoff event <%s> for incremental rebase", sNewCutoffEvent);
            
            // 4. If no change log entries or no most recent cutoff then would
            // not create a new base file.
            if(sNewCutoffEvent != null && !sNewCutoffEvent.equals(sOriginalBaseCutoffEvent))
                performRebase(listMembers, sOriginalBaseUrl, sNewCutoffEvent);
            
            if(perf.isEnabled())
                perf.endTiming("finished performing the incremental rebase with cutoff event <%s>", sNewCutoffEvent);
            logger().info(trsController.getTrsVersion() + " incremental rebase complete");
        }
        finally
        {
            releaseTrsRebase();
        }
    }
    
    public TrsController getTrsController() { return trsController; }
    
    /**
     * @return the current base url, creating one if none exist.
     *         There is potential for having two (multiple) creators of
     *         this initial base resource if multiple changes made at the same time.
     */
    public String getCurrentBaseURL()
    {
        // If two callers both find no first page, each creates a base and the later setFirstPage
        // wins, leaving the other base page unreferenced.
        String baseUrl = trsController.storageTrsBase().getFirstPage();
        if (baseUrl == null)
        {
            // The initial base has no members, no next page and a null cutoff, and it is saved
            // without a change set.
            baseUrl = createBaseResource(null, null, null, null, true);
            trsController.storageTrsBase().setFirstPage(baseUrl, null);
        }
        return baseUrl;
    }
    
    /**
     * After rebase's cutoff has been recorded we can start removing old base files
     * @param baseUrl a starting page of a base sequence to be deleted
     */
    public void cleanupBaseResources(String baseUrl)
    {
        try
        {
            String sBasePageUrl = baseUrl;
            // Each next-page URL is read before the page is deleted, because the link is gone once
            // the page is deleted. A failed delete is logged and the walk goes on; a failed read
            // ends the whole cleanup.
            while(sBasePageUrl != null)
            {
                String sCurrentPageUrl = sBasePageUrl;
                ITrsBaseModel modelBase = trsController.retrieveTrsBaseModel(sBasePageUrl);
                sBasePageUrl = modelBase.getNextPage();
                try
                {
                    modelBase.delete(null);
                }
                catch (Exception e)
                {
                    logger().error("Cannot delete an old base set page at <" + sCurrentPageUrl + ">", e);
                }
            }
        }
        catch(Exception e)
        {
            logger().error("Cannot cleanup old base set at <" + baseUrl + ">", e);
        }
    }
    
    /**
     * @return All of the members referenced through the base pages
     */
    public Set<String> getAllMembersFromBase()
    {
        String baseUrl = getCurrentBaseURL();
        ITrsBaseModel modelBase = trsController.retrieveTrsBaseModel(baseUrl);
        return getAllMembersFromBase(modelBase);
    }
    
    
    /**
     * Create a new TRS BASE resource with a cutoff event and list of members.
     * 
     * @return the url of the new base resource
     */
    public String createBaseResource(StorageChangeSetWrapper changeSetWrapper,
        String cutoffEvent, String nextPage, List<String> members, boolean includeCutoff)
    {
        ITrsBaseModel modelBase = trsController.createNewTrsBaseModel();
        // When includeCutoff is false, no cutoff is set at all, which is how the later pages of a
        // base sequence are written.
        if(includeCutoff)
            modelBase.setCutoffEvent(cutoffEvent);
        modelBase.addMembers(members);
        modelBase.setNextPage(nextPage);
        modelBase.save(changeSetWrapper);
        return modelBase.getUrl();
    }
    
    /**
     * @param modelBase The beginning of a sequence of TRS BASE pages
     * @return A set of all of the members referenced within the base resources set
     */
    protected Set<String> getAllMembersFromBase(ITrsBaseModel modelBase)
    {
        Set<String> members = new HashSet<String>();
        
        String sNextBaseUrl;
        ITrsBaseModel modelBaseCurrent = modelBase;
        // Follows the next-page chain from the given page. A HashSet drops members repeated across
        // pages. A cycle in the chain would never end this loop.
        while(modelBaseCurrent != null)
        {
            modelBaseCurrent.collectMembers(members);
            
            // Get next page of base
            sNextBaseUrl = modelBaseCurrent.getNextPage();
            if(sNextBaseUrl == null)
                break;
            
            modelBaseCurrent = trsController.retrieveTrsBaseModel(sNextBaseUrl);
        }
        return members;
    }
    
    public long getStartTime()
    {
        return startTime;
    }
    
    public long getEndTime()
    {
        return endTime;
    }
    
    public int getActivityCount()
    {
        return activityCount.get();
    }
    
    public Map <String, String> getActiveProjectsInRebase() 
    {
        return Collections.unmodifiableMap(activeProjectsInRebase);
    }

    public Map <String, String> getCompletedProjectsInRebase() 
    {
        return Collections.unmodifiableMap(completedProjectsInRebase);
    }
    
    public Map <String, String> getFailedProjectsInRebase()
    {
        return Collections.unmodifiableMap(failedProjectsInRebase);
    }

    public void resetActivityCount()
    {
        // This sets the count to zero rather than decrementing it, so overlapping rebases do not
        // each count down; the first to finish clears it for all.
        activityCount.getAndSet(0);
    }
    
    /**
     * @return The change log service
     */
    protected TrsChangeLogService getChangeLogService()
    {
        return this.trsChangeLogService;
    }
    
    protected void addActiveProjectInRebase(IJAFProjectArea project) 
    {
        activeProjectsInRebase.put(project.getUrl(), project.getName());
    }

    protected void addCompletedProjectInRebase(IJAFProjectArea project) 
    {
        completedProjectsInRebase.put(project.getUrl(), project.getName());
    }
    
    protected void addFailedProjectInRebase(IJAFProjectArea project)
    {
        failedProjectsInRebase.put(project.getUrl(), project.getName());
    }

    
    /**
     * Initialize fields for use during rebase.
     */
    protected void initTrsRebase()
    {
        activityCount.incrementAndGet();
        startTime = System.currentTimeMillis();
        // -1 marks a rebase in progress; releaseTrsRebase replaces it with the real end time.
        endTime = -1;
        activeProjectsInRebase = new HashMap<String, String>();
        completedProjectsInRebase = new HashMap<String, String>();
        failedProjectsInRebase = new HashMap<String, String>();
    }
    
    
    /**
     * Call at the end of rebase operation.
     */
    protected void releaseTrsRebase()
    {
        resetActivityCount();
        endTime = System.currentTimeMillis();
    }
    
    /**
     * Apply all changes documented in changelog entries 
     * to member set.
     * @return the event urn of the last applied entry, or <code>null</code> if there were none
     */
    protected static String applyChangesToBaseMembers(List<TrsChangeLogEntry> listChangeLogEntries, Set<String> members)
    {
        String cutoffEvent = null;
        
        Iterator<TrsChangeLogEntry> i = listChangeLogEntries.iterator();
        while(i.hasNext())
        {
            TrsChangeLogEntry entry = i.next();
            // Every entry moves the cutoff forward, including entries that are neither creations
            // nor deletions, which leave the members unchanged.
            cutoffEvent = entry.getEventUrn();
            if (entry.isCreation()){
                // Entries must be in ascending event order, so that a later deletion overrides an
                // earlier creation of the same resource.
                members.add(entry.getChanged());
            }
            else if (entry.isDeletion()){
                members.remove(entry.getChanged());
            }
            
            // Output log trace entry
            if(TrsLogger.isTraceEnabled())
            {
                String sIsIgnored = "";
                if (!entry.isCreation() && !entry.isDeletion())
                    sIsIgnored = " (IGNORED)";
                TrsLogger.trace("Incremental rebase, Applying change event to base%s: %s", sIsIgnored, entry);
            }
        }
        return cutoffEvent;
    }
}
