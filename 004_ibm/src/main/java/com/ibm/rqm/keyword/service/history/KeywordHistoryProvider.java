/*
 * Builds history change logs for keyword items on top of CommonPlanningHistoryProvider. activate
 * registers the keyword attributes and references that the base class compares. computeChanges
 * fetches complete states of the earlier and current keyword, adds section entries and unescapes
 * their values. For channel-script associations, getAllStatesOfReferenceItemOrderedByRefStates
 * collects their states and numbers them as steps in the provider options. referenceItemAdded and
 * referenceItemRemoved turn an association into an added or removed event with localized script
 * and channel text. resolveItemReference gives labels for categories, contributors and templates.
 */
package com.ibm.rqm.keyword.service.history;

import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.integration.common.history.dto.ChangeEntry;
import com.ibm.rqm.integration.common.history.dto.ChangeEventType;
import com.ibm.rqm.integration.common.history.dto.ChangeLog;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.integration.service.history.AbstractHistoryProvider;
import com.ibm.rqm.integration.service.history.HistoryUtils;
import com.ibm.rqm.integration.service.history.IHistoryProvider;
import com.ibm.rqm.integration.service.history.IHistoryService;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.IKeywordChannelScriptAssociation;
import com.ibm.rqm.keyword.common.IKeywordChannelScriptAssociationHandle;
import com.ibm.rqm.keyword.common.model.KeywordPackage;
import com.ibm.rqm.keyword.service.rest.internal.Messages;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.service.history.CommonPlanningHistoryProvider;
import com.ibm.rqm.planning.service.history.PlanningHistoryUtils;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.service.internal.rest.TemplateNameResolver;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("restriction")
public class KeywordHistoryProvider extends CommonPlanningHistoryProvider<IKeyword> {

	/**
	 * Message key for the channel name when fetching an association's channel returns null.
	 */
	private static final String HISTORY_UNASSIGNED = "History_unassigned";

	/**
	 * The keyword fields are added after super.activate(), so the base registrations are kept; the
	 * map values are left null.
	 */
	@Override
	protected void activate() {
		super.activate();
		attributes.put(KeywordPackage.eINSTANCE.getKeyword_Name(), null);
		attributes.put(KeywordPackage.eINSTANCE.getKeyword_Tags(), null);
		attributes.put(KeywordPackage.eINSTANCE.getKeyword_Description(), null);
		references.put(KeywordPackage.eINSTANCE.getKeyword_Owner(), null);
		references.put(KeywordPackage.eINSTANCE.getKeyword_Collections(), null);
		references.put(KeywordPackage.eINSTANCE.getKeyword_Template(), null);
		references.put(KeywordPackage.eINSTANCE.getKeyword_ProjectArea(), null);
		references.put(KeywordPackage.eINSTANCE.getKeyword_ChannelScriptRelation(), null);
		
	}
	
