package com.ibm.rdm.repotools.internal.migration.m06;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.concurrent.RMContext;
import com.ibm.rdm.fronting.server.concurrent.RMContextData;
import com.ibm.rdm.monitoring.counter.ICounterService;
import com.ibm.rdm.monitoring.counter.TimeCounter;
import com.ibm.rdm.repotools.internal.migration.m06.model.AbstractConsumer;
import com.ibm.rdm.repotools.internal.migration.m06.model.IMigrationDAO;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.Migration06PerfMetrics;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IErrorContext;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueMessageId;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.IssueSeverity;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.Kind;
import com.ibm.rdm.repotools.internal.migration.m06.reporting.migrationissues.MigrationIssueUtils;
import com.ibm.rdm.repotools.nls.Messages;
import com.ibm.rdm.service.migration.IMigrationConfiguration;
import com.ibm.rdm.service.provider.internal.JazzContext;
import com.ibm.team.repository.common.RetryableDatabaseException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Consumes queued inputs in chunks of up to TRANSACTION_SIZE estimated size, committing each chunk in a
 * single transaction and retrying its items individually when that transaction fails with a retryable exception.
 * 
 */
public class TransactionAwareConsumer<I,O> extends AbstractConsumer<I,O> {	
	/**
	 * Shared by all consumers; transaction ids from the static transactionId counter are unique
	 * across instances, not per consumer.
	 */
	private final static Log log = LogFactory.getLog(TransactionAwareConsumer.class);
	private final AtomicInteger activeProducers;
	private final Migration06PerfMetrics migrationPerfMetrics;
	final private ITransactionService transactionService;
	final private IMigrationDAO dao;
	final private IConsumer<I> consumer;
	/**
	 * Shared static timer: every transaction run by any consumer of this class is timed under the
	 * same counter.
	 */
	private static final TimeCounter txnTimer = ((ICounterService)Activator.getInstance().getService(
			ICounterService.class)).createTimeCounter(TransactionAwareConsumer.class.getSimpleName(), 
					"txn", "txn", "transaction time");
	/**
	 * Upper bound on the summed addInput estimates of a chunk, not on its item count; a chunk is
	 * closed once the running estimate reaches or passes it.
	 */
	final int TRANSACTION_SIZE;
	final int CHUNK_INITIAL_CAPACITY;
	private final ConsumerPerformanceRecorder consumerPerfRecorder;

	public interface IConsumer<I> {
		/**
		 * Disclose the consumer's name
		 * @return the name
		 */
		String getName();
		/**
		 * Add input <code>i</code> to <code>transactionInputChunk</code> and return the transaction count.
		 * @param transactionInputChunk
		 * @param i
		 * @return the estimated transaction size added by <code>i</code>
		 */
		int addInput(List<I> transactionInputChunk, I i);
		/**
		 * Nominate this exception as retryable.
		 * @param e
		 * @return <code>true</code> if this exception is retryable
		 */
		boolean isRetryable( Throwable e );
		/**
		 * Called before the chunk is consumed in a transaction.
		 * @param transactionInputChunk
		 * @param consumerPerfRecorder 
		 */
		void preTransaction(List<I> transactionInputChunk,
				IConsumerPerformanceRecorder consumerPerfRecorder);
		/**
		 * Consume the chunk; called within a transaction.
		 * @param transactionInputChunk
		 * @param policy
		 * @param consumerPerfRecorder 
		 * @throws RetryableDatabaseException
		 */
		void consume(List<I> transactionInputChunk, IExceptionPolicy policy, IConsumerPerformanceRecorder consumerPerfRecorder)
				throws RetryableDatabaseException;
		/**
		 * These exceptions may be ignored when encountered in retries.
		 * @param input the item being retried
		 * @param e
		 * @return <code>true</code> if the exception may be ignored for this input
		 */
		boolean ignoreExceptionInRetry(I input, Exception e);
	}
	
