package com.ibm.rdm.fronting.server.services.trs;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.jena.core.OSLCModel;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.trs.internal.CsvReader;
import com.ibm.rdm.fronting.server.services.trs.internal.LQEValidatorResults;
import com.ibm.rdm.fronting.server.services.trs.internal.PostCancelledException;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.ValidationInProgressException;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedResourceCollector;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedShapeHelper;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PostTracker;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.vvc.IVersionInfo;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * LQE Data Validator. Validates LQE for Trs2-related resources.
 * 
 */
public class LQEDataValidator {
    private final static Log _logger = LogFactory.getLog(LQEDataValidator.class);
    private final static Log _perfLogger = PerfLog.getPerfLogger(LQEDataValidator.class);
  
    // These are the output report files.
    // Some of them are used in code to check for specific situations
    private final static String FILE_DNG_FGCURLS_EXTRA_IN_LQE = "FGCX.list";
    /**
     * These names are matched again in confirmTRSrepairUsingValidationOutputFiles when a previous
     * report is read back. Renaming one sends files written under the old name to the default
     * branch.
     */
    private final static String FILE_DNG_CONFIG_URLS_EXTRA_IN_LQE = "CFGX.list";
    private final static String FILE_DNG_FGCURLS_MISSING_FROM_LQE = "FGCM.list";
    private final static String FILE_DNG_CONFIG_URLS_MISSING_FROM_LQE = "CFGM.list";
    private final static String FILE_DNG_VERSIONS_MISSING_FROM_LQE = "VM.list";
    private final static String FILE_DNG_MEMBERS_MISSING_FROM_LQE = "MM.list";
    private final static String FILE_DNG_MEMBERS_EXTRA_IN_LQE = "MX.list";
    private final static String FILE_DNG_UNMAPPED_URLS_IN_LQE = "U.list";
    private final static String FILE_DNG_SELECTIONS_EXTRA_IN_LQE = "SX.list";
    private final static String FILE_DNG_VERSIONS_EXTRA_IN_OPTOUT = "VX.list";
    private final static String FILE_VALIDATION_TARGETS = "targets.list";
    
    // Other constants
    private final static String EXTRA = "X ";
    /**
     * These are log prefixes. Each letter matches the one used in the related report file names,
     * such as FGCX, FGCM and U.list.
     */
    private final static String MISSING = "M ";
    private final static String UNMAPPED = "U ";
    private final static String SKIPPING_SELECTION_CHECK_MSG = "Skipping selection check for opt-out configuration ";
   
    // Variable shared between all data validation instances
    private static final TrsEnvironment trsEnv = TrsEnvironment.instance();
    private static final IConfigurationCacheService configService = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
    
    // LQE access 
    private Trs2LQEHelper lqeHelper;
    
    // Tracing
    private Tracer _tracer;
    
    // Output report files
    private LQEValidatorResults resultsWriter;
    
    // Support for avoiding simultaneous validations
    private static String inProgressValidationUUID = null;
    
    // the UUID of this POST request
    private final String postUUID;
    
    /** 
     * Factory. Will not create an instance of the validator if another
     * validation is in progress.
     * @return a valid instance, or null if another validator is alive. 
     */
    public synchronized static LQEDataValidator newInstance(String postUUID, String lqeFrontingURL) throws IOException {
    	// This only refuses creation while a validation is already marked. The marker itself is
    	// set in epValidateData, so that is where a second concurrent post is finally refused.
    	if (inProgressValidationUUID == null) {
    		return new LQEDataValidator(postUUID, lqeFrontingURL);
    	} else {
    		return null;
    	}
    }
    
    /**
     * Construct a LQE data validator
     * @throws IOException If the output folder cannot be prepared
     */
    private LQEDataValidator(String postUUID, String lqeFrontingURL) throws IOException {
    	this._tracer = new Tracer(_logger, _perfLogger, postUUID);
    	String tempDirPath = Config.getInstance().getLQEValidationTemporaryDirectory();
    	
    	// Make sure we can write in the output path
    	if (tempDirPath != null) {
    		File d = new File(tempDirPath);
    		// A missing, non-directory or unwritable path does not fail construction. It is logged
    		// and replaced by null.
    		if (!d.exists() || !d.isDirectory() || !d.canWrite()) {
    			_tracer.error("The specified temporary directory cannot be accessed: " + tempDirPath);
    			_tracer.warn("Will fall back to the default temporary directory");
    			tempDirPath = null; // we will fall back to the default
    		}
    	}
    	// Report files for this post are kept apart by postUUID.
    	this.resultsWriter = new LQEValidatorResults(tempDirPath, postUUID);
    	this.resultsWriter.setNonReportFile(FILE_VALIDATION_TARGETS);
    	this.postUUID = postUUID;
        // The LQE fronting URL is handed to the helper once, at construction.
        this.lqeHelper = Trs2LQEHelper.getInstance(lqeFrontingURL, _tracer);
    }
    
    public Tracer getTracer(){
    	return _tracer;
    }
    
    /** Counting the DNG resources validated against LQE */
    int totalDNGvalidatedResources = 0;
    /**
     * Accumulated over the run and logged as a total at the end of epValidateData.
     */
    public void count4DNG(int validated) {
    	this.totalDNGvalidatedResources += validated;
    }
    
    /** Counting the LQE resources validated against DNG */
    int totalLQEvalidatedResources = 0;
    public void count4LQE(int validated) {
    	this.totalLQEvalidatedResources += validated;
    }

    /** Collecting time statistics about the comparison of structures */
	long structuresDuration = 0;
    /**
     * Durations are in milliseconds, added up over the run and logged in the timing summary.
     */
    public void timeStructures(long duration) {
    	this.structuresDuration += duration;
    }

    /** Collecting time statistics about queries for selections */
	long selectionsQueryDuration = 0;
	public void timeSelectionsQuery(long duration) {
		this.selectionsQueryDuration += duration;
	}
    
	/** Collecting time statistics about collection of the versioned artifacts in a configurations */
	long versionsCollectionDuration = 0;
	public void timeVersionsCollection(long duration) {
		this.versionsCollectionDuration += duration;
	}
	
	/** Collecting time statistics about checks for versions presence in LQE */
	long versionsCheckInLQEDuration = 0;
	public void timeVersionsCheckInLQE(long duration) {
		this.versionsCheckInLQEDuration += duration;
	}
	
	/** Collecting time statistics about checking if missing links found in LQE are in fact CLM links */
	long clmLinksCheckDuration = 0;
	public void timeCLMlinksCheckDuration(long duration) {
		this.clmLinksCheckDuration += duration;
	}
	
	/** Collecting time statistics about checking for presence of deleted artifacts in opt-out projects */
	long optOutDeletedCheckDuration = 0;
	public void timeOptOutDeletesCheckDuration(long duration) {
		this.optOutDeletedCheckDuration += duration;
	}
	
	/**
	 * Launches the DNG repository validation using the API endpoint.
	 * @param validationReportName optional name of an output zip file containing the
	 * 			results of a previous data validation. If provided, the repairs reported
	 * 			in it are confirmed against LQE instead of running a new validation.
	 * @throws IOException
	 * @throws TeamRepositoryException
	 * @throws ValidationInProgressException if another validation is in-flight 
	 * @throws PostCancelledException - if the task was cancelled
	 */
	public void epValidateData(Set<String> componentURLs, String validationReportName, RMRestResponse response) 
    				throws IOException, TeamRepositoryException, ValidationInProgressException, PostCancelledException {
		// Make sure that only one validation runs at a time
		synchronized (trsEnv) {
			// The test and the set happen in one block, so two posts entering here cannot both
			// pass the check. This method does not clear the marker; stopValidationInProgress with
			// the same postUUID releases it.
			if (validationInProgress() != null) {
				throw new ValidationInProgressException(this.postUUID);
			}
			LQEDataValidator.setValidationInProgress(this.postUUID);
		}
    	String _source = Tracer.getSource(this, "epValidateData");
    	_tracer.call(_source, componentURLs, validationReportName, response);
    	_tracer.info("=========================");
    	_tracer.info("LQE data validation START");
    	_tracer.info("=========================");
    	
    	boolean accessGranted = false;
    	if (Config.getInstance().shouldGrantLQEPermissionAutomatically()) {
    		try {
    			accessGranted = lqeHelper.updateFunctionalUserLQEaccess(true);
    			if (accessGranted) {
    				// After a successful grant, waits 10 * 1000 ms, that is ten seconds, before
    				// any LQE query.
    				Trs2UtilsHelper.waitAsec(10*1000); // allow for some time in order to grant permissions
    			}
    		} catch (TeamRepositoryException e1) {
    			_tracer.warn("Exception while granting LQE permission to the functional user: " + e1.getMessage());
    		}
			// Without a grant the run stops here unless grant errors are configured to be ignored.
			// This return comes before the try, so the finally below does not run; with no grant
			// there is nothing to revoke.
			if (!accessGranted && !Config.getInstance().shouldIgnoreLQEPermissionGrantErrors()) {
				_tracer.error("Could not grant LQE permission to the DNG functional user; validation cannot continue unless 'Ignore permission grant errors during LQE validation' is enabled");
				_tracer.endCall(_source);
				PostTracker.failPost(postUUID);
				return;
			}
		}
    	
    	// A cancellation is checked after the grant, before any validation work.
    	cancelCheck();
    	
    	try {
    		long start = System.currentTimeMillis();
    		// A blank report name starts a new validation. A given name confirms the repairs in
    		// that report instead, and the timing summary below is skipped.
    		if (CharUtil.isNullOrBlank(validationReportName)) {
    			
        		doValidate(response, componentURLs);
        		long duration = System.currentTimeMillis() - start;
        		this._tracer.info("Validation took " + Trs2UtilsHelper.formatDuration(duration));
        		
        		this._tracer.info("\tDNG TRS resources identification took " + Trs2UtilsHelper.formatDuration(this.versionsCollectionDuration));
        		this._tracer.info("\tLQE resources presence check took " + Trs2UtilsHelper.formatDuration(this.versionsCheckInLQEDuration));
        		this._tracer.info("\tStructures membership validation took " + Trs2UtilsHelper.formatDuration(this.structuresDuration));
        		this._tracer.info("\tLQE selections queries took " + Trs2UtilsHelper.formatDuration(this.selectionsQueryDuration));
        		this._tracer.info("\tChecking if the missing links are CLM links took " + Trs2UtilsHelper.formatDuration(this.clmLinksCheckDuration));
        		this._tracer.info("\tDetecting the deleted versions from opt-out projects took " + Trs2UtilsHelper.formatDuration(this.optOutDeletedCheckDuration));
        		
        		this._tracer.info(String.valueOf(totalDNGvalidatedResources) + " DNG resources have been validated against " + this.totalLQEvalidatedResources + " LQE resources.");

    		} else {
    			doConfirm(response, validationReportName);
    		}
    	} finally {
    		// Runs after success, an exception or a cancellation inside the try. Removal is
    		// attempted only when this call's grant succeeded.
    		boolean accessRemoved = false;
    		if (Config.getInstance().shouldGrantLQEPermissionAutomatically()) {
    			try {
    				if (accessGranted) {
    					accessRemoved = lqeHelper.updateFunctionalUserLQEaccess(false);
    				}
    			} catch (TeamRepositoryException e1) {
    				_tracer.warn("Exception while removing the DNG functional user from the LQE Permissions: " + e1.getMessage());
    			}
    			if (accessGranted && !accessRemoved) {
					_tracer.warn("The DNG functional user was added to the LQE users, but could not be removed after that");
				}
    		}
    	}
    	_tracer.endCall(_source);
	}
    
	/**
	 * Are we still allowed to work, or was the task cancelled?
	 * @throws PostCancelledException if the task was cancelled
	 */
    private void cancelCheck() throws PostCancelledException {
        // Throwing is how a cancelled post stops, so callers need no return check. The check sits
        // between expensive steps.
        if (PostTracker.isCancelled(postUUID)) {
            throw new PostCancelledException("LQE data validation task " + postUUID + " cancelled upon request");
        }
    }

