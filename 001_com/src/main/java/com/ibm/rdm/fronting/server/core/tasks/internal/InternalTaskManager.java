/*
 * Runs InternalTask instances once, with a fixed delay, or at a fixed rate, and hands back futures
 * that complete when the run for a given schedule ends. A public schedule call goes through
 * scheduleInternal, which either creates a Scheduler via doSchedule or, if the task is already
 * waiting, sleeping or running, queues the new schedule on the existing Scheduler. The Scheduler
 * is submitted to a scheduled executor and wraps the task in an Executor that it submits to the
 * task executor. Executor.call runs the task and always ends in Scheduler.doEnd, which completes
 * the matching FutureStatus objects and re-arms the Scheduler while a schedule remains. The task's
 * own lock guards every state change, scheduledMap holds one current FutureStatus per task, and no
 * run is submitted until start() releases the init latch.
 */
package com.ibm.rdm.fronting.server.core.tasks.internal;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.concurrent.IWrappedExecutorService;
import com.ibm.rdm.fronting.server.concurrent.PositionAwareExecutorService;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.core.tasks.Task.State;
import com.ibm.rdm.fronting.server.core.tasks.internal.InternalTaskManager.Schedule.Type;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;

public class InternalTaskManager {
	/**
	 * Life-cycle values for Scheduler.state: a Scheduler moves from READY_TO_RUN to RUNNING when
	 * it fires, and back to READY_TO_RUN for the next timed run, or to DONE when it ends or is
	 * canceled before running.
	 */
	private static int READY_TO_RUN = 0,  RUNNING = 1, DONE=2;
	/**
	 * Shared by all managers; each Scheduler takes the next value as its sequence, so a larger
	 * number means a later-created Scheduler.
	 */
	private static AtomicInteger seq = new AtomicInteger();
	
	
	/**
	 * One submission of a task to its executor service; it reports back to its Scheduler through
	 * doEnd, and ordering follows the Scheduler's creation sequence.
	 */
	class Executor implements Callable<RDMStatus>, INameable, ICommentable, Comparable<Executor> {
		
		private final InternalTask task;
		private final ListeningExecutorService executorService;
		/**
		 * Counted down only after doEnd has run, so anyone awaiting it sees the scheduler
		 * bookkeeping already finished.
		 */
		private final CountDownLatch latch;
		private final Scheduler s;
		/**
		 * Read by doEnd to measure run length for fixed-rate delays.
		 */
		private volatile long startTime;
		public Executor(InternalTask task, ListeningExecutorService executorService, Scheduler s) {
			this.task = task;
			this.executorService = executorService;
			this.s =s;
			latch = new CountDownLatch(1);
		}
		public String toString() {
			return "Executor of "+task.toString();
			
		}
		@Override
		public int compareTo(Executor o) {
			
			// Executors therefore order by the creation order of the Schedulers that made them,
			// not by their own creation.
			return Long.valueOf(s.sequence).compareTo(Long.valueOf(o.s.sequence));
		}
		@Override
		public String getName() {
			
			return task.getName();
		}
		@Override
		public String getComment() {
			return task.getComment();
		}
		@Override
		public RDMStatus call() throws Exception {
			//set starttime and changestate first; canceling happens in lock so we should be okay
		    task.lock().lock();
			try {
				// The task lock is taken before RUNNING is set, so this state change cannot
				// interleave with a cancel or reschedule that holds the same lock.
				task.changeState(State.RUNNING);
			} finally {
				task.lock().unlock();
			}
			// Start time is taken after the state change, so the lock wait is not counted in a
			// fixed-rate run's length.
			this.startTime = now();
			RDMStatus execute = null;
			try {
				// The task runs with the monitor that doSubmit created for this run; setCanceled
				// and cancel signal cancellation through the same monitor.
				execute = (RDMStatus) task.execute(task.activeMonitor);
			} catch (OperationCanceledException e) {
				// send a canceled status to the scheduler for doEnd() 
				execute = new RDMStatus(IStatus.CANCEL,0, "Cancelled", e, "");
				return execute;
			} catch (Exception e) {
				// Ordinary exceptions become an ERROR status and are logged, and the status is
				// returned instead of thrown, so the returned future succeeds with that status.
				execute = s.doError(e);
				
				log(task, e);
				return execute;
			} catch (LinkageError e) {
				execute =s.doError(e);
				log(task,e);
				return execute;
			} catch (VirtualMachineError e) {
				// VirtualMachineError and ThreadDeath are caught ahead of the general Error
				// clause, so they are rethrown unlogged; the finally block still records an error
				// status through doEnd.
				execute =s.doError(e);
				throw e;
			} catch (ThreadDeath e) {
				execute =s.doError(e);
				throw e;
			} catch (Error e) {
				execute =s.doError(e);
				
				log(task,e);
				return execute;
			} finally {
				// Runs on every path, so scheduling state and the waiting futures are updated even
				// when the task threw.
				s.doEnd(startTime, execute, State.RUNNING);
				latch.countDown();
			}
			return execute;
						
		}
		public CountDownLatch getLatch() {
			return latch;
		}
		public ListeningExecutorService getExecutorService() {
			return executorService;
		}
	}
	
