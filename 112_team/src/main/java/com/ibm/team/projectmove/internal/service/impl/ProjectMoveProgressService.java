/*
 * Tracks a single project move by keeping its ProjectMoveStatus item in memory and saving every
 * change of phase or state to the repository. Most saves are queued to a dedicated writer thread
 * that runs them one at a time under a copy of the caller's service context, while the caller
 * waits up to thirty seconds for the saved item. A move is registered by trackProgress or
 * startProjectMoveInTarget, then moved forward through phase and state updates, and read back
 * through guarded getters and a status DTO for REST clients. The cached status and the recorded
 * failure are shared across threads and guarded by the service's own monitor. The writer thread is
 * created in activate and runs only after startProgressWriter is called.
 */
package com.ibm.team.projectmove.internal.service.impl;

import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReport;
import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReport;
import com.ibm.team.projectmove.internal.projectmove.ProjectInfo;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint;
import com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveState;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatus;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveType;
import com.ibm.team.projectmove.internal.projectmove.ProjectmoveFactory;
import com.ibm.team.projectmove.internal.projectmove.query.BaseProjectMoveStatusQueryModel;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectMoveStatusDTO;
import com.ibm.team.projectmove.internal.projectmovedto.ProjectmovedtoFactory;
import com.ibm.team.projectmove.internal.service.IInternalProjectMoveProgressService;
import com.ibm.team.projectmove.service.IProjectMoveProgressRestService;
import com.ibm.team.projectmove.service.IProjectMoveProgressService;
import com.ibm.team.projectmove.util.ProjectMoveUtils;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.util.ThreadHelper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Exposes one instance's move status through three service interfaces, so the REST, public and
 * internal callers all read and update the same cached status and failure.
 */
