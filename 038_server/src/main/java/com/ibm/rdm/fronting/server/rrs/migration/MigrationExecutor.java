/*
 * Runs migration work on two bounded pipelines, one for storage-area tasks and one for
 * per-resource transformation tasks. Callers hand work to submitStorageAreaTask or submit, which
 * block on small fair queues. A dispatcher thread moves storage-area tasks into a fixed pool,
 * while a fixed set of long-lived workers pull transformation tasks straight from their queue.
 * Errors go to the supplied callback and processed resources go to the progress record.
 * setStorageAreaBarrier lets a caller wait for submitted storage-area work, and shutdown stops
 * both pipelines.
 */
package com.ibm.rdm.fronting.server.rrs.migration;

import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MigrationExecutor {

	private static final Log log = LogFactory.getLog(MigrationExecutor.class);
	
	private static final String MAX_STORAGE_AREA_TASK_CONCURRENCY_PROPERTY_NAME = "rrc.migration.concurrency.storage.area";

	private static final String MAX_TRANSFORMATION_TASK_CONCURRENCY_PROPERTY_NAME = "rrc.migration.concurrency.transformation.task";

	public interface ExecutionTask {
		boolean doTransformation() throws Exception;
		void doDelta();
		BaseMigrationCommand.MigrationResource getMigrationResource();
	}
	
	public interface StorageAreaExecutionTask {
		void doStorageArea();
	}

	public interface MigrationExecutorErrorCallback {
		void terminalError(TerminalMigrationException e);
		void softError(SoftMigrationException e, BaseMigrationCommand.MigrationResource resource);
		void recordTransformError(BaseMigrationCommand.MigrationResource resource);
		void failOnTerminalError();
	}
	
	/**
	 * Set only in the constructor from system properties, for example a transformation property of
	 * 4 gives four workers and a four-slot queue; a value that does not parse as an integer leaves
	 * 1.
	 */
	private volatile int maxStorageAreaConcurrency = 1;
	private volatile int maxTransformationTaskConcurrency = 1;
	/**
	 * Counts storage-area tasks that have finished, incremented in afterExecute whether or not
	 * they threw, and compared with storageAreaTasksSubmittedCount by setStorageAreaBarrier.
	 */
	private AtomicInteger storageAreaTasksCount = new AtomicInteger(0);
	/**
	 * Counts transformation tasks that finished with no exception.
	 */
	private AtomicInteger transformationTasksCount = new AtomicInteger(0);
	/**
	 * Incremented before a storage-area task is queued, so the barrier cannot see completions
	 * catch up while that task is still pending.
	 */
	private AtomicInteger storageAreaTasksSubmittedCount = new AtomicInteger(0);
	private final BlockingQueue<StorageAreaExecutionTask> storageAreaQueue;
	private final BlockingQueue<ExecutionTask> transformationTaskQueue;
	private final AtomicBoolean shutdown = new AtomicBoolean(false);
	private final Thread storageAreaInitialiser;
	private final ThreadPoolExecutor transformationTaskService;
	private final ThreadFactory threadFactory = RRSConcurrency.makeThreadFactory("storageAreaExecutor");
	private final ThreadPoolExecutor storageAreaExecutor;
	final MigrationExecutorErrorCallback migrationExecutorErrorCallback;

	public MigrationExecutor(final MigrationExecutorErrorCallback migrationExecutorErrorCallback, final MigrationProgressRecord migrationProgressRecord) {
		this.migrationExecutorErrorCallback = migrationExecutorErrorCallback;
		
		if (System.getProperty(MAX_STORAGE_AREA_TASK_CONCURRENCY_PROPERTY_NAME) != null) {
			try {
				this.maxStorageAreaConcurrency = Integer.parseInt(System.getProperty(MAX_STORAGE_AREA_TASK_CONCURRENCY_PROPERTY_NAME));
			} catch (NumberFormatException e) {
			}
		}
		
		if (System.getProperty(MAX_TRANSFORMATION_TASK_CONCURRENCY_PROPERTY_NAME) != null) {
			try {
				this.maxTransformationTaskConcurrency = Integer.parseInt(System.getProperty(MAX_TRANSFORMATION_TASK_CONCURRENCY_PROPERTY_NAME));
			} catch (NumberFormatException e) {
			}
		}
		
		// Fair queues whose capacity equals the configured concurrency, so offers block once that
		// many tasks are waiting, which throttles the callers.
		this.storageAreaQueue = new ArrayBlockingQueue<StorageAreaExecutionTask>(this.maxStorageAreaConcurrency, true);
		this.transformationTaskQueue = new ArrayBlockingQueue<ExecutionTask>(this.maxTransformationTaskConcurrency, true);

		// The pool's own work queue holds one slot per RRCConstants.Service value, in addition to
		// the maxStorageAreaConcurrency running threads.
		this.storageAreaExecutor = new ThreadPoolExecutor(this.maxStorageAreaConcurrency, this.maxStorageAreaConcurrency, 0L, TimeUnit.MILLISECONDS, 
				new ArrayBlockingQueue(RRCConstants.Service.values().length),
				threadFactory) {
				
				/**
				 * @see java.util.concurrent.ThreadPoolExecutor#afterExecute(java.lang.Runnable,
				 *      java.lang.Throwable)
				 */
				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
					// Counting failed tasks too lets the barrier release even after a task throws.
					storageAreaTasksCount.getAndIncrement();
					if (t != null && t instanceof TerminalMigrationException) {
						migrationExecutorErrorCallback.terminalError((TerminalMigrationException)t);
					}
				}
			};
			
		// Exactly maxTransformationTaskConcurrency long-running workers are submitted below, so
		// each one gets its own core thread.
		this.transformationTaskService = new ThreadPoolExecutor(maxTransformationTaskConcurrency, maxTransformationTaskConcurrency, 0L, TimeUnit.MILLISECONDS,
				new ArrayBlockingQueue(maxTransformationTaskConcurrency),
				RRSConcurrency.makeThreadFactory("TransformationTaskService")) {


				/**
				 * @see java.util.concurrent.ThreadPoolExecutor#afterExecute(java.lang.Runnable,
				 *      java.lang.Throwable)
				 */
				@Override
				protected void afterExecute(Runnable r, Throwable t) {
					super.afterExecute(r, t);
					if (t != null && t instanceof TerminalMigrationException) {
						migrationExecutorErrorCallback.terminalError((TerminalMigrationException)t);
					}
				}
			};
			
		
		// Dispatcher thread that blocks on storageAreaQueue and hands each task to
		// storageAreaExecutor; it ends when the shutdown flag is seen or when take is interrupted.
		this.storageAreaInitialiser = new Thread(new Runnable() {

			public void run() {
				boolean taken = false;
				while (!taken && !shutdown.get()) {
					try {
						final StorageAreaExecutionTask storageAreaExecutionTask = storageAreaQueue.take();
						storageAreaExecutor.execute(new Runnable() {
							public void run() {
								storageAreaExecutionTask.doStorageArea();
							}
						});
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		storageAreaInitialiser.start();
		
		int i = 0;
		// Starts one worker per configured slot, and each worker keeps taking tasks until shutdown
		// or interrupt.
		while (i++ < this.maxTransformationTaskConcurrency) {
			this.transformationTaskService.execute(new Runnable() {
					@SuppressWarnings("deprecation")
					public void run() {
						while (!shutdown.get()) {
						
							try {
								ExecutionTask transformationTask = transformationTaskQueue.take();
								try {
									// The delta step runs only when the transformation returns
									// true, and the counter is reached only when neither step
									// throws.
									if (transformationTask.doTransformation()) {
										transformationTask.doDelta();
									}
									transformationTasksCount.getAndIncrement();
								} catch (TerminalMigrationException e) {
									// A terminal error is reported and this worker keeps
									// draining the queue so submitters are not left blocked.
									migrationExecutorErrorCallback.terminalError(e);
								} catch (SoftMigrationException e) {
									// The failure is reported as a soft error only if the
									// resource's transform did not succeed; otherwise it is
									// recorded through recordTransformError.
									if (!transformationTask.getMigrationResource().getTransformSuccess()) {
										migrationExecutorErrorCallback.softError(e, transformationTask.getMigrationResource());
									} else {
										migrationExecutorErrorCallback.recordTransformError(transformationTask.getMigrationResource());
									}
								} catch (Exception e) {
									// Any other exception becomes a soft error in the Unknown
									// category, so one bad resource does not stop the worker.
									migrationExecutorErrorCallback.softError(new SoftMigrationException(e, SoftMigrationException.ErrorCategory.Unknown), transformationTask.getMigrationResource());
								} catch (Error e) {
									// Errors are wrapped as terminal, but the worker still keeps
									// looping.
									migrationExecutorErrorCallback.terminalError(new TerminalMigrationException(e));
								} finally {
									// Progress is reported for every task, failed or not, except
									// deferred deletes.
									if (BaseMigrationCommand.MigrationResource.Action.DEFERRED_DELETE != transformationTask.getMigrationResource().getAction()) {
										migrationProgressRecord.notifyProcessing(transformationTask.getMigrationResource());
									}
								}
							} catch (InterruptedException e) {
								return;
							}
						}
					}
			});
		}
	}

	/**
	 * Sets the flag first so the loops exit, then interrupts the dispatcher; shutdownNow
	 * interrupts workers blocked in take, which then return. Tasks still waiting in the queues are
	 * not run.
	 */
	public void shutdown() {
		this.shutdown.getAndSet(true);
		try {
			this.storageAreaInitialiser.interrupt();
		} catch (Exception e1) {
			log.error("Error shutting down", e1);
		}
		
		try {
			this.storageAreaExecutor.shutdownNow();
		} catch (Exception e) {
			log.error("Error shutting down", e);
		}
		

		try {
			this.transformationTaskService.shutdownNow();
		} catch (Exception e) {
			log.error("Error shutting down", e);
		}
	}
	
	/**
	 * Polls every 200 ms until the completed storage-area tasks reach the submitted count and at
	 * least one has finished; for example, 3 submitted and 2 done keeps waiting. The try statement
	 * is the loop body.
	 */
	public void setStorageAreaBarrier() {
		while (this.storageAreaTasksSubmittedCount.get() > this.storageAreaTasksCount.get() || this.storageAreaTasksCount.get() == 0)
			
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
	

	/**
	 * Waits up to Integer.MAX_VALUE seconds for a queue slot, so in practice it blocks until a
	 * worker takes a task; an interrupt is rethrown as an unchecked exception.
	 */
	public void submit(ExecutionTask transformationTask) {
		// Wait until there is a spare thread.
		try {
			this.transformationTaskQueue.offer(transformationTask, Integer.MAX_VALUE, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} 
	}
	
	public void submitStorageAreaTask(StorageAreaExecutionTask storageAreaTask) {
		this.storageAreaTasksSubmittedCount.getAndIncrement();
		try {
			this.storageAreaQueue.offer(storageAreaTask, Integer.MAX_VALUE, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		} finally {
			// Runs whether or not the offer completed, letting the callback act on any terminal
			// error recorded so far.
			this.migrationExecutorErrorCallback.failOnTerminalError();
		}
	}
}