	/**
	 * Describes one requested timing: for SINGLE only value is used as the delay, while for the
	 * fixed types initialValue delays the first run and value is the delay or period after that.
	 */
	static class Schedule {
		enum Type {FIXED_DELAY, FIXED_RATE, SINGLE};
		Type type;
		//initial delay or if single run in 
		long initialValue;
		/**
		 * The delay for a single run, or the delay or period between repeated runs, in unit.
		 */
		long value;
		TimeUnit unit;
		@Override
		public String toString() {
			return "Schedule [type=" + type + ", initialValue=" + initialValue
					+ ", value=" + value + ", unit=" + unit + "]";
		}
		
		
	}
	
	/**
	 * Drives one task across its runs: it waits for an earlier Scheduler or a previous run,
	 * submits an Executor, and on each end decides whether and when it fires again.
	 */
	class Scheduler implements Callable<ListenableFuture<RDMStatus>>, Comparable<Scheduler> {
		
		private final InternalTask task;
		private final ListeningExecutorService executorService;
		/**
		 * Becomes true on any call of doCanceled; once set, doSubmit and doEnd treat the task as
		 * canceled.
		 */
		private volatile boolean canceled;
		/**
		 * The schedule now in force; cleanup sets it to null, and doEnd then no longer re-arms
		 * this Scheduler.
		 */
		private Schedule originalSchedule;
		/**
		 * A replacement schedule set by changeSchedule while a run is pending or active; doEnd
		 * swaps it in at the end of the current run.
		 */
		private Schedule nextSchedule;
		/**
		 * Holds READY_TO_RUN, RUNNING or DONE; compareAndSet on it decides whether a firing
		 * submits work or only returns waitingToRun.
		 */
		private final AtomicInteger state;
		

		/**
		 * The future of the Executor now submitted; doEnd clears it so the next firing submits
		 * afresh.
		 */
		volatile ListenableFuture<RDMStatus> activelyRunning;
		/**
		 * Delay in nanoseconds before the next firing, set by doEnd or calulateDelay.
		 */
		private long nextDelay;
		
