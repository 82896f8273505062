/*
 * Builds history change entries for an execution element result by comparing a predecessor version
 * with the current one. computeChanges starts from the base provider's change log and derives a
 * label from the step number, data-pool row and keyword type. It then appends entries for the
 * result verdict, the actual result, the comment and any added or removed step attachments.
 * activate registers the step-attachments feature so that attachment handles reach
 * resolveItemReference, which resolves them to attachment names. Step numbers come from the
 * options held in _options, and the message keys are built by getHistoryMessage.
 */
package com.ibm.rqm.execution.service.history;

import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.model.ExecutionElementResult;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.service.internal.rest.Messages;
import com.ibm.rqm.integration.common.history.dto.ChangeEntry;
import com.ibm.rqm.integration.common.history.dto.ChangeLog;
import com.ibm.rqm.integration.service.history.AbstractHistoryProvider;
import com.ibm.rqm.integration.service.history.HistoryUtils;
import com.ibm.rqm.integration.service.history.IHistoryProvider;
import com.ibm.rqm.planning.common.IAttachment;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.List;

public class ExecutionElementResultHistoryProvider extends AbstractHistoryProvider<IExecutionElementResult>
{
    /**
     * Key suffixes used with getHistoryMessage; for example ACTUAL_RESULT gives
     * History_ExecutionElementResult_actualResult for step 0 and History_actualResult for step 2.
     */
    private static final String ACTUAL_RESULT = "actualResult";  
    
    private static final String STEP_RESULT   = "stepResult";
    
    private static final String KEYWORD_STEP_RESULT = "keywordStepResult";
    private static final String KEYWORD_RESULT = "keywordResult";
    
    private static final String COMMENT = "Comment";
    
    private static final String STEPATTACHMENT_ADDED = "stepAttachmentAdded"; 
    
    /**
     * A step number of 0 selects the element-level key prefix, and any other number selects the
     * generic History_ prefix, so one suffix serves both forms of message.
     */
    private String getHistoryMessage(int stepNo, String historySubString) 
    {
    	if(stepNo==0) {
    		return new StringBuilder("History_ExecutionElementResult_").append(historySubString).toString();   		
    	}
        
    	return new StringBuilder("History_").append(historySubString).toString();
    }
    
    protected void activate()
    {
        // Puts the step-attachments feature into the inherited references map with a null value.
        references.put(ExecutionPackage.eINSTANCE.getExecutionElementResult_StepAttachments(), null);
    }
    
    /*IAttachments*/
    public ResolvedReference resolveItemReference(IItemHandle itemHandle) throws TeamRepositoryException 
    {
        // A null handle is passed straight to the base implementation, so the item-type check
        // below never sees null.
        if(itemHandle == null) {
            return super.resolveItemReference(itemHandle);
        }
        
        // Only attachments are handled here, and only their name property is fetched. If the item
        // has been deleted, NULL_REFERENCE is returned instead of a name.
        if (ItemUtil.isSameItemType(com.ibm.rqm.planning.common.IAttachment.ITEM_TYPE,itemHandle.getItemType())) 
        {
            IAttachment attachment; 
            try
            {
                attachment = (IAttachment) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle,new String[]{ 
                        com.ibm.rqm.planning.common.IAttachment.NAME_PROPERTY
                });
            }catch(ItemNotFoundException e){
                // Deleted item
                return NULL_REFERENCE;
            }
            return new AbstractHistoryProvider.ResolvedReference(getDisplayName(itemHandle), attachment.getName());

        }
        
