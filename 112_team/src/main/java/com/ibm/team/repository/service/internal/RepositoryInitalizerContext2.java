/*
 * Saves new items for repository initialization through the supplied item service and records the
 * UUID of each saved item in a static set that every instance shares. Both add methods first stamp
 * the item with the given sentinel UUID as its item id, and they require an explicitly set,
 * non-null context id before saving. A contributor is not saved as is: its fields are copied into
 * a freshly initialized contributor record, and that record is saved instead.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorIdentity;
import com.ibm.team.repository.common.IContributorUserId;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.SimpleItem;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryInitializerContext;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.emf.ecore.EObject;

public class RepositoryInitalizerContext2 implements IRepositoryInitializerContext {

	private IRepositoryItemService   trueService; 
	private IContentService contentService;
	/**
	 * Static, so ids from every instance of this context collect here for the life of the class;
	 * ids are stored as UUID strings, and duplicates collapse to one entry.
	 */
	private static final Collection<String> itemIdsCreated = new HashSet<String>(11); 

	
	public RepositoryInitalizerContext2(IRepositoryItemService trueService, IContentService contentService, String componentId) {
		this.trueService = trueService;
		this.contentService = contentService;
	}
	
	public void addNewAuditable(Auditable newItem, UUID sentinel) throws TeamRepositoryException {
		newItem.setItemId(sentinel);
		checkContext(newItem);
		// For a contributor only the record is saved, and its identity is built from the sentinel
		// that was just assigned as the item id.
		if (newItem instanceof IContributor) {
			Contributor c = (Contributor)newItem;
			ContributorRecord cr = RepositoryFactory.eINSTANCE.createContributorRecord();
			cr.initNew();
			cr.setArchived(c.isArchived());
			cr.setContextId(c.getContextId());
			cr.setDetails(c.getDetails());
			cr.setEmailAddress(c.getEmailAddress());
			cr.setName(c.getName());
			cr.getIdentities().add(IContributorIdentity.FACTORY.create(c.getItemId()));
			cr.getUserIds().add(IContributorUserId.FACTORY.create(c.getUserId()));
			newItem = cr;
		}
		// The id is recorded only after saveItem returns, so an item whose save throws is not
		// listed.
		trueService.saveItem(newItem);
		storeItemCreated(sentinel);
	}

	public void addNewSimpleItem(SimpleItem newItem, UUID sentinel) throws TeamRepositoryException {
		newItem.setItemId(sentinel);
		checkContext(newItem);
		trueService.saveItem(newItem);
		storeItemCreated(sentinel);
	}
	
	private void storeItemCreated(UUID itemID) {
		itemIdsCreated.add(itemID.getUuidValue());
	}
	
	/**
	 * Returns the live shared set rather than a copy, typed as a raw Collection that holds UUID
	 * strings.
	 */
	public static Collection getItemsCreated() {
		return itemIdsCreated;
	}

	public IContentService getContentService() throws TeamRepositoryException {
		return contentService;
	}

	private void checkContext(IItem item) throws TeamRepositoryException {
		EObject eObject = (EObject)item.getAdapter(EObject.class);
		// This check fails when the context id was never set explicitly, before the null check
		// below is reached.
		if (!eObject.eIsSet(RepositoryPackage.eINSTANCE.getItem_ContextId())) {
			throw new TeamRepositoryException("Context id must be set");
		}
		UUID contextId = item.getContextId();
		if(contextId == null){
			throw new TeamRepositoryException("Context id must not be null");
		}
	}
	
}