		/**
		 * FutureStatus objects handed to callers; each is completed once the run for its schedule
		 * ends, and the rest stay queued.
		 */
		private final LinkedBlockingQueue<FutureStatus<?>> futures = Queues.newLinkedBlockingQueue();
		/**
		 * A Scheduler still registered for the task when this one was made; this one submits only
		 * after that one's run has finished.
		 */
		private final Scheduler existingScheduler;
		/**
		 * Set once with the first run's future, or with a canceled or error status, so callers
		 * that arrive before submission still get a result.
		 */
		private final SettableFuture<ListenableFuture<RDMStatus>> waitingToRun;
		/**
		 * Creation order from seq, used by compareTo.
		 */
		private final int sequence;
		public Scheduler(InternalTask task, ListeningExecutorService executorService, Schedule schedule, Scheduler existingScheduler) {
			this.task = task;
			this.executorService = executorService;
			originalSchedule = schedule;
			this.existingScheduler = existingScheduler;
			state = new AtomicInteger(InternalTaskManager.READY_TO_RUN);
			waitingToRun = SettableFuture.create();
			sequence = seq.incrementAndGet();
			
		}
		public int compareTo(Scheduler o) {
			return Integer.valueOf(sequence).compareTo(Integer.valueOf(o.sequence));
		}
		InternalTask getTask() {
			return task;
		}
		@Override
		public ListenableFuture<RDMStatus> call() {
			//if we can't justifyably submit this then we return "waitingToRun",
			//to be set by whatever previous run or canceling has initiated it
			
			//this deals woth the case when the current scheduler is canceled before it runs
			if ( !state.compareAndSet(InternalTaskManager.READY_TO_RUN,InternalTaskManager.RUNNING) ) {
				// The Scheduler is already running or was canceled, so the result is taken from
				// waitingToRun once doSubmit or setCanceled fills it.
				return Futures.dereference(waitingToRun);
			}
			
			//an earlier scheduler exists for this task; submit once it has finished
			if ( existingScheduler != null ) {
				return handleExisting();
			}
			//wait for a previous run to finish
			ListenableFuture<RDMStatus> previousRun = activelyRunning;
			if ( previousRun != null ) {
				try {
					previousRun.get();
				} catch (Exception e) {
					//ignore
				}
			}
			return doSubmit();
		}
		/**
		 * Submits at most once per firing: a non-null activelyRunning is returned unchanged rather
		 * than starting a second run.
		 */
		private ListenableFuture<RDMStatus> doSubmit() {
			if ( activelyRunning != null ) {
				return activelyRunning;
			}
			task.lock().lock();
			try {
				
				// A cancel that came before submission gets an already-done canceled future, and
				// cleanup completes the caller's futures without running the task.
				if ( canceled ) {
					RDMStatus doCanceled = doCanceled(new OperationCanceledException());
					activelyRunning = Futures.immediateFuture(doCanceled);
					cleanup(doCanceled,false, originalSchedule);
				} else {
					//wait until the task manager has been started
					Uninterruptibles.awaitUninterruptibly(init);
					// Blocks while holding the task lock until start() has counted down init; the
					// Executor and monitor are then attached to the task for getQueuePosition and
					// cancel.
					Executor executor = new Executor(task, executorService, this);
					task.executor = executor;
					//Each executor has its own monitor
					task.activeMonitor = new TaskProgressMonitor(task);
					try {
						// A rejected submission throws here; scheduleInternal requires AbortPolicy
						// for a ThreadPoolExecutor so rejection arrives as an exception, since a
						// silently dropped Executor would never reach doEnd.
						ListenableFuture<RDMStatus> future = executorService.submit(executor);
						activelyRunning = future;
					} catch (Exception e) {
						// The task's current state is passed as expected so doEnd's state check
						// passes, and waitingToRun gets the error before the later set can.
						RDMStatus error = doError(e);
						doEnd(now(),error, task.getState() );
						waitingToRun.set(Futures.immediateFuture(error));
					}
				}
				
				// SettableFuture accepts only the first value, so a repeat firing of a fixed
				// schedule leaves the first run's future in place and just logs.
				if ( !waitingToRun.set(activelyRunning) ) {
					log.debug("waitingtoRun already set");
				}
				return activelyRunning;
			} finally {
				task.lock().unlock();
			}
		}
		
		
		/**
		 * called by the internal task within a finally via the executor
		 * @param start - when the run started
		 * @param status - the status
		 * @param expectedState - the expected state of the internal task
		 */
		public void doEnd(long start, RDMStatus status, State expectedState) {
			// Holds the task lock for the whole decision, so changeSchedule, setCanceled and
			// scheduleInternal see either the old or the new schedule, never a mix.
			task.lock().lock();	
			try {
				//if I've been canceled then a new cancel status has been generated in canceled 
				//so use that
				if ( canceled || status.getSeverity() == IStatus.CANCEL ) {
					

					// A CANCEL status from the run is passed on as is; otherwise a fresh canceled
					// status replaces the finished run's result. Both paths force the task to NONE
					// and end its futures.
					if ( status.getSeverity() == IStatus.CANCEL ) {
						cleanup(status, true, originalSchedule);
					} else {
						RDMStatus doCanceled = doCanceled(new OperationCanceledException());
						cleanup(doCanceled, true, originalSchedule);
					}
					
				} else {
				
					boolean added = true;
					// Fails if something else moved the task's state while it ran; for Executor
					// runs the expected state is RUNNING.
					Preconditions.checkState(task.getState() == expectedState, "Unexpected state: "+task.getState());
					// A pending schedule from changeSchedule replaces the current one; four cases
					// follow, by the types of the old and new schedules.
					if ( nextSchedule != null && nextSchedule != originalSchedule) {
						if ( originalSchedule.type == Type.SINGLE ) {
							if ( nextSchedule.type == Type.SINGLE ) {
								Schedule o = originalSchedule;
								originalSchedule = nextSchedule;
								//setting to null indicates that
								//the schedule has been overriden
								//between startup and the end
								nextSchedule = null;
								// A single replacement fires after its own value, e.g. 2 SECONDS
								// gives 2,000,000,000 ns, and the task waits instead of sleeping.
								nextDelay = TimeUnit.NANOSECONDS.convert(originalSchedule.value, originalSchedule.unit);
								task.changeState(State.WAITING);
								setStatusAndRemoveFuture(status, status.getException(),o);
								
							} else {
								Schedule o = originalSchedule;
								originalSchedule = nextSchedule;
								nextSchedule = null;
								// The new fixed schedule's delay is counted from this run's start
								// time, so a fixed-rate period already partly used by this run is
								// shortened.
								calulateDelay(start);
								task.changeState(State.SLEEPING);
								setStatusAndRemoveFuture(status,status.getException(), o);
								
								
							}
						} else {
							//original schedule is fixed
							if ( nextSchedule.type == Type.SINGLE ) {
								Schedule o = originalSchedule;
								originalSchedule = nextSchedule;
								nextSchedule = null;
								nextDelay = TimeUnit.NANOSECONDS.convert(originalSchedule.value, originalSchedule.unit);
								task.changeState(State.WAITING);
								// Futures of a fixed schedule get no status value: they get the
								// run's exception, if any, or null.
								setStatusAndRemoveFuture(null, status.getException(), o);
							} else {
								Schedule o = originalSchedule;
								originalSchedule = nextSchedule;
								nextSchedule=null;
								calulateDelay(start);
								task.changeState(State.SLEEPING);
								setStatusAndRemoveFuture(null, status.getException(), o);
								
								
							}
						}
						// Back to READY_TO_RUN so the re-armed firing can pass the compareAndSet
						// in call.
						state.compareAndSet(InternalTaskManager.RUNNING, InternalTaskManager.READY_TO_RUN);
		
					} else {
						// With no replacement, a single schedule is finished: its futures get the
						// run's status and the Scheduler is DONE; a fixed schedule keeps its
						// existing FutureStatus, so nothing is added again.
						if ( originalSchedule.type == Type.SINGLE ) {
							setStatusAndRemoveFuture(status, status.getException(),originalSchedule);
							originalSchedule =null;
							task.changeState(State.NONE);
							state.compareAndSet(InternalTaskManager.RUNNING, InternalTaskManager.DONE);
						} else {
							//Fixed delay or fixed rate
							added = false;
							// FIXED_DELAY waits the full value; FIXED_RATE waits the period minus
							// this run's length.
							calulateDelay(start);
							task.changeState(State.SLEEPING);	
							state.compareAndSet(InternalTaskManager.RUNNING, InternalTaskManager.READY_TO_RUN);
						}
					}
					
					
					// Re-arms this Scheduler on the default scheduled executor; a null schedule
					// here means the task is done or was canceled.
					if (originalSchedule != null ) {
						ListenableScheduledFuture<?> future = defaultSchedulerExecutor.schedule(this, nextDelay, TimeUnit.NANOSECONDS);
						// Only a swapped-in schedule needs a new FutureStatus, which becomes the
						// map entry that cancel and isCancelled look up.
						if ( added ) {
							FutureStatus<Object> futureStatus = new FutureStatus<Object>(this, originalSchedule);
							futureStatus.setRunning(future);
							logAdd(task, futureStatus, originalSchedule);
							scheduledMap.put(task, futureStatus);	
							addFutureStatus(futureStatus);
						}
					
					}
				}
				
				
				//I've got the lock so no need for safe thread
				task.activeMonitor = null;
				// Per-run data is cleared under the lock; clearing activelyRunning lets the next
				// doSubmit submit instead of returning the old future.
				task.executor = null;
				task.lastStatus = status;
				activelyRunning = null;
			} finally {
				task.lock().unlock();
			}
		}
		/**
		 * Sets the status on any unaccounted futures and removes the<status, schedule> tuple from the map
		 * @param status
		 * @param throwable
		 * @param forSchedule
		 */
		private void setStatusAndRemoveFuture(RDMStatus status, Throwable throwable, Schedule forSchedule) {
			// The map entry is removed only if it belongs to this Scheduler, and only by the
			// two-argument remove, so an entry put by a newer Scheduler survives.
			FutureStatus<?> future = scheduledMap.get(task);
			if ( future != null && future.getScheduler() == this) {
				scheduledMap.remove(task, future);
				logRemoval(task, future, forSchedule, status);
			}
			// The queue is drained and refilled so that only futures for forSchedule, matched by
			// identity, are completed; the others go back in their order.
			List<FutureStatus<?>> local = Lists.newArrayList();
			futures.drainTo(local);
			for ( FutureStatus<?> futureStatus : local) {
				// A CANCEL status cancels the future; otherwise a throwable takes priority over
				// the status value.
				if ( futureStatus.getSchedule() == forSchedule ) {
					if ( status != null && status.getSeverity() == IStatus.CANCEL ) {
						//setcanceled
						futureStatus.cancel(false);
					} else {
						if ( throwable != null ) {
							futureStatus.setException(throwable);
						} else {
							futureStatus.set(status);	
						}
					
					}
				} else {
					futures.add(futureStatus);
				}
			}
			
		}
		/**
		 * Chains this Scheduler behind existingScheduler: first wait until that one has a run
		 * future, then until that run ends, then submit, returning a future that reflects this
		 * run.
		 */
		private ListenableFuture<RDMStatus> handleExisting() {
			//submit once the existing scheduler's run has finished
			if ( existingScheduler.waitingToRun != null ) {
				// A failure in the earlier Scheduler's waitingToRun is passed to this one instead
				// of submitting.
				final SettableFuture<ListenableFuture<RDMStatus>> future = SettableFuture.create();
				Futures.addCallback(existingScheduler.waitingToRun, new FutureCallback<ListenableFuture<RDMStatus>>() {
					@Override
					public void onFailure(Throwable t) {
						future.setException(t);
						
					}
	
					@Override
					public void onSuccess(ListenableFuture<RDMStatus> result) {
						//ok now wait for that result
						result.addListener(new Runnable() {
							@Override
							public void run() {
								//submit the next
								future.set(doSubmit());
								
							}
							
						}, MoreExecutors.sameThreadExecutor());
						
					}
					
				});
				// Futures.dereference flattens the nested future, so callers get the run's status
				// directly.
				return Futures.dereference(future);
			} else {
				final SettableFuture<ListenableFuture<RDMStatus>> future = SettableFuture.create();
				existingScheduler.activelyRunning.addListener(new Runnable() {

					@Override
					public void run() {
						 future.set(doSubmit());
						
					}
					
				}, MoreExecutors.sameThreadExecutor());
				
				return Futures.dereference(future);
			}
		}
		public void setCanceled(boolean canceled) {
			// Building the canceled status sets canceled even when nothing else changes, so a
			// later doSubmit or doEnd treats the task as canceled.
			task.lock().lock();
			//creating exception here!
			RDMStatus doCanceled = doCanceled(new OperationCanceledException());
			// A running task is stopped through its monitor and an interrupting cancel of the run;
			// doEnd then sees the flag and does the cleanup.
			if ( state.get() == InternalTaskManager.RUNNING ) {
				
				IProgressMonitor m = task.activeMonitor;
				if ( m instanceof TaskProgressMonitor) {
					((TaskProgressMonitor) m).setCanceled(true);
				}
				ListenableFuture<RDMStatus> run = activelyRunning;
				if ( run != null ) {
					run.cancel(true);
				}
			} else if ( state.compareAndSet(InternalTaskManager.READY_TO_RUN, InternalTaskManager.DONE) ) { 
				// Not yet fired, so this firing is retired here: the task goes to NONE only if the
				// map entry is this Scheduler's, and its futures are canceled.
				cleanup(doCanceled,false, originalSchedule);
				// With an earlier Scheduler in the chain, waitingToRun is filled only after that
				// Scheduler's run ends, which keeps results in submission order.
				if ( existingScheduler == null ) {
					waitingToRun.set(Futures.immediateFuture(doCanceled));
				} else {
					Futures.addCallback(existingScheduler.waitingToRun, new FutureCallback<ListenableFuture<RDMStatus>>() {
	
						@Override
						public void onFailure(Throwable t) {
							waitingToRun.setException(t);
							
						}
	
						@Override
						public void onSuccess(ListenableFuture<RDMStatus> result) {
							//ok now wait for that result
							
							result.addListener(new Runnable() {
								@Override
								public void run() {
									if ( !waitingToRun.set(Futures.immediateFuture(doCanceled)) ) {
										log.debug("waitingtoRun already set");
									}
									
								}
								
							}, MoreExecutors.sameThreadExecutor());
							
						}
						
					});
				}
				
			}
			task.lock().unlock();
		}
		
		
		/**
		 * Drops both schedules so doEnd will not re-arm, and completes the futures of forSchedule
		 * and of a distinct pending schedule with the given status.
		 */
		private void cleanup(RDMStatus doCanceled, boolean force, Schedule forSchedule) {
			Schedule pending = nextSchedule;
			originalSchedule = null;
			nextSchedule=null;
			// The state is reset when forced, or when this Scheduler still owns the task's map
			// entry, so a newer Scheduler's state is left alone.
			boolean changeState = force; 
			FutureStatus<?> schedulerFuture = scheduledMap.get(task);
			if ( schedulerFuture != null && schedulerFuture.getScheduler() == this) {
				changeState |= true;
			}
			if ( changeState ) {
				task.changeState(State.NONE);	
			}
			setStatusAndRemoveFuture(doCanceled, doCanceled.getException(), forSchedule);
			if ( pending != null && pending != forSchedule ) {
				setStatusAndRemoveFuture(doCanceled, doCanceled.getException(), pending);
			}
		}
		public void addFutureStatus(FutureStatus<?> result) {
			futures.add(result);
		}
		/**
		 * RRSException keeps its own error code and message; any other throwable gets code 0 and a
		 * localized generic message.
		 */
		private RDMStatus doError(Throwable e) {
			 if (e instanceof RRSException)
			 {
				 RDMStatus istatus = new RDMStatus(IStatus.ERROR,((RRSException)e).getErrorCode(), e.getMessage(),e, "Error"); //$NON-NLS-1$
				
				 return istatus;
			 }
			 else
			 {
					return new RDMStatus(IStatus.ERROR,0,RRSNLS.getNLS(ServerMessages.class).InternalTaskManager_UnexpectedException, e, "Error"); //$NON-NLS-1$
				 
			 }
		}
		/**
		 * Has the side effect of setting canceled.
		 */
		private RDMStatus doCanceled(Exception e) {
			RDMStatus cstatus = new RDMStatus(IStatus.CANCEL,0,RRSNLS.getNLS(ServerMessages.class).InternalTaskManager_InternalInterruptException,e,"Cancelled"); //$NON-NLS-1$
			canceled = true;
			return cstatus;
		}
		/** 
		 * Allow the schedule of an existing task to be updated
		 * 
		 * @param schedule
		 */
		public void changeSchedule(Schedule schedule) {
			// Futures already waiting on a pending schedule are moved to the new one, so that
			// replaced schedule never completes them.
			task.lock().lock();
			if ( nextSchedule != null ) {
				for ( FutureStatus<?> status : futures ) {
					if ( status.getSchedule() == nextSchedule ) {
						status.changeSchedule(schedule);
					} 
				}
			}
			// Only the latest pending schedule counts; doEnd applies it at the end of the current
			// run.
			nextSchedule = schedule;
			task.lock().unlock();
		}
		/**
		 * Leaves nextDelay unchanged for SINGLE; callers use it only when originalSchedule is a
		 * fixed type.
		 */
		private void calulateDelay(long start) {
			
			if (originalSchedule.type == Type.FIXED_DELAY) {
				nextDelay = TimeUnit.NANOSECONDS.convert(originalSchedule.value, originalSchedule.unit);
			} else if ( originalSchedule.type == Type.FIXED_RATE) {
				// E.g. a 10 s period after a 3 s run gives 7 s; a 12 s run gives max(0, -2 s) = 0,
				// so the next run starts at once.
				long lengthOfExecution = now() - start;
				nextDelay = Math.max(0L,   TimeUnit.NANOSECONDS.convert(originalSchedule.value, originalSchedule.unit)-lengthOfExecution);
			}
			
		}
		public boolean isCanceled() {
			return canceled;
		}
	}
	/**
	 * Fires Schedulers: the first firing of non-null scheduler-service schedules and every re-arm
	 * from doEnd.
	 */
	final ListeningScheduledExecutorService defaultSchedulerExecutor;
	final ListeningExecutorService defaultExecutor;
	final TaskMonitor taskmonitor;
	final static Log log = LogFactory.getLog(InternalTaskManager.class);
	