	/**
	 * The base change log is built first. On a first state the predecessor is an empty keyword
	 * from createPredecessor, and its in-memory full state is used as the old side. Otherwise the
	 * predecessor's stored state is fetched complete by item id and state id. The current
	 * keyword's state is always fetched complete.
	 */
	@Override
	public ChangeLog computeChanges(IKeyword predecessor, IKeyword item, IKeyword next) throws TeamRepositoryException {
		ChangeLog dto = super.computeChanges(predecessor, item, next);
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		List<ChangeEntry> entries = new ArrayList<ChangeEntry>();
		boolean isFirstState = predecessor == null;

		if (predecessor == null) {
			predecessor = createPredecessor(item);
		}
		
		// for the change entries, we need to know the state attributes as they are
		// so we need to fetch the predecessor state (and original)

		IKeyword oldKeyword = (IKeyword) predecessor.getFullState();
		// Only a real predecessor has a stored state to fetch; the empty one made above has none.
		if(!isFirstState) {
			IAuditableHandle stateHandle = (IAuditableHandle) IKeyword.ITEM_TYPE.createItemHandle(predecessor.getItemId(), predecessor.getStateId());
			oldKeyword =   (IKeyword)  rSvc.fetchState(stateHandle, IRepositoryItemService.COMPLETE);
		}
		
		  IAuditableHandle stateHandle = (IAuditableHandle) IKeyword.ITEM_TYPE.createItemHandle(item.getItemId(), item.getStateId());
		  IKeyword newKeyword =  (IKeyword)rSvc.fetchState(stateHandle, IRepositoryItemService.COMPLETE);
		
		// Section entries go into the local list, while events are added straight to the change
		// log's event list.
		calculateSectionHistory(isFirstState, oldKeyword, newKeyword, dto.getChangeEvents(), entries);

		// Values are unescaped with Util.unescapeXML so the history shows plain text; a null side,
		// such as the old value of a newly set field, stays null.
		for (ChangeEntry entry : entries) {
			String newValue = entry.getNewValue();
			String oldValue = entry.getOldValue();
			if (newValue != null) {
				entry.setNewValue(Util.unescapeXML(newValue));
			}
			if (oldValue != null) {
				entry.setOldValue(Util.unescapeXML(oldValue));
			}
		}
		
		if (entries != null && entries.size() > 0) {
			dto.getChangeEntries().addAll(entries);
		}
		return dto;
	}
	
	/**
	 * Ignores its argument and always returns a blank keyword, so a first state is compared
	 * against empty fields.
	 */
	@Override
	protected IKeyword createPredecessor(IKeyword context) {
		return (IKeyword)IKeyword.ITEM_TYPE.createItem();
	}
	
	/**
	 * Both accessors load the keyword through initializeItem; the id is turned into text with
	 * String.valueOf.
	 */
	public String getArtifactName(IAuditableHandle itemHandle) throws TeamRepositoryException {
		IKeyword keyword = (IKeyword) initializeItem(itemHandle);
		return keyword.getName();
	}

	public String getArtifactId(IAuditableHandle itemHandle) throws TeamRepositoryException {
		IKeyword keyword = (IKeyword) initializeItem(itemHandle);
		return String.valueOf(keyword.getId());
	}
	
	/**
	 * Fetches the keyword's current item and, for each association that still exists, gives it a
	 * step number starting at 1 in options.channelScriptAssocMap and appends all its sorted
	 * states. Example: associations A (exists), B (deleted) and C (exists) give A→1 and C→2, and B
	 * is skipped without using a number. The map is replaced on every call and sized to twice the
	 * relation count.
	 */
	protected List<IAuditableHandle> getAllStatesOfReferenceItemOrderedByRefStates(IAuditableHandle itemHandle) throws TeamRepositoryException {
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IKeyword keyword = (IKeyword)rSvc.fetchItem(itemHandle, null);
		List<IAuditableHandle> statesList = new ArrayList<IAuditableHandle>();

		IHistoryProvider.Options options = _options.get();
		options.channelScriptAssocMap = new HashMap<>(keyword.getChannelScriptRelation().size() * 2);
		int step = 1;
		for (IKeywordChannelScriptAssociationHandle kcsah : keyword.getChannelScriptRelation()) {
			if (rSvc.itemExists(kcsah)) {
				options.channelScriptAssocMap.put(kcsah.getItemId(), step++);
				List<IAuditableHandle> statesHandles = fetchAllStatesSorted(kcsah);
				statesList.addAll(statesHandles);
			}
		}
		return statesList;
	}

	/**
	 * Hands off to whichever provider the history service returns for the referenced item, so an
	 * association's own fields are diffed by that provider.
	 */
	@Override
	protected ChangeLog computeChangesForReferencedItems(IKeyword keyword, IAuditable refPredecessor, IAuditable refItem, IAuditable refNext) throws TeamRepositoryException {
		IHistoryService historyService = getService(IHistoryService.class);
		IHistoryProvider<? extends IAuditable> historyProvider = historyService.getHistoryProvider(refItem);
		return historyProvider.computeAuditableChanges(refPredecessor, refItem, refNext);
	}
	
