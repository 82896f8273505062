/*
 * Loads the rows of one resource into destination tables through prepared statements on one JDBC
 * connection, taking ResourceRow items from a shared DataStorage. call() picks the resource's
 * tables that are also in containedTMs, sorts them by execution order, runs any replace action,
 * then polls the storage until it is empty and ended or the consumer is cancelled. On the first
 * non-null row, initialize, initializeETLStorage, initializeTable and initializeAuditMap build the
 * statements, filters, column lists, key indexes and per-table audit counters. Each InRow is
 * filtered, projected onto a table's columns, checked against recent rows and passed to
 * ETLExecutionUtil while holding the instance lock, which cancel() also takes before it commits
 * and closes the connection. In batch mode, pending batches are flushed after each resource row
 * and once more at the end, and the finally block closes the statements and writes per-table audit
 * figures to the data logger.
 */
package com.ibm.rational.datacollection.etl.consumer;

import com.ibm.rational.datacollection.etl.ETLConstants;
import com.ibm.rational.datacollection.etl.exception.ETLException;
import com.ibm.rational.datacollection.etl.jdbc.ConnectionPool;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.utils.ETLExecutionUtil;
import com.ibm.rational.datacollection.etl.utils.ExceptionUtil;
import com.ibm.rational.datacollection.etl.utils.JDBCUtil;
import com.ibm.rational.datacollection.etl.utils.LoggerUtil;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.FactTableMapping;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceInfo;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * This class implements the callable interface and it is a consumer
 * for the ETL logic. A Data Producer will generate a list of InRows
 * for the resource and the Data Consumer is to run a ETL for the 
 * resource and those InRows. 
 * @see DataConsumer#rg DataConsumer.rg
 */
public class DataConsumer implements Callable<Void> {
	
	/** the executed resources */
	private AtomicLong processedResources = null;
	/** the failed resources */
	private AtomicLong failedResources = null;
	/** the inserted rows */
	private AtomicLong insertedRows = null;
	/** the updated rows */
	private AtomicLong updatedRows = null;
	
	/** the consumer logger */
	private Logger logger = null;
	
	/**
	 * Data logger fetched by the name "dccetldata" in the constructor; call() writes to it only in
	 * its finally block, one line per table mapping.
	 */
	private Logger logger_data = null;
	
	/** the resource group */
	private ResourceGroup rg = null;
	
	/** the DBType */
	private DBType type = null;
	
	/** the specific resource */
	private ResourceInfo resource = null;
	
	/** the destination database connection */
	private Connection con = null;
	
	/** the generating data index */
	private ConcurrentMap<String, AtomicInteger> indexMap = null;
	
	/**
	 * Queue shared with the producer. call() polls it with a timeout and leaves its loop only when
	 * it is both empty and ended, or when the consumer is cancelled.
	 */
	private DataStorage<ResourceRow> storage = null;
	
	/**
	 * Lookup statements added by JDBCUtil.generatePHPreparedStatement while initializeETLStorage
	 * runs. The finally block of call() closes them and sets this field to null, so an instance
	 * runs call() once.
	 */
	private Map<String, PreparedStatement> phStmtMap = null;
	
	/*
	 * The prepared statements strings.
	 */
	private Map<String, String> phPSStrMap = null;
	
	/*
	 * The insert and update prepared statement strings of the tables.
	 */
	private Map<String, String[]> tablePSStrMap = null;
	
	/**
	 * The map contains all delivery key prepared statement strings for delivery keys alias. 
	 */
	
	private Map<String, Map<String, String>> tableDeliveryPSStrMap = null;
	
	//for logging
	private Map<String, AtomicInteger> tableInRowsMap = null;
	/**
	 * Per-table update counters keyed by map URI, created by initializeAuditMap, passed to
	 * ETLExecutionUtil and read for the audit log.
	 */
	private Map<String, AtomicInteger> tableUpRowsMap = null;
	/** The map contains the query cache hit numbers. */
	private Map<String, AtomicInteger> tableQueryCacheHitMap = null;
	/** The map contains the query cache miss numbers. */
	private Map<String, AtomicInteger> tableQueryCacheMissMap = null;
	/**
	 * Per-table SQL time, filled by ETLExecutionUtil.
	 */
	private Map<String, AtomicLong> tableSQLTimeMap = null;
	/**
	 * Per-table nanoseconds that call() spends filtering, projecting and checking duplicate rows,
	 * added through DateUtil.getDurationNano.
	 */
	private Map<String, AtomicLong> tableTransformFilterTimeMap = null;
	/**
	 * Per-table transform time, filled by ETLExecutionUtil.
	 */
	private Map<String, AtomicLong> tableTransformTimeMap = null;
	/** The map contains the time spent on lookup queries. */
	private Map<String, AtomicLong> tableTransformLookUpQueryTimeMap = null;
	/** The map contains the time spent waiting for locks during lookups. */
	private Map<String, AtomicLong> tableTransformLookUpLockTimeMap = null;
	
	
	/** the total time spent waiting while locking the map */
	private Map<String, AtomicLong> tableTransformLockTimeMap = null;
	/** the time spent checking with the delivery keys map*/
	private Map<String, AtomicLong> tableTransformCheckDKTimeMap = null;
	
	/**
	 * Per-table time for the lookup statements from phStmtMap, filled by ETLExecutionUtil.
	 */
	private Map<String, AtomicLong> tableTransformPHTimeMap = null;
	/**
	 * Map URI to qualified table name, kept in insertion order so the audit lines follow
	 * initialization order. A non-null value is the sign in the finally block that audit maps
	 * exist to be logged.
	 */
	private Map<String, String> tableMapMap = null;
	/**
	 * When true, initializeTable creates the per-table Boolean[2] flags and call() flushes batches
	 * after each resource row and at the end.
	 */
	private boolean isBatch = false;
	/**
	 * Both start-time strings are passed unchanged to ETLExecutionUtil.executePreparedStatement.
	 */
	private String startTime = null;
	private String collectionStartTime = null;
	/**
	 * Written by cancel() on another thread and read by the loop without the lock. volatile makes
	 * the write visible, and it is checked again inside each synchronized block.
	 */
	protected volatile boolean isCancelled = false;
	/*
	 * The generated tables of the resource.
	 */
	private List<TableMapping> containedTMs = null;
	
	
	
