/*
 * Queues the artifacts that a comprehensive test suite print depends on. For each step it queues
 * the non-archived test case and, when the step's script appears in that test case's script list
 * and is not archived, that script too. It then queues every non-archived execution record of the
 * suite. Each item goes through the inherited queueDependency as an artifact summary in the job's
 * mime type. Failures are caught per item, per mapping pass and around both passes, so one bad
 * item sets the error flag and is logged while the rest still get queued; a
 * PrintJobCanceledException is always rethrown so cancelling stops the job.
 */
package com.ibm.rqm.print.service.engine.command;

import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.planning.common.ITestSuiteStep;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.print.common.exception.PrintException;
import com.ibm.rqm.print.common.exception.PrintJobCanceledException;
import com.ibm.rqm.print.common.rest.dto.PrintJobDTO;
import com.ibm.rqm.print.common.util.PrintType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TestsuiteComprehensivePrintCommand extends ComprehensivePrintCommand {

	private static final Log _logger = LogFactory
			.getLog(TestsuiteComprehensivePrintCommand.class);

	/**
	 * Package-private, so only code in this package can create the command; all setup is left to
	 * the parent constructor.
	 */
	TestsuiteComprehensivePrintCommand(PrintJobDTO dto, long expiresAfter)
			throws PrintException {
		super(dto, expiresAfter);
	}

	@Override
	protected void mapDependencies() {
		// Steps are mapped before execution records, so test case and script dependencies are
		// queued first.
		try {
			mapTestsuiteSteps();
			mapTestsuiteExecutionRecords();
		} catch (PrintJobCanceledException e) {
			// canceled. rethrow.
			throw e;
		} catch (Throwable t) {
			// Sets the inherited error flag instead of rethrowing, so the print can go on with
			// whatever dependencies were already queued.
			error = true;
			StringBuilder sb = new StringBuilder(String.valueOf(LOG_PREFIX));
			sb.append("an unexpected exception occurred while trying to map dependencies");
			_logger.error(sb.toString(), t);
		}
	}

	private void mapTestsuiteSteps() throws TeamRepositoryException {
		IRepositoryItemService repoService = (IRepositoryItemService) TeamServiceRegistry.INSTANCE
				.getService(IRepositoryItemService.class);

		// Only the "steps" property is fetched, since getSteps is the only attribute read from the
		// suite item.
		try {
			// attributes needed:
			// IVersionedTestSuite#getSteps
			IVersionedTestSuite vTestsuite = (IVersionedTestSuite) repoService
					.fetchItem(target.getItemHandle(),
							new String[] { "steps" });
			// An empty step list queues nothing, and the method simply returns.
			List<ITestSuiteStep> stepList = vTestsuite.getSteps();
			for (ITestSuiteStep step : stepList) {
				// The per-step try means a failed fetch or queue for one step is logged and the
				// loop moves on to the next step.
				try {
					// get testcase handle
					if (step.getVTestCase() != null) {

						// attributes needed
						// archived
						// testCase
						// stateId
						// revision
						// vScripts
						IVersionedTestCase vTestcase = (IVersionedTestCase) repoService
								.fetchItem(
										step.getVTestCase(),
										new String[] {
												"archived",
												"testCase",
												"stateId",
												"revision",
												"vScripts" });

						// don't include archived test cases
						if (!vTestcase.isArchived()) {
							// The test case is queued before its script is examined, so it stays
							// queued even if the script fetch later fails.
							super.queueDependency(
									vTestcase,
									IntegrationFrameworkConstants.ResourceType.TEST_CASE,
									PrintType.ARTIFACT_SUMMARY,
									dto.getMimeType());
							IVersionedExecutionScriptHandle vScriptH = step
									.getVScript();

							// A step with no script handle queues only its test case.
							if (vScriptH != null) {
								// search testcase scripts for matching script
								List<IVersionedExecutionScriptHandle> scriptList = vTestcase
										.getVScripts();

								// The script is queued only if its item id is in the test case's
								// script list; for example, a step pointing at script S whose test
								// case lists scripts A and B queues the test case but not S.
								boolean scriptFound = false;
								for (IVersionedExecutionScriptHandle vsh : scriptList) {
									if (vsh.sameItemId(vScriptH)) {
										scriptFound = true;
										break;
									}
								}

								if (scriptFound) {
									// attributes needed
									// archived
									// executionScript
									// stateId
									// revision
									IVersionedExecutionScript vScript = (IVersionedExecutionScript) repoService
											.fetchItem(
													vScriptH,
													new String[] {
															"archived",
															"executionScript",
															"stateId",
															"revision" });

									// Archived scripts are skipped, matching the rule applied to
									// test cases above.
									if (!vScript.isArchived()) {
										super.queueDependency(
												vScript,
												IntegrationFrameworkConstants.ResourceType.EXECUTION_SCRIPT,
												PrintType.ARTIFACT_SUMMARY,
												dto.getMimeType());
									}
								}
							}
						}
					}
				} catch (PrintJobCanceledException e) {
					// canceled. rethrow.
					throw e;
				} catch (Throwable t) {
					error = true;
					StringBuilder sb = new StringBuilder(String.valueOf(LOG_PREFIX));
					sb.append(
							"failed to add a dependency for the test suite step with itemId=\"")
							.append(step.getInternalId()).append("\"");
					_logger.error(sb.toString(), t);
				}
			}
		} catch (PrintJobCanceledException e) {
			// canceled. rethrow.
			throw e;

		} catch (Throwable t) {
			// Reached when the suite fetch or step list fails as a whole; only dependencies queued
			// before the failure remain.
			error = true;
			StringBuilder sb = new StringBuilder(String.valueOf(LOG_PREFIX));
			sb.append(
					"an unexpected error occurred while trying to map testsuite step dependencies for the testsuite with uri=\"")
					.append(target.getUri())
					.append("\".  These dependencies will be excluded from the final document.");
			_logger.error(sb.toString(), t);
		}

	}

	private void mapTestsuiteExecutionRecords() throws TeamRepositoryException {
		try {
			ITestSuiteExecutionRecordService tserService = (ITestSuiteExecutionRecordService) TeamServiceRegistry.INSTANCE
					.getService(ITestSuiteExecutionRecordService.class);
			// Records are looked up by the job's project area and the target's item handle, which
			// must be a versioned test suite handle for the cast to succeed.
			ITestSuiteExecutionRecord[] suiteTERs = tserService
					.findAllTSERByTestSuite(dto.getProjectArea(), false,
							(IVersionedTestSuiteHandle) target.getItemHandle());

			for (ITestSuiteExecutionRecord suiteTER : suiteTERs) {
				try {
					// don't include archived tsers
					if (!suiteTER.isArchived()) {
						// Archived execution records are skipped; every other record of the suite
						// is queued.
						super.queueDependency(
								suiteTER,
								IntegrationFrameworkConstants.ResourceType.SUITE_EXECUTION_RECORD,
								PrintType.ARTIFACT_SUMMARY, dto.getMimeType());
					}
				} catch (PrintJobCanceledException e) {
					// canceled. rethrow.
					throw e;
				} catch (Throwable t) {
					error = true;
					StringBuilder sb = new StringBuilder(String.valueOf(LOG_PREFIX));
					sb.append(
							"failed to add a dependency for the test suite execution record with itemId=\"")
							.append(suiteTER.getItemId()).append("\"");
					_logger.error(sb.toString(), t);
				}
			}
		} catch (PrintJobCanceledException e) {
			// canceled. rethrow.
			throw e;

		} catch (Throwable t) {
			// Reached when the service lookup or record query fails, in which case no execution
			// records are queued.
			error = true;
			StringBuilder sb = new StringBuilder(String.valueOf(LOG_PREFIX));
			sb.append(
					"an unexpected error occurred while trying to map TSER dependencies for the test suite with uri=\"")
					.append(target.getUri())
					.append("\".  These items will be missing from the resulting document.");
			_logger.error(sb.toString(), t);
		}
	}

}
