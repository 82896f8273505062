/*
 * SAX handler that turns a migration-status XML reply into one DashboardMigrationStatus.
 * startElement sets the latch for a recognized element, and characters buffers text only while a
 * latch is set. endElement converts the buffered text into the matching field and clears the
 * buffer. endDocument then builds the result, so getDashboardMigrationStatus returns null until a
 * full document has been parsed. Fields and the error list are never reset, so reusing an instance
 * carries values over.
 */
package com.ibm.rdm.fronting.server.core.dashboards;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This class provides sax parsing to read dashboard migration status at JFS. A JFS host provides the following status info:
 * 		- status
 * 		- totalDashboards
 * 		- completedDashboards
 * 		- duration
 * 		- errors
 */
public class DashboardStatusParser extends DefaultHandler {
	enum DashboardStatus {
		UNINITIALIZED("UNINITIALIZED"), 
		NOT_STARTED("NOT_STARTED"), 
		IN_PROGRESS("IN_PROGRESS"), 
		DONE("DONE"), 
		ERROR("ERROR");

		private final String dashboardStatusLiteral;

		DashboardStatus(String dashboardStatusLiteral) {
			this.dashboardStatusLiteral = dashboardStatusLiteral;
		}

		@Override
		public String toString() {
			return dashboardStatusLiteral;
		}
		
		/**
		 * Overloads rather than overrides Object.equals, compares case-sensitively, and throws
		 * NullPointerException when literal is null.
		 */
		public boolean equals(String literal) {
			return (literal.equals(dashboardStatusLiteral));
		}
	}

	enum LocalName {
		STATUS("status"), TOTAL("total"), COMPLETED("completed"), DURATION("duration"), ERRORS("errors");

		private final String localNameLiteral;

		LocalName(String localNameLiteral) {
			this.localNameLiteral = localNameLiteral;
		}

		@Override
		public String toString() {
			return localNameLiteral;
		}
		
		public boolean equals(String literal) {
			return (literal.equals(localNameLiteral));
		}
	}
	
	/**
	 * Latches only decide whether text is buffered; endElement picks the target field by element
	 * name.
	 */
	boolean statusLatch = false;
	boolean totalLatch = false;
	boolean completedLatch = false;
	boolean durationLatch = false;
	boolean errorLatch = false;
	
	private String status = null;
	private int total = 0;
	private int completed = 0;
	private int duration = 0;
	private List<String> errors = new ArrayList<String>();
	
	/**
	 * One buffer shared by whichever recognized element is open, emptied at each recognized end
	 * tag.
	 */
	StringBuilder stringContent = new StringBuilder();
		
	private DashboardMigrationStatus migrationStatus;
	
	public DashboardStatusParser() {
	}
	
	public DashboardMigrationStatus getDashboardMigrationStatus() {
		return migrationStatus;
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (LocalName.STATUS.equals(localName)) {
			statusLatch = true;
		} else if (LocalName.TOTAL.equals(localName)) {
			totalLatch = true;
		} else if (LocalName.COMPLETED.equals(localName)) {
			completedLatch = true;
		} else if (LocalName.DURATION.equals(localName)) {
			durationLatch = true;
		} else if (LocalName.ERRORS.equals(localName)) {
			errorLatch = true;
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		if (LocalName.STATUS.equals(localName)) {
			statusLatch = false;
			status = stringContent.toString();
			stringContent.setLength(0);
		} else if (LocalName.TOTAL.equals(localName)) {
			totalLatch = false;
			// Empty, non-numeric or whitespace-padded content throws NumberFormatException out of
			// the parse, and no result is built.
			total = Integer.parseInt(stringContent.toString());
			stringContent.setLength(0);
		} else if (LocalName.COMPLETED.equals(localName)) {
			completedLatch = false;
			completed = Integer.parseInt(stringContent.toString());
			stringContent.setLength(0);
		} else if (LocalName.DURATION.equals(localName)) {
			durationLatch = false;
			duration = Integer.parseInt(stringContent.toString());
			stringContent.setLength(0);
		} else if (LocalName.ERRORS.equals(localName)) {
			errorLatch = false;
			// Each errors element adds one entry, so repeated errors elements collect in document
			// order.
			errors.add(stringContent.toString());
			stringContent.setLength(0);
		}
	}

	public void characters(char ch[], int start, int length) throws SAXException {
		// Text outside recognized elements goes to DefaultHandler, which ignores it; text of any
		// child nested inside an open recognized element is buffered too.
		if (statusLatch || totalLatch || completedLatch || durationLatch || errorLatch) {
			stringContent.append(ch, start, length);
		}
		else {
			super.characters(ch, start, length);
		}
	}
		
	public void endDocument() {
		// The errors list is handed over as is, so the result and this parser share one list.
		migrationStatus = new DashboardMigrationStatus(status, total, completed, duration, errors);
	}
	
	/**
	 * Built only by endDocument, since its constructor is private.
	 */
	public static class DashboardMigrationStatus {
		private String status;
		private int totalDashboards;
		private int completedDashboards;
		private int migrationDuration;
		private List<String> errors;
		
		private DashboardMigrationStatus(String status, int totalDashboards, int completedDashboards, int migrationDuration, List<String> errors) {
			this.status = status;
			this.totalDashboards = totalDashboards;
			this.completedDashboards = completedDashboards;
			this.migrationDuration = migrationDuration;
			this.errors = errors;
		}
		
		/**
		 * @return the status
		 */
		public String getStatus() {
			return status;
		}

		/**
		 * @return the totalDashboards
		 */
		public int getTotalDashboards() {
			return totalDashboards;
		}

		/**
		 * @return the completedDashboards
		 */
		public int getCompletedDashboards() {
			return completedDashboards;
		}

		/**
		 * @return the duration
		 */
		public int getMigrationDuration() {
			return migrationDuration;
		}

		/**
		 * @return the errors
		 */
		public List<String> getErrors() {
			return errors;
		}
		
		/**
		 * Joins errors with a newline between entries and none at the end; two errors a and b give
		 * a, newline, b, and no errors give an empty string.
		 */
		public String getErrorsString() {
			StringBuilder buf = new StringBuilder();
			for (int i = 0; i < this.errors.size(); i++) {
				buf.append(errors.get(i));
				if (i < this.errors.size()-1) {
					buf.append("\n");
				}
			}
			return buf.toString();
		}
		
		public boolean migrationComplete() {
			// Both DONE and ERROR count as finished; if no status element was parsed, status is
			// null and this call throws NullPointerException.
			if (DashboardStatus.DONE.equals(status) || DashboardStatus.ERROR.equals(status)) {
				return true;
			}
			return false;
		}

		public boolean isMigrationInProgress() {
			if (DashboardStatus.IN_PROGRESS.equals(status)) {
				return true;
			}
			return false;
		}

		public boolean shouldPerformMigration() {
			// A missing total element leaves the count at 0, which reports that no migration is
			// needed.
			if (totalDashboards != 0) {
				return true;
			}
			return false;
		}
		
		public int percentComplete() {
			// Float division then truncation toward zero, so 2 of 3 gives 66; with total and
			// completed both 0, 0f/0 is NaN and the cast yields 0 instead of throwing.
			return (int)(((float)completedDashboards / totalDashboards) * 100);
		}
	}
}