	/**
	 * Maps each task to the FutureStatus of its current schedule; cancel, isCancelled and the
	 * Scheduler-ownership checks read it.
	 */
	private  final ConcurrentMap<InternalTask, FutureStatus<?>> scheduledMap = Maps.newConcurrentMap();
	/**
	 * Released once by start(); doSubmit blocks on it, so nothing runs before the manager is
	 * started.
	 */
	private final CountDownLatch init;
	/**
	 * Read and written only while synchronized on scheduledMap, so doSchedule cannot register work
	 * after shutdownNow has swept the map.
	 */
	private boolean shutdown;
	/**
	 * Static, so setDebug affects every manager instance.
	 */
	static boolean DEBUG = false;
	
	public InternalTaskManager() {
		defaultSchedulerExecutor = RRSConcurrency.createScheduledExecutorService("Task-Scheduler",10,TimeUnit.SECONDS,true);
		defaultExecutor = RRSConcurrency.createUnboundedExecutorService("Task-Executor"); //$NON-NLS-1$
		taskmonitor = new TaskMonitor(this);
		init = new CountDownLatch(1);
	
	}
	
	/**
	 * Releasing the latch lets blocked and future doSubmit calls go ahead.
	 */
	public void start() {
		init.countDown();
		//the task monitor is not started in debug mode
		if ( !DEBUG) {
			taskmonitor.start();	
		}
		
	}
	
