/*
 * Sends notification e-mails for work item change events, using repository-stored change events as
 * bookkeeping. runTask claims a cluster-wide run slot through a distributed compare-and-set value,
 * reads the "latch" event whose time marks how far earlier runs got, retries stored "sentinel"
 * events for earlier failures, then queries newer work item events and mails each group. Groups
 * that fail are saved as new sentinels. The latch is moved to the last attempted event's time and
 * the run slot is released. Template lists are cached per project area for the life of one
 * notifier instance.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.team.jfs.app.distributed.IDistributedValue;
import com.ibm.team.jfs.app.distributed.LongValueSerializer;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IContextManagerService;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.QueryIterator;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplate;
import com.ibm.team.workitem.common.internal.emailtemplates.EmailTemplateFactory;
import com.ibm.team.workitem.common.internal.emailtemplates.MailMessage;
import com.ibm.team.workitem.common.internal.emailtemplates.Recipient;
import com.ibm.team.workitem.common.internal.util.LocalizationContext;
import com.ibm.team.workitem.common.internal.util.WorkItemQueries;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.IWorkItemServer;
import com.ibm.team.workitem.service.internal.emailtemplates.VelocityTemplateEngine;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.logging.Log;

/**
 * Not thread-safe by itself: the latch, sentinels and template cache are plain fields and
 * repository items, and only the distributed start-time check in startTask keeps concurrent runs
 * apart.
 */
public class ChangeEventMailNotifier {
    
    /**
     * Bundle of inputs handed to the constructor; alreadyWarned and aggregateMails are copied once
     * there, so later changes to this object do not affect a running notifier.
     */
    public static class ChangeEventMailNotifierContext {
        public boolean alreadyWarned;
        public boolean aggregateMails;
        
        public IAuditableServer auditableServer;
        public IRepositoryItemService repositoryItemService; 
        public IChangeEventService changeEventService;
        public IWorkItemServer workItemServer;
        public IContextManagerService contextManagerService;
        public IProcessServerService processServerService;
        public IDistributedOperationService distributedOperationService;
        
    }
    
    /**
     * Result of runTask; warned lets the caller pass the "mail disabled" warning state into the
     * next notifier's context, so the warning is logged once.
     */
    public static class ChangeEventMailNotifierReturnValue {
        
        /**
         * Mirrors fAlreadyWarned at the end of the run, including when the task did not start.
         */
        public boolean warned;
        /**
         * True only when startTask refused to run because another run holds the slot or the
         * compare-and-set failed.
         */
        public boolean taskNotStarted;
    }
    
    private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$
    /**
     * Category of the single change event whose time records the end of the last processed range.
     */
    public static final String SENTINEL_LATCH_CATEGORY = "sentinel.latch"; //$NON-NLS-1$
    /**
     * Category of change events that point to a change event whose notification failed and must be
     * retried.
     */
    public static final String SENTINEL_CATEGORY = "sentinel"; //$NON-NLS-1$
    public static final String SENTINEL_NS = "http://sentinel.changeevent"; //$NON-NLS-1$
    /**
     * 180,000 ms; a new run is refused while the recorded start time is less than this far in the
     * past.
     */
    public static final long DEDICATED_RUN_DURATION = 180 * 1000;
  
