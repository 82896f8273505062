/*
 * Serves an administrators-only HTTP endpoint that starts migration finalization and reports on
 * it. A POST carrying a target server URL, an admin user id and a password loads the registered
 * migration participants and gives each a report marked not yet migrated. It then runs the
 * participants one after another on a background thread, and a second POST while that thread
 * exists is refused with a conflict. A GET renders the current reports as RDF/XML, one element per
 * participant plus a combined status. The request threads and the worker share partipantReports
 * and finalizingMigrationThread: the worker updates report fields in place and clears the thread
 * field when it ends, and GET and POST read both.
 */
package com.ibm.team.repository.migration.internal.finalize;

import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.migration.finalize.IMigrationParticipant;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.util.ThreadHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A service that starts the finalization of a migration and reports its progress.
 * This service interacts with the registered {@link IMigrationParticipant} extensions.
 */
public class FinalizeMigrationService extends TeamRawService implements IFinalizeMigrationService {

    /**
     * Request parameter names read by perform_POST; all three must be present, or the request ends
     * with 400.
     */
    private static final String TARGET_ADMIN_PASSWORD_PARAMETER = "adminPassword";
	private static final String TARGET_ADMIN_USER_ID_PARAMETER = "adminUserId";
	private static final String TARGET_SERVER_URL_PARAMETER = "target";
    /**
     * Opens the XML document and its root element, and REPORT_FOOTER closes it; perform_GET
     * appends every participant element and the global status between the two.
     */
    private static final String REPORT_PREAMBLE = "<?xml version=\"1.0\" encoding=\"utf-8\"?> \n" + 
			"<jazz:finalizeMigrationProgress \n    xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" \n    xmlns:jazz=\"http://galbenia.net/xmlns/foundation/1.0/\" \n    rdf:about=\"\"> \n";
    private static final String REPORT_FOOTER = "</jazz:finalizeMigrationProgress> \n";
	private static final String REPORT_INDENT = "  ";
	private static final String REPORT_CR = "\n";
	private static final String PARTICIPANT_START = "<jazz:finalizeMigrationParticipant>";
	private static final String PARTICIPANT_END = "</jazz:finalizeMigrationParticipant>";
	private static final String PARTICIPANT_NAME_START = "<jazz:finalizeMigrationParticipantName>";
	private static final String PARTICIPANT_NAME_END = "</jazz:finalizeMigrationParticipantName>";
	private static final String MIGRATION_PROGRESS_START = "<jazz:finalizeMigrationProgress>";
	private static final String MIGRATION_PROGRESS_END = "</jazz:finalizeMigrationProgress>";
	private static final String MIGRATION_STATUS_START = "<jazz:finalizeMigrationStatus>";
	private static final String MIGRATION_STATUS_END = "</jazz:finalizeMigrationStatus>";
	private static final String MIGRATION_SUMMARY_START = "<jazz:finalizeMigrationSummary>";
	private static final String MIGRATION_SUMMARY_END = "</jazz:finalizeMigrationSummary>";
	private static final String MIGRATION_REASON_START = "<jazz:finalizeMigrationReason>";
	private static final String MIGRATION_REASON_END = "</jazz:finalizeMigrationReason>";
	private static final String GLOBAL_MIGRATION_STATUS_START = "<jazz:globalFinalizeMigrationStatus>";
	private static final String GLOBAL_MIGRATION_STATUS_END = "</jazz:globalFinalizeMigrationStatus>";
	/**
	 * Text written into the per-participant and global status elements, one for each report status
	 * code: 3, 2, 1 and 0 in the order listed.
	 */
	private static final String FAILED_MIGRATION = "FAILED MIGRATION";
	private static final String RUNNING_MIGRATION = "RUNNING MIGRATION";
	private static final String NOT_YET_MIGRATED = "NOT YET MIGRATED";
	private static final String SUCCESSFUL_MIGRATION = "SUCCESSFUL MIGRATION";
	private static final String CDATA_START = "<![CDATA[";
	private static final String CDATA_END = "]]>";
	/**
	 * Replacement for each ]]> in a value: it ends the current CDATA section after ]] and opens a
	 * new one that starts with >.
	 */
	private static final String CDATA_END_SPLIT = "]]]]><![CDATA[>";

	private void printAsCDATA(String value, PrintStream printStream) {
		// can't simply embed a close CDATA tag "]]>" within existing CDATA block because it will
		// close the CDATA block .. must split the close CDATA tag between two blocks
		value = value.replace(CDATA_END, CDATA_END_SPLIT);
		printStream.append(CDATA_START);
		printStream.append(value);
		printStream.append(CDATA_END);
	}

	/**
	 * Replaced with a new map by each migrate call rather than cleared, so a GET already running
	 * keeps iterating the map it fetched; before the first POST it is empty, which GET reports as
	 * not yet migrated.
	 */
	private HashMap<IMigrationParticipant, MigrationReport> partipantReports = new HashMap<IMigrationParticipant, MigrationReport>();
	/**
	 * Non-null from migrate until the worker's run ends; perform_POST uses it to refuse a second
	 * run, and perform_GET uses it to tell a running run from a finished one.
	 */
	private Thread finalizingMigrationThread;
    