	/**
	 * Unwraps one IWrappedExecutorService layer before asking for the position; -1 means no
	 * executor is attached or the service cannot report positions.
	 */
	public int getQueuePosition(InternalTask internalTask) {
		Executor e = internalTask.executor;
		if ( e != null ) {
			ExecutorService service = e.getExecutorService();
			if (   service instanceof IWrappedExecutorService)
				service = ((IWrappedExecutorService)service).getWrappedExecutorService();
			
			if ( service instanceof PositionAwareExecutorService){
				
				return  ((PositionAwareExecutorService)service).getQueuePosition(e);
			}
		}
		return -1;
	}
	
	/**
	 * The task gets the first chance to log; only when logError returns false is the error logged
	 * here.
	 */
	static void log(InternalTask task, Throwable e)
	{
		if (!task.logError(e)) {
			Log l = LogFactory.getLog(InternalTaskManager.class);
			l.error("Uncaught exception while executing task "+task.getName(), e); //$NON-NLS-1$
		}
	}
	
	/**
	 * Schedule a single run
	 * @param internalTask
	 * @return
	 */
	public ListenableFuture <RDMStatus> schedule(InternalTask internalTask) {
		// A single run with no delay on the default executors.
		Schedule createSchedule = createSingleSchedule(0L, TimeUnit.MILLISECONDS);
		return scheduleInternal(internalTask,createSchedule, defaultExecutor, defaultSchedulerExecutor );
	}
	
