package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatahandlers.BaselineDiscsSaxHandler;
import com.ibm.rdm.fronting.server.common.reqpro.migration.baselinedatamodel.Discussion;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Handler for processing discussions in reqpro baseline archive file and migrating the processed discussions into the repository
 */
public class ReqproDiscsMigrationHandler extends BaselineDiscsSaxHandler {
	/**
	 * Shared by all handler instances for logging migration failures.
	 */
	private static Log logger = LogFactory.getLog(ReqproDiscsMigrationHandler.class);
	 //executor service of core plugin for parallel processing.
	ExecutorService executor;
	protected final IInternalHttpServiceExecutionContext context;
	//Migration Results object
	protected final ReqProProjectMigrationResults migratedData;
		
	//Writer to the status summary file
	Writer statusWriter;
	//initial capacity of the result list
	private final int numOfDiscProcessed = 50;
	private final IInternalDomainService domainService;
	
	//futures of submitted discussion migrations awaiting a result check
	List<Future<?>> discMigResults = new ArrayList<Future<?>>(numOfDiscProcessed);
	//counter of discussions handed to migration
	int discCounter =0;
	/**
	 * Appended after each message written to the status summary file, so every entry ends with
	 * "..." and a line break.
	 */
	private final String newLineChar = "..."+"\n"; //$NON-NLS-1$

	/**
	 * The handler does not own the executor or the status writer. It only submits tasks to the
	 * executor and writes lines to the writer; it never shuts down or closes either.
	 */
	public ReqproDiscsMigrationHandler(
			ExecutorService executor,
			IInternalHttpServiceExecutionContext context, Writer statusWriter,
			ReqProProjectMigrationResults migratedData, IInternalDomainService domainService) {
		super();
		this.executor = executor;
		this.context = context;
		this.migratedData = migratedData;
		this.statusWriter = statusWriter;
		this.domainService = domainService;
	}
	
