/*
 * Migrates the requirements, documents and views of baseline packages while their XML is parsed,
 * driven by the end-tag callbacks of the SAX handler it extends. Each requirement becomes a task
 * on the shared executor, and its future is held until a batch of 50 is reached or the document
 * ends. checkResults then waits for every pending future, records counts, CSV rows and GUID, tag
 * and bookmark maps in the shared ReqProProjectMigrationResults, and retries links that earlier
 * requirements could not resolve. Documents and views are also submitted to the executor, but each
 * is awaited at once. A progress summary is saved at most once a minute.
 */
package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatahandlers.BaselineSaxHandler;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Document;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Requirement;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.View;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.reqpro.migration.internal.ReqproMigrationLinkTypesForCSVReport;
import com.ibm.rdm.fronting.server.services.reqpro.migration.internal.ResolvedTraceData;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

public class BaselinePkgContentsHandler extends BaselineSaxHandler {

	private Log	logger	= LogFactory.getLog( BaselinePkgContentsHandler.class );

	/**
	 * Pool that runs every requirement, document and view migration task submitted by this
	 * handler.
	 */
	ExecutorService						executor;
	protected final IInternalHttpServiceExecutionContext	context;

	protected final ReqProProjectMigrationResults			migratedData;

	/**
	 * Target folder for migrated items. It is resolved on the first migrated item and then reused,
	 * because nothing in this class sets it back to null.
	 */
	protected String										rmFolderUrl					= null;

	private final int					STATUS_UPDATE_INTERVAL_MINUTES	= 1;

	Writer			statusWriter;

	/**
	 * Requirements submitted since the last checkResults; reaching numOfReqsProcessed triggers a
	 * drain.
	 */
	int		reqCounter	= 0;
	private final int										numOfReqsProcessed			= 50;
	/**
	 * Pending requirement futures of the current batch, awaited and cleared by checkResults.
	 */
	List<Future<?>>		reqMigResults	= new ArrayList<Future<?>>( numOfReqsProcessed );

	private final IInternalDomainService					domainService;

	/**
	 * Batch-local pending links merged from requirement results. checkForUnresolvedTraces retries
	 * them and checkResults clears them. Because putAll replaces entries, a later result
	 * overwrites an earlier value for the same key.
	 */
	Map<String, String>		unprocessedTraceTos	= new HashMap<String, String>();

	Map<String, String>		unprocessedTraceFroms	= new HashMap<String, String>();

	Map<String, String>		unprocessedHierarchys	= new HashMap<String, String>();

	/**
	 * GUID to URL and GUID to tag for requirements that succeeded in the current batch. They are
	 * used to find a child's tag when a hierarchy link is created.
	 */
	Map<String, String>					reqGuids			= new HashMap<String, String>( numOfReqsProcessed );

	Map<String, String>					reqGuidToTags		= new HashMap<String, String>( numOfReqsProcessed );

	/**
	 * Keys of links already created, in the form subjectGuid_objectGuid for traces or
	 * childUrl_parentUrl for hierarchy, so the same link is not created twice within a batch. The
	 * trace list is also handed to each requirement task.
	 */
	List<String>						reqTracesProcessed	= new ArrayList<String>();

	List<String>						reqHiersProcessed	= new ArrayList<String>();

	/**
	 * Appended to each line written to the status writer.
	 */
	private final String newLineChar = "...\n";
	
	/**
	 * Set from outside; the remaining package count in progress updates is totalPkgs minus
	 * currentPackage.
	 */
	private int			currentPackage;

	private int			totalPkgs;

	private long		previousStatusUpdateTime;

	public BaselinePkgContentsHandler( ExecutorService executor, IInternalHttpServiceExecutionContext context, Writer statusWriter,
										ReqProProjectMigrationResults migratedData, IInternalDomainService domainService ) {
		this.executor = executor;
		this.context = context;
		this.migratedData = migratedData;
		this.statusWriter = statusWriter;
		this.domainService = domainService;
	}