	/**
	 * Schedule a single run
	 * @param internalTask
	 * @return
	 */
	public ListenableFuture<RDMStatus> schedule(InternalTask internalTask, ExecutorService taskExecutorService) {
		Schedule createSchedule = createSingleSchedule(0L, TimeUnit.MILLISECONDS);
		return scheduleInternal(internalTask,createSchedule, taskExecutorService, defaultSchedulerExecutor );
	}
	
	/**
	 * With no scheduler service, doSchedule calls the Scheduler on the calling thread; that call
	 * can block the caller until start() has been called, though the task itself still runs on
	 * taskExecutorService.
	 */
	public ListenableFuture<RDMStatus> scheduleInSameThread(InternalTask internalTask, ExecutorService taskExecutorService) {
		Schedule createSchedule = createSingleSchedule(0L, TimeUnit.MILLISECONDS);
		return scheduleInternal(internalTask,createSchedule, taskExecutorService, null);
	}
	
	/**
	 * Schedule a single run
	 * @param internalTask
	 * @param delay
	 * @param unit
	 * @return
	 */
	public ListenableFuture<RDMStatus> schedule(InternalTask internalTask,long delay, TimeUnit unit) {
		
		
		
		Schedule createSchedule = createSingleSchedule(delay, unit);
		return scheduleInternal(internalTask, createSchedule, defaultExecutor, defaultSchedulerExecutor);
	}

	
	

	/**
	 * Schedule a single run
	 * @param internalTask
	 * @param delay
	 * @param unit
	 * @param taskExecutorService 
	 * @return
	 */
	public ListenableFuture<RDMStatus> schedule(InternalTask internalTask, long delay,
			TimeUnit unit, ExecutorService taskExecutorService) {
		
		Schedule createSchedule = createSingleSchedule(delay, unit);
		return scheduleInternal(internalTask, createSchedule, taskExecutorService, defaultSchedulerExecutor);
	}

	/**
	 * initialValue is not read for SINGLE schedules, since the delay comes from value.
	 */
	private Schedule createSingleSchedule(long delay, TimeUnit unit) {
		Schedule createSchedule = new Schedule();
		//set initial to 0
		createSchedule.initialValue =0;
		createSchedule.value = delay;
		createSchedule.unit = unit;
		createSchedule.type = Type.SINGLE;
		return createSchedule;
	}
	
