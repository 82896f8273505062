package com.ibm.team.repository.service.mapping.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.AppRenameStatus;
import com.ibm.team.repository.common.model.MappingEvent;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.internal.IInternalFriendsService;
import com.ibm.team.repository.service.internal.IInternalPrimitiveTransactionService;
import com.ibm.team.repository.service.internal.IRepositoryDataMediator;
import com.ibm.team.repository.service.internal.IRepositoryRunnable;
import com.ibm.team.repository.service.internal.dto.FriendDTO;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;

/**
 * The background thread that finishes the application part of a global server rename.
 * <p>
 * It takes the mapping events nobody processes yet ({@link AppRenameStatus#NOT_STARTED_LITERAL}) by marking them
 * {@link AppRenameStatus#IN_PROGRESS_LITERAL} in one transaction; when another poller (another thread or cluster node)
 * took them first, or there is none, the state is {@link PROCESSING_STATE#NOTHING_TO_PROCESS}. Otherwise it runs
 * {@link #performPrePollingSteps()} and {@link #poll()}: a successful poll gives
 * {@link PROCESSING_STATE#SUCCESS_PROCESSING} and, when the rename is not validated, marks the taken events
 * {@link AppRenameStatus#COMPLETED_LITERAL} (a validated rename completes them when the validation is posted). A
 * failure gives {@link PROCESSING_STATE#ERROR_PROCESSING} and {@link #handleError(Throwable)}.
 * {@link #performPostPollingSteps()} runs in every case, then the latch is counted down.
 */
public abstract class ServerRenameOverallStatusPoller extends Thread {

	/**
	 * The state of the poller.
	 */
	public static enum PROCESSING_STATE {
		NOT_STARTED, PROCESSING, NOTHING_TO_PROCESS, SUCCESS_PROCESSING, ERROR_PROCESSING;
	}

	private static final Logger LOGGER = Logger.getLogger(ServerRenameOverallStatusPoller.class);

	protected final IInternalPrimitiveTransactionService transactionService;
	protected final IInternalMappingEventService mappingEventService;
	protected final IServerDescriptionService serverDescriptionService;
	protected final IInternalFriendsService friendsService;
	private final CountDownLatch latch;
	private final boolean isValidationEnabled;

	/**
	 * Volatile: run() sets the state while other threads read it through getProcessingState().
	 */
	protected volatile PROCESSING_STATE processingState = PROCESSING_STATE.NOT_STARTED;

	public ServerRenameOverallStatusPoller(IInternalPrimitiveTransactionService transactionService,
			IInternalMappingEventService mappingEventService, IServerDescriptionService serverDescriptionService,
			IInternalFriendsService friendsService, CountDownLatch latch, boolean isValidationEnabled) {
		super(ServerRenameOverallStatusPoller.class.getName());
		this.transactionService = transactionService;
		this.mappingEventService = mappingEventService;
		this.serverDescriptionService = serverDescriptionService;
		this.friendsService = friendsService;
		this.latch = latch;
		this.isValidationEnabled = isValidationEnabled;
	}

	public PROCESSING_STATE getProcessingState() {
		return processingState;
	}

	@Override
	public void run() {
		try {
			List<MappingEvent> events = takeMappingEvents();
			if (events.isEmpty()) {
				this.processingState = PROCESSING_STATE.NOTHING_TO_PROCESS;
				handleNothingToProcess();
			} else {
				this.processingState = PROCESSING_STATE.PROCESSING;
				performPrePollingSteps();
				boolean success = poll();
				// poll() can set ERROR_PROCESSING itself and still return true; the error state
				// then wins.
				if (success && this.processingState != PROCESSING_STATE.ERROR_PROCESSING) {
					// With validation enabled, the events stay IN_PROGRESS here.
					if (!this.isValidationEnabled) {
						completeMappingEvents(events);
					}
					this.processingState = PROCESSING_STATE.SUCCESS_PROCESSING;
				} else {
					this.processingState = PROCESSING_STATE.ERROR_PROCESSING;
				}
			}
		} catch (Throwable e) {
			// Catches every Throwable, so the state never stays PROCESSING.
			this.processingState = PROCESSING_STATE.ERROR_PROCESSING;
			try {
				// A failure of handleError is only logged, so the post-polling steps and the
				// countdown still run.
				handleError(e);
			} catch (Throwable e2) {
				LOGGER.error(e2.getMessage(), e2);
			}
		} finally {
			try {
				// A failure here turns even a successful run into ERROR_PROCESSING.
				performPostPollingSteps();
			} catch (Throwable e) {
				this.processingState = PROCESSING_STATE.ERROR_PROCESSING;
				LOGGER.error(e.getMessage(), e);
			} finally {
				// Counted down on every path out of run(), so threads waiting on the latch are
				// always released.
				this.latch.countDown();
			}
		}
	}