	/**
	 * Constructor 
	 * 
	 * @param inputQueue for task data
	 * @param activeProducers the number of producers concurrently populating {@link #inputQueue}
	 * @param migrationPerfMetrics perf metrics receiving this consumer's recorder
	 * @param transformer
	 * @param dao
	 */
	public TransactionAwareConsumer (BlockingQueue<I> inputQueue,
			AtomicInteger activeProducers,
			Migration06PerfMetrics migrationPerfMetrics,
			IConsumer<I> transformer,
			IMigrationDAO dao
	) {
		super(inputQueue);
		this.activeProducers = activeProducers;
		this.migrationPerfMetrics = migrationPerfMetrics;
		this.consumer = transformer;
		this.transactionService = (ITransactionService)ServiceManager.getService(this, ITransactionService.class);
		this.dao = dao;
		
		final IMigrationConfiguration config = (IMigrationConfiguration) ServiceManager.getService(this, IMigrationConfiguration.class);
		this.TRANSACTION_SIZE = config.getDatabaseTransactionSize();
		this.CHUNK_INITIAL_CAPACITY = config.getInitialChunkCapacity();
		
		// The recorder is registered with the shared metrics at construction, so its figures are
		// reported even if call() never runs a transaction.
		consumerPerfRecorder = new ConsumerPerformanceRecorder(consumer.getName());
		migrationPerfMetrics.addAdditionalMatrix(consumerPerfRecorder);
	}
	
	@Override
	public O call() throws Exception {
		// Collect inputs into transaction-sized chunks and consume each chunk, until all producers
		// are done and the queue is empty.
		while ( true ) {
			try {
				//capture the consumer 
				IConsumer<I> consumer = this.consumer;
				// The outer loop only repeats when runAsAdmin throws an Exception; a normal return
				// of null ends call(). Errors other than Exception are rethrown and stop this
				// consumer.
				return JazzContext.runAsAdmin( new ITransactionRunnable<O>(){
					public O run() throws TeamRepositoryException {
						boolean producerDone = false;
						while ( ! producerDone) {
							try {
								long fetchInputStartTimeNanos = System.nanoTime();
								int transactionEstimate = 0;
								final List<I> transactionInputChunk = new ArrayList<I>(CHUNK_INITIAL_CAPACITY);
								// Short poll timeout so the loop rechecks the producer count often
								// while keeping a partly filled chunk waiting for only about 10ms.
								final int shortTimeout = 10;

									while ( transactionEstimate < TRANSACTION_SIZE )
									{
										try{
											final I input = inputQueue.poll( shortTimeout, TimeUnit.MILLISECONDS );
											if ( input == null ) {
												// Both checks are needed: a producer can add an item
												// between the failed poll and the count falling to
												// zero, so the queue is looked at again before
												// exiting.
												if (activeProducers.get() == 0 && inputQueue.peek() == null) {
													// Every producer, all of which are concurrently updating the queue we're taking from,
													// is done and finished.  The queue is now empty.
													log.debug( "There are no producers and the queue is empty; " +
															"consumer '" + consumer.getName() + "' will exit." );
													producerDone = true;
												}
												else { //keep polling while nothing has been collected
													// An empty chunk keeps polling; a partial chunk is
													// sent as soon as one poll times out, so items are
													// never held back waiting for a full chunk.
													if ( transactionInputChunk.isEmpty() ) {
														continue;
													}
												}
												// Reached either on exit or with a non-empty chunk;
												// in the exit case the current chunk is still
												// consumed below before the outer loop ends.
												break;
											}
											else {
												// addInput may add several items or none, so the
												// chunk size and the estimate can differ; an
												// estimate of 0 adds nothing toward
												// TRANSACTION_SIZE.
												transactionEstimate += consumer.addInput( transactionInputChunk, input );
											}
										}
										catch( InterruptedException e ) {
											// Report the interruption and keep polling
											final String msg = 
													RRSNLS.getNLS(Messages.class).migration06_transform_stateretrievefailed;
											log.error(msg, e);
											SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
											String identifier = consumer.getName() + " (time stamp " + dateFormat.format(new Date()) + ")";
											IErrorContext errorContext = MigrationIssueUtils.createErrorContextForUniqueDisplayableIdentifier(identifier, Kind.UNKNOWN);
											MigrationIssueUtils.reportError(errorContext, IssueMessageId.CONSUMER_PROCESSING_INTERRUPTED, IssueSeverity.ERROR);
											migrationPerfMetrics.captureProblem(msg, e);								
											// The interruption is reported and the same chunk
											// keeps filling; the interrupt flag is not restored,
											// so interruption never stops this consumer.
											continue;
										}
									}
								

								if ( !transactionInputChunk.isEmpty() ) {
									log.debug(
										"Transaction estimate: " + transactionEstimate +
										", transaction chunk " + transactionInputChunk.size());
									consumerPerfRecorder.addWaitTime(System.nanoTime() - fetchInputStartTimeNanos);
									// A chunk whose items all estimated 0 leaves the last block
									// size unchanged.
									if (transactionEstimate != 0)
										consumerPerfRecorder.setTxBlockSize(transactionEstimate);
									long beforePrefillNanos = System.nanoTime();
									consumer.preTransaction(transactionInputChunk, consumerPerfRecorder);
									consumerPerfRecorder.addPrefillExecutionTime(System.nanoTime() - beforePrefillNanos);
									// A TeamRepositoryException from here is reported below and
									// the loop continues with the next chunk, so that chunk's
									// items are not consumed again.
									consumeInRetryableTransaction( transactionInputChunk);
								}
							}
							catch( TeamRepositoryException e ) {
								final String msg = 
									RRSNLS.getNLS(Messages.class).migration06_transform_failed;
								log.error(msg, e);
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
								String identifier = consumer.getName() + " (time stamp " + dateFormat.format(new Date()) + ")";
								IErrorContext errorContext = MigrationIssueUtils.createErrorContextForUniqueDisplayableIdentifier(identifier, Kind.UNKNOWN);
								MigrationIssueUtils.reportError(errorContext, IssueMessageId.CONSUMER_PROCESSING_ERROR, IssueSeverity.ERROR);
								migrationPerfMetrics.captureProblem(msg, e);								
							}
						}
						consumerPerfRecorder.setConsumerTerminated();
						log.info("Consumer '" + consumer.getName() + "' completed successfully");
						return null;
					}	
				});
			}
			catch( Exception e ) {
				log.error("Consumer '" + consumer.getName() + "' exception; continuing.", e);
			}
			catch( Throwable t ) {
				log.fatal("Consumer error; abandoning.", t);
				throw t;
			}
		}
	}

