/*
 * Periodic server task that emails people about work item changes recorded as repository change
 * events. Each run reads a stored timestamp (the latch, kept as a change event in the
 * sentinel.latch category), retries notifications that failed earlier (kept as sentinel change
 * events that point at the failed event), then queries the change events between the latch and
 * now. Those events are grouped by work item when aggregation is configured, rendered per
 * recipient with the project area's email templates, and sent through the mailer service; finally
 * a new latch is saved. Service lookups and templates are cached in fields, and each run resets
 * them through clear() before doing any work.
 */
package com.ibm.team.workitem.service.internal.save.notify;

import com.ibm.icu.text.SimpleDateFormat;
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
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.async.AbstractAutoScheduledTask;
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
import org.apache.commons.logging.LogFactory;

/**
 * Extends the auto-scheduled task base class, which calls runTask() periodically and the service
 * callbacks below when optional services come and go; the three protected limits are overridable
 * hooks read by the sentinel and event loops.
 */
public class ChangeEventMailNotifier extends AbstractAutoScheduledTask {

    private static final String UTF_8 = "UTF-8"; //$NON-NLS-1$

    private static final String TASK_ID = "notification.mail"; //$NON-NLS-1$

    public static final String SENTINEL_LATCH_CATEGORY = "sentinel.latch"; //$NON-NLS-1$

    public static final String SENTINEL_CATEGORY = "sentinel"; //$NON-NLS-1$

    /**
     * Owner namespace shared by the latch and the sentinels; the queries filter on it together
     * with the category, so both must stay in step with the create methods.
     */
    public static final String SENTINEL_NS = "http://sentinel.changeevent"; //$NON-NLS-1$

    /**
     * Boolean configuration key read in partitionChangeEvents; when true, plain work item change
     * events of one work item are merged into one email.
     */
    public static final String AGGREGATE_EMAILS_CONFIGURATION = TASK_ID + ".aggregateEmails"; //$NON-NLS-1$

    private static final SimpleDateFormat LOGDATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z"); //$NON-NLS-1$

    /**
     * Property list passed to every fetchState call, so the fetched work item has all its
     * properties for templates and log messages.
     */
    private static final String[] WORKITEM_FULLPROFILE = ItemProfile.createFullProfile(IWorkItem.ITEM_TYPE).getPropertiesArray();

    /**
     * Set by activate() and by the first disabled-mail warning, so that warning is logged once per
     * activation rather than on every run.
     */
    private boolean fAlreadyWarned;

    /**
     * Templates per project area UUID, filled by getTemplateByID and emptied at the start of each
     * run, so template edits take effect on the next run.
     */
    private Map<UUID, List<EmailTemplate>> fTemplateCache;

    private IAuditableServer fAuditableServer;

    private IRepositoryItemService fItemService;

    private IMailerService fMailerService;

    private IChangeEventService fChangeEventService;

    private ChangeEventResolver fChangeEventResolver;

    private IWorkItemServer fWorkItemServer;

    private IContextManagerService fContextManagerService;

    private Log fLog;

    /**
     * Resets the warning flag and creates the template cache; the cache must exist before runTask
     * or deactivate use it.
     */
    protected void activate() {
        super.activate();
        fAlreadyWarned = false;
        fTemplateCache = new HashMap<UUID, List<EmailTemplate>>();
    }

    protected void deactivate() {
        fTemplateCache.clear();
        super.deactivate();
    }

    public String getTaskId() {
        return TASK_ID;
    }

    protected long getFailedNotificationExpirationTimeout() {
        // Age after which a sentinel that still fails is dropped: 10 * 60 * 60 * 1000 = 36,000,000
        // ms, that is ten hours. The long cast on the first factor keeps the product in long
        // arithmetic.
        return (long) 10 /* hrs */* 60 /* min */* 60 /* sec */* 1000;
    }

    protected int getMaxFailedNotificationsQueueSize() {
        // Number of sentinels processSentinels keeps; any beyond this count are deleted after the
        // retry pass.
        return 100;
    }

    /**
     * Failure budget per loop: both processChangeEvents and processSentinels stop after this many
     * failed groups or sentinels.
     */
    protected int getMaxFailedEmailAttmeptsPerInvocation() {
        return 30;
    }

    /**
     * Drops cached services and templates so each run looks them up again; fMailerService is not
     * reset here because the service callbacks manage it.
     */
    private void clear() {
        fTemplateCache.clear();
        fAuditableServer = null;
        fItemService = null;
        fChangeEventService = null;
        fChangeEventResolver = null;
        fWorkItemServer = null;
        fContextManagerService = null;
    }