	@Override
	public void endElement( String uri, String local, String raw ) throws SAXException {

		a_sRawElement = raw;

		logger.debug("XML==>: Element ended for: " + raw );

		// The depth checks are independent ifs, but only one depth can match per call.
		if ( fElementDepth == 2 ) {
			populateRoot();
		}

		if ( fElementDepth == 3 && m_iContainerType == 1 ) {
			populateDoc();
		}

		if ( fElementDepth == 3 && m_iContainerType == 2 ) {
			populateView();
		}

		if ( fElementDepth == 3 && m_iContainerType == 3 ) {
			populatePackage();
		}

		// An item inside a container has ended. For container type 2 the requirement is attached
		// to the current view. For type 3 the info flags pick which kind of package content it
		// was.
		if ( fElementDepth == 4 ) {
			switch ( m_iContainerType ) {
				case 2:
					if ( a_oBaselineView != null ) {
						a_oBaselineView.addReq( a_oBaselineReq );
					}
					break;
				case 3:
					if ( a_oBaselinePkg != null ) {

						if ( m_bIsRequirementsInfo ) {
							try {
								// Only submits the task; its outcome is read later in
								// checkResults.
								this.migratePkgReq( a_oBaselineReq );
							} catch ( Exception e ) {
								logger.error("exception occurred while migrating the requirement", e );
							}
						}

						if ( m_bIsChildPackagesInfo ) {
							a_oBaselinePkg.addPkg( a_oBaselineChildPkg );
							// Per-item element counters are reset so the next item starts fresh.
							iChildPkgElementCounter = 0;
						}

						if ( m_bIsDocsInfo ) {
							try {
								this.migratePkgDoc( a_oBaselineDoc );
							} catch ( Exception e ) {
								logger.debug("exception occurred while migrating the document", e );
							}	
							iDocElementCounter = 0;
						}

						if ( m_bIsViewsInfo ) {

							//FIXME: skipping the scope traceability matrix as this is not supported.

							try {
								this.migratePkgView( a_oBaselineView );
							} catch ( Exception e ) {
								logger.debug("exception occurred while migrating the view", e );
							}

							iViewElementCounter = 0;
						}

						// Runs after each package item, but it saves at most one summary per
						// minute.
						checkAndUpdateStatus();
					}
					break;
			}

			iReqElementCounter = 0;
			iPackageSecurityCounter = 0;
		}

		// Each flag that is set routes the closing field into the matching partial record.
		if ( fElementDepth >= 5 ) {
			if ( m_bIsPackageSecuritysInfo == true ) {
				populatePackageSecurity();
			}
			if ( m_bIsRequirementsInfo == true ) {
				populateReq();
			}
			if ( m_bIsChildPackagesInfo == true ) {
				populateChildPackage();
			}
			if ( m_bIsDocsInfo == true ) {
				populateDoc();
			}
			if ( m_bIsViewsInfo == true ) {
				populateView();
			}
		}

		// Lowered once per end tag, after handling, so the checks above saw the depth of the
		// element that is closing.
		fElementDepth--;

	}

	@Override
	public void endDocument(){
		// Requirements still pending in a batch smaller than 50 are drained here. Without this
		// call the last partial batch would never be counted or linked.
		super.endDocument();
		try {
			this.checkResults();
		} catch ( Exception e ) {
			logger.error("exception occurred while migrating checking results", e );
		}
	}

	/**
	 * Builds the root folder URL as the front-side base, the folders namespace and the last path
	 * segment of the project URI. For example, a project URI ending in "a/b/proj" gives base + "/"
	 * + namespace + "/proj".
	 */
	private String getFrontSideUrlForRootFolder( String requestURI ) {

		String name = this.getLastSegment( requestURI );

		String namespace = RRCConstants.Service.Folders.getName();

		return Config.getInstance().getRDMFrontSideURL() + "/" + namespace + "/" + name;

	}

