/*
 * Defines the contract for tracking repository migration: the events that drive it, the states it
 * can report, and an exception that carries an expected event. Implementations report the current
 * state, whether migration is required or has failed, and a task tracker URI. They also accept a
 * submitted asynchronous task result, receive events through notifyEvent, and keep a task status
 * model.
 */
package com.ibm.rdm.fronting.server.core.migration;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.request.async.internal.IAsyncRRSCommandResult;

public interface IMigrationStateManager {

	public enum MigrationEvent {
		INITIALISED,
		DASHBOARDS_MIGRATED,
		FAIL,
		INDEXING,
		AUTOMATED_VERIFICATION,
		MANUAL_VERIFICATION,
		SUCCESS
	}
	
	public enum MigrationState {
		SUCCESS, 
		SUCCESS_WITH_SOFT_ERRORS, 
		FAIL, 
		MIGRATION_NOT_RUNNING, 
		PENDING, 
		INDEXING, 
		MIGRATING_REPOSITORY, 
		MIGRATING_DASHBOARDS, 
		AUTOMATED_VERIFICATION, 
		MANUAL_VERIFICATION;

		/**
		 * Each state maps to an RDF resource by its name; for example, PENDING becomes the
		 * NAMESPACE URI, which ends in instrumentation/, followed by #PENDING. A single static
		 * model is shared by all constants and is built when the enum class initialises.
		 */
		public static final String NAMESPACE = XmlNamespaces.RRMBase.getURL() + "instrumentation" + "/";
		private static Model model = RRMModel.initialiseRRMModel();
		
		public Resource asResource() {
			return model.createResource(NAMESPACE + "#" + name());
		}

		/**
		 * Legacy literals are checked first, so FAILED yields FAIL. Any other literal must match
		 * an enum name exactly, such as SUCCESS_WITH_SOFT_ERRORS, and a literal that matches
		 * nothing yields null.
		 */
		public static MigrationState forLiteral(String literal) {
			// map the legacy literal values
			if ("ONLINE_MIGRATION_PENDING".equals(literal))
				return PENDING;
			if ("ONLINE_MIGRATION_IN_PROGRESS".equals(literal))
				return MIGRATING_REPOSITORY;
			if ("INDEXING_IN_PROGRESS".equals(literal))
				return INDEXING;
			if ("VERIFICATION_IN_PROGRESS".equals(literal))
				return AUTOMATED_VERIFICATION;
			if ("COMPLETED_SUCCESSFULLY".equals(literal))
				return SUCCESS;
			if ("FAILED".equals(literal))
				return FAIL;
			// fall back to matching the enum name
			for (MigrationState migrationState: values())
				if (literal.equals(migrationState.name()))
					return migrationState;
			return null;
		}
	}

	/**
	 * Declared by notifyEvent, this exception records one MigrationEvent, which getExpectingEvent
	 * reads back.
	 */
	class MigrationStateException extends Exception {
		private static final long serialVersionUID = 756110852695335444L;
		private final MigrationEvent expectingEvent;

		public MigrationStateException(MigrationEvent expectingEvent) {
			this.expectingEvent = expectingEvent;
		}
		public MigrationEvent getExpectingEvent() {
			return expectingEvent;
		}
	}
	
	MigrationState getCurrentState();
	boolean isRepositoryMigrationRequired();
	boolean isRepositoryMigrationFailed();
	String getTaskTrackerUri();

	/**
	 * Submits an IAsyncRRSCommandResult for the migration.
	 * 
	 * @param taskResult
	 */
	void submitMigration(IAsyncRRSCommandResult taskResult);
	
	/**
	 * Notifies the manager of a migration event.
	 * 
	 * @param callingContext
	 * @param event
	 */
	void notifyEvent(IInternalHttpServiceExecutionContext callingContext, MigrationEvent event) throws MigrationStateException;

	void setTaskStatusModel(Model taskStatusModel);
	Model getTaskStatusModel();
}