    /**
     * Confirm that the TRS repair actions that were taken are reflected in LQE
     * 
     * @param response
     * @param validationReportName
     * @throws PostCancelledException
     */
	private void doConfirm(RMRestResponse response, String validationReportName) throws PostCancelledException {
		String _source = Tracer.getSource(this, "doConfirm");
		_tracer.call(_source, response, validationReportName);
		
		// Validate the input
		String reportFile = validationReportName;
		// The name is tried first as a path as given, then relative to the logs folder. The post
		// fails with 400 only when neither exists.
		if (!new File(reportFile).exists()) {
			reportFile = new File(resultsWriter.getLogsFolder()) + File.separator + validationReportName;
			if (!new File(reportFile).exists()) {
				String msg = "The specified validation report file could not be found: " + reportFile;
				_tracer.error(msg);
	    		response.setStatusCode(400);
	    		response.setReason(msg);
	    		PostTracker.failPost(postUUID);
				_tracer.endCall(_source);
				return;
			}
		}
		
		// Extract the files to check
		File zipContentsFolder;
		try {
			zipContentsFolder = Trs2UtilsHelper.extract(reportFile);
		} catch (IOException e) {
			String msg = "Unable to extract the validation report contents: " + e.getMessage();
			_tracer.error(msg, e);
			_tracer.traceError();
    		response.setStatusCode(500);
    		response.setReason(msg);
    		PostTracker.failPost(postUUID);
    		return;
		}
		
		// A cancellation is checked after extraction and before any LQE queries.
		cancelCheck();
		
		// Check the current state of each resource against LQE
		try {
			// The returned status is not used here. Problems found are written through
			// resultsWriter and end up in the zipped output.
			confirmTRSrepairUsingValidationOutputFiles(zipContentsFolder);
		} catch (Exception e) {
			String msg = "Unexpected exception encountered while confirming the repairs: " + e.getMessage();
			_tracer.error(msg, e);
			_tracer.traceError();
    		response.setStatusCode(500);
    		response.setReason(msg);
    		PostTracker.failPost(postUUID);
			return;
		}
		
		// Zip-up the results. 
		try {
			if (resultsWriter.reportFilesAvailable()) {
				String path = resultsWriter.makeResultsAvailable();
				_tracer.info("Resources flagged by validation available through " + path);
			} else {
				_tracer.info("No flagged resources (which is usually a good thing)");
			}
			
			_tracer.info("Cleaning up the temporary files...");
			int problems = resultsWriter.deleteTemporaryFiles();
			if (problems > 0) {
				_tracer.warn(problems + " problems found while cleaning up the files");
				_tracer.warn(resultsWriter.getWorkingFolderPath() + " might need manual cleanup");
			}
		} catch (Exception e) {
			String msg = "Unable to collect the validation output from " + e.getMessage();
			_tracer.warn(msg, e);
		}
		_tracer.endCall(_source);
	}
    
    /**
     * Validate the changes reported in a previous LQE data validation
     * @param zipContentsFolder folder holding the extracted zip results file
     * @return true if all the validation reports did not show errors
     */
    private boolean confirmTRSrepairUsingValidationOutputFiles(File zipContentsFolder) throws Exception {
		File[] validationFiles = zipContentsFolder.listFiles();
		boolean status = true;
		// Files are handled in whatever order listFiles gives. Each result is AND-ed in, so one
		// failure makes the total false, but the remaining files are still checked.
		for (File outputFile : validationFiles) {
			String name = outputFile.getName();
			switch(name) {
			case FILE_DNG_MEMBERS_EXTRA_IN_LQE:
				status &= this.confirmMembersInStructures(outputFile, false);
				break;
			case FILE_DNG_MEMBERS_MISSING_FROM_LQE:
				status &= this.confirmMembersInStructures(outputFile, true);
				break;
			case FILE_DNG_FGCURLS_MISSING_FROM_LQE:
			case FILE_DNG_CONFIG_URLS_MISSING_FROM_LQE:
			case FILE_DNG_VERSIONS_MISSING_FROM_LQE:
				status &= this.confirmLQEresourcesPresence(outputFile);
				break;
			case FILE_DNG_VERSIONS_EXTRA_IN_OPTOUT:
			case FILE_DNG_FGCURLS_EXTRA_IN_LQE:
			case FILE_DNG_CONFIG_URLS_EXTRA_IN_LQE:
				status &= this.confirmResourcesDeleted(outputFile);
				break;
			case FILE_DNG_SELECTIONS_EXTRA_IN_LQE:
				status &= this.confirmResourcesSelection(outputFile, false);
				break;
			case FILE_DNG_UNMAPPED_URLS_IN_LQE:
				status &= this.confirmResourcesSelection(outputFile, true);
				break;
			// Files that are not reports, such as targets.list, land here and are only logged.
			default:
				_logger.error("Unknown output file " + name + ". Cannot process as the logic is not implemented.");
			}
		}
		if (!status) {
            _logger.warn("The repair confirmation found some problems. Check the output logs.");
		}
    	return status;
    }
	
    /**
     * Make sure the specified versioned URIs no longer exist in LQE
     * @throws Exception
     */
    private boolean confirmResourcesDeleted(File resourcesFile) throws Exception {
    	// A cancellation is checked once per report file.
    	cancelCheck();
    	int batchSize = Config.getInstance().getLQESparqlBatchSize();
    	CsvReader reader = null;
    	Set<String> batchToCompare = Sets.newHashSet();
    	boolean allDeleted = true;
    	try {
    		reader = new CsvReader(resourcesFile);
    		String versionedURL = null;
    		while ((versionedURL = reader.readURL()) != null) {
    			batchToCompare.add(versionedURL);
    			// For an extra configuration, its selections URI is also checked, so both must be
    			// gone from LQE.
    			if (resourcesFile.getName().contains(FILE_DNG_CONFIG_URLS_EXTRA_IN_LQE)) {
    				batchToCompare.add(trsEnv.configurationToSelectionsUri(versionedURL));
    			}
    			// A batch is sent each time it reaches exactly batchSize entries. The remainder
    			// goes in the query after the loop.
    			if (batchSize == batchToCompare.size()) {
    				Set<String> missing = queryLQEForVersionsPresence("sparql", batchToCompare);
    				// missing holds the batch entries LQE did not return; for this file, that
    				// absence is what a confirmed deletion looks like.
    				allDeleted &= checkForDeletedThatExist(missing, batchToCompare, resourcesFile);
    				missing.clear();
    				batchToCompare.clear();
    			}
    		}
    		if (batchToCompare.size() > 0) {
    			Set<String> missing = queryLQEForVersionsPresence("sparql", batchToCompare);
				allDeleted &= checkForDeletedThatExist(missing, batchToCompare, resourcesFile);
				missing.clear();
				batchToCompare.clear();
    		}
    		return allDeleted;
    	} finally {
    		Trs2UtilsHelper.close(reader);
    	}
    }

    /**
     * Check for presence of deleted resources in LQE
     * @param missing
     * @param batchToCompare
     * @param resourcesFile
     * @return
     * @throws IOException
     */
	private boolean checkForDeletedThatExist(Set<String> missing, Set<String> batchToCompare, File resourcesFile) throws IOException {
		// Subtract all the missing and what we have left are the URIs which exist
		batchToCompare.removeAll(missing);
		
		// The URIs that still exist are dumped under the same name as the input report file.
		if (!batchToCompare.isEmpty()) {
			this._tracer.warn(EXTRA + batchToCompare.size() + " resources");
			this.resultsWriter.dump(batchToCompare, resourcesFile.getName());
			return false;
		} else {
			return true;
		}
	}
    /**
     * Make sure the specified versioned resources exist
     * @throws Exception
     */
    private boolean confirmLQEresourcesPresence(File resourcesFile) throws Exception {
    	// A cancellation is checked once per report file.
    	cancelCheck();
    	int batchSize = Config.getInstance().getLQESparqlBatchSize();
    	CsvReader reader = null;
    	Set<String> batchToCompare = Sets.newHashSet();
    	boolean allPresent = true;
    	try {
    		reader = new CsvReader(resourcesFile);
    		String versionedURL = null;
    		while ((versionedURL = reader.readURL()) != null) {
    			batchToCompare.add(versionedURL);
    			if (batchSize == batchToCompare.size()) {
    				Set<String> missing = queryLQEForVersionsPresence("sparql", batchToCompare);
    				// Entries the versions query did not return get a second lookup at the shapes
    				// endpoint before being reported.
    				if (!missing.isEmpty()) {
    					missing = queryLQEForTypesPresence(missing);
    				}
    				if (!missing.isEmpty()) {
    					this._tracer.warn(MISSING + missing.size() + " resources");
    					allPresent = false;
    					resultsWriter.dump(missing, resourcesFile.getName());
    					missing.clear();
    				}
    				batchToCompare.clear();
    			}
    		}
    		if (batchToCompare.size() > 0) {
    			Set<String> missing = queryLQEForVersionsPresence("sparql", batchToCompare);
				if (!missing.isEmpty()) {
					missing = queryLQEForTypesPresence(missing);
				}
				if (!missing.isEmpty()) {
					this._tracer.warn(MISSING + missing.size() + " resources");
					allPresent = false;
					resultsWriter.dump(missing, resourcesFile.getName());
					missing.clear();
				}
    		}
    		return allPresent;
    	} finally {
    		Trs2UtilsHelper.close(reader);
    	}
    }
    
    // Versioned shape URLs are looked up again at the shapes endpoint before being reported as missing
    private Set<String> queryLQEForTypesPresence(Set<String> urlsToCheck) throws Exception {
    	Set<String> missingURLs = Sets.newHashSet();
    	Set<String> typeURLs = Sets.newHashSet();
    	for (String url : urlsToCheck) {
    		if (url.contains("/" + RRCConstants.Service.VersionedResourceShapes.getFrontingName() + "/")) {
    			typeURLs.add(url);
    		} else {
    			missingURLs.add(url);
    		}
    	}
    	// Non-shape URLs stay missing as they are. Shape URLs are missing only if the shapes
    	// endpoint does not return them either.
    	missingURLs.addAll(queryLQEForVersionsPresence("sparql/shapes", typeURLs));
    	return missingURLs;
    }
    
    /**
     * Make sure that resources in the specified versioned url map to the selection based on the second url 
     * @param mappingsFile
     * @return
     * @throws Exception
     */
    private boolean confirmResourcesSelection(File mappingsFile, boolean checkForMissing) throws Exception {
    	// A cancellation is checked once per report file.
    	cancelCheck();
		int batchSize = Config.getInstance().getLQESparqlBatchSize();
    	CsvReader reader = null;
    	Set<String> batchToCompare = Sets.newHashSet();
    	
    	// Process the changes - there may be more than one changed stream in the output
    	boolean status = true;
    	try {
    		reader = new CsvReader(mappingsFile);
    		Trs2UtilsRestService.Pair mapping = null;
    		
    		String configurationURL = null;
    		while ((mapping = reader.readMapping()) != null) {
    			// Rows are grouped by their second URL, the configuration. A batch is checked when
    			// the configuration changes or when it fills. Rows for one configuration need not
    			// be adjacent; scattered rows just lead to more, smaller batches.
    			if (configurationURL == null) {
    				configurationURL = mapping.getSecondURL();
    			}
    			if (!mapping.getSecondURL().equals(configurationURL)) {
    				status &= this.batchCheckSelections(configurationURL, batchToCompare, checkForMissing);
    				configurationURL = mapping.getSecondURL();
    				batchToCompare.clear();
    			}
    			batchToCompare.add(mapping.getFirstURL());
    			
    			if (batchSize == batchToCompare.size()) {
    				status &= this.batchCheckSelections(configurationURL, batchToCompare, checkForMissing);
    				batchToCompare.clear();
    			}
    		}
    		if (batchToCompare.size() > 0) {
    			status &= batchCheckSelections(configurationURL, batchToCompare, checkForMissing);
    			batchToCompare.clear();
    		}
    		return status;
    	} finally {
			Trs2UtilsHelper.close(reader);
		}
    }
    
