/*
 * Declares what an approval-aware artifact type must provide: fetching an item by UUID, wrapping
 * it as an approval item, reporting whether the type is versionable and whether an item is
 * archived, naming its link type, and saving an item with or without signature details.
 */
package com.ibm.rqm.common;

import com.ibm.rqm.common.service.IApprovalItem;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;

public interface IApprovalParticipant {

    public IItem getItem(UUID itemId) throws TeamRepositoryException;
    public IApprovalItem getApprovalItem(IItem item) throws TeamRepositoryException;
    public boolean isVersionable() throws TeamRepositoryException;
    public String  getLinkTypeId();
    
    public boolean isArchived(IItemHandle itemHandle) throws TeamRepositoryException;
    public IItem dummySave(IItem item) throws TeamRepositoryException;
    public IItem dummySaveWithSignatureRecord(IItem item, String userId, String displayName, String workflowAction, long signedTime, String signatureMeaning) throws TeamRepositoryException ;
}
