/*
 * Reacts to feed news about SCM deliveries and baseline deliveries by turning them into one
 * desktop notification. newsReceived keeps only delivery-category items the current user did not
 * cause and converts their links to locations. A background system job then tries the change-set
 * hyperlink handler and, failing that, the baseline handler. When either one resolves a repository
 * and workspace, createNotificationItem schedules a refresh of the component sync model, prunes
 * unresolved news items and sends a notification. Clicking that notification either opens the
 * delivered links or shows the pending changes view.
 */
package com.ibm.team.filesystem.ui.changes;

import com.ibm.team.feed.core.ClientFeedUtils;
import com.ibm.team.feed.core.INewsListener;
import com.ibm.team.feed.core.NewsEvent;
import com.ibm.team.feed.core.model.NewsItem;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.ui.AbstractDeliveryHyperlinkHandler;
import com.ibm.team.filesystem.ui.BaselineHyperlinkHandler;
import com.ibm.team.filesystem.ui.ChangeSetHyperlinkHandler;
import com.ibm.team.filesystem.ui.DeliveryLinkData;
import com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView;
import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.foundation.rcp.core.notification.Notification;
import com.ibm.team.foundation.rcp.core.notification.NotificationInfo;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.TeamServiceException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.utils.JFaceUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

public class NewsListener implements INewsListener {

	/**
	 * Category ids accepted by newsReceived, matched by exact string equality; baseline deliveries
	 * still end up sent under the delivery category in sendEvents.
	 */
	private static final Set<String> CATEGORIES = new HashSet<String>(Arrays.asList(
			"com.ibm.team.scm.eventCategory.delivery", //$NON-NLS-1$
			"com.ibm.team.scm.eventCategory.baselineDelivery" //$NON-NLS-1$
			));
	
	public void newsReceived(NewsEvent event) {
	    // Only news items of the delivery categories that were not
	    // initiated by the current user are processed further.
	    NewsItem[] news = event.getAddedNews();
		// Collects the accepted items in feed order; that order is kept through to the location
		// list built in processDeliverEvent.
		List<NewsItem> scmEvents = new ArrayList<NewsItem>();
		try {
    		for (int i = 0; i < news.length; i++ ) {
                NewsItem item = news[i];
    		    if (CATEGORIES.contains(item.getCategory())) {
    		        // filter events we initiated
    		        if (!isMine(item)) {
    		            scmEvents.add(item);
    		        }
    		    }
    		}

    		// now we trigger the hyperlink handlers
    		// to see whether we can resolve the link
    		if (scmEvents.size() > 0) {
    		    // Only link parsing happens on the caller's thread; resolving the links against
    		    // the repository is deferred to a job.
    		    processDeliverEvent(scmEvents);
    		}
		} catch (Exception e) {
		    // Any failure, such as a malformed link raising URISyntaxException in
		    // processDeliverEvent, drops the whole batch with a single logged warning.
		    String message = "Error processing news items. Notification skipped for these events";
		    StatusUtil.log(this, IStatus.WARNING, message, e);
		}
	}
	