    private static final SimpleDateFormat LOGDATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z"); //$NON-NLS-1$
    /**
     * Full property list so fetched work items carry every attribute the notification creators and
     * templates may read.
     */
    private static final String[] WORKITEM_FULLPROFILE =
        ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE).getPropertiesArray();
    
    /**
     * Set to true once the disabled-mail warning has been logged; starts from the context value.
     */
    private boolean fAlreadyWarned;
    /**
     * Keyed by project area item ID; filled lazily by getTemplateByID and never cleared.
     */
    private Map<UUID, List<EmailTemplate>> fTemplateCache ;
    private Log fLog;
    private MailServiceProvider fMailServiceProvider;
    private boolean fAggregate;
    private ChangeEventMailNotifierContext fContext;
    private ChangeEventResolver fChangeEventReslover;

    /**
     * Lazily created by getStartTimeValue; holds the start time of the active run, or 0 when none
     * is active.
     */
    private IDistributedValue<Long, TeamRepositoryException> fTaskStartTime;
    
    public ChangeEventMailNotifier(MailServiceProvider serviceProvider, ChangeEventMailNotifierContext context, Log log) {
        this.fMailServiceProvider = serviceProvider;
        this.fContext = context;
        this.fLog = log;
        this.fAlreadyWarned = context.alreadyWarned;
        this.fAggregate = context.aggregateMails;
        this.fTemplateCache = new HashMap<UUID, List<EmailTemplate>>();
    }

    /**
     * Returns the time a mail notification that resulted in an error will be kept on the failed mail notifications queue.
     */
    protected long getFailedNotificationExpirationTimeout() {
        // 3,600 × 10,000 = 36,000,000 ms, i.e. ten hours; processSentinels drops a failing
        // sentinel whose modified time is older than now minus this value.
        return 3600 * 10000;
    }

    /**
     * Returns the max size for the Failed notifications Queue.
     */
    protected int getMaxFailedNotificationsQueueSize() {
        // processSentinels treats sentinels beyond this count as excess and deletes them.
        return 100;
    }
    
    /**
     * Returns the max email delivery attempts of a single mail notifier task execution.
     */
    protected int getMaxFailedEmailAttmeptsPerInvocation() {
        // Both processSentinels and processChangeEvents stop once this many groups have failed
        // within one call.
        return 30;
    }
    
    public ChangeEventMailNotifierReturnValue runTask() {
        // Processes every event up to the current time.
        return runTask(new Timestamp(System.currentTimeMillis()));
    }

   
    /**
     * Events modified after the stored latch and up to processEventsUntil are mailed; the
     * timestamp also serves as this run's start time for the cluster-wide check.
     */
    public ChangeEventMailNotifierReturnValue runTask(Timestamp processEventsUntil) {
        if (!startTask(processEventsUntil.getTime())) {
            ChangeEventMailNotifierReturnValue returnValue = createReturnValue();
            returnValue.taskNotStarted = true;
            return returnValue;
        }

        // Kept outside the try so the finally block can compare old and new latch values.
        Timestamp lastSentinelLatch = null;
        Timestamp newSentinelLatch = null;
        
        try {
            lastSentinelLatch = retrieveLastSentinelLatch();

            // A missing latch is the first run: no events are mailed, only the latch is set to
            // now, so history before this moment is never notified.
            if (lastSentinelLatch != null) {
                fLog.debug("Last sentinel latch: '" + LOGDATEFORMAT.format(lastSentinelLatch) + "'."); //$NON-NLS-1$ //$NON-NLS-2$
                // Processing continues when debug logging is on even if mail is disabled, so
                // sendMail can log message contents without sending them.
                if (!fMailServiceProvider.getMailerService().isMailEnabled() && !fLog.isDebugEnabled()) {
                    if (!fAlreadyWarned) {
                        fLog.warn(Messages.getServerString("ChangeEventMailNotifier.EMAIL_DISABLED")); //$NON-NLS-1$
                        fAlreadyWarned = true;
                    }

                } else {
                    fLog.debug("Mailer service is enabled."); //$NON-NLS-1$

                    // Retries for earlier failures run before new events, and they may add or
                    // remove sentinels before new failures are stored.
                    processSentinels();

                    fLog.debug("Searching for change events from '" + LOGDATEFORMAT.format(lastSentinelLatch) + "' to '" + //$NON-NLS-1$ //$NON-NLS-2$
                        LOGDATEFORMAT.format(processEventsUntil) + "'."); //$NON-NLS-1$
                    List<IChangeEvent> resolvedChangeEvents = retrieveChangeEvents(lastSentinelLatch, processEventsUntil);
                    // Null when no group got past the empty-title check, which leaves the stored
                    // latch unchanged.
                    newSentinelLatch = processChangeEvents(resolvedChangeEvents);
                }
            } else {
                // No sentinel latch yet: initialize it with the current time
                newSentinelLatch = new Timestamp(System.currentTimeMillis());   
            }
        } catch (Throwable e) {
            // Any failure is logged rather than thrown so the finally block still releases the run
            // slot; newSentinelLatch stays null, so the latch is not moved.
            fLog.error(Messages.getServerString("ChangeEventMailNotifier.ERROR_ON_SENDING_EMAIL"), e); //$NON-NLS-1$
        } finally {
            // Skips the delete-and-save cycle when the latch would not change.
            if (newSentinelLatch != null && !newSentinelLatch.equals(lastSentinelLatch)) {
                try {
                    updateSentinelLatch(newSentinelLatch);
                } catch (TeamRepositoryException e) {
                    fLog.error(e.getMessage(), e);
                }
            }
            // Always runs, so a failed run does not block later runs until DEDICATED_RUN_DURATION
            // passes.
            endTask();
        }
        return createReturnValue();
    }
    
    private ChangeEventMailNotifierReturnValue createReturnValue() {
        ChangeEventMailNotifierReturnValue returnValue = new ChangeEventMailNotifierReturnValue();
        returnValue.warned = fAlreadyWarned;
        return returnValue;
    }


    /**
     * Returns true if the passed in start time is more than {@link #DEDICATED_RUN_DURATION} later than
     * the start time recorded on the repository and the repository could be updated with the new start time.
     * @param newTaskStartTime
     */
    protected boolean startTask(long newTaskStartTime) {
        // Example: recorded start 1,000,000 and new start 1,100,000 gives 1,100,000 <= 1,180,000,
        // so the run is refused; a recorded 0 means idle and lets any positive time through.
        try {
            Long activeTaskStartTime = getActiveTaskStartTime();
            if (newTaskStartTime <= activeTaskStartTime + DEDICATED_RUN_DURATION) {
                return false;
            }
            // The compare-and-set fails if another node changed the value since it was read, so
            // only one of several simultaneous callers wins.
            return setActiveTaskStartTime(activeTaskStartTime, newTaskStartTime);
        } catch (TeamRepositoryException e) {
            fLog.warn("Exception during startTask ", e);
            return false;
        }
    }
    
    /**
     * Resets the recorded start time to zero so the next task can proceed
     */
    protected void endTask() {
        // The compare-and-set result is ignored; if the value changed since it was read, it is
        // left as is.
        try {
            Long activeTaskStartTime = getActiveTaskStartTime();
            setActiveTaskStartTime(activeTaskStartTime, 0);
        } catch (TeamRepositoryException e) {
            fLog.warn("Exception during task cleanup", e);
        }
    }
    
    
    private long getActiveTaskStartTime() throws TeamRepositoryException {
        // Unboxes the stored Long; getStartTimeValue has already replaced a missing value with 0.
        return getStartTimeValue().get();
    }

    /**
     * Set the active task start time on the repository for other scheduler jobs to check against
     * @param previousTime
     * @param startTime
     * @return true if successful, false otherwise.
     * @throws TeamRepositoryException
     */
    private boolean setActiveTaskStartTime(Long previousTime, long startTime) throws TeamRepositoryException {
        // Succeeds only when the stored value still equals previousTime, which is what makes
        // startTask an exclusive claim.
        return getStartTimeValue().compareAndSet(previousTime, startTime);
    }


    private IDistributedValue<Long, TeamRepositoryException> getStartTimeValue() throws TeamRepositoryException {
        if (fTaskStartTime == null) {
            // Keyed by the runtime class name, so a subclass uses its own start-time value,
            // separate from this class's.
            fTaskStartTime = fContext.distributedOperationService.<Long, TeamRepositoryException>getValueHolder(getClass().getName(), new LongValueSerializer()); 
            Long startValue = fTaskStartTime.get();
            if (startValue == null) {
                // Seeds an absent value with 0 (idle); a lost race here leaves the other node's
                // value in place.
                setActiveTaskStartTime(startValue, 0);
            }
        }
        return fTaskStartTime;
    }


    protected List<IChangeEvent> retrieveChangeEvents(Timestamp lastSentinelLatch, Timestamp currentTime)
            throws TeamRepositoryException {
        // Only work item change events between the latch and the given time are returned.
        QueryIterator<IChangeEventHandle> changesIter = WorkItemQueries.changeEventsByTimeRangeExclusiveAndType(
            fContext.auditableServer, lastSentinelLatch, currentTime, IWorkItem.ITEM_TYPE);

        // Turns the lazy handle iterator into fully fetched change events in query order.
        List<IChangeEvent> resolvedChangeEvents = getChangeEventResolver().resolveHandles(changesIter);

        fLog.debug("Found (" + resolvedChangeEvents.size() + ") change events."); //$NON-NLS-1$ //$NON-NLS-2$
        return resolvedChangeEvents;
    }


    /**
     * Returns the modified time of the last group that was attempted, successful or not, or null
     * when nothing was attempted.
     */
    private Timestamp processChangeEvents(List<IChangeEvent> resolvedChangeEvents) throws TeamRepositoryException {
        int sentEmailCount = 0;

        // Failed notifications are kept as sentinels; after too many failures the processing stops.
        // The timestamp of the last attempted change event becomes the new sentinel latch.
        Timestamp latestProcessedDate = null;
        // Counts down per failed group, not per failed e-mail.
        int remainingFailedAttempts = getMaxFailedEmailAttmeptsPerInvocation();
        Collection<List<IChangeEvent>> partitionedChangeEvents = partitionChangeEvents(resolvedChangeEvents);

        for (Iterator<List<IChangeEvent>> eventsListIter = partitionedChangeEvents.iterator(); eventsListIter.hasNext();) {
            List<IChangeEvent> eventsList = eventsListIter.next();
            // For an aggregated group this is the newest event, since partitionChangeEvents
            // appends in input order.
            IChangeEvent event = eventsList.get(eventsList.size() - 1); // the last change is sent for a merged list
            String title = event.getTitle();
            // Events without a title are skipped without being mailed, stored as sentinels, or
            // used to move the latch.
            if (title == null || title.isEmpty()) {
                continue;
            }
            try {
                // Set before sending, so a failing group still advances the latch; its retry is
                // carried by the sentinel added below.
                latestProcessedDate = new Timestamp(event.modified().getTime());
                processSingleChangeEvent(eventsList);
                // Counts change events in groups that processed without throwing, not messages
                // actually delivered.
                sentEmailCount += eventsList.size();

            } catch (ItemNotFoundException infe) {
                // A missing work item state is logged and dropped; no sentinel is stored, so it is
                // never retried.
                fLog.error(Messages.getServerString("ChangeEventMailNotifier.NO_WORKITEM_STATE_FOR_CHANGE_EVENT"), infe); //$NON-NLS-1$
            } catch (Throwable e) {
                reportFailedReportNotification(e, eventsList);
                // One sentinel per event in the group, so a failed aggregated mail is retried as
                // separate single-event mails.
                addSentinel(eventsList);
                remainingFailedAttempts -= 1;
                if (remainingFailedAttempts == 0) {
                    fLog.debug("The MAX of " + getMaxFailedEmailAttmeptsPerInvocation() + //$NON-NLS-1$
                                " failed email attemptes was reached. Cancleing the task execution."); //$NON-NLS-1$
                    // Groups after this point stay unattempted; the latch stops at the last
                    // attempted one so the next run picks them up.
                    break;
                }
            }
        }
        fLog.debug("Sent (" + sentEmailCount + ") notification emails."); //$NON-NLS-1$ //$NON-NLS-2$
        return latestProcessedDate;

    }

    /**
     * Changes for the same resource can be aggregated, changes for different resources 
     * must be handled each in its own separate list.
     * 
     * @param resolvedChangeEvents
     * @return
     */
    private Collection<List<IChangeEvent>> partitionChangeEvents(List<IChangeEvent> resolvedChangeEvents) {
        // LinkedHashMap keeps insertion order; removing and re-putting moves an item to the end.
        // Example with aggregation on and events A1, B1, A2 for items A and B: after A1 {A:[A1]},
        // after B1 {A:[A1], B:[B1]}, after A2 {B:[B1], A:[A1, A2]}.
        Map<UUID, List<IChangeEvent>> workItemChanges = new LinkedHashMap<UUID, List<IChangeEvent>>();
        for (Iterator<IChangeEvent> iter = resolvedChangeEvents.iterator(); iter.hasNext();) {
            IChangeEvent event = iter.next();
            // Only plain work item change events are merged, and only when aggregation was enabled
            // in the context.
            if ("com.ibm.team.feeds.workItemChange".equals(event.getCategory()) && fAggregate) { //$NON-NLS-1$
                // Keyed by the changed work item, so all of its changes land in one list.
                UUID key = event.getItem().getItemId();
                List<IChangeEvent> itemChanges = workItemChanges.remove(key);
                if (itemChanges == null) {
                    itemChanges = new LinkedList<IChangeEvent>();
                }
                itemChanges.add(event);
                workItemChanges.put(key, itemChanges);
            } else {
                // Keyed by the change event's own ID, so each such event stays in a one-element
                // list.
                workItemChanges.put(event.getItemId(), Arrays.asList(event));
            }
        }
        return workItemChanges.values();
    }

    /**
     * Mails one group: the last event decides category and the work item, while the whole list
     * feeds the aggregator when it has several events.
     */
    protected void processSingleChangeEvent(List<IChangeEvent> events) throws TeamRepositoryException {
        IChangeEvent event = events.get(events.size() - 1);
        // parseBoolean gives false for null or any value other than "true" ignoring case, so
        // events without the extension are mailed.
        boolean skipMail = Boolean.parseBoolean(event.getStringExtension("skip_mail")); //$NON-NLS-1$
        if (skipMail) {
          return;  
        }
        
        IItemHandle item = event.getItem();
        // Events about other item types are ignored without error.
        if (item instanceof IWorkItemHandle) {
                        
            String category = event.getCategory();
            if ("com.ibm.team.scm.eventCategory.workitem.link.create".equals(category) || //$NON-NLS-1$
            	"com.ibm.team.scm.eventCategory.workitem.link.remove".equals(category)) { //$NON-NLS-1$
            	return;
            }
            
            // The work item is needed for its project area, which selects the templates, and for
            // debug logging.
            IWorkItem workItem = (IWorkItem) fContext.repositoryItemService.fetchState(((IWorkItemHandle) item), WORKITEM_FULLPROFILE);

            AbstractNotificationCreator notificationStrategy = null;
            EmailTemplate template = null;

            if ("com.ibm.team.feeds.messagesAtMe".equals(category)) { //$NON-NLS-1$
                notificationStrategy = MessagesAtMeNotificationCreator.newInstance(event, fContext.workItemServer,
                        fContext.repositoryItemService);
                // The template can be null when the project's templates lack this ID;
                // getTemplateWithID does not fall back.
                template = getTemplateByID(workItem, EmailTemplateFactory.TemplateDescription.MESSAGES_AT_ME.getId());
            } else if ("com.ibm.team.feeds.approvalChange".equals(category)) { //$NON-NLS-1$
                notificationStrategy = ApprovalNotificationCreator.newInstance(event, fContext.workItemServer,
                        fContext.repositoryItemService);
                template = getTemplateByID(workItem, EmailTemplateFactory.TemplateDescription.APPROVAL.getId());
            } else {
                // A single event uses the single-change creator and template; several merged
                // events use the aggregator and the multi-change template.
                notificationStrategy = events.size() == 1 ? WorkItemNotificationCreator.newInstance(event,
                        fContext.workItemServer, fContext.repositoryItemService) : WorkItemNotificationsAggregator
                        .newInstance(events, fContext.workItemServer, fContext.repositoryItemService);
                template = getTemplateByID(workItem, (events.size() == 1) ? EmailTemplateFactory.TemplateDescription.WORK_ITEM_CHANGE.getId()
                        : EmailTemplateFactory.TemplateDescription.WORK_ITEM_CHANGES.getId());
            }
            ItemReadPermissionChecker itemReadPermissionChecker = new ItemReadPermissionChecker(fContext.contextManagerService);
            // The checker is passed in so recipient computation can apply item read permissions.
            Set<Recipient> recipients = notificationStrategy.computeRecipients(itemReadPermissionChecker, fLog);
            logRecipients(workItem, notificationStrategy, recipients);
            // Messages are all built before any is sent.
            List<MailMessage> messages = generateMessages(notificationStrategy, template, recipients);
            sendMessages(notificationStrategy, messages);
        }

    }

    /**
     * A recipient whose template fails to render is logged and left out; the others still get
     * mail.
     */
    private List<MailMessage> generateMessages(AbstractNotificationCreator notificationStrategy, EmailTemplate template,
            Set<Recipient> recipients) {
        List<MailMessage> messages = new LinkedList<MailMessage>();
        for (Iterator<Recipient> recIter = recipients.iterator(); recIter.hasNext();) {
            Recipient recipient = recIter.next();
            try {
                messages.add(notificationStrategy.createNotificationForRecipient(template,
                        VelocityTemplateEngine.getInstance(), recipient));
            } catch (TemplateException e) {
                fLog.error(NLS.bind(Messages.getServerString("ChangeEventMailNotifier.COULD_NOT_GENERATE_MAIL"), recipient.getName()), e); //$NON-NLS-1$
            }
        }
        return messages;
    }

    /**
     * A send failure for one message is logged and does not reach processChangeEvents, so no
     * sentinel is stored for it.
     */
    private void sendMessages(AbstractNotificationCreator notificationStrategy, List<MailMessage> messages) {
        for (Iterator<MailMessage> msgIter = messages.iterator(); msgIter.hasNext();) {
            MailMessage message = msgIter.next();
            try {
                sendMail(fMailServiceProvider.getMailerService(), message, notificationStrategy.getLocalizationContext());
            } catch (MessagingException e) {
                Recipient recipient = message.getRecipient();
                fLog.error(
                    NLS.bind(Messages.getServerString("ChangeEventMailNotifier.COULD_NOT_SEND_MAIL"), recipient.getName(), recipient.getEmailAddress()), e); //$NON-NLS-1$
            }
        }
    }

    private void logRecipients(IWorkItem workItem, AbstractNotificationCreator notificationStrategy,
            Set<Recipient> recipients) {
        // Returns early so names are not concatenated when debug logging is off.
        if (!fLog.isDebugEnabled()) return;
        
        fLog.debug("Processing change for work item: " + workItem.getId() + ", notification: " + //$NON-NLS-1$ //$NON-NLS-2$
            notificationStrategy.getClass().getName());

        StringBuilder recipientNames = new StringBuilder();
        for (Iterator<Recipient> recIter = recipients.iterator(); recIter.hasNext();) {
            Recipient recipient = recIter.next();
            
            if (recipientNames.length() > 0) {
                recipientNames.append(", "); //$NON-NLS-1$
            }
            recipientNames.append(recipient.getName());
        }
        fLog.debug("Found " + recipients.size() + " recipients to notify: [" + recipientNames.toString() + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    }

    
    /**
     * Logs one error per event with its title and work item ID, or "-" where the event is null or
     * the work item cannot be fetched.
     */
    private void reportFailedReportNotification(Throwable e, List<IChangeEvent> events) {
        for (IChangeEvent event : events) {
            IWorkItem workItem = null;
            if (event != null) {
                IItemHandle item = event.getItem();
                if (item instanceof IWorkItemHandle) {
                    try {
                        // A fetch failure here is swallowed so logging of the original error still
                        // happens.
                        workItem = (IWorkItem) fContext.repositoryItemService.fetchState(
                            (IWorkItemHandle) item, WORKITEM_FULLPROFILE);
                    } catch (TeamRepositoryException e1) {
                        // report the exception with less information
                    }
                }
            }
            fLog.error(
                NLS.bind(Messages.getServerString("ChangeEventMailNotifier.ERROR_DURING_NOTIFICATION_PROCESSING"), event != null ? event.getTitle() : "-", workItem != null ? workItem.getId() : "-"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                e);
        }
    }

    /**
     * Sends a mail using the Mailer Service.
     * 
     * Only sends the mail if the Mailer Service is enabled.
     * 
     */
    private void sendMail(IMailerService mailer, MailMessage message, LocalizationContext lc) throws MessagingException {
        // Message contents are logged at info level but only when debug is enabled.
        Recipient recipient = message.getRecipient();
        if (fLog.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder("Sending mail: \n"); //$NON-NLS-1$
            builder.append("To: ");  //$NON-NLS-1$
            builder.append(recipient.getEmailAddress());
            builder.append("\nSubject: ");  //$NON-NLS-1$
            builder.append(message.getSubject());
            builder.append("\nContent:\n"); //$NON-NLS-1$
            builder.append(message.getPlainContent());
            builder.append("\nHTML Content:\n"); //$NON-NLS-1$
            builder.append(message.getHtmlContent());
            fLog.info(builder.toString());
        }
        // With mail disabled, nothing is sent and no exception is raised, so the caller counts the
        // event as handled.
        if (mailer.isMailEnabled()) {
            // HTML is sent only when the recipient prefers it and the HTML body is non-empty;
            // otherwise the plain body goes alone.
            if (recipient.prefersHtmlFormat() && message.getHtmlContent() != null && message.getHtmlContent().length() > 0) {
                MimeBodyPart textPart = new MimeBodyPart();
                textPart.setText(message.getPlainContent(), UTF_8);

                MimeBodyPart htmlPart = new MimeBodyPart();
                htmlPart.setText(message.getHtmlContent(), UTF_8);
                htmlPart.setHeader("Content-type", "text/html; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$

                // In a multipart/alternative message the plain part comes first and the HTML part
                // last, so clients that can render HTML show it and others show the text.
                MimeMultipart multipart = new MimeMultipart("alternative"); //$NON-NLS-1$
                multipart.addBodyPart(textPart);
                multipart.addBodyPart(htmlPart);

                long start = System.currentTimeMillis();
                // The sender is the mailer's default sender for both formats.
                mailer.sendMultipartMail(mailer.getDefaultSender(), recipient.getEmailAddress(), message.getSubject(),
                    multipart, null);
                fLog.debug("HTML email successfully sent - elapsed time in MailerService: " +  //$NON-NLS-1$
                                (System.currentTimeMillis() - start) + " ms"); //$NON-NLS-1$
                
            } else {
                long start = System.currentTimeMillis();
                mailer.sendMail(mailer.getDefaultSender(), recipient.getEmailAddress(), message.getSubject(),
                    message.getPlainContent(), null);
                fLog.debug("Plain text email successfully sent - elapsed time in MailerService: " +  //$NON-NLS-1$ 
                                (System.currentTimeMillis() - start) + " ms"); //$NON-NLS-1$ 
            }
        } else {
            fLog.debug("Mails not sent, mailer is not enabled");  //$NON-NLS-1$ 
        }
    }

    
    
    /**
     * Iterate through all sentinels and do the following:
     * <br>
     * If an exception occurs: 
     *    <b>keep the sentinel</b>, for a certain (configurable) period of time 
     *    and retry to send the e-mail notification
     * <br>
     * if all goes ok or the notification time frame expires: 
     *    <b>delete the sentinel</b> 
     */
    private void processSentinels() {
        // A null list means the query failed; that case and an empty list both skip retrying.
        List<IChangeEvent> sentinels = retrieveSentinels();
        if (sentinels != null && !sentinels.isEmpty()) {
            int sentinelNr = sentinels.size();
            fLog.debug("Sentinels found : (" + sentinelNr + ")."); //$NON-NLS-1$ //$NON-NLS-2$
            // Example: 130 stored sentinels with a limit of 100 give 30 excess; each sentinel
            // deleted during the loop lowers it by one.
            int excessSentinels = sentinelNr - getMaxFailedNotificationsQueueSize();
            int remainingFailedAttempts = getMaxFailedEmailAttmeptsPerInvocation();
            IChangeEvent event = null;
            // Walks from the end of the list backwards so ListIterator.remove can drop the current
            // entry safely.
            ListIterator<IChangeEvent> sentinelIterator = sentinels.listIterator(sentinelNr);
            // Stops early once the failure budget reaches zero, leaving older entries untouched
            // this run.
            while (sentinelIterator.hasPrevious() && remainingFailedAttempts > 0) {
                IChangeEvent sentinel = sentinelIterator.previous();
                // The sentinel's own modified time is the moment the failure was stored, which the
                // expiry check uses.
                Timestamp sentinelDate = new Timestamp(sentinel.modified().getTime());
                String sentinelDateString = LOGDATEFORMAT.format(sentinelDate);
                fLog.debug(" Processing sentinel from:" + sentinelDateString);//$NON-NLS-1$ 
                try {
                    IItemHandle item = sentinel.getItem();
                    // A sentinel's item is the failed change event itself, set by createSentinel.
                    if (item instanceof IChangeEventHandle) {
                        event = getChangeEventResolver().resolveHandle(((IChangeEventHandle) item));
                        // Retried one event at a time, even if it was part of an aggregated group.
                        processSingleChangeEvent(Arrays.asList(event));
                    }
                    // On success the sentinel is deleted; if deletion fails it stays and is
                    // retried next run.
                    excessSentinels = removeUnneededSentinel(sentinelIterator, sentinel, excessSentinels);
                } catch (ItemNotFoundException infe) {
                    fLog.error(Messages.getServerString("ChangeEventMailNotifier.NO_WORKITEM_STATE_FOR_CHANGE_EVENT"), infe); //$NON-NLS-1$
                    // A vanished work item cannot be retried, so the sentinel is removed.
                    excessSentinels = removeUnneededSentinel(sentinelIterator, sentinel, excessSentinels);
                } catch (Throwable e) {
                    fLog.debug(" Could not process sentinel from '" + sentinelDateString + "'.");
                    // event holds the most recently resolved change event, or null if none was
                    // resolved yet; the report prints "-" for null.
                    reportFailedReportNotification(e, Arrays.asList(event));
                    // Failing sentinels older than ten hours are dropped; newer ones are kept for
                    // the next run.
                    if (sentinelDate.before(new  Timestamp(System.currentTimeMillis() - getFailedNotificationExpirationTimeout()))) {
                        fLog.debug(" Removing expired sentinel from:" + sentinelDateString);
                        excessSentinels = removeUnneededSentinel(sentinelIterator, sentinel, excessSentinels);
                    }
                    remainingFailedAttempts -= 1;
                    if (remainingFailedAttempts == 0) {
                        fLog.debug("The MAX of " + getMaxFailedEmailAttmeptsPerInvocation() + //$NON-NLS-1$
                                    " failed email attemptes was reached. Cancleing the sentinel processing."); //$NON-NLS-1$
                    }
                }
            }
            // Any excess left after retries is trimmed so the queue does not grow past the
            // configured size.
            if (excessSentinels > 0) {
                deleteExcessSentinels(sentinels, excessSentinels);
            }
         
        }
    }


    /**
     * Deletes a sentinel from storage and, if that succeeds, removes it from the local list.
     * @param sentinelIterator
     * @param sentinel
     * @param excessSentinels
     * @return the value of the excess sentinels counter decreased by 1 (if a sentinel was deleted), 
     * the same value passed in otherwise. 
     */
    private int removeUnneededSentinel(ListIterator<IChangeEvent> sentinelIterator, IChangeEvent sentinel, int excessSentinels) {
        // Only a successful delete shrinks the list and the excess count, keeping both in step
        // with storage.
        if (deleteSentinel(sentinel)) {
            excessSentinels -= 1;
            sentinelIterator.remove();
        }
        return excessSentinels;
    }

    protected IChangeEvent createSentinel(IChangeEvent event) throws TeamRepositoryException {
        // A new change event with no item of its own; the failed event goes into its item field.
        IChangeEvent newsentinel = IChangeEvent.FACTORY.newInstance(null);
        // Public context so the query in retrieveSentinels can find it.
        newsentinel.setContextId(IContext.PUBLIC);
        newsentinel.setOwnerNamespace(SENTINEL_NS);
        newsentinel.setCategory(SENTINEL_CATEGORY);
        newsentinel.setItem(event);

        return newsentinel;
    }

    /**
     * Saves one sentinel per event; a save failure throws and leaves any later events in the list
     * without sentinels.
     */
    protected void addSentinel(List<IChangeEvent> events) throws TeamRepositoryException {
        for (Iterator<IChangeEvent> iter = events.iterator(); iter.hasNext();) {
            IChangeEvent event = iter.next();
            fContext.changeEventService.save(createSentinel(event));
        }
    }
    
    protected List<IChangeEvent> retrieveSentinels() {
        QueryIterator<IChangeEventHandle> changesIter = WorkItemQueries.allChangeEventsByCategoryName(
            fContext.auditableServer, SENTINEL_CATEGORY, SENTINEL_NS);
        try {
            return getChangeEventResolver().resolveHandles(changesIter);
        } catch (TeamRepositoryException e) {
            fLog.debug("Sentinels cannot be retrieved from the repository. Exception was thrown.", e); //$NON-NLS-1$
        }
        // Null tells processSentinels the query failed, as distinct from an empty queue.
        return null;
    }


    private void updateSentinelLatch(Timestamp dateSent) throws TeamRepositoryException {
        // Old latches are removed first so retrieveLastSentinelLatch, which reads the first one,
        // sees only the new time.
        deleteAllSentinelLatches();
        IChangeEvent newlatch = createSentinelLatch(dateSent);
        fContext.changeEventService.save(newlatch);
        fLog.debug("Saved new sentinel latch: '" + LOGDATEFORMAT.format(dateSent) + "'."); //$NON-NLS-1$ //$NON-NLS-2$

    }


    /**
     * Failures to delete are logged and the loop continues with the remaining latches.
     */
    protected void deleteAllSentinelLatches() {
        List<IChangeEvent> latches = retrieveSentinelLatches();
        for (IChangeEvent latch : latches) {
            try {
                fContext.changeEventService.delete(latch);
                // The count logged is the total number of latches found, on each successful
                // delete.
                fLog.debug("Deleted (" + latches.size() + ") prefious sentinel latches.");
            } catch (ItemNotFoundException e) {
                fLog.warn(e.getMessage(), e);
            } catch (TeamRepositoryException e) {
                fLog.warn(e.getMessage(), e);
            }
        }
    }


    protected IChangeEvent createSentinelLatch(Timestamp dateSent) {
        IChangeEvent newlatch = IChangeEvent.FACTORY.newInstance(null);
        newlatch.setContextId(IContext.PUBLIC);
        newlatch.setOwnerNamespace(SENTINEL_NS);
        newlatch.setCategory(SENTINEL_LATCH_CATEGORY);
        // The latch carries the processed-until point in its time field, not in an item.
        newlatch.setTime(dateSent);

        return newlatch;
    }
    
    
    protected List<IChangeEvent> retrieveSentinelLatches() {
        QueryIterator<IChangeEventHandle> changesIter = WorkItemQueries.allChangeEventsByCategoryName(
            fContext.auditableServer, SENTINEL_LATCH_CATEGORY, SENTINEL_NS);
        List<IChangeEvent> latches = null;
        try {
            // A failed query yields an empty list, which runTask treats like a first run and sets
            // the latch to now.
            latches = getChangeEventResolver().resolveHandles(changesIter);
        } catch (TeamRepositoryException e) {
            fLog.warn(e.getMessage(), e);
            latches = new ArrayList<IChangeEvent>();
        }
        return latches;
    }

    protected Timestamp retrieveLastSentinelLatch() {
        List<IChangeEvent> latches = retrieveSentinelLatches();
        // Takes the first latch; updateSentinelLatch keeps at most one when its deletes succeed.
        return latches.isEmpty() ? null : latches.get(0).getTime();
    }

    private void deleteExcessSentinels(List<IChangeEvent> sentinels, int excessSentinelNr) {
        ListIterator<IChangeEvent> iterator = sentinels.listIterator(sentinels.size());
        // Post-decrement runs the body exactly excessSentinelNr times, e.g. 3 gives three
        // deletions, or fewer if the list runs out.
        while (iterator.hasPrevious()&& excessSentinelNr-- > 0) {
            deleteSentinel(iterator.previous());
            // The entry is dropped from the list whether or not deleteSentinel succeeded.
            iterator.remove();
        }
        
    }

    /**
     * Returns true when the sentinel was deleted or was already gone; false only for other
     * repository errors, so the caller keeps it.
     */
    protected boolean deleteSentinel(IChangeEvent sentinel) {
        try {
            fContext.changeEventService.delete(sentinel);
            fLog.debug(NLS.bind("Deleted change event mail sentinel (stateId: {0}, itemId: {1})", sentinel.getStateId().getUuidValue(), sentinel.getItemId().getUuidValue())); //$NON-NLS-1$
        } catch (ItemNotFoundException e) {
            fLog.warn(
                NLS.bind("CRRTC0261W: ItemNotFoundException deleting change event mail sentinel (stateId: {0}, itemId: {1})", sentinel.getStateId().getUuidValue(), sentinel.getItemId().getUuidValue()), e); //$NON-NLS-1$
        } catch (TeamRepositoryException e) {
            fLog.warn(
                NLS.bind("Deletion of change event mail sentinel failed (stateId: {0}, itemId: {1})", sentinel.getStateId().getUuidValue(), sentinel.getItemId().getUuidValue()), e); //$NON-NLS-1$
            return false;
        }
        return true;
    }

    
    /*
     * The resolver is created lazily and kept around for all operations here.
     */
    protected ChangeEventResolver getChangeEventResolver() {
        // The resolver is created on first use and reused for all later queries of this instance.
        if (fChangeEventReslover == null) {
            fChangeEventReslover = new ChangeEventResolver(fContext.repositoryItemService);
        }
        return fChangeEventReslover;
    }

private EmailTemplate getTemplateByID(IWorkItem workItem, String templateId)
                                                                            throws TeamRepositoryException {
    // Templates are looked up by project area, so work items of one project share one cached list.
    UUID projectAreaUUID = workItem.getProjectArea().getItemId();
    List<EmailTemplate> templates = fTemplateCache.get(projectAreaUUID);
    if (templates == null) {
        // Loaded once per project area per notifier instance; later configuration changes are not
        // seen by this instance.
        templates = getTemplates(workItem.getProjectArea());
        fTemplateCache.put(projectAreaUUID, templates);
    }
    return getTemplateWithID(templates, templateId);
}

private List<EmailTemplate> getTemplates(IProjectAreaHandle projectArea) throws TeamRepositoryException {
    // The project area handle is fetched in full so the process service can find its
    // configuration.
    IProcessArea processArea = (IProcessArea) fContext.repositoryItemService.fetchItem(projectArea, IRepositoryItemService.COMPLETE);    
    IServerProcess serverProcess = fContext.processServerService.getServerProcess(processArea);
    
    // Reads the project's e-mail template configuration.
    IProcessConfigurationData data = serverProcess.getProjectConfigurationData("com.ibm.team.workitem.configuration.emailTemplates"); //$NON-NLS-1$
    
    LocalizationContext localizationContext = LocalizationContext.createProjectAreaContext(fContext.auditableServer, projectArea, null);
    List<EmailTemplate> templates = EmailTemplateFactory.readTemplates(data, localizationContext);
    // An empty configured list falls back to the default templates in the project's localization
    // context.
    if (templates.isEmpty())
        templates =  EmailTemplateFactory.getDefaultTemplates(localizationContext);

    return templates;
}

/**
 * Linear search by ID; returns the first match or null when no template has that ID.
 */
private EmailTemplate getTemplateWithID(List<EmailTemplate> templates, String templateID) {
    for (EmailTemplate template : templates) {
        if (template.getID().equals(templateID)) {
            return template;
        }
    }
    return null;
}
    
    
    
    
    
    
    
}