	/**
	 * Returns the text after the last slash. With no slash, lastIndexOf gives -1, so the whole
	 * string is returned.
	 */
	private String getLastSegment( String requestURI ) {
		return requestURI.substring( requestURI.lastIndexOf( "/" ) + 1 );
	}

	/**
	 * Queues one requirement for asynchronous migration and drains the batch every 50 submissions.
	 */
	private void migratePkgReq( Requirement baselineReq ) throws Exception {

		try {
			// A package with a non-empty parent ID uses the folder recorded for its own GUID,
			// which is null if that package was not recorded. A top-level package uses the
			// project's root folder.
			if(rmFolderUrl==null)
			{
				if(a_oBaselinePkg.getParentPkgID() != null && a_oBaselinePkg.getParentPkgID().length() != 0 )
					rmFolderUrl = migratedData.getPkgsGuidsMap().get(a_oBaselinePkg.getGUID());
				else
					rmFolderUrl = getFrontSideUrlForRootFolder( migratedData.getProjUrl() );			
			}

			ReqProRequirementMigrationTask reqMigrTask = new ReqProRequirementMigrationTask( context, statusWriter, baselineReq, rmFolderUrl, migratedData,
					this.domainService, reqTracesProcessed );

			reqMigResults.add(executor.submit( reqMigrTask ));

		} catch (Exception e) {

		}

		// The counter is raised even when creating or submitting the task threw, because the
		// increment follows the try.
		reqCounter++;
		
		// For example, the 50th call drains all 50 futures, and checkResults resets the counter to
		// 0.
		if (reqCounter == numOfReqsProcessed){
			this.checkResults();
		}
	}

	/**
	 * Migrates one view synchronously. A view of type "2" is skipped as a traceability matrix; any
	 * other view is submitted and then awaited.
	 */
	private void migratePkgView( View a_oBaselineView ) throws Exception {

		if(rmFolderUrl==null)
		{
			if(a_oBaselinePkg.getParentPkgID() != null && a_oBaselinePkg.getParentPkgID().length() != 0 )
				rmFolderUrl = migratedData.getPkgsGuidsMap().get(a_oBaselinePkg.getGUID());
			else
				rmFolderUrl = getFrontSideUrlForRootFolder( migratedData.getProjUrl() );			
		}							 								

		String resID = "View_" + a_oBaselineView.getGUID();

		//if it is a trace matrix, ignore it
		if ( a_oBaselineView.getViewType().equals( "2" ) ) {
		
			logger.debug( "This is a trace matrix view, ignore it for now" + a_oBaselineView.getViewName());

			MigrationTasksUtil.updateProjectMigrationStatusWarning( migratedData, resID, a_oBaselinePkg.getGUID(), "Traceability matrix views are not currently supported" );

			migratedData.setNumOfTraceMatrixSkipped( ( migratedData.getNumOfTraceMatrixSkipped() + 1 ) );

		} else {

			ReqProQueryDefsMigrationTask reqproQueryDefMigrationTask = new ReqProQueryDefsMigrationTask( context, statusWriter, migratedData, a_oBaselineView,
					this.domainService );

			// get blocks until the task finishes, so views are migrated one at a time on the
			// parser's thread.
			Future<Boolean> reqProVieMigrationRsult = this.executor.submit( reqproQueryDefMigrationTask );
			
			Boolean result;
			
			try {

				result = reqProVieMigrationRsult.get();
			
				if ( result == true ) {
					migratedData.setNumOfViewsMigrated( migratedData.getNumOfViewsMigrated() + 1 );
				} else {

					migratedData.setNumOfViewsFailed( migratedData.getNumOfViewsFailed() + 1 );
					
					logger.debug( "Migration of the view is not succeded" );
					
					// Reports the first recorded task exception as the error for this view.
					MigrationTasksUtil.updateProjectMigrationStatusError( migratedData, resID, a_oBaselinePkg.getGUID(), reqproQueryDefMigrationTask.getTaskExceptions().get(0).getMessage(), reqproQueryDefMigrationTask.getTaskExceptions().get(0),false );

				}

			} catch ( Exception e ) {
				logger.debug( "Error occurred while migrating the view", e );
			}			

		}
	}