	/**
	 * The Constructor of DataConsumer.
	 * @param storage {@link DataStorage}
	 * @param rg {@link ResourceGroup}
	 * @param containedTMs {@link List}<{@link TableMapping}>
	 * @param resource {@link ResourceInfo}
	 * @param con Connection
	 * @param type {@link DBType}
	 * @param indexMap {@link ConcurrentMap}
	 * @param status {@link TaskStatus}
	 * @param logger {@link Logger}
	 * @param isBatch The value indicating whether batch is used to import data.
	 * @param startTime String
	 * @param collectionStartTime String
	 */
	public DataConsumer ( DataStorage<ResourceRow> storage,
							ResourceGroup rg,
							List<TableMapping> containedTMs,
							ResourceInfo resource,
							Connection con,
							DBType type,
							ConcurrentMap<String, AtomicInteger> indexMap,
							TaskStatus status, Logger logger,boolean isBatch,String startTime, String collectionStartTime) {
		// These are stored as given. A null resource, con or containedTMs makes call() return at
		// once without polling.
		this.storage = storage;
		this.rg = rg;
		this.containedTMs = containedTMs;
		this.resource = resource;
		this.con = con;
		this.indexMap = indexMap;
		this.isBatch = isBatch ;
		this.startTime = startTime ;
		this.collectionStartTime = collectionStartTime ; 
		
		// With no status, all four shared counters stay null. call() checks the failed and
		// processed counters for null and passes the inserted and updated counters on as they are.
		if(status != null) {
			this.processedResources = status.getProcessedResources();
			this.failedResources = status.getFailedResources();
			this.insertedRows = status.getInsertedRows();
			this.updatedRows = status.getUpdatedRows();
		}
		
		
		// A null database type falls back to DB2.
		if(type == null) {
			this.type = DBType.DB2;
		} else {
			this.type = type;
		}
		
		if(logger == null) {
			this.logger = LoggerUtil.getETLLogger(DataConsumer.class.getName());
		} else {
			this.logger = logger;
		}
		// The data logger is always fetched by name, even when a consumer logger is supplied.
		this.logger_data = LoggerUtil.getETLDataLogger("dccetldata"); 
		// Created here and not in initialize, because the finally block of call() iterates it even
		// when no row ever arrived.
		phStmtMap =  new HashMap<String, PreparedStatement>();
	}
	