	/**
	 * Marks the mapping events that are not started as in progress.
	 *
	 * @return the events taken by this poller (empty when there are none or another poller took them first)
	 */
	private List<MappingEvent> takeMappingEvents() throws TeamRepositoryException {
		try {
			// Everything is saved in one transaction: either all not-started events are taken or
			// none are.
			return this.transactionService.runInTransaction(false, new IRepositoryRunnable<List<MappingEvent>>() {
				public List<MappingEvent> run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
					List<MappingEvent> taken = new ArrayList<MappingEvent>();
					for (MappingEvent event : mappingEventService.getMappingEvents(null)) {
						if (AppRenameStatus.NOT_STARTED_LITERAL != event.getAppRenameStatus()) {
							continue;
						}
						MappingEvent workingCopy = (MappingEvent) event.getWorkingCopy();
						workingCopy.setAppRenameStatus(AppRenameStatus.IN_PROGRESS_LITERAL);
						// The saved copies are returned; completeMappingEvents re-reads each event
						// by item id in any case.
						taken.add(mappingEventService.saveMappingEvent(workingCopy));
					}
					return taken;
				}
			});
		} catch (TeamRepositoryException e) {
			// another poller saved the events first (stale working copies): it processes them
			LOGGER.debug("Mapping events taken by another poller", e); //$NON-NLS-1$
			// Every TeamRepositoryException of the transaction ends here, so a run that hits one
			// ends as nothing to process.
			return Collections.emptyList();
		}
	}

	private void completeMappingEvents(final List<MappingEvent> events) throws TeamRepositoryException {
		this.transactionService.runInTransaction(false, new IRepositoryRunnable<Object>() {
			public Object run(IRepositoryDataMediator txMediator) throws TeamRepositoryException {
				for (MappingEvent event : events) {
					// Re-read, because the event may have changed since it was taken. Deleted or
					// already completed events are skipped.
					MappingEvent current = mappingEventService.getMappingEvent(event.getItemId());
					if (current == null || AppRenameStatus.COMPLETED_LITERAL == current.getAppRenameStatus()) {
						continue;
					}
					MappingEvent workingCopy = (MappingEvent) current.getWorkingCopy();
					workingCopy.setAppRenameStatus(AppRenameStatus.COMPLETED_LITERAL);
					mappingEventService.saveMappingEvent(workingCopy);
				}
				return null;
			}
		});
	}

	/**
	 * @return the applications registered with this server (its friends)
	 */
	protected FriendDTO[] initializeRegisteredApplications() throws TeamRepositoryException {
		try {
			FriendDTO[] friends = this.friendsService.getFriends(true);
			// Never null, so callers can loop without a check.
			return friends == null ? new FriendDTO[0] : friends;
		} catch (IOException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	/**
	 * Runs before {@link #poll()} when there are mapping events to process.
	 */
	protected abstract void performPrePollingSteps() throws TeamRepositoryException;

	/**
	 * Waits for the applications to finish their rename and finalizes it.
	 *
	 * @return true when the rename succeeded
	 */
	protected abstract boolean poll() throws TeamRepositoryException;

	/**
	 * Runs last, whatever the state.
	 */
	protected abstract void performPostPollingSteps() throws TeamRepositoryException;

	protected abstract void handleError(Throwable e) throws TeamRepositoryException;

	protected abstract void handleNothingToProcess() throws TeamRepositoryException;
}