	/**
	 * Make sure LQE has the desired selection
	 * @param configurationUrl
	 * @param batchToCompare
	 * @param checkForMissing true to report unmapped versions, false to report extra selections
	 * @throws Exception
	 */
	private boolean batchCheckSelections(String configurationUrl, Set<String> batchToCompare, boolean checkForMissing) throws Exception {
		// A blank configuration URL cannot be mapped to a selection, so the batch counts as
		// confirmed.
		if (CharUtil.isNullOrBlank(configurationUrl)) {
			return true;
		}
		String selectionUrl = trsEnv.configurationToSelectionsUri(configurationUrl);
		Set<String> selectedVersions = queryLQEForVersionsSelection(selectionUrl, batchToCompare);
   		// Only the batch's own URLs are requested from the selection, not the whole selection.
   		return confirmSelections(batchToCompare, selectedVersions, configurationUrl, checkForMissing);
	}

	private boolean confirmSelections(Set<String> batchToCompare, Set<String> selectedVersions, 
										String configurationUrl, boolean checkForUnmapped) throws IOException {
		Set<String> unmapped = Sets.newHashSet();
		Set<String> extra = Sets.newHashSet();
		for (String versionedURI : batchToCompare) {
			boolean selectedInLQE = selectedVersions.contains(versionedURI);
			// With the flag set, only unmapped entries are collected; without it, only extra ones.
			// So at most one of the two reports below is written.
			if (checkForUnmapped && !selectedInLQE) {
				unmapped.add(versionedURI);
			}
			if ((!checkForUnmapped) && selectedInLQE) {
				extra.add(versionedURI);
			}
		}
		if (!unmapped.isEmpty()) {
			this._tracer.warn(UNMAPPED + unmapped.size() + " versions in " + configurationUrl);
			// The configuration URL is written with the report, so a later confirmation can group
			// rows by it.
			this.resultsWriter.dump(unmapped, configurationUrl, FILE_DNG_UNMAPPED_URLS_IN_LQE);
			return false;
		}
		if (!extra.isEmpty()) {
			this._tracer.warn(EXTRA + extra.size() + " versions in " + configurationUrl);
			this.resultsWriter.dump(extra, configurationUrl, FILE_DNG_SELECTIONS_EXTRA_IN_LQE);
			return false;
		}
		return true;
   	}

    /**
	 * Make sure the membership for all new arts matches that in LQE
	 * @param membershipFile
	 * @throws Exception
	 */
	private boolean confirmMembersInStructures(File membershipFile, boolean checkForMissing) throws Exception {
		// A cancellation is checked once per report file.
		cancelCheck();
    	CsvReader reader = null;
    	Set<String> moduleMembers = Sets.newHashSet();
    	boolean status = true;
    	try {
    		reader = new CsvReader(membershipFile);
    		Trs2UtilsRestService.Pair mapping = null;
    		
    		String versionedStructureURL = null;
    		Set<String> membersInLQE = null;
    		while ((mapping = reader.readMapping()) != null) {
    			// Rows are grouped by their new URL, the structure version; the old URL is the
    			// member. LQE members are fetched when a structure's group starts.
    			if (versionedStructureURL == null) {
    				versionedStructureURL = mapping.getNewURL();
    				membersInLQE = getLQEMembersForStructureVersion(versionedStructureURL);
    			}
    			if (!mapping.getNewURL().equals(versionedStructureURL)) {
    				status &= checkMembershipInBatch(versionedStructureURL, membersInLQE, moduleMembers, checkForMissing);
    				versionedStructureURL = mapping.getNewURL();
    				membersInLQE = getLQEMembersForStructureVersion(versionedStructureURL);
    				moduleMembers.clear();
    			}
    			moduleMembers.add(mapping.getOldURL());
    		}
    		if (moduleMembers.size() > 0) {
   				// The last group's LQE members are fetched again right before its check.
   				membersInLQE = getLQEMembersForStructureVersion(versionedStructureURL);
   				status &= checkMembershipInBatch(versionedStructureURL, membersInLQE, moduleMembers, checkForMissing);
    		}
	    	return status;
		} finally {
			Trs2UtilsHelper.close(reader);
		}
	}

	/**
	 * Validate the membership part of the collected structures 
	 * @param versionedStructureUrl
	 * @param membersInLQE
	 * @param moduleMembers
	 * @param checkForMissing
	 * @return
	 * @throws IOException
	 */
	private boolean checkMembershipInBatch(String versionedStructureUrl, Set<String> membersInLQE, Set<String> moduleMembers, boolean checkForMissing) throws IOException {
		if (membersInLQE == null) {
			return true; // nothing retrieved from LQE for this structure
		}
		
		// Subtract the collected membership from the LQE one
		Iterator<String> membersIt = moduleMembers.iterator();
		while (membersIt.hasNext()) {
			String memberURI = membersIt.next();
			// Matched members are removed from both sets, and both sets belong to the caller. What
			// remains in moduleMembers was in the report but is not in LQE. What remains in
			// membersInLQE is in LQE but was not in the report. Each call therefore changes both
			// sets it is given.
			if (membersInLQE.contains(memberURI)) {
				membersInLQE.remove(memberURI);
				membersIt.remove();
			}
		}
		boolean allAccountedFor = true;
		if (checkForMissing && !moduleMembers.isEmpty()) {
			this._tracer.warn(MISSING + moduleMembers.size() + " structure members in " + versionedStructureUrl);
			// The structure URL is written with the members, which is how
			// confirmMembersInStructures regroups them.
			this.resultsWriter.dump(moduleMembers, versionedStructureUrl, FILE_DNG_MEMBERS_MISSING_FROM_LQE);
			allAccountedFor = false;
		}
		if ((!checkForMissing) && !membersInLQE.isEmpty()) {
			this._tracer.warn(EXTRA + membersInLQE.size() + " structure members in " + versionedStructureUrl);
			this.resultsWriter.dump(membersInLQE, versionedStructureUrl, FILE_DNG_MEMBERS_EXTRA_IN_LQE);
			allAccountedFor = false;
		}
		return allAccountedFor;
	}
    	
	/**
	 * Perform the LQE data validation
	 * @param response REST service response
	 * @throws IOException
	 * @throws TeamRepositoryException
	 */
    private void doValidate(RMRestResponse response, Set<String> componentURLs) throws IOException, TeamRepositoryException, PostCancelledException {
    	String _source = Tracer.getSource(this, "doValidate");
    	_tracer.call(_source, response, componentURLs);
    	
    	/////////////////////////////////////////
    	/// 1. Validate components and configurations
    	/////////////////////////////////////////
    	
    	Map<String, Collection<String>> activeConfigurations = getActiveConfigurations(componentURLs);
    	// With nothing to validate, the post ends with 200 and this reason rather than as a
    	// failure.
    	if (activeConfigurations.isEmpty()) {
    		String msg = "No active configurations to process. Check the server logs for warnings.";
    		_tracer.warn(msg);
    		response.setStatusCode(HttpURLConnection.HTTP_OK);
    		response.setReason(msg);
    		_tracer.endCall(_source);
    		return;
    	}
    	
		_tracer.info(getSize(activeConfigurations) + " active configurations to validate");
		// A non-empty target list scopes the run. LQE then holds data beyond the targets, so extra
		// FGCs and configurations in LQE are not reported.
		boolean validationIsScoped = componentURLs != null && !componentURLs.isEmpty();
		
		// A cancellation is checked before the first LQE query.
		cancelCheck();

		_tracer.info("Validating the LQE data as " + this.lqeHelper.whoAmI());
		
		// Ask LQE for the FGCs
    	Map<String, String> lqeFGCsMap;
    	try {
    		lqeFGCsMap = getLQEFGCs(response);
			count4LQE(lqeFGCsMap.size());
    	} catch (Exception e) {
    		String msg = "Unable to query for the FGCs in LQE: " + e.getMessage();
    		_tracer.error(msg, e);
    		response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
    		response.setReason(msg);
    		PostTracker.failPost(postUUID);
    		_tracer.traceError();
    		return;
    	}

    	// A cancellation is checked between the FGC and configuration steps.
    	cancelCheck();
    	
    	// Compare the FGC data
    	Set<String> dngFGCURLsMissingFromLQE = Sets.newHashSet();
    	Set<String> dngFGCIDsPresentInLQE = Sets.newHashSet();
    	compareFGCdata(activeConfigurations, lqeFGCsMap, dngFGCURLsMissingFromLQE, dngFGCIDsPresentInLQE, validationIsScoped);
    	
    	// Ask LQE for the configurations
    	Map<String, String> lqeConfigsMap;
    	try {
    		lqeConfigsMap = getLQEDNGConfigs(response);
			count4LQE(lqeConfigsMap.size());
    	} catch (Exception e) {
    		String msg = "Unable to query for the configurations in LQE: " + e.getMessage();
    		_tracer.error(msg, e);
    		response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
    		response.setReason(msg);
    		PostTracker.failPost(postUUID);
    		_tracer.traceError();
    		return;
    	}
    	
    	// A cancellation is checked before the type query.
    	cancelCheck();
    	
    	// Compare the configuration metadata
    	Set<String> dngConfigURLsMissingFromLQE = Sets.newHashSet();
    	Set<String> dngConfigIDsPresentInLQE = Sets.newHashSet();
    	compareConfigurationsOnly(activeConfigurations, lqeConfigsMap, dngConfigURLsMissingFromLQE, dngConfigIDsPresentInLQE, validationIsScoped);
    	
    	// Past this point the LQE configuration map is no longer needed; compareConfigurationsOnly
    	// has already reduced it to the extras.
    	lqeConfigsMap.clear();
    	lqeConfigsMap = null;
    	
    	/////////////////////////////////////////
    	/// 2. Validate types and artifacts
    	/////////////////////////////////////////
    	
    	// Ask LQE for all the types
    	Set<String> lqeDNGTypes = null;
    	try {
    		// Types must be fetched before the content comparison, which uses them to accept
    		// versions the versions query did not return.
    		lqeDNGTypes = getLQEDNGTypes(response);
			count4LQE(lqeDNGTypes.size());
    	} catch (Exception e) {
    		String msg = "Unable to query for the types in LQE: " + e.getMessage();
    		_tracer.error(msg, e);
    		response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
    		response.setReason(msg);
    		PostTracker.failPost(postUUID);
    		_tracer.traceError();
    		return;
    	}

    	// A cancellation is checked before the long content comparison.
    	cancelCheck();
    	
    	// Compare configurations content 
    	try {
    		_tracer.info("Comparing configurations contents");
    		compareConfigurationContents(activeConfigurations, lqeDNGTypes);
    	} catch (Exception e) {
    		String msg = "Unable to compare the configuration contents: " + e.getMessage();
    		_tracer.error(msg, e);
    		_tracer.traceError();
    		response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
    		response.setReason(msg);
    		PostTracker.failPost(postUUID);
    		return;
    	}

    	// Check for deletions/duplicates in any (all) opt-out projects
    	try {
        	// The configuration setting picks one of the two opt-out checks. Both skip opted-in
        	// projects and cover only the projects in activeConfigurations.
        	if (Config.getInstance().enableSearchForDeletedArtifactsWhenValidatingLQE()) {
        		this._tracer.info("Searching for deleted versions, from opt-out projects, that might still be present in LQE");
        		checkOptOutProjectsForDeletedArtifacts(activeConfigurations.keySet());
        	} else {
        		this._tracer.info("Checking LQE for duplicated versions in opt-out projects");
        		checkOptOutProjectsForDuplicates(activeConfigurations.keySet());
        	}
    	} catch (Exception e) {
    		String msg = "Unable to search for duplicates in opt-out projects: " + e.getMessage();
    		_tracer.error(msg, e);
    		_tracer.traceError();
    		response.setStatusCode(HttpURLConnection.HTTP_INTERNAL_ERROR);
    		response.setReason(msg);
    		PostTracker.failPost(postUUID);
    		return;
    	}
    	
		// Zip-up the results.
    	try {
			if (resultsWriter.reportFilesAvailable()) {
				String path = resultsWriter.makeResultsAvailable();
				_tracer.info("Resources flagged by validation available through " + path);
			} else {
				_tracer.info("No flagged resources (which is usually a good thing)");
			}
			
			_tracer.info("Cleaning up the temporary files...");
			int problems = resultsWriter.deleteTemporaryFiles();
			if (problems > 0) {
				_tracer.warn(problems + " problems found while cleaning up the files");
				_tracer.warn(resultsWriter.getWorkingFolderPath() + " might need manual cleanup");
			}
		} catch (Exception e) {
			String msg = "Unable to collect the validation output from " + e.getMessage();
			_tracer.warn(msg, e);
		}
    	
    	///// 3. Shut down
    	if (lqeDNGTypes != null) {
    		lqeDNGTypes.clear();
    		lqeDNGTypes = null;
    	}
    	lqeFGCsMap.clear();
    	lqeFGCsMap = null;
    	dngFGCURLsMissingFromLQE.clear();
    	dngFGCURLsMissingFromLQE = null;
    	dngFGCIDsPresentInLQE.clear();
    	dngFGCIDsPresentInLQE = null;
    	dngConfigURLsMissingFromLQE.clear();
    	dngConfigURLsMissingFromLQE = null;
    	dngConfigIDsPresentInLQE.clear();
    	dngConfigIDsPresentInLQE = null;
    	
    	_tracer.endCall(_source);
    }