	@Override
	public void endDocument() {
		super.endDocument();
		
		 try {
			//wait for all the requests to get processed.
			checkResults();

        } catch (Exception e) {
        	logger.error("Exception while checking results", e); } //$NON-NLS-1$
		
	}
	/**
	 * Method overridden to provision for migration of reqPro discussions to rational discussions
	 */
	@Override
	public void endElement(String uri, String local, String raw) throws SAXException {
		// Stored before processing because processReqDiscInfo compares it with "Replies" to detect
		// the end of a reply block.
		a_sRawElement = raw;
    	// Depth 2 elements belong to the root, not to a discussion.
    	if(fElementDepth == 2)
    		populateRoot();
    	if(fElementDepth >= 3)
    		processReqDiscInfo();
		// Decremented only after processing, so the depth checks above see the depth of the
		// element that is closing.
		fElementDepth--;		
	}
	/**
	 * Method to process the discussion elements and hand each completed top level discussion to migration
	 */
	protected void processReqDiscInfo(){
		 // Each reply level nests a discussion two elements deeper, so the reply level is
		 // subtracted first. For example, at reply level 1 a field closing at depth 6 gives 6 - 2
		 // = 4 and is treated like a top level field at depth 4.
		 if (fElementDepth - (iProjDiscReplyLevel * 2) >= 4)
	        {
	            // The element counter gives the position of the field inside the discussion, and
	            // that position alone decides which property is set. Position 16 has no case, so
	            // nothing is set until the counter is reset.
	            switch (iProjDiscInfoElementCounter)
	            {
	                case 1:
	                    // A non-numeric or empty ID makes parseInt throw NumberFormatException,
	                    // which leaves endElement unhandled.
	                    a_oProjDiscussion.setDiscID(Integer.parseInt(a_sElemChars.toString().trim()));
	                    break;
	                case 2:
	                    a_oProjDiscussion.setSubject(a_sElemChars.toString());
	                    break;
	                case 3:
	                    a_oProjDiscussion.setDescription(a_sElemChars.toString());
	                    break;
	                case 4:
	                    a_oProjDiscussion.setAuthorID(a_sElemChars.toString());
	                    break;
	                case 5:
	                    a_oProjDiscussion.setAuthorName(a_sElemChars.toString());
	                    break;
	                case 6:
	                    a_oProjDiscussion.setDate(a_sElemChars.toString());
	                    break;
	                case 7:
	                    a_oProjDiscussion.setStatus(a_sElemChars.toString());
	                    break;
	                case 8:
	                    a_oProjDiscussion.setPriority(a_sElemChars.toString());
	                    break;
	                case 9:
	                    a_oProjDiscussion.setRestricted(a_sElemChars.toString());
	                    break;
	                case 10:
	                    a_oProjDiscussion.setRootID(a_sElemChars.toString());
	                    break;
	                case 11:
	                    a_oProjDiscussion.setParentID(a_sElemChars.toString());
	                    break;
	                case 12:
	                	// Only the presence of this element matters; its text is ignored.
	                	a_oProjDiscussion.setHasRepply(true);
	                    break;
	                case 13:
	                    processDiscUsers();
	                    break;
	                case 14:
	                    processDiscGroups();
	                    break;
	                case 15:
	                    processDiscUsers();
	                    break;
	                case 17:
	                    processDiscReq();
	                    break;
	                default:
	                	break;
	            }
	        }

	      // When a reply block closes, the enclosing discussion becomes current again and its
	      // parent is taken one level up. The counter is set to 16 so that no field case matches
	      // until the next discussion starts.
	      if ((a_sRawElement.equals("Replies")) && (iProjDiscReplyLevel > 0)) //$NON-NLS-1$
	        {
	            if (iProjDiscReplyLevel > 1)
	            {
	                a_oParentDisc = (Discussion) a_oDiscReplyParents.get(new Integer(iProjDiscReplyLevel - 1));
	            } // if more than 1 reply level deep

	            a_oProjDiscussion = (Discussion) a_oDiscReplyParents.get(new Integer(iProjDiscReplyLevel));
	            iProjDiscReplyLevel--;
	            iProjDiscInfoElementCounter = 16;
	        }

	        // True when a discussion element closes at the current reply level.
	        if (fElementDepth - (iProjDiscReplyLevel * 2) == 3)
	        {

	            // Only top level discussions at depth 3 are submitted. Replies are migrated later
	            // through recursion from their parent.
	            if (fElementDepth == 3)
	            {
	            	// A fresh map is created for each top level discussion and shared by that
	            	// discussion's whole reply tree.
	            	Map<String, String> tempMap = new HashMap<String, String>();
	            	migrateDiscussion(a_oProjDiscussion, tempMap);
	                iProjDiscInfoElementCounter = 0;
	            }

	            // A reply that closes directly under its parent is attached to the parent so that
	            // it is migrated together with it.
	            if ((iProjDiscReplyLevel > 0) && ((fElementDepth - ((iProjDiscReplyLevel - 1) * 2)) == 5))
	            {
	                if (a_oParentDisc != null)
	                {
	                    a_oParentDisc.addDiscReply(a_oProjDiscussion);
	                }

	                iProjDiscInfoElementCounter = 0;
	            }
	        }
	}
	/**
	 * Method to process discussions. will call migration task
	 * @param baselineDisc 
	 * @param migratedDiscs
	 */
	private void migrateDiscussion(Discussion baselineDisc, Map<String, String> migratedDiscs)
	{
		try{			
			ReqProDiscussionsMigrationTask reqDiscMigTask = new ReqProDiscussionsMigrationTask(context, statusWriter, baselineDisc, migratedData, domainService, migratedDiscs);
			// Each task is waited on right after it is submitted, so discussions in one tree
			// migrate one at a time, parent before replies.
			Future<DiscussionMigrationResult> submit = executor.submit(reqDiscMigTask);
			//wait for the discussion to be migrated before migrating its replies
			boolean checkResult = checkResult(submit);
			if(checkResult){ 
			if(baselineDisc.getHasRepply()) {
				List<Discussion> discReplies = baselineDisc.getDiscReplies();
				for (Discussion discreply : discReplies) {
					// Replies receive the parent's linked requirements before they are migrated.
					discreply.addAllDiscReqs(baselineDisc.getDiscReqs());
					//a reply without a status takes the status of its parent when the parent has status "2"
					if ((discreply.getStatus() == null || discreply.getStatus().equals("")) && baselineDisc.getStatus()!=null && baselineDisc.getStatus().equalsIgnoreCase("2")) {  //$NON-NLS-1$ //$NON-NLS-2$
						discreply.setStatus(baselineDisc.getStatus());
					} 			
					// Depth-first recursion through the reply tree. Replies of a discussion that
					// failed are never migrated.
					migrateDiscussion(discreply, migratedDiscs);
				}
				} 
			}else{
				// Records an error for a discussion whose task reported failure. Its replies are
				// skipped.
				String resID = "Discussion_"+baselineDisc.getDiscID(); //$NON-NLS-1$
				// Updating the failed status when the discussion could not be migrated
				MigrationTasksUtil.updateProjectMigrationStatusError(migratedData, resID, null, NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_28, ""), null, false); //$NON-NLS-1$
			}
			}catch(Exception e){
				logger.error("Exception while migrating discussion", e);				 //$NON-NLS-1$
			}
		// Counts every attempt, whether it failed, succeeded or threw.
		discCounter++;
	}
	/**
	 * Method to poll on the list to get the results of each discussion. to find the if discussion has been processed and updated the mappings
	 * @throws Exception 
	 */
	private void checkResults() throws Exception{
		// Blocks on each pending future in list order, then resets the list and the counter.
		for (Future<?> reqMigrResultTemp : discMigResults) {
			checkResult(reqMigrResultTemp);
		}
		discMigResults.clear();
		discCounter = 0;
	}
	
	/**
	 * Method to wait for the result of a single discussion migration and record it.
	 */
	@SuppressWarnings("unchecked")
	private boolean checkResult(Future<?> reqMigrResultTemp) throws IOException{
		try{
			// The cast is unchecked. Only futures from ReqProDiscussionsMigrationTask are expected
			// here.
			Future<DiscussionMigrationResult> discMigrResult = (Future<DiscussionMigrationResult>) reqMigrResultTemp;
			//wait for the migration task to finish
			DiscussionMigrationResult discMigrationResult = discMigrResult.get();
			//update the failed or migrated discussion counts from the result
			if(!discMigrationResult.isSuccess()){
				migratedData.setNumofDiscsFailed(migratedData.getNumofDiscsFailed()+1);
				String resID = "Discussion_"+discMigrationResult.getDiscID(); //$NON-NLS-1$
				// Only the first task exception is logged and reported, even if the task recorded
				// several.
				if(discMigrationResult.getTaskExceptions().size() > 0){
					logger.debug("Error occurred while migrating the discussion", discMigrationResult.getTaskExceptions().get(0)); //$NON-NLS-1$
					MigrationTasksUtil.updateProjectMigrationStatusError(migratedData, resID, null, NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_25, discMigrationResult.getTaskExceptions().get(0).getLocalizedMessage()), discMigrationResult.getTaskExceptions().get(0), false);
					return false;
				}else{
					logger.debug("Error occurred while migrating the discussion"); //$NON-NLS-1$
					MigrationTasksUtil.updateProjectMigrationStatusError(migratedData, resID, null, NLS.bind(ReqproMigrationMessages.ReqProMigrationServiceInternal_25, ""), null, false); //$NON-NLS-1$
					return false;
				}
			}else{ 
				logger.debug("done processing discussion and updating ther result"); //$NON-NLS-1$
				// increment the counter for successful dicussion migration
				migratedData.setNumofDiscsMigrated(migratedData.getNumofDiscsMigrated()+1);
				logger.debug("done updating the results"); //$NON-NLS-1$
				return true;
			}
		}catch(InterruptedException intre){
			logger.error("Exception occurred while migrating the requirement", intre); //$NON-NLS-1$
			statusWriter.write("Exception occurred while migrating the requirement"+intre.getLocalizedMessage()+newLineChar); //$NON-NLS-1$
			return false;
		}catch(ExecutionException iofex){
			logger.error("Exception occurred while migrating the requirement", iofex); //$NON-NLS-1$
			statusWriter.write("Exception occurred while migrating the requirement"+iofex.getLocalizedMessage()+newLineChar); //$NON-NLS-1$
			return false;
		}catch(Exception ex){
			logger.error("Exception occurred while migrating the requirement", ex); //$NON-NLS-1$
		    statusWriter.write("Exception occurred while migrating the requirement"+ex.getLocalizedMessage()+newLineChar); //$NON-NLS-1$
		    return false;
		}
	}
}
