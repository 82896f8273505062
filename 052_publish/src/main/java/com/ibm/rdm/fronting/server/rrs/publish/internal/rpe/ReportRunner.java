/*
 * Runs one queued report request on its own thread: the RPE engine generates the report, then each
 * output is stored or uploaded and the resulting URLs are published as completions. Status updates
 * go out at 0%, 85% and 90% through the request. A generation failure publishes an error and ends
 * the run early. Files found for upload are deleted once uploading ends, whatever the outcome, and
 * setReportingFinished is always called on the request last.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.ibm.rational.rpe.common.utils.RPEException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.team.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Thread execution for a report creation
 *
 */
public class ReportRunner extends Thread {
	/**
	 * The request this thread works on; the listener also holds it while generation runs.
	 */
	ReportPostRequest reportRequest = null;

	public ReportRunner(ReportPostRequest reportRequest) {
		this.reportRequest = reportRequest;
	}

	
	public void run() {
		try { 
			long start = System.currentTimeMillis();
			// Stays empty if publishStatus fails before getID is reached, so the timing log then
			// shows no ID.
			String id = "";
			// Paths of outputs that were found, collected here so the finally block below deletes
			// them even if an upload throws.
			List<File> cleanup = new LinkedList<File>();
			try {
				// The listener holds this request statically, so progress events from the RPE
				// engine go to it. It is cleared once generation ends, whether it succeeded or not.
				RPEReportListener.setReportRequest(reportRequest);
				try {
					reportRequest.publishStatus(
							PublishMessages.RRDG_Status_ExecutionBegins, 0);
					id = reportRequest.getID();
					reportRequest.getReportRequest().getRpe()
							.runReport(reportRequest.getReportRequest().getRPEDSX());
				} catch (RPEException e) {
					reportRequest
							.publishCompletionWError(PublishMessages.RRDG_ReportRunner_GenerationFailed);
					PublishService.logger.error(
							PublishMessages.RRDG_ReportRunner_GenerationFailed,
							e);
					// This return still runs the finally below and the outer finally that marks
					// reporting finished, but skips the timing log.
					return;
				} finally {
					// The runner slot is released as soon as generation ends, before uploading, so the
					// handler can start the next queued report while this one still uploads. This call
					// also runs when generation throws.
					ReportRunnerHandler.freeWorkingRunner();
					RPEReportListener.cleanReportRequest();
				}

				reportRequest
						.publishStatus(
								PublishMessages.RRDG_Status_UploadingOutputs,
								85);
				JSONObject jsonLocations = new JSONObject();
				try{
					// Chooses the branch per output: true stores the file through storeReport,
					// false uploads it to the publish service and adds a recent-reports feed
					// entry.
					boolean storeOutput = reportRequest.getReportRequest().getBooleanFromRequest(ReportsConstants.REPORT_REQUEST_STORE_OUTPUT);
					//get the location of all the reports to upload them
					for (int i=0; i<reportRequest.getReportRequest().getRPEReportRequest().getLocations().size(); i++){
						String location =reportRequest.getReportRequest().getRPEReportRequest().getLocations().get(i);
						// The format is taken by position, so format i is paired with location i.
						OutputFormat fileOutputFormat = (OutputFormat) reportRequest.getReportRequest().getRPEReportRequest().getOutputFormat().toArray()[i];
						reportRequest
								.publishStatus(
										NLS.bind(PublishMessages.RRDG_Status_UploadingOutput,
												fileOutputFormat.getRPEFormatName().toUpperCase()),
										90);	
						String outputFileName = null;
						
						//Archived outputs: split the location into the containing folder and the report file name
						if(fileOutputFormat.uploadsAsArchive()){
							// For example "/tmp/out/report" gives the name "report" and the folder
							// "/tmp/out".
							outputFileName = location.substring(location.lastIndexOf(File.separator) + 1);
							location = location.substring(0,location.lastIndexOf(File.separator));							
						}
						
						File file =  new File(location);
						if(file.exists()){
							cleanup.add(file);
							String storedUrl = "";
							
							// A folder output is zipped as name plus extension, and location then
							// points at the zip, so the upload name below is the zip's file name.
							if(!file.isFile()){
								File folder = file;
								String name = outputFileName + fileOutputFormat.getOutputExtension();
								file = PublishRPEReportsUtils.generateZipFile(file, name);
								location = file.getAbsolutePath();
								folder.delete(); //delete the folder that contains the report
							}
							
							if(storeOutput){	
								storedUrl = PublishRPEReportsUtils.storeReport(file, reportRequest, fileOutputFormat);
							}else{
								// The upload name is the last path segment, e.g. "r.pdf" for
								// "/tmp/out/r.pdf".
								String storeURL =  location.substring(location.lastIndexOf(File.separator) + 1);
								storedUrl = PublishRPEReportsUtils.uploadReport(reportRequest.getReportRequest().getContext(),file,fileOutputFormat.getMimeType(),storeURL);
								// The final URL is the front-side URL, "/", the publish namespace,
								// "/report/" and the returned ID.
								String publishURL = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Publish.getNamespace() +"/";
								storedUrl = publishURL + "report/" + storedUrl;
								//add an entry to the recent reports feed
								RecentReportsFeedItem recentFeedItem = new RecentReportsFeedItem(storedUrl, PubUtils.getInstance().getCurrentTimestamp());
								ReportsRecentFeedsWorker.INSTANCE.addRecentReportFeedItem(recentFeedItem);
							}
							// Only storeReport can leave this null, since the other branch builds
							// the URL by concatenation; the IOException is caught below as an
							// upload error.
							if (storedUrl == null) {
								throw new IOException();
							}
							// Keyed by format name, so a second output with the same format name
							// replaces the first URL.
							jsonLocations.put(fileOutputFormat.getRPEFormatName(), storedUrl);							
						}else{
							reportRequest.publishCompletionWError(PublishMessages.RRDG_ReportRunner_GenerationFailed);		
							PublishService.logger.debug("Generated report not found at " + location);
							PublishService.logger.error(PublishMessages.RRDG_ReportRunner_GenerationFailed);
						}
					}
				}catch (Exception e) {
					reportRequest
							.publishCompletionWError(PublishMessages.RRDG_Status_ErrorUploadingReport);
					PublishService.logger.error(
							PublishMessages.RRDG_Status_ErrorUploadingReport,
							e);					
				}		
				finally{		
					// Runs in the finally, so URLs already stored are still published as
					// completions after a later output fails.
					if (!jsonLocations.isEmpty()) {
						for (Object format : jsonLocations.keySet()) {
							reportRequest
							.publishCompletion(
									PublishMessages.RRDG_Status_ReportComplete,
									jsonLocations.get(format).toString());
						}
					}
					
					for(int i = 0; i < cleanup.size(); i++)
						PublishRPEReportsUtils.deleteDownloadedFile(cleanup.get(i).getAbsolutePath());
				}

			}
			catch (Exception e) {
				// Catches failures outside the generation and upload handlers, such as a failing
				// status publish; the timing log below still runs.
				PublishService.logger.error(PublishMessages.RRDG_ReportRunner_GenerationFailed);
	
			} 
			PublishService.logger.info("Report " + id + " finished in " + (System.currentTimeMillis() - start) + " ms");
		}
		finally {
			// Always reached, including after the early return on generation failure.
			this.reportRequest.setReportingFinished();
		}
	}

}