    /**
     * Find and report deleted versions in opt-out projects
     * @param projectURLs
     * @throws Exception
     */
	private void checkOptOutProjectsForDeletedArtifacts(Set<String> projectURLs) throws Exception {
		String _source = Tracer.getSource(this, "checkOptOutProjectsForDeletedArtifacts");
		_tracer.call(_source, projectURLs);
		long deletesCheckStart = System.currentTimeMillis();
		for (String projectUrl : projectURLs) {
			if (TrsEnvironment.isProjectOptedIn(projectUrl)) {
				continue;
			}
			String configurationUrl = trsEnv.getProjectDefaultConfiguration(projectUrl);
			// A cancellation stops the run between projects.
			cancelCheck();
			_tracer.info("Checking for deletes in " + projectUrl);
			// Each opt-out project is compared against its default configuration only.
			queryLQEForOptOutVersionsAndCheckAgainstDNG(projectUrl, configurationUrl);
		}
		// Covers all opt-out projects of this run together, as one summary figure.
		timeOptOutDeletesCheckDuration(System.currentTimeMillis() - deletesCheckStart);
		_tracer.endCall(_source);
	}

	/**
	 * Query LQE for the versions. Check each one for activeness in DNG.
	 * @param projectUrl
	 * @param defaultConfigurationUrl
	 * @throws Exception
	 */
	private void queryLQEForOptOutVersionsAndCheckAgainstDNG(String projectUrl, String defaultConfigurationUrl)
			throws Exception {
		String _source = Tracer.getSource(this, "queryLQEForOptOutVersionsAndCheckAgainstDNG");
		_tracer.call(_source, projectUrl, defaultConfigurationUrl);
		
		int offset = 0;
		int limit = Config.getInstance().getMaxLQEResultSetSize();
		// Another page is requested only while the previous page came back full. With a limit of
		// 1000 and 2500 rows, the offsets are 0, 1000 and 2000; the last page holds 500 rows and
		// the loop ends. With exactly 2000 rows, a third query at offset 2000 returns nothing. A
		// limit of -1 or lower runs no query at all.
		while (limit > -1) {
			_tracer.debug("Querying for opt-out versions with offset = " + offset);
			long start = System.currentTimeMillis();
			ResultSet results = this.lqeHelper.postQuery("sparql", 
					Trs2LQEHelper.getInstance().queryDNGversionsInLQEproject(projectUrl, offset, limit));
			int retrieved = 0;
			
			Map<String, String> lqeVersions = Maps.newHashMap();
			while (results.hasNext()) {
				++retrieved;
				QuerySolution qs = results.next();
				// lqeVersions is keyed by versioned URI, so repeated rows for the same version
				// collapse.
				String versionedURI = qs.getResource("versionedURI").getURI();
				String conceptURI = qs.getResource("concept").getURI();
				
				lqeVersions.put(versionedURI, conceptURI);
			}
			// A full page means more data may follow; see the loop condition above for how the
			// page arithmetic works.
			boolean moreData = (retrieved == limit);
			long duration = System.currentTimeMillis() - start;
			_tracer.info(retrieved + " versions retrieved in " + duration + " ms");
			
			// Each page is checked against DNG on its own. A project spanning several pages
			// therefore dumps its extra versions once per page.
			if (retrieved > 0) {
				// check versions against DNG
				identifyDeletedInLQE(lqeVersions, defaultConfigurationUrl);
			}
			if (!moreData) {
				break;
			}
			offset += limit;
		}
		_tracer.endCall(_source);
	}
	
	/**
	 * Compare each LQE version against the version in DNG. Versions that don't match are reported as extra.
	 * @param lqeVersions 
	 * @param defaultConfigurationUrl
	 * @throws Exception
	 */
	private void identifyDeletedInLQE(Map<String, String> lqeVersions, String defaultConfigurationUrl) throws Exception {
		
		String _source = Tracer.getSource(this, "identifyDeletedInLQE");
		_tracer.call(_source, lqeVersions, defaultConfigurationUrl);
		
		List<String> extra = new ArrayList<String>();
		Map<String, String> coreVersionsToCheck = Maps.newHashMap();
		
		// the contexts are the same (same project and configurations)
		// Note that this assumes different nature of the version UUID.
		String defaultSlug = Trs2UtilsHelper.getSlug(defaultConfigurationUrl);
		
		// Get all the related active versions from DNG
		Map<String, IVersionInfo> activeDngVersions = configService.getVersionsForConcepts(defaultConfigurationUrl, lqeVersions.values());
		
		// TODO: break this function. We are doing too much in one loop - drop intermediate results into maps/sets and then process them
		for (String versionedURI : lqeVersions.keySet()) {
			
			// Convert the versioned URI to its version form so that we can compare
			// against what is mapped to the active DNG version of the same resource
			String dngVersionUrl;
			// The suffix test comes first. A URI ending with /typeversion takes this branch even
			// when it also starts with the versioned shapes URL.
			if (versionedURI.endsWith("/typeversion")) {
				
				// Just a sample of the type may be in LQE, and not the whole history 
				dngVersionUrl = TrsCommonHelper.versionedShapeToTypeVersion(versionedURI);
				
			} else if (versionedURI.startsWith(RRCConstants.Service.VersionedResourceShapes.getFrontingUrl())) {
				
				// This is a versioned shape; any version other than the default configuration one is reported as extra
				if (!versionedURI.endsWith(defaultSlug)) {
					// A versioned shape is judged only by whether it ends with the default
					// configuration's slug. It skips the concept lookup below.
					extra.add(versionedURI);
				}
				continue;
				
			} else if (versionedURI.startsWith(RRCConstants.Service.VersionedLinks.getFrontingUrl())) {
				
				// A versioned link maps to its plain link URL by swapping the service path.
				dngVersionUrl = versionedURI.replace(TrsCommonHelper.SERVICE_PATH_VersionedLinks, TrsCommonHelper.SERVICE_PATH_Links);
				
			} else if (versionedURI.startsWith(RRCConstants.Service.VersionedResources.getFrontingUrl())) {
				
				if (versionedURI.contains(TrsCommonHelper.URISEGMENT_VERSIONEDRESOURCES_Structure)) {
					// A structure maps to the resources URL built from its own slug.
					dngVersionUrl = RRCConstants.Service.VersionedResources.getFrontingUrl(Trs2UtilsHelper.getSlug(versionedURI));
					
				} else if (versionedURI.contains(TrsCommonHelper.URISEGMENT_VERSIONEDRESOURCES_Core)) {
					// For a core versioned resource, the DNG version URL is the part before the
					// core segment, moved from the versioned resources path to the resources path.
					// The core artifact version named by the slug is checked separately in
					// checkCoreVersions.
					dngVersionUrl = versionedURI.substring(0, versionedURI.indexOf(TrsCommonHelper.URISEGMENT_VERSIONEDRESOURCES_Core)); 
					dngVersionUrl = dngVersionUrl.replace(
							TrsCommonHelper.SERVICE_PATH_VersionedResources,
							TrsCommonHelper.SERVICE_PATH_Resources);
					
					// add the core artifact version URL to the map to check for validity 
					String coreVersionUrl = RRCConstants.Service.Resources.getFrontingUrl(Trs2UtilsHelper.getSlug(versionedURI));
					coreVersionsToCheck.put(coreVersionUrl, versionedURI);
					
				} else {
					// Other versioned resources map by swapping the versioned resources path for
					// the resources path.
					dngVersionUrl = versionedURI.replace(TrsCommonHelper.SERVICE_PATH_VersionedResources, TrsCommonHelper.SERVICE_PATH_Resources);
				}
				
			} else {
				// URIs of an unknown form are only logged. They are neither reported as extra nor
				// compared.
				_tracer.warn("Do not know how to process " + versionedURI);
				continue;
			}
			
			// Figure out if this version is active for the same concept in the DNG repository
			// If we can't find it at all, or its versioned URL is different from the default
			// version of the same concept in the default configuration, then it does not exist
			// in the DNG repository
			String dngConceptUrl = lqeVersions.get(versionedURI);
			IVersionInfo activeVersion = activeDngVersions.get(dngConceptUrl);
			// If the concept has no active version in the default configuration, the LQE version
			// has nothing to match, so it is reported as extra.
			if (activeVersion == null) {
				extra.add(versionedURI);
				continue;
			}
			// An active version that differs from the one this LQE version maps to leaves the LQE
			// version extra.
			if (!dngVersionUrl.equals(activeVersion.getVersion())) {
				extra.add(versionedURI);
				continue;
			}
		}
		
		// Sweep the core versions to check
		for (String coreVersionedURI : checkCoreVersions(coreVersionsToCheck, defaultConfigurationUrl)) {
			// A versioned URI can be flagged both by the loop above and by the core check. It is
			// added to the report once.
			if (!extra.contains(coreVersionedURI)) {
				extra.add(coreVersionedURI);
			}
		}
		
		if (extra.size() > 0) {
			_tracer.warn(EXTRA + extra.size() + " versions found");
			// Written under VX.list, which a later confirmation checks for deletion.
			resultsWriter.dump(extra, FILE_DNG_VERSIONS_EXTRA_IN_OPTOUT);
		}
		_tracer.endCall(_source);
	}