	/**
	 * Migrates one document synchronously and records its result under its GUID in the shared
	 * document map.
	 */
	private void migratePkgDoc( Document oBaselineDoc ) throws Exception {

		if(rmFolderUrl==null)
		{
			if(a_oBaselinePkg.getParentPkgID() != null && a_oBaselinePkg.getParentPkgID().length() != 0 )
				rmFolderUrl = migratedData.getPkgsGuidsMap().get(a_oBaselinePkg.getGUID());
			else
				rmFolderUrl = getFrontSideUrlForRootFolder( migratedData.getProjUrl() );			
		}							 

		ReqProDocumentMigrationTask reqproDocMigrationTask = new ReqProDocumentMigrationTask( context, statusWriter, oBaselineDoc, rmFolderUrl, migratedData,
				this.domainService );

		Future<DocumentMigrationResult> reqProDocMigrationRsult = this.executor.submit( reqproDocMigrationTask );
		
		String resID = "Doc_" + oBaselineDoc.getGUID();

		DocumentMigrationResult result;
		
		try {

			// Blocks until the document task finishes.
			result = reqProDocMigrationRsult.get();
		
			if ( result.isSuccess() == false ) {

				migratedData.setNumOfDocsFailed( migratedData.getNumOfDocsFailed() + 1 );

				logger.debug( "Migration of the Document is not succeded" );

				MigrationTasksUtil.updateProjectMigrationStatusError( migratedData, resID, a_oBaselinePkg.getGUID(), "Migration of document has failed", reqProDocMigrationRsult.get().getTaskExceptions().get(0),false );
			} else {
				migratedData.setNumOfDocsMigrated( migratedData.getNumOfDocsMigrated() + 1 );
			}

		} catch ( Exception e ) {
			logger.debug( "Error occurred while migrating the document", e );
		}
						
		// This is outside the try. On the completed future, get returns the same result again, or
		// rethrows the task's failure to endElement's catch.
		migratedData.getDocGuidsMap().put( reqProDocMigrationRsult.get().getGUID(), reqProDocMigrationRsult.get() );

	}

	/**
	 * Saves an in-progress summary only if 60000 ms have passed since the last save. The time
	 * starts at 0, so the first call always saves. For example, with 10 packages and
	 * currentPackage 3, the remaining count sent is "7".
	 */
	private void checkAndUpdateStatus() {
		long currentTime = System.currentTimeMillis();
		if( (currentTime - previousStatusUpdateTime) < 60000)
			return;
		previousStatusUpdateTime = currentTime;

		ReqProMigrationIntermittentSummary summary = new ReqProMigrationIntermittentSummary( migratedData );
		try {
			saveStatus( context, migratedData.getProjUrl(), MigrationTasksUtil.MigrationStatus.InProgress, summary.generateSummaryInfo( currentPackage, totalPkgs ), Integer.toString(totalPkgs - currentPackage) );
		} catch (Exception e) {
			logger.error("Exception occurred while saving the intermittent status", e );
		}
	}

