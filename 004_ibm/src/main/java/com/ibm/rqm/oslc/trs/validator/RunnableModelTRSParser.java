/*
 * Runs a TRS URI parse on a background thread and hands the resulting set of URIs to callers that
 * poll for it. One lazily created shared instance holds the worker thread, a running flag and the
 * result. startParsingThread launches a worker only when none exists. The worker stores the key
 * set of the parsed map and clears the flag and thread in its finally block, and
 * getValidationResult waits for that. interruptValidation ends a run early and drops the shared
 * instance.
 */
package com.ibm.rqm.oslc.trs.validator;

import com.ibm.team.integration.lqe.lib.trsparser.InvalidTRSException;
import com.ibm.team.integration.lqe.lib.trsparser.RollbackDetectedException;
import com.ibm.team.integration.lqe.lib.trsparser.TruncatedChangeLogException;
import com.ibm.team.integration.lqe.lib.trsparser.reader.FetchException;
import com.ibm.team.integration.lqe.lib.utils.task.TaskAbortedException;
import com.ibm.team.integration.lqe.trsparser.ITrs2InputReader;
import com.ibm.team.integration.lqe.trsparser.TRSUriParser;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Wrapper class for threaded TRS Parser operation.
 */
public class RunnableModelTRSParser  {

	private Thread  trsParserThread= null;
	private boolean validationRunning = false;
	/**
	 * Key set of the parsed-URI map. It stays null if parsing threw, unless interruptValidation
	 * has already put an empty set here.
	 */
	private Set<String> parsed= null;

	private static RunnableModelTRSParser instance = null;
	
	private RunnableModelTRSParser(){}
	
	public static RunnableModelTRSParser getRunnableModelTRSParserInstance(){
		if(instance == null) instance = new RunnableModelTRSParser();
		return instance;
	}
	
	public void startParsingThread(final TeamServiceContext context, String publicRepositoryUrl, final ITrs2InputReader reader){
		if( trsParserThread == null)  {
			validationRunning = true;
			trsParserThread = new Thread(new Runnable(){
				public void run() {
						try {
							// The worker thread must carry the caller's service context before the
							// parser runs on it.
							TeamServiceContext.setCurrent(context);
							Map<String, String> parsedMap= TRSUriParser.getParsedUris(reader);
							parsed =  parsedMap.keySet();
						} catch (TaskAbortedException | FetchException | InterruptedException | IOException
								| InvalidTRSException | RollbackDetectedException | TruncatedChangeLogException e) {
							TRSEventLogger.LOGGER.error("Unable to get Uris from TRSUriParser.", e);
						} finally {
							// Runs on success or failure, so getValidationResult stops waiting and
							// a later startParsingThread can create a new worker.
							validationRunning = false;
							trsParserThread = null;
						}
				}
			});
			trsParserThread.start();	
		}
	}
	
	public Set<String> getValidationResult(){
		// Polls in one-second steps and returns at once if no run was started. An interrupt of the
		// waiting thread is swallowed, and the loop keeps going.
		while(validationRunning && trsParserThread!=null){
			try {Thread.sleep(1000);} catch (InterruptedException e) {}
		}
		return parsed;
	}
	
	public boolean isValidationRunning() {
		return validationRunning;
	}
	
	public void interruptValidation(){
		if(validationRunning && trsParserThread!=null){
			try{
				// Gives a waiting caller an empty set rather than null when the run is cut short
				// before any result.
				if(parsed==null) parsed= Collections.emptySet();
				validationRunning = false;
				trsParserThread.interrupt();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		// Cleared even when no run was active, so the next getRunnableModelTRSParserInstance call
		// builds a fresh object. A caller still holding the old object keeps that object's state.
		instance = null;
	}

}