	/**
	 * Schedule with a fixed delay of X, between run
	 * @param internalTask
	 * @param initialDelay
	 * @param delay
	 * @param unit
	 * @return
	 */
	public ListenableFuture<?> scheduleWithFixedDelay(InternalTask internalTask, long initialDelay, long delay, TimeUnit unit) {
		
		return scheduleWithFixedDelay(internalTask, initialDelay, delay, unit, defaultExecutor);
	}
	
	/**
	 * Schedule with a fixed delay of X, between run
	 * @param internalTask
	 * @param initialDelay
	 * @param delay
	 * @param unit
	 * @param service 
	 * @return
	 */
	public ListenableFuture<?> scheduleWithFixedDelay(
			InternalTask internalTask, long initialDelay, long delay,
			TimeUnit unit, ExecutorService service) {
		
		Schedule createSchedule = new Schedule();
		createSchedule.initialValue = initialDelay;
		createSchedule.value = delay;
		createSchedule.unit = unit;
		createSchedule.type = Type.FIXED_DELAY;
		return scheduleInternal(internalTask, createSchedule, service, defaultSchedulerExecutor);
	}
	
	/**
	 * Schedule at a running rate of X.  If the task takes longer than X, 
	 * then it runs again as soon as done.
	 * 
	 * @param internalTask
	 * @param initialDelay
	 * @param period
	 * @param unit
	 * @return
	 */
	public ListenableFuture<?> scheduledAtFixedRate(InternalTask internalTask, long initialDelay, long period, TimeUnit unit) {
		
		
		return scheduledAtFixedRate(internalTask, initialDelay, period, unit, defaultExecutor);
	}
	public ListenableFuture<?> scheduledAtFixedRate(InternalTask internalTask, long initialDelay, long period, TimeUnit unit, ExecutorService service) {
		Schedule createSchedule = new Schedule();
		createSchedule.initialValue = initialDelay;
		createSchedule.value = period;
		createSchedule.unit = unit;
		createSchedule.type = Type.FIXED_RATE;
		return scheduleInternal(internalTask, createSchedule, service, defaultSchedulerExecutor);
	}
	 

	/**
	 * Checks the arguments, then under the task lock either starts a new Scheduler or attaches the
	 * schedule to the task's existing one, depending on the task's state.
	 */
	private <T> ListenableFuture<T> scheduleInternal(final InternalTask internalTask,
			final Schedule schedule, final ExecutorService taskExecutorService, final ScheduledExecutorService taskSchedulerService) {
		
		// Zero is allowed for both values; negative delays or periods are rejected before any
		// state changes.
		Preconditions.checkArgument(schedule.initialValue >=0, "Initial delay/period must be >= 0");
		Preconditions.checkArgument(schedule.value >=0, "Delay/period must be >= 0");
		Preconditions.checkNotNull(taskExecutorService, "Task Executor Service must not be null");
		// Only the rejection policy of a ThreadPoolExecutor can be checked here; other services
		// are accepted as given.
		if ( taskExecutorService instanceof ThreadPoolExecutor) {
			RejectedExecutionHandler handler = ((ThreadPoolExecutor)taskExecutorService).getRejectedExecutionHandler();
			Preconditions.checkArgument(handler instanceof ThreadPoolExecutor.AbortPolicy,	"Only abort policy supported");
		}
		internalTask.lock().lock();
		try {
			// Any Scheduler still registered for the task becomes the existing one, so a new
			// Scheduler runs only after it.
			FutureStatus<T> existingFuture = (FutureStatus<T>) scheduledMap.get(internalTask);
			Scheduler scheduler;
			
			//if the task is already sleeping, waiting or running, the schedule of the
			//existing scheduler is changed and a future for the new schedule is returned
			scheduler = existingFuture != null ? existingFuture.getScheduler(): null;
			switch ( internalTask.getState() ) {
			//create a new scheduler and submit it to the scheduler service
			case NONE:
			case COMPLETE:
				// The task leaves NONE or COMPLETE as WAITING for a single run, or SLEEPING for a
				// repeating one, before the Scheduler exists.
				if ( schedule.type == Type.SINGLE ) {
					internalTask.changeState(State.WAITING);
				} else {
					internalTask.changeState(State.SLEEPING);
				}
				return doSchedule(internalTask, schedule, taskExecutorService, scheduler, taskSchedulerService);
			
			// The task is already active, so the new schedule becomes its Scheduler's next
			// schedule.
			case SLEEPING:
			case WAITING:
			case RUNNING:
				boolean cancelationMode = false;
				if ( cancelationMode ) {
					existingFuture.cancel(false);
					scheduler.changeSchedule(schedule);
					if ( internalTask.getState() == State.NONE ) {
						if ( schedule.type == Type.SINGLE ) {
							internalTask.changeState(State.WAITING);
						} else {
							internalTask.changeState(State.SLEEPING);
						}
					}
					return doSchedule(internalTask, schedule, taskExecutorService, scheduler, taskSchedulerService);
				} else {
					// The returned FutureStatus is queued on the Scheduler and completed by doEnd
					// or cleanup when that schedule finishes.
					scheduler.changeSchedule(schedule);
					FutureStatus<T> addFutureStatus = new FutureStatus<T>(scheduler, schedule);
					scheduler.addFutureStatus(addFutureStatus);
					return addFutureStatus;
				}
				
			         
			default:
				break;
			
			
			}
			// Reached for any task state not listed above.
			return null;
		} finally {
			internalTask.lock().unlock();
		}
		
		
		
		
		
	}