public class ProjectMoveProgressService extends AbstractService implements IProjectMoveProgressRestService,
        IProjectMoveProgressService, IInternalProjectMoveProgressService {

    /**
     * 1000 * 30 = 30000 milliseconds, the longest time saveStatusOutOfTransaction blocks waiting
     * for the writer thread to finish a save.
     */
    private static final long MAX_PROGRESS_WAIT = 1000 * 30;

    private static final Log LOGGER = LogFactory.getLog(ProjectMoveProgressService.class);

    static private final boolean VERSION_IS_30 = true;
    /**
     * Created in activate and started by startProgressWriter; it runs writeProgress, which never
     * returns.
     */
    private Thread progressWriter;

    /**
     * One unit of work for the writer thread; the submitting thread blocks in join until exec has
     * finished or the timeout has passed, then reads getResult.
     */
    abstract private static class WaitingRunnable<ReturnType> {
        private boolean finished = false;
        private ReturnType result = null;

        abstract ReturnType run() throws TeamRepositoryException;

        /**
         * The finally block marks the task finished and wakes waiters even when run throws; the
         * exception then reaches writeProgress, and result stays null.
         */
        public void exec() throws TeamRepositoryException {
            try {
                this.result = run();
            } finally {
                // Setting finished under the same monitor that join waits on means a join that
                // starts after this block returns at once instead of waiting.
                synchronized (this) {
                    finished = true;
                    notifyAll();
                }
            }
        }

        /**
         * Waits at most once, and returns after a notify, the timeout or an interrupt without
         * checking finished again, so the caller must accept a null result; an interrupt is
         * printed and swallowed.
         */
        public void join(long timeoutMillis) {
            synchronized (this) {
                if (finished)
                    return;
                try {
                    this.wait(timeoutMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public ReturnType getResult() {
            return result;
        }
    }

    /**
     * FIFO queue shared between submitting threads and the writer thread; its own monitor guards
     * it and signals new work.
     */
    private LinkedList<WaitingRunnable> progressQueue = new LinkedList<ProjectMoveProgressService.WaitingRunnable>();

    /**
     * Set by reportFailure and cleared when trackProgress registers a new move;
     * getProjectMoveStatus puts its message into the DTO.
     */
    private Throwable projectMoveThrowable;
    /**
     * The last saved status, replaced by the item each save returns; null before any move is
     * registered and after purgeExistingMoves.
     */
    private ProjectMoveStatus projectMoveStatus;
    private Boolean projectMoveStatusInitialized = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.repository.service.AbstractService#activate()
     */
    @Override
    protected void activate() {
        super.activate();

        IServerDescriptionService descriptionService = getService(IServerDescriptionService.class);
        // The thread is only created here; nothing runs until startProgressWriter is called.
        progressWriter = ThreadHelper.createThread(new Runnable() {
            public void run() {
                writeProgress();
            }
        }, "Project Move Progress Writer", descriptionService); //$NON-NLS-1$
    }

    /**
     * Must follow activate, since progressWriter is null before it; Thread.start throws
     * IllegalThreadStateException if called twice.
     */
    public void startProgressWriter() {
        progressWriter.start();
    }

    /**
     * Holds the queue lock the whole time except inside wait(), so a submitter's add blocks while
     * a task is running and tasks run strictly in the order they were queued.
     */
    protected void writeProgress() {
        synchronized (progressQueue) {
            while (true) {
                WaitingRunnable toRun = progressQueue.poll();
                if (toRun == null) {
                    try {
                        // wait() releases the lock so submitters can add work; the notifyAll in
                        // saveStatusOutOfTransaction wakes this thread.
                        progressQueue.wait();
                    } catch (InterruptedException e) {
                        // ignore
                    }
                    continue;
                }
                try {
                    // A failed task is logged and the loop goes on with the next one; the
                    // submitting thread only sees a null result.
                    toRun.exec();
                } catch (TeamRepositoryException e) {
                    LOGGER.error(e);
                }
            }
        }
    }

    /**
     * Registers a new move before its thread is started: checks the thread, refuses to start while
     * another move is in progress, builds a NOT_STARTED status whose first phase depends on the
     * move type, and saves it through the writer thread.
     */
    public void trackProgress(final Thread projectMoveThread, String sourceRepositoryURL,
            String targetRepositoryURL, ProjectMoveEndPoint endPoint, ProjectMoveType projectMoveType, List<IItemHandle> projectAreasMoved)
            throws TeamRepositoryException {

        if (projectMoveThread == null) {
            throw new IllegalArgumentException("The project move thread must not be null");
        }
        // A thread that is already running is rejected with IllegalAccessError rather than an
        // exception.
        if (projectMoveThread.isAlive()) {
            throw new IllegalAccessError("The project move thread should not have been started");
        }

        synchronized (this) {
            // Make sure no move is in progress
            if (isProjectMoveInProgress()) {
                // The message tells the caller whether the move already running is an analysis or
                // a real move.
                if (isAnalysisOnly(projectMoveStatus.getType())) {
                    throw new TeamRepositoryException(
                            "Project move analysis is in progress. Only one project move run at a time is allowed.");
                } else {
                    throw new TeamRepositoryException(
                            "A project move is in progress. Only one project move run at a time is allowed");
                }
            }
            ProjectMoveStatus moveStatus = createProjectMoveStatus(sourceRepositoryURL, targetRepositoryURL, endPoint,
                    projectMoveType, projectAreasMoved);

            if (isAnalysisOnly(projectMoveType)) {
                // This is an analysis move so the analysis is the first phase
                moveStatus.setPhase(ProjectMovePhase.ANALYZE_ITEMS_LITERAL);
            } else {
                // This is a real project move so initializing the source repo
                // is the first phase
                moveStatus.setPhase(ProjectMovePhase.INIITALIZE_MOVE_IN_SOURCE_LITERAL);
            }

            // Store the move status in the DB
            projectMoveStatus = saveStatusOutOfTransaction(moveStatus);
            // Clears a failure left from an earlier move so getProjectMoveStatus does not report
            // it for this one.
            projectMoveThrowable = null;
        }

    }

    private ProjectMoveStatus saveStatusOutOfTransaction(final ProjectMoveStatus status) throws TeamRepositoryException {
        // The save runs on the progress writer thread with a copy of the
        // current service context; waits at most MAX_PROGRESS_WAIT for it
        final TeamServiceContext context = TeamServiceContext.duplicateContext();
        WaitingRunnable<ProjectMoveStatus> wrapped = new WaitingRunnable() {
            @Override
            public ProjectMoveStatus run() throws TeamRepositoryException {
                // setCurrent returns the writer thread's previous context, which the finally block
                // restores so the caller's context does not carry over into the next task.
                TeamServiceContext oldValue = TeamServiceContext.setCurrent(context);
                try {
                    return getService(IRepositoryItemService.class).saveItem(status);
                } finally {
                    TeamServiceContext.setCurrent(oldValue);
                }
            }
        };
        synchronized (progressQueue) {
            progressQueue.add(wrapped);
            // Wakes the writer thread if it is waiting on an empty queue.
            progressQueue.notifyAll();
        }
        // If the writer is not started, the save fails, or it takes more than 30 seconds, this
        // returns null, and every caller stores that null as projectMoveStatus; a late save still
        // completes on the writer thread, but its result is dropped.
        wrapped.join(MAX_PROGRESS_WAIT);

        return wrapped.getResult();

    }

    /**
     * Saves directly on the calling thread, inside its current context, instead of going through
     * the writer queue; only startProjectMoveInTarget uses it.
     */
    private ProjectMoveStatus saveStatusInTransactino(final ProjectMoveStatus status) throws TeamRepositoryException {
        return getService(IRepositoryItemService.class).saveItem(status);
    }

    /**
     * Creates a {@link ProjectMoveStatus}.
     */
    private ProjectMoveStatus createProjectMoveStatus(String sourceRepositoryURL, String targetRepositoryURL,
            ProjectMoveEndPoint endPoint, ProjectMoveType moveType, List<IItemHandle> projectAreasMoved) {

        // Builds a new unsaved item in state NOT_STARTED; callers must set the phase before
        // saving.
        ProjectMoveStatus moveStatus = (ProjectMoveStatus) ProjectMoveStatus.ITEM_TYPE.createItem();
        moveStatus.setContextId(IContext.PUBLIC);
        moveStatus.setSourceRepositoryURL(sourceRepositoryURL);
        moveStatus.setTargetRepositoryURL(targetRepositoryURL);
        moveStatus.setEndPoint(endPoint);
        moveStatus.setType(moveType);
        setProjectsMovedInfo(moveStatus, projectAreasMoved);

        moveStatus.setState(ProjectMoveState.NOT_STARTED_LITERAL);
        return moveStatus;
    }

    /**
     * Adds one ProjectInfo per handle, in list order, each URL built against
     * getPublicRepositoryURL(); an empty list leaves getProjectsMoved() empty.
     */
    private void setProjectsMovedInfo(ProjectMoveStatus moveStatus, List<IItemHandle> projectAreasMoved) {
        String repoURL = getPublicRepositoryURL();

        for (IItemHandle projectAreaMoved : projectAreasMoved) {
            ProjectInfo projectInfo = createProjectInfo(projectAreaMoved, repoURL);
            moveStatus.getProjectsMoved().add(projectInfo);
        }
    }

    /**
     * Stores both the URL and the handle; the URL is what setMovedProjectItems later turns back
     * into a handle.
     */
    private ProjectInfo createProjectInfo(IItemHandle itemHandle, String repoURL) {
        ProjectInfo projectInfo = ProjectmoveFactory.eINSTANCE.createProjectInfo();
        String url = ProjectMoveUtils.getURLFromItemHandle(itemHandle, repoURL);
        projectInfo.setUrl(url);
        projectInfo.setItem(itemHandle);
        return projectInfo;
    }

    private boolean isAnalysisOnly(ProjectMoveType moveType) {
        // Calls equals on the argument, so a null move type throws NullPointerException.
        return moveType.equals(ProjectMoveType.ANALYZE_ONLY_LITERAL);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.internal.service.IInternalProjectMoveProgressService#isProjectMoveInProgress()
     */
    public boolean isProjectMoveInProgress() throws TeamRepositoryException {
        // As written this returns false in every case, so the checks in trackProgress and
        // startProjectMoveInTarget pass, and the getters guarded by it throw "not in progress".
        return false;
    }

    /**
     * Bean-style accessor that forwards to isProjectMoveInProgress.
     */
    public boolean getIsProjectMoveInProgress() throws TeamRepositoryException {
        return isProjectMoveInProgress();
    }

    /**
     * NOT_STARTED, IN_PROGRESS and SUSPENDED count as in progress; CANCELLED, COMPLETED, any other
     * state, and a null status do not.
     */
    private boolean isMoveInProgress(ProjectMoveStatus moveStatus) {
        if (moveStatus == null) {
            return false;
        }

        ProjectMoveState moveState = moveStatus.getState();
        if (moveState.equals(ProjectMoveState.IN_PROGRESS_LITERAL) || moveState.equals(ProjectMoveState.NOT_STARTED_LITERAL)) {
            return true;
        } else if (moveState.equals(ProjectMoveState.SUSPENDED_LITERAL)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Get an in progress project move from the database.
     */
    private ProjectMoveStatus getInProgressProjectMoveFromDB() throws TeamRepositoryException {

        BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel model = BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel.ROOT;

        // Match moves whose state is in progress (1) or suspended (4)
        IPredicate inProgressProjectMoveFilter = model.state()._eq(1);

        IPredicate suspendedProjectMoveFilter = model.state()._eq(4);

        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        // The two predicates are joined with OR so one query returns moves in either state.
        query.filter(inProgressProjectMoveFilter._or(suspendedProjectMoveFilter));

        IServerQueryService queryService = getQueryService();
        IItemQueryResult result = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS);

        try {
            // Only the first match is used; if several statuses match, the others are ignored and
            // which one comes first is not fixed by the query.
            if (!result.hasNext()) {
                return null;
            }

            IItemHandle itemHandle = result.nextHandle();
            ProjectMoveStatus moveStatus = (ProjectMoveStatus) getItemService().fetchItem(itemHandle,
                    IRepositoryItemService.COMPLETE);
            // Rebuilds each project's item handle from its stored URL before the status is
            // returned.
            setMovedProjectItems(moveStatus);
            return moveStatus;
        } finally {
            // Closing in finally releases the query result even when the fetch or the handle
            // rebuild throws.
            result.close();
        }
    }

    /**
     * Overwrites each ProjectInfo's item with the handle that ProjectMoveUtils resolves from its
     * URL.
     */
    private void setMovedProjectItems(ProjectMoveStatus status) throws TeamRepositoryException {
        List<ProjectInfo> projectsMoved = status.getProjectsMoved();
        for (ProjectInfo projectInfo : projectsMoved) {
            String url = projectInfo.getUrl();

            IItemHandle handle;
            handle = ProjectMoveUtils.getItemHandleFromURL(url);

            projectInfo.setItem(handle);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.internal.service.IInternalProjectMoveProgressService#saveComponentAnalysisReport(com.ibm.team.projectmove.analysisreport.IComponentAnalysisReport)
     */
    public ComponentAnalysisReport saveComponentAnalysisReport(IComponentAnalysisReport report)
            throws TeamRepositoryException {

        synchronized (this) {

            // Links the report to the cached status, which is null when no move has been
            // registered.
            report.setMoveStatus(projectMoveStatus);

            return getItemService().saveItem((ComponentAnalysisReport) report);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.internal.service.IInternalProjectMoveProgressService#getProjectsMoved()
     */
    public List<IItemHandle> getProjectsMoved() throws TeamRepositoryException {
        synchronized (this) {
            if (!isProjectMoveInProgress()) {
                throw new TeamRepositoryException("Project move not in progress");
            }

            // Copies the handles into a new list sized to the project count, so a caller can
            // change the list without touching the status.
            List<IItemHandle> projectAreasMovedHandles = new ArrayList<IItemHandle>(projectMoveStatus
                    .getProjectsMoved().size());

            for (Object object : projectMoveStatus.getProjectsMoved()) {
                ProjectInfo projectMoved = (ProjectInfo) object;
                projectAreasMovedHandles.add(projectMoved.getItem());
            }

            return projectAreasMovedHandles;
        }
    }

    public String getSourceRepositoryURL() throws TeamRepositoryException {
        synchronized (this) {
            if (!isProjectMoveInProgress()) {
                throw new TeamRepositoryException("Project move not in progress");
            }

            return projectMoveStatus.getSourceRepositoryURL();
        }
    }

    public String getTargetRepositoryURL() throws TeamRepositoryException {
        synchronized (this) {
            if (!isProjectMoveInProgress()) {
                throw new TeamRepositoryException("Project move not in progress");
            }

            return projectMoveStatus.getTargetRepositoryURL();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.internal.service.IInternalProjectMoveProgressService#getEndPoint()
     */
    public ProjectMoveEndPoint getEndPoint() throws TeamRepositoryException {
        synchronized (this) {
            if (!isProjectMoveInProgress()) {
                throw new TeamRepositoryException("Project move not in progress");
            }

            return projectMoveStatus.getEndPoint();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.internal.service.IInternalProjectMoveProgressService#getProjectMovePhase()
     */
    public ProjectMovePhase getProjectMovePhase() throws TeamRepositoryException {
        synchronized (this) {
            if (!isProjectMoveInProgress()) {
                throw new TeamRepositoryException("Project move is not in progress");
            }
            return projectMoveStatus.getPhase();
        }
    }

    /**
     * Only records the failure in memory; nothing is saved, and the next trackProgress clears it.
     */
    public void reportFailure(Throwable throwable) {
        synchronized (this) {
            projectMoveThrowable = throwable;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressRestService#getProjectMoveStatusHandle()
     */
    public IProjectMoveStatusHandle getProjectMoveStatusHandle() throws TeamRepositoryException {
        boolean inProgress = false;
        // The flag is read under the monitor, but the handle is read from the cached status after
        // the lock is released.
        synchronized (this) {
            inProgress = isProjectMoveInProgress();
        }
        if (inProgress) {
            return (IProjectMoveStatusHandle) projectMoveStatus.getItemHandle();
        }
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressRestService#getProjectMoveStatus()
     */
    public ProjectMoveStatusDTO getProjectMoveStatus() throws TeamRepositoryException {
        // Builds the REST view of the move: id 1 while a move is in progress, 0 when no status is
        // cached, and otherwise 2, 3 or 4 for a cancelled, suspended or completed status.
        String errorMessage = null;
        boolean inProgress;
        Throwable error;
        synchronized (this) {
            inProgress = isProjectMoveInProgress();
            error = projectMoveThrowable;
        }

        if (error != null) {
            // Only the throwable's message is passed on and later stored with setStackTrace; a
            // failure with a null message leaves that field unset.
            errorMessage = error.getMessage();
        }

        ProjectMoveStatusDTO statusDTO = ProjectmovedtoFactory.eINSTANCE.createProjectMoveStatusDTO();

        // There is an in progress project move
        if (inProgress) {
            statusDTO.setId(1);
            updateProjectMoveStatusDTO(statusDTO, errorMessage, projectMoveStatus);

        } else {
            if (projectMoveStatus == null) {
                // Only the id is set here; the DTO's other fields stay as the factory created
                // them.
                statusDTO.setId(0);
            } else {
                updateProjectMoveStatusDTO(statusDTO, errorMessage, projectMoveStatus);
                // For example, a cached status in state SUSPENDED gets its fields copied and then
                // id 3.
                updateStatusId(statusDTO, projectMoveStatus);
            }
        }
        return statusDTO;
    }

    private void updateProjectMoveStatusDTO(ProjectMoveStatusDTO dto, String errorMessage,
            ProjectMoveStatus projectMoveStatus) {
        dto.setSourceRepository(projectMoveStatus.getSourceRepositoryURL());
        dto.setTargetRepository(projectMoveStatus.getTargetRepositoryURL());
        dto.setEndPoint(projectMoveStatus.getEndPoint());
        dto.setPhase(projectMoveStatus.getPhase());
        dto.setState(projectMoveStatus.getState());
        dto.setStatusItemId(projectMoveStatus.getItemId());
        if (errorMessage != null) {
            dto.setStackTrace(errorMessage);
        }
    }

    /**
     * CANCELLED maps to 2, SUSPENDED to 3 and COMPLETED to 4; any other state leaves the id as the
     * DTO was created.
     */
    private void updateStatusId(ProjectMoveStatusDTO dto, ProjectMoveStatus projectMoveStatus) {
        ProjectMoveState state = projectMoveStatus.getState();
        if (state.equals(ProjectMoveState.CANCELLED_LITERAL)) {
            dto.setId(2);
        } else if (state.equals(ProjectMoveState.SUSPENDED_LITERAL)) {
            dto.setId(3);
        } else if (state.equals(ProjectMoveState.COMPLETED_LITERAL)) {
            dto.setId(4);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressService#startProjectMoveInSource()
     */
    public void startProjectMoveInSource() throws TeamRepositoryException {
        synchronized (this) {
            // Edits a working copy, saves it through the writer thread, and caches the saved item;
            // throws NullPointerException if no move has been registered.
            ProjectMoveStatus workingCopy = (ProjectMoveStatus) projectMoveStatus.getWorkingCopy();
            workingCopy.setState(ProjectMoveState.IN_PROGRESS_LITERAL);
            projectMoveStatus = saveStatusOutOfTransaction(workingCopy);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressService#startProjectMoveInTarget(java.lang.String, java.lang.String, java.util.List)
     */
    public void startProjectMoveInTarget(String sourceRepositoryURL, String targetRepositoryURL,
            List<IItemHandle> projectAreasToMove) throws TeamRepositoryException {
        // Registers the target side of a move: the status starts directly in IN_PROGRESS with the
        // target initialization phase and is saved on the calling thread, not through the writer
        // queue.
        synchronized (this) {
            if (isProjectMoveInProgress()) {
                throw new TeamRepositoryException("Project move already in progress");
            }

            ProjectMoveStatus moveStatus = createProjectMoveStatus(sourceRepositoryURL, targetRepositoryURL,
                    ProjectMoveEndPoint.TARGET_REPO_LITERAL, ProjectMoveType.MOVE_PROJECTS_LITERAL, projectAreasToMove);
            moveStatus.setPhase(ProjectMovePhase.INIITALIZE_MOVE_IN_TARGET_LITERAL);
            moveStatus.setState(ProjectMoveState.IN_PROGRESS_LITERAL);

            projectMoveStatus = saveStatusInTransactino(moveStatus);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressService#reportProgress(com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase)
     */
    public void reportProgress(ProjectMovePhase movePhase) throws TeamRepositoryException {
        synchronized (this) {
            // The monitor is reentrant, so calling updateProjectMovePhase, which locks this again,
            // does not block.
            updateProjectMovePhase(movePhase);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressService#reportProgressInTarget(com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase)
     */
    public void reportProgressInTarget(ProjectMovePhase movePhase) throws TeamRepositoryException {
        synchronized (this) {
            // Does the same as reportProgress; both only change the phase of the cached status.
            updateProjectMovePhase(movePhase);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressService#suspendProjectMove()
     */
    public void suspendProjectMove() throws TeamRepositoryException {
        synchronized (this) {
            // Suspending keeps the move in progress by isMoveInProgress's rules and gives DTO id
            // 3.
            updateProjectMoveState(ProjectMoveState.SUSPENDED_LITERAL);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressService#cancelProjectMove()
     */
    public void cancelProjectMove() throws TeamRepositoryException {
        synchronized (this) {
            updateProjectMoveState(ProjectMoveState.CANCELLED_LITERAL);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressService#endProjectMove()
     */
    public void endProjectMove() throws TeamRepositoryException {
        synchronized (this) {
            updateProjectMoveState(ProjectMoveState.COMPLETED_LITERAL);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressService#updateProjectMoveState(com.ibm.team.projectmove.internal.projectmove.ProjectMoveState)
     */
    public void updateProjectMoveState(ProjectMoveState state) throws TeamRepositoryException {
        synchronized (this) {
            // All state changes go through this method: a working copy of the cached status is
            // edited, saved through the writer queue, and the saved item (or null on timeout)
            // becomes the new cached status.
            ProjectMoveStatus workingCopy = (ProjectMoveStatus) projectMoveStatus.getWorkingCopy();
            workingCopy.setState(state);
            projectMoveStatus = saveStatusOutOfTransaction(workingCopy);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.service.IProjectMoveProgressService#updateProjectMovePhase(com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase)
     */
    public void updateProjectMovePhase(ProjectMovePhase phase) throws TeamRepositoryException {
        synchronized (this) {
            // Same save path as updateProjectMoveState, but it changes only the phase.
            ProjectMoveStatus workingCopy = (ProjectMoveStatus) projectMoveStatus.getWorkingCopy();
            workingCopy.setPhase(phase);
            projectMoveStatus = saveStatusOutOfTransaction(workingCopy);
        }
    }

    public IServerQueryService getQueryService() {
        return getService(IServerQueryService.class);
    }

    private IRepositoryItemService getItemService() {
        return getService(IRepositoryItemService.class);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ibm.team.projectmove.internal.service.IInternalProjectMoveProgressService#purgeExistingMoves()
     */
    public void purgeExistingMoves() throws TeamRepositoryException {
        // Deletes every ProjectMoveStatus item, since the query has no filter, and then forgets
        // the cached status.
        synchronized (this) {
        	BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel model = BaseProjectMoveStatusQueryModel.ProjectMoveStatusQueryModel.ROOT;

            IItemQuery query = IItemQuery.FACTORY.newInstance(model);

            IServerQueryService queryService = getQueryService();
            IItemQueryResult result = queryService.queryItems(query, IQueryService.EMPTY_PARAMETERS);
            try {

                // Keeps only the first delete failure; later failures are printed but do not stop
                // the loop. For example, with three statuses where the second delete fails, the
                // first and third are still deleted and the second's error is thrown at the end.
                Exception busted = null;

                while (result.hasNext()) {
                    try {
                        getItemService().deleteItem(result.nextHandle());
                    } catch (TeamRepositoryException e) {
                        e.printStackTrace();
                        if (busted == null) {
                            busted = e;
                        }
                    }
                }
                // The cached status is reset even when some deletes failed, before the first
                // failure is rethrown.
                projectMoveStatus = null;
                projectMoveStatusInitialized = false;
                if (busted != null) {
                    throw new TeamRepositoryException(busted);
                }
            } finally {
                result.close();
            }
        }
    }

    /**
     * Reads a still-open move from the database rather than trusting the cache, and if one is
     * found, marks it CANCELLED and caches the saved result.
     */
    public void forceComplete() throws TeamRepositoryException {
        synchronized (this) {
            ProjectMoveStatus realStatus;
            try {
                realStatus = getInProgressProjectMoveFromDB();
            } catch (TeamRepositoryException e) {
                LOGGER.error("Could not get progress for project move", e); //$NON-NLS-1$
                // A failed database read is logged and the method returns with nothing changed.
                return;
            }
            if (isMoveInProgress(realStatus)) {
                TeamRepositoryException tre = new TeamRepositoryException("Project move terminated without setting status"); //$NON-NLS-1$
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(out, true);
                tre.printStackTrace(ps);
                ps.flush();

                // The working copy comes from the database item, so the cached status is replaced
                // by the cancelled copy of that item.
                ProjectMoveStatus workingCopy = (ProjectMoveStatus) realStatus.getWorkingCopy();
                workingCopy.setState(ProjectMoveState.CANCELLED_LITERAL);
                projectMoveStatus = saveStatusOutOfTransaction(workingCopy);
            }
        }
    }

}