	/**
	 * Waits for every pending requirement future in submission order, then merges its result into
	 * the shared migration data. Failures become error entries. Successes fill the CSV row, the
	 * GUID and tag maps, bookmark maps, counters and pending-link maps. Afterwards all batch-local
	 * state is cleared.
	 */
	private void checkResults() throws Exception {

		Iterator<Future<?>> it = reqMigResults.iterator();

		RequirementMigrationResult requirementMigrationResult;

		while(it.hasNext())
		{
		try {
			// The list holds Future<?>, so the cast is unchecked. The submitted requirement tasks
			// are expected to yield RequirementMigrationResult.
			Future<RequirementMigrationResult> reqMigrResult = (Future<RequirementMigrationResult>) it.next();

			// Blocks until this requirement's task has finished.
			requirementMigrationResult = reqMigrResult.get();

			if ( requirementMigrationResult.isSuccess() == false ) {
				migratedData.setNumOfReqsFailed( migratedData.getNumOfReqsFailed() + 1 );

				String resID = "Requirement_" + requirementMigrationResult.getGUID();

				// The first task exception, when there is one, supplies the error message;
				// otherwise a fixed message is recorded.
				if( requirementMigrationResult.getTaskExceptions().size() > 0 ) {
					
					logger.debug( "Error occurred while migrating the requirement", requirementMigrationResult.getTaskExceptions().get(0) );
					Exception exception = requirementMigrationResult.getTaskExceptions().get(0);
					MigrationTasksUtil.updateProjectMigrationStatusError( migratedData, resID, a_oBaselinePkg.getGUID(), exception.getMessage(),
										exception,false );
				}
				//if there is no exception, then report "Requirement has failed"
				else
				{
					logger.debug( "Error occurred while migrating the requirement" );
					MigrationTasksUtil.updateProjectMigrationStatusError( migratedData, resID, a_oBaselinePkg.getGUID(), "Migration of Requirement has failed", null,false );
				}
				
			} else {

				logger.debug("done processing req and updating ther result");

				migratedData.getSummary().writeRowToReqCSV( requirementMigrationResult.getName(), requirementMigrationResult.getTag(), requirementMigrationResult.getUrl() );

				// This map spans all batches, so later batches can resolve links that point to
				// requirements migrated here.
				migratedData.getReqsGuidsMap().put(	requirementMigrationResult.getGUID(), requirementMigrationResult.getUrl() );

				// we need to track the guids of the req and the req
				// docs in order to handle the bookmarks
				if ( requirementMigrationResult.getBookmark() != null	&& requirementMigrationResult.getDocGuid() != null ) {

					logger.debug( "Saving the doc and bookmark mappings so that we can handle the document migration" );

					// Bookmark URL and link-text maps are kept per document GUID and are created
					// on the first bookmark seen for that document.
					Map<String, String> docBookMarks = migratedData.getDocGuidToBookMarksMap().get( requirementMigrationResult.getDocGuid() );

					if ( docBookMarks != null ) {
						docBookMarks.put( requirementMigrationResult.getBookmark(), requirementMigrationResult.getUrl() );
					} else {
						docBookMarks = new HashMap<String, String>();
						docBookMarks.put( requirementMigrationResult.getBookmark(), requirementMigrationResult.getUrl() );
						migratedData.getDocGuidToBookMarksMap().put(
								requirementMigrationResult.getDocGuid(),
								docBookMarks );
					}

					Map<String, String> docBookMarkTexts = migratedData.getDocBookMarkTextMap().get(
							requirementMigrationResult.getDocGuid() );
					if ( docBookMarkTexts != null ) {
						docBookMarkTexts.put(
								requirementMigrationResult.getBookmark(),
								requirementMigrationResult.getBookmarkLinkText() );
					} else {
						docBookMarkTexts = new HashMap<String, String>();
						docBookMarkTexts.put(
								requirementMigrationResult.getBookmark(),
								requirementMigrationResult.getBookmarkLinkText() );
						migratedData.getDocBookMarkTextMap().put(
								requirementMigrationResult.getDocGuid(),
								docBookMarkTexts );
					}

				}

				// An existing requirement counts as merged rather than newly migrated.
				if ( requirementMigrationResult.getIsExisting() ) {
					migratedData.setNumOfReqsMerged( migratedData.getNumOfReqsMerged() + 1 );
				} else {
					migratedData.setNumOfReqsMigrated( migratedData.getNumOfReqsMigrated() + 1 );
				}

				migratedData.setNumOfReqTracesMigrated(
						migratedData.getNumOfReqTracesMigrated() + requirementMigrationResult.getResolvedTraces() );

				migratedData.setNumOfHierarchyLinksMigrated(
						migratedData.getNumOfHierarchyLinksMigrated() + requirementMigrationResult.getDocompositionLinks() );

				reqGuids.put( requirementMigrationResult.getGUID(),
						requirementMigrationResult.getUrl() );

				reqGuidToTags.put( requirementMigrationResult.getGUID(), requirementMigrationResult.getTag() );

				unprocessedTraceFroms.putAll( requirementMigrationResult.getUnresolvedTraceFrom() );
				unprocessedTraceTos.putAll( requirementMigrationResult.getUnresolvedTraceTo() );
				unprocessedHierarchys.putAll( requirementMigrationResult.getUnresolvedHierarchy() );

				migratedData.getReqsTagsMap().put( requirementMigrationResult.getTag(), requirementMigrationResult.getUrl() );

				logger.debug("done updating the results");
				try {
					// Called after each successful result, so links whose ends have just appeared
					// are retried at once, not only at the end of the batch.
					checkForUnresolvedTraces();
				} catch ( Exception e1 ) {
					logger.error("Exception occurred while checking for the unresolved traces", e1 );
				} // handle traces.
			}
		} catch ( InterruptedException e ) {
			logger.error("Exception occurred while migrating the requirement", e );
			// Any failure of one future is logged and written to the status writer, and the loop
			// moves on to the next future.
			statusWriter.write( "Exception occurred while migrating the requirement" + e.getLocalizedMessage() + newLineChar );
		} catch ( ExecutionException e ) {
			logger.error("Exception occurred while migrating the requirement", e );
			statusWriter.write( "Exception occurred while migrating the requirement" + e.getLocalizedMessage() + newLineChar );
		} catch ( Exception e ) {
			logger.error("Exception occurred while migrating the requirement", e );
			statusWriter.write( "Exception occurred while migrating the requirement" + e.getLocalizedMessage() + newLineChar );
		}
		}
		
		// Resets all batch-local state. Pending links not resolved by now are dropped, as are the
		// processed-link keys.
		reqMigResults.clear();
		unprocessedTraceFroms.clear();
		unprocessedTraceTos.clear();
		unprocessedHierarchys.clear();
		reqTracesProcessed.clear();
		reqHiersProcessed.clear();
		reqGuids.clear();
		reqGuidToTags.clear();
		reqCounter = 0;
	}