	/**
	 * A null handle and unknown item types fall through to the base class. A category is labelled
	 * with its display name plus its category type name, for example "X [Priority]: ", with the
	 * category name as the value. A contributor is labelled as the owner field. A template's value
	 * comes from TemplateNameResolver.
	 */
	@Override
	public AbstractHistoryProvider.ResolvedReference resolveItemReference(IItemHandle itemHandle) throws TeamRepositoryException {
		if (itemHandle == null) {
			return super.resolveItemReference(itemHandle);
		}
		if (ItemUtil.isSameItemType(ICategory.ITEM_TYPE, itemHandle.getItemType())) {
			ICategory item = (ICategory) getService(IRepositoryItemService.class).
					fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			ICategoryType type = (ICategoryType) getService(IRepositoryItemService.class).
					fetchItem(item.getCategoryType(), IRepositoryItemService.COMPLETE);
			return new AbstractHistoryProvider.ResolvedReference(getDisplayName(itemHandle) + " [" + type.getName() + "]: ", item.getName());
		}
		else if (ItemUtil.isSameItemType(IContributor.ITEM_TYPE, itemHandle.getItemType())) {
			IContributor item = (IContributor) getService(IRepositoryItemService.class).
					fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			return new AbstractHistoryProvider.ResolvedReference(getDisplayName(KeywordPackage.eINSTANCE.getKeyword_Owner()), item.getName());
		}
		else if (ItemUtil.isSameItemType(ITemplate.ITEM_TYPE, itemHandle.getItemType())) {
			ITemplate item = (ITemplate) getService(IRepositoryItemService.class).
					fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			return new AbstractHistoryProvider.ResolvedReference(getDisplayName(itemHandle), TemplateNameResolver.getDisplayName(item));
		}
		else {
			return super.resolveItemReference(itemHandle);
		}
	}
	
	/**
	 * Only a keyword channel-script association that still exists produces an event; any other
	 * handle gives an empty list, and a null handle goes to the base class. A handle with a state
	 * id is fetched at that state; otherwise the current item is fetched.
	 */
	@Override
	protected List<Object> referenceItemAdded(IItemHandle referenceItemH, IItem item) throws TeamRepositoryException {
		if (referenceItemH == null) {
			return super.referenceItemAdded(referenceItemH, item);
		}
		List<Object> changeEvents = new ArrayList<Object>();
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		if (IKeywordChannelScriptAssociation.ITEM_TYPE.equals(referenceItemH.getItemType()) && rSvc.itemExists(referenceItemH)) {
			IKeywordChannelScriptAssociation kwCSA = referenceItemH.hasStateId() ? (IKeywordChannelScriptAssociation) rSvc.fetchState((IKeywordChannelScriptAssociationHandle)referenceItemH, null) : 
				(IKeywordChannelScriptAssociation)rSvc.fetchItem(referenceItemH, null);
			
			getStepId(kwCSA, (IKeyword)item);
			changeEvents.add(HistoryUtils.createChangeEvent(ChangeEventType.ADDED_LITERAL, getStepEventDetail(-1, kwCSA, item)));
		}
		return changeEvents;
	}

	/**
	 * Same selection and fetching as referenceItemAdded, but the event is a REMOVED_LITERAL event.
	 */
	@Override
	protected List<Object> referenceItemRemoved(IItemHandle referenceItemH, IItem item) throws TeamRepositoryException {
		if (referenceItemH == null) {
			return super.referenceItemRemoved(referenceItemH, item);
		}
		
		List<Object> changeEvents = new ArrayList<Object>();
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		if (IKeywordChannelScriptAssociation.ITEM_TYPE.equals(referenceItemH.getItemType()) && rSvc.itemExists(referenceItemH)) {
			IKeywordChannelScriptAssociation kwCSA = referenceItemH.hasStateId() ? (IKeywordChannelScriptAssociation) rSvc.fetchState((IKeywordChannelScriptAssociationHandle)referenceItemH, null) : 
				(IKeywordChannelScriptAssociation)rSvc.fetchItem(referenceItemH, null);
			changeEvents.add(HistoryUtils.createChangeEvent(ChangeEventType.REMOVED_LITERAL, getStepEventDetail(-1, kwCSA, item)));
		}
		return changeEvents;
	}

