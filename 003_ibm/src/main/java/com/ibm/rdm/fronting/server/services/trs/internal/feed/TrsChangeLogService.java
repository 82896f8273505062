/*
 * Keeps a paged change log in which each page links to the next older page through its previous
 * pointer, and storage records the URL of the newest page as the first page. Reads start at that
 * first page and walk backward through previous pointers. addChangeLogEvents appends events to the
 * newest page and rolls over into new pages when one fills, then moves the first-page pointer and
 * commits, retrying on storage conflicts. truncateToEvent finds the page holding a cutoff event
 * and deletes older pages, except those within a configured span of days. Every public method is
 * synchronized on the instance, so calls on one service run one at a time.
 */
package com.ibm.rdm.fronting.server.services.trs.internal.feed;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.exception.ConflictException;
import com.ibm.rdm.fronting.server.exception.PreconditionFailedException;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.models.TrsChangeLogEntry;
import com.ibm.rdm.fronting.server.services.trs.internal.models.TrsChangeLogModel;
import com.ibm.rdm.fronting.server.services.trs.internal.storage.StorageChangeSetWrapper;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class TrsChangeLogService
{
    private static PerfLog.Logger     _logger         = PerfLog.getLogger(TrsChangeLogService.class);
    /**
     * Upper bound on attempts, shared by addChangeLogEvents and truncateToEvent.
     */
    private static final int MAX_RETRIES = 10;
    
    private final TrsController       trsController;
    
    
    /** Constructor */
    public TrsChangeLogService(TrsController trsController)
    {
        this.trsController = trsController;
    }
    
    /** @return the TRS controller */
    public TrsController getTrsController()
    {
        return trsController;
    }
    
    /**
     * @return The first page of the trs feed
     */
    public synchronized Model getFirstTrsModel()
    {
        // Timing ends in the finally block, so it is recorded even when building the model throws.
        TrsLogger.TrsPerfLog perfLog = TrsLogger.PERF_ChangeLog.getPerfInstance(trsController, "getFirstTrsModel");
        perfLog.startTiming();
        try
        {
            return trsController.buildTrsModel();
        }
        finally
        {
            perfLog.endTiming();
        }
    }
    
    
    /** @return The last recorded event in the change log, otherwise <code>null</code> */
    public synchronized String getLatestEvent()
    {
        TrsLogger.TrsPerfLog perfLog = TrsLogger.PERF_ChangeLog.getPerfInstance(trsController, "getLatestEvent");
        perfLog.startTiming();
        try
        {
            String firstPageUrl = trsController.storageTrsChangeLog().getFirstPage();
            // With no first page no log exists yet, so null is returned and nothing is created.
            if (firstPageUrl == null)
                return null;
    
            TrsChangeLogModel changeLog = trsController.retrieveChangeLogModel(firstPageUrl);
            return changeLog.getLatestEvent();
        }
        finally
        {
            perfLog.endTiming();
        }
    }
    

    /**
     * Returns list of all of the change entries occurring since cutoff event.
     */
    public synchronized  List<TrsChangeLogEntry> getEntriesSinceCutoffEvent(String cutoffEvent)
    {
        TrsLogger.TrsPerfLog perfLog = TrsLogger.PERF_ChangeLog.getPerfInstance(trsController, "getEntriesSinceCutoffEvent");
        perfLog.startTiming();
        try
        {
            LinkedList<TrsChangeLogEntry> listChangeLogEntries = new LinkedList<TrsChangeLogEntry>();
            // Starts at the newest page and moves to older pages through getPrevious; with no
            // first page the loop is skipped and an empty list is returned.
            String sChangeLogUrl = trsController.storageTrsChangeLog().getFirstPage();
            while (sChangeLogUrl != null)
            {
                TrsChangeLogModel changeLogPageModel = trsController.retrieveChangeLogModel(sChangeLogUrl);
                // A true result means this page held the cutoff event, so older pages are not
                // read; if the event is never found, every page down to the oldest is collected.
                if(changeLogPageModel.collectChangesSinceCutoffEvent(cutoffEvent, listChangeLogEntries))
                    break; // Terminate additional pages due to having encountered to the cutoff event
                sChangeLogUrl = changeLogPageModel.getPrevious();
            }
            return listChangeLogEntries;
        }
        finally
        {
            perfLog.endTiming();
        }
    }
    

    public synchronized void addChangeLogEvents(List<ChangeLogEvent> changeLogEvents)
    {
        // Each event is logged before timing starts, so debug output does not count toward the
        // measured time.
        if (_logger.isDebugEnabled())
        {
            for(ChangeLogEvent event : changeLogEvents)
            {
                _logger.debugf("%s addChangeLogEvents( %s )", trsController.getTrsVersion(), event);
            }
        }
        TrsLogger.TrsPerfLog perfLog = TrsLogger.PERF_ChangeLog.getPerfInstance(trsController, "addChangeLogEvents");
        perfLog.startTiming();
        // Maximum number of entries a page may hold before a new page is started.
        final int nChangeEntriesPerPage = TrsHelper.getChangeLogEventsPerPageMax();
        TrsEnvironment trsEnv = TrsEnvironment.instance();
        
        try
        {
            boolean successful = false;
            int currentTry = 0;
            // Attempts stop on the first success or after MAX_RETRIES tries.
            while (currentTry < MAX_RETRIES && !successful)
            {
                currentTry++;
                try
                {
                    TrsChangeLogModel modelChangeLog = null;
                    BigInteger order = null;
                    // A fresh wrapper on each attempt keeps a change set from a failed try from
                    // being reused.
                    StorageChangeSetWrapper changeSetWrapper = new StorageChangeSetWrapper();
                    String currentPageUrl = trsController.storageTrsChangeLog().getFirstPage();
                    if (currentPageUrl != null)
                    {
                        modelChangeLog = trsController.retrieveChangeLogModel(currentPageUrl);
                    }
                    else
                    {
                        // Create first page
                        modelChangeLog = trsController.createNewChangeLogModel();
                        // A change set is created here only for a brand-new first page; otherwise
                        // one is created later, and only when a page fills.
                        changeSetWrapper.createChangeSet();
                    }
    
                    // Called again on every retry. The returned number goes to the first event and
                    // rises by one per event, e.g. 100, 101, 102 for three events.
                    order = trsEnv.nextOrderNumber(trsController.rmTrsChangeLogService(), changeLogEvents.size());
                    for (ChangeLogEvent changeLogEvent : changeLogEvents)
                    {
                        int count = modelChangeLog.countTotalEntries();
                        // Rollover example: with a maximum of 100 and a page holding 99 entries,
                        // the first of three events fills the page to 100. The second event
                        // triggers a new page, and the second and third events land there.
                        if (count >= nChangeEntriesPerPage)
                        {
                            if (changeSetWrapper.getChangeSet() == null)
                            {
                                changeSetWrapper.createChangeSet();
                            }
                            
                            // The full page is saved before its URL is read for the link, so the
                            // new page points back to a stored page.
                            modelChangeLog.save(changeSetWrapper);
                            
                            // Create the next change log page, connect the two
                            String sCurrentModelUrl = modelChangeLog.getUrl();
                            modelChangeLog = trsController.createNewChangeLogModel();
                            // Links the new page back to the full one, which keeps the chain that
                            // getEntriesSinceCutoffEvent and truncateToEvent walk.
                            modelChangeLog.setPrevious(sCurrentModelUrl);
                        }
                        modelChangeLog.addEvent(changeLogEvent, order);

                        // Increment the order number
                        order = order.add(BigInteger.ONE);
                    }
                    
                    // Saves the page holding the last event. When the existing page absorbed every
                    // event without filling, the wrapper still has no change set here.
                    modelChangeLog.save(changeSetWrapper);
                    if(changeSetWrapper.getChangeSet() != null)
                    {
                        // The first-page pointer is moved in the same change set as the saved
                        // pages, so both commit together; a false commit result leads to another
                        // attempt.
                        trsController.storageTrsChangeLog().setFirstPage(modelChangeLog.getUrl(), changeSetWrapper.getChangeSet());
                        successful = changeSetWrapper.commitChangeSet();
                    }
                    else
                    {
                        // No change set was made, so there is nothing to commit and the appended
                        // page is treated as stored.
                        successful = true;
                    }
                }
                catch (ConflictException e)
                {
                    // A conflict is treated as a concurrent writer; it is logged at debug level
                    // and the loop tries again.
                    _logger.debugf(e, "%s Change log conflict on try: %d of %d.", trsController.getTrsVersion(), currentTry, MAX_RETRIES);
                }
                catch (PreconditionFailedException e)
                {
                    // Handled the same way as a conflict: logged at debug level, then retried.
                    _logger.debugf(e, "%s Change log conflict on try: %d of %d.", trsController.getTrsVersion(), currentTry, MAX_RETRIES);
                }
                catch (Exception e)
                {
                    // Any other failure is logged as an error but still retried until attempts run
                    // out.
                    _logger.errorf(e, "%s Adding change log entries failure: %s", trsController.getTrsVersion(), e.getMessage());
                }
            }
            
            // This also holds when the tenth try succeeded, so the warning can appear even after
            // success; when every try failed, the method then throws.
            if(currentTry == MAX_RETRIES)
            {
                _logger.warnf("%s Max retries hit while adding change events", trsController.getTrsVersion());
            }
            if(!successful)
            {
                // Callers get an IllegalStateException only after every attempt has failed.
                throw new IllegalStateException(trsController.getTrsVersion() + " Change log events could not be added");
            }
        }
        finally
        {
            perfLog.endTiming();
        }
    }
    
    
    /**
     * Removes all previous pages from the specified cutoffEvent
     * @param cutoffEvent
     */
    public synchronized void truncateToEvent(String cutoffEvent)
    {
        // A null cutoff leaves the log untouched.
        if(cutoffEvent == null)
            return;
        
        TrsLogger.TrsPerfLog perfLog = TrsLogger.PERF_ChangeLog.getPerfInstance(trsController, "getEntriesSinceCutoffEvent");
        perfLog.startTiming();
        try
        {
            int currentTry = 0;
            // The wrapper is shared across attempts, and the loop ends as soon as it reports a
            // successful commit.
            StorageChangeSetWrapper changeSetWrapper = new StorageChangeSetWrapper();
            while(currentTry < MAX_RETRIES && !changeSetWrapper.isCommitedSuccessfully())
            {
                currentTry++;
                try
                {
                    //
                    // 1. Load the first change log page. If there is none then
                    // nothing is truncated.
                    //
                    TrsChangeLogModel modelChangeLog = null;
    
                    String currentChangeLogUrl = trsController.storageTrsChangeLog().getFirstPage();
                    if (currentChangeLogUrl != null)
                    {
                        modelChangeLog = trsController.retrieveChangeLogModel(currentChangeLogUrl);
                    }
                    if(modelChangeLog != null)
                    {
                        // A new change set is opened on the shared wrapper for each attempt that
                        // finds a first page.
                        changeSetWrapper.createChangeSet();
                        
                        //
                        // 2. Find the change log model containing the cutoff event
                        //
                        TrsChangeLogModel modelChangeLogWithEvent = null;
                        // Walks from the newest page toward older ones until a page containing the
                        // cutoff event is found or the chain ends.
                        while(modelChangeLogWithEvent == null && modelChangeLog != null)
                        {
                            if (modelChangeLog.containsEvent(cutoffEvent))
                            {
                                modelChangeLogWithEvent = modelChangeLog;
                            }
                            else
                            {
                                String previousChangeLogURL = modelChangeLog.getPrevious();
                                if (previousChangeLogURL != null)
                                    modelChangeLog = trsController.retrieveChangeLogModel(previousChangeLogURL);
                                else 
                                    modelChangeLog = null;
                            }
                        }
                        
                        // If no page holds the event, nothing is deleted, but the empty change set
                        // is still committed.
                        if(modelChangeLogWithEvent != null)
                        {
                            truncateChangeLogPreviousPages(modelChangeLogWithEvent, changeSetWrapper);
                        }
                        
                        changeSetWrapper.commitChangeSet();
                    }
                }
                catch (Exception e)
                {
                    // Any failure is logged and the attempt is repeated while tries remain.
                    _logger.errorf(e, "%s Truncating change log failure: %s", trsController.getTrsVersion(), e.getMessage());
                }
            }
        }
        finally
        {
            perfLog.endTiming();
        }
    }
    
    
    /**
     * Removes the old previous pages but always leaves at minimal the future last page
     * 
     * @param modelChangeLogWithEvent The cutoff page to leave, prevous entries delete
     */
    private void truncateChangeLogPreviousPages(TrsChangeLogModel modelChangeLogWithEvent,
            StorageChangeSetWrapper changeSetWrapper)
    {
        String sChangeLogPageUrl;
        // Tracks the oldest page that will remain, starting with the page holding the cutoff
        // event.
        TrsChangeLogModel       modelChangeLogLastStaying = modelChangeLogWithEvent;
        Calendar calSevenDaysBackTimeStamp = null;
        // Span in days; when it is zero or negative no time window applies, and every page older
        // than the cutoff page is deleted.
        final int nChangeLogSpanToPreserve = TrsEnvironment.instance().getChangeLogSpanDuringRebase();
        if(nChangeLogSpanToPreserve > 0)
        {
            // for the next old page determine timestamp
            calSevenDaysBackTimeStamp = TrsChangeLogModel.getCurrentTimeStamp();
            // Threshold is now minus the span, so a span of 7 keeps older pages stamped within the
            // last seven days.
            calSevenDaysBackTimeStamp.add(Calendar.DATE, -nChangeLogSpanToPreserve);
        }
        try
        {
            // Delete everything but the last page
            sChangeLogPageUrl = modelChangeLogLastStaying.getPrevious();
            TrsChangeLogModel modelChangeLog;
            Calendar calChangeLogTimeStamp;
            while (sChangeLogPageUrl != null)
            {
                // Get the next previous page
                modelChangeLog = trsController.retrieveChangeLogModel(sChangeLogPageUrl);
                // The previous URL is read before the page is deleted so the walk can continue
                // past it.
                sChangeLogPageUrl = modelChangeLog.getPrevious();
                
                calChangeLogTimeStamp = modelChangeLog.getTimeStamp();
                
                // Delete pages older than the span to preserve, or any page
                // when no span or no page timestamp is available
                if(calSevenDaysBackTimeStamp == null || calChangeLogTimeStamp == null ||
                        calChangeLogTimeStamp.before(calSevenDaysBackTimeStamp))
                {
                    // Stop looking for older pages to extend the amount of change preservation
                    calSevenDaysBackTimeStamp = null; 
                    try
                    {
                        // Delete what is left
                        modelChangeLog.delete(changeSetWrapper.getChangeSet());
                    }
                    catch(Exception e)
                    {
                        // A failed delete of one page is logged, and the walk moves on to older
                        // pages.
                        _logger.warnf(e, "Cannot delete a Change Log page at <%s>", modelChangeLog.getUrl());
                    }
                }
                else
                {
                    // A kept page becomes the new oldest survivor, whose previous link is reset at
                    // the end.
                    modelChangeLogLastStaying = modelChangeLog;
                }
            }
        }
        catch(Exception e)
        {
            // A failure while reading a page stops the walk, but the previous link of the oldest
            // survivor is still reset below.
            _logger.warnf(e, "Cannot delete old Change log pages starting at <%s>", modelChangeLogLastStaying.getUrl());
        }
        // Detach the oldest remaining page from the deleted pages
        modelChangeLogLastStaying.resetPrevious();
        // Saved in the caller's change set, so the unlinking commits together with the deletions.
        modelChangeLogLastStaying.save(changeSetWrapper);
    }
}
