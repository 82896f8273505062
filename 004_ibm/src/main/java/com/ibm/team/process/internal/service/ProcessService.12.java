package com.ibm.team.process.internal.service;

import com.ibm.team.process.common.IDevelopmentLine;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IIterationType;
import com.ibm.team.process.common.IIterationTypeHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProcessContainer;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.common.ITeamAreaHierarchy;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.ProcessRunnable;
import com.ibm.team.process.internal.common.ProcessChangeEventCheck;
import com.ibm.team.process.internal.common.ProcessChangeEventCheckHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.advice.runtime.OperationAdviceManager;
import com.ibm.team.process.internal.common.query.BaseProcessChangeEventCheckQueryModel;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.process.internal.common.service.MailServiceNotConfiguredException;
import com.ibm.team.process.internal.service.configdata.TeamInvitationPredefinedVariablesUtil;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IChangeEventHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseChangeEventQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IMailerService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.osgi.util.NLS;

public class ProcessService extends AbstractService implements IProcessService, IProcessServerService, IServiceContext, IProcessInternalServerService, IProjectAreaExtendedChangeService {

    // Checks the team area and, recursively, all of its child team areas for the user.
    private boolean hasMemberInHierarchy(IContributor user, ITeamArea teamArea, ITeamAreaHierarchy teamAreaHierarchy) throws TeamRepositoryException{
    	if(teamArea.hasMember(user)){
    		return true;
    	}
        // Children are fetched one at a time and the search stops at the first team area that has
        // the user.
        for (Iterator ch= teamAreaHierarchy.getChildren(teamArea).iterator(); ch.hasNext();) {
        	ITeamAreaHandle child = (ITeamAreaHandle)ch.next();
        	ITeamArea childTeamArea = (ITeamArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(child,computeProperties(child));
        	if(hasMemberInHierarchy(user, childTeamArea, teamAreaHierarchy)){
        		return true;
        	}
        	
        }
    	return false;
    }
    
	public void processChangeEvents() {

		try {
			// The check and the query are read before the transaction. Failures are only logged,
			// so the next call retries from the stored time.
			final ProcessChangeEventCheck eventCheck=  getEventCheck();
			final IItemQueryResult result =queryNewChangeEvents(eventCheck);
			runInTransaction(false,new ITransactionRunnable(){
				public Object run() throws TeamRepositoryException {
					doProcessChangeEvents(result, eventCheck);
					return null;
				}
			});

		} catch (TeamRepositoryException e) {
			getLog().error(
					Messages.getServerString("ProcessService.106"), e); //$NON-NLS-1$
		}
	}
	public IItemQueryResult queryNewChangeEvents(ProcessChangeEventCheck eventCheck) throws TeamRepositoryException{
		Timestamp lastTime = eventCheck.getNextCheckTime();

		BaseChangeEventQueryModel.ChangeEventQueryModel model = BaseChangeEventQueryModel.ChangeEventQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// Strictly greater than, so the event whose modified time equals the stored check time is
		// not handled a second time. Ascending order matches the way the check time advances.
		IPredicate modifiedSinceLastCheck = model.modified()._gt(query.newDateTimeArg());
		String[] processEventCategories = getProcessEventCategories();
		IPredicate inProcessCategory = model.eventCategory()._in(processEventCategories);
		query.filter(modifiedSinceLastCheck._and(inProcessCategory)).orderByAsc(model.modified());
		
		IServerQueryService queryService =(IServerQueryService) getService(IServerQueryService.class);

		return queryService.uncommittedQueryItems(query, new Object[] { lastTime });
	}	
	
	private String[] getProcessEventCategories(){
		// A set, so an id declared by several configuration points is queried once. Elements
		// without an id are skipped.
		Set<String> eventCategories = new HashSet<String>();

		IConfigurationElement[] configPoints = ClientLocalizingExtensionRegistry.getDefault().getConfigurationElementsFor("com.ibm.team.process.service", "configurationPoints");
		for(int i=0;i<configPoints.length;++i){
			IConfigurationElement configPoint = configPoints[i];
			String name = configPoint.getName();
			if("event".equals(name) || "projectEvent".equals(name)){ //$NON-NLS-1$ //$NON-NLS-2$
				String id = configPoint.getAttribute("id"); //$NON-NLS-1$
				if(id != null){
					eventCategories.add(id);
				}
			}
		}
		return eventCategories.toArray(new String[eventCategories.size()]);
	}
	
	/**
	 * This operation should be called within a transaction.
	 */
	public void doProcessChangeEvents(IItemQueryResult result,ProcessChangeEventCheck eventCheck) throws TeamRepositoryException {
		
		// The check time only moves forward, to the latest modified time among the processed
		// events. Events that are gone by fetch time do not advance it.
		long lastModified = eventCheck.getNextCheckTime().getTime();

		IRepositoryItemService itemService =(IRepositoryItemService) getService(IRepositoryItemService.class);

		for (; result.hasNext();) {
			IItemHandle eventHandle = (IItemHandle) result.nextHandle();
			if (eventHandle instanceof IChangeEventHandle) {
				
				try {
					IChangeEvent event = (IChangeEvent) itemService.fetchItem(eventHandle, IRepositoryItemService.COMPLETE);
					
					// Any failure other than ItemNotFoundException leaves this method before the
					// check time is saved, so the same events are queried again on the next pass.
					doProcessChangeEvent(event,itemService);
					
					long modified = event.modified().getTime();
					if (modified>lastModified) {
						lastModified = event.modified().getTime();
					}
				} catch (ItemNotFoundException e) {
					// ignore, because the event may have been deleted already
				}

			}
		}
		// Captured before the working copy is changed, so a stale save can compare it with the
		// stored time.
		Timestamp previousCheckTime = eventCheck.getNextCheckTime();
		Timestamp newTime = new Timestamp(lastModified);
		eventCheck = (ProcessChangeEventCheck) eventCheck.getWorkingCopy();
		
		eventCheck.setNextCheckTime(newTime);
		
		saveProcessChangeEventCheck(eventCheck, previousCheckTime, itemService);
	}

	public void saveProcessChangeEventCheck(ProcessChangeEventCheck eventCheck, Timestamp previousCheckTime,
			IRepositoryItemService itemService) throws TeamRepositoryException {
		try {
			itemService.saveItem(eventCheck);
		} catch(StaleDataException exception){
			ProcessChangeEventCheck retrievedCheck = (ProcessChangeEventCheck) itemService.fetchItem(eventCheck, IRepositoryItemService.COMPLETE);
			// A stale save whose stored check time is still the one this pass started from means
			// only the item state changed. The check is then recreated with the new time instead
			// of failing. A different stored time means another writer already advanced it, and
			// its value wins.
			if (!previousCheckTime.equals(retrievedCheck.getNextCheckTime())) {
				// the stored check time has already been changed by another writer
				throw exception;
			} else {
				// the stored check time is unchanged, so recreate the check with the new time
				resetEventCheck(eventCheck, itemService);
			}
		}
	}

	private void resetEventCheck(ProcessChangeEventCheck eventCheck, IRepositoryItemService itemService)
			throws TeamRepositoryException {
		Timestamp nextCheckTime = eventCheck.getNextCheckTime();
		// The old check is deleted before a new one is created, so getEventCheck, which reads only
		// the first result, finds the new one.
		itemService.deleteItem(eventCheck);
		createProcessChangeEventCheck(nextCheckTime, itemService);
	}
	
	private void doProcessChangeEvent(final IChangeEvent event, final IRepositoryItemService repoSvs)
			throws TeamRepositoryException {
		final IAuditableHandle areaHandle = event.getProcessArea();

		// Events whose area is not a process area handle, including null, are skipped.
		if (areaHandle instanceof IProcessAreaHandle) {
			try {
			// Each event is handled in its own transaction. A process area that no longer exists
			// skips only that event.
			runInTransaction(false,new ITransactionRunnable(){
				public Object run() throws TeamRepositoryException {
					IProcessArea processArea = (IProcessArea)repoSvs.fetchItem(areaHandle, IRepositoryItemService.COMPLETE);
					IServerProcess serverProcess = getServerProcess(processArea);
					serverProcess.handleChangeEvent(event, processArea);
					return null;
				}
			});
			} catch(ItemNotFoundException e){
				// ignore
			}
		}	
	}

	public ProcessChangeEventCheck getEventCheck() throws TeamRepositoryException {
		ProcessChangeEventCheck eventCheck = null;

		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(BaseProcessChangeEventCheckQueryModel.ProcessChangeEventCheckQueryModel.ROOT);
		// Only the first result is used, so a single check item is expected.
		IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(query,IQueryService.EMPTY_PARAMETERS, 1);
		IRepositoryItemService service = (IRepositoryItemService)getService(IRepositoryItemService.class);
		
		if (page.getResultSize() > 0) {
			eventCheck = (ProcessChangeEventCheck) service.fetchItem((ProcessChangeEventCheckHandle)page.getItemHandles().get(0), IRepositoryItemService.COMPLETE);
			eventCheck.setContextId(IContext.PUBLIC);
		} else {
			// With no check stored yet, time zero makes every existing event in the process
			// categories due on the first pass.
			eventCheck = createProcessChangeEventCheck(new Timestamp(0), service);
		}
		return eventCheck;
	}

	/**
	 * Creates ProcessChangeEventCheck with defined nextCheckTime
	 */	
	private ProcessChangeEventCheck createProcessChangeEventCheck(
			Timestamp nextCheckTime, IRepositoryItemService service)
			throws TeamRepositoryException {
		
		String version = "com.ibm.team.process"; //$NON-NLS-1$ 
		IItemType itemType = IItemType.IRegistry.INSTANCE.getItemType(ProcessPackage.eINSTANCE.getProcessChangeEventCheck().getName(), version);
		ProcessChangeEventCheck eventCheck  = (ProcessChangeEventCheck)itemType.createItem();
		eventCheck.setNextCheckTime(nextCheckTime);
		eventCheck.setContextId(IContext.PUBLIC);
		eventCheck = (ProcessChangeEventCheck) service.saveItem(eventCheck);
		return eventCheck;
	}
	
	/**
	 * Moves the next check time of the change event queue to the current
	 * time, so that change events modified before now are not processed.
	 * Does nothing unless the system property
	 * com.ibm.team.process.allowResetChangeEventQueue is true.
	 * 
	 * @throws TeamRepositoryException
	 */
	public void resetChangeEventQueue() throws TeamRepositoryException {
		// The property is compared case-insensitively. When it is missing or not true, the method
		// returns silently and no permission check is done.
		String allowResetChangeEventQueue = System.getProperty("com.ibm.team.process.allowResetChangeEventQueue", Boolean.FALSE.toString());
		if(!allowResetChangeEventQueue.equalsIgnoreCase(Boolean.TRUE.toString())){
			return;
		}
		((IPermissionService)getService(IPermissionService.class)).assertPermission("JazzAdmins"); //$NON-NLS-1$
		ProcessChangeEventCheck eventCheck = getEventCheck();
		// The new time is one millisecond before now; since the query takes only events modified
		// strictly after the check time, events stamped from now on are still processed and
		// everything older is skipped.
		Timestamp newTime = new Timestamp(new Date().getTime()-1);
		eventCheck = (ProcessChangeEventCheck) eventCheck.getWorkingCopy();
		eventCheck.setNextCheckTime(newTime);
		((IRepositoryItemService)getService(IRepositoryItemService.class)).saveItem(eventCheck);
	}
	
	public IAuditable[] fetchPredecessorStates(IAuditable state, int numPredecessors, String[] properties) throws TeamRepositoryException {
		IRepositoryItemService itemService =(IRepositoryItemService) getService(IRepositoryItemService.class);
		List predecessors = new ArrayList();
		// The starting state itself is not included. The result is shorter when the chain ends
		// first, and empty when numPredecessors is zero or less.
		while(predecessors.size() < numPredecessors) {
			IAuditableHandle predecessorHandle = state.getPredecessorState();
			if (predecessorHandle == null) {
				break;
			}
			state = itemService.fetchState(predecessorHandle, properties);
			predecessors.add(state);
		}
		return (IAuditable[]) predecessors.toArray(new IAuditable[predecessors.size()]);
	}
	
	public IProcessContainer[] fetchContentPredecessorStates(IProcessContainer state, int numPredecessors, String contentKey, String[] properties) throws TeamRepositoryException {
		IRepositoryItemService itemService =(IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessContainer predecessor = null;
		List predecessors = new ArrayList();

		// fetch state's content uuid
		String stateContentUuid = getContentUuid(state, contentKey);
		// Set while walking a run of predecessors that only have content under the older compiled
		// key, so the state's older-key uuid is looked up only once, at the start of that run.
		boolean previousWas301Key = false;		// special case for 40 content keys
		try {
			while(predecessors.size() < numPredecessors) {
				IAuditableHandle predecessorHandle = state.getPredecessorState();
				// The end of the chain is reached, so the oldest state reached is added as the
				// start of its run. The returned count can reach numPredecessors but never exceed
				// it.
				if (predecessorHandle == null) {
					// include the 1st ever definition
					predecessors.add(state);
					break;
				}
				// fetch the predecessor state
				predecessor = (IProcessContainer) itemService.fetchState(predecessorHandle, properties);
				// fetch predecessor's content uuid
				String contentUuid = getContentUuid(predecessor, contentKey);
	
				// handle a hole in the content predecessor chain when the
				// predecessor only has content under the older compiled key
				if (contentUuid == null && contentKey.equals("com.ibm.team.internal.process.40.compiled.xml")) { //$NON-NLS-1$
					// get the content stored under the older key
					contentUuid = getContentUuid(predecessor, "com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
					// if it's the first time in a run of older contents, save the uuid
					if (!previousWas301Key)
						stateContentUuid = getContentUuid(state, "com.ibm.team.internal.process.compiled.xml"); //$NON-NLS-1$
					previousWas301Key = true;
				} else {
					previousWas301Key = false;
				}
				// A state is added when the next older state has different content, so each entry
				// is the oldest state of a run with the same content. For example, with contents
				// A, A, B from newest to oldest, the second A state is added. A null uuid on both
				// sides counts as unchanged.
				if ((stateContentUuid != null && contentUuid == null)
						|| (contentUuid != null && ! contentUuid.equals(stateContentUuid))) {
					// detected a different content uuid
					// add the current state to the list and save the new contentUuid
					predecessors.add(state);
					stateContentUuid = contentUuid;
				}
				state = predecessor;
			}
		} catch (ItemNotFoundException e) {
			// if the content references a non-existent entity then just break
			// out without adding current state to the collection
		}
		return (IProcessContainer[]) predecessors.toArray(new IProcessContainer[predecessors.size()]);
	}
	private String getContentUuid(IProcessContainer area, String contentKey) {
		// Null when the key is null or the container has no content under it.
		if(contentKey!=null) {
			IContent content = (IContent)area.getProcessData().get(contentKey);
			if(content!=null) {
				return content.getContentId().getUuidValue();
			}
		}
		return null;
	}
	
	/**
	 * Runs the operation with advice but outside any transaction; executeInTransaction wraps the
	 * same call.
	 */
	public IOperationReport execute(ProcessRunnable runnable, String name) throws TeamRepositoryException {
		OperationAdviceManager manager= (OperationAdviceManager) ProcessServicePlugin.getDefault().getOperationAdviceManager();		
		return manager.execute(runnable, name, null);
	}
	
	public IOperationReport executeInTransaction(final ProcessRunnable runnable, final String name) throws TeamRepositoryException {
	    return (IOperationReport)runInTransaction(false, new ITransactionRunnable() {
	        public Object run() throws TeamRepositoryException {
	    		OperationAdviceManager manager= (OperationAdviceManager) ProcessServicePlugin.getDefault().getOperationAdviceManager();		
	    		return manager.execute(runnable, name, null);
	        	
	        }});
	}
	
	public Object runInTransaction(boolean readOnly, ITransactionRunnable runnable) throws TeamRepositoryException {
		return ((ITransactionService) getService(ITransactionService.class)).runInTransaction(readOnly, runnable);
	}
	
	/**
	 * Defaults to a read-write transaction.
	 */
	public Object runInTransaction(ITransactionRunnable runnable) throws TeamRepositoryException {
		return runInTransaction(false, runnable);
	}
	
	/**
	 * Result order is the project area, its iteration types, then each development line followed
	 * by its iterations depth first. A single item that cannot be read fails the whole call.
	 */
	public IProcessItem[] fetchCompleteIterationStructure(IProjectAreaHandle projectAreaHandle, String[] projectAreaProperties, String[] developmentLineProperties, String[] iterationProperties) throws TeamRepositoryException {
		IRepositoryItemService itemService =(IRepositoryItemService) getService(IRepositoryItemService.class);
		List iterationStructure = new ArrayList();
		
		// project area
		IProjectArea projectArea = (IProjectArea)itemService.fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
		iterationStructure.add(projectArea);

		// iteration types
		IIterationTypeHandle[] iterationTypeHandles = projectArea.getIterationTypes();
		if(iterationTypeHandles != null && iterationTypeHandles.length > 0)	{
			IFetchResult fetchResult = itemService.fetchItemsPermissionAware(iterationTypeHandles, IRepositoryItemService.COMPLETE);
			if(fetchResult.getPermissionDeniedItems().size() > 0){
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.167"), projectArea.getName())); //$NON-NLS-1$
			}
			List iterationTypes = fetchResult.getRetrievedItems();
			for(Iterator iterator = iterationTypes.iterator(); iterator.hasNext(); ) {
				IIterationType iterationType = (IIterationType)iterator.next();
				iterationStructure.add(iterationType);
			}
		}

		// development lines
		IDevelopmentLineHandle[] developmentLineHandles = projectArea.getDevelopmentLines();
		if(developmentLineHandles != null && developmentLineHandles.length > 0){
			IFetchResult fetchResult = itemService.fetchItemsPermissionAware(developmentLineHandles, IRepositoryItemService.COMPLETE);
			if(fetchResult.getPermissionDeniedItems().size() > 0){
				throw new PermissionDeniedException(NLS.bind(Messages.getClientString("ProcessService.168"), projectArea.getName())); //$NON-NLS-1$
			}
			List developmentLines = fetchResult.getRetrievedItems();
			for(Iterator iterator = developmentLines.iterator(); iterator.hasNext(); )
			{
				IDevelopmentLine developmentLine = (IDevelopmentLine)iterator.next();
				iterationStructure.add(developmentLine);
				
				// iterations
				IIterationHandle[] iterationHandles = developmentLine.getIterations();
				fetchAllIterations(iterationHandles, iterationStructure, itemService);
			}
		}
		return (IProcessItem[]) iterationStructure.toArray(new IProcessItem[iterationStructure.size()]);
	}
	private void fetchAllIterations(IIterationHandle[] iterationHandles, List<IProcessItem> iterationStructure, IRepositoryItemService itemService) throws TeamRepositoryException {
		// Null or empty handle arrays end the recursion.
		if(iterationHandles == null || iterationHandles.length == 0) {
			return;
		}
		IFetchResult fetchResult = itemService.fetchItemsPermissionAware(iterationHandles, IRepositoryItemService.COMPLETE);
		if(fetchResult.getPermissionDeniedItems().size() > 0){
			throw new PermissionDeniedException(Messages.getClientString("ProcessService.169")); //$NON-NLS-1$
		}
		List iterations = fetchResult.getRetrievedItems();
		for(Iterator i = iterations.iterator(); i.hasNext(); )
		{
			IIteration iteration = (IIteration)i.next();
			iterationStructure.add(iteration);
			// Children are added right after their parent, giving a pre-order listing.
			fetchAllIterations(iteration.getChildren(), iterationStructure, itemService);
		}
	}
	
    protected void sendTeamInvitation(String subject, String text, String cc, IProcessArea processArea, IContributorHandle[] recipientHandles, boolean isAlwaysInlcudeEclipseConnection) throws TeamRepositoryException {
        IMailerService service = (IMailerService) getService(IMailerService.class);
        if (service != null) {
            if (service.isMailEnabled()) {
                // If any recipient cannot be read, the call fails before any mail is sent.
                IFetchResult fetchResult = ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItemsPermissionAware(recipientHandles,
                        IRepositoryItemService.COMPLETE);
                if(fetchResult.getPermissionDeniedItems().size() > 0){
                    throw new PermissionDeniedException(Messages.getClientString("ProcessService.170")); //$NON-NLS-1$
                }
                List recipients = fetchResult.getRetrievedItems();

                List<IContributor> failedUsers= new ArrayList<IContributor>();
                MessagingException exception = null;

                for (Iterator iter = recipients.iterator(); iter.hasNext();) {
                    IContributor recipient = (IContributor) iter.next();

                    String newSubject = subject;
                    String newText = text;
                    // Variables are replaced per recipient only when there are several recipients;
                    // a single recipient gets the subject and text as passed in.
                    if(recipients.size()>1){ // replace predefined variables for each recipient of the team invitation
                    	newSubject = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(subject,null,null,null,recipient);
                    	newText = TeamInvitationPredefinedVariablesUtil.replaceVariableKeysWithValues(text,null,null,null,recipient);
                    }

                    StringBuffer content = new StringBuffer(newText);
                    content.append("\n"); //$NON-NLS-1$
                    content.append(createInvitationBody(recipient, processArea, isAlwaysInlcudeEclipseConnection));
                    try {
                        service.sendMailToContributor(service.getDefaultSender(), recipient, newSubject, content.toString(), cc);
                    } catch (MessagingException e) {
                        String message = e.getMessage();
                        // Sending goes on after a failure. The first failure is logged with its
                        // stack trace; later ones are logged by message only, and only when it
                        // differs from the first.
                        if (exception == null) {
                            getLog().error(message, e);
                            exception = e;
                        }
                        else {
                            if (message != null && !message.equals(exception.getMessage())) {
                                getLog().error(message);
                            }
                        }
                        failedUsers.add(recipient);
                    }
                }

                // After every recipient has been tried, one exception lists all failed names and
                // carries the first failure as its cause.
                if (exception != null) {
                    String userList= failedUsers.get(0).getName();
                    for (int i= 1; i < failedUsers.size(); i++) {
                        userList= NLS.bind(Messages.getClientString("ProcessService.221"), new String[] { userList, failedUsers.get(i).getName() }); //$NON-NLS-1$
                    }
                    throw new TeamRepositoryException(NLS.bind(Messages.getClientString("ProcessService.220"), userList), exception); //$NON-NLS-1$
                }
            } else {
                // A missing mailer service and disabled mail are reported the same way.
                throw new MailServiceNotConfiguredException(Messages.getClientString("ProcessService.87")); //$NON-NLS-1$
            }
        } else{
            throw new MailServiceNotConfiguredException(Messages.getClientString("ProcessService.87")); //$NON-NLS-1$
        }
    }
}