	/**
	 * Check the versions of the core artifacts of opt-out projects
	 * @param coreVersionsToCheck
	 * @param defaultConfigurationUrl
	 * @return the versioned URIs whose core versions are not active
	 * @throws Exception 
	 */
	private static Set<String> checkCoreVersions(Map<String, String> coreVersionsToCheck, String defaultConfigurationUrl) throws Exception {
		if (coreVersionsToCheck.isEmpty()) {
			// An empty input skips both the DNG query and the active version lookup.
			return Sets.newHashSet();
		}
		
		// Concepts are collected into a set so that each is looked up once, even when several core
		// versions share it.
		Map<String, String> conceptsMap = queryDNGForVersionConcepts(coreVersionsToCheck.keySet());
		Set<String> conceptUrls = Sets.newHashSet();
		conceptUrls.addAll(conceptsMap.values());
		// Active versions are looked up in the default configuration only.
		Map<String, IVersionInfo> activeVersions = configService.getVersionsForConcepts(defaultConfigurationUrl, conceptUrls);
		
		Set<String> extra = Sets.newHashSet();
		for (String versionUrl : coreVersionsToCheck.keySet()) {
			String dngConceptUrl = conceptsMap.get(versionUrl);
			IVersionInfo activeVersion = activeVersions.get(dngConceptUrl);
			if (activeVersion == null) {
				extra.add(coreVersionsToCheck.get(versionUrl));
				continue;
			}
			// The same rule for core versions: only the exact active version URL counts as
			// current.
			if (!versionUrl.equals(activeVersion.getVersion())) {
				extra.add(coreVersionsToCheck.get(versionUrl));
				continue;
			}
		}
		return extra;
	}

	/**
	 * Query DNG for the concepts to which the versions in the incoming set map
	 * @param versions - a set of versioned resource URLs
	 * @return a map which maps every version to its concept
	 * @throws Exception 
	 */
	private static Map<String, String> queryDNGForVersionConcepts(Set<String> versions) throws Exception {
		QueryParams params = new QueryParams();
		// Runs as the preauthorized user against the DNG query service, not against LQE.
		params.setPreauthorizedUser();
		String valuesClause = Trs2LQEHelper.collectionToValues(versions);
		params.setQuery(Trs2LQEHelper.getInstance().queryArtifactConceptsForGivenVersionsInDNG(valuesClause));
		IServiceResponse response = IQueryService.QUERY.execute(params);
		// The query service response is read as QueryResults through its adapter.
		QueryResults results = (QueryResults) response.getAdapter(QueryResults.class);
		Map<String, String> concepts = Maps.newHashMap();
		for (Result result : results.getResults()) {
			// If a version appears in several rows, it keeps the last concept returned.
			concepts.put(result.getUri("versionedURI"), result.getUri("concept"));
		}
		return concepts;
	}

	/**
	 * Discover and report duplicate artifacts in all opt-out projects managed by this server
	 * @param projectURLs
	 * @throws Exception
	 */
	private void checkOptOutProjectsForDuplicates(Set<String> projectURLs) throws Exception {
		String _source = Tracer.getSource(this, "checkOptOutProjectsForDuplicates");
		_tracer.call(_source, projectURLs);
		for (String projectUrl : projectURLs) {
			if (TrsEnvironment.isProjectOptedIn(projectUrl)) {
				continue;
			}
			
			// The default configuration is the only one used to decide which version is active.
			String configurationUrl = trsEnv.getProjectDefaultConfiguration(projectUrl);
			// A cancellation stops the run between projects.
			cancelCheck();
			
			// See which concepts have duplicate versions in LQE
			Set<String> concepts = getLQEConceptsForDuplicates(projectUrl);
			// Projects without multi-versioned concepts in LQE cost no further queries.
			if (concepts.isEmpty()) {
				continue;
			}
			
			// Retrieve the corresponding ACTIVE versions in the default configuration
			Map<String, IVersionInfo> conceptVersionMap = trsEnv.getVersionsForConcepts(configurationUrl, concepts);
			
			// Check the corresponding versions in LQE and report the ones that are not active
			for (String conceptUrl : concepts) {
				// Retrieve the duplicate versions
				Set<String> versionedURLs = getLQEVersionsForConcept(projectUrl, conceptUrl);
				
				// Remove the version identified as active in the default configuration. The 
				// remaining are duplicates, and their versions are different from the active.
				IVersionInfo activeVersion = conceptVersionMap.get(conceptUrl);
				// A cancellation stops the run between concepts.
				cancelCheck();
				
				// Without an active version, every LQE version of the concept stays in the set and
				// is reported as extra.
				if (activeVersion != null) {
					identifyAndRemoveActiveVersion(versionedURLs, activeVersion.getVersion());
				}
				
				// Report the residual
				this._tracer.warn(EXTRA + versionedURLs.size() + " versions for " + conceptUrl);
				// Written under VX.list as well, so duplicates and deleted versions share one
				// report file.
				resultsWriter.dump(versionedURLs, FILE_DNG_VERSIONS_EXTRA_IN_OPTOUT);
			}
		}
		_tracer.endCall(_source);
	}

	/**
	 * Identify and remove from the set the resource whose version matches the one specified.
	 * There are special cases where the version reported in LQE is a shape for a resource that acts as a type,
	 * or a binding version that includes the same core version UUID; check for all those cases.
	 * @param duplicateVersionedURLs
	 * @param activeVersionUrl
	 */
	private static void identifyAndRemoveActiveVersion(Set<String> duplicateVersionedURLs, String activeVersionUrl) {
		
		// At most one entry is removed. The attempts run in order: the versioned form of the
		// active version; then, for a type version, its versioned shape; then a scan by the active
		// version UUID.
		String activeVersionedURL = trsEnv.versionToVersionedUri(activeVersionUrl);
		// A direct hit on the versioned form of the active version ends the search.
		if (duplicateVersionedURLs.remove(activeVersionedURL)) {
			return;
		}
		
		// could be a type, or a shape for a plain resource
		if (activeVersionUrl.contains(TrsCommonHelper.SERVICE_PATH_Types)) {
			// For a type, the active version may appear in LQE as its versioned shape.
			if (duplicateVersionedURLs.remove(TrsCommonHelper.typeVersionToVersionedShape(activeVersionUrl))) {
				return;
			}
		}
		String versionUUID = Trs2UtilsHelper.getSlug(activeVersionUrl);
		Iterator<String> it = duplicateVersionedURLs.iterator();
		// The scan relies on set iteration order, so with several candidates the one removed is
		// not fixed.
		while (it.hasNext()) {
			String versionedURL = it.next();
			// A hand-edited extension may hold a versioned URL pointing to a binding
			// artifact instead of a plain versioned resource.
			
			// A versioned resource URL ending with the active version UUID is the active one
			if (versionedURL.endsWith(versionUUID)) {
				it.remove();
				return;
			}
				
			// Otherwise, for a binding URL holding the version UUID, rebuild the versioned binding URI
			// from the core resource version and remove it if present
			if (versionedURL.contains(TrsCommonHelper.URISEGMENT_VERSIONEDRESOURCES_Core) && versionedURL.contains(versionUUID)) {
				String coreVersionUUID = Trs2UtilsHelper.getSlug(versionedURL);
				// The binding URI is rebuilt from the active version UUID and the slug of this
				// URL. Only an exact match in the set is removed.
				String bindingVersionedURL = 
						TrsCommonHelper.constructExtendedVersionedBindingUri(
								trsEnv.versionToVersionedUri(RRCConstants.Service.Resources.getFrontingUrl(versionUUID)),
								RRCConstants.Service.Resources.getFrontingUrl(coreVersionUUID));
				// see if we need to remove the core resource version
				if (duplicateVersionedURLs.remove(bindingVersionedURL)) {
					return;
				}
			}
		}
	}

	/**
	 * Search in a project for all the version of a specified concept
	 * @param projectUrl
	 * @param conceptUrl
	 * @return
	 * @throws Exception
	 */
	private Set<String> getLQEVersionsForConcept(String projectUrl, String conceptUrl) throws Exception {
		String _source = Tracer.getSource(this, "getLQEVersionsForConcept");
		_tracer.call(_source, projectUrl, conceptUrl);
		Set<String> versions = new HashSet<String>();
		// A single query returns all versions of the concept, without paging.
		ResultSet versionsRSet = this.lqeHelper.postQuery("sparql", 
				Trs2LQEHelper.getInstance().queryConceptVersionsInLQE(projectUrl, conceptUrl));
		while (versionsRSet.hasNext()) {
			QuerySolution qs = versionsRSet.next();
			String versionUrl = qs.getResource("version").getURI();
			versions.add(versionUrl);
		}
		_tracer.endCall(_source);
		return versions;
	}

	/**
	 * Count the total number of configurations
	 * @param activeConfigurations
	 * @return
	 */
	private static final int getSize(Map<String, Collection<String>> activeConfigurations) {
    	int totalConfigurations = 0;
    	if (activeConfigurations == null || activeConfigurations.isEmpty()) {
    		return totalConfigurations;
    	}
		for (String projectKey : activeConfigurations.keySet()) {
    		Collection<String> configurations = activeConfigurations.get(projectKey);
    		// Projects mapped to null add nothing to the count.
    		if (configurations == null) {
    			continue;
    		}
			totalConfigurations += configurations.size();
		}
		return totalConfigurations;
	}

	/**
	 * Compare the versions described in each configuration against LQE
	 * @param activeConfigurations
	 * @param lqeDNGTypes
	 * @throws Exception 
	 */
	private void compareConfigurationContents(Map<String, Collection<String>> activeConfigurations, Set<String> lqeDNGTypes) throws Exception {
		int totalConfigurations = 0;
		for (String projectUrl : activeConfigurations.keySet()) {
			totalConfigurations += activeConfigurations.get(projectUrl).size();
		}
		int crtConfiguration = 0;
		int batchSize = Config.getInstance().getLQESparqlBatchSize(); 
		for (String projectUrl : activeConfigurations.keySet()) {
			for (String configurationUrl : activeConfigurations.get(projectUrl)) {
				HashSet<String> listMembers = new HashSet<String>();
				// The counter also advances for configurations skipped just below, so progress
				// messages count them too.
				++crtConfiguration;
				// A cancellation is checked once per configuration.
				cancelCheck();
				// Opted-in projects also get the selection checks. Opt-out projects are checked
				// for presence only.
				boolean projectHasCMEnabled = TrsEnvironment.isProjectOptedIn(projectUrl);
				if (!trsEnv.isTrs20ExposedContext(projectUrl, configurationUrl)) {
					this._tracer.info("Configuration should not be exposed to TRS2. Skipping " + configurationUrl);
					continue;
				}
				this._tracer.info("Collecting versioned resources for configuration " + crtConfiguration + " of " + totalConfigurations, 
						projectUrl, configurationUrl, listMembers);
				
		    	long start = System.currentTimeMillis();
		    	// Collection time is added to versionsCollectionDuration for the summary.
		    	VersionedResourceCollector.collectVersionedResourcesInConfiguration(listMembers, listMembers, null, projectUrl, configurationUrl);
				// A cancellation is checked right after the slow collection step.
				cancelCheck();
				
				long duration = System.currentTimeMillis() - start;
				// Adds this configuration's collection time to the run total.
				this.timeVersionsCollection(duration);
				this._tracer.info("Done (ms): " + duration);
				
				this._tracer.info("Comparing the collected versions");
				// The batch set is reused for the workflow shapes after all batches are done.
				Set<String> batchToCompare = Sets.newHashSet();
				Set<String> structuresToCompare = Sets.newHashSet();
				
				String selectionUrl = trsEnv.configurationToSelectionsUri(configurationUrl);
				// The whole selection is fetched once per configuration, using a null filter.
				// compareSelections then consumes it batch by batch.
				Set<String> selectedVersions = queryLQEForVersionsSelection(selectionUrl, null);
				
				for (String versionedUrl : listMembers) {
					batchToCompare.add(versionedUrl);
					
					// Is it a structure version?
					if (versionedUrl.contains(RRCConstants.Service.VersionedResources.getFrontingName()) && 
							versionedUrl.contains(TrsCommonHelper.URISEGMENT_VERSIONEDRESOURCES_Structure)) {
						// Structure versions are gathered across all batches and compared after
						// the batches, in compareStructures.
						structuresToCompare.add(versionedUrl);
					}
					
					if (batchToCompare.size() == batchSize) {
						handleBatch(batchToCompare, selectedVersions, structuresToCompare, lqeDNGTypes, configurationUrl, selectionUrl, projectHasCMEnabled);
						batchToCompare.clear();
					}
				}
				if (batchToCompare.size() > 0) {
					handleBatch(batchToCompare, selectedVersions, structuresToCompare, lqeDNGTypes, configurationUrl, selectionUrl, projectHasCMEnabled);
				}
				// The residual selections are present in LQE but not in DNG. 
				if (projectHasCMEnabled && !selectedVersions.isEmpty()) {
					this._tracer.warn(EXTRA + selectedVersions.size() + " selections in " + configurationUrl);
					resultsWriter.dump(selectedVersions, configurationUrl, FILE_DNG_SELECTIONS_EXTRA_IN_LQE);
				}
				
				// Workflow type shapes are checked for presence only
				List<String> listWorkflowVersionedShapes = VersionedShapeHelper.getShapeUrisForWorkflowTypes(projectUrl);
				if ((listWorkflowVersionedShapes != null) && (!listWorkflowVersionedShapes.isEmpty())) {
					// The batch is cleared first, so the workflow check sends only the shape URIs.
					batchToCompare.clear();
					batchToCompare.addAll(listWorkflowVersionedShapes);
					// Passing null for the selection and structure sets is valid only with false
					// as the last argument. That keeps compareSelections from ever being reached
					// with a null set.
					handleBatch(batchToCompare, null, null, lqeDNGTypes, configurationUrl, selectionUrl, false /* no comparison to selections */);
				}
				
				// Selections are done, now for structures membership
		    	start = System.currentTimeMillis();
				// Runs once per configuration, after all of its batches and the workflow shapes
				// have been checked.
				compareStructures(structuresToCompare, configurationUrl);
				// Includes both the LQE member queries and the DNG structure fetches.
				this.timeStructures(System.currentTimeMillis() - start);
			}
		}
	}