        return super.resolveItemReference(itemHandle);
    }
    
    @Override
    protected  IExecutionElementResult createPredecessor(IExecutionElementResult context) 
    {
        // Returns a new, empty item and ignores the context, so the first recorded version is
        // compared field by field against blank values.
        return (ExecutionElementResult) ExecutionElementResult.ITEM_TYPE.createItem();
    }
    
    public String getArtifactName(IAuditableHandle itemHandle) throws TeamRepositoryException {
        //No name for an ExecutionElementResult
    	return null;
    }

    public String getArtifactId(IAuditableHandle itemHandle)  throws TeamRepositoryException {
        //No ability to link to an ExecutionElementResult
    	return null;
    }
    
    public ChangeLog computeChanges(IExecutionElementResult predecessor, IExecutionElementResult item, IExecutionElementResult next) throws TeamRepositoryException
    {
    	
        // The base provider's change log is kept, and this method's entries are appended to it at
        // the end.
        ChangeLog dto = super.computeChanges(predecessor, item, next);
        List<ChangeEntry> entries = new ArrayList<ChangeEntry>();
        
        // With no earlier version, every field of the item is compared against an empty item, so
        // populated fields appear as changes from nothing.
        if(predecessor == null) {
            predecessor = createPredecessor(item);
        }
        
        IExecutionElementResult oldElementResult = predecessor;
        IExecutionElementResult newElementResult = item;
                       
        String name;
        int stepNo = 0;
        IHistoryProvider.Options options = _options.get();
        // When stepMap is present, it must hold the item's id, because the lookup result is
        // unboxed into an int.
        if(options!=null && options.stepMap != null) {
        	stepNo = options.stepMap.get(item.getItemId());
        }
        
        String stepName=null;
        int stepType=-1;
        
        if(newElementResult!=null){
        	stepName = unEscapeAll(fromIContent(newElementResult.getDescription()));
        	// stepType stays -1 unless a keyword type is read, and -1 matches none of the keyword
        	// branches below.
        	stepType = newElementResult.getKeywordType().getValue();
        }
        
        int row = newElementResult.getDatapoolRowNumber();
        
        // A nonzero data-pool row adds a row prefix. For row 3 and step 2, the label is the
        // History_testDataRow text for 3, a space, then the step-result text for 2.
        name = (row!=0)?Messages.getClientString("History_testDataRow",new Object[]{Integer.valueOf(row)})+" ":"";
        name += Messages.getClientString(getHistoryMessage(stepNo, STEP_RESULT), new Object[] { Integer.valueOf(stepNo) });
        
        //History message for keywords
        if ((stepType == 1) || (stepType == 2) || (stepType == 4)) {
            name = Messages.getClientString(getHistoryMessage(stepNo, KEYWORD_RESULT), new Object[] { Integer.valueOf(stepNo),stepName });
        } 
        else if(stepType == 3) {
        	name = Messages.getClientString(getHistoryMessage(stepNo, KEYWORD_STEP_RESULT), new Object[] { Integer.valueOf(stepNo) });
        }

        String oldResult = oldElementResult.getResult();
        // The old verdict is translated only when it is non-empty, so a first result shows no old
        // value. The new verdict is always looked up under History_ plus the result string.
        boolean isOldResultSet = oldResult!=null && oldResult.length()>0;
        
        // An entry is added only when doCreateEntry returns one, and the same check is repeated
        // for every entry below.
        ChangeEntry entry = HistoryUtils.doCreateEntry(name,
        isOldResultSet ? Messages.getClientString(new StringBuilder("History_").append(oldElementResult.getResult()).toString()) : null,
        	Messages.getClientString(new StringBuilder("History_").append(newElementResult.getResult()).toString()));
        
        if (entry != null)
            entries.add(entry);
        
        String oldActualResult = null;
        String newActualResult = null;
        
        // Actual results are stored content, so they are converted to text and unescaped. A null
        // side stays null.
        if (oldElementResult.getActualResult() != null)
            oldActualResult = unEscapeAll(fromIContent(oldElementResult.getActualResult()));
        if (newElementResult.getActualResult() != null)
            newActualResult = unEscapeAll(fromIContent(newElementResult.getActualResult()));
        
        name = Messages.getClientString(getHistoryMessage(stepNo, ACTUAL_RESULT), new Object[] { Integer.valueOf(stepNo) });

        entry = HistoryUtils.doCreateEntry(name, oldActualResult, newActualResult);
        
        if (entry != null)
            entries.add(entry);
        
        // comment2 is preferred, but a null or whitespace-only value falls back to the older
        // comment field, and this is done separately for each side.
        String oldComment = oldElementResult.getComment2();
        // If comment 2 is null/empty then fall back to comment 1
        if(oldComment == null || oldComment.trim().length() == 0) {
        	oldComment = oldElementResult.getComment();
        }
        
        String newComment = newElementResult.getComment2();
        if(newComment == null || newComment.trim().length() == 0) {
        	newComment = newElementResult.getComment();
        }
        
        // Record a comment change when either side has a comment.
        if (oldComment != null || newComment != null) {
            name = Messages.getClientString(getHistoryMessage(stepNo, COMMENT), new Object[] { Integer.valueOf(stepNo) });
            entry = HistoryUtils.doCreateEntry(name, oldComment, newComment);
            
            if (entry != null)
                entries.add(entry);
        }      

        List<UUID> addAttachments = new ArrayList<UUID>();
        List<UUID> removeAttachments = new ArrayList<UUID>();
        // The lists are only presized from the attachment counts. The loops below fill them with
        // attachment item ids.
        List<UUID> oldAttachments = oldElementResult.getStepAttachments() == null?new ArrayList<UUID>(0):new ArrayList<UUID>(oldElementResult.getStepAttachments().size());
        List<UUID> newAttachments = newElementResult.getStepAttachments() == null?new ArrayList<UUID>(0):new ArrayList<UUID>(newElementResult.getStepAttachments().size());
        for (IAttachmentHandle attachH : oldElementResult.getStepAttachments()) {
            oldAttachments.add( attachH.getItemId());
        }
        
        for (IAttachmentHandle attachH : newElementResult.getStepAttachments() ) {
            newAttachments.add( attachH.getItemId());
        }
        
        // The branches compute set differences of ids. For old [A,B] and new [B,C], A is removed
        // and C is added. When one side is empty, the other side's whole list is taken as is.
        if (oldAttachments.size() == 0 && newAttachments.size() > 0) { 
            addAttachments = newAttachments;
        }
        else if (oldAttachments.size() > 0 && newAttachments.size() == 0) { 
        	removeAttachments = oldAttachments; 
        }
        else if (oldAttachments.size() > 0 && newAttachments.size() > 0) {
        	
        	// contains is a linear scan, so this comparison is quadratic in the number of
        	// attachments.
        	for (UUID attachItemId : oldAttachments) {
        		
        		if (!newAttachments.contains(attachItemId)) {
        			removeAttachments.add(attachItemId);
        		}
        	}
        	
        	for (UUID attachItemId : newAttachments) {
        		
        		if (!oldAttachments.contains(attachItemId)) {
        			addAttachments.add(attachItemId);
        		}
        	}
        	
        }
        String attachmentName;
        
        // Each added or removed attachment is looked up by id, and its current name is used as the
        // entry value. If the attachment no longer exists, "NOT AVAILABLE" is used instead.
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		for (UUID attachItemId : addAttachments) {
			
		    IAttachmentHandle attachH = (IAttachmentHandle)IAttachment.ITEM_TYPE.createItemHandle(attachItemId, null);
		    
		    attachmentName = null;
		    
		    if (rSvc.itemExists(attachH)) {
		        
		        IAttachment attachment = (IAttachment) rSvc.fetchItem(attachH,new String[]{ com.ibm.rqm.planning.common.IAttachment.NAME_PROPERTY});	
		        attachmentName = attachment.getName();
		        
		    } else {
		        
		        attachmentName = "NOT AVAILABLE";
		    }
		    
			// The label for an added attachment has no data-row prefix, unlike the label for a
			// removed attachment below; the attachment name becomes the new value.
			name = Messages.getClientString(getHistoryMessage(stepNo, STEPATTACHMENT_ADDED) , new Object[] { Integer.valueOf(stepNo) });
			
			entry = HistoryUtils.doCreateEntry(name, null, attachmentName);
			
			if (entry != null)
                entries.add(entry);
		}
		
		for (UUID attachItemId : removeAttachments) {
		    
		    IAttachmentHandle attachH = (IAttachmentHandle)IAttachment.ITEM_TYPE.createItemHandle(attachItemId, null);
		    
		    attachmentName = null;
		    
		    if (rSvc.itemExists(attachH)) {
                
                IAttachment attachment = (IAttachment) rSvc.fetchItem(attachH,new String[]{ com.ibm.rqm.planning.common.IAttachment.NAME_PROPERTY});	
                attachmentName = attachment.getName();
                
            } else {
                
                attachmentName = "NOT AVAILABLE";
            }
        
            // A removed attachment is recorded under the step attachment label, with the attachment
            // name as the old value and null as the new one.
            name = (row!=0)?Messages.getClientString("History_testDataRow",new Object[]{Integer.valueOf(row)})+" ":"";
            // Removals reuse the added-attachment key, so the direction shows only in which side
            // of the entry holds the name.
            name += Messages.getClientString(getHistoryMessage(stepNo, STEPATTACHMENT_ADDED), new Object[] { Integer.valueOf(stepNo) });
            entry = HistoryUtils.doCreateEntry(name, attachmentName, null);
           

            if (entry != null)
                entries.add(entry);
        }
        
        if (entries != null && entries.size() > 0) {
            // The step's entries come after those the base provider produced.
            dto.getChangeEntries().addAll(entries);
        }
        
        return dto;
    }
    
    public Class<?> getMessagesClass()
    {
        // Message keys built in this class are resolved against this Messages class.
        return Messages.class;
    }
}