	/**
	 * Override the Callable interface and execute the ETL jobs by ETL Logic.
	 * @return <code>null</code>
	 * @throws Exception 
	 */
	@Override
	public Void call() throws Exception {
					    
		// Missing inputs end the call quietly, with nothing logged and nothing counted.
		if(resource == null || con == null
				|| containedTMs == null) {
			return null;
		}
		
		
		// The resource's full table list. It is used for the replace action too, not only for the
		// tables selected below.
		List<TableMapping> tempTables = resource.getTableMappings();
		if(tempTables.size() == 0) {
			logger.error(ETLMessages.getServerString("CONSUMER_ERROR_NO_TABLES",new Object[] {resource}));
			return null;
		}
		
		// tables gets the mappings this consumer owns; removedTables collects partition tables,
		// which initialize and ETLExecutionUtil handle together with their fact table.
		List<TableMapping> tables = new ArrayList<TableMapping>();
		List<TableMapping> removedTables = new ArrayList<TableMapping>();
		for (TableMapping tm : tempTables) {
			
			if (containedTMs.contains(tm)) {
				
				tables.add(tm);
				
				/* If the partition table exists, it must be removed from the list of all tables of the resource, or it will be
				   operated again after the execution of the current table, since the partition table is handled together with the current table. */
				if (tm instanceof FactTableMapping) {
					TableMapping partitionTM = ((FactTableMapping) tm).getPartitionTableMapping();
					if (partitionTM != null) {
						removedTables.add(partitionTM);
					}
				}
			}
		}
		
		// Empty when none of the resource's tables appears in containedTMs.
		if(tables.size() == 0) {
			logger.error(ETLMessages.getServerString("CONSUMER_ERROR_NO_TABLES",new Object[] {resource}));
			return null;
		}
		
		// Example: with fact table F and its partition P both contained, tables [F, P] and
		// removedTables [P] leave [F].
		if (removedTables.size() > 0)
			tables.removeAll(removedTables);
	
		//all tables are ordered by the execution order
		Collections.sort(tables, new Comparator<TableMapping>() {
			// Sorts ascending by execution order. Equal orders return 0, and Collections.sort is
			// stable, so ties keep their list order: orders 2, 1, 2 become 1, 2, 2 with the two 2s
			// in their original order.
			public int compare(TableMapping t1, TableMapping t2) {
				int result = 0;
				if (t1.getExecutionOrder() < t2.getExecutionOrder())
					result = -1;
				if (t1.getExecutionOrder() > t2.getExecutionOrder())
					result = 1;
				return result;
			}
		});
		
				
		// The thread name is read here, on the worker thread, for the audit lines written in
		// finally.
		logger.info(ETLMessages.getServerString("CONSUMER_INFO_PROCESS_BEGIN",new Object[] {resource}));
		String threadName = Thread.currentThread().getName();
		boolean isInitialized = false;
		// These per-call maps are keyed by map URI and filled by initialize on the first row.
		// tableInColumnsMap keeps recently projected rows for the duplicate check.
		Map<String, PreparedStatement[]> tablePStmtMap = new HashMap<String, PreparedStatement[]>();
		Map<String, Boolean[]> tableInsertOrUpdateMap = new HashMap<String, Boolean[]>();
		Map<String, Map<String, PreparedStatement>> tableDeliveryPStmtMap = new HashMap<String, Map<String, PreparedStatement>>();
		Map<String, List<InRow>> tableInColumnsMap = new HashMap<String, List<InRow>>();
		Map<String, List<DataFilter>> tableFiltersMap = new HashMap<String, List<DataFilter>>();
		Map<String, List<ColumnMapping>> tableColumnsMap = new HashMap<String, List<ColumnMapping>>();
		// The replace action runs before any poll, so it happens even when the storage never
		// yields a row.
		List<String> replaceTables = ModelUtil.getReplaceTablesFromList(tempTables);
		if(replaceTables != null && replaceTables.size() > 0)
			ETLExecutionUtil.executeReplaceAction(con, type, replaceTables);
		// Counts only the rows this consumer finished; processedResources is shared with other
		// consumers.
		int cProcessedResource = 0;
		
		// Milliseconds spent waiting in poll, and milliseconds from the end of poll to the end of
		// row processing.
		long sumReadTime = 0;
		long sumDeliverTime = 0;
		try {
			
			// The loop goes on while the producer has not ended, even if the queue is empty for
			// now, and ends only when it is both empty and ended, or on cancel.
			while((!isCancelled)
					&&	(!storage.isEmpty() || !storage.isEnded())) {
				long stime = System.currentTimeMillis();
				// Waits at most POLL_QUEUE_WAIT_TIMEOUT milliseconds. A null means the wait timed
				// out; the wait is added to the read time and the loop condition is checked again.
				ResourceRow resourceRow = storage.poll(ETLConstants.POLL_QUEUE_WAIT_TIMEOUT, TimeUnit.MILLISECONDS);
				long rtime = System.currentTimeMillis();
				if(resourceRow == null) {
					long dtime = System.currentTimeMillis();
					sumReadTime += rtime - stime;
					sumDeliverTime += dtime  - rtime;
					continue;
				}
				
				// Initialization waits for the first real row, so nothing is prepared when no rows
				// arrive. isInitialized also decides whether the final batch flush runs.
				if(!isInitialized) {	
					initialize(tables, tablePStmtMap, tableDeliveryPStmtMap, tableInsertOrUpdateMap, tableFiltersMap, tableColumnsMap);
					isInitialized = true;
				}
								
				List<InRow> inRows = resourceRow.getInRows();
									
				try {
					// The outer loop runs over tables in execution order, and each table takes
					// every InRow of the resource row before the next table starts.
					for(TableMapping table : tables) {
						String mapName = table.getMapURI();
						
						// The counter exists because initializeETLStorage ran initializeAuditMap
						// for each table in this list.
						AtomicLong filterTime = tableTransformFilterTimeMap.get(mapName);						
						if(isCancelled) {
							break;
						}
						
						for(InRow inRow : inRows) {
							
							if(isCancelled) {
								break;
							}
							
							long filterStartT = System.nanoTime();
									
							// A true result skips the row for this table. The filter list is null
							// when initializeTable found no filters for the table.
							boolean isFiltered = ModelUtil.isInRowFilted(rg,
									tableFiltersMap.get(mapName), inRow
											.getInColumns());
							if(isFiltered) {
								filterTime.addAndGet(DateUtil.getDurationNano(filterStartT));
								continue;
							}
							
							String tableMapURI = table.getMapURI();
							// Recent projected rows for this table. The list is emptied when it
							// reaches DEFAULT_ETL_STORAGE_SIZE, and every 100 resource rows, so
							// duplicates are caught only within that window.
							List<InRow> tableInRows = tableInColumnsMap.get(tableMapURI);
							if(tableInRows == null) {
								tableInRows = new ArrayList<InRow>();
								tableInColumnsMap.put(tableMapURI, tableInRows);
							} else if(tableInRows.size() == ETLConstants.DEFAULT_ETL_STORAGE_SIZE) {
								tableInRows.clear();
							}
							
							
							
							//generate InRow based on table mapping
							List<ColumnMapping> tableColumns = tableColumnsMap
									.get(mapName);
							// Projects the InRow onto the column list from initialize; for a fact
							// table with a partition, that is the merged list of both tables.
							InRow tableInRow = ModelUtil
									.getInColumnsFromTableMappings(tableColumns,
											inRow, rg);
							
							// Skips a row that projects to null or equals one already in the
							// window, as decided by InRow.equals; contains scans the whole list
							// for each row.
							if(tableInRow == null || tableInRows.contains(tableInRow)) {
								filterTime.addAndGet(DateUtil.getDurationNano(filterStartT));
								continue;
							}
							// The row is recorded before it is executed.
							tableInRows.add(tableInRow);
							
							Map<String, InColumn> inColumnMap = tableInRow.getInColumns();
							
							filterTime.addAndGet(DateUtil.getDurationNano(filterStartT));
																					
							if(isCancelled) {
								break;
							}
							
							try {
							// Shares the instance lock with cancel(), which commits and closes the
							// connection, so a statement never runs while the connection is being
							// closed. The check inside the lock stops further work once cancel has
							// taken it.
							synchronized(this) {
							if(isCancelled) {
								break;
							}
							// Runs the insert or update for one projected row. It gets the
							// statement, key-index and audit maps, plus the shared inserted and
							// updated counters.
							ETLExecutionUtil.executePreparedStatement(con, type, resource, table,
									inColumnMap, indexMap, tablePStmtMap,
									tableInsertOrUpdateMap, phStmtMap, tableDeliveryPStmtMap, rg,
									insertedRows, updatedRows, this.logger,tableTransformTimeMap,tableTransformLookUpQueryTimeMap,tableTransformLookUpLockTimeMap,
									this.tableTransformPHTimeMap,this.tableTransformLockTimeMap,this.tableTransformCheckDKTimeMap,tableSQLTimeMap, 
									this.tableInRowsMap, this.tableUpRowsMap, this.tableQueryCacheHitMap, this.tableQueryCacheMissMap,  tablePSStrMap, tableDeliveryPSStrMap, phPSStrMap, isBatch, startTime, collectionStartTime);
							}
							} catch (Exception e) {
								// Rethrown so the handler around the table loop counts the
								// failure.
								throw e ; 
							}

						}
					}
				} catch (Exception e) {
					// Any failure on a row counts the resource as failed, is logged, and ends
					// call() with an ETLException once finally has closed the statements. Nothing
					// here rolls back statements that already ran.
					if(failedResources != null) {
						failedResources.incrementAndGet();
					}
					logger.error(ExceptionUtil.getExceptionMessageFromThrowable(e));
					throw new ETLException("CONSUMER_ERROR_PROCESS_RESOURCE", e);
				}
								
				// Reached only when the row ran without an exception.
				cProcessedResource++;
				if(processedResources != null) {
					processedResources.incrementAndGet();
				}
				
				// Every 100 rows of this consumer (100, 200, ...), the duplicate window is emptied
				// to limit memory, and progress is logged.
				if(cProcessedResource%100 == 0) {
					tableInColumnsMap.clear();
					logger.debug("The consumer of the resource \"" + resource + "\" has processed " 
						+ cProcessedResource + " resources.");
				}
				
				// Reads the shared counter after the increment, when other consumers may already
				// have moved it, so the 1000-row message appears only if the value read is an
				// exact multiple.
				if(processedResources != null) {
					if(processedResources.get()%1000 == 0) {
						logger.debug("All consumers for the resource group has processed " 
								+ processedResources.intValue() + " resources.");
					}
				}
				
				
				// Flushes the pending batches of every table after each resource row, with false
				// as the last argument. An exception here is not caught by the failed-resource
				// handler above, so it leaves call() without counting the resource as failed.
				if(isBatch && !isCancelled) {
					
					try {
						synchronized(this) {
							if(!isCancelled)
						ETLExecutionUtil.executePreparedStatementBatch(con, tables, tablePStmtMap,tableInsertOrUpdateMap, tablePSStrMap, this.tableInRowsMap, this.tableUpRowsMap, 
								tableSQLTimeMap, tableTransformTimeMap, logger, false);
						}
					} catch (Exception e) {
						throw e ; 
					}
				}
				// Deliver time covers filtering, execution and the batch flush for this row.
				long dtime = System.currentTimeMillis();
				sumReadTime += rtime - stime;
				sumDeliverTime += dtime  - rtime;
				
			}//~while end
			
			// The final flush passes true and runs only if statements were prepared and the
			// consumer was not cancelled.
			if(isBatch && isInitialized && !isCancelled) {	
					
					long time = System.currentTimeMillis();
						try {
							synchronized(this) {
								if(!isCancelled)
							ETLExecutionUtil.executePreparedStatementBatch(con, tables, tablePStmtMap,tableInsertOrUpdateMap, tablePSStrMap, this.tableInRowsMap, this.tableUpRowsMap, 
									tableSQLTimeMap, tableTransformTimeMap, logger, true);
							}
						} catch (Exception e) {
							throw e ; 
						}
						// The final flush time counts as deliver time.
						sumDeliverTime += System.currentTimeMillis() - time;
			
			
			}
			// Logs the total unless the last in-loop message already gave it: 250 rows are logged
			// here, 200 rows are not.
			if(cProcessedResource > 0 && cProcessedResource%100 != 0) {
				tableInColumnsMap.clear();
				logger.debug("The total number of the processed resource \"" + resource + "\" is "+ cProcessedResource + ".");
			}
			
			// The message reports the resource, the row count, and the read and deliver times in
			// milliseconds.
			logger.info(ETLMessages.getServerString("CONSUMER_INFO_PROCESS_END",new Object[] {resource,cProcessedResource,sumReadTime,sumDeliverTime}));
			
		} finally {
			//close all the prepared statements for all tables and clearing the map
			Collection<PreparedStatement[]> pstmtCollection = tablePStmtMap.values();
			// Runs on success, failure and cancel. Slot 0 holds the insert statement and slot 1,
			// when the array has two slots, the update statement, as laid out by initializeTable.
			for(PreparedStatement[] pstmt : pstmtCollection) {
				if(pstmt != null && pstmt.length > 0) {
					if(pstmt[0] != null) {
						pstmt[0].close();
					}
					if(pstmt.length == 2 && pstmt[1] != null) {
						pstmt[1].close();
					}
				}
			}
			// Both the statement map and its SQL strings are released.
			tablePStmtMap.clear();
			tablePStmtMap = null;
			if(tablePSStrMap != null){
				tablePSStrMap.clear();
			
				tablePSStrMap = null;
			}
			
			// Delivery-key statements are nested per table and are closed one by one.
			Collection<Map<String, PreparedStatement>> deliveryPSMapCollection = tableDeliveryPStmtMap.values();
			for(Map<String, PreparedStatement> deliveryPSMap : deliveryPSMapCollection) {
				Collection<PreparedStatement> deliveryPSCollection = deliveryPSMap.values();
				for(PreparedStatement deliveryPS : deliveryPSCollection) {
					deliveryPS.close();
				}
				deliveryPSMap.clear();
				deliveryPSMap = null;
			}
			tableFiltersMap.clear();
			tableFiltersMap = null;
			tableDeliveryPStmtMap.clear();
			tableDeliveryPStmtMap = null;
			if(tableDeliveryPSStrMap != null) {
				tableDeliveryPSStrMap.clear();
				tableDeliveryPSStrMap = null;
			}
			// Lookup statements are closed last.
			Collection<PreparedStatement> pss = this.phStmtMap.values();
			for(PreparedStatement ps : pss) {
				ps.close();
			}
			phStmtMap.clear();
			phStmtMap = null;
			/*
			 * Print the logger of etl in detail-- use the data logger.
			 */
			if (tableMapMap != null){
				Set<String> tableMaps = tableMapMap.keySet();
				for(String tableMap : tableMaps) {
					String tableName = tableMapMap.get(tableMap);
					AtomicInteger inputRows = tableInRowsMap.get(tableMap);
					AtomicInteger updateRows = tableUpRowsMap.get(tableMap);
					AtomicLong sqlCostTime = tableSQLTimeMap.get(tableMap);
					AtomicLong filterCostTime = tableTransformFilterTimeMap.get(tableMap);
					AtomicLong transCostTime = tableTransformTimeMap.get(tableMap);
					AtomicLong transLookUpQueryCostTime = tableTransformLookUpQueryTimeMap.get(tableMap);
					AtomicLong transLookUpLockCostTime = tableTransformLookUpLockTimeMap.get(tableMap);
					AtomicInteger queryCacheHit = tableQueryCacheHitMap.get(tableMap);
					AtomicInteger queryCacheMiss = tableQueryCacheMissMap.get(tableMap);
					AtomicLong transPHTimeMap = this.tableTransformPHTimeMap.get(tableMap);
					AtomicLong lockCostTime = this.tableTransformLockTimeMap.get(tableMap);
					AtomicLong checkDKCostTime = this.tableTransformCheckDKTimeMap.get(tableMap);
					
				
					// One data-log line per table mapping, with row counts, cache figures and the
					// time figures.
					LoggerUtil.logDataForETLData(logger_data, resource, threadName, tableMap, tableName, inputRows.get(), updateRows.get(), sqlCostTime.get(), filterCostTime.get(), transCostTime.get(), transLookUpQueryCostTime.get(), transLookUpLockCostTime.get(), queryCacheHit.get(), queryCacheMiss.get(), transPHTimeMap.get(), lockCostTime.get(), checkDKCostTime.get());
				}
				
			
				// Releases the counters after they have been logged.
				clearAuditMaps();
			}	
		}
					
		return null;
	}
	
	
	/**
	 * Builds every per-table structure on the first row. initializeETLStorage first sets up key
	 * indexes, audit counters, parameters and lookup statements for all tables, and then each
	 * table and its partition table, if it has one, get their insert, update and delivery-key
	 * statements and their projection column list.
	 */
	private void initialize(List<TableMapping> tables, 
							Map<String, PreparedStatement[]> tablePStmtMap, 
							Map<String, Map<String, PreparedStatement>> deliveryKeysPStmtMap,
							Map<String, Boolean[]> tableInsertOrUpdateMap,
							Map<String, List<DataFilter>> tableFiltersMap,
							Map<String, List<ColumnMapping>> tableColumnsMap) throws SQLException, ETLException {
		
		// Fields created on the first initialization and reused after that.
		if(tableDeliveryPSStrMap == null) {
			tableDeliveryPSStrMap = new HashMap<String, Map<String, String>>();
		}
		
		if(phPSStrMap == null) {
			phPSStrMap = new HashMap<String, String>();
		}
		
		// Runs over all tables first, so key indexes and parent lookup statements exist before any
		// table's own statements are prepared.
		initializeETLStorage(tables, deliveryKeysPStmtMap);
			
		for(TableMapping table : tables) {
			
			// Null entries in the list are skipped.
			if(table == null) {
				continue;
			}
			String tableMap = table.getMapURI();
			// Normally null here, because tableColumnsMap is empty until this loop fills it.
			List<ColumnMapping> tableColumns = tableColumnsMap.get(tableMap);
			
			
			//initialize table
			initializeTable(table, tablePStmtMap, deliveryKeysPStmtMap, tableInsertOrUpdateMap, tableFiltersMap, false);
			
			
			//initialize partition table if this is fact table
			FactTableMapping partitionTable= null;
			if ( table instanceof FactTableMapping ) 
				partitionTable = ((FactTableMapping)table).getPartitionTableMapping();
			
			if(partitionTable != null) {
				initializeAuditMap(partitionTable);
				// The partition table takes its parent's surrogate key before initializeTable uses
				// that key to generate its delivery-key statements.
				partitionTable.setSurrogateKey(table.getSurrogateKey());
				ModelUtil.setParameterValues(partitionTable, rg);
				initializeTable(partitionTable, tablePStmtMap, deliveryKeysPStmtMap, tableInsertOrUpdateMap, tableFiltersMap, true);
				// Merged column list: the parent's columns first, then the partition's columns not
				// already present by equals. Parent [a, b] and partition [b, c] give [a, b, c].
				if(tableColumns == null) {
					tableColumns = new ArrayList<ColumnMapping>();
					tableColumns.addAll(table.getColumnMappings());
					List<ColumnMapping> pColumns = partitionTable.getColumnMappings();
					for(ColumnMapping pColumn : pColumns) {
						if(!tableColumns.contains(pColumn)) {
							tableColumns.add(pColumn);
						}
					}
					tableColumnsMap.put(tableMap, tableColumns);
				}
			} else {
				if(tableColumns == null) {
					// Without a partition table, the table's own mapping list is used as it is.
					tableColumnsMap.put(tableMap, table.getColumnMappings());
				}
			}
			
			
		}
		logger.info(ETLMessages.getServerString("CONSUMER_INFO_INITIALIZE_FINISH",new Object[] {resource})); 
		
	}
	
	
	/**
	 * Execute the initialize step to get the table is used for mapping,
	 * generate the prepared statement for the table if it is not null
	 * @param table {@link TableMapping}
	 * @param tablePStmtMap Map
	 * @param deliveryKeysPStmtMap Map
	 * @param isPartition boolean
	 * @throws ETLException
	 * @throws SQLException
	 */
	private void initializeTable(TableMapping table,  
								Map<String, PreparedStatement[]> tablePStmtMap, 
								Map<String, Map<String, PreparedStatement>> deliveryKeysPStmtMap,
								Map<String, Boolean[]> tableInsertOrUpdateMap,
								Map<String, List<DataFilter>> tableFiltersMap,
								boolean isPartition) throws ETLException, SQLException {
		
		// Registers a one- or two-slot statement array and its SQL strings under the map URI.
		String tableMap = table.getMapURI();
		PreparedStatement[] pstmts = null;
		String[] psStrs = null;
		
		
		// Created once and then shared by every table.
		if(tablePSStrMap == null){
			tablePSStrMap = new HashMap<String, String[]>();
		}
		
		String preparedInsertSQL = JDBCUtil.generateInsertPreparedStatement(table);
		// An insert statement is needed for every table, so an empty one stops initialization.
		if(preparedInsertSQL == null || preparedInsertSQL.length() == 0) {
			throw new ETLException("CONSUMER_ERROR_GENERATE_INSERTSTMT_EMPTY",new Object[]{table});
		}
		
		// If the database rejects the insert SQL, the error is passed on to the caller.
		PreparedStatement ipstmt = con.prepareStatement(preparedInsertSQL);
		
		/*
		 * If the table mapping deliver type is append, there is no need to generate an update statement.
		 */
		if(table.getDeliveryType() != DeliveryType.APPEND &&
		   ModelUtil.containedNormalColumnMapping(table)){
			// An update statement is generated only for tables that are not APPEND and have normal
			// column mappings.
			String preparedUpdateSQL = JDBCUtil.generateUpdatetPreparedStatement(table, isPartition);
			// Empty update SQL is an error only for a partition table. Other tables continue with
			// an insert-only, one-slot array.
			if(preparedUpdateSQL == null || preparedUpdateSQL.length() == 0) {
				if(isPartition) {
					throw new ETLException("CONSUMER_ERROR_GENERATE_UPDATESTMT_EMPTY",new Object[]{table});
				}
				pstmts = new PreparedStatement[1];
				psStrs = new String[1];
			} else{
				// Two slots, insert at 0 and update at 1. The finally block of call() relies on
				// this layout.
				pstmts = new PreparedStatement[2];
				PreparedStatement upstmt = con.prepareStatement(preparedUpdateSQL);
				pstmts[1] = upstmt;
				psStrs = new String[2];
				psStrs[1] = preparedUpdateSQL;
				logger.trace("Generate the update preapred statement of the mapping table " 
						+ tableMap + " for " 
						+ table.getQualifiedName() + ":\n" 
						+ psStrs[1]);

			}
			
		} else {
			pstmts = new PreparedStatement[1];
			psStrs = new String[1];
		}
		
		// The insert always takes slot 0, whatever the array size.
		pstmts[0] = ipstmt;
		psStrs[0] = preparedInsertSQL;
		/*
		 * if the table mapping deliver type is append , don't need to generate prepared statement of the delivery keys . 
		 */
		if ( DeliveryType.APPEND != table.getDeliveryType()) {
		// Delivery-key statements exist only for tables that are not APPEND, with the surrogate
		// key as the column they return. The SQL strings go to tableDeliveryPSStrMap.
		JDBCUtil.generateDeliveryKeysPreparedStatement(table, ModelUtil.getDeliveryKeyNamesFromTableMapping(table, isPartition), 
				                                               con, deliveryKeysPStmtMap, table.getSurrogateKey(),tableDeliveryPSStrMap,logger, isBatch);
		}
		logger.trace("Generate the insert preapred statement of the mapping table " 
				+ tableMap 
				+ " for " + table.getQualifiedName() + ":\n" 
				+ psStrs[0]);
		
		// A second call for the same map URI replaces the earlier array.
		tablePStmtMap.put(tableMap, pstmts);
		tablePSStrMap.put(tableMap,psStrs);
		
		
		// Filters are read once per map URI, and a null result stores no entry.
		if(!tableFiltersMap.containsKey(tableMap)) {
			List<DataFilter> filters = ModelUtil.getFiltersFromTableMappings(table);
			if(filters != null) {
				tableFiltersMap.put(tableMap, filters);
			}
		}
		// In batch mode, both flags start as true for each table and are then passed on to
		// ETLExecutionUtil.
		if(isBatch) {
			Boolean[] insertOrUpdateArray = new Boolean[2];
			insertOrUpdateArray[0] = true;
			insertOrUpdateArray[1] = true;
			tableInsertOrUpdateMap.put
				(tableMap,insertOrUpdateArray);
		}
		
	}
	
	
	/**
	 * For each table, seeds the shared key index, creates audit counters, sets parameter values
	 * for the table and its partition, and prepares the lookup, delivery-key and lookup-column
	 * statements for each lookup column's parent table.
	 */
	private void initializeETLStorage(List<TableMapping> tables, 
					Map<String, Map<String, PreparedStatement>> deliveryKeysPStmtMap) throws SQLException, ETLException { 
		for(TableMapping table : tables) {
			/*
			 * Initialize the storage for surrogate key, lookup keys and delivery keys
			 */
			String tableName = table.getQualifiedName();
			String surrogateKey = table.getSurrogateKey();
			
			// A table with a null or empty surrogate key gets no index.
			if (surrogateKey != null && surrogateKey.length() > 0){

				AtomicInteger dIndex = null;
				// indexMap is shared by all consumers. The database is read only when no index
				// exists yet, starting from -1.
				dIndex = indexMap.get(tableName);
				/*
				 * init DB KEY for current table -- indexMap stores all the table's index.
				 * Get the index from db first .
				 */
				if(dIndex == null) {
					int dataIndex = -1;
					try {
						dataIndex = JDBCUtil.getAutoIncrIDByDBKey(con, tableName, surrogateKey);
					} catch (ETLException e) {
						throw e;
					}
					
					dIndex = new AtomicInteger(dataIndex);
					// putIfAbsent keeps whichever consumer stored first when two race on the same
					// table.
					indexMap.putIfAbsent(tableName, dIndex);
				}
				
				
				
				
			}
			
			//init Audit Summary Map
			initializeAuditMap(table);
			
			//initialize the partition table
			FactTableMapping partitionTable = null;
			if ( table instanceof FactTableMapping) 
				partitionTable = ((FactTableMapping)table).getPartitionTableMapping();
			
			ModelUtil.setParameterValues(table, rg);
			if(partitionTable != null) {
				initializeAuditMap(partitionTable);
				ModelUtil.setParameterValues(partitionTable, rg);
			}
			
			/*
			 * Initialize the storage for lookup columns
			 */
			List<LookupColumnMapping> lookupColumns = ModelUtil.getLookupColumnsFromTableMapping(table);
			
			// For each lookup column, the parent table's index is seeded the same way, checked
			// here only for a null surrogate key.
			for(LookupColumnMapping lookupColumn : lookupColumns) {
				
				TableMapping parentTable = lookupColumn.getParentTableMapping();
				String parentTableName = parentTable.getQualifiedName();
				
				String parentColumn = lookupColumn.getParentColumn();
									
				String parentSurrogate = parentTable.getSurrogateKey();
				
				if ( parentSurrogate != null ) {
					AtomicInteger dIndex = indexMap.get(parentTableName);
					if(dIndex == null) {
						int dataIndex = -1;
						try {
							dataIndex = JDBCUtil.getAutoIncrIDByDBKey(con, parentTableName,	parentSurrogate);
						} catch (ETLException e) {
							throw e; 
						}
						dIndex = new AtomicInteger(dataIndex);
						indexMap.putIfAbsent(parentTableName, dIndex);
					}
				}
				
				boolean lookupAnd = lookupColumn.isLookupAndCondition();					
				/*
				 * Because the lookup key condition may "or" and "and", so handle it 
				 * here, anyway, the storage of one table's key is same, so, the 
				 * exception will be avoided when init the storage.
				 */
				List<LookupKey> lookupKeys = lookupColumn.getLookupKeys();
				List<String> columns = new ArrayList<String>() ;
				// An AND condition gives one statement over all key names; an OR condition gives
				// one per key. Keys [x, y] give [x, y] with AND, and [x] then [y] with OR.
				if ( lookupAnd ) {
					for (LookupKey tempLookupKey : lookupKeys ) {
						columns.add(tempLookupKey.getName());
					}
					JDBCUtil.generateDeliveryKeysPreparedStatement(parentTable, columns, con, deliveryKeysPStmtMap, parentColumn,tableDeliveryPSStrMap, logger, isBatch);
				}
				else {
					
					for (LookupKey tempLookupKey : lookupKeys ) {
						// The same list is reused and emptied for each key.
						columns.clear();
						columns.add(tempLookupKey.getName());
						JDBCUtil.generateDeliveryKeysPreparedStatement(parentTable, columns, con, deliveryKeysPStmtMap, parentColumn,tableDeliveryPSStrMap, logger, isBatch);
				     }	
				}
				
				
				
				
				// Also prepares the parent table's own delivery-key statement, returning the
				// lookup's parent column.
				JDBCUtil.generateDeliveryKeysPreparedStatement(parentTable, ModelUtil.getDeliveryKeyNamesFromTableMapping
										(parentTable, false), con, deliveryKeysPStmtMap, parentColumn, tableDeliveryPSStrMap, logger, isBatch);
				
				JDBCUtil.generatePHPreparedStatement(con, lookupColumn, phStmtMap,phPSStrMap, logger);
				//init summary audit
				initializeAuditMap(parentTable);
			}
		}
	}
	