	/**
	 * Perform the data verification for a single batch of versioned URLS
	 * @param batchToCompare
	 * @param selectedVersions
	 * @param structuresToCompare
	 * @param lqeDNGTypes
	 * @param configurationUrl
	 * @param selectionUrl
	 * @param projectHasCMEnabled
	 * @throws Exception
	 */
	private void handleBatch(Set<String> batchToCompare,
			Set<String> selectedVersions, Set<String> structuresToCompare,
			Set<String> lqeDNGTypes, String configurationUrl,
			String selectionUrl, boolean projectHasCMEnabled) throws Exception {
		
		// A cancellation is checked once per batch.
		cancelCheck();
		
		// Every URL in the batch is counted as validated, whether or not LQE has it.
		count4DNG(batchToCompare.size());
		
		// Process versions
		Set<String> missing = queryLQEForVersionsPresence("sparql", batchToCompare);
		if (!missing.isEmpty()) {
			// A version the versions query did not return is still accepted if its URL is among
			// the LQE types fetched in step 2. Only a URL absent from both stays missing.
			missing = compareVersions(lqeDNGTypes, missing);
		}
		
		if (!missing.isEmpty()) {
			// Links are checked last because each one costs a GET to DNG. By this point the set
			// holds only what both LQE lookups failed to find.
			missing = checkForRestrictedLinks(missing);
		}
		
		// The leftover entries from the batch need to be reported as missing from LQE  
		if (!missing.isEmpty()) {
			this._tracer.warn(MISSING + missing.size() + " resources");
			// Written under VM.list, which a later confirmation checks for presence, with the
			// shapes fallback.
			this.resultsWriter.dump(missing, FILE_DNG_VERSIONS_MISSING_FROM_LQE);
			missing.clear();
		}
		
		if (projectHasCMEnabled) {
			// Process selections
			compareSelections(batchToCompare, selectedVersions, configurationUrl);
		} else {
			_tracer.info(SKIPPING_SELECTION_CHECK_MSG + configurationUrl);
		}
	}
	
	/**
	 * Compare the structure versions in DNG against the ones recorded in LQE
	 * @param structuresToCompare
	 * @param configurationURL 
	 * @throws Exception
	 */
	private void compareStructures(Set<String> structuresToCompare, String configurationURL) throws Exception {
		String _source = Tracer.getSource(this, "compareStructures");
		_tracer.call(_source, structuresToCompare);
		// A cancellation is checked before the structure queries start.
		cancelCheck();
		
		_tracer.info("Comparing structures membership...");
		
		// For every structure version, compare its members with LQE
		for (String versionedStructureURL : structuresToCompare) {
			_tracer.info("Querying LQE for members of " + versionedStructureURL);
			long start = System.currentTimeMillis();
			
			// ask LQE for the members of this collection
			Set<String> membersInLQE = getLQEMembersForStructureVersion(versionedStructureURL);
			// The LQE member set is never null; an empty set means LQE lists no members for this
			// structure.
			_tracer.info(String.valueOf(membersInLQE.size()) + " collection members retrieved in " + (System.currentTimeMillis() - start) + " ms");
			
			// get the RDF representation of the structure version
			Model structureModel = getStructureVersion(versionedStructureURL);
			// A structure DNG cannot return is logged and skipped; nothing is reported for it.
			if (structureModel == null) {
				String msg = "Could not retrieve the RDF representation for structure version " + versionedStructureURL;
				_tracer.error(msg);
				continue;
			}
			compareMembership(versionedStructureURL, structureModel, membersInLQE, configurationURL);
		}
	}
	
	/**
	 * Ask LQE for everything that the specified structure claims to have membership
     * @return LQE entries located in the specified versioned collection
	 * @throws Exception
	 */
	private Set<String> getLQEMembersForStructureVersion(String versionedStructureURL) throws Exception {
		int offset = 0;
		int limit = Config.getInstance().getMaxLQEResultSetSize();
		Set<String> membersInLQE = Sets.newHashSet();
		// Same paging rule as the opt-out version query: the loop stops on the first page that
		// holds fewer than limit rows.
		while (limit > -1) {
			ResultSet results = this.lqeHelper.postQuery("sparql", 
					Trs2LQEHelper.getInstance().queryDNGcollectionMembersInLQE(versionedStructureURL, offset, limit));
			int retrieved = 0;
			while (results.hasNext()) {
				++retrieved;
				QuerySolution qs = results.next();
				String versionedURI = qs.getResource("memberURI").getURI();
				membersInLQE.add(versionedURI);
			}
			boolean moreData = (retrieved == limit);
			if (!moreData) {
				break;
			}
			offset += limit;
		}
		return membersInLQE;
	}
	
	/**
     * Ask DNG for the RDF version of the specified versioned module structure
	 * @param versionedStructureURL
	 * @return
	 */
	private Model getStructureVersion(String versionedStructureURL) {
		RestParams params = new RestParams();
		// The representation is requested as application/rdf+xml.
		params.setAccept("application/rdf+xml");
		// Asks DNG for RDF/XML, the form that compareMembership parses with Jena.
		params.setOSLCVersion("2.0");
		params.setURI(versionedStructureURL);
		// Runs as the preauthorized user, so the member comparison does not depend on the caller's
		// rights.
		params.setPreauthorizedUser();
		Model structureModel = null;
		
		try {
			IServiceResponse isrResponse = IRestClient.GET.create(params).execute();
			if (isrResponse == null) {
				String msg = "Could not retrieve the RDF representation for structure version " + versionedStructureURL;
				_tracer.error(msg);
				return null;
			}
			// The body is read as a Jena model through the response adapter.
			structureModel = (Model)isrResponse.getAdapter(Model.class);
			
		} catch (Throwable t) {
			String msg = "Exception retrieving the RDF representation for structure version " + versionedStructureURL;
			_tracer.error(msg);
			_tracer.error(t.getMessage());
		}
		return structureModel;
	}

	/**
	 * Compare the membership in the RDF model of the given structure version against the LQE members 
	 * @param versionedStructureUrl
	 * @param structureModel
	 * @param membersInLQE
	 * @param configurationURL 
	 */
	private void compareMembership(String versionedStructureUrl, Model structureModel,
								   Set<String> membersInLQE, String configurationURL) throws IOException {
		
		// The whole model is serialized on every call, even when debug logging is off.
		_tracer.debug(RDFWriterUtil.serializeModelToString(structureModel));
		
		// First, find the structure resource
		Resource module = null;
		// The module is the first subject with at least one uses property. Any other subjects are
		// ignored.
		for (ResIterator resIt = structureModel.listSubjects(); resIt.hasNext(); ) {
			com.hp.hpl.jena.rdf.model.Resource resource = (com.hp.hpl.jena.rdf.model.Resource) resIt.next();
			Statement stmt = resource.getProperty(OSLCModel.uses);
			if (stmt != null) {
				module = resource;
				_tracer.debug("Identified module resource " + module.getURI());
				break;
			}
		}
		// With no module, every LQE member is reported as extra. When a module is found, only
		// missing members are reported, never extra ones.
		if (module == null) {
			// LQE has entries, but DNG doesn't know about any
			if (membersInLQE != null && !membersInLQE.isEmpty()) {
				_tracer.warn("Members detected in LQE but not in DNG for " + versionedStructureUrl);
				resultsWriter.dump(membersInLQE, versionedStructureUrl, configurationURL, FILE_DNG_MEMBERS_EXTRA_IN_LQE);
			}
			return;
		}
		
		// Process all the members to make sure they're in LQE
		StmtIterator membersIt = module.listProperties(OSLCModel.uses);
		
		// The members not found in LQE are reported as missing
		Set<String> missingFromLQE = Sets.newHashSet();
		while (membersIt.hasNext()) {
			Statement memberStmt = (Statement) membersIt.next();
			String memberURI = memberStmt.getResource().getURI();
			// Each uses statement whose object URI is not among the LQE members is reported as
			// missing.
			if (!membersInLQE.contains(memberURI)) {
				missingFromLQE.add(memberURI);
			}
		}
		if (!missingFromLQE.isEmpty()) {
			_tracer.warn(MISSING + missingFromLQE.size() + " structure members in " + versionedStructureUrl);
			resultsWriter.dump(missingFromLQE, versionedStructureUrl, configurationURL, FILE_DNG_MEMBERS_MISSING_FROM_LQE);
		}
	}

	/**
	 * Implicit links can come and error into LQE if they are of restricted types.
	 * @param versionedURLs - Set of versioned URLs in the resource to check in LQE
	 * @return the versioned URLs that are still considered missing once CLM links are left out
	 */
	private Set<String> checkForRestrictedLinks(Set<String> versionedURLs) {
		
		Set<String> missing = Sets.newHashSet();
		long start = System.currentTimeMillis();
		for (String versionedURL : versionedURLs) {
			
			// Make sure this is a versioned link
			if (!versionedURL.contains(RRCConstants.Service.VersionedLinks.getFrontingName())) {
				missing.add(versionedURL);
				continue;
			}
			
			RestParams params = new RestParams();
			params.setAccept("application/rdf+xml");
			params.setOSLCVersion("2.0");
			params.setURI(versionedURL);
			
			try {
				IServiceResponse isrResponse = IRestClient.GET.create(params).execute();
				// A null response leaves the link reported as missing.
				if (isrResponse == null) {
					String msg = "Could not retrieve the RDF representation for link version " + versionedURL;
					_tracer.error(msg);
					missing.add(versionedURL);
					continue;
				}
				Model linkModel = (Model)isrResponse.getAdapter(Model.class);
				// A CLM link is dropped from the missing set instead of being added.
				if (hasCLMLink(linkModel)) {
					continue; // CLM links are not reported as missing
				}
				
			} catch (Throwable t) {
				String msg = "Exception retrieving the RDF representation for link version " + versionedURL;
				_tracer.error(msg);
				_tracer.error(t.getMessage());
			}
			missing.add(versionedURL);
		}
		long duration = System.currentTimeMillis() - start;
		// Time spent here is added to the CLM links figure in the summary.
		this.timeCLMlinksCheckDuration(duration);
		return missing;
	}
	
