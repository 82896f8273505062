/*
 * Runs project-area analysis and project moves from this repository to a target repository on
 * background threads, and lists stored move-status records. The public entry points check the
 * admin permission and the request-forgery flag, turn id strings into project-area handles, copy
 * the request context, and start a worker thread that is registered with the progress service
 * before it starts. Analysis and move both walk every component package in dependency order, with
 * the links package last, and ask the handler dispatcher for report items, items to copy or items
 * to delete in each component. A move runs pre-move in source, sends a start request to the
 * target, copies items, copies data through data handlers, sends a finalize request to the target,
 * and finally deletes in source. Most failures are caught per step, component or item, then
 * printed, logged or saved as change events in the ProjectMove category, so later work goes on.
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
import com.ibm.team.projectmove.util.TargetServerAccessor;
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
import com.ibm.team.repository.service.oauth.IOAuthConsumerService;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.ByteArrayInputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.osgi.util.NLS;

/**
 * The class holds no instance state beyond the constants below. Every collaborating service is
 * looked up through getService each time it is used, so no references are kept between calls.
 */
public class ProjectMoveService extends AbstractService implements
		IProjectMoveService {

	/**
	 * Return codes of copyItemToTarget: 0 when the target answered 200 and the copy status was
	 * processed, 1 when preCopy returned null and the item was skipped, and 2 when the target
	 * answered with any status other than 200.
	 */
	private static final int ITEM_COPIED_TO_TARGET_SUCCESSFULLY = 0;
	private static final int ITEM_NOT_COPIED_TO_TARGET = 1;
	private static final int ERROR_COPYING_ITEM_TO_TARGET = 2;
	/**
	 * Category stamped on every change event built by createChangeEvent, so all move errors share
	 * one category.
	 */
	static final String PROJECT_MOVE_CATEGORY = "ProjectMove";

	/**
	 * Starts an analysis asynchronously. Validation and setup run on the caller's thread, and the
	 * method returns as soon as the worker starts, so failures during the analysis itself never
	 * reach the caller.
	 */
	public void analyzeItemsForProjectMove(final String[] projectAreaItemIds,
			final String targetRepositoryURL) throws TeamRepositoryException {

		// Only a null array is rejected here. An empty array, or one whose entries are all invalid
		// UUIDs, passes and yields an empty handle list.
		if (projectAreaItemIds == null) {
			throw new TeamRepositoryException(
					"Project areas to move must not be null");
		}
		// The permission and forgery checks run on the request thread, before the worker clears
		// the forgery flag for its own calls.
		assertJazzAdmins();
		checkForCSRFAttack();
		// convert item ids to item handles
		final List<IItemHandle> projectAreasToMove = getProjectAreasToMove(projectAreaItemIds);
		// Resolved on the request thread and captured by the worker through this final local.
		final String sourceRepositoryURL = getPublicRepositoryURL();
		// The current context is duplicated so the worker thread can install its own copy. That
		// copy's request and response are wrapped in the project move types before the thread is
		// created.
		final TeamServiceContext context = TeamServiceContext
				.duplicateContext();
		context.setHttpServletRequest(new ProjectMoveHTTPServletRequest(context
				.getHttpServletRequest()));
		context.setHttpServletResponse(new ProjectMoveHTTPServletResponse(
				context.getHttpServletResponse()));

		Thread analyzeProjectAreaItems = ThreadHelper.createThread(
				new Runnable() {
					public void run() {
						// Inside the worker the request and response are wrapped once more, on top
						// of the wrappers set before the thread was created.
						context.setHttpServletRequest(new ProjectMoveHTTPServletRequest(
								context.getHttpServletRequest()));
						context.setHttpServletResponse(new ProjectMoveHTTPServletResponse(
								context.getHttpServletResponse()));

						// setCurrent returns the context the thread had before, and the outer
						// finally block restores it, so the thread is left as it was found.
						TeamServiceContext oldValue = TeamServiceContext
								.setCurrent(context);
						try {
							// The forgery flag is forced to false while the analysis runs, and the
							// earlier value is put back in the finally block even if the analysis
							// throws.
							Boolean oldCSRFvalue = SecurityHelper.setCouldBeSCRFAttack(Boolean.FALSE);
							try {
								doAnalyzeItemsForProjectMove(
										projectAreasToMove,
										sourceRepositoryURL,
										targetRepositoryURL, true);
							} finally {
								SecurityHelper.setCouldBeSCRFAttack(oldCSRFvalue);
							}
						} finally {
							TeamServiceContext.setCurrent(oldValue);
						}
					}
				}, "Analyze items in project areas",
				getServerDescriptionService());
		// The thread is registered with the progress service before start() is called, so tracking
		// is in place before any analysis work begins.
		getInternalProjectMoveProgressService().trackProgress(
				analyzeProjectAreaItems, sourceRepositoryURL,
				targetRepositoryURL, ProjectMoveEndPoint.SOURCE_REPO_LITERAL,
				ProjectMoveType.ANALYZE_ONLY_LITERAL, projectAreasToMove);
		analyzeProjectAreaItems.start();
	}

	/**
	 * Analyzes every component package, since null selects all of them, in the order produced by
	 * sortPackages. For analysis-only runs it then ends the move record through the progress
	 * service.
	 */
	private void doAnalyzeItemsForProjectMove(
			final List<IItemHandle> projectAreasToMove,
			final String sourceRepositoryURL, final String targetRepositoryURL,
			boolean analysisOnly) {
		List<EPackage> allPackages = getEPackagesToExport(null);
		List<EPackage> packagesToMove = sortPackages(allPackages);
		for (EPackage ePackage : packagesToMove) {
			doAnalyzeItemsForProjectMove(ePackage, projectAreasToMove,
					targetRepositoryURL);
		}
		if (analysisOnly) {
			finalizeAnalyzeProjects();
		}
	}

	/**
	 * Creates and saves one report named after the package namespace URI, then fills it inside a
	 * transaction. If the report cannot be saved, the component is skipped. A failed transaction
	 * is only printed, so the caller's loop moves on to the next package.
	 */
	private void doAnalyzeItemsForProjectMove(EPackage ePackage,
			final List<IItemHandle> projectAreasToMove,
			final String targetRepositoryURL) {
		final String componentId = ePackage.getNsURI();
		ComponentAnalysisReport report = null;
		try {
			report = createComponentAnalysisReport(componentId);
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}
		IInternalTransactionService txSvc = getInternalTransactionService();
		// Final copy so that the anonymous runnable can capture the saved report.
		final IComponentAnalysisReport savedReport = report;
		try {
			txSvc.runInTransaction(true, new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator)
						throws TeamRepositoryException {
					doAnalyzeItemsForComponent(componentId, projectAreasToMove,
							targetRepositoryURL, savedReport);
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The report is saved before any item is analyzed, and the instance returned by that save is
	 * the one that report items are linked to.
	 */
	private ComponentAnalysisReport createComponentAnalysisReport(
			String componentId) throws TeamRepositoryException {
		IComponentAnalysisReport componentAnalysisReport = ProjectMoveAnalysisReportFactory
				.createComponentAnalysisReport();
		componentAnalysisReport.setName(componentId);
		return getInternalProgressService().saveComponentAnalysisReport(
				componentAnalysisReport);
	}

	/**
	 * Pulls report items lazily from the dispatcher's iterator and saves each one as it arrives. A
	 * null iterator means there is nothing to analyze in this component. Any exception, including
	 * one raised while saving an item, is printed and ends this component with the items saved so
	 * far kept, and the runnable then returns normally.
	 */
	private void doAnalyzeItemsForComponent(String componentId,
			final List<IItemHandle> projectAreasToMove,
			final String targetRepositoryURL, IComponentAnalysisReport report)
			throws TeamRepositoryException {

		try {
			RepositoryIterator<IReportItem> reportItems = getProjectMoveHandlerDispatcher()
					.analyzeItemsInProjects(componentId, projectAreasToMove,
							targetRepositoryURL);
			if (reportItems == null) {
				return;
			}
			while (reportItems.hasNext()) {
				IReportItem item = reportItems.next();
				saveReportItem(report, item);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Sets the back-reference from the item to its report before saving. Both casts assume the
	 * concrete ReportItem and ComponentAnalysisReport types.
	 */
	private void saveReportItem(IComponentAnalysisReport report,
			IReportItem reportItem) throws TeamRepositoryException {
		reportItem
				.setComponentAnalysisReport((ComponentAnalysisReport) report);
		getItemService().saveItem((ReportItem) reportItem);

	}

	/**
	 * Ends the move record. Errors are printed, not thrown, so they never escape the worker
	 * thread.
	 */
	private void finalizeAnalyzeProjects() {
		try {
			getInternalProgressService().endProjectMove();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same request-thread preparation as analyzeItemsForProjectMove, but the worker performs the
	 * full move, and the thread is tracked as a move rather than an analysis-only run.
	 */
	public void moveProjects(String[] projectAreaItemIds, String targetRepository)
			throws TeamRepositoryException {
		if (projectAreaItemIds == null) {
			throw new TeamRepositoryException(
					"Project areas to move must not be null");
		}
		assertJazzAdmins();
		checkForCSRFAttack();
		// convert item ids to item handles
		final List<IItemHandle> projectAreasToMove = getProjectAreasToMove(projectAreaItemIds);
		final String sourceRepositoryURL = getPublicRepositoryURL();
		final TeamServiceContext context = TeamServiceContext
				.duplicateContext();
		context.setHttpServletRequest(new ProjectMoveHTTPServletRequest(context
				.getHttpServletRequest()));
		context.setHttpServletResponse(new ProjectMoveHTTPServletResponse(
				context.getHttpServletResponse()));

		final String targetRepositoryURL = targetRepository;
		Thread moveProjects = ThreadHelper.createThread(new Runnable() {
			public void run() {
				context.setHttpServletRequest(new ProjectMoveHTTPServletRequest(
						context.getHttpServletRequest()));
				context.setHttpServletResponse(new ProjectMoveHTTPServletResponse(
						context.getHttpServletResponse()));
				TeamServiceContext savedContext = TeamServiceContext
						.setCurrent(context);
				try {
					try {
						// The move record is started in source before any step runs. forceComplete
						// in the finally block runs whether doMoveProjects returns, stops early or
						// throws.
						getInternalProgressService().startProjectMoveInSource();
						// Forces the forgery flag to false before the move steps call other
						// services.
						SecurityHelper.setCouldBeSCRFAttack(Boolean.FALSE);
						doMoveProjects(projectAreasToMove, sourceRepositoryURL,
								targetRepositoryURL);
					} finally {
						getInternalProgressService().forceComplete();
					}
				} catch (TeamRepositoryException e) {
					e.printStackTrace();
				} finally {
					// Restores the context the thread had before, even when the progress service
					// throws.
					TeamServiceContext.setCurrent(savedContext);
				}
			}
		}, "Move projects to target repository", getServerDescriptionService());

		getInternalProjectMoveProgressService().trackProgress(
				moveProjects, sourceRepositoryURL, targetRepositoryURL,
				ProjectMoveEndPoint.SOURCE_REPO_LITERAL,
				ProjectMoveType.MOVE_PROJECTS_LITERAL, projectAreasToMove);
		moveProjects.start();
	}

	/**
	 * Throws PermissionDeniedException when SecurityHelper reports that the current request may be
	 * forged. The message tells the client which header and value to send to show the request is
	 * genuine.
	 */
	private void checkForCSRFAttack() throws TeamRepositoryException {
		if (SecurityHelper.couldBeCSRFAttack()) {
			String errorMessage = "The user has the roles required to perform this operation, "
					+ "but the permission has been denied because this request might have been forged "
					+ "by a malicous website. To prove that this request is not part of a CSRF attack "
					+ "add a new HTTP header with the name 'X-Jazz-CSRF-Prevent' and use the current "
					+ "JSESSIONID value as the value.";

			throw new PermissionDeniedException(errorMessage);
		}

	}

	/**
	 * Fails with the permission service's exception unless the caller holds the named admin
	 * permission. In the entry points, only the null check runs before this.
	 */
	private void assertJazzAdmins() throws TeamRepositoryException {
		getPermissionService().assertPermission("JazzAdmins");
	}

	/**
	 * Runs the move steps in order. A failed start returns quietly, because the move has already
	 * been cancelled in source. An exception from any later step skips the remaining steps and is
	 * only printed.
	 */
	private void doMoveProjects(List<IItemHandle> projectAreasToMove,
			String sourceRepositoryURL, String targetRepositoryURL) {
		try {

			boolean projectMoveStarted = startProjectMove(projectAreasToMove,
					sourceRepositoryURL, targetRepositoryURL);
			if (!projectMoveStarted) {
				return;
			}
			// Step 2: Copy interesting items in source repo to target repo
			reportProgress(ProjectMovePhase.COPYING_ITEMS_LITERAL);
			// Items are copied before data, so data handlers run only after every component's
			// items have been sent.
			copyItemsToTarget(projectAreasToMove, targetRepositoryURL);
			// Step 3: Copy interesting data in source repo to target repo
			reportProgress(ProjectMovePhase.COPYING_DATA_LITERAL);
			copyDataToTarget(projectAreasToMove, targetRepositoryURL);

			// Step 4: Finalize the move in the target and source repos
			reportProgress(ProjectMovePhase.FINALIZE_MOVE_IN_TARGET_LITERAL);
			// Stops the task manager, finalizes in target, then deletes in source. A target
			// failure throws IllegalStateException, which is caught below, and then nothing in
			// source is deleted.
			finalizeProjectMove(projectAreasToMove, targetRepositoryURL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Records the current phase on the progress service. Callers report a phase just before doing
	 * that phase's work.
	 */
	private void reportProgress(ProjectMovePhase movePhase)
			throws TeamRepositoryException {
		getInternalProgressService().reportProgress(movePhase);

	}

	/**
	 * Two-stage start: handlers prepare in source first, and the target is contacted only if that
	 * worked. Either failure cancels the move record in source and returns false. For example, if
	 * source pre-move succeeds and the target answers 500, the method calls
	 * cancelProjectMoveInSource and returns false.
	 */
	private boolean startProjectMove(List<IItemHandle> projectAreasToMove,
			String sourceRepositoryURL, String targetRepositoryURL) {
		/*
		 * Step 1: Invoke pre project move in source repo The project move
		 * handlers will save information in the source repo in this step
		 */
		boolean projectMoveStartedInSource = startProjectMoveInSource(
				projectAreasToMove, targetRepositoryURL);
		if (!projectMoveStartedInSource) {
			cancelProjectMoveInSource();
			return false;
		}
		
		// Report project move progress
		try {
			// A failed progress update is printed and does not stop the move.
			reportProgress(ProjectMovePhase.INIITALIZE_MOVE_IN_TARGET_LITERAL);
		} catch (Exception e) {
			e.printStackTrace();
		}

		/*
		 * Step 2: Invoke pre project move in target repository The project move
		 * handlers will set up the environment necessary for receiving the a
		 * copy of the projects Note that the project move handlers will get a
		 * chance to pre move things in target only if the pre move succeeds at
		 * the source.
		 */
		boolean projectMoveStartedInTarget = startProjectMoveInTarget(
				projectAreasToMove, sourceRepositoryURL, targetRepositoryURL);
		if (!projectMoveStartedInTarget) {
			// The move has failed; cancel the move in the source repo
			cancelProjectMoveInSource();
			return false;
		}
		return true;
	}

	/**
	 * Cancels through the progress service. Errors are printed, so a failed cancel does not change
	 * the false result the caller returns.
	 */
	private void cancelProjectMoveInSource() {
		try {
			getInternalProgressService().cancelProjectMove();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Runs pre project move in source
	 */
	private boolean startProjectMoveInSource(
			final List<IItemHandle> projectAreasToMove,
			final String targetRepositoryURL) {
		Object finalResult;
		try {
			// runExclusive wraps the handlers' pre-move step. invokePreProjectMove either returns
			// true or throws, so false comes only from the catch below, after a change event has
			// been recorded.
			finalResult = getInternalTransactionService().runExclusive(new IRepositoryRunnable() {

				public Object run(IRepositoryDataMediator txMediator)
						throws TeamRepositoryException {
					boolean preProjectMoveSuccessful = invokePreProjectMove(
							projectAreasToMove, targetRepositoryURL);
					return preProjectMoveSuccessful;
				}
			});
			// Unboxing cast of the runnable's Boolean result.
			return (Boolean)finalResult;
		} catch (Exception e) {
			logErrorUpdatingProjectMoveStatusInSource(e);
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs pre project move in target
	 */
	private boolean startProjectMoveInTarget(
			List<IItemHandle> projectAreasToMove, String sourceRepositoryURL, String targetRepositoryURL) {
		// Requests to the target go through TargetServerAccessor, which is built on the OAuth
		// consumer service.
		TargetServerAccessor serverAccessUtil = new TargetServerAccessor(
				getOAuthConsumerService());
		// Resolves to target URL + "/service/" + service name + "/start" through
		// doConstructTargetServerURI.
		String uri = constructTargetServerURIForStartingProjectMove(targetRepositoryURL);
		try {
			// The three headers tell the target the source URL, the target URL, and which project
			// areas are being moved, as a comma-separated id list.
			Map<String, String> additionalRequestHeaders = new HashMap<String, String>(5);
			additionalRequestHeaders.put("X-Jazz-SourceRepositoryURL",
					sourceRepositoryURL);
			additionalRequestHeaders.put("X-Jazz-TargetRepositoryURL",
					targetRepositoryURL);
			String movedProjectAreaString = constructProjectAreasMovedString(projectAreasToMove);
			additionalRequestHeaders.put("X-Jazz-ProjectMoveInProgress", movedProjectAreaString);
			ServerResponse response = serverAccessUtil.performPost(uri, additionalRequestHeaders);
			// Only HTTP 200 counts as started. Any other status returns false without a change
			// event, while an exception is recorded as a change event below.
			if (response.getStatusCode() == HttpServletResponse.SC_OK) {
				return true;
			}
			return false;
		} catch (Exception e) {
			String description = e.getMessage();
			String title = "Error initializing project move in the target repository";
			createChangeEvent(title, description, null);
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Joins the UUID values with commas and no trailing comma. Handles A and B give "A,B", a
	 * single handle gives its id alone, and an empty list gives an empty string. The buffer is
	 * presized at 24 characters per handle.
	 */
	private String constructProjectAreasMovedString(List<IItemHandle> projectAreaHandles) {
		StringBuffer buffer = new StringBuffer(24*projectAreaHandles.size());
		int noOfItems = 0;
		for (IItemHandle projectAreaHandle : projectAreaHandles) {
			noOfItems++;
			buffer.append(projectAreaHandle.getItemId().getUuidValue());
			// Don't add "," for the last item
			if (noOfItems != projectAreaHandles.size()) {
				buffer.append(",");
			}
		}
		return buffer.toString();
	}

	/**
	 * Records the exception message as a change event that is not attached to any item.
	 */
	private void logErrorUpdatingProjectMoveStatusInSource(Throwable e) {
		String title = "Error updating project move status in source repo";
		String description = e.getMessage();
		createChangeEvent(title, description, null);
	}

	/**
	 * Runs the pre project move step of all project move handlers in the
	 * source repo.
	 * 
	 * @param targetRepositoryURL
	 * @param projectAreasToMove
	 * @throws TeamRepositoryException
	 */
	private boolean invokePreProjectMove(
			final List<IItemHandle> projectAreasToMove,
			final String targetRepositoryURL) throws TeamRepositoryException {
		// Any severity other than OK, including a warning, aborts the pre-move by throwing, and
		// startProjectMoveInSource turns that into false.
		IStatus status = getProjectMoveHandlerDispatcher()
				.preProjectMoveInSource(projectAreasToMove,
						targetRepositoryURL);

		if (status.getSeverity() != IStatus.OK) {
			logStatuses(status);
			throw new TeamRepositoryException(
					"Error initializing project move in source repo");
		}
		return true;
	}

	/**
	 * Hook for logging project move pre step statuses.
	 * 
	 * @param status
	 */
	private void logStatuses(IStatus status) {
		// TODO: implement
		return;
	}

	/**
	 * Copy the items of the moved project areas to the target repository
	 * 
	 * @param projectAreasToMove
	 * @param targetRepositoryURL
	 */
	private void copyItemsToTarget(List<IItemHandle> projectAreasToMove,
			String targetRepositoryURL) {

		// Uses the same package set and order as analysis and deletion.
		List<EPackage> allPackages = getEPackagesToExport(null);
		List<EPackage> packagesToMove = sortPackages(allPackages);
		for (EPackage ePackage : packagesToMove) {
			copyItemsInComponent(ePackage, projectAreasToMove, targetRepositoryURL);
		}
	}

	/**
	 * Runs one transaction per component. A failure inside one component is printed, and the next
	 * component still runs.
	 */
	private void copyItemsInComponent(EPackage ePackage,
			List<IItemHandle> projectAreasMoved,
			String targetRepositoryURL) {
		final String componentId = ePackage.getNsURI();
		IInternalTransactionService txSvc = getInternalTransactionService();
		try {
			txSvc.runInTransaction(true, new IRepositoryRunnable() {
				public Object run(IRepositoryDataMediator txMediator) {
					doCopyItemsInComponent(componentId, projectAreasMoved,
							targetRepositoryURL);
					return null;
				}
			});
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Walks the dispatcher's item iterator for one component. If the iterator cannot be obtained,
	 * a change event is recorded and the component is skipped. A null iterator means there is
	 * nothing to copy. Per-item errors are logged inside copyItemState, so only iterator failures
	 * end this loop early.
	 */
	private void doCopyItemsInComponent(String componentId,
			final List<IItemHandle> projectAreasToMove,
			final String targetRepositoryURL) {

		RepositoryIterator<ItemHandleDTO> itemHandleIterator = null;
		try {
			itemHandleIterator = getItemsToCopy(componentId,
					projectAreasToMove);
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
				ItemHandleDTO itemHandleDTO = itemHandleIterator.next();
				copyItemState(itemHandleDTO, projectAreasToMove,
						targetRepositoryURL);
			}
		} catch (Exception e) {
			getLog().error("Error retrieving items to copy", e);
		}
	}

	private RepositoryIterator<ItemHandleDTO> getItemsToCopy(String componentId,
			List<IItemHandle> projectAreasToMove)
			throws TeamRepositoryException {
		return getProjectMoveHandlerDispatcher()
				.getItemsToCopy(componentId, projectAreasToMove);
	}

	/**
	 * Title example: component id X gives "Error retrieving items to copy for X component". The
	 * delete path uses this method too.
	 */
	private void logErrorRetrievingItemsForComponent(String componentId,
			Throwable throwable) {
		String titlePattern = "Error retrieving items to copy for {0} component";
		String title = NLS.bind(titlePattern, componentId);
		String description = throwable.getMessage();
		createChangeEvent(title, description, null);
	}

	/**
	 * Chooses the fetch path by handle kind. Simple items are fetched directly, auditable states
	 * carry the DTO's current flag, and unmanaged handles go through the versionable path. A
	 * handle of none of these kinds is passed over. Exceptions are logged per item, so the rest of
	 * the component keeps copying.
	 */
	private void copyItemState(ItemHandleDTO itemHandleDTO,
			List<IItemHandle> projectAreasToMove, String targetRepositoryURL) {
		IItemHandle itemHandle = itemHandleDTO.getItemHandle();
		Object context = itemHandleDTO.getContext();
		try {
			if (itemHandle.isSimple()) {
				fetchAndWriteSimpleItem(itemHandle, context,
						projectAreasToMove, targetRepositoryURL);
			} else if (itemHandle.isAuditable()) {
				fetchAndWriteAuditableState(itemHandle, context,
						projectAreasToMove, targetRepositoryURL,
						itemHandleDTO.isCurrent());
			} else if (itemHandle.isUnmanaged()) {
				fetchAndWriteVersionableState(itemHandle, context,
						projectAreasToMove, targetRepositoryURL);
			}
		} catch (Exception exception) {
			getLog().error("Error copying item", exception);
		}
	}

	/**
	 * A missing simple item is logged and skipped. Otherwise it is copied as current with no extra
	 * headers.
	 */
	private void fetchAndWriteSimpleItem(IItemHandle itemHandle,
			Object context, List<IItemHandle> projectAreasToMove, String targetRepositoryURL)
			throws TeamRepositoryException {
		ISimpleItem simpleItem = getImportService().fetchSimpleItem(
				(ISimpleItemHandle) itemHandle);
		if (simpleItem == null) {
			getLog().error("Simple item not found");
			return;
		}
		copyItemToTarget(simpleItem, context, projectAreasToMove, targetRepositoryURL);
	}

	/**
	 * Fetches the specific historied state and sends it with a header holding "true" or "false"
	 * from the current flag. Returns the copy result code.
	 */
	private int fetchAndWriteAuditableState(IItemHandle itemStateHandle,
			Object context, List<IItemHandle> projectAreasToMove, String targetRepository, boolean isCurrent)
			throws TeamRepositoryException {
		IItem itemState = getImportService().fetchHistoriedItemState(
				itemStateHandle);
		Map<String, String> additionalRequestHeaders = new HashMap<String, String>(2);
		addIsCurrentHeader(additionalRequestHeaders, isCurrent);
		return copyItemToTarget(itemState, projectAreasToMove, targetRepository, isCurrent,
				context, additionalRequestHeaders);
	}

	private void addIsCurrentHeader(Map<String, String> additionalRequestHeaders,boolean isCurrent) {
		additionalRequestHeaders.put("X-Jazz-Current", Boolean.toString(isCurrent));
	}

	/**
	 * Versionable states are copied through the overload that marks them as current and sends no
	 * extra headers.
	 */
	private int fetchAndWriteVersionableState(IItemHandle versionableHandle,
			Object context,List<IItemHandle> projectAreasToMove,
			String targetRepositoryURL) throws TeamRepositoryException {
		IItem historiedItemState = null;
		try {
			 historiedItemState = getImportService().fetchHistoriedItemState(
					versionableHandle);
			return copyItemToTarget(historiedItemState, context, projectAreasToMove,
					targetRepositoryURL);
		} finally {
			historiedItemState = null;
		}
	}

	/**
	 * Convenience overload that treats the item as current and starts with an empty header map.
	 */
	private int copyItemToTarget(IItem item, Object context,
			List<IItemHandle> projectAreasToMove, String targetRepository)
			throws TeamRepositoryException {
		Map<String, String> additionalRequestHeaders = new HashMap<String, String>(1);
		return copyItemToTarget(item, projectAreasToMove, targetRepository, true, context, additionalRequestHeaders);
	}

	/**
	 * Core copy path shared by all item kinds. The item returned by the handlers' preCopy is the
	 * one that gets sent; null means skip and gives code 1. That item is made mutable and its
	 * contributor references are fixed for the target before the helper sends it. A non-200
	 * response gives code 2. Otherwise the response body is deserialized into an ItemCopyStatus
	 * and passed to postCopyItemToTarget, giving code 0.
	 */
	private int copyItemToTarget(IItem item, List<IItemHandle> projectAreasToMove,
			String targetRepository, boolean isCurrent, Object context, 
			Map<String, String> additionalRequestHeaders)
			throws TeamRepositoryException {
		IItem itemToCopy = preCopyItemToTarget(item, isCurrent, context, projectAreasToMove,targetRepository);
		if (itemToCopy == null) {
			// Skip to the next item
			return ITEM_NOT_COPIED_TO_TARGET;
		}
		// Cleared before the contributor fix-up below, which edits the item's references.
		unprotectItem((Item) itemToCopy);
		// Fix the contributor references of the item for the target repo
		getContributorMoveHelperService().fixContributorReferences(
				(EObject) itemToCopy, projectAreasToMove, targetRepository);
		ServerResponse response = getInternalProjectMoveHelperService().copyItemToTarget(itemToCopy,
				isCurrent, context, projectAreasToMove, targetRepository, additionalRequestHeaders);
		if (!isItemCopySuccessful(response)) {
			return ERROR_COPYING_ITEM_TO_TARGET;
		}
		String returnedContent = response.getContent();
		ItemCopyStatus itemCopyStatus = (ItemCopyStatus) getInternalProjectMoveHelperService()
				.deserializeObject(returnedContent);
		postCopyItemToTarget(itemToCopy, itemCopyStatus, isCurrent, context, targetRepository);
		return ITEM_COPIED_TO_TARGET_SUCCESSFULLY;
	}

	private IItem preCopyItemToTarget(IItem item, boolean isCurrent,
			Object context, List<IItemHandle> projectAreasToMove, String targetRepositoryURL) throws TeamRepositoryException {
		return getProjectMoveHandlerDispatcher()
				.preCopyItemToTarget(item, isCurrent, context, projectAreasToMove,
						targetRepositoryURL);
	}

	/**
	 * Demarshals an EObject from the string's bytes in the platform default charset. A marshalling
	 * failure becomes a TeamRepositoryException, and a result that is not an IItem raises
	 * ClassCastException.
	 */
	protected IItem deserializeItem(String content)
			throws TeamRepositoryException {
		ByteArrayInputStream inputStream = new ByteArrayInputStream(
				content.getBytes());
		Marshaller marshaller = MarshalFactory.eINSTANCE
				.getMarshaller(MarshallerType.EOBJECT_LITERAL);
		try {
			Object object = marshaller.demarshalInputStreamToObject(inputStream);
			return (IItem) object;
		} catch (MarshallingException e) {
			throw new TeamRepositoryException("Error demarshalling the item");
		}
	}

	/**
	 * Unprotect the immutability of the item.
	 * 
	 * @param itemToCopy
	 */
	private void unprotectItem(Item itemToCopy) {
		itemToCopy.setImmutable(false);
	}

	/**
	 * Item id mappings are added only when the copy status is a success code, the state is
	 * current, and the dispatcher agrees. Successful non-current states return early, so the
	 * handlers' postCopy runs for current states and for every failed status, but never for a
	 * successful non-current state.
	 */
	private void postCopyItemToTarget(IItem sourceItem,
			ItemCopyStatus itemCopyStatus, boolean isCurrent, Object context, 
			String targetRepositoryURL) throws TeamRepositoryException {

		if (isCopySuccessful(itemCopyStatus)) {
			if (!isCurrent) {
				return;
			}
			boolean shouldAddItemIdMapping = getProjectMoveHandlerDispatcher()
					.shouldAddItemIdMapping(sourceItem, itemCopyStatus,
							isCurrent, context);

			if (shouldAddItemIdMapping) {
				IItemHandle targetItem = itemCopyStatus.getCopiedItem();
				getProjectMoveHelperService().addItemIdMapping(sourceItem,
						targetItem, targetRepositoryURL);
			}
		}
		// Let the handlers post-process the copied item
		getProjectMoveHandlerDispatcher().postCopyItemToTarget(sourceItem,
				itemCopyStatus, isCurrent, context, targetRepositoryURL);
	}

	/**
	 * Only exactly 200 counts as success; every other status code, including other 2xx codes, is
	 * treated as a failure.
	 */
	private boolean isItemCopySuccessful(ServerResponse response) {
		if (response.getStatusCode() == HttpServletResponse.SC_OK) {
			return true;
		}
		return false;
	}

	/**
	 * True for the two success codes, copied with the same id or copied with a new item id. Every
	 * other code gives false.
	 */
	private boolean isCopySuccessful(ItemCopyStatus copyStatus) {
		ItemCopyStatusCode statusCode = copyStatus.getCopyStatus();
		if (!(statusCode
				.equals(ItemCopyStatusCode.ITEM_COPIED_SUCCESSFULLY_LITERAL) ||
			 (statusCode
					.equals(ItemCopyStatusCode.ITEM_COPIED_WITH_NEW_ITEM_ID_LITERAL)) ) ){
			return false;
		}
		return true;
	}

	/**
	 * Runs each registered data handler in the collection's iteration order. A null or empty
	 * collection means there is nothing to copy.
	 */
	private void copyDataToTarget(List<IItemHandle> projectAreasToMove, String targetRepositoryURL) {
		Collection <IProjectMoveDataHandler> dataHandlers = ProjectMoveHandlerRegistry.INSTANCE.getAllDataHandlers();
		if (dataHandlers == null || dataHandlers.size() == 0 ) {
			return;
		}
		Iterator<IProjectMoveDataHandler> iterator = dataHandlers.iterator();
		while (iterator.hasNext()) {
			IProjectMoveDataHandler dataHandler = iterator.next();
			copyDataToTarget(dataHandler, projectAreasToMove, targetRepositoryURL);
		}
	}

	/**
	 * Pages through one handler's data. The helper is called with the last marker, starting at
	 * "start", until it returns null or "end". Example: start, then m1, then end takes two calls.
	 * Any exception stops this handler only.
	 */
	private void copyDataToTarget(IProjectMoveDataHandler dataHandler, List<IItemHandle> projectAreasToMove, String targetRepositoryURL) {
		String marker = "start";
		try {
			while (marker != null && !marker.equals("end")) {
				marker = getInternalProjectMoveHelperService().copyDataToTarget(dataHandler, marker,
						projectAreasToMove, targetRepositoryURL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the task manager first, then finalizes target before source, so source items and data
	 * are deleted only after the target has accepted the finalize request.
	 */
	private void finalizeProjectMove(List<IItemHandle> projectAreasToMove, String targetRepositoryURL) throws TeamRepositoryException {
		getProjectMoveTaskManagerService().stopTaskManager();
		// Finalize the run in the target repository JFS
		doFinalizeProjectMoveInTarget(targetRepositoryURL);
		// Finalize the run in the source repository JFS
		doFinalizeProjectMoveInSource(projectAreasToMove, targetRepositoryURL);
		
	}

	/**
	 * Sends a POST to target URL + "/service/" + service name + "/finalize" with no extra headers.
	 * Any failure, including a non-200 answer, is recorded as a change event and rethrown as
	 * IllegalStateException, so the source deletions in finalizeProjectMove are not reached.
	 */
	private void doFinalizeProjectMoveInTarget(String targetRepositoryURL) {
		try {
			TargetServerAccessor serverAccessUtil = new TargetServerAccessor(
					getOAuthConsumerService());
			String uri = constructTargetServerURIForFinalizeRequest(targetRepositoryURL);
			Map<String, String> additionalRequestHeaders = new HashMap<String, String>(1);
			ServerResponse response = serverAccessUtil.performPost(uri, additionalRequestHeaders);
			if (response.getStatusCode() != HttpServletResponse.SC_OK) {
				throw new TeamRepositoryException("Error finalizing project move in target");
			}
		} catch (Exception e) {
			createChangeEvent("Error finalizing project move in target", e.getMessage(), null);
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Works through the source in phase order: pre-delete hooks, then items, then data, then
	 * clearing replacement items from the migration data store, then ending the move record. Each
	 * deletion step catches its own errors, so a failure there does not stop the later steps.
	 */
	private void doFinalizeProjectMoveInSource(List<IItemHandle> projectsToMove, String targetRepositoryURL) throws TeamRepositoryException {
		reportProgress(ProjectMovePhase.DELETE_ITEMS_LITERAL);
		preDeleteItemsInSourceRepo(projectsToMove, targetRepositoryURL);
		// This step is reached only after the finalize request to the target has succeeded.
		deleteItemsInSourceRepo(projectsToMove, targetRepositoryURL);
		reportProgress(ProjectMovePhase.DELETE_DATA_LITERAL);
		deleteDataInSourceRepo(projectsToMove,targetRepositoryURL);
		reportProgress(ProjectMovePhase.FINALIZE_MOVE_IN_SOURCE_LITERAL);
		deleteItemsInBlackboard();
		getInternalProgressService().endProjectMove();
	}

	/**
	 * Gives handlers a pre-delete hook for each component, in the same package order as the copy.
	 * One component's failure is logged, and the next component still runs.
	 */
	private void preDeleteItemsInSourceRepo(List<IItemHandle> projectsMoved,
			String targetRepositoryURL) {
		List<EPackage> allPackages = getEPackagesToExport(null);
		List<EPackage> packagesToMove = sortPackages(allPackages);
		for (EPackage ePackage : packagesToMove) {
			doPreDeleteItemsInSourceRepo(ePackage, projectsMoved,
					targetRepositoryURL);
		}
	}

	private void doPreDeleteItemsInSourceRepo(EPackage ePackage,
			final List<IItemHandle> projectsMoved,
			final String targetRepositoryURL) {
		String componentId;
		try {
			componentId = ePackage.getNsURI();

			getProjectMoveHandlerDispatcher().preDeleteItemsInSource(
					componentId, projectsMoved, targetRepositoryURL);
		} catch (Exception e) {
			getLog().error("Error running pre delete", e);
		}
	}

	/**
	 * Deletes component by component, in the same package order used for copying.
	 */
	private void deleteItemsInSourceRepo(List<IItemHandle> projectsToMove,
			String targetRepositoryURL) {

		List<EPackage> allPackages = getEPackagesToExport(null);
		List<EPackage> packagesToMove = sortPackages(allPackages);
		for (EPackage ePackage : packagesToMove) {
			deleteItemsInComponent(ePackage, projectsToMove, targetRepositoryURL);
		}

	}

	/**
	 * The dispatcher supplies the items to delete for each component. A retrieval failure is
	 * recorded as a change event and skips the component. deleteItem catches its own errors, so
	 * the catch here only sees iterator failures.
	 */
	private void deleteItemsInComponent(EPackage ePackage,
			List<IItemHandle> projectAreasMoved, String targetRepositoryURL) {
		final String componentId = ePackage.getNsURI();
		RepositoryIterator<IItemHandle> itemHandleIterator = null;
		try {
			itemHandleIterator = getProjectMoveHandlerDispatcher()
					.getItemsToDelete(componentId, projectAreasMoved);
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
		} catch (Exception e) {
			getLog().error("Error deleting items", e);
		}
	}

	/**
	 * Errors are printed and not rethrown, so one item that cannot be deleted does not stop the
	 * loop.
	 */
	private void deleteItem(IItemHandle itemHandle)
			throws TeamRepositoryException {
		try {
			getProjectMoveHelperService().deleteItem(itemHandle);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lets each registered data handler delete its data for the moved project areas. Handler
	 * errors are printed, and the next handler still runs.
	 */
	private void deleteDataInSourceRepo(List<IItemHandle> projectsToMove, String targetRepositoryURL) {
		Collection <IProjectMoveDataHandler> dataHandlers = ProjectMoveHandlerRegistry.INSTANCE.getAllDataHandlers();
		if (dataHandlers == null || dataHandlers.size() == 0 ) {
			return;
		}
		Iterator<IProjectMoveDataHandler> iterator = dataHandlers.iterator();
		while (iterator.hasNext()) {
			IProjectMoveDataHandler dataHandler = iterator.next();
			deleteDataInSource(dataHandler, projectsToMove, targetRepositoryURL);
		}		
	}

	private void deleteDataInSource(IProjectMoveDataHandler dataHandler, List<IItemHandle> projectAreasToMove, String targetRepositoryURL) {
		try {
			dataHandler.deleteData(projectAreasToMove);
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}

	/**
	 * Clears all replacement items from the migration data store. A failure is printed, and
	 * finalization continues.
	 */
	private void deleteItemsInBlackboard() {
		IInternalMigrationDataStore migrationDataStore = (IInternalMigrationDataStore) getService(IInternalMigrationDataStore.class);
		try {
			migrationDataStore.removeAllReplacementItems();
		} catch (TeamRepositoryException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Returns one DTO per status record the query matches, newest modified first. Each status is
	 * fetched complete, and its project entries get item handles before mapping. The query result
	 * is closed even when a fetch throws.
	 */
	public ProjectMoveStatusDTO[]  getAllProjectMoveRecords()
			throws TeamRepositoryException {
		IServerQueryService queryService = getQueryService();
		IItemQuery allProjectMoveStatus = createAllProjectMoveStatusQuery();
		IItemQueryResult queryResult = queryService.queryItems(allProjectMoveStatus, IQueryService.EMPTY_PARAMETERS);
		try {
			List<ProjectMoveStatusDTO> statusDTOs = new ArrayList<ProjectMoveStatusDTO>(2);
			while (queryResult.hasNext()) {
				IItemHandle itemHandle = queryResult.nextHandle();
				ProjectMoveStatus status = getStatus(itemHandle);
				statusDTOs.add(createMoveStatusDTO(status));
			}
			return statusDTOs.toArray(new ProjectMoveStatusDTO[statusDTOs.size()]);
		} finally {
			queryResult.close();
		}
		
	}

	/**
	 * Filters on a type value of 1 and orders by modified time, descending.
	 */
	private IItemQuery createAllProjectMoveStatusQuery() {
		IItemQuery query;
		BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel model = BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel.ROOT;
		query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		query.filter(model.type()._eq(1));
		query.orderByDsc(model.modified());
		return query;
	}

	private ProjectMoveStatus getStatus(IItemHandle itemHandle)
			throws TeamRepositoryException {
		ProjectMoveStatus status = (ProjectMoveStatus)getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
		setMovedProjectItems(status);
		return status;
	}

	/**
	 * Rebuilds each ProjectInfo's item handle from its stored URL. An empty project list leaves
	 * the status as fetched.
	 */
	private void setMovedProjectItems(ProjectMoveStatus status)
			throws TeamRepositoryException {
		List<ProjectInfo> projectsMoved = status.getProjectsMoved();
		for (ProjectInfo projectInfo : projectsMoved) {
			String url = projectInfo.getUrl();
			IItemHandle handle = ProjectMoveUtils.getItemHandleFromURL(url);
			projectInfo.setItem(handle);
		}
		
	}

	/**
	 * Copies the status fields and derives the id from the state: cancelled gives 2, suspended
	 * gives 3, completed gives 4, and any other state gives 1.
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
		} else 			if (state.equals(ProjectMoveState.SUSPENDED_LITERAL)) {
				statusDTO.setId(3);
		} else 			if (state.equals(ProjectMoveState.COMPLETED_LITERAL)) {
			statusDTO.setId(4);
		} else {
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

	public void resumeProjectMove(IProjectMoveAnalysisReport analysisReport)
			throws TeamRepositoryException {
		
	}

	private String constructTargetServerURIForStartingProjectMove(String targetRepository) {
		String requestURI = "start";
		return doConstructTargetServerURI(targetRepository, requestURI);
	}

	private String constructTargetServerURIForFinalizeRequest(String targetRepository) {
		String requestURI = "finalize";
		return doConstructTargetServerURI(targetRepository, requestURI);
	}

	/**
	 * Joins the target repository URL, "/service/", the target REST service name, "/", and the
	 * request name. For "start" with target T, the result is T/service/<service name>/start.
	 */
	private String doConstructTargetServerURI(String targetRepository,
			String requestURI) {
		StringBuffer buffer = new StringBuffer(100);
		buffer.append(targetRepository);
		buffer.append("/service/");
		buffer.append(IProjectMoveTargetRestService.SERVICE_NAME);
		buffer.append("/");
		buffer.append(requestURI);
		return buffer.toString();
	}

	/**
	 * Builds a change event in the public context, stamped with the current time and the
	 * ProjectMove category. The item may be null, which every caller here passes. A save failure
	 * is logged, not thrown, so error reporting never interrupts the move.
	 */
	private void createChangeEvent(String title, String description,
			IItemHandle item) {
		IChangeEvent changeEvent = (IChangeEvent) IChangeEvent.ITEM_TYPE
				.createItem();
		changeEvent.setCategory(PROJECT_MOVE_CATEGORY);
		changeEvent.setDescription(description);
		changeEvent.setTitle(title);
		changeEvent.setItem(item);
		changeEvent.setTime(now());
		changeEvent.setContextId(IContext.PUBLIC);
		try {
			getChangeEventService().save(changeEvent);
		} catch (TeamRepositoryException e) {
			String message = Messages
					.getServerString("LDAPNightlySyncTask.ErrorCreatingChangeEvents");
			getLog().error(message, e);
		}
	}

	/**
	 * With null, returns every component package from the component service. With an array,
	 * returns only the URIs that resolve, plus the core repository package if it is missing. All
	 * callers here pass null.
	 */
	private List<EPackage> getEPackagesToExport(String[] packageURIsToBeExported) {
		List<EPackage> packagesToBeExported = new ArrayList<EPackage>(20);
		if (packageURIsToBeExported != null) {
			for (int i = 0; i < packageURIsToBeExported.length; i++) {
				EPackage ePackage = getService(IComponentService.class)
						.getPackage(packageURIsToBeExported[i]);
				if (ePackage != null) {
					packagesToBeExported.add(ePackage);
				}
			}
			if (!packagesToBeExported.contains(RepositoryPackage.eINSTANCE)) {
				packagesToBeExported.add(RepositoryPackage.eINSTANCE);
			}
			return packagesToBeExported;
		}
		packagesToBeExported.addAll(getService(IComponentService.class)
				.getComponentPackages());
		return packagesToBeExported;
	}

	/**
	 * Sorts the packages by dependency through EMFPackageUtil, then moves the package that
	 * isLinksPackage matches to the end. Example: a sorted array [A, links, B] becomes [A, B,
	 * links].
	 */
	private List<EPackage> sortPackages(Collection<EPackage> packagesToExport) {
		EPackage[] sorted = EMFPackageUtil.INSTANCE.asDependencySortedArray(packagesToExport.toArray(new EPackage[packagesToExport.size()]), true);
        List<EPackage> sortedPackages = new ArrayList<EPackage>(sorted.length);
        EPackage linksPackage = null;
        for (EPackage ePackage : sorted) {
            if (!isLinksPackage(ePackage)) {
                sortedPackages.add(ePackage);
            } else {
                linksPackage = ePackage;
            }
        }
        if (linksPackage != null) {
            sortedPackages.add(linksPackage);
        }
        return sortedPackages;
    }

    private boolean isLinksPackage(EPackage ePackage) {
        return ePackage.getNsURI().equals("com.ibm.team.links");
    }

	/**
	 * Get project area item handles for a list of project areas
	 * 
	 * @param projectAreaItemIds
	 * @return
	 * @throws TeamRepositoryException
	 */
	private List<IItemHandle> getProjectAreasToMove(
			String[] projectAreaItemIds) throws TeamRepositoryException {
		IItemType projectAreaType = getProjectAreaItemType();
		List<IItemHandle> projectAreasToMove = new ArrayList<IItemHandle>(
				projectAreaItemIds.length);
		for (String projectAreaItemId : projectAreaItemIds) {
			UUID itemId = null;
			// Ids that are not valid UUIDs are skipped without error, so the result can be shorter
			// than the input, or empty.
			try {
				itemId = UUID.valueOf(projectAreaItemId);
			} catch (IllegalArgumentException e) {
				continue;
			}
			// Handles are created with a null state id.
			IItemHandle itemHandle = projectAreaType.createItemHandle(itemId,
					null);
			projectAreasToMove.add(itemHandle);
		}
		return projectAreasToMove;
	}

	/**
	 * Get project area item type
	 * 
	 * @return
	 */
	private IItemType getProjectAreaItemType() {
		String projectAreaClassName = "ProjectArea";
		String processNamespace = "com.ibm.team.process";
		return IItemType.IRegistry.INSTANCE.getItemType(
				projectAreaClassName, processNamespace);
	}

	private Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * The dispatcher is fetched from the internal helper service on every call rather than cached
	 * here.
	 */
	private ProjectMoveHandlerDispatcher getProjectMoveHandlerDispatcher() {
		return getInternalProjectMoveHelperService()
				.getProjectMoveHandlerDispatcher();
	}

	private IRepositoryImportService getImportService() {
		return getService(IRepositoryImportService.class);
	}

	private IOAuthConsumerService getOAuthConsumerService() {
		return getService(IOAuthConsumerService.class);
	}

	private IInternalTransactionService getInternalTransactionService() {
		return getService(IInternalTransactionService.class);
	}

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