	/**
	 * Records the status through MigrationTasksUtil and logs any failure instead of throwing it.
	 * The returned job ID is the null it starts with.
	 */
	private String saveStatus( IInternalHttpServiceExecutionContext context, String projUrl, MigrationTasksUtil.MigrationStatus status,
			String statusMessage, String remainingPackages ) throws Exception {
		String jobId = null;

		Map<String, String> headers = new HashMap<String, String>();
		headers.put( "net.galbenia.jfs.owning-context", projUrl );

		try {
			logger.debug("Trying to update the project log with status"); 

			MigrationTasksUtil.updateProjectMigrationStatus( migratedData, status, statusMessage, remainingPackages );

		} catch (Exception e) {
			logger.error("Exception occurred while saving the project migration status:", e );
		}

		return jobId;
	}

	/**
	 * Retries pending links in three passes: trace-from, trace-to and hierarchy. Each pass has its
	 * own try, so an exception ends only the pass it occurs in.
	 */
	private void checkForUnresolvedTraces() {

		try {

			// Handling Unresolved Trace froms.
			for ( String unresolvedTraceFromGUID : unprocessedTraceFroms.keySet() ) {

				// Trace-from entries map a subject GUID to an object GUID. Both ends are looked up
				// in the global GUID-to-URL map, and a link is made only when both have been
				// migrated.
				String unresolvedTraceToUrl_Obj = getRRSUrlForGUID( migratedData.getReqsGuidsMap(), unprocessedTraceFroms.get( unresolvedTraceFromGUID ) );
				String unresolvedTraceToUrl_Subj = getRRSUrlForGUID( migratedData.getReqsGuidsMap(), unresolvedTraceFromGUID );

				if ( unresolvedTraceToUrl_Obj != null && unresolvedTraceToUrl_Subj != null ) {

					logger.debug( "Found the requirement for the unresolved trace from, trying to create a link" );

					// Both trace passes build the key as subjectGuid_objectGuid. For example, if A
					// traces to B, the from-entry {A:B} and the to-entry {B:A} both give "A_B", so
					// only one link is created.
					if ( !reqTracesProcessed.contains( unresolvedTraceFromGUID + "_" + unprocessedTraceFroms.get( unresolvedTraceFromGUID ) ) ) {

						// creating resolved traceData so that unresolved traces can be reported properly
						ResolvedTraceData resTrace = new ResolvedTraceData(
									getTagForRRCUrl( migratedData.getReqsTagsMap(), unresolvedTraceToUrl_Subj ),
									new ReqproMigrationLinkTypesForCSVReport( "Trace", migratedData.getUrlForTraceLinkType() ),
									getTagForRRCUrl( migratedData.getReqsTagsMap(), unresolvedTraceToUrl_Obj ),
									unresolvedTraceToUrl_Subj, unresolvedTraceToUrl_Obj );

						ReqProRequirementMigrationTask.createLink( unresolvedTraceToUrl_Subj, unresolvedTraceToUrl_Obj, migratedData.getUrlForTraceLinkType(), resTrace, context, migratedData );
						migratedData.setNumOfReqTracesMigrated( migratedData.getNumOfReqTracesMigrated() + 1 );

						reqTracesProcessed.add( unresolvedTraceFromGUID + "_" + unprocessedTraceFroms.get( unresolvedTraceFromGUID ) );

					}
				}
			}

		} catch ( Exception e ) {
			logger.error("Exception occurred while checking for the unresolved trace froms", e );
		}

		try {
			// Handling Unresolved Trace tos.
			for ( String unresolvedTraceToGUID : unprocessedTraceTos.keySet() ) {

				// Trace-to entries map an object GUID to a subject GUID, the reverse of the
				// trace-from entries.
				String unresolvedTraceToUrl_Obj = getRRSUrlForGUID( migratedData.getReqsGuidsMap(), unresolvedTraceToGUID );
				String unresolvedTraceToUrl_Subj = getRRSUrlForGUID( migratedData.getReqsGuidsMap(), unprocessedTraceTos.get( unresolvedTraceToGUID ) );

				if ( unresolvedTraceToUrl_Obj != null && unresolvedTraceToUrl_Subj != null ) {

					logger.debug( "Found the requirement for the unresolved trace to, trying to create a link" );

					if ( !reqTracesProcessed.contains( unprocessedTraceTos.get( unresolvedTraceToGUID )	+ "_" + unresolvedTraceToGUID ) ) {

						// creating resolved traceData so that unresolved traces can be reported properly
						ResolvedTraceData resTrace = new ResolvedTraceData(
									getTagForRRCUrl( migratedData.getReqsTagsMap(), unresolvedTraceToUrl_Subj ),
									new ReqproMigrationLinkTypesForCSVReport( "Trace", migratedData.getUrlForTraceLinkType() ),
									getTagForRRCUrl( migratedData.getReqsTagsMap(), unresolvedTraceToUrl_Obj ),
									unresolvedTraceToUrl_Subj, unresolvedTraceToUrl_Obj );

						ReqProRequirementMigrationTask.createLink( unresolvedTraceToUrl_Subj, unresolvedTraceToUrl_Obj, migratedData.getUrlForTraceLinkType(), resTrace, context, migratedData );
						migratedData.setNumOfReqTracesMigrated( migratedData.getNumOfReqTracesMigrated() + 1 );

						reqTracesProcessed.add( unprocessedTraceTos.get( unresolvedTraceToGUID ) + "_" + unresolvedTraceToGUID );

					}
				}
			}
		} catch ( Exception e ) {
			logger.error("Exception occurred while checking for the unresolved trace tos", e );
		}

		try {

			// handling unreoslved hierarchy
			for ( String unresolvedReqUrl : unprocessedHierarchys.keySet() ) {

				// Hierarchy entries map a child requirement URL to its parent's tag. The parent
				// URL comes from the global tag-to-URL map, and the entry is skipped until the
				// parent has been migrated.
				String parentReqUrl = migratedData.getReqsTagsMap().get( unprocessedHierarchys.get( unresolvedReqUrl ) );

				if ( parentReqUrl != null && !reqHiersProcessed.contains( unresolvedReqUrl + "_"
							+ parentReqUrl ) ) {
						logger.debug( "Found the requirement for the unresolved hierarchy, trying to create a decomposition link" );

						// Reverse lookup of the child's GUID by URL over this batch's successful
						// requirements only.
						Set<String> keySet = reqGuids.keySet();

						String childReqGuid = "";

						for ( String string : keySet ) {
							String childReqUrl = reqGuids.get( string );
							if ( unresolvedReqUrl.equals( childReqUrl ) ) {
								childReqGuid = string;
								break;
							}
						}

						String childReqTag = reqGuidToTags.get( childReqGuid );

						// If the child is not among this batch's results, no tag is found, and the
						// child URL is used as the tag in the report.
						if ( childReqTag == null ) {
							logger.error( "Couldn't fimd the requirement tag for the child req, this shouldn't happen" );
							childReqTag = unresolvedReqUrl;
						}

						// creating resolved traceData so that unresolved traces can be reported properly
						ResolvedTraceData resTrace = new ResolvedTraceData( childReqTag, new ReqproMigrationLinkTypesForCSVReport( "Trace", migratedData.getUrlForTraceLinkType() ), unprocessedHierarchys.get( unresolvedReqUrl ), unresolvedReqUrl, parentReqUrl );

						// The hierarchy counter is raised only when createLink reports success.
						if ( ReqProRequirementMigrationTask.createLink( unresolvedReqUrl, parentReqUrl, migratedData.getUrlForDecompositionLinkType(), resTrace, context, migratedData ) ) {
							logger.debug( "Done processing the decomposition link" + "for requirement: " + unresolvedReqUrl );
							migratedData.setNumOfHierarchyLinksMigrated( migratedData.getNumOfHierarchyLinksMigrated() + 1 );
						}

						// The key is recorded even if createLink returned false, so the link is
						// not tried again within this batch.
						reqHiersProcessed.add( unresolvedReqUrl
								+ "_"
								+ parentReqUrl );

				} else { // Didn't find the parent, ignore for now

					logger.debug( "Didn't find the parent requirement " + "for requirement: " + unresolvedReqUrl );

				}
			}

		} catch ( Exception e ) {
			logger.error("Exception occurred while checking for the unresolved hierarchy's", e );
		}

	}