	/**
	 * Determine if this link model describes a CLM link
	 * @param linkModel
	 * @return
	 */
	private boolean hasCLMLink(Model linkModel) {
		
		Property restrictedType;
		// The whole link model is serialized on every call, even when debug logging is off.
		_tracer.debug(RDFWriterUtil.serializeModelToString(linkModel));

		ResIterator subjIT = linkModel.listSubjects();
		while (subjIT.hasNext()) {
			com.hp.hpl.jena.rdf.model.Resource resource = (com.hp.hpl.jena.rdf.model.Resource) subjIT.next();
			_tracer.debug("Processing link resource " + resource.getURI());
			
			Statement type = resource.getProperty(RDF.type);
			if (type != null) {
				_tracer.debug("Resource type: " + type.getResource().getURI());
				// Version resources in the link model are skipped; the link properties are tested
				// on the other subjects.
				if (OslcConfig.VersionResourceClass.equals(type.getResource())) {
					continue;
				}
			}
			
			restrictedType = linkModel.createProperty(OSLCLinkType.ImplementedBy.getNamespace(), OSLCLinkType.ImplementedBy.getValue());
			// Any one of the four link types on any subject makes this a CLM link.
			if (resource.getProperty(restrictedType) != null) {
				return true;
			}
			
			restrictedType = linkModel.createProperty(OSLCLinkType.ValidatedBy.getNamespace(), OSLCLinkType.ValidatedBy.getValue());
			if (resource.getProperty(restrictedType) != null) {
				return true;
			}
			
			restrictedType = linkModel.createProperty(OSLCLinkType.TrackedBy.getNamespace(), OSLCLinkType.TrackedBy.getValue());
			if (resource.getProperty(restrictedType) != null) {
				return true;
			}
			
			restrictedType = linkModel.createProperty(OSLCLinkType.AffectedBy.getNamespace(), OSLCLinkType.AffectedBy.getValue());
			if (resource.getProperty(restrictedType) != null) {
				return true;
			}
			// A subject with none of the four link types does not end the search; the next subject
			// is tried.
			_tracer.debug(resource.getURI() + " is not a CLM link");
		}
		// A model with no subjects, or none carrying those link types, counts as not a CLM link.
		return false;
	}

	/**
	 * Request the LQE selections for the specified versioned URL 
	 * @param selectionUrl
	 * @param versionedURIs versioned URLs to look for, or null for all the selection members
	 * @return
	 * @throws Exception 
	 */
	private Set<String> queryLQEForVersionsSelection(String selectionUrl, Set<String> versionedURIs) throws Exception {
		String _source = Tracer.getSource(this, "queryLQEForVersionsSelection");
		_tracer.call(_source, versionedURIs);
		int offset = 0;
		int limit = Config.getInstance().getMaxLQEResultSetSize();
		
		if (versionedURIs == null) {
			this._tracer.info("Retrieving all members of selection " + selectionUrl);
		} else {
			_tracer.info("Querying LQE for batch of versioned URL selections in " + selectionUrl);
		}
		long start = System.currentTimeMillis();
		Set<String> selected = Sets.newHashSet();
		
		// get selections
		while (limit > -1) {
			_tracer.debug("Querying for selections with offset = " + offset);
			ResultSet results = this.lqeHelper.postQuery("sparql", 
					Trs2LQEHelper.getInstance().queryDNGselectionsInLQE(
							selectionUrl, 
							Trs2LQEHelper.collectionToValues(versionedURIs),
							offset, limit));
			int retrieved = 0;
			while (results.hasNext()) {
				++retrieved;
				QuerySolution qs = results.next();
				String conceptURI = qs.getResource("versionedURI").getURI();
				selected.add(conceptURI);
			}
			boolean moreData = (retrieved == limit);
			if (!moreData) {
				break;
			}
			offset += limit;
		}
		long duration = System.currentTimeMillis() - start;
		// Query time is added to the selections figure in the summary.
		this.timeSelectionsQuery(duration);
		this._tracer.info(String.valueOf(selected.size()) + " members retrieved in " + duration + " ms");
		_tracer.endCall(_source);
		return selected;
	}
	
	/**
	 * Verify that the LQE selections for each DNG resource match the corresponding DNG selection
	 * @param dngVersionedURIs
	 * @param selectedVersions
	 * @param configurationURL 
	 */
	private void compareSelections(Set<String> dngVersionedURIs, Set<String> selectedVersions, String configurationURL) throws IOException {
		
		// The entries from the batch not selected in LQE need to be reported as not mapped in LQE  
		Set<String> unmapped = Sets.newHashSet();
		for (String versionedURI : dngVersionedURIs) {
			if (!selectedVersions.contains(versionedURI)) {
				unmapped.add(versionedURI);
			}
		}
		// Unmapped versions are reported per batch, under the configuration URL.
		if (!unmapped.isEmpty()) {
			this._tracer.warn(UNMAPPED + unmapped.size() + " versions in " + configurationURL);
			this.resultsWriter.dump(unmapped, configurationURL, FILE_DNG_UNMAPPED_URLS_IN_LQE);
		}
		
		// re-using the set - by subtracting from the originally retrieved one, we get the extra selections in LQE
		selectedVersions.removeAll(dngVersionedURIs);
	}
	
	/**
	 * Query LQE for the versions current present in the list.
	 * @param batchToCompare
	 * @return a set containing all the input versioned URLs which do not exist in LQE
	 * @throws Exception
	 */
	private Set<String> queryLQEForVersionsPresence(String lqeEntryPoint, Collection<String> batchToCompare) throws Exception {
		String _source = Tracer.getSource(this, "queryLQEForVersionsPresence");
		_tracer.call(_source, batchToCompare);
		
		_tracer.info("Batch querying LQE for versioned URLs");
		long start = System.currentTimeMillis();
		// In this class, lqeEntryPoint is either sparql or sparql/shapes.
		ResultSet results = this.lqeHelper.postQuery(lqeEntryPoint, 
				Trs2LQEHelper.getInstance().queryDNGversionsInLQE(Trs2LQEHelper.collectionToValues(batchToCompare)));
		long duration = System.currentTimeMillis() - start;
		// Query time is added to the LQE presence figure in the summary.
		this.timeVersionsCheckInLQE(duration);
		this._tracer.info("Done (ms): " + duration);
		
		Set<String> versions = Sets.newHashSet();
		
		while (results.hasNext()) {
			QuerySolution qs = results.next();
			String versionedURI = qs.getResource("versionedURI").getURI();
			versions.add(versionedURI);
		}
		// Counts what LQE returned, not the size of the batch.
		count4LQE(versions.size());
		_tracer.debug("Comparing the LQE versions against the DNG versions used in VALUES");
		
		// The entries from the batch not found in LQE are reported as missing
		Set<String> missing = compareVersions(versions, batchToCompare);
		_tracer.endCall(_source);
		return missing;
	}
	
	/**
	 * Simple method to compare the DNG versions against the LQE versions
	 * @param lqeVersions
	 * @param batchToCompare
	 * @return DNG versions not present in LQE
	 * @throws IOException
	 */
	private static Set<String> compareVersions(Collection<String> lqeVersions,
											Collection<String> batchToCompare) 
			throws IOException {
		
		Set<String> missing = Sets.newHashSet();
		for (String versionedURI : batchToCompare) {
			// Input order is irrelevant; duplicates in batchToCompare collapse into the returned
			// set.
			if (!lqeVersions.contains(versionedURI)) {
				missing.add(versionedURI);
			}
		}
		return missing;
	}

	/**
	 * Compare the configuration metadata
	 * @param activeConfigurations
	 * @param lqeConfigsMap
	 * @param dngConfigURLsMissingFromLQE
	 * @param dngConfigIDsPresentInLQE
	 * @throws IOException
	 */
	private void compareConfigurationsOnly(
					Map<String, Collection<String>> activeConfigurations, 
					Map<String, String> lqeConfigsMap,
					Set<String> dngConfigURLsMissingFromLQE,
					Set<String> dngConfigIDsPresentInLQE,
					boolean validationIsScoped) throws IOException {
		
		String _source = Tracer.getSource(this, "compareConfigurations");
		_tracer.call(_source, activeConfigurations, lqeConfigsMap, dngConfigURLsMissingFromLQE, dngConfigIDsPresentInLQE);
		_tracer.info("Processing the DNG configurations...");
		
		// check if every DNG config is present in LQE
		for (String projectURL : activeConfigurations.keySet()) {
			for (String configurationURL : activeConfigurations.get(projectURL)) {
				
				// Configurations not exposed to TRS2 are neither counted nor reported as missing.
				if (trsEnv.isTrs20ExposedContext(projectURL, configurationURL)) {
					count4DNG(1);	// one resource per configuration
					String configUUID = Trs2UtilsHelper.getSlug(configurationURL);
					// Matching uses the slug of each URL rather than the full URL, the same key
					// that getLQEDNGConfigs builds.
					if (lqeConfigsMap.containsKey(configUUID)) {
						// The IDs found here drive the extra-configuration check below.
						dngConfigIDsPresentInLQE.add(configUUID);
					} else {
						dngConfigURLsMissingFromLQE.add(configurationURL);
					}
				}
			}
		}
    	
		if (dngConfigURLsMissingFromLQE.size() > 0) {
    		_tracer.warn(MISSING + dngConfigURLsMissingFromLQE.size() + " configurations");
    		// Written under CFGM.list, which a later confirmation checks for presence.
    		resultsWriter.dump(dngConfigURLsMissingFromLQE, FILE_DNG_CONFIG_URLS_MISSING_FROM_LQE);
    	} else {
    		_tracer.info("OK: No configurations missing from LQE");
    	}
		
		// check if every LQE config is present in DNG. skip when scoped.
		if (validationIsScoped) {
			_tracer.warn("Data validation is scoped because a list of targets was provided. Cannot detect X  CFGs.");
			_tracer.endCall(_source);
			return;
		}
		
		// Matched entries are removed from the caller's map. The values left are the LQE URIs of
		// extra configurations.
		Iterator<String> it = lqeConfigsMap.keySet().iterator();
		while (it.hasNext()) {
			String configUUID = it.next();
			if (dngConfigIDsPresentInLQE.contains(configUUID)) {
				it.remove();
			}
		}
		if (lqeConfigsMap.keySet().size() > 0) {
    		_tracer.warn(EXTRA + lqeConfigsMap.keySet().size() + " configurations in LQE:");
    		resultsWriter.dump(lqeConfigsMap.values(), FILE_DNG_CONFIG_URLS_EXTRA_IN_LQE);
    	}
		_tracer.endCall(_source);
	}
	
	/**
	 * Query LQE for the DNG configurations
	 * @return a map that maps UUIDs to URIs
	 * @throws Exception
	 */
	private Map<String, String> getLQEDNGConfigs(RMRestResponse response) throws Exception {
    	String _source = Tracer.getSource(this, "getLQEDNGConfigs");
    	_tracer.call(_source, response);
    	Map<String, String> lqeDNGConfigsMap = Maps.newHashMap();
    	
    	// query to get all the DNG configurations
    	_tracer.info("Querying LQE for DNG configurations...");
    	// Fetched in a single query, without offset paging.
    	ResultSet configRSet = this.lqeHelper.postQuery(
    								"sparql", 
    								Trs2LQEHelper.getInstance().queryDNGconfigurationsInLQE());
    	while (configRSet.hasNext()) {
    		QuerySolution qs = configRSet.next();
    		// Keyed by slug; if two URIs share a slug, the last one returned is kept.
    		String configURI = qs.getResource("configuration").getURI();
    		String configUUID = Trs2UtilsHelper.getSlug(configURI);
    		lqeDNGConfigsMap.put(configUUID, configURI);
    	}
    	_tracer.info(lqeDNGConfigsMap.size() + " DNG configurations identified in LQE");
    	_tracer.endCall(_source);
    	return lqeDNGConfigsMap;
	}