	/**
	 * Builds the localized event text, which is empty for a null association. The script name is
	 * reached through the versioned script to its execution script, fetching only the name
	 * property, and stays empty when there is no script. With a channel, the text uses
	 * History_ChannelScriptAssociation with the script and channel names. Without one, it uses
	 * History_ChannelScriptAssociation_1 with the script name only.
	 */
	private String getStepEventDetail(int index, IKeywordChannelScriptAssociation kwCSA, IItem item) throws TeamRepositoryException {
		String channelScriptDetail = "";
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		if (kwCSA != null) {
			String scriptName = "";
			if(kwCSA.getVScript() != null) {
				IVersionedExecutionScriptHandle vScriptH = kwCSA.getVScript();
				IVersionedExecutionScript vScript = vScriptH == null ? null : (IVersionedExecutionScript) rSvc.fetchItem(vScriptH, IRepositoryItemService.COMPLETE);
				IExecutionScript testScript = vScript == null ? null : (IExecutionScript) rSvc.fetchItem(
						vScript.getExecutionScript(), new String[] {IExecutionScript.NAME_PROPERTY} );
				scriptName = testScript.getName();
			}
			ChannelHandle channelH = kwCSA.getChannel();
			if (channelH != null) {
				Channel channel = (Channel) rSvc.fetchItem(channelH, IRepositoryItemService.COMPLETE);
				String channelName = channel == null ? Messages.getClientString(HISTORY_UNASSIGNED) : channel.getName();
				channelScriptDetail = Messages.getClientString("History_ChannelScriptAssociation", new Object[] { scriptName, channelName });
			}
			else {
				channelScriptDetail = Messages.getClientString("History_ChannelScriptAssociation_1", new Object[] { scriptName });
			}
		}
		return channelScriptDetail;
	}
	
	@Override
	protected String getValueDisplayName(String key, String value, IAuditable item) {
		return super.getValueDisplayName(key, value, item);
	}
	
	/**
	 * Supplies the class whose bundle holds the history message keys used above.
	 */
	public Class<?> getMessagesClass() {
		return Messages.class;
	}
	

	/**
	 * Switches on reference comparison for this provider; supportEventForReferencedItem then
	 * limits events to association handles.
	 */
	protected boolean supportsReferenceItemComparison() {
		return true;
	}
	
	protected boolean supportEventForReferencedItem(Object item) {
		if (item instanceof IKeywordChannelScriptAssociationHandle){
			return true;
		}
		return false;
	}
	/**
	 * Changes to a referenced item are computed as custom attribute differences by
	 * PlanningHistoryUtils, using the repository and mapping content services.
	 */
	@SuppressWarnings("unchecked")	
	protected List<Object> referenceItemModified(IItem oldRefOwner, Object oldRefItem, IItem newRefOwner, Object newRefItem) throws TeamRepositoryException{
		return PlanningHistoryUtils.computeCustomAttributeChanges(getService(IRepositoryItemService.class), getService(IMappingContentService.class), oldRefOwner, oldRefItem, newRefOwner, newRefItem);
	}
	
	protected boolean supportsReferenceItemDetailedComparison() {
		return true;
	}
	
	/**
	 * Returns the 1-based position of the association in the keyword's relation list, matched by
	 * item id. Because the -1 default is incremented, a miss gives 0. Example: a match at index 2
	 * returns 3.
	 */
	private int getStepId(IKeywordChannelScriptAssociation helper, IKeyword keyword) throws TeamRepositoryException {
		int indexHit = -1;
		List<IKeywordChannelScriptAssociationHandle> kwCSAList = keyword.getChannelScriptRelation();
		for (int i=0;i<kwCSAList.size();i++){
			IKeywordChannelScriptAssociationHandle kwCSA = kwCSAList.get(i);
			if(kwCSA.getItemId().equals(helper.getItemId())){
				indexHit = i;
				break;
			}
		}
		indexHit++;
		return indexHit;		
	}
}