	/**
	 * Initialize the audit counters and timers of the given table mapping.
	 * @param tm {@link TableMapping}
	 */
	private void initializeAuditMap(TableMapping tm) {
		// A null mapping is ignored.
		if(tm == null) {
			return;
		}
		String tableURI = tm.getMapURI();
		
		//init mapping between table map and table/file name
		if(tableMapMap == null) {
			tableMapMap = new LinkedHashMap<String, String>();
		}
		// Each map adds a key only when it is absent, so repeated calls for the same table, for
		// example a parent used by several lookups, never reset counters already in use.
		if(!tableMapMap.containsKey(tableURI)) {
			tableMapMap.put(tableURI, tm.getQualifiedName());
		}
		
		//init table map and number of rows 
		if ( this.tableInRowsMap == null ) 
			tableInRowsMap = new LinkedHashMap<String, AtomicInteger>() ; 
		if(!tableInRowsMap.containsKey(tableURI)) {
			tableInRowsMap.put(tableURI, new AtomicInteger(0));
		}
		//init table map and cache hit number
		if ( this.tableQueryCacheHitMap == null ) 
			tableQueryCacheHitMap = new LinkedHashMap<String, AtomicInteger>() ; 
		if(!tableQueryCacheHitMap.containsKey(tableURI)) {
			tableQueryCacheHitMap.put(tableURI, new AtomicInteger(0));
		}
		
		//init table map and cache miss number
		if ( this.tableQueryCacheMissMap == null ) 
			tableQueryCacheMissMap = new LinkedHashMap<String, AtomicInteger>() ; 
		if(!tableQueryCacheMissMap.containsKey(tableURI)) {
			tableQueryCacheMissMap.put(tableURI, new AtomicInteger(0));
		}
		
		//init table mapping and update rows
		if(this.tableUpRowsMap == null)
			tableUpRowsMap = new LinkedHashMap<String, AtomicInteger>() ; 
		if (!tableUpRowsMap.containsKey(tableURI) )
			tableUpRowsMap.put(tableURI, new AtomicInteger(0)) ; 
		
		//init table mapping and sql cost time
		if( this.tableSQLTimeMap== null ) 
			tableSQLTimeMap = new LinkedHashMap<String, AtomicLong>() ; 
		if( !tableSQLTimeMap.containsKey(tableURI))
			tableSQLTimeMap.put(tableURI, new AtomicLong(0L)) ;
		
		
		if ( this.tableTransformFilterTimeMap == null ) 
			this.tableTransformFilterTimeMap = new LinkedHashMap<String, AtomicLong> () ; 
		if(!this.tableTransformFilterTimeMap.containsKey(tableURI))
			this.tableTransformFilterTimeMap.put(tableURI, new AtomicLong(0L)) ; 
		//init table mapping and transform time
		if( this.tableTransformTimeMap== null ) 
			tableTransformTimeMap = new LinkedHashMap<String, AtomicLong>() ; 
		if( !tableTransformTimeMap.containsKey(tableURI))
			tableTransformTimeMap.put(tableURI, new AtomicLong(0L)) ;

		if ( this.tableTransformLookUpLockTimeMap == null ) 
			tableTransformLookUpLockTimeMap = new LinkedHashMap<String, AtomicLong>() ; 
		if ( !this.tableTransformLookUpLockTimeMap.containsKey(tableURI) )
			tableTransformLookUpLockTimeMap.put(tableURI, new AtomicLong(0L)) ;
		
		
		if ( this.tableTransformLookUpQueryTimeMap == null ) 
			tableTransformLookUpQueryTimeMap = new LinkedHashMap<String, AtomicLong>() ; 
		if ( !this.tableTransformLookUpQueryTimeMap.containsKey(tableURI) )
			this.tableTransformLookUpQueryTimeMap.put(tableURI, new AtomicLong(0L))  ;
		
		if(this.tableTransformPHTimeMap == null ) 
			this.tableTransformPHTimeMap = new LinkedHashMap<String, AtomicLong>() ; 
		if ( !this.tableTransformPHTimeMap.containsKey(tableURI))
			this.tableTransformPHTimeMap.put(tableURI, new AtomicLong(0L)) ; 
		
		
		if(this.tableTransformLockTimeMap == null ) 
			this.tableTransformLockTimeMap = new LinkedHashMap<String, AtomicLong>() ; 
		if ( !this.tableTransformLockTimeMap.containsKey(tableURI))
			this.tableTransformLockTimeMap.put(tableURI, new AtomicLong(0L)) ;
		
		if(this.tableTransformCheckDKTimeMap == null ) 
			this.tableTransformCheckDKTimeMap = new LinkedHashMap<String, AtomicLong>() ; 
		if ( !this.tableTransformCheckDKTimeMap.containsKey(tableURI))
			this.tableTransformCheckDKTimeMap.put(tableURI, new AtomicLong(0L)) ;
		
	}
	