	/**
	 * Compare the DNG FGC URIs against the LQE ones.
	 * @param activeConfigurations
	 * @param lqeFGCsMap
	 * @param dngFGCURLsMissingFromLQE
	 * @param dngFGCIDsPresentInLQE
	 * @param validationIsScoped
	 * @throws IOException
	 */
	private void compareFGCdata(
					Map<String, Collection<String>> activeConfigurations, 
					Map<String, String> lqeFGCsMap,
					Set<String> dngFGCURLsMissingFromLQE,
					Set<String> dngFGCIDsPresentInLQE,
					boolean validationIsScoped) throws IOException {
		
		String _source = Tracer.getSource(this, "compareFGCdata");
		_tracer.call(_source, activeConfigurations, lqeFGCsMap, dngFGCURLsMissingFromLQE, dngFGCIDsPresentInLQE);
		_tracer.info("Processing the DNG components...");
		
		// check if every DNG component is present in LQE
		for (String projectURL : activeConfigurations.keySet()) {
			for (String configurationURL : activeConfigurations.get(projectURL)) {
				// Configurations of one component yield the same FGC, so the sets hold each
				// component once. Unlike the configuration comparison, exposure to TRS2 is not
				// checked here.
				String dngFGCURL = trsEnv.getComponentForConfiguration(configurationURL);
				String fgcUUID = Trs2UtilsHelper.getSlug(dngFGCURL);
				if (lqeFGCsMap.containsKey(fgcUUID)) {
					// The IDs found here drive the extra-component check below.
					dngFGCIDsPresentInLQE.add(fgcUUID);
				} else {
					dngFGCURLsMissingFromLQE.add(dngFGCURL);
				}
			}
		}
		if (dngFGCURLsMissingFromLQE.size() > 0) {
    		_tracer.warn(MISSING + dngFGCURLsMissingFromLQE.size() + " components");
    		resultsWriter.dump(dngFGCURLsMissingFromLQE, FILE_DNG_FGCURLS_MISSING_FROM_LQE);
    	} else {
    		_tracer.info("OK: No components missing from LQE");
    	}
		// Counted after the loop, so each component is counted once.
		count4DNG(dngFGCIDsPresentInLQE.size() + dngFGCURLsMissingFromLQE.size());

		// check if every LQE component is present in DNG. skip when scoped.
		if (validationIsScoped) {
			_tracer.warn("Data validation is scoped because a list of targets was provided. Cannot detect X  FGCs.");
			_tracer.endCall(_source);
			return;
		}
		
		Iterator<String> it = lqeFGCsMap.keySet().iterator();
		while (it.hasNext()) {
			String fgcUUID = it.next();
			if (dngFGCIDsPresentInLQE.contains(fgcUUID)) {
				it.remove();
			}
		}
		if (lqeFGCsMap.keySet().size() > 0) {
    		_tracer.warn(EXTRA + lqeFGCsMap.keySet().size() + " components in LQE:");
    		// The values are the LQE component URIs, written under FGCX.list for later deletion
    		// checks.
    		resultsWriter.dump(lqeFGCsMap.values(), FILE_DNG_FGCURLS_EXTRA_IN_LQE);
    	}
		_tracer.endCall(_source);
	}
	
	/**
	 * Discover all the components in LQE
	 * @param response
	 * @return a map that maps component UUIDs to URIs
	 * @throws Exception 
	 */
	private Map<String, String> getLQEFGCs(RMRestResponse response) throws Exception {
    	String _source = Tracer.getSource(this, "getLQEFGCs");
    	_tracer.call(_source, response);
    	Map<String, String> lqeFGCsMap = Maps.newHashMap();
    	_tracer.info("Querying LQE for FGCs...");
    	// Fetched in a single query, without the offset paging used for types.
    	ResultSet fgcRSet = this.lqeHelper.postQuery(
    								"sparql", 
    								Trs2LQEHelper.getInstance().queryDNGcomponentsInLQE());
    	int fgcResults = 0;
    	while (fgcRSet.hasNext()) {
    		++fgcResults;
    		QuerySolution qs = fgcRSet.next();
    		String fgcURI = qs.getResource("component").getURI();
    		// Keyed by slug, the same key compareFGCdata uses for DNG components.
    		String fgcUUID = Trs2UtilsHelper.getSlug(fgcURI);
    		lqeFGCsMap.put(fgcUUID, fgcURI);
    	}
    	_tracer.info(fgcResults + " FGCs identified in LQE");
    	_tracer.endCall(_source);
    	return lqeFGCsMap;
	}
	
	private Set<String> getLQEDNGTypes(RMRestResponse response) throws Exception {
    	String _source = Tracer.getSource(this, "getLQEDNGTypes");
    	_tracer.call(_source, response);
    	int offset = 0;
		int limit = Config.getInstance().getMaxLQEResultSetSize();
		Set<String> lqeDNGTypesMap = Sets.newHashSet();
    	_tracer.info("Querying LQE for DNG types...");
    	int configResults = 0;
    	while (limit > -1) {
    		// Types are queried at the sparql/shapes endpoint, using the same paging rule as the
    		// other paged queries.
    		ResultSet configRSet = this.lqeHelper.postQuery(
									"sparql/shapes", 
									Trs2LQEHelper.getInstance().queryDNGtypesInLQE(offset, limit));
			int retrieved = 0;
			while (configRSet.hasNext()) {
				++retrieved;
				// configResults counts rows, including any duplicate type URIs the set drops.
				++configResults;
				QuerySolution qs = configRSet.next();
				String typeURI = qs.getResource("type").getURI();
				lqeDNGTypesMap.add(typeURI);
			}
			boolean moreData = (retrieved == limit);
			if (!moreData) {
				break;
			}
			offset += limit;
    	}
    	_tracer.info(configResults + " DNG types identified in LQE");
    	_tracer.endCall(_source);
    	return lqeDNGTypesMap;
	}
    
	/**
	 * Query LQE for concepts which have multiple versioned URLs
	 * @param projectUrl
	 * @return
	 * @throws Exception
	 */
	private Set<String> getLQEConceptsForDuplicates(String projectUrl) throws Exception {
    	String _source = Tracer.getSource(this, "getLQEConceptsForDuplicates");
    	_tracer.call(_source, projectUrl);
    	int offset = 0;
		int limit = Config.getInstance().getMaxLQEResultSetSize();
		Set<String> lqeConcepts = Sets.newHashSet();
    	_tracer.info("Querying LQE for concepts with multiple versions...");
    	int conceptResults = 0;
    	// Same paging rule; the set collapses a concept returned on more than one page.
    	while (limit > -1) {
    		ResultSet conceptsRSet = this.lqeHelper.postQuery(
									"sparql", 
									Trs2LQEHelper.getInstance().queryMultiVersionedConceptsInLQE(projectUrl, offset, limit));
			int retrieved = 0;
			while (conceptsRSet.hasNext()) {
				++retrieved;
				++conceptResults;
				QuerySolution qs = conceptsRSet.next();
				String conceptURI = qs.getResource("concept").getURI();
				lqeConcepts.add(conceptURI);
			}
			boolean moreData = (retrieved == limit);
			if (!moreData) {
				break;
			}
			offset += limit;
    	}
    	_tracer.info(conceptResults + " concept with multiple versions identified in " + projectUrl);
    	_tracer.endCall(_source);
    	return lqeConcepts;
	}

	/**
	 * Based on the component URLs, discover all validation targets in this server.
	 * @param targets - list of component URLs (optional - null or blank)
	 * @return Map which maps the project URLs to collections of their configurations
	 * @throws IOException
	 */
	private Map<String, Collection<String>> getActiveConfigurations(Set<String> targets) throws IOException {
		String _source = Tracer.getSource(this, "getActiveConfigurations");
		_tracer.call(_source, targets);
		Map<String, Collection<String>> activeConfigurations = Maps.newHashMap();
    	if ((targets == null) || targets.isEmpty()) {
    		// Gather all the configurations and components that we need to validate
    		_tracer.warn("No components provided in the input data; searching the DNG repository");
    		List<IJAFProjectArea> projects = trsEnv.getProjectAreas();
    		for (IJAFProjectArea ijafProjectArea : projects) {
    			// Archived projects are left out only in this unscoped path.
    			if (ijafProjectArea.isArchived()) {
    				continue; // skip this component
    			}
    			activeConfigurations.put(ijafProjectArea.getUrl(), trsEnv.getAllConfigurationsForProject(ijafProjectArea.getUrl()));
    		}
    		_tracer.info(getSize(activeConfigurations) + " active configurations identified in the DNG repository");
    		_tracer.endCall(_source);
    		return activeConfigurations;
    	}

    	// A specific list of targets has been provided
		_tracer.warn("Targets have been provided in the request. The validation is scoped");
		// The target list is written to the output as targets.list, marked as a non-report file in
		// the constructor.
		resultsWriter.dump(targets, FILE_VALIDATION_TARGETS);
		
    	for(String targetURL : targets) {
    		// Targets under another server URL are skipped with a warning.
    		if (!targetURL.startsWith(Config.getInstance().getRDMFrontSideURL())) {
    			_tracer.warn(targetURL + " is not a recognized DNG URL for this server");
    			continue;
    		}
    		// A target is tried as a project, then a component, then a configuration; the first
    		// match wins.
    		if (trsEnv.isValidProject(targetURL)) {
    			addConfigurations(activeConfigurations, targetURL, trsEnv.getAllConfigurationsForProject(targetURL));
    			continue;
    		}
    		if (trsEnv.isValidComponent(targetURL)) {
    			String projectURL = trsEnv.getProjectForComponent(targetURL);
    			addConfigurations(activeConfigurations, projectURL, trsEnv.getAllConfigurationsForComponent(targetURL));
    			continue;
    		}
    		
    		// Assume it's a configuration then
    		if (trsEnv.isRmStreamOrBaseline(targetURL)) {
    			String projectURL = trsEnv.getProjectForConfiguration(targetURL);
    			// A single configuration target is kept only if it is exposed to TRS2. Project and
    			// component targets are filtered later by the comparisons.
    			if (trsEnv.isTrs20ExposedContext(projectURL, targetURL)) {
    				// A single configuration is wrapped in a collection so it merges with the
    				// project's other targets.
    				addConfigurations(activeConfigurations, projectURL, Collections.singleton(targetURL));
    			}
    			continue;
    		}
    		_tracer.warn("Unrecognized component " + targetURL);
    	}
    	if (activeConfigurations.isEmpty()) {
    		// An empty map makes doValidate end the post with 200 and a warning reason.
    		_tracer.warn("No active configurations identified based on the input list");
    		_tracer.endCall(_source);
    	}
    	return activeConfigurations;
	}

	private static void addConfigurations(Map<String, Collection<String>> activeConfigurations, String projectURL, Collection<String> configurations) {
		Collection<String> configs = activeConfigurations.get(projectURL);
		if (configs == null) {
			// Using a set means overlapping targets do not list the same configuration twice for a
			// project.
			configs = Sets.newHashSet();
			activeConfigurations.put(projectURL, configs);
		}
		configs.addAll(configurations);
	}
	
	// Support for LQE Validation - only one can run at a time
	public static synchronized String validationInProgress() {
		// Reads the same marker that epValidateData sets while holding the lock on trsEnv.
		return inProgressValidationUUID; // null when no validation is in progress
	}
	
	public static synchronized void setValidationInProgress(String uuid) {
		inProgressValidationUUID = uuid;
	}
	
	public static synchronized void stopValidationInProgress(String uuid) {
		if (inProgressValidationUUID == null) {
			return; // can't stop it if it hasn't started
		}
		// Only the post that set the marker can clear it. Any other UUID leaves it as it is.
		if (inProgressValidationUUID.equals(uuid)) {
			inProgressValidationUUID = null;
		}
	}
}