    /**
     * Entry point that is called periodically when the service is activated
     */

    protected void runTask() {
        // Stays zero when debug logging is off; the elapsed time computed in the finally block is
        // then meaningless but is only written at debug level.
        long taskStartTime = 0L;
        fLog = LogFactory.getLog(ChangeEventMailNotifier.class);
        if (fLog.isDebugEnabled()) {
            fLog.debug("Begin ChangeEventMailNotifier.runTask()"); //$NON-NLS-1$
            taskStartTime = System.currentTimeMillis();
        }

        clear();

        Timestamp lastSentinelLatch = null;
        Timestamp newSentinelLatch = null;
        try {
            lastSentinelLatch = retrieveLastSentinelLatch();
            // No latch means this is the first run or the latch lookup failed
            // (retrieveSentinelLatches returns an empty list on error). The run then only records
            // the current time, which the finally block saves, so past events are never mailed in
            // bulk.
            if(lastSentinelLatch == null){
                newSentinelLatch = new Timestamp(System.currentTimeMillis());
                return;
            }
            
            fLog.debug(new StringBuilder("Last sentinel latch: '").append(LOGDATEFORMAT.format(lastSentinelLatch)).append("'.").toString()); //$NON-NLS-1$ //$NON-NLS-2$

            final IMailerService mailerService = getMailerService();

            // With debug logging on, the run continues even when mail is disabled, so events are
            // processed and messages logged while sendMail skips the actual sending. When it
            // returns here, newSentinelLatch stays null and the latch is not moved.
            if (!mailerService.isMailEnabled() && !fLog.isDebugEnabled()) {
                if (!fAlreadyWarned) {
                    fLog.warn(Messages.getServerString("ChangeEventMailNotifier.EMAIL_DISABLED")); //$NON-NLS-1$
                    fAlreadyWarned = true;
                }
                return;
            }
            fLog.debug("Mailer service is enabled."); //$NON-NLS-1$

            // Failed notifications from earlier runs are retried before new events, and each retry
            // uses its own failure budget.
            processSentinels();

            List<IChangeEvent> resolvedChangeEvents = null;
            Timestamp currentMoment = new Timestamp(System.currentTimeMillis());
            fLog.debug(new StringBuilder("Searching for change events from '") //$NON-NLS-1$
                .append(LOGDATEFORMAT.format(lastSentinelLatch)).append("' to '") //$NON-NLS-1$
                .append(LOGDATEFORMAT.format(currentMoment)).append("'.").toString()); //$NON-NLS-1$

            // build the query
            resolvedChangeEvents = retrieveChangeEvents(lastSentinelLatch, currentMoment);

            // The latch becomes the modified time of the last group that was attempted, not
            // currentMoment; it is null when no group was attempted, and then the latch stays.
            newSentinelLatch = processChangeEvents(resolvedChangeEvents);

        } catch (Throwable e) {
            fLog.error(Messages.getServerString("ChangeEventMailNotifier.ERROR_ON_SENDING_EMAIL"), e); //$NON-NLS-1$

        } finally {
            // Runs on every exit path, including the early first-run return, but only writes when
            // a new time was produced and it differs from the stored one. If processChangeEvents
            // threw, newSentinelLatch is still null and the next run queries the same range again.
            if (newSentinelLatch != null && !newSentinelLatch.equals(lastSentinelLatch)) {
                try {
                    updateSentinelLatch(newSentinelLatch);
                } catch (TeamRepositoryException e) {
                    fLog.error(e.getMessage(), e);
                }
            }
            
            fLog.debug(new StringBuilder("End ChangeEventMailNotifier.runTask() in: (") //$NON-NLS-1$
                .append(System.currentTimeMillis() - taskStartTime).append(") ms.").toString()); //$NON-NLS-1$

        }
    }