	private void processDeliverEvent(final List<NewsItem> items) 
	    throws TeamRepositoryException, URISyntaxException {
        // Locations are added in the same order as items, so index i in each list refers to the
        // same event; the pruning loop in createNotificationItem reads data.getItems() by that
        // shared index.
        final List<Location> locations = new ArrayList<Location> (items.size());
        for (NewsItem item:items) {
            URI eventUri = new URI(item.getLink());
            final Location eventLocation = Location.location(eventUri);
            locations.add(eventLocation);            
        }

        // send the events in a background job
        Job job = new Job(Messages.NewsListener_ProcessingDeliverEventsJobName) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    sendEvents(locations, items, monitor);
                } catch (TeamServiceException e) {
                    // connection errors are ignored
                    ;
                } catch (TeamRepositoryException e) {
                    StatusUtil.log(this, IStatus.WARNING, 
                          "Error sending change set delivery events", e);   //$NON-NLS-1$
                }
                // The job reports OK even after an error, so failures appear only in the log:
                // TeamServiceException is swallowed and other repository errors are logged as
                // warnings.
                return Status.OK_STATUS;
            }
        };
        job.setUser(false);
        // As a system job it runs without showing in the progress UI.
        job.setSystem(true);
        job.schedule();    
	}

    private void sendEvents(List<Location> locations, List<NewsItem> newItems, IProgressMonitor monitor) 
        throws TeamRepositoryException {
        // try the change set handler first, then the baseline handler
        DeliveryLinkData data = null;
        
        // The variable ends up holding whichever handler produced data, and the notification's
        // open action reuses that same handler.
        AbstractDeliveryHyperlinkHandler handler;
        handler = new ChangeSetHyperlinkHandler();
        try {
            // A FileSystemException is treated like a null result, so the baseline handler gets
            // its turn.
            data = handler.parse(locations, monitor);
        } catch (FileSystemException fe) {
            data = null;
        }
        
        if (data == null) {
            try {
                handler = new BaselineHyperlinkHandler();
                data = handler.parse(locations, monitor);
            } catch (FileSystemException fe) {
                data = null;
            }
            
            if (data == null)
                return;
        }
        
        // nothing to notify without a workspace and repository
        if (data.getWorkspace() == null || 
            data.getRepository() == null) {
            return;
        }
        
        // Wraps the resolved repository and workspace; its name goes into the notification title
        // and it is compared against each sync context's remote.
        ConnectionFacade workspace = new ConnectionFacade(data.getRepository(), data.getWorkspace());
        
        // now send the event item to display on the screen
        NotificationInfo info = createNotificationItem(
                        data,
                        newItems,
                        handler,
                        workspace);
        
        Notification.send("com.ibm.team.scm.eventCategory.delivery", info); //$NON-NLS-1$
    }

    private NotificationInfo createNotificationItem(
        final DeliveryLinkData data, 
        final List<NewsItem> newsItems,
        final AbstractDeliveryHyperlinkHandler handler, 
        final ConnectionFacade workspace) {
        
        // Whether this list is empty decides what clicking the notification does.
        final List<IComponentSyncContext> loadedContexts = findLoadedComponentsCollaborateWith(workspace);
        
        // The refresh is only scheduled, not awaited, so the notification is built and sent while
        // the refresh may still be running.
        refreshChangesView(loadedContexts);
        
        // drop news items whose linked item could not be resolved
        int itemIndex= 0;
        // Walks the news list in step with data.getItems() and removes news whose resolved item is
        // null; for example, resolved items [a, null, c] keep the first and third news items, and
        // the message then reports 2 changes.
        for (final Iterator<NewsItem> i = newsItems.iterator(); i.hasNext();) {
            // Assumes data.getItems() has at least as many entries as there are news items, in the
            // same order.
            final IItem item = (IItem) data.getItems().get(itemIndex);
            i.next();
            if (item == null) {
                i.remove();
            }
            itemIndex++;
        }
        String message;
        // One surviving item uses its own title; any other count, including 0 when every item was
        // pruned, uses the count message.
        if (newsItems.size() == 1) {
            message = ((NewsItem)newsItems.get(0)).getTitle();
        } else {  
            message = NLS.bind(Messages.NewsListener_ChangesDelivered, newsItems.size()); 
        }
                
        NotificationInfo info= new NotificationInfo();
        info.setCategory("com.ibm.team.scm.eventCategory.delivery"); //$NON-NLS-1$
        // The message is parsed as XML text and reduced to plain text before display.
        info.setMessage(XMLString.createFromXMLText(message).getPlainText());
        info.setPriority(3);
        info.setSeverity(2);
        info.setTitle(Messages.NewsListener_ChangesDeliveredTitle + workspace.getName());
        // The action attached to the notification; it captures loadedContexts, data and handler
        // from this call.
        info.setRunnable(new Runnable() {
            @Override
            public void run() {
                IWorkbenchPage page = JFaceUtils.getWorkbenchPage();
                // Without an active workbench page the action does nothing.
                if (page != null) {
                    if (loadedContexts.isEmpty()) {
                        // no loaded component collaborates with the workspace,
                        // so open the delivered links in a job
                        Job openLinkJob = new Job(Messages.NewsListener_OpeningJobName) {
                            @Override
                            protected IStatus run(IProgressMonitor monitor) {
                                // Opening the links involves repository work, so it runs in its
                                // own job instead of on the UI thread.
                                handler.doOpen(data.getLocations(), null, monitor);
                                return Status.OK_STATUS;
                            }
                        };
                        openLinkJob.schedule();
                    } else {
                        try {
                            // The cast relies on this view id belonging to
                            // LocalWorkspaceChangesView; a failure to open the view is reported in
                            // an error dialog.
                            LocalWorkspaceChangesView view = (LocalWorkspaceChangesView)page.showView("com.ibm.team.filesystem.ui.changes.views.LocalWorkspaceChangesView"); //$NON-NLS-1$
                            view.getFullChangesViewPage().expandToChanges();
                        } catch (PartInitException e) {
                            ErrorDialog.openError(page.getWorkbenchWindow().getShell(), 
                                Messages.NewsListener_ErrorOpeningPendingChangesTitle, 
                                Messages.NewsListener_ErrorOpeningPendingChanges, 
                                StatusUtil.newStatus(this, e));
                        }
                    }
                }
            }
        });
        return info;
    }
 
    /**
     * Selects the sync contexts whose remote equals the given workspace, using the remote's equals
     * against the facade; the result is empty when nothing matches.
     */
    public List<IComponentSyncContext> findLoadedComponentsCollaborateWith(ConnectionFacade targetWorkspace) {
        List<IComponentSyncContext> loadedComponents = new ArrayList<IComponentSyncContext>();
        IComponentSyncContext[] contexts = FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncContexts();
        for (int i=0;i<contexts.length;i++) {
            IComponentSyncContext context = contexts[i];
            ComponentSyncInfo info = context.getComponentSyncInfo();
            if (info.getRemote().equals(targetWorkspace)) {
                loadedComponents.add(context);
            }
        }
        return loadedComponents;
    }  
	
	public void newsRemoved(NewsEvent event) {
		// not interested in news being removed
	}

	public void newsStateChanged(NewsEvent event) {
		// not interested in news being marked as read
	}
	
    /**
     * Reports true both when the modifier is the current contributor and when there is no current
     * contributor, so in either case the item produces no notification.
     */
    private boolean isMine(NewsItem newsItem) {
        String contributorId = ClientFeedUtils.getInstance().getCurrentContributorId(newsItem);
        if (contributorId == null) {
            // no current contributor
            return true;
        }
        String modifierId = newsItem.getCustomAttribute("http://www.ibm.com/team/Feed", "modifier"); //$NON-NLS-1$ //$NON-NLS-2$
        if (contributorId.equals(modifierId)) {
            return true;
        }
        return false;
    }    
    
    private void refreshChangesView(final List<IComponentSyncContext> contexts) {
        Job job= new Job(Messages.NewsListener_RefreshingChangesJobName) {
            @Override
            protected IStatus run(IProgressMonitor monitor) {
                try {
                    // The total work is 100 units per context, which gives 0 when there are no
                    // contexts; the refresh still runs in that case.
                    monitor.beginTask(Messages.NewsListener_RefreshingChangesProgressName, 100 * contexts.size());
                    FileSystemResourcesPlugin.getComponentSyncModel().refresh(true, monitor);
                    return Status.OK_STATUS;
                } catch (FileSystemException e) {
                    // A refresh failure becomes the job's returned status instead of being thrown.
                    return StatusUtil.newStatus(this, Messages.NewsListener_ErrorRefreshingChanges, e);
                } catch (TeamRepositoryException e) {
                    return StatusUtil.newStatus(this, Messages.NewsListener_ErrorRefreshingChanges, e);
                } finally {
                    monitor.done();
                }
            }
        };
        job.setUser(false);
        job.schedule();
    }    
}
