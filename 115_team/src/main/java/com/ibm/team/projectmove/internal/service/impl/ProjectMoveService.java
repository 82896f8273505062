/*
 * Runs a move of project areas from this repository to a target repository, or only analyses the
 * items such a move would involve. The public entry points check the JazzAdmins permission and the
 * CSRF flag, turn item-id strings into project-area handles, and register a worker thread with the
 * progress service before starting it, so each run executes on a copy of the caller's service
 * context. A move initializes the source under an exclusive lock, then the target over HTTP. It
 * then copies items component by component in dependency order (links last), copies handler data
 * in marker-driven chunks, and finalizes the target before deleting items and data in the source.
 * Each item copy goes through the handler dispatcher's pre- and post-copy hooks, and successful
 * current copies may record a source-to-target id mapping. Failures are mostly printed, logged or
 * saved as "ProjectMove" change events instead of being rethrown, and stored move-status records
 * can be listed as DTOs.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReport;
import com.ibm.team.projectmove.analysisreport.IProjectMoveAnalysisReport;
import com.ibm.team.projectmove.analysisreport.IReportItem;
import com.ibm.team.projectmove.analysisreport.ProjectMoveAnalysisReportFactory;
import com.ibm.team.projectmove.internal.handler.IProjectMoveDataHandler;
import com.ibm.team.projectmove.internal.handler.ItemHandleDTO;
import com.ibm.team.projectmove.internal.handler.ProjectMoveHandlerDispatcher;
import com.ibm.team.projectmove.internal.handler.RepositoryIterator;
import com.ibm.team.projectmove.internal.impl.ProjectMoveHandlerRegistry;
import com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReport;
import com.ibm.team.projectmove.internal.projectmove.ProjectInfo;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint;
import com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveState;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatus;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveType;
import com.ibm.team.projectmove.internal.projectmove.ReportItem;
import com.ibm.team.projectmove.internal.projectmove.query.BaseProjectMoveStatusQueryModel;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatus;
import com.ibm.team.projectmove.internal.projectmovedto.ItemCopyStatusCode;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectMoveStatusDTO;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoFactory;
import com.ibm.team.projectmove.internal.service.IContributorMoveHelperService;
import com.ibm.team.projectmove.internal.service.IInternalProjectMoveHelperService;
import com.ibm.team.projectmove.internal.service.IInternalProjectMoveProgressService;
import com.ibm.team.projectmove.internal.service.IProjectMoveTaskManagerService;
import com.ibm.team.projectmove.service.IProjectMoveHelperService;
import com.ibm.team.projectmove.service.IProjectMoveService;
import com.ibm.team.projectmove.service.IProjectMoveTargetRestService;
import com.ibm.team.projectmove.util.ProjectMoveHTTPServletRequest;
import com.ibm.team.projectmove.util.ProjectMoveHTTPServletResponse;
import com.ibm.team.projectmove.util.ProjectMoveUtils;
import com.ibm.team.projectmove.util.ServerResponse;
import com.ibm.team.projectmove.util.TargetServerClient;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ISimpleItem;
import com.ibm.team.repository.common.ISimpleItemHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.Marshaller;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.MarshallingException;
import com.ibm.team.repository.common.model.Item;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.migration.internal.nls.Messages;
import com.ibm.team.repository.migration.internal.service.IInternalMigrationDataStore;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IComponentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryImportService;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.util.EMFPackageUtil;
import com.ibm.team.repository.service.internal.util.ThreadHelper;
import com.ibm.team.repository.service.oauth.IAuthenticatingClientService;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.osgi.util.NLS;

public class ProjectMoveService extends AbstractService implements IProjectMoveService {

	/**
	 * Result codes returned by the copyItemToTarget overloads and the fetchAndWrite methods:
	 * success, skipped because a pre-copy handler returned no item, or the target answered with a
	 * status other than 200.
	 */
	private static final int ITEM_COPIED_TO_TARGET_SUCCESSFULLY = 0;
	private static final int ITEM_NOT_COPIED_TO_TARGET = 1;
	private static final int ERROR_COPYING_ITEM_TO_TARGET = 2;
	
	/**
	 * Category given to every change event saved by createChangeEvent, so move errors can be
	 * grouped together.
	 */
	static final String PROJECT_MOVE_CATEGORY = "ProjectMove";

	public void resumeProjectMove(IProjectMoveAnalysisReport analysisReport)
			throws TeamRepositoryException {
		
	}

	/**
	 * Validates the input and permissions on the caller's thread, then runs the analysis on a new
	 * thread and returns without waiting for it; only the null check and the permission and CSRF
	 * checks can make this call fail.
	 */
	public void analyzeItemsForProjectMove(final String[] projectAreaHandles, final String targetRepositoryURL)
			throws TeamRepositoryException {
		/*
		 * Create the thread to perform the analysis of items in Project areas
		 */
		if (projectAreaHandles == null) {
			// error message
			throw new TeamRepositoryException("Project areas to move must not be null");
		}
			
		// The permission check comes before the CSRF check, so a non-admin gets a permission error
		// whatever headers were sent.
		assertJazzAdmins();
		checkForCSRFAttack();
		
		// Ids that are not valid UUIDs are dropped here, so the analysis may run over fewer
		// project areas than were passed, or none.
		final List<IItemHandle> projectAreasToMove = getProjectAreasToMove(projectAreaHandles);
		String sourceRepositoryURL = getPublicRepositoryURL();

		// The worker thread gets its own copy of the caller's context, with the servlet request
		// and response wrapped in the project-move types, because it keeps running after this
		// request returns.
		final TeamServiceContext context = TeamServiceContext.duplicateContext();
		context.setHttpServletRequest(new ProjectMoveHTTPServletRequest(context
				.getHttpServletRequest()));
		context.setHttpServletResponse(new ProjectMoveHTTPServletResponse(context
				.getHttpServletResponse()));
		Runnable runnable = new Runnable() {
			public void run() {
				context.setHttpServletRequest(new ProjectMoveHTTPServletRequest(context
						.getHttpServletRequest()));
				context.setHttpServletResponse(new ProjectMoveHTTPServletResponse(context
						.getHttpServletResponse()));
				// The copied context is installed for the worker's run and the previous thread
				// value is restored in the finally block.
				TeamServiceContext oldValue = TeamServiceContext.setCurrent(context);
				try {
					// The CSRF flag is cleared for the worker because the request was already
					// checked by checkForCSRFAttack on the caller's thread; the earlier value is
					// restored once the analysis ends.
					Boolean oldCSRFvalue = SecurityHelper
							.setCouldBeSCRFAttack(Boolean.FALSE);
					try {
						doAnalyzeItemsForProjectMove(projectAreasToMove, targetRepositoryURL, true);
					}
					finally {
						SecurityHelper.setCouldBeSCRFAttack(oldCSRFvalue);
					}
				}
				finally {
					TeamServiceContext.setCurrent(oldValue);
				}
			}
		};
		Thread analyzeProjectAreaItems = ThreadHelper
				.createThread(runnable, "Analyze items in project areas", getServerDescriptionService());
		// The thread is registered with the progress service before start() is called, so the
		// tracking entry exists before any analysis step runs.
		getInternalProjectMoveProgressService().trackProgress(analyzeProjectAreaItems, sourceRepositoryURL,
				targetRepositoryURL, ProjectMoveEndPoint.SOURCE_REPO_LITERAL,
				ProjectMoveType.ANALYZE_ONLY_LITERAL, projectAreasToMove);
		
		analyzeProjectAreaItems.start();
	}

	/**
	 * Analyses every component package in dependency order with the links package last. When
	 * analysisOnly is true, the progress service's endProjectMove is called after the last
	 * package, which closes the tracked analysis run.
	 */
	private void doAnalyzeItemsForProjectMove(List<IItemHandle> projectAreasToMove,
			String targetRepositoryURL, boolean analysisOnly) {
		
		List<EPackage> allPackages = getEPackagesToExport(null);
		List<EPackage> packagesToMove = sortPackages(allPackages);
		
		for (EPackage ePackage : packagesToMove) {
			doAnalyzeItemsForProjectMove(ePackage, projectAreasToMove, targetRepositoryURL);
		}

		if (analysisOnly) {
			//  we are done analyzing projects.  
			finalizeAnalyzeProjects();
		}
	}
	
	/**
	 * Creates and saves a report named after the package namespace URI, then fills it inside a
	 * transaction. If the report cannot be created, only this component is skipped and the loop in
	 * the caller goes on with the next package.
	 */
	private void doAnalyzeItemsForProjectMove(EPackage ePackage,
			final List<IItemHandle> projectAreasToMove, final String targetRepositoryURL) {
		
		final String componentId = ePackage.getNsURI();
		ComponentAnalysisReport report = null;
		try {
			// create the component analysis report
			report = createComponentAnalysisReport(componentId);
		} catch (Exception e) {
			//TODO: handle this exception
			e.printStackTrace();
			return;
		}
		
		// run the component analysis in a transaction
		IInternalTransactionService txSvc = getInternalTransactionService();
		// The saved report is copied into a final local so the anonymous runnable can capture it.
		final IComponentAnalysisReport savedReport = report;
		try {
			txSvc.runInTransaction(true, new IRepositoryRunnable() {
			
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					doAnalyzeItemsForComponent(componentId, projectAreasToMove, targetRepositoryURL, savedReport);
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			// TODO handle this exception
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new component report, names it after the component id, and returns the copy saved
	 * by the progress service, which is the instance report items are later attached to.
	 */
	private ComponentAnalysisReport createComponentAnalysisReport(String componentId) throws TeamRepositoryException {
		IComponentAnalysisReport componentAnalysisReport = ProjectMoveAnalysisReportFactory.createComponentAnalysisReport();
		componentAnalysisReport.setName(componentId);
		return getInternalProgressService().saveComponentAnalysisReport(componentAnalysisReport);
	}

	/**
	 * Pulls report items lazily from the dispatcher's iterator and saves each one against the
	 * report. A null iterator means no items for this component; an exception stops the remaining
	 * items of this component only.
	 */
	private void doAnalyzeItemsForComponent(String componentId, List<IItemHandle> projectAreasToMove,
			String targetRepositoryURL, IComponentAnalysisReport report) {
		try {
			RepositoryIterator<IReportItem> reportItems = getProjectMoveHandlerDispatcher()
					.analyzeItemsInProjects(componentId, projectAreasToMove, targetRepositoryURL);
			if (reportItems == null) {
				return; 
			}
	
			while (reportItems.hasNext()) {
				IReportItem item = reportItems.next();
				saveReportItem(report, item);
			}
		}
		catch (Exception exception) {
			// TODO Handle exception
			exception.printStackTrace();
		}
	}

	/**
	 * The item is attached to its component report before it is saved, so the stored item points
	 * to the report created in createComponentAnalysisReport.
	 */
	private void saveReportItem(IComponentAnalysisReport report, IReportItem reportItem)
			throws TeamRepositoryException {
		// persist the report item
		reportItem.setComponentAnalysisReport((ComponentAnalysisReport)report);
		getItemService().saveItem((ReportItem) reportItem);
	}

	/**
	 * Marks the tracked analysis run as ended; a failure here is printed and not passed on to the
	 * worker thread.
	 */
	private void finalizeAnalyzeProjects() {
		try {
			getInternalProgressService().endProjectMove();
		} catch (Exception e) {
			// TODO handle this exception
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts the actual move on a background thread and returns at once; the caller sees only the
	 * null, permission and CSRF failures, and progress is followed through the progress service.
	 */
	public void moveProjects(final String[] projectAreaHandles, String targetRepositoryURL)
			throws TeamRepositoryException {

		if (projectAreaHandles == null) {
			// error message
			throw new TeamRepositoryException("Project areas to move must not be null");
		}
		
		assertJazzAdmins();
		checkForCSRFAttack();
		final List<IItemHandle> projectAreasToMove = getProjectAreasToMove(projectAreaHandles);
		String sourceRepositoryURL = getPublicRepositoryURL();
		// Final copies of the URLs so the anonymous runnable below can capture them.
		final String targetRepositoryURL1 = targetRepositoryURL;
		final TeamServiceContext context = TeamServiceContext.duplicateContext();
		context.setHttpServletRequest(new ProjectMoveHTTPServletRequest(context
				.getHttpServletRequest()));
		context.setHttpServletResponse(new ProjectMoveHTTPServletResponse(context
				.getHttpServletResponse()));
		final String sourceRepositoryURL1 = sourceRepositoryURL;
		Runnable runnable = new Runnable() {
			public void run() {
				context.setHttpServletRequest(new ProjectMoveHTTPServletRequest(context
						.getHttpServletRequest()));
				context.setHttpServletResponse(new ProjectMoveHTTPServletResponse(context
						.getHttpServletResponse()));
				TeamServiceContext savedContext = TeamServiceContext.setCurrent(context);
				try {
					try {
						// The source-side progress record is started before any move step runs,
						// and forceComplete in the finally block runs whether doMoveProjects
						// returns, returns early or throws.
						getInternalProgressService().startProjectMoveInSource();
						SecurityHelper.setCouldBeSCRFAttack(Boolean.FALSE);
						doMoveProjects(projectAreasToMove, sourceRepositoryURL1, targetRepositoryURL1);
					} finally {
						getInternalProgressService().forceComplete();
					}
				}
				catch (TeamRepositoryException e) {
					// TODO: handle this exception
					e.printStackTrace();
				}
				finally {
					TeamServiceContext.setCurrent(savedContext);
				}
			}
		};
		/*
		 * Sequence of events in source repository:
		 * 1.  Set the currently-in-progress data in blackboard.
		 * 2.  Copy over the items to target repository.  Copy includes item state as well as create item mappings.
		 * 3.  Copy over the data to target repository
		 * 4.  Finalize the move
		 * 5.  Setup to cleanup items in source repository
		 * 6.  Delete items in source repository
		 * 7.  Delete data in source repository
		 * 8.  Clean up any items created for migration purposes
		 * 9.  End progress tracking.
		 */
		Thread moveProjects = ThreadHelper.createThread(runnable, "Move projects to target repository", getServerDescriptionService());
		getInternalProjectMoveProgressService().trackProgress(moveProjects, sourceRepositoryURL,
				targetRepositoryURL, ProjectMoveEndPoint.SOURCE_REPO_LITERAL, 
				ProjectMoveType.MOVE_PROJECTS_LITERAL, projectAreasToMove);
		moveProjects.start();
	}

	/**
	 * Rejects the request with PermissionDeniedException when SecurityHelper reports it as a
	 * possible cross-site request forgery; the message tells the client to send the session id in
	 * the X-Jazz-CSRF-Prevent header.
	 */
	private void checkForCSRFAttack() throws TeamRepositoryException {
		if(SecurityHelper.couldBeCSRFAttack()) {
			throw new PermissionDeniedException("The user has the roles required to perform this operation, but the permission has been denied because this request might have been forged by a malicous website. To prove that this request is not part of a CSRF attack add a new HTTP header with the name 'X-Jazz-CSRF-Prevent' and use the current JSESSIONID value as the value.");
		}
	}

	/**
	 * Throws from assertPermission unless the current user holds the JazzAdmins permission.
	 */
	private void assertJazzAdmins() throws TeamRepositoryException {
		IPermissionService permissionService = getPermissionService();
		permissionService.assertPermission("JazzAdmins");
	}
	
	/**
	 * Runs the move phases in a fixed order, reporting each phase before it starts: initialize
	 * source and target, copy items, copy data, then finalize. If initialization fails nothing is
	 * copied; any exception ends the remaining phases and is printed.
	 */
	private void doMoveProjects(List<IItemHandle> projectAreasToMove, String sourceRepositoryURL,
			String targetRepositoryURL) {
		try {
			// starting project move 
			boolean projectMoveStarted = startProjectMove(projectAreasToMove, sourceRepositoryURL, targetRepositoryURL);
			if (!projectMoveStarted) {
				return;
			}

			reportProgress(ProjectMovePhase.COPYING_ITEMS_LITERAL);
			copyItemsToTarget(projectAreasToMove, targetRepositoryURL);
		
			reportProgress(ProjectMovePhase.COPYING_DATA_LITERAL);
			copyDataToTarget(projectAreasToMove, targetRepositoryURL);
			
			reportProgress(ProjectMovePhase.FINALIZE_MOVE_IN_TARGET_LITERAL);
			// finalizing the project move 
			finalizeProjectMove(projectAreasToMove, targetRepositoryURL);
		}
		catch (Exception e) {
			//TODO: report the errors 
			e.printStackTrace();
		}
	}

	private void reportProgress(ProjectMovePhase movePhase) throws TeamRepositoryException {
		getInternalProgressService().reportProgress(movePhase);
	}

	/**
	 * Initializes the source first and the target second; a failure on either side cancels the
	 * move record in the source and returns false, so doMoveProjects copies nothing.
	 */
	private boolean startProjectMove(List<IItemHandle> projectAreasToMove, String sourceRepositoryURL,
			String targetRepositoryURL) {
		/* we need to intiailize the project move in the appropriate blackboard items.  Happens in the following sequence.
		 * 1.  Initialize the move info in the source repo
		 * 2.  Initialize the move info in the target repo
		 */
		
		//do the project move in the source repository
		boolean projectMoveStartedInSource = startProjectMoveInSource(projectAreasToMove, targetRepositoryURL);
		if (!projectMoveStartedInSource) {
			// could not start project move in source repository, don't proceed further
			cancelProjectMoveInSource();
			return false;
		}
		
		// we have started the project move in the source. now start the project move in the target.
		try {
			// A failure to report this phase is only printed; target initialization goes ahead
			// anyway.
			reportProgress(ProjectMovePhase.INIITALIZE_MOVE_IN_TARGET_LITERAL);
		} catch (Exception e) {
			// TODO perform clean up
			e.printStackTrace();
		}
		boolean projectMoveStartedInTarget = startProjectMoveInTarget(projectAreasToMove, sourceRepositoryURL, targetRepositoryURL);
		if (!projectMoveStartedInTarget) {
			// could not start project move in target repository, cancel project move in source repo
			// TODO: error handling and clean up for not being able to initialize target repo
			cancelProjectMoveInSource();
			return false;
		}
		
		return true;
	}

	/**
	 * Cancels the tracked move through the progress service; any error is printed so the caller's
	 * false result still reaches doMoveProjects.
	 */
	private void cancelProjectMoveInSource() {
		try {
			getInternalProgressService().cancelProjectMove();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Runs the source pre-move handlers under runExclusive. invokePreProjectMove returns true or
	 * throws, so false comes only from the catch, which also saves a change event describing the
	 * error.
	 */
	private boolean startProjectMoveInSource(final List<IItemHandle> projectAreasToMove, 
			final String targetRepositoryURL) {
		// invoke the pre-project move handlers
		try {
			Object finalResult =  getInternalTransactionService().runExclusive(new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					// setup the pre-project move phase in blackboard
					return invokePreProjectMove(projectAreasToMove, targetRepositoryURL);
				}
			});
			return (Boolean) finalResult;
		}
		catch (Exception e) {
			logErrorUpdatingProjectMoveStatusInSource(e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Asks the target server to start its side of the move with a POST carrying the source URL,
	 * the target URL and the comma-separated project-area ids as X-Jazz headers. Only status 200
	 * counts as started; any exception is saved as a change event and gives false.
	 */
	private boolean startProjectMoveInTarget(List<IItemHandle> projectAreasToMove, 
			String sourceRepositoryURL, String targetRepositoryURL) {
		// Notify the target server to start the project move in the target repo
		TargetServerClient serverAccessUtil = new TargetServerClient(getAuthenticatingClientService());
		
		String uri = constructTargetServerURIForStartingProjectMove(targetRepositoryURL);
		try {
			Map<String, String> additionalRequestHeaders = new HashMap<String, String>(5);
			additionalRequestHeaders.put("X-Jazz-SourceRepositoryURL", sourceRepositoryURL);
			additionalRequestHeaders.put("X-Jazz-TargetRepositoryURL", targetRepositoryURL);
			String movedProjectAreaString = constructProjectAreasMovedString(projectAreasToMove);
			additionalRequestHeaders.put("X-Jazz-ProjectMoveInProgress", movedProjectAreaString);
			ServerResponse response = serverAccessUtil.performPost(uri, additionalRequestHeaders);
			if (response.getStatusCode() == 200) {
				return true;
			}
			return false;
		} catch (Exception e) {
			// TODO handle this exception
			String description = e.getMessage();
			String title = "Error initializing project move in the target repository";
			createChangeEvent(title, description, null);
			e.printStackTrace();
			
		}
		return false;
	}

	/**
	 * Joins the project-area UUID values with commas and no trailing comma: two handles A and B
	 * give "A,B", one handle gives "A", and an empty list gives an empty string. The capacity of
	 * 24 characters per handle is only an initial buffer size.
	 */
	private String constructProjectAreasMovedString(List<IItemHandle> projectAreaHandles) {
		StringBuffer buffer = new StringBuffer(24 * projectAreaHandles.size());
		int noOfItems = 0;
		
		for(IItemHandle projectAreaHandle : projectAreaHandles) {
			noOfItems++;
			buffer.append(projectAreaHandle.getItemId().getUuidValue());
			if (noOfItems != projectAreaHandles.size()) {
				buffer.append(",");
			}
		}
		return buffer.toString();
	}

	/**
	 * Saves the exception message as a ProjectMove change event with a fixed title and no item
	 * attached.
	 */
	private void logErrorUpdatingProjectMoveStatusInSource(Throwable e) {
		String title = "Error updating project move status in source repo";
		String description = e.getMessage();
		createChangeEvent(title, description, null);
		
	}

	/**
	 * Any severity other than OK, including warnings, counts as failure: the status is passed to
	 * logStatuses and an exception is thrown, which ends runExclusive and is turned into false by
	 * startProjectMoveInSource.
	 */
	private boolean invokePreProjectMove(final List<IItemHandle> projectAreasToMove, 
			final String targetRepositoryURL) throws TeamRepositoryException {
		IStatus status = getProjectMoveHandlerDispatcher().preProjectMoveInSource(projectAreasToMove, targetRepositoryURL);
		if (status.getSeverity() != IStatus.OK) {
			// TODO: log status
			logStatuses(status);
			throw new TeamRepositoryException("Error initializing project move in source repo");
		}
		return true;
	}

	
	private void logStatuses(IStatus status) {
		
	}

	/**
	 * Copies items component by component in the same dependency order used for analysis and
	 * deletion, with the links package last.
	 */
	private void copyItemsToTarget(List<IItemHandle> projectAreasToMove, String targetRepositoryURL) {
	
		List<EPackage> allPackages = getEPackagesToExport(null);
		List<EPackage> packagesToMove = sortPackages(allPackages);
		
		for (EPackage ePackage : packagesToMove) {
			copyItemsInComponent(ePackage, projectAreasToMove, targetRepositoryURL);
		}
	}

	/**
	 * Each component's item copy runs in its own transaction, so an error inside one component
	 * does not stop the copy of the components after it.
	 */
	private void copyItemsInComponent(EPackage ePackage, 
			final List<IItemHandle> projectAreasMoved, final String targetRepositoryURL) {
		
		final String componentId = ePackage.getNsURI();
		
		// now run the item copy for the component in a transaction
		IInternalTransactionService txSvc = getInternalTransactionService();
		try {
			txSvc.runInTransaction(true, new IRepositoryRunnable() {
			
				public Object run(IRepositoryDataMediator txMediator) {
					doCopyItemsInComponent(componentId, projectAreasMoved, targetRepositoryURL);
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			// TODO: handle the exception
			e.printStackTrace();
		}
	}

	/**
	 * Iterates the handles the dispatcher selects for this component. A failure to obtain the
	 * iterator is saved as a change event and skips the component; copyItemState catches errors
	 * for each item, so the outer catch is reached only when the iterator itself fails.
	 */
	private void doCopyItemsInComponent(String componentId, List<IItemHandle> projectAreasToMove,
			String targetRepositoryURL) {
		RepositoryIterator<ItemHandleDTO> itemHandleIterator = null;
		try {
			itemHandleIterator = getItemsToCopy(componentId, projectAreasToMove);
		} catch (Exception e) {
			// TODO: handle the exception
			logErrorRetrievingItemsForComponent(componentId, e);
			e.printStackTrace();
			return;
		}
		
		if (itemHandleIterator == null) {
			return;
		}
		
		try {
			while (itemHandleIterator.hasNext()) {
				ItemHandleDTO itemHandleDTO = itemHandleIterator.next();
				copyItemState(itemHandleDTO, projectAreasToMove, targetRepositoryURL);
			}
		}
		catch (Exception e) {
			// TODO handle this exception
			getLog().error("Error retrieving items to copy", e);
		}
	}

	private RepositoryIterator<ItemHandleDTO> getItemsToCopy(String componentId,
		List<IItemHandle> projectAreasToMove) throws TeamRepositoryException {	
		return getProjectMoveHandlerDispatcher()
				.getItemsToCopy(componentId, projectAreasToMove);
	}

	private void logErrorRetrievingItemsForComponent(String componentId, Throwable throwable) {
		String titlePattern = "Error retrieving items to copy for {0} component";
		String title = NLS.bind(titlePattern, componentId);
		String description = throwable.getMessage();
		createChangeEvent(title, description, null);
	}

	/**
	 * Chooses the copy path from the handle kind, and the first matching check wins: simple items,
	 * then auditable states (which carry the DTO's current flag), then unmanaged items copied as
	 * versionable states. A handle of none of these kinds is passed over without a log entry.
	 */
	private void copyItemState(ItemHandleDTO itemHandleDTO, List<IItemHandle> projectAreasToMove, 
			String targetRepositoryURL) {
		
		IItemHandle itemHandle = itemHandleDTO.getItemHandle();
		Object context = itemHandleDTO.getContext();
		try {
			if (itemHandle.isSimple()) {
				fetchAndWriteSimpleItem(itemHandle, context, projectAreasToMove, targetRepositoryURL);
				
			} else if (itemHandle.isAuditable()) {
				fetchAndWriteAuditableState(itemHandle, context, projectAreasToMove, targetRepositoryURL,
						itemHandleDTO.isCurrent());
				
			} else if (itemHandle.isUnmanaged()) {
				fetchAndWriteVersionableState(itemHandle, context, projectAreasToMove, targetRepositoryURL);
			}
		}
		catch (Exception exception) {
			getLog().error("Error copying item", exception);
		}
	}
	
	/**
	 * Fetch a simple item via the importService and then copy that item to the target repository.
	 * 
	 * @param itemHandle
	 *            The item to fetch and copy
	 * @param context
	 *            the context
	 * @param projectAreasToMove
	 *            the project areas being moved
	 * @param targetRepositoryURL
	 *            the target repository URL
	 * @throws TeamRepositoryException
	 */
	private void fetchAndWriteSimpleItem(IItemHandle itemHandle, Object context, List<IItemHandle> projectAreasToMove, 
			String targetRepositoryURL) throws TeamRepositoryException {
		
		// A simple item missing from the import service is logged and skipped, so no copy request
		// is sent for it.
		ISimpleItem simpleItem = getImportService().fetchSimpleItem((ISimpleItemHandle) itemHandle);

		if (simpleItem == null) {
			getLog().error("Simple item not found");
			return;
		}
		copyItemToTarget(simpleItem, context, projectAreasToMove, targetRepositoryURL);
	}

	/**
	 * Fetch an auditable item state via the importService and then copy that state to the target repository.
	 * 
	 * @param itemStateHandle
	 *            The item state to fetch and copy
	 * @param context
	 *            The context
	 * @param projectAreasToMove
	 *            the project areas being moved
	 * @param targetRepository
	 *            the target repository URL
	 * @param isCurrent
	 *            whether the state is the current state of the item
	 * @return the int value corresponding to the copy operation on the target repository.  If operation failed
	 * return value will be one of ERROR_COPYING_ITEM_TO_TARGET, ITEM_NOT_COPIED_TO_TARGET else 
	 * ITEM_COPIED_TO_TARGET_SUCCESSFULLY is returned.
	 * @throws TeamRepositoryException
	 */
	private int fetchAndWriteAuditableState(IItemHandle itemStateHandle, Object context,
			List<IItemHandle> projectAreasToMove, String targetRepository, boolean isCurrent) throws TeamRepositoryException {
		
		// Auditable states may be historical, so the current flag is both sent as a header and
		// passed on to the copy and post-copy steps.
		IItem itemState = getImportService().fetchHistoriedItemState(itemStateHandle);

		Map<String, String> additionalRequestHeaders = new HashMap<String, String>(2);
		addIsCurrentHeader(additionalRequestHeaders, isCurrent);
		return copyItemToTarget(itemState, projectAreasToMove, targetRepository, isCurrent, context,
				additionalRequestHeaders);		
	}

	/**
	 * The header value is the text "true" or "false".
	 */
	private void addIsCurrentHeader(Map<String, String> additionalRequestHeaders, boolean isCurrent) {
		//	Add the char string representation of whether the item we are copying is current
		additionalRequestHeaders.put("X-Jazz-Current", Boolean.toString(isCurrent));
	}

	/**
	 * Fetch a versionable item via the importService and then copy that item to the target repository.
	 * 
	 * @param versionableHandle
	 *            The versionable to fetch and copy
	 * @param context
	 *            the context
	 * @param projectAreasToMove
	 *            the project areas being moved
	 * @param targetRepositoryURL
	 *            the target repository URL
	 * @throws TeamRepositoryException
	 */
	private int fetchAndWriteVersionableState(IItemHandle versionableHandle, Object context, 
			List<IItemHandle> projectAreasToMove, String targetRepositoryURL)  throws TeamRepositoryException {
		IItem historiedItemState = null;
		try {
			historiedItemState = getImportService().fetchHistoriedItemState(versionableHandle);
			return copyItemToTarget(historiedItemState, context, projectAreasToMove, targetRepositoryURL);
		} finally {
			// The local reference is cleared in finally, after the copy result has already been
			// computed for the return.
			historiedItemState = null;
		}
	}
	
	/**
	 * Overload for simple and versionable items: the state is always treated as current and the
	 * header map starts empty.
	 */
	private int copyItemToTarget(IItem item, Object context, List<IItemHandle> projectAreasToMove, String targetRepository)
		throws TeamRepositoryException {
		Map<String, String> additionalRequestHeaders = new HashMap<String, String>(1);
		return copyItemToTarget(item, projectAreasToMove, targetRepository, true, context,
				additionalRequestHeaders);
	}
	
	/**
	 * Copies one item in order: the dispatcher's pre-copy hook may replace the item or return null
	 * to skip it, the immutable flag is cleared, contributor references are fixed for the target,
	 * the item is sent, and on status 200 the returned ItemCopyStatus is passed to
	 * postCopyItemToTarget. A non-200 answer returns an error code without running the post-copy
	 * step.
	 */
	private int copyItemToTarget(IItem item, List<IItemHandle> projectAreasToMove, String targetRepository,
			boolean isCurrent, Object context, Map<String, String> additionalRequestHeaders) throws TeamRepositoryException {
		
		IItem itemToCopy = preCopyItemToTarget(item, isCurrent, context, projectAreasToMove, targetRepository);
		if (itemToCopy == null) {
			return ITEM_NOT_COPIED_TO_TARGET;
		}
		// The immutable flag is cleared on the item passed on to fixContributorReferences and
		// copyItemToTarget, which need to work with a changeable item.
		unprotectItem((Item)itemToCopy);
		getContributorMoveHelperService().fixContributorReferences((EObject) itemToCopy, 
				projectAreasToMove, targetRepository);
		ServerResponse response = getInternalProjectMoveHelperService().copyItemToTarget(itemToCopy, isCurrent, context, 
				projectAreasToMove, targetRepository, additionalRequestHeaders);
		if (!isItemCopySuccessful(response)) {
			// TODO: generate an report item for the item copy failure
			return ERROR_COPYING_ITEM_TO_TARGET;
		}
		
		String returnedContent = response.getContent();
		// The target's response body is a serialized ItemCopyStatus, decoded by the helper
		// service.
		ItemCopyStatus itemCopyStatus = (ItemCopyStatus) getInternalProjectMoveHelperService().
				deserializeObject(returnedContent);
		postCopyItemToTarget(itemToCopy, itemCopyStatus, isCurrent, context, targetRepository);
		
		return ITEM_COPIED_TO_TARGET_SUCCESSFULLY;
	}
	
	private IItem preCopyItemToTarget(IItem item, boolean isCurrent, Object context,
			List<IItemHandle> projectAreasToMove, String targetRepositoryURL) throws TeamRepositoryException {		
		return getProjectMoveHandlerDispatcher().preCopyItemToTarget(item,
				isCurrent, context, projectAreasToMove, targetRepositoryURL);
	}

	/**
	 * Deserialize an item from the given string.
	 * 
	 * @param content
	 *            The serialized item; cannot be <code>null</code>
	 * @return the deserialized item
	 * @throws TeamRepositoryException
	 */
	protected IItem deserializeItem(String content) throws TeamRepositoryException {
		// Decodes the text with the platform default charset and reads one EMF object from it. A
		// MarshallingException is replaced by a TeamRepositoryException that carries only a fixed
		// message.
		ByteArrayInputStream inputStream = new ByteArrayInputStream(content.getBytes());
		Marshaller marshaller = MarshalFactory.eINSTANCE
				.getMarshaller(MarshallerType.EOBJECT_LITERAL);
		try {
			Object object = marshaller.demarshalInputStreamToObject(inputStream);
		return (IItem) object;
		}
		catch (MarshallingException e) {
			throw new TeamRepositoryException("Error demarshalling the item");
			
		}
	}
	
	private void unprotectItem(Item item) {
		item.setImmutable(false);
	}

	/**
	 * For a successful copy of a non-current state the method returns at once, so the dispatcher's
	 * post-copy hook is not called. For a successful current copy the handlers decide whether to
	 * record a source-to-target id mapping, then the hook runs. For a failed copy only the hook
	 * runs.
	 */
	private void postCopyItemToTarget(IItem sourceItem, ItemCopyStatus itemCopyStatus,
		boolean isCurrent, Object context, String targetRepositoryURL) throws TeamRepositoryException {
		
		if (isCopySuccessful(itemCopyStatus)) {
			if (!isCurrent) {
				return;
			}
			
			/*
			 * Consult the handlers to see if you need to add the item id mapping for the source item. 
			 */
			boolean shouldAddItemIdMapping = getProjectMoveHandlerDispatcher().shouldAddItemIdMapping(sourceItem,
					itemCopyStatus, isCurrent, context);
			if (shouldAddItemIdMapping) {
				IItemHandle targetItem = itemCopyStatus.getCopiedItem();
				getProjectMoveHelperService().addItemIdMapping(sourceItem, targetItem, targetRepositoryURL);
			}
		}
		getProjectMoveHandlerDispatcher().postCopyItemToTarget(sourceItem, itemCopyStatus, isCurrent, context, 
				targetRepositoryURL);
	}

	private boolean isItemCopySuccessful(ServerResponse response) {
		if (response.getStatusCode() == 200) {
			return true;
		}
		return false;
	}
	
	/**
	 * Both a plain copy and a copy that got a new item id in the target count as success; every
	 * other status code counts as failure.
	 */
	private boolean isCopySuccessful(ItemCopyStatus copyStatus) {
		ItemCopyStatusCode statusCode = copyStatus.getCopyStatus();
		if (!(statusCode.equals(ItemCopyStatusCode.ITEM_COPIED_SUCCESSFULLY_LITERAL) || 
				statusCode.equals(ItemCopyStatusCode.ITEM_COPIED_WITH_NEW_ITEM_ID_LITERAL)) ) {
			return false;
		}
		return true;
	}

	/**
	 * Lets each registered data handler copy its data; when the registry has no handlers (null or
	 * empty), no data is copied.
	 */
	private void copyDataToTarget(List<IItemHandle> projectAreasToMove, String targetRepositoryURL) {
		//  TODO: copy black board data and allow handlers to copy data to target repository

		Collection<IProjectMoveDataHandler> dataHandlers = ProjectMoveHandlerRegistry.INSTANCE.getAllDataHandlers();
		if (dataHandlers == null || dataHandlers.size() == 0) {
			return;
		}

		for (IProjectMoveDataHandler dataHandler : dataHandlers) {
			copyDataToTarget(dataHandler, projectAreasToMove, targetRepositoryURL);
		}
	}


	/**
	 * Copies one handler's data in chunks: each helper call takes the current marker and returns
	 * the next one, starting from "start" and stopping at null or "end". For example "start" gives
	 * m1 and m1 gives "end", which makes two calls. An exception stops this handler only.
	 */
	private void copyDataToTarget(IProjectMoveDataHandler dataHandler, List<IItemHandle> projectAreasToMove,
			String targetRepositoryURL) {
		try {
			String marker = "start";
			while (marker != null && !marker.equals("end")) {
				marker = getInternalProjectMoveHelperService().copyDataToTarget(dataHandler, marker,
						projectAreasToMove, targetRepositoryURL);
			}
		}
		catch (Exception e) {
			// TODO handle this exception
			e.printStackTrace();
		}
	}	
	
	private void finalizeProjectMove(List<IItemHandle> projectAreasToMove, String targetRepositoryURL) throws TeamRepositoryException {
		// The task manager is stopped before the target is finalized and anything is deleted in
		// the source.
		getProjectMoveTaskManagerService().stopTaskManager();
		
		// A failure to finalize in the target is recorded as a change event and stops the move
		// before anything is deleted in the source.
		doFinalizeProjectMoveInTarget(targetRepositoryURL);
		doFinalizeProjectMoveInSource(projectAreasToMove, targetRepositoryURL);
	}
	
	/**
	 * Posts to the target's finalize URI; a non-200 status is turned into an exception inside the
	 * same try, so both that case and a transport error are saved as a change event and rethrown
	 * as the unchecked IllegalStateException, which needs no throws clause.
	 */
	private void doFinalizeProjectMoveInTarget(String targetRepositoryURL) {
		try {
			TargetServerClient serverAccessUtil = new TargetServerClient(getAuthenticatingClientService());
			String uri = constructTargetServerURIForFinalizeRequest(targetRepositoryURL);
			Map<String, String> additionalRequestHeaders = new HashMap<String, String> (1);
			ServerResponse response = serverAccessUtil.performPost(uri, additionalRequestHeaders);
			if (response.getStatusCode() != 200) {
				throw new TeamRepositoryException("Error finalizing project move in target");
			}
		} catch (Exception e) {
			createChangeEvent("Error finalizing project move in target", e.getMessage(), null);
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Runs the source clean-up in order: pre-delete hooks, item deletion, handler data deletion,
	 * removal of the replacement items created for the move, and finally ending the tracked move.
	 * A failure to report a phase throws and stops the later steps.
	 */
	private void doFinalizeProjectMoveInSource(List<IItemHandle> projectsToMove, String targetRepositoryURL) throws TeamRepositoryException {
		
		/*
		 * Delete the API level data from source repo
		 */
		reportProgress(ProjectMovePhase.DELETE_ITEMS_LITERAL);
		preDeleteItemsInSourceRepo(projectsToMove, targetRepositoryURL);
		deleteItemsInSourceRepo(projectsToMove);
		
		// Delete the handler data from source repo
		reportProgress(ProjectMovePhase.DELETE_DATA_LITERAL);
		deleteDataInSourceRepo(projectsToMove);
		
		reportProgress(ProjectMovePhase.FINALIZE_MOVE_IN_SOURCE_LITERAL);

		/*
		 * Delete all items that were created in the blackboard for migration purposes
		 */
		deleteItemsInBlackboard();
		
		getInternalProgressService().endProjectMove();
	}
	
	/**
	 * Gives each component's handlers a pre-delete callback, in the same package order, before any
	 * item is deleted.
	 */
	private void preDeleteItemsInSourceRepo(List<IItemHandle> projectsMoved, String targetRepositoryURL) {
		
		List<EPackage> allPackages = getEPackagesToExport(null);
		List<EPackage> packagesToMove = sortPackages(allPackages);
		
		for (EPackage ePackage : packagesToMove) {
			doPreDeleteItemsInSourceRepo(ePackage, projectsMoved, targetRepositoryURL);
		}
	}
	
	/**
	 * An error from one component's pre-delete hook is logged and the next package is still
	 * processed.
	 */
	private void doPreDeleteItemsInSourceRepo(EPackage ePackage, List<IItemHandle> projectsMoved,
			String targetRepositoryURL)  {
		try {
			String componentId = ePackage.getNsURI();
			getProjectMoveHandlerDispatcher().preDeleteItemsInSource(componentId, projectsMoved,
					targetRepositoryURL);
		}
		catch (Exception e) {
			// should not halt the process. so just catch and log any exceptions
			getLog().error("Error running pre delete", e);
		}
	}

	/**
	 * Deletes moved items component by component in the same dependency order used for copying.
	 */
	private void deleteItemsInSourceRepo(List<IItemHandle> projectsToMove) {
		List<EPackage> allPackages = getEPackagesToExport(null);
		List<EPackage> packagesToMove = sortPackages(allPackages);
		
		for (EPackage ePackage : packagesToMove) {
			deleteItemsInComponent(ePackage, projectsToMove);
		}
	}
	
	/**
	 * Deletes the handles the dispatcher lists for this component. A failure to obtain the
	 * iterator is saved as a change event and skips the component; the outer catch is reached only
	 * when the iterator itself fails, since deleteItem catches its own errors.
	 */
	private void deleteItemsInComponent(EPackage ePackage, List<IItemHandle> projectAreasMoved) {
		
		String componentId = ePackage.getNsURI();
		RepositoryIterator<IItemHandle> itemHandleIterator = null;
		try {
			itemHandleIterator = getProjectMoveHandlerDispatcher().getItemsToDelete(componentId, projectAreasMoved);
		} catch (Exception e) {
			logErrorRetrievingItemsForComponent(componentId, e);
			e.printStackTrace();
			return;
		}
		
		if (itemHandleIterator == null) {
			return;
		}

		try {
			while (itemHandleIterator.hasNext()) {
				IItemHandle itemHandle = itemHandleIterator.next();
				deleteItem(itemHandle);
			}
		}
		catch (Exception e) {
			// TODO handle this exception
			getLog().error("Error deleting items", e);
		}
	}
	
	/**
	 * A failure deleting one item is printed and the iteration goes on with the next handle.
	 */
	private void deleteItem(IItemHandle itemHandle) {
		
		try {
			getProjectMoveHelperService().deleteItem(itemHandle);
		} catch (Exception e) {
			// TODO handle this exception
			e.printStackTrace();
		}
	}

	/**
	 * Asks every registered data handler to delete its data for the moved project areas; with no
	 * handlers nothing is done.
	 */
	private void deleteDataInSourceRepo(List<IItemHandle> projectsToMove) {
		Collection<IProjectMoveDataHandler> dataHandlers = ProjectMoveHandlerRegistry.INSTANCE.
				getAllDataHandlers();
		if (dataHandlers == null || dataHandlers.size() == 0) {
			return;
		}

		for (IProjectMoveDataHandler dataHandler : dataHandlers) {
			deleteDataInSource(dataHandler, projectsToMove);
		}
	}
	
	/**
	 * An error from one handler is printed and does not stop the remaining handlers.
	 */
	private void deleteDataInSource(IProjectMoveDataHandler dataHandler,
			List<IItemHandle> projectAreasToMove) {
		try {
			dataHandler.deleteData(projectAreasToMove);
		}
		catch (Exception e) {
			// TODO handle exception
			e.printStackTrace();
		}
}
	
	/**
	 * Removes all replacement items held by the migration data store; a failure is printed and
	 * endProjectMove still runs afterwards.
	 */
	private void deleteItemsInBlackboard() {
		IInternalMigrationDataStore migrationDataStore = getService(IInternalMigrationDataStore.class);
		try {
			migrationDataStore.removeAllReplacementItems();
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Queries the status records, fetches each one completely, fills in its project handles and
	 * converts it to a DTO. The query result is closed in finally, even when a fetch fails part
	 * way; no matching records give an empty array.
	 */
	public ProjectMoveStatusDTO[] getAllProjectMoveRecords() throws TeamRepositoryException {

		IServerQueryService queryService = getQueryService();
		IItemQuery allProjectMoveStatus = createAllProjectMoveStatusQuery();
		IItemQueryResult queryResult = queryService.queryItems(allProjectMoveStatus, IQueryService.EMPTY_PARAMETERS);
		try {
			List<ProjectMoveStatusDTO> statusDTOs = new ArrayList<ProjectMoveStatusDTO>(2);
			while(queryResult.hasNext()) {
				IItemHandle itemHandle = queryResult.nextHandle();
				ProjectMoveStatus status = getStatus(itemHandle);
				statusDTOs.add(createMoveStatusDTO(status));
			}
			return statusDTOs.toArray(new ProjectMoveStatusDTO[statusDTOs.size()]);
		}
		finally {
			queryResult.close();
		}
	}

	private IItemQuery createAllProjectMoveStatusQuery() {
		BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel model = BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(model);
		// Only records whose type field equals 1 are returned, most recently modified first.
		query.filter(model.type()._eq(1));
		query.orderByDsc(model.modified());
		return query;
	}

	/**
	 * Fetches the full status item and resolves the handles of its moved projects before it is
	 * converted.
	 */
	private ProjectMoveStatus getStatus(IItemHandle itemHandle) throws TeamRepositoryException {
		ProjectMoveStatus status = (ProjectMoveStatus) getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
		setMovedProjectItems(status);
		return status;
	}

	/**
	 * Each ProjectInfo stores only a URL, so the handle is rebuilt from it through
	 * ProjectMoveUtils and set on the info.
	 */
	private void setMovedProjectItems(ProjectMoveStatus status) throws TeamRepositoryException {
		List<ProjectInfo> projectsMoved = status.getProjectsMoved();
		for(ProjectInfo projectInfo : projectsMoved) {
			String url = projectInfo.getUrl();
			IItemHandle handle = ProjectMoveUtils.getItemHandleFromURL(url);
			projectInfo.setItem(handle);
		}
	}
	
	/**
	 * Copies the status fields into a new DTO and derives its numeric id from the state: CANCELLED
	 * gives 2, SUSPENDED 3, COMPLETED 4, and any other state 1.
	 */
	private ProjectMoveStatusDTO createMoveStatusDTO(ProjectMoveStatus projectMoveStatus) {
		
		ProjectMoveStatusDTO statusDTO = ProjectmovedtoFactory.eINSTANCE.createProjectMoveStatusDTO();
		statusDTO.setStatusItemId(projectMoveStatus.getItemId());
		statusDTO.setType(projectMoveStatus.getType());
		statusDTO.setSourceRepository(projectMoveStatus.getSourceRepositoryURL());
		statusDTO.setTargetRepository(projectMoveStatus.getTargetRepositoryURL());
		statusDTO.setEndPoint(projectMoveStatus.getEndPoint());
		statusDTO.setPhase(projectMoveStatus.getPhase());
		statusDTO.setState(projectMoveStatus.getState());
		
		ProjectMoveState state = projectMoveStatus.getState();
		if (state.equals(ProjectMoveState.CANCELLED_LITERAL)) {
			statusDTO.setId(2);
		}
		else if (state.equals(ProjectMoveState.SUSPENDED_LITERAL)) {
			statusDTO.setId(3);
		}
		else if (state.equals(ProjectMoveState.COMPLETED_LITERAL)){
			statusDTO.setId(4);
		}
		else {
			statusDTO.setId(1);
		}
		return statusDTO;
	}

	public void cancelProjectMove(UUID projectMoveStatusItemId) throws TeamRepositoryException {
	}

	public void suspendProjectMove(UUID projectMoveStatusItemId) throws TeamRepositoryException {
	}

	public void resumeProjectMove(UUID projectMoveStatusItemId) throws TeamRepositoryException {
	}
	
	private String constructTargetServerURIForStartingProjectMove(String targetRepository)  {
		String requestURI = "start";
		return doConstructTargetServerURI(targetRepository, requestURI);
	}

	private String constructTargetServerURIForFinalizeRequest(String targetRepository) {
		String requestURI = "finalize";
		return doConstructTargetServerURI(targetRepository, requestURI);
	}
	
	/**
	 * Builds the target REST address from the repository URL: for a repository URL T and request
	 * "start" the result is T + "/service/" + the target service name + "/start".
	 */
	private String doConstructTargetServerURI(String targetRepository, String requestURI) {
		StringBuffer buffer = new StringBuffer(100);
		buffer.append(targetRepository);
		buffer.append("/service/");
		buffer.append(IProjectMoveTargetRestService.SERVICE_NAME);
		buffer.append("/");
		buffer.append(requestURI);
		return buffer.toString();
	}

	/**
	 * Saves an event in the public context, stamped with the current time and the ProjectMove
	 * category. A failure to save is only logged, so the error paths that call this method go on
	 * without a further exception.
	 */
	private void createChangeEvent(String title, String description, IItemHandle item) {
		IChangeEvent changeEvent = (IChangeEvent) IChangeEvent.ITEM_TYPE.createItem();
		changeEvent.setCategory(PROJECT_MOVE_CATEGORY);
		changeEvent.setDescription(description);
		changeEvent.setTitle(title);
		changeEvent.setItem(item);
		changeEvent.setTime(now());
		changeEvent.setContextId(IContext.PUBLIC);
		try {
			getChangeEventService().save(changeEvent);
		} catch (TeamRepositoryException e) {
			//TODO: create a more appropriate error message
			String message = Messages.getServerString("LDAPNightlySyncTask.ErrorCreatingChangeEvents");
			getLog().error(message, e);
		}
	}
	
	/**
	 * With null, returns every component package. Otherwise it resolves each URI, skips ones with
	 * no package, and adds the core repository package if it is missing. Every caller in this
	 * class passes null.
	 */
	private List<EPackage> getEPackagesToExport(String[] packageURIsToBeExported) {
		List<EPackage> packagesToBeExported = new ArrayList<EPackage>(20);
		
		if (packageURIsToBeExported != null) {
			for (int i = 0; i < packageURIsToBeExported.length; i++) {
				EPackage ePackage = getService(IComponentService.class).getPackage(
						packageURIsToBeExported[i]);
				if (ePackage != null) {
					packagesToBeExported.add(ePackage);
				}
			}
			if (!packagesToBeExported.contains(RepositoryPackage.eINSTANCE)) {
				packagesToBeExported.add(RepositoryPackage.eINSTANCE);
			}
			return packagesToBeExported;
		}
		else {
			packagesToBeExported.addAll(getService(IComponentService.class).getComponentPackages());
			return packagesToBeExported;
		}
	}
	
	/**
	 * Sorts the packages by their dependencies, then moves the package whose namespace URI is
	 * "com.ibm.team.links" to the end, so analysis, copy and deletion all handle it after every
	 * other component.
	 */
	private List<EPackage> sortPackages(Collection<EPackage> packagesToExport) {
		EPackage[] sorted = EMFPackageUtil.INSTANCE.asDependencySortedArray(packagesToExport
				.toArray(new EPackage[packagesToExport.size()]), true);

		List<EPackage> sortedPackages = new ArrayList<EPackage>(sorted.length);
		EPackage linksPackage = null;
		// the links package is always moved to the end
		for (EPackage ePackage : sorted) {
			if (isLinksPackage(ePackage)) {
				linksPackage = ePackage;
			} else {
				sortedPackages.add(ePackage);
			}
		}
		if (linksPackage != null)
			sortedPackages.add(linksPackage);
		return sortedPackages;
	}
	
	private boolean isLinksPackage(EPackage ePackage) {
		return ePackage.getNsURI().equals("com.ibm.team.links");
	}
	
	/**
	 * Turns each string into a ProjectArea handle with no state id. Strings that are not valid
	 * UUIDs are skipped silently, duplicates are kept, and the list may come back empty.
	 */
	private List<IItemHandle> getProjectAreasToMove(String[] projectAreaHandles) {
		IItemType projectAreaType = getProjectAreaItemType();
		List<IItemHandle> projectAreasToMove = new ArrayList<IItemHandle>(projectAreaHandles.length);
		for(String projectAreaItemId : projectAreaHandles) {
			UUID itemId;
			try {
				itemId = UUID.valueOf(projectAreaItemId);
			}
			catch (IllegalArgumentException e) {
				//TODO: handle this
				continue;
			}
			IItemHandle itemHandle = projectAreaType.createItemHandle(itemId,  null);
			projectAreasToMove.add(itemHandle);
		}
		return projectAreasToMove;
	}

	/**
	 * Looks up the ProjectArea item type by its class name and the process namespace.
	 */
	private IItemType getProjectAreaItemType() {
		String projectAreaClassName = "ProjectArea";
		String processNamespace = "com.ibm.team.process";
		return IItemType.IRegistry.INSTANCE.getItemType(projectAreaClassName, processNamespace);
	}

	/**
	 * Current time used to stamp change events.
	 */
	private Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * The dispatcher is fetched from the internal helper service on each call, not cached in this
	 * service.
	 */
	private ProjectMoveHandlerDispatcher getProjectMoveHandlerDispatcher() {
		return getInternalProjectMoveHelperService().getProjectMoveHandlerDispatcher();
	}
	
	private IRepositoryImportService getImportService() {
		return getService(IRepositoryImportService.class);
	}
	
	private IAuthenticatingClientService getAuthenticatingClientService() {
		return getService(IAuthenticatingClientService.class);
	}
	
	private IInternalTransactionService getInternalTransactionService() {
		return getService(IInternalTransactionService.class);
	}
	
	/**
	 * Resolves the same service interface as getInternalProjectMoveProgressService below.
	 */
	private IInternalProjectMoveProgressService getInternalProgressService() {
		return getService(IInternalProjectMoveProgressService.class);
	}
	
	private IRepositoryItemService getItemService() {
		return getService(IRepositoryItemService.class);
	}

	private IChangeEventService getChangeEventService() {
		return getService(IChangeEventService.class);
	}

	private IServerQueryService getQueryService() {
		return getService(IServerQueryService.class);
	}
	
	private IPermissionService getPermissionService() {
		return getService(IPermissionService.class);
	}
	
	private IInternalProjectMoveProgressService getInternalProjectMoveProgressService() {
		return getService(IInternalProjectMoveProgressService.class);
	}
	
	private IProjectMoveHelperService getProjectMoveHelperService() {
		return getService(IProjectMoveHelperService.class);
	}
	
	private IInternalProjectMoveHelperService getInternalProjectMoveHelperService() {
		return getService(IInternalProjectMoveHelperService.class);
	}
	
	private IContributorMoveHelperService getContributorMoveHelperService() {
		return getService(IContributorMoveHelperService.class);
	}
	
	private IProjectMoveTaskManagerService getProjectMoveTaskManagerService() {
		return getService(IProjectMoveTaskManagerService.class);
	}
	
	private IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}
	
}
