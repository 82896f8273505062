/*
 * Times the table-adding phase of a migration and counts its failures through one shared instance.
 * Each begin event stores now() in a field, and the matching end event subtracts it to get elapsed
 * milliseconds and logs them. Only fireEndPostAddTables inspects a status, counting those of ERROR
 * severity, and isAddTablesSuccessful reports whether that count is still zero. Start times are
 * single fields, so begin/end pairs of the same kind must not interleave.
 */
package com.ibm.team.repository.migration.internal.stats;

import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.migration.internal.nls.Messages;

import org.eclipse.core.runtime.IStatus;

public class AddTablesStats extends AbstractMigrationEventListener {

	private static final String NLS_POST_ADD_TABLES_HANDLER_STAT = "_NoId.AddTablesStats.PostAddTablesHandlerStat"; //$NON-NLS-1$
	private static final String NLS_RUNNING_POST_ADD_TABLES_FOR_COMPONENT = "_NoId.AddTablesStats.RunningPostAddTablesForComponent"; //$NON-NLS-1$

	private static final String NLS_VTABLE_MOVE_START = "AddTablesStats.VTableMoveStart"; //$NON-NLS-1$
	private static final String NLS_VTABLE_MOVE_FINISH = "AddTablesStats.VTableMoveFinish"; //$NON-NLS-1$
	private static final String NLS_PREMAPFINISH = "AddTablesStats.PremapFinish"; //$NON-NLS-1$
	private static final String NLS_START_CREATE_INDEXES = "AddTablesStats.FireBeginCreateIndexes"; //$NON-NLS-1$
	private static final String NLS_END_CREATE_INDEXES = "AddTablesStats.FireEndCreateIndexs"; //$NON-NLS-1$
	
	
	/**
	 * The only instance, since the constructor is private; all callers share its counters and
	 * start times.
	 */
	public static final AddTablesStats INSTANCE = new AddTablesStats();
	
	/**
	 * Incremented only for ERROR-severity statuses and never reset here, so it accumulates across
	 * every component processed.
	 */
	private long postAddTablesErrorCount;
	private long startPostAddTablesTime;
	private long startItemTypeVersionTableMoveTime;
	private long startLoadPremappedConfigTime;
	
	private AddTablesStats(){
		this.postAddTablesErrorCount = 0;
		this.startPostAddTablesTime = 0;
		this.startItemTypeVersionTableMoveTime = 0;
		this.startLoadPremappedConfigTime = 0;
	}

	@Override
	public void fireBeginPostAddTables(String namespaceURI) {
		this.startPostAddTablesTime = this.now();
		String message = NLS.bind(Messages.getServerString(NLS_RUNNING_POST_ADD_TABLES_FOR_COMPONENT),
				namespaceURI);
		this.logInfo(message);
	}

	/**
	 * A null status returns before any timing or logging. Non-OK statuses are printed with
	 * indentation, but warnings are not counted. Begin at 1000 and end at 4500 gives 3500, bound
	 * in after the namespace and written with a newline through logExtraInfo.
	 */
	@Override
	public void fireEndPostAddTables(String namespaceURI, IStatus status) {
		if (status == null) {
			return;
		}
		if (!status.isOK()) {
			this.printStatus(status);
			if (status.getSeverity() == IStatus.ERROR) {
				this.postAddTablesErrorCount++;
			}
		}
		long postAddTablesTime = this.now() - this.startPostAddTablesTime;
		String message = NLS.bind(
				Messages.getServerString(NLS_POST_ADD_TABLES_HANDLER_STAT), 
				namespaceURI,
				postAddTablesTime);
		this.logExtraInfo(message + AbstractMigrationEventListener.NEWLINE);
	}

	public long getPostAddTablesErrorCount() {
		return postAddTablesErrorCount;
	}
	
	/**
	 * True exactly when no ERROR status has been seen since the instance was created.
	 */
	public boolean isAddTablesSuccessful(){
		if (this.postAddTablesErrorCount == 0) {
			return true;
		}
		return false;
	}
	
	@Override
	public void fireBeginMoveVersionRowEvent(String itemTypeName, int numItems) {
		this.startItemTypeVersionTableMoveTime = this.now();
		String message = NLS.bind(Messages.getServerString(NLS_VTABLE_MOVE_START), itemTypeName, numItems);
		this.logInfo(message);
	}
	
	@Override
	public void fireEndMoveVersionRowEvent() {
		long moveVersionTableMoveTime = this.now() - this.startItemTypeVersionTableMoveTime;
		String message = NLS.bind(Messages.getServerString(NLS_VTABLE_MOVE_FINISH), moveVersionTableMoveTime);
		this.logInfo(message);
	}
	
	
	/**
	 * Only records the start; unlike the other begin events, nothing is logged here.
	 */
	@Override
	public void fireBeginLoadPremappedConfigurationsEvent(String namespaceURI) {
		this.startLoadPremappedConfigTime = this.now();
	}

	/**
	 * If the begin event was never fired, the start is still 0 and the reported time is the full
	 * current epoch milliseconds.
	 */
	@Override
	public void fireEndLoadPremappedConfigurationsEvent(String namespaceUri) {
		long timeForPremapping = this.now() - this.startLoadPremappedConfigTime;
		String message = NLS.bind(Messages.getServerString(NLS_PREMAPFINISH), namespaceUri, timeForPremapping);
		this.logInfo(message);
	}
	
	@Override
	public void fireBeginCreateIndexes() {
		this.logInfo(Messages.getServerString(NLS_START_CREATE_INDEXES));
	}
	
	@Override
	public void fireEndCreateIndexes() {
		this.logInfo(Messages.getServerString(NLS_END_CREATE_INDEXES));
	}
}