    // report status values: 0 = successful, 1 = not yet migrated, 2 = running, 3 = failed
    private void migrate(final String targetServerURL, final String targetAdminUserId, 
    		final String targetAdminPassword) {
    	// The registry is started only long enough to turn the extension declarations into
    	// participant instances, and is stopped in finally even if that fails; the resulting list
    	// is used after the registry is stopped.
    	MigrationParticipantRegistry migrationParticipantRegistry = new MigrationParticipantRegistry();
    	migrationParticipantRegistry.start();
    	final List<IMigrationParticipant> participants;
    	try {
    		participants = migrationParticipantRegistry.getMigrationParticipants();
    	} finally {
    		migrationParticipantRegistry.stop();
    	}
    	// Every participant starts at status 1 before the map is published, so a GET issued before
    	// the worker reaches a participant shows it as not yet migrated.
    	HashMap<IMigrationParticipant, MigrationReport> reports = new HashMap<IMigrationParticipant, MigrationReport>();
        for (IMigrationParticipant participant : participants) {
        	MigrationReport migrationReport = new MigrationReport();
        	migrationReport.setStatus(1);
        	reports.put(participant, migrationReport);
        }
        partipantReports = reports;
        // Captured on the request thread and copied into the context the worker gets from
        // TeamServiceContext.getCurrent(), so the participants run with the requester's repository
        // URL and user id.
        final String repositoryURL = getRequestRepositoryURL();
        final String userId = TeamServiceContext.getCurrent().getUserid();
        finalizingMigrationThread = ThreadHelper.createThread(
        		new Runnable() {
        			public void run() {
        				try {
                    		TeamServiceContext tsc = TeamServiceContext.getCurrent();
                    		if (repositoryURL != null) {
                    			tsc.setRepositoryURL(repositoryURL);
                    		}
                    		if (userId != null) {
                    			tsc.setUserid(userId);
                    		}
	        				// Participants run one at a time in list order; a failure in one is
	        				// recorded in its report, and the loop continues with the next.
	        				for (IMigrationParticipant participant : participants) {
	                        	MigrationReport migrationReport = reports.get(participant);
	                        	try {
	        						migrationReport.setStatus(2);
	        		   	            // The participant receives its own report and may set
	        		   	            // progress, summary, failure reason or status on it while it
	        		   	            // runs.
	        		   	            participant.migrate(targetServerURL, targetAdminUserId, targetAdminPassword, migrationReport);
	        					} catch (Exception e) {
	        						// The full stack trace becomes the failure reason, which GET
	        						// later prints inside a CDATA section.
	        						ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        						PrintWriter pw = new PrintWriter(baos);
	        						e.printStackTrace(pw);
	        						pw.close();
	        						migrationReport.setFailureReason(baos.toString());
	        						migrationReport.setStatus(3);
	        					} finally {
	        						// Only a report still at 2 is settled here, so a status the
	        						// participant set itself is kept; a normal return gives 0
	        						// unless the participant recorded a failure reason, which
	        						// gives 3.
	        						if (migrationReport.status == 2) {
	        							migrationReport.setStatus(migrationReport.failureReason == null ? 0 : 3);
	        						}
	        					}
	        				}
        				} finally {
        					// Cleared even if the loop throws, which lets a later POST start a new
        					// run and makes GET report the run as finished.
        					finalizingMigrationThread = null;
        				}
        			}
        		}, "Finalizing Migration", getService(IServerDescriptionService.class)); //$NON-NLS-1$
        finalizingMigrationThread.start();
    }
    