	/**
	 * Clear all the audit logger information.
	 */
	private void clearAuditMaps(){
		
		// Each map is emptied and set to null; a later initializeAuditMap call would create it
		// again.
		if(this.tableMapMap != null) {
			this.tableMapMap.clear() ; 
			this.tableMapMap = null ;
		}
		
		if(this.tableInRowsMap != null ) {
			this.tableInRowsMap.clear() ; 
			this.tableInRowsMap = null ; 
		}
		
		if(this.tableQueryCacheHitMap != null) {
			this.tableQueryCacheHitMap.clear();
			this.tableQueryCacheHitMap = null ; 
		}
		if (this.tableQueryCacheMissMap != null ) {
			this.tableQueryCacheMissMap.clear();
			this.tableQueryCacheMissMap = null; 
		}
		
		if(this.tableUpRowsMap != null) {
			this.tableUpRowsMap.clear();
			this.tableUpRowsMap = null ; 
		}
		 
		if( this.tableSQLTimeMap != null ) {
			this.tableSQLTimeMap.clear();
			this.tableSQLTimeMap = null ;
		}
		if(this.tableTransformFilterTimeMap != null) {
			this.tableTransformFilterTimeMap.clear();
			this.tableTransformFilterTimeMap = null ; 
		}
		
		if (this.tableTransformTimeMap != null ) {
			this.tableTransformTimeMap.clear();
		    this.tableTransformTimeMap = null ; 
		}
		if ( this.tableTransformLookUpQueryTimeMap != null ){
			this.tableTransformLookUpQueryTimeMap.clear();
			this.tableTransformLookUpQueryTimeMap = null ;
		}
		
		if (this.tableTransformPHTimeMap != null) {
			this.tableTransformPHTimeMap.clear();
			this.tableTransformPHTimeMap = null ; 
		}
		
		if (this.tableTransformLookUpLockTimeMap != null) {
			this.tableTransformLookUpLockTimeMap.clear();
			this.tableTransformLookUpLockTimeMap = null; 
		}
		if ( this.tableTransformLockTimeMap != null ) {
			this.tableTransformLockTimeMap.clear();
			this.tableTransformLockTimeMap = null ; 
		}
		if ( this.tableTransformCheckDKTimeMap != null ){
			this.tableTransformCheckDKTimeMap.clear();
			this.tableTransformCheckDKTimeMap = null; 
		}
	}
	
	/**
	 * Reads the volatile flag without taking the lock.
	 */
	public final boolean isCancelled() {
		return isCancelled;
	}
	
	/**
	 * The flag is set first, then the connection is committed and returned to the pool once no
	 * statement of the running loop is executing on it. Rows already executed are kept.
	 * Interrupting the future also wakes the consumer from a pending poll.
	 */
	public <T> void cancel(Future<T> future) throws Exception {
		// The flag is set before the lock is taken, so the loop stops starting new rows while
		// cancel waits for a running statement to finish.
		isCancelled = true;
		if(con != null) {
			synchronized(this) {
			try {
				// If commit or close throws, the exception propagates before the future is
				// cancelled.
				con.commit();
				ConnectionPool.closeConection(con);
			} catch (Exception e) {
				throw e;
			}
			}
		}
		
		
		if(future != null) {
			// true interrupts the worker thread.
			future.cancel(true);
		}
	
	}
}