	/**
	 * Registers and fires a new Scheduler, returning the FutureStatus that callers wait on.
	 */
	private <T> ListenableFuture<T> doSchedule(final InternalTask internalTask,
			final Schedule schedule, final ExecutorService service, Scheduler existing, ScheduledExecutorService taskSchedulerService) {
		// The shutdown check, map registration and submission run under the same monitor as
		// shutdownNow.
		synchronized (scheduledMap) {
			if ( shutdown ) {
				throw new RuntimeException("TaskManager has been shutdown");
			}
			ListeningExecutorService listeningService = MoreExecutors.listeningDecorator(service);
			Scheduler scheduler = new Scheduler(internalTask, listeningService, schedule, existing);
			
			//run the first task after a delay or now, here the times are different depending
			//on the type
			long delay = schedule.type == Type.SINGLE ? schedule.value : schedule.initialValue;
			// SINGLE schedules wait value before the first run; fixed schedules wait initialValue,
			// e.g. initialValue 5 and value 60 SECONDS fires first after 5 s.
			FutureStatus<T> futureStatus = new FutureStatus<T>(scheduler, schedule);
			//record this task in the map immediate
			scheduledMap.put(internalTask, futureStatus);
			logAdd(internalTask, futureStatus, schedule);
			scheduler.addFutureStatus(futureStatus);
			
			if ( internalTask.isMonitored() ) {
				taskmonitor.monitor(internalTask);
			}
			Future<?> running;
			// Without a scheduler service the delay must be 0, since the Scheduler runs right here
			// on the caller's thread.
			if ( taskSchedulerService == null ) {
				Preconditions.checkArgument(delay == 0L, "Delay must be 0");
				running = scheduler.call();
			} else {
				running= taskSchedulerService.schedule(scheduler, delay, schedule.unit);	
			}
			futureStatus.setRunning(running);
			
			return futureStatus;
		}
	}


	/**
	 * Canceling a sleeping task should cancel the schedule
	 * @param internalTask
	 */
	public boolean cancel(InternalTask internalTask) {
		// The monitor is signaled before the future is canceled, so a running task can see the
		// request even if it ignores the interrupt.
		internalTask.lock().lock();
		try {
			//if task is running then request its cancellation
			if ( internalTask.activeMonitor != null ) {
				internalTask.activeMonitor.setCanceled(true);
			}
			// Returns false when the task has no registered schedule; otherwise the result is that
			// of canceling with interrupt.
			Future<?> future = scheduledMap.get(internalTask);
			
			if ( future == null )
				return false;
			return future.cancel(true);
		} finally {
			internalTask.lock().unlock();
		}
		
		
	}
	
	/**
	 * After shutdown is set, doSchedule throws, and every registered future is canceled before the
	 * scheduler executor stops.
	 */
	public void shutdownNow() {
		synchronized (scheduledMap) {
			shutdown = true;
			for ( Map.Entry<InternalTask, FutureStatus<?>> e : scheduledMap.entrySet() ) {
				e.getValue().cancel(true);
			}
			defaultSchedulerExecutor.shutdownNow();
		}
		
	}


	/**
	 * Reports false when no schedule is registered for the task.
	 */
	public boolean isCancelled(InternalTask internalTask) {
		internalTask.lock().lock();
		try {
			Future<?> future = scheduledMap.get(internalTask);
			
			if ( future == null )
				return false;
			return future.isCancelled();
		} finally {
			internalTask.lock().unlock();
		}
	}

	

	public ListeningExecutorService getDefaultExecutor() {
		return defaultExecutor;
	}
	
	/**
	 * Fixed at class load, so now() gives small nanosecond offsets; only differences between them
	 * are used.
	 */
	private static final long ORIGIN = System.nanoTime();
	
	final long now() {
		return System.nanoTime() - ORIGIN;
	}


	/**
	 * Enabling debug starts the manager and stops the task monitor; since DEBUG is static, start()
	 * then skips the monitor for all instances.
	 */
	public void setDebug(boolean debug) {
		DEBUG = debug;
		if ( debug ) {
			start();
			taskmonitor.stop();	
		}
		
	}
	/**
	 * The identity hash tells FutureStatus instances apart in the log, so an add can be matched
	 * with its removal.
	 */
	private void logAdd(InternalTask task, FutureStatus<?> future, Schedule forSchedule) {
		if ( log.isDebugEnabled() ) {
			log.debug(String.format("Added '%s', FutureStatus '%s', Schedule '%s'", task, System.identityHashCode(future), forSchedule));
		}
	}


	private void logRemoval(InternalTask task, FutureStatus<?> future, Schedule forSchedule, RDMStatus status) {
		if ( log.isDebugEnabled() ) {
			log.debug(String.format("Removed '%s', FutureStatus '%s', Schedule '%s', status '%s'", task, System.identityHashCode(future), forSchedule, status));
		}
		
	}
	
	
}