    /**
     * Admin check shared by GET and POST: only a PermissionDeniedException maps to false, and any
     * other exception from the permission service reaches the caller's catch and becomes a 500
     * response.
     */
    private boolean permissionGranted() {
        IPermissionService permissionService = getService(IPermissionService.class);
        try {
            permissionService.assertPermission("JazzAdmins");
        } catch (PermissionDeniedException e) {
            return false;
        }
        return true;
    }

    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
        	if (!permissionGranted()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
        	}
	        PrintStream printStream = new PrintStream(response.getOutputStream(), false, "UTF-8");
	        response.setContentType("application/rdf+xml");
	        response.setStatus(HttpServletResponse.SC_OK);
	        printStream.append(REPORT_PREAMBLE);
	        HashMap<IMigrationParticipant, MigrationReport> reports = partipantReports;
	        // The global status starts at 1 with no reports, at 2 while the worker thread exists,
	        // and at 3 once it has ended; each participant status then lowers it, so the result is
	        // the smallest code seen. For example, with the run finished and reports at 3 and 0,
	        // the result is 0 in either iteration order.
	        int globalStatus = (reports.size() == 0 ? 1 : finalizingMigrationThread == null ? 3 : 2);
	        for (Map.Entry<IMigrationParticipant, MigrationReport> entry : reports.entrySet()) {
	        	IMigrationParticipant participant = entry.getKey();
	        	MigrationReport report = entry.getValue();
	        	printStream.append(REPORT_INDENT).append(PARTICIPANT_START).append(REPORT_CR);
	        	printStream.append(REPORT_INDENT).append(REPORT_INDENT).append(PARTICIPANT_NAME_START);
				String participantName = participant.getName();
	        	// A participant without a name attribute is listed by its toString value instead.
	        	if (participantName == null) {
	        		participantName = participant.toString();
	        	}
				printAsCDATA(participantName, printStream);
	        	printStream.append(PARTICIPANT_NAME_END).append(REPORT_CR);
	        	double progress = report.progress;
	        	// Progress is written only when positive, so a participant that never reported
	        	// progress gets no progress element.
	        	if (progress > 0) {
		        	printStream.append(REPORT_INDENT).append(REPORT_INDENT).append(MIGRATION_PROGRESS_START).append(Double.toString(progress)).append(MIGRATION_PROGRESS_END).append(REPORT_CR);
	        	}
	        	printStream.append(REPORT_INDENT).append(REPORT_INDENT).append(MIGRATION_STATUS_START);
	        	int status = report.status;
				switch (status) {
        		case 0:
		        	printStream.append(SUCCESSFUL_MIGRATION);
		        	if (globalStatus > 0) {
		        		globalStatus = 0;
		        	}
		        	break;
        		case 1:
		        	printStream.append(NOT_YET_MIGRATED);
		        	if (globalStatus > 1) {
		        		globalStatus = 1;
		        	}
	        		break;
        		case 2:
		        	printStream.append(RUNNING_MIGRATION);
		        	if (globalStatus > 2) {
		        		globalStatus = 2;
		        	}
	        		break;
        		case 3:
		        	printStream.append(FAILED_MIGRATION);
		        	if (globalStatus > 3) {
		        		globalStatus = 3;
		        	}
	        		break;
				}
				printStream.append(MIGRATION_STATUS_END).append(REPORT_CR);
				String failureReason = report.failureReason;
	        	if (failureReason != null) {
		        	printStream.append(REPORT_INDENT).append(REPORT_INDENT).append(MIGRATION_REASON_START);
		        	printAsCDATA(failureReason, printStream);
		        	printStream.append(MIGRATION_REASON_END).append(REPORT_CR);
		        	if (globalStatus > 3) {
		        		globalStatus = 3;
		        	}
	        	}
				String summary = report.summary;
				if (summary != null) {
		        	printStream.append(REPORT_INDENT).append(REPORT_INDENT).append(MIGRATION_SUMMARY_START);
		        	printAsCDATA(summary, printStream);
		        	printStream.append(MIGRATION_SUMMARY_END).append(REPORT_CR);
		        }
	        	printStream.append(REPORT_INDENT).append(PARTICIPANT_END).append(REPORT_CR);
	        }
	        printStream.append(REPORT_INDENT).append(GLOBAL_MIGRATION_STATUS_START);
        	switch (globalStatus) {
    		case 0:
		        printStream.append(SUCCESSFUL_MIGRATION);
	        	break;
    		case 1:
		        printStream.append(NOT_YET_MIGRATED);
        		break;
    		case 2:
		        printStream.append(RUNNING_MIGRATION);
        		break;
    		case 3:
		        printStream.append(FAILED_MIGRATION);
        		break;
        	}
			printStream.append(GLOBAL_MIGRATION_STATUS_END).append(REPORT_CR);
	        printStream.append(REPORT_FOOTER);
	        // Closing the stream flushes the buffered, non-autoflushing output into the response
	        // body.
	        printStream.close();
        } catch (Exception e) {
			// Any failure while building the report, including an encoding or I/O error, is sent
			// as a 500 error response.
			ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
    }
	
    @Override
    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
        	// user has to be an admin to do this
        	if (!permissionGranted()) {
                response.sendError(HttpServletResponse.SC_FORBIDDEN);
                return;
        	}
            // Each required parameter is checked in turn, and the first missing one ends the
            // request with 400 before the running-run check is reached.
            String targetServerURL = request.getParameter(TARGET_SERVER_URL_PARAMETER);
            if (targetServerURL==null) {
                ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_BAD_REQUEST, null);
                return;
            }
            String targetAdminUserId = request.getParameter(TARGET_ADMIN_USER_ID_PARAMETER);
            if (targetAdminUserId==null) {
                ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_BAD_REQUEST, null);
                return;
            }
            String targetAdminPassword = request.getParameter(TARGET_ADMIN_PASSWORD_PARAMETER);
            if (targetAdminPassword==null) {
                ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_BAD_REQUEST, null);
                return;
            }
            // Only one run at a time: while the worker thread field is set, the request is refused
            // with 409 and the existing reports are left untouched.
            if (finalizingMigrationThread != null) {
                ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), HttpServletResponse.SC_CONFLICT, null);
            	return;
            }
            migrate(targetServerURL, targetAdminUserId, targetAdminPassword);
            // 202 signals that the run has started in the background, not that it finished;
            // progress is read with GET.
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
        } catch (Exception e) {
            ServerHttpUtil.serializeError(request, response, getPublicRepositoryURL(), e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

}