    protected List<IChangeEvent> retrieveChangeEvents(Timestamp lastSentinelLatch, Timestamp currentTime) throws TeamRepositoryException {
        // Only work item change events in the time range are queried; the resolver turns the
        // handles into full change events.
        QueryIterator<IChangeEventHandle> changesIter = WorkItemQueries.changeEventsByTimeRangeExclusiveAndType(getAuditableServer(), lastSentinelLatch, currentTime,
            IWorkItem.ITEM_TYPE);
        List<IChangeEvent> resolvedChangeEvents = getChangeEventResolver().resolveHandles(changesIter);
        fLog.debug(new StringBuilder("Found (").append(resolvedChangeEvents.size()).append(") change events.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        return resolvedChangeEvents;
    }

    /**
     * Returns the modified time of the last group it attempted, or null if the list was empty or
     * every group had no title. The time is set before processing, so a group that fails still
     * advances the latch; its events are saved as sentinels for retry instead.
     */
    private Timestamp processChangeEvents(List<IChangeEvent> resolvedChangeEvents) throws TeamRepositoryException {
        int sentEmailCount = 0;
        Timestamp latestProcessedDate = null;
        int remainingFailedAttempts = getMaxFailedEmailAttmeptsPerInvocation();
        List<IChangeEvent[]> partitionedChangeEvents = partitionChangeEvents(resolvedChangeEvents);
        for (IChangeEvent[] events : partitionedChangeEvents) {
            // The last event of a group stands for the whole group: its title decides whether to
            // skip, and its modified time becomes the latch.
            IChangeEvent event = events[events.length - 1];
            // skip events without a title
            String title = event.getTitle();
            if (title == null || title.length() <= 0) {
                continue;
            }

            try {
                latestProcessedDate = new Timestamp(event.modified().getTime());
                processSingleChangeEvent(events);
                // Counts change events handled without an exception, which is not the number of
                // emails, since one event can mail several recipients or none.
                sentEmailCount += events.length;
            } catch (ItemNotFoundException infe) {
                fLog.error(Messages.getServerString("ChangeEventMailNotifier.NO_WORKITEM_STATE_FOR_CHANGE_EVENT"), infe); //$NON-NLS-1$
            } catch (Throwable e) {
                reportFailedReportNotification(e, events);
                // If saving a sentinel throws, the exception leaves this method, runTask logs it,
                // and the latch is not moved for this run.
                addSentinel(events);
                // Stops at the failure budget; later groups are not attempted in this run and are
                // picked up by the next query, which starts at the last attempted time.
                if (--remainingFailedAttempts == 0) {
                    fLog.debug(new StringBuilder("The MAX of ").append(getMaxFailedEmailAttmeptsPerInvocation()).append(" failed email attemptes was reached. Cancleing the task execution.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                    break;
                }
            }
        }
        fLog.debug(new StringBuilder("Sent (").append(sentEmailCount).append(") notification emails.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
        return latestProcessedDate;
    }

    /**
     * Turns the event list into groups, kept in the order the map holds them. With aggregation on,
     * work item change events are keyed by the work item id. Removing and putting the key back
     * moves its group to the end, so a group sits where its latest event arrived. Example: events
     * X1, Y1, X2 on items X and Y give groups [Y1] then [X1, X2]. Every other event is keyed by
     * its own id and stays in a group of one.
     */
    private List<IChangeEvent[]> partitionChangeEvents(List<IChangeEvent> resolvedChangeEvents) {
        final boolean aggregate = getBooleanConfigProperty(AGGREGATE_EMAILS_CONFIGURATION);
        Map<UUID, List<IChangeEvent>> workItemChanges = new LinkedHashMap<UUID, List<IChangeEvent>>();
        for (IChangeEvent event : resolvedChangeEvents) {
            if ("com.ibm.team.feeds.workItemChange".equals(event.getCategory()) && aggregate) { //$NON-NLS-1$
                UUID key = event.getItem().getItemId();
                List<IChangeEvent> itemChanges = workItemChanges.remove(key);
                if (itemChanges == null) {
                    itemChanges = new LinkedList<IChangeEvent>();
                }
                itemChanges.add(event);
                workItemChanges.put(key, itemChanges);
            } else {
                // Arrays.asList gives a fixed-size list, which is fine here because only
                // aggregated groups are appended to.
                workItemChanges.put(event.getItemId(), Arrays.asList(event));
            }
        }
        List<IChangeEvent[]> result = new LinkedList<IChangeEvent[]>();
        for (List<IChangeEvent> changes : workItemChanges.values()) {
            result.add(changes.toArray(new IChangeEvent[changes.size()]));
        }
        return result;
    }

    /**
     * Works for a single event or an aggregated group, always reading category and extensions from
     * the last event. Exceptions other than per-recipient template and send errors propagate to
     * the caller, which treats the group as failed.
     */
    protected void processSingleChangeEvent(IChangeEvent... events) throws TeamRepositoryException {
        IChangeEvent event = events[events.length - 1];
        // An event carrying the skip_mail extension set to true produces no email and counts as
        // handled.
        boolean skipMail = Boolean.parseBoolean(event.getStringExtension("skip_mail")); //$NON-NLS-1$
        if (skipMail) {
            return;
        }

        IItemHandle item = event.getItem();
        if (!(item instanceof IWorkItemHandle)) {
            return;
        }

        IWorkItem workItem = (IWorkItem) getRepositoryItemService().fetchState((IWorkItemHandle) item, WORKITEM_FULLPROFILE);

        // Passed to the notification creator so recipients can be filtered on whether they may
        // read the work item.
        ItemReadPermissionChecker itemReadPermissionChecker = new ItemReadPermissionChecker(getContextManagerService());

        AbstractNotificationCreator notificationStrategy = null;
        EmailTemplate template = null;

        // Category picks the recipient strategy and template: messages-at-me and approval events
        // use their own, and everything else uses the single-change template or, for a group of
        // more than one event, the aggregator and the multi-change template. getTemplateByID
        // returns null when the project area has no template with that id.
        if ("com.ibm.team.feeds.messagesAtMe".equals(event.getCategory())) { //$NON-NLS-1$
            notificationStrategy = MessagesAtMeNotificationCreator.newInstance(event, getWorkItemServer(), getRepositoryItemService());
            template = getTemplateByID(workItem, EmailTemplateFactory.TemplateDescription.MESSAGES_AT_ME.getId());

        } else if ("com.ibm.team.feeds.approvalChange".equals(event.getCategory())) { //$NON-NLS-1$
            notificationStrategy = ApprovalNotificationCreator.newInstance(event, getWorkItemServer(), getRepositoryItemService());
            template = getTemplateByID(workItem, EmailTemplateFactory.TemplateDescription.APPROVAL.getId());

        } else {
            notificationStrategy = events.length == 1 ? WorkItemNotificationCreator.newInstance(event, getWorkItemServer(), getRepositoryItemService())
                    : WorkItemNotificationsAggregator.newInstance(events, getWorkItemServer(), getRepositoryItemService());
            template = getTemplateByID(workItem, events.length == 1 ? EmailTemplateFactory.TemplateDescription.WORK_ITEM_CHANGE.getId()
                    : EmailTemplateFactory.TemplateDescription.WORK_ITEM_CHANGES.getId());
        }

        Set<Recipient> recipients = notificationStrategy.computeRecipients(itemReadPermissionChecker, fLog);

        if (fLog.isDebugEnabled()) {
            fLog.debug(new StringBuilder("Processing change for work item: ").append(workItem.getId()) //$NON-NLS-1$
                .append(", notification: ").append(notificationStrategy.getClass().getName()).toString()); //$NON-NLS-1$

            StringBuilder recipientNames = new StringBuilder();
            for (Recipient recipient : recipients) {
                if (recipientNames.length() > 0) {
                    recipientNames.append(", "); //$NON-NLS-1$
                }
                recipientNames.append(recipient.getName());
            }
            fLog.debug(new StringBuilder("Found ").append(recipients.size()).append(" recipients to notify: [") //$NON-NLS-1$ //$NON-NLS-2$
                .append(recipientNames.toString()).append("]").toString()); //$NON-NLS-1$
        }

        // Messages are all rendered first, then sent. A template failure for one recipient is
        // logged and skips only that recipient, and a send failure skips only that message, so
        // neither makes the group fail.
        if (recipients.size() > 0) {
            // Generate the content for all the recipients
            List<MailMessage> messages = new LinkedList<MailMessage>();
            for (Recipient recipient : recipients) {
                try {
                    messages.add(notificationStrategy.createNotificationForRecipient(template, VelocityTemplateEngine.getInstance(), recipient));
                } catch (TemplateException e) {
                    fLog.error(NLS.bind(Messages.getServerString("ChangeEventMailNotifier.COULD_NOT_GENERATE_MAIL"), recipient.getName()), e); //$NON-NLS-1$
                }
            }

            // Send the emails
            for (MailMessage message : messages) {
                try {
                    sendMail(getMailerService(), message, notificationStrategy.getLocalizationContext());
                } catch (MessagingException e) {
                    Recipient recipient = message.getRecipient();
                    fLog.error(NLS.bind(Messages.getServerString("ChangeEventMailNotifier.COULD_NOT_SEND_MAIL"), recipient.getName(), recipient.getEmailAddress()), e); //$NON-NLS-1$
                }
            }
        }
    }

    /**
     * Logs one error per event, with its title and work item id, using "-" where the event is null
     * or the work item cannot be fetched; fetch errors are ignored so that logging never throws.
     */
    private void reportFailedReportNotification(Throwable e, IChangeEvent... events) {
        for (IChangeEvent event : events) {
            IWorkItem workItem = null;
            if (event != null) {
                IItemHandle item = event.getItem();
                if (item instanceof IWorkItemHandle) {
                    try {
                        workItem = (IWorkItem) getRepositoryItemService().fetchState((IWorkItemHandle) item, WORKITEM_FULLPROFILE);
                    } catch (TeamRepositoryException e1) {
                        //ignore
                    }
                }
            }
            fLog.error(NLS.bind(Messages.getServerString("ChangeEventMailNotifier.ERROR_DURING_NOTIFICATION_PROCESSING"), event != null ? event.getTitle() : "-", //$NON-NLS-1$
                        workItem != null ? workItem.getId() : "-"), e); //$NON-NLS-1$
        }
    }

    /**
     * Releasing or acquiring an optional service clears the cached mailer when that service is the
     * mailer, so the next getMailerService call looks it up again.
     */
    protected void optionalServiceReleased(String serviceName, Object service) {
        super.optionalServiceReleased(serviceName, service);

        handleServiceChanged(serviceName);
    }

    protected void optionalServiceAcquired(String serviceName, Object service) {
        super.optionalServiceAcquired(serviceName, service);

        handleServiceChanged(serviceName);
    }

    /**
     * At debug level the whole message, including both bodies, is written to the log at info
     * level. Mail goes out only when the mailer is enabled.
     */
    private void sendMail(IMailerService mailer, MailMessage message, LocalizationContext lc) throws MessagingException {
        Recipient recipient = message.getRecipient();

        if (fLog.isDebugEnabled()) {
            StringBuilder builder = new StringBuilder("Sending mail: \n"); //$NON-NLS-1$
            builder.append("To: "); //$NON-NLS-1$
            builder.append(recipient.getEmailAddress());
            builder.append("\nSubject: "); //$NON-NLS-1$
            builder.append(message.getSubject());
            builder.append("\nContent:\n"); //$NON-NLS-1$
            builder.append(message.getPlainContent());
            builder.append("\nHTML Content:\n"); //$NON-NLS-1$
            builder.append(message.getHtmlContent());
            fLog.info(builder.toString());
        }

        if (mailer.isMailEnabled()) {
            // HTML is sent only when the recipient prefers it and the HTML body is not empty;
            // otherwise a plain text mail is sent.
            if (recipient.prefersHtmlFormat() && (message.getHtmlContent() != null) && (message.getHtmlContent().length() > 0)) {
                MimeBodyPart plainBody = new MimeBodyPart();
                plainBody.setText(message.getPlainContent(), UTF_8);

                MimeBodyPart htmlBody = new MimeBodyPart();
                htmlBody.setText(message.getHtmlContent(), UTF_8);
                htmlBody.setHeader("Content-type", "text/html; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$

                // create and fill the multipart message MULTIPART/ALTERNATIVE
                MimeMultipart multipart = new MimeMultipart("alternative"); //$NON-NLS-1$
                multipart.addBodyPart(plainBody);
                multipart.addBodyPart(htmlBody);

                long start = System.currentTimeMillis();
                mailer.sendMultipartMail(mailer.getDefaultSender(), recipient.getEmailAddress(), message.getSubject(), multipart, null);
                fLog.debug(new StringBuilder("HTML email successfully sent - elapsed time in MailerService: ") //$NON-NLS-1$
                    .append(System.currentTimeMillis() - start).append(" ms").toString()); //$NON-NLS-1$

            } else {
                // plain text message
                long start = System.currentTimeMillis();
                mailer.sendMail(mailer.getDefaultSender(), recipient.getEmailAddress(), message.getSubject(), message.getPlainContent(), null);
                fLog.debug(new StringBuilder("Plain text email successfully sent - elapsed time in MailerService: ").append(System.currentTimeMillis() - start).append(" ms")  //$NON-NLS-1$ //$NON-NLS-2$
                    .toString());

            }
        } else {
            fLog.debug("Mails not sent, mailer is not enabled"); //$NON-NLS-1$
        }
    }

    /**
     * Retries failed notifications stored as sentinels, walking the list from its end, and stops
     * when the failure budget is used up. A sentinel is deleted when its retry succeeds, when its
     * work item is gone, or when it fails and is older than the expiration timeout. Afterwards the
     * list is trimmed to the queue size. Example: 130 sentinels with a limit of 100 give an excess
     * of 30; if 5 are deleted during the retries, 25 more are deleted from the end of the list.
     */
    private void processSentinels() {
        List<IChangeEvent> sentinels = retrieveSentinels();
        // retrieveSentinels returns null when the query fails, which is handled the same as having
        // no sentinels.
        if (sentinels == null || sentinels.isEmpty())
            return;

        int sentinelNr = sentinels.size();
        fLog.debug(new StringBuilder("Sentinels found : (").append(sentinelNr).append(").").toString()); //$NON-NLS-1$//$NON-NLS-2$

        // the excess sentinels should be removed from the repository
        int excessSentinels = sentinelNr - getMaxFailedNotificationsQueueSize();
        int remainingFailedAttempts = getMaxFailedEmailAttmeptsPerInvocation();

        IChangeEvent event = null;

        // Starts at the end of the list and moves backwards, so removing the current element
        // through the iterator leaves the elements not yet visited untouched.
        for (ListIterator<IChangeEvent> sentinelIterator = sentinels.listIterator(sentinelNr); sentinelIterator.hasPrevious() && remainingFailedAttempts > 0;) {

            IChangeEvent sentinel = sentinelIterator.previous();
            Timestamp sentinelDate = new Timestamp(sentinel.modified().getTime());
            String sentinelDateString = LOGDATEFORMAT.format(sentinelDate);
            fLog.debug(new StringBuilder(" Processing sentinel from:").append(sentinelDateString).toString()); //$NON-NLS-1$

            try {
                IItemHandle item = sentinel.getItem();
                // The sentinel's item is the failed change event. A sentinel whose item is not a
                // change event handle is simply deleted.
                if (item instanceof IChangeEventHandle) {
                    event = getChangeEventResolver().resolveHandle((IChangeEventHandle) item);
                    // A retried event is always processed alone, so a group that was aggregated
                    // before is sent as separate single-change emails.
                    processSingleChangeEvent(event);
                }
                excessSentinels = removeUnneededSentinel(sentinelIterator, sentinel, excessSentinels);
            } catch (ItemNotFoundException infe) {
                fLog.error(Messages.getServerString("ChangeEventMailNotifier.NO_WORKITEM_STATE_FOR_CHANGE_EVENT"), infe); //$NON-NLS-1$
                // the sentinel change event is not needed anymore.
                excessSentinels = removeUnneededSentinel(sentinelIterator, sentinel, excessSentinels);
            } catch (Throwable e) {
                // A failed retry does not save a new sentinel; the existing one stays for the next
                // run unless it has expired.
                fLog.debug(new StringBuilder(" Could not process sentinel from '").append(sentinelDateString).append("'.").toString()); //$NON-NLS-1$
                reportFailedReportNotification(e, event);

                // Check whether this sentinel has expired or not
                if (sentinelDate.before(new Timestamp(System.currentTimeMillis() - getFailedNotificationExpirationTimeout()))) {
                    fLog.debug(new StringBuilder(" Removing expired sentinel from:").append(sentinelDateString).toString()); //$NON-NLS-1$

                    // the sentinel change event is not needed anymore.
                    excessSentinels = removeUnneededSentinel(sentinelIterator, sentinel, excessSentinels);
                }

                if (--remainingFailedAttempts == 0) {
                    fLog.debug(new StringBuilder("The MAX of ").append(getMaxFailedEmailAttmeptsPerInvocation()).append(" failed email attemptes was reached. Cancleing the sentinel processing.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }

        // A zero or negative excess means the list is within the limit and nothing more is
        // deleted.
        if (excessSentinels > 0) {
            deleteExcessSentinels(sentinels, excessSentinels);
        }
    }

    /**
     * Returns the updated excess count. The count drops and the list entry is removed only when
     * the deletion succeeded; a sentinel that could not be deleted stays in the list and may still
     * be deleted as excess.
     */
    private int removeUnneededSentinel(ListIterator<IChangeEvent> listIterator, IChangeEvent sentinel, int excessSentinels) {
        if (deleteSentinel(sentinel)) {
            // just deducting the excessive sentinels value will cause that the this sentinel will not be deleted at the end of the processing
            excessSentinels--;
            listIterator.remove();
        }
        return excessSentinels;
    }

    /**
     * The sentinel is a new public change event whose item is the failed event, so
     * processSentinels can resolve that event again later.
     */
    protected IChangeEvent createSentinel(IChangeEvent event) throws TeamRepositoryException {
        IChangeEvent newsentinel = IChangeEvent.FACTORY.newInstance(null);
        newsentinel.setContextId(IContext.PUBLIC);
        newsentinel.setOwnerNamespace(SENTINEL_NS);
        newsentinel.setCategory(SENTINEL_CATEGORY);
        newsentinel.setItem(event);
        return newsentinel;
    }

    /**
     * One sentinel per event in the group, saved one at a time; a failed save stops the loop and
     * propagates.
     */
    protected void addSentinel(IChangeEvent... events) throws TeamRepositoryException {
        for (IChangeEvent event : events) {
            IChangeEvent sentinel = createSentinel(event);
            getChangeEventService().save(sentinel);
        }
    }

    protected List<IChangeEvent> retrieveSentinels() {
        List<IChangeEvent> resolvedSentinels = null;
        QueryIterator<IChangeEventHandle> changesIter = WorkItemQueries.allChangeEventsByCategoryName(getAuditableServer(), SENTINEL_CATEGORY, SENTINEL_NS);
        try {
            resolvedSentinels = getChangeEventResolver().resolveHandles(changesIter);
        } catch (TeamRepositoryException e) {
            fLog.debug("Sentinels cannot be retrieved from the repository. Exception was thrown.", e); //$NON-NLS-1$
        }
        return resolvedSentinels;
    }

    /**
     * Deletes every existing latch before saving the new one, so normally only one latch exists.
     * Deletion failures are only logged, though, so several latches can remain, and
     * retrieveLastSentinelLatch then uses the first one the query returns.
     */
    private void updateSentinelLatch(Timestamp dateSent) throws TeamRepositoryException {
        deleteAllSentinelLatches();
        IChangeEvent newlatch = createSentinelLatch(dateSent);
        getChangeEventService().save(newlatch);
        fLog.debug(new StringBuilder("Saved new sentinel latch: '").append(LOGDATEFORMAT.format(dateSent)).append("'.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected void deleteAllSentinelLatches() {
        List<IChangeEvent> latches = retrieveSentinelLatches();
        for (IChangeEvent latch : latches) {
            try {
                getChangeEventService().delete(latch);
                fLog.debug(new StringBuilder("Deleted (").append(latches.size()).append(") prefious sentinel latches.").toString()); //$NON-NLS-1$ //$NON-NLS-2$
            } catch (ItemNotFoundException e) {
                fLog.warn(e.getMessage(), e);
            } catch (TeamRepositoryException e) {
                fLog.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * The timestamp is stored as the change event's time, which retrieveLastSentinelLatch reads
     * back with getTime.
     */
    protected IChangeEvent createSentinelLatch(Timestamp dateSent) {
        IChangeEvent newlatch = IChangeEvent.FACTORY.newInstance(null);
        newlatch.setContextId(IContext.PUBLIC);
        newlatch.setOwnerNamespace(SENTINEL_NS);
        newlatch.setCategory(SENTINEL_LATCH_CATEGORY);
        newlatch.setTime(dateSent);
        return newlatch;
    }

    /**
     * Never returns null: a failed query is logged and yields an empty list, which runTask treats
     * as having no latch.
     */
    protected List<IChangeEvent> retrieveSentinelLatches() {
        QueryIterator<IChangeEventHandle> changesIter = WorkItemQueries.allChangeEventsByCategoryName(getAuditableServer(), SENTINEL_LATCH_CATEGORY, SENTINEL_NS);
        List<IChangeEvent> resolved = new ArrayList<IChangeEvent>();
        try {
            resolved.addAll(getChangeEventResolver().resolveHandles(changesIter));
        } catch (TeamRepositoryException e) {
            fLog.warn(e.getMessage(), e);
        }
        return resolved;
    }

    protected Timestamp retrieveLastSentinelLatch() {
        List<IChangeEvent> latches = retrieveSentinelLatches();
        return latches.isEmpty() ? null : latches.get(0).getTime();
    }

    /**
     * Deletes the given number of sentinels starting from the end of the list and removes each
     * from the list whether or not the deletion succeeded.
     */
    private void deleteExcessSentinels(List<IChangeEvent> sentinels, int excessSentinelNr) {
        ListIterator<IChangeEvent> iterator = sentinels.listIterator(sentinels.size());
        while (iterator.hasPrevious() && excessSentinelNr-- > 0) {
            deleteSentinel(iterator.previous());
            iterator.remove();
        }
    }

    /**
     * Returns true when the sentinel was deleted or was already gone (ItemNotFoundException), and
     * false only on other repository errors. This lets removeUnneededSentinel count a sentinel
     * that someone else already removed as handled.
     */
    protected boolean deleteSentinel(IChangeEvent sentinel) {
        try {
            getChangeEventService().delete(sentinel);
            fLog.debug(NLS.bind("Deleted change event mail sentinel (stateId: {0}, itemId: {1})", sentinel.getStateId().getUuidValue(), sentinel.getItemId() //$NON-NLS-1$
                .getUuidValue()));
        } catch (ItemNotFoundException e) {
            fLog.warn(NLS.bind("CRRTC0261W: ItemNotFoundException deleting change event mail sentinel (stateId: {0}, itemId: {1})", //$NON-NLS-1$
                sentinel.getStateId().getUuidValue(), sentinel.getItemId().getUuidValue()), e);
        } catch (TeamRepositoryException e) {
            fLog.warn(NLS.bind("Deletion of change event mail sentinel failed (stateId: {0}, itemId: {1})", sentinel.getStateId().getUuidValue(), sentinel //$NON-NLS-1$
                .getItemId().getUuidValue()), e);
            return false;
        }
        return true;
    }

    /**
     * This and the following service getters look the service up once and cache it until clear()
     * runs at the start of the next run.
     */
    protected IAuditableServer getAuditableServer() {
        if (fAuditableServer == null) {
            fAuditableServer = getService(IAuditableServer.class);
        }
        return fAuditableServer;
    }

    protected IRepositoryItemService getRepositoryItemService() {
        if (fItemService == null) {
            fItemService = getService(IRepositoryItemService.class);
        }
        return fItemService;
    }

    protected IChangeEventService getChangeEventService() {
        if (fChangeEventService == null) {
            fChangeEventService = getService(IChangeEventService.class);
        }
        return fChangeEventService;
    }

    protected IWorkItemServer getWorkItemServer() {
        if (fWorkItemServer == null) {
            fWorkItemServer = getService(IWorkItemServer.class);
        }
        return fWorkItemServer;
    }

    protected IContextManagerService getContextManagerService() {
        if (fContextManagerService == null) {
            fContextManagerService = getService(IContextManagerService.class);
        }
        return fContextManagerService;
    }

    protected ChangeEventResolver getChangeEventResolver() {
        if (fChangeEventResolver == null) {
            fChangeEventResolver = new ChangeEventResolver(getRepositoryItemService());
        }

        return fChangeEventResolver;
    }

    /**
     * The lock is shared with handleServiceChanged, so a reset from a service callback cannot
     * interleave with the lookup and store here.
     */
    protected IMailerService getMailerService() {
        synchronized (this) {
            if (fMailerService == null) {
                fMailerService = getService(IMailerService.class);
            }

            return fMailerService;
        }
    }
    
    private void handleServiceChanged(String serviceName) {
        if (IMailerService.class.getName().equals(serviceName)) {
            synchronized (this) {
                fMailerService = null;
            }
        }
    }

    /**
     * Caches the template list per project area UUID. Example: two events on work items in the
     * same project area read the process configuration once; an unknown id returns null.
     */
    private EmailTemplate getTemplateByID(IWorkItem workItem, String templateId) throws TeamRepositoryException {
        UUID projectAreaUUID = workItem.getProjectArea().getItemId();

        List<EmailTemplate> templates = fTemplateCache.get(projectAreaUUID);
        if (templates == null) {
            templates = getTemplates(workItem.getProjectArea());
            fTemplateCache.put(projectAreaUUID, templates);
        }

        return getTemplateWithID(templates, templateId);
    }

    /**
     * Reads the email template configuration from the project area's process, localized for that
     * area, and falls back to the default templates when the configuration yields none.
     */
    private List<EmailTemplate> getTemplates(IProjectAreaHandle projectArea) throws TeamRepositoryException {
        IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectArea,
            IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
        IProcessConfigurationData data = serverProcess.getProjectConfigurationData("com.ibm.team.workitem.configuration.emailTemplates"); //$NON-NLS-1$

        LocalizationContext localizationContext = LocalizationContext.createProjectAreaContext(getAuditableServer(), projectArea, null);
        List<EmailTemplate> templates = EmailTemplateFactory.readTemplates(data, localizationContext);
        if (templates.isEmpty()) {
            templates = EmailTemplateFactory.getDefaultTemplates(localizationContext);
        }
        return templates;
    }

    /**
     * Linear search by exact id match; returns null when no template has the id.
     */
    private EmailTemplate getTemplateWithID(List<EmailTemplate> templates, String templateID) {
        for (Iterator<EmailTemplate> it = templates.iterator(); it.hasNext();) {
            EmailTemplate nextTemplate = it.next();
            if (nextTemplate.getID().equals(templateID)) {
                return nextTemplate;
            }
        }
        return null;
    }
}
