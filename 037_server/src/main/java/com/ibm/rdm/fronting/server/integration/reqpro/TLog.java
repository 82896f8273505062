package com.ibm.rdm.fronting.server.integration.reqpro;

import java.util.ArrayList;
import java.util.List;

/**
 * One ReqPro transaction log entry: what was done (insert, update, delete) to which kind of
 * object, with the project model that holds the changed objects. Handlers that create objects in
 * RRC record the id mappings on it.
 */
public class TLog {

	private final Project project;
	private final TransactionType transactionType;
	private final TransactionObjectType transactionObjectType;
	/**
	 * Starts empty and only grows, through addTLogMap.
	 */
	private final List<TLogMap> tLogMaps = new ArrayList<TLogMap>();

	public TLog(Project project, TransactionType transactionType, TransactionObjectType transactionObjectType) {
		this.project = project;
		this.transactionType = transactionType;
		this.transactionObjectType = transactionObjectType;
	}

	public Project getProject() {
		return project;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public TransactionObjectType getTransactionObjectType() {
		return transactionObjectType;
	}

	public void addTLogMap(TLogMap tLogMap) {
		tLogMaps.add(tLogMap);
	}

	/** The id mappings recorded so far, in the order they were added. */
	public List<TLogMap> getTLogMaps() {
		// The list itself is returned, so a caller sees later additions and can change it.
		return tLogMaps;
	}
}
