/*
 * Stand-in for the web-application framework (com.ibm.team.jfs): the server rename status an
 * application reports: how far it is, its result code (0 OK, 2 temporary problem, 4 error), a
 * message, its state and the status of each mapping event it processes.
 */
package com.ibm.team.jfs.app.util.urlmapping;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class ServerRenameApplicationStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum RESULT_STATE {
		NOT_STARTED, IN_PROGRESS, COMPLETED
	}

	/**
	 * The status of one mapping event within a rename.
	 */
	public static class MappingEventStatus implements Serializable {

		private static final long serialVersionUID = 1L;

		public enum STATE {
			NOT_STARTED, IN_PROGRESS, COMPLETED
		}

		private final String mappingEventId;
		// the status is kept as severity and message so that the object stays serializable
		private final int severity;
		private final String message;
		private final Integer percentComplete;
		private final STATE state;

		public MappingEventStatus(String mappingEventId, IStatus status, Integer percentComplete, STATE state) {
			this.mappingEventId = mappingEventId;
			this.severity = status == null ? IStatus.OK : status.getSeverity();
			this.message = status == null ? "" : status.getMessage(); //$NON-NLS-1$
			this.percentComplete = percentComplete;
			this.state = state;
		}

		public String getMappingEventId() {
			return mappingEventId;
		}

		public IStatus getStatus() {
			return new Status(severity, ServerRenameStatusUtil.PLUGIN_ID, message);
		}

		public Integer getPercentComplete() {
			return percentComplete;
		}

		public STATE getState() {
			return state;
		}

		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof MappingEventStatus)) {
				return false;
			}
			MappingEventStatus other = (MappingEventStatus) obj;
			return severity == other.severity && equal(mappingEventId, other.mappingEventId)
					&& equal(message, other.message) && equal(percentComplete, other.percentComplete)
					&& state == other.state;
		}

		@Override
		public int hashCode() {
			return mappingEventId == null ? 0 : mappingEventId.hashCode();
		}
	}

	private final int percentComplete;
	private final int result;
	private final String resultMessage;
	private final RESULT_STATE state;
	private final List<MappingEventStatus> mappingEventStatus;

	public ServerRenameApplicationStatus(int percentComplete, int result, String resultMessage, RESULT_STATE state) {
		this(percentComplete, result, resultMessage, state, new ArrayList<MappingEventStatus>());
	}

	public ServerRenameApplicationStatus(int percentComplete, int result, String resultMessage, RESULT_STATE state,
			List<MappingEventStatus> mappingEventStatus) {
		this.percentComplete = percentComplete;
		this.result = result;
		this.resultMessage = resultMessage;
		this.state = state;
		this.mappingEventStatus = mappingEventStatus;
	}

	public int getPercentComplete() {
		return percentComplete;
	}

	public int getResult() {
		return result;
	}

	public String getResultMessage() {
		return resultMessage;
	}

	public RESULT_STATE getState() {
		return state;
	}

	public List<MappingEventStatus> getMappingEventStatus() {
		return mappingEventStatus;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ServerRenameApplicationStatus)) {
			return false;
		}
		ServerRenameApplicationStatus other = (ServerRenameApplicationStatus) obj;
		return percentComplete == other.percentComplete && result == other.result
				&& equal(resultMessage, other.resultMessage) && state == other.state
				&& equal(mappingEventStatus, other.mappingEventStatus);
	}

	@Override
	public int hashCode() {
		return percentComplete * 31 + result;
	}

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