	/**
	 * Returns the migrated URL for a GUID, or null if that requirement has not been migrated yet.
	 */
	private String getRRSUrlForGUID( Map<String, String> requirementGUIDMap, String GUID ) {
		String url = null;
		url = requirementGUIDMap.get( GUID );
		return url;
	}

	/**
	 * Linear reverse lookup of a tag by URL. It returns the first matching tag in the map's
	 * iteration order, or null if none matches. Callers pass only URLs they have already checked
	 * for null.
	 */
	private String getTagForRRCUrl( Map<String, String> requirementTagsMap, String RRCUrl ) {
		Set<String> keySet = requirementTagsMap.keySet();

		for ( String reqTag : keySet ) {

			String rrcUrl = requirementTagsMap.get( reqTag );

			if ( rrcUrl != null ) {
				if ( RRCUrl.equals( rrcUrl ) ) {
					return reqTag;
				}
			}
		}

		return null;
	}

	public int getCurrentPackage() {
		return currentPackage;
	}

	public void setCurrentPackage( int currentPackage ) {
		this.currentPackage = currentPackage;
	}

	public int getTotalPkgs() {
		return totalPkgs;
	}

	public void setTotalPkgs( int totalPkgs ) {
		this.totalPkgs = totalPkgs;
	}
}