	private static final int MAX_TRANSACTION_RETRIES = 5;
	
	/**
	 * Consumes the whole chunk in a single transaction.  If that fails with a retryable exception, each item
	 * is retried in its own transaction, with up to MAX_TRANSACTION_RETRIES attempts per item.
	 */
	private void consumeInRetryableTransaction (  final List<I> transactionInputChunk ) throws TeamRepositoryException {

		// Id shared by the whole-chunk attempt; per-item retries take new ids and log this one as
		// their parent.
		final long id = transactionId.incrementAndGet();
		{
			// The thread's context is captured and restored in finally so the logging context made
			// for this transaction does not leak into later work.
			final RMContext current = RMContext.capture();
			try {
					final RMContext logCtx = RMContext.create(new RMContextData(String.format("Upgrade initial txn:%d, attempt 1", id), "ADMIN"));
					logCtx.makeCurrent();
					final int itemCount = transactionInputChunk.size();
					
					try {
						log.info( String.format( "Processing all %d items in a single txn:%d", itemCount, id) );	
						// The policy passes attempt 1, so a retryable database exception is
						// rethrown from consume and triggers the per-item retry below.
						final long duration = consumeInTransaction( 
								id, transactionInputChunk,
								(final Exception exception) -> rethrow( exception, 1 )
						);
						log.info( String.format( "Processed all %d items in a single txn:%d (%dms)", itemCount, id,
								duration / 1000000) );	
					}
					catch( final RetryableDatabaseException re ) {
						log.info( 
								String.format( "txn:%d aborted with a retryable exception '%s'.  This exception may be innocuous; starting new transaction(s) for retry.",
										id, re.getMessage()), re);
						retry( transactionInputChunk, id );
					}
					catch( final Exception e ) {
						// Exceptions the consumer calls retryable get the same per-item retry; any
						// other exception is logged and propagated with none.
						if ( consumer.isRetryable(e) ) {
							log.info( String.format( "txn:%d failed with retryable %s.  Retrying.", id, e) );	
							retry( transactionInputChunk, id );
						}
						else {
							final String message = String.format( 
									"txn:%d failed with %s and zero or more of its retries were unsuccessful.", 
										id, e );
							log.error( message );						
							throw e;
						}
					}
			}
			finally {
				current.makeCurrent();
			}
		}
	}

	private void retry(final List<I> transactionInputChunk, final long id ) throws TeamRepositoryException 
	{
		final int itemCount = transactionInputChunk.size();
		int itemNumber = 1;
		
		// Short random pause (under 27ms) before retrying so concurrent consumers whose chunks
		// collided do not retry in lockstep.
		randomSleep( 1 );
		
		// Retry each item in its own transaction.
		for( final I input : transactionInputChunk ) {
			int count = 0;
			log.debug( String.format( "Processing item %d of %d.",
					itemNumber, itemCount ) );	
			
			// Each item gets up to MAX_TRANSACTION_RETRIES attempts; items before a failing one
			// stay committed, items after it are not tried.
			original_retry: while ( true ) {			
				final long nextTxnId = transactionId.incrementAndGet();
				final RMContext current = RMContext.capture();
				try {
					final RMContext rmCtx = RMContext.create(new RMContextData(String.format("Migration retry txn:%d (child of txn:%d), retry %d", nextTxnId, id, count + 1), "ADMIN"));
					rmCtx.makeCurrent();
					
					log.debug( String.format( "txn:%d(%d): Trying item %d of %d; attempt %d.",
							nextTxnId, id, itemNumber, itemCount, count + 1 ) );
					// Copied into a final local so the lambda can capture it; on attempt 5 rethrow
					// swallows retryable exceptions so the last try can commit.
					final int thisAttempt = count + 1;
					consumeInTransaction(
							nextTxnId,
							Collections.singletonList( (I)input ) ,
						(final Exception e) -> rethrow( e, thisAttempt ) );
					break original_retry;					
				}
				catch( final RetryableDatabaseException re ) {
					
					log.debug( String.format( "txn:%d(%d): Retryable exception '%s' whilst processing item %d of %d; attempt %d: %s",
							nextTxnId, id,
							re.getMessage(), itemNumber, itemCount, count + 1, input.toString() ));					
					
					// Back-off grows with the attempt: up to 27ms, 73ms, 200ms, then 250ms.
					randomSleep( count + 1 );
					++ count;
					// After the 5th retryable failure the exception propagates out of retry and of
					// consumeInRetryableTransaction.
					if ( count >= MAX_TRANSACTION_RETRIES ) {
						log.warn( String.format( "txn:%d(%d): Maximum number of retries %d has been reached.",
								nextTxnId, id, count + 1 ) );	
						throw re;
					}
				}
				catch( final Exception e ) {
					// An exception the consumer may ignore skips only this item; the loop goes on
					// to the next one.
					if ( consumer.ignoreExceptionInRetry(input, e) ) {
						log.debug( String.format( "txn:%d(%d): Non-retryable exception whilst processing item %d of %d; attempt %d.  Ignoring this consumable.",
							nextTxnId, id,
							itemNumber, itemCount, count + 1 ) );	
						break original_retry;
					}
					else {
						log.debug( String.format( "txn:%d(%d): Non-retryable exception whilst processing item %d of %d; attempt %d.",
								nextTxnId, id,
								itemNumber, itemCount, count + 1 ) );	
						throw e;
					}
				}
				finally {
					current.makeCurrent();
				}
			}
			
			log.debug( String.format( "Processed item %d of %d on attempt %d.",
					itemNumber, itemCount, count + 1 ) );	
			++ itemNumber;
		}
	}

	/**
	 * Rethrow a retryable exception so that it can be retried, unless this is the last
	 * attempt, in which case it is not rethrown.  
	 * @param e
	 * @param count the attempt number (1...n).
	 * @throws RetryableDatabaseException
	 */
	private void rethrow(final Exception e, final int count)
			throws RetryableDatabaseException {
		
		// On the last attempt no exception is rethrown, so consume carries on past the error
		// instead of aborting the transaction. Non-retryable exceptions are never rethrown here.
		if ( count >= MAX_TRANSACTION_RETRIES ) {
			// Last attempt: do not rethrow.
		}
		
		else if ( e instanceof RetryableDatabaseException )
			throw (RetryableDatabaseException)e;
	}

	/**
	 * Consumes the chunk in a single transaction and returns the consume duration in nanoseconds.
	 */
	@SneakyThrows
	private long consumeInTransaction( 
			final long tid,
			final List<I> transactionInputChunk,
			final IExceptionPolicy policy ) throws TeamRepositoryException {		
		
		// Single-element array so the anonymous runnable can hand back the measured duration.
		final long[] durationNs = new long[1];
		
		final ITransactionRunnable<Void> runnable = new ITransactionRunnable<Void>(){
			public Void run() throws TeamRepositoryException {
				final long start = System.nanoTime();
				consumer.consume( transactionInputChunk, policy, consumerPerfRecorder );
				final long end = System.nanoTime();
				// Times only consume; transaction begin and commit are outside this span, though
				// it is recorded as commit time.
				durationNs[0] = end - start;
				return null;
			}
		};
		

		// The DAO's import method picks whether the work joins a consolidated top-level import
		// transaction or runs in its own.
		if ( dao.getImportMethod() == IMigrationDAO.RepositoryImportMethod.USE_CONSOLIDATED_TRANSACTION_AT_TOP_LEVEL ) {
			try ( final TimeCounter.Run r =      txnTimer.start() ) {
				dao.<Void,TeamRepositoryException>runAsConsolidatedImportTransaction(false, runnable );
			}			
		}
		else {
			try ( final TimeCounter.Run r = txnTimer.start() ) {
				transactionService.runInTransaction( false, runnable );		
			}
		}
		
		this.consumerPerfRecorder.addCommitTime(durationNs[0]);
		
		final long ms = durationNs[0] / 1_000_000;
		// Transactions under 1ms are never passed on; when the metrics report the duration as
		// notable, the chunk's inputs are logged.
		if ( ms > 0 && migrationPerfMetrics.recordTransactionDuration( tid, ms ) ) {
			TransactionDiagnostic.record(tid, transactionInputChunk, ms);
		}

		return durationNs[0];
	}
	
	private static final Random random = new Random();
	private static final double MAX_DELAY_BETWEEN_RETRIES = 250; 
	/**
	 * Sleep a random number of milliseconds, bounded by an exponential back-off
	 * @param count
	 */
	private void randomSleep( final int count ) {
	    // Bound is min(250, 10·e^count), e.g. count 2 gives 73; nextInt needs a positive bound, so
	    // count must be at least 0.
	    final int max = (int)Math.min( MAX_DELAY_BETWEEN_RETRIES , 10 * Math.exp( count ) ); // up to 27ms, 73ms, 200ms, then 250ms
	    final int backoff_ms = random.nextInt( max ); 
	    int timeout = backoff_ms;
	    while ( true ) { 
	    	try {
	    		Thread.sleep( timeout );
	    		break;
	    	} 
	    	catch( final InterruptedException ie ) { /*retry*/ }
	    }
	}
	
	/**
	 * Static so transaction ids are unique across all consumers in the process.
	 */
	private static AtomicLong transactionId = new AtomicLong();
	
}
